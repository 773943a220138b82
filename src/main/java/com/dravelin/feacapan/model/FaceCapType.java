/*
 * Two capture modes, move and nod; allValues returns both in declaration order.
 */
package com.dravelin.feacapan.model;

public enum FaceCapType {

	move,	nod;
	
	public static FaceCapType[] allValues() {
		return new FaceCapType[]{move,nod};
	}
}
