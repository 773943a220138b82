package com.dravelin.sdk.detect;

import android.content.Context;

import com.dravelin.THID.facedetectv1small.FaceDetect;
import com.garrador.config.AppConfig;

/**
 * The guide box in upright frame coordinates: the configured faceLimitRect, else null (the
 * screen then uses its default box raised by the status bar: height px at scale px per dp).
 */
public class FaceDetectHelper {
    public FaceDetect.FaceBox faceBox;
    public int height;
    public float scale;

    public FaceDetectHelper(Context context) {
        scale = context.getResources().getDisplayMetrics().density;
        int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        height = id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
        int[] rect = AppConfig.getFaceRect();
        if (rect != null) {
            faceBox = new FaceDetect.FaceBox();
            faceBox.x = rect[0];
            faceBox.y = rect[1];
            faceBox.width = rect[2];
            faceBox.height = rect[3];
        }
    }
}
