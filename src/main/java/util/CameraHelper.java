/*
 * Looks up camera ids by facing through the legacy Camera API and keeps one static Camera field
 * shared by the whole process.
 */
package util;

import android.hardware.Camera;

/**
 * 摄像头: 当前打开的摄像头和前后摄像头的编号
 */
public class CameraHelper {

    public static Camera camera;

    // 前置摄像头编号，没有时为 -1
    public static int findFrontCameraId() {
        return findCameraId(Camera.CameraInfo.CAMERA_FACING_FRONT);
    }

    // 后置摄像头编号，没有时为 -1
    public static int findBackCameraId() {
        return findCameraId(Camera.CameraInfo.CAMERA_FACING_BACK);
    }

    public static int findCameraId(int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        // Ids are scanned from 0 upward and the first match returns, so with two front cameras the
        // lower id wins; with no match the result is -1.
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == facing) {
                return i;
            }
        }
        return -1;
    }
}
