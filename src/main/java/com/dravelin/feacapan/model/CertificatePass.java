/*
 * Three constants for counts one to three; allValues returns them in declaration order.
 */
package com.dravelin.feacapan.model;

public enum CertificatePass {
	qty1(1), qty2(2), qty3(3);

	CertificatePass(int count) {
	}

	public static CertificatePass[] allValues() {
		return new CertificatePass[] { qty1, qty2, qty3 };
	}

}
