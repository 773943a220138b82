/*
 * Wraps native face detection, grayscale conversion and quality scoring. The static block tries
 * two libraries independently, and loaded becomes true if either one loads. The wrappers other
 * than detect return -8 when nothing loaded or when the native call throws. detect writes a
 * request into the instance buffer under a class-wide lock; the native call overwrites it with a
 * face count and per-face records, which are copied into the caller's FaceBox array.
 */
package com.dravelin.THID.facedetectv1small;

import android.graphics.Rect;

public class FaceDetect {
    public static boolean loaded = false;
    /**
     * Static, so detect calls on every instance run one at a time, even though each instance has
     * its own buffer.
     */
    public static Object lock = new Object();
    /**
     * A 2-int header plus 8 ints per face: 2 + 20 * 8 = 162, so the buffer holds up to 20 face
     * records.
     */
    public int[] buffer = new int[164];

    private native int jniARGBtoGray(byte[] original, byte[] gray, int wide, int height);

    public native int jniFaceDetect(byte[] image, int[] buffer, int width, int height);

    public native int jniGetFaceQuality(byte[] grayImgData, byte[] bzImgData, int gray_width, int gray_height, int[] imgInfo, float[] face9Pos, byte[] faceInfo);

    public native int jniInitFaceDetect();

    public native int jniUninitFaceDetect();

    public static final class FaceInfo {
        public float posX;
        public float posY;
        public float width;
        public float height;
        public float leftEyeCenterX;
        public float leftEyeCenterY;
        public float rightEyeCenterX;
        public float rightEyeCenterY;
        public float eyesDistance;
        public float quality;
        public byte type;
        public byte state;
        public short score;
        public byte level;
        public float yaw;
        public float pitch;
        public float roll;
        public float brightness;
        public float sharpness;
        public byte result;
        public int faceId;
    }

    public static final class FaceBox {
        public int x = 0;
        public int y = 0;
        public int width = 0;
        public int height = 0;
        public float confidence = 0.0f;
    }

    static {
        try {
            System.loadLibrary("FaceDetect");
            loaded = true;
        } catch (Throwable ignored) {
        }
        try {
            System.loadLibrary("FaceGarraDor_THID");
            loaded = true;
        } catch (Throwable ignored) {
        }
    }

    public final int initFaceDetect() {
        if (loaded) {
            try {
                return jniInitFaceDetect();
            } catch (Throwable th) {
                return -8;
            }
        }
        return -8;
    }

    public final int detect(byte[] buf, int width, int height, Rect bound, int minFace, FaceBox[] face, int[] size) {
        int ret;
        synchronized (lock) {
            // Request layout as written here: slots 0 and 1 set to 1, slots 2 to 5 the bound
            // rectangle as left, top, right, bottom, slot 6 set to 40 and slot 7 minFace.
            this.buffer[0] = 1;
            this.buffer[1] = 1;
            this.buffer[2] = bound.left;
            this.buffer[3] = bound.top;
            this.buffer[4] = bound.right;
            this.buffer[5] = bound.bottom;
            this.buffer[6] = 40;
            this.buffer[7] = minFace;
            // size[0] carries the caller's capacity in and the face count out. It is cleared
            // first, so a failed call leaves a count of 0.
            int max = size[0];
            size[0] = 0;
            try {
                ret = jniFaceDetect(buf, this.buffer, width, height);
            } catch (Throwable th) {
                // A native throw, or no library loaded, returns -8 with size[0] = 0, as the other
                // calls here do.
                return -8;
            }
            // A nonzero native result is returned unchanged, with size[0] still 0.
            if (ret == 0) {
                // A count below 0 or above the caller's capacity is discarded, leaving size[0] at
                // 0 so no records are copied.
                if (this.buffer[0] >= 0 && this.buffer[0] <= max) {
                    size[0] = this.buffer[0];
                }
                // Each detected face occupies 8 ints after the 2-int header.
                for (int i = 0; i < size[0]; i++) {
                    // face must hold at least size[0] non-null FaceBox objects. For i = 1, x, y,
                    // width and height come from buffer[10] to buffer[13] and confidence from
                    // buffer[16]; a stored 950 gives 0.95.
                    face[i].x = this.buffer[(i * 8) + 2];
                    face[i].y = this.buffer[(i * 8) + 3];
                    face[i].width = this.buffer[(i * 8) + 4];
                    face[i].height = this.buffer[(i * 8) + 5];
                    face[i].confidence = ((float) this.buffer[(i * 8) + 8]) / 1000.0f;
                }
            }
        }
        return ret;
    }

    public final int argbToGray(byte[] original, byte[] gray, int width, int height) {
        if (loaded) {
            try {
                return jniARGBtoGray(original, gray, width, height);
            } catch (Throwable th) {
                return -8;
            }
        }
        return -8;
    }

    public final int getFaceQuality(byte[] image, int[] faceInfo, float[] faceBox) {
        if (loaded) {
            try {
                // The image size is fixed here: 480 is passed as gray_width and 640 as
                // gray_height, and the second image and the byte faceInfo are passed as null.
                return jniGetFaceQuality(image, null, 480, 640, faceInfo, faceBox, null);
            } catch (Throwable th) {
                return -8;
            }
        }
        return -8;
    }
}
