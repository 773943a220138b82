package model;

import com.dravelin.verify.dom.VerifyType;

import java.util.List;

/**
 * A verification request; a null type means the network is unavailable.
 */
public class VerifyRequest {
    public VerifyType type;
    public String sessionId;
    public String probeId;
    public List<DataContent> dataContents;
    public String authTransId;
    public String galleryId;
}
