/*
 * Loads the native liveness library in the static block and records success in soLoaded.
 * initGarraDor builds a twelve-int configuration, sends it to native init, and only on success
 * sets initialized and starts the GarraDor worker thread. detectLive then passes each frame to
 * native processing and wakes that worker. The synchronized natives share the class lock, so they
 * run one at a time.
 */
package com.dravelin.THID.FaceSDK;

import com.dravelin.THID.facedetectv1small.GarraDor;

/**
 * Entry point for live detection. It only works once the native library has loaded and
 * initGarraDor has succeeded.
 */
public class FaceGarraDor {
    public static boolean initialized;
    public static final String[] chineseMessages;
    public static final String[] englishMessages;
    public static boolean soLoaded;

    public static int detectLive(byte[] bArr, int[] iArr) {
        // Returns 18 without touching native code or the worker until both the library load and
        // init have succeeded.
        if (!soLoaded || !initialized) {
            return 18;
        }
        int jniGarraDorProcess = jniGarraDorProcess(bArr, iArr);
        // Releases the worker in GarraDor, which waits on its semaphore between fast idle
        // passes, so it runs again after each frame.
        GarraDor.resumeDetection();
        return jniGarraDorProcess;
    }

    public static synchronized native int EncData(byte[] bArr, int i, byte[] bArr2, byte[] bArr3);

    public static int initGarraDor(int[] iArr) {
        // Slots 0 and 1 are overwritten below, and slots 2 to 5 come from the caller, so only
        // slots 6 to 11 keep these defaults.
        int[] iArr2 = new int[]{1, 120, 640, 480, 80, 60, 70, 6, 2, 5, 60, 100};
        if (!soLoaded) {
            return 8;
        }
        // A repeated call returns 0 without re-running native init or starting a second worker.
        if (initialized) {
            return 0;
        }
        iArr2[0] = 1;
        iArr2[1] = 80;
        // The caller's first four ints fill slots 2 to 5, so iArr needs at least four elements or
        // this throws ArrayIndexOutOfBoundsException.
        System.arraycopy(iArr, 0, iArr2, 2, 4);
        int jniInitGarraDor = jniInitGarraDor(iArr2);
        // On a nonzero code initialized stays false, so a later call tries native init again.
        if (jniInitGarraDor == 0) {
            initialized = true;
            GarraDor.startDetectThread();
        }
        return jniInitGarraDor;
    }

    public static synchronized native int jniInitGarraDor(int[] iArr);

    public static synchronized native int jniUninitGarraDor();

    /**
     * Unlike the other natives this one is not synchronized, so it does not wait for the class
     * lock they hold.
     */
    public static native int jniGarraDorProcess(byte[] bArr, int[] iArr);

    public static synchronized native int THIDInitGarraDorChannel(int dwFlag, int[] detectFaceMaxNum);

    public static synchronized native int THIDSetMethod(int type, int[] paramIn, int len);

    public static synchronized native int THIDUninitGarraDorChannel(int dwFlag);

    static {
        chineseMessages = new String[]{"请靠近", "请远离", "检测通过", "检测未通过", "检测失败", "没有找到人脸", "没有找到眼睛", "请点头", "请保证仅一人使用", "请摇头", "请看屏幕"};
        englishMessages = new String[]{"move closer", "move farther", "live", "not live", "failure", "no face", "no eye", "wait...", "not single face", "Shake Head", "Open/Close Mouth"};
        // Catching Throwable keeps class initialization from failing; with soLoaded false,
        // initGarraDor returns 8 and detectLive returns 18.
        try {
            System.loadLibrary("FaceGarraDor_THID");
            soLoaded = true;
            System.out.println("FaceGarraDor isSoLoaded = " + soLoaded);
        } catch (Throwable th) {
            soLoaded = false;
            th.printStackTrace();
        }
    }
}
