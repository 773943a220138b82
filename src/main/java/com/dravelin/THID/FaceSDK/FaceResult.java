package com.dravelin.THID.FaceSDK;

import com.dravelin.THID.facedetectv1small.FaceDetect;

/**
 * A detected face as a FaceFrameQueue key: better quality first; equal quality keeps the
 * earlier face first (none is dropped).
 */
public class FaceResult implements Comparable<FaceResult> {
    private static long counter;
    public final FaceDetect.FaceInfo info;
    private final long seq;

    public FaceResult(FaceDetect.FaceInfo info) {
        this.info = info;
        synchronized (FaceResult.class) {
            this.seq = counter++;
        }
    }

    @Override
    public int compareTo(FaceResult o) {
        int c = Float.compare(o.info.quality, info.quality);
        return c != 0 ? c : Long.compare(seq, o.seq);
    }
}
