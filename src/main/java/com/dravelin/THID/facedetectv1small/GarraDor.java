/*
 * Runs native liveness work on a background thread. Each loop pass calls the native worker with
 * the Idle movement type. When a pass returns in under 10 ms, the thread blocks on a shared
 * semaphore until resumeDetection releases a permit; FaceGarraDor.detectLive calls that after each
 * frame. startDetectThread creates the thread once.
 */
package com.dravelin.THID.facedetectv1small;

import java.util.concurrent.Semaphore;

public class GarraDor {
    public static GarraDorThread thread;
    public static final String[] movementPrompts;
    public static final String[] liveStatusMessages;
    private static boolean loaded = false;
    /**
     * Starts with one permit, so the first fast pass does not block.
     */
    private static final Semaphore semaphore = new Semaphore(1);

    private static native int jniLive3DDetectWorking(int movementType);

    public static final class GarraDorResult {
        public int x = 0;
        public int y = 0;
        public int width = 0;
        public int height = 0;
        public int type = 0;
        public int state = 0;
    }

    public enum THIDMovementLiveState {
        NoError,
        IsLive,
        NotLive,
        NoFace,
        NotSingleFace,
        MoveCloser,
        MoveFarther,
        FaceDetectError,
        GarraDorError,
        BadMovementType,
        BadColor,
        Bad3DStructure,
        BadContinuity
    }

    public enum THIDMovementType {
        KeepStill,
        ShakeHead,
        NodHead,
        LeftShakeHead,
        RightShakeHead,
        Movement3D,
        Idle,
        OpenMouth,
        MovePhone,
        BlinkEye
    }

    public static final class GarraDorThread extends Thread {
        public boolean running = true;

        @Override
        public final void run() {
            // running is checked only at the start of each pass, so a pass already in native code
            // finishes first.
            while (this.running) {
                THIDMovementType movementType = THIDMovementType.Idle;
                long now = System.currentTimeMillis();
                runMovement(movementType);
                // A pass of 10 ms or more loops again at once without waiting. An interrupt while
                // waiting is ignored and the loop continues.
                if (System.currentTimeMillis() - now < 10) {
                    try {
                        semaphore.acquire();
                    } catch (InterruptedException ignored) {
                    }
                }
            }
        }
    }

    public static int startDetectThread() {
        // Only the first call creates the thread. Later calls return 0 and start nothing, even if
        // that thread has ended.
        if (thread == null) {
            thread = new GarraDorThread();
            thread.running = true;
            thread.start();
        }
        return 0;
    }

    public static int runMovement(THIDMovementType movementType) {
        try {
            // The ordinal is what the native code receives, so reordering THIDMovementType changes
            // the value sent; Idle is sent as 6.
            return jniLive3DDetectWorking(movementType.ordinal());
        } catch (Throwable th) {
            th.printStackTrace();
            return -8;
        }
    }

    public static int resumeDetection() {
        // With no permit pending, one is released and a waiting worker wakes. With one pending,
        // the drain removes it and none is added back.
        if (semaphore.drainPermits() == 0) {
            semaphore.release();
        }
        return 0;
    }

    static {
        // Each library load is tried on its own; a failure is swallowed, and loaded becomes true
        // if either load succeeds.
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
        movementPrompts = new String[]{"请凝视屏幕", "请摇头", "请点头", "请向左转", "请向右转", "3D检测", "空闲", "张嘴", "上下动手机", "眨眼"};
        liveStatusMessages = new String[]{"无错误", "活体", "非活体", "无人脸", "多张人脸", "请靠近", "请远离", "检测错误", "活体错误", "动作异常", "肤色异常", "3D结构异常", "连续性异常"};
    }
}
