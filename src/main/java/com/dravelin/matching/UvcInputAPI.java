/*
 * Exposes two synchronized native routines that work on width, height and byte-array image
 * buffers, and loads the ffmpeg native library when the class is first initialized.
 */
package com.dravelin.matching;

public class UvcInputAPI {
	public static final int SUCCESS = 0;
    static {
    	try {
            System.loadLibrary("ffmpeg");
		} catch (Throwable e) {
		}
    }
    
    
    public static native synchronized int UVCYuvtoRgb(int w, int h, byte[] pYuvData,byte[] pRgbData);
    public static native synchronized int UVCYuvSPMirror(int w, int h, byte[] pYuvData, int rotate, int mirror);

}
