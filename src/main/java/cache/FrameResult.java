/*
 * Sort key for ResultCache: higher face quality sorts first, and a shared sequence number breaks
 * ties, so frames of equal quality stay distinct keys, the earlier one first.
 */
package cache;

import com.dravelin.THID.facedetectv1small.FaceDetect;

/**
 * 缓存帧的排序键: 人脸质量高的在前，质量相同按加入顺序 (都保留)
 */
public class FrameResult implements Comparable<FrameResult> {

    public static long counter = 0;

    public final FaceDetect.FaceInfo faceInfo;
    public final long order;

    public FrameResult(FaceDetect.FaceInfo faceInfo) {
        this.faceInfo = faceInfo;
        synchronized (FrameResult.class) {
            // The class lock keeps two threads building at once from getting the same order value.
            this.order = counter++;
        }
    }

    @Override
    public int compareTo(FrameResult other) {
        int c = Float.compare(other.faceInfo.quality, faceInfo.quality);
        return c != 0 ? c : Long.compare(order, other.order);
    }
}
