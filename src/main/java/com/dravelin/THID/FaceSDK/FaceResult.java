package com.dravelin.THID.FaceSDK;

import com.dravelin.THID.facedetectv1small.FaceDetect;

import cache.FrameResult;

/**
 * A detected face as a FaceFrameQueue key: the other version's name of cache.FrameResult
 * (better quality first; equal quality keeps the earlier face first).
 */
public class FaceResult extends FrameResult {

    public FaceResult(FaceDetect.FaceInfo info) {
        super(info);
    }
}
