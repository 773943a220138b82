package com.dravelin.feacapan.model;

import java.io.Serializable;

/**
 * What the result screen shows, handed over in the intent as "authRet".
 */
public class VerifyRet implements Serializable {
	public String notas;
	public VerifyResultCode verifyCode;
	public String retirementName;
	public String beneficiaryName;
	public String beneficiaryIdcard;
	public String beneficiaryBirth;
	public String beneficiaryGender;
	public String refs;
	public String reminder;
	public String errorMessage;
	public String authDate;
}
