/*
 * Declares YUV-to-RGB, flip and mirror natives that share the class lock, and tries to load the
 * ffmpeg library at class load.
 */
package com.dravelin.THID.matching;

public class UvcInputAPI {
    public static boolean enabled;
    public static boolean ffmpegLoaded;

    public static synchronized native int UVCYuvtoRgb(int width, int height, byte[] yuv, byte[] rgb);
    public static synchronized native int UVCYuvFlip(int width, int height, byte[] yuv);
    public static synchronized native int UVCYuvSPMirror(int width, int height, byte[] yuv, int horizontal, int vertical);

    static {
        enabled = true;
        ffmpegLoaded = false;
        // A missing library is caught and logged, leaving ffmpegLoaded false; enabled is set true
        // either way.
        try {
            System.loadLibrary("ffmpeg");
            ffmpegLoaded = true;
        } catch (Throwable th) {
            ffmpegLoaded = false;
            System.out.println("No libffmpeg.so found, ignored...");
        }
    }
}
