/*
 * Holds one verification's results, counters and notas; ProgressQueryCallback creates a fresh
 * instance for each successful query.
 */
package app.verify;

import com.dravelin.feacapan.model.VerifyResultCode;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * 认证的状态信息
 * 
 *
 */
public class VerifyState {

	/**
	 * 首次认证结果
	 */
	public VerifyResultCode primaryResult;
	
	/**
	 * 二次认证的结果
	 */
	public VerifyResultCode secondaryResult;
	
	/**
	 * 最终的认证结果
	 */
	public VerifyResultCode finalResult;
	
	/**
	 * 认证的请求次数
	 */
	public AtomicInteger requestCount;
	
	/**
	 * 重试的次数
	 */
	public AtomicInteger retryCount;
	
	/**
	 * 错误（请求失败）次数
	 */
	public AtomicInteger errorCount;
	
	/**
	 * 认证的业务号笔记
	 */
	public String notas;
	/**
	 * All three results start as NODO and the counters at zero; notas stays null until assigned.
	 */
	public VerifyState() {
		primaryResult = VerifyResultCode.NODO;
		secondaryResult = VerifyResultCode.NODO;
		finalResult = VerifyResultCode.NODO;
		
		requestCount = new AtomicInteger(0);
		retryCount = new AtomicInteger(0);
		errorCount = new AtomicInteger(0);
	}
}
