package com.dravelin.fpcam.inds.capfplib;

public class FpAPI {
	static {
		// Loads jnifp when the class initialises. If the library is missing, initialisation fails.
		System.loadLibrary("jnifp");
	}

	/**
	 * GetFPQuality
	 * 
	 * @param nWidth      int
	 * @param nHeight     int
	 * @param pImgData    byte[]
	 * @param featureBuff byte[]
	 * @return int
	 */
	public native static int GetFPQuality(int nWidth, int nHeight, byte[] pImgData, byte[] featureBuff);
}
