/*
 * Serializable type declaring no fields or methods.
 */
package com.dravelin.feacapan.model;

import java.io.Serializable;

public class ConfirmInfo implements Serializable {
	
}
