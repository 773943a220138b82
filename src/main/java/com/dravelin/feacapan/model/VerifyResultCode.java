/*
 * Seven verification outcomes, each with a numeric code from 1 to 7.
 */
package com.dravelin.feacapan.model;

public enum VerifyResultCode {
	NODO(1), 
	NODATA1(2), 
	NODATA2(3), 
	PASS(4), 
	NOPASS(5), 
	NOPREPASS(6),
	VERFORBID(7)
	;
	public int code;
	
	VerifyResultCode(int code) {
		this.code = code;
	}
	
}
