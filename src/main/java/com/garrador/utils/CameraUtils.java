/*
 * Static holder of one android.hardware.Camera: openCamera releases any open camera, picks one by
 * facing and binds it to a surface, startPreview then sets 640x480 NV21 and the callback, and
 * releaseCamera detaches and frees it. startPreview throws IllegalStateException unless openCamera
 * succeeded first.
 */
package com.garrador.utils;

import android.content.Context;
import android.hardware.Camera;
import android.os.Handler;
import android.view.SurfaceHolder;

/**
 * The preview camera: 640x480 NV21 frames to a PreviewCallback.
 */
public class CameraUtils {
    public static Camera camera;
    public static boolean cameraError;

    public static boolean hasCamera(Context context) {
        return Camera.getNumberOfCameras() > 0;
    }

    /** Opens the camera facing {@code type} (1 front, 0 back), else the first one. */
    public static boolean openCamera(Context context, SurfaceHolder holder, int type) throws Exception {
        releaseCamera();
        int n = Camera.getNumberOfCameras();
        if (n == 0) {
            return false;
        }
        int id = 0;
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < n; i++) {
            Camera.getCameraInfo(i, info);
            // Takes the first camera whose facing matches; with none, id stays 0, e.g. type 1 on a
            // back-only device opens camera 0.
            if (info.facing == type) {
                id = i;
                break;
            }
        }
        camera = Camera.open(id);
        if (camera == null) {
            return false;
        }
        camera.setPreviewDisplay(holder);
        return true;
    }

    public static void startPreview(Context context, Camera.PreviewCallback callback, Handler handler) throws Exception {
        if (camera == null) {
            throw new IllegalStateException("camera not open");
        }
        Camera.Parameters parameters = camera.getParameters();
        // Sizes the device does not support make setParameters throw, which reaches the caller
        // through throws Exception.
        parameters.setPreviewSize(640, 480);
        parameters.setPreviewFormat(android.graphics.ImageFormat.NV21);
        camera.setParameters(parameters);
        camera.setPreviewCallback(callback);
        camera.startPreview();
    }

    public static void releaseCamera() {
        if (camera != null) {
            Camera c = camera;
            // The field is cleared before stopping, so a repeated call finds null and returns.
            camera = null;
            c.setPreviewCallback(null);
            c.stopPreview();
            c.release();
        }
    }

    public static void setCameraError(boolean error) {
        cameraError = error;
    }
}
