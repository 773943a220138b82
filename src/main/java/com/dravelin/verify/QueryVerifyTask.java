/*
 * Runnable that carries the inputs of a verification confirmation: notas, the face, voice and
 * fingerprint results, the authentication value, and the person and auth transaction ids. When
 * run, it rebuilds the shared client's ClientInfo from VerifyService.appContext and token and
 * calls verifyConfirm, which reports through handler. Because clientInfo lives on the one shared
 * client, each task on VerifyService's executor overwrites it just before its own call.
 */
package com.dravelin.verify;

import android.os.Handler;

import model.ClientInfo;

public class QueryVerifyTask implements Runnable {
    public final Handler handler;
    public final String notas;
    public final int faceResult;
    public final int voiceResult;
    public final int fingerResult;
    public final int authentication;
    public final String personId;
    public final String authTransId;

    public QueryVerifyTask(Handler handler, String notas, int faceResult, int voiceResult, int fingerResult, int authentication, String personId, String authTransId) {
        this.handler = handler;
        this.notas = notas;
        this.faceResult = faceResult;
        this.voiceResult = voiceResult;
        this.fingerResult = fingerResult;
        this.authentication = authentication;
        this.personId = personId;
        this.authTransId = authTransId;
    }

    @Override
    public void run() {
        VerifyService.client.clientInfo = new ClientInfo(VerifyService.appContext, VerifyService.token);
        VerifyService.client.verifyConfirm(handler, notas, faceResult, voiceResult, fingerResult, authentication, personId, authTransId);
    }
}
