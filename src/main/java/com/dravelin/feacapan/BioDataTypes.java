package com.dravelin.feacapan;

public enum BioDataTypes {
	// 人脸图像 + 声音 + 指纹双录 
	FACE_VOICE_FP, 
	// 人脸图像 + 声音双录
	NO_FP,
	// 人脸图像 + 指纹双录, 无声音采集
	NO_VOICE,
	// 声音 + 指纹双录, 无人脸图像采集
	NO_FACE,
	// 三者都不采集 
	NO_FACE_VOICE_FP;

	/**
	 * Returns a new array on every call, in declaration order.
	 */
	public static BioDataTypes[] allValues() {
		return new BioDataTypes[]{FACE_VOICE_FP,NO_FP,NO_VOICE,NO_FACE,NO_FACE_VOICE_FP};
	}

}
