/*
 * Runnable that rebuilds the shared client's ClientInfo from VerifyService's context and token,
 * then calls requestDialog with tag, reporting through handler.
 */
package com.dravelin.verify;

import android.os.Handler;

import model.ClientInfo;

public class RefreshTask implements Runnable {
    public final Handler handler;
    public final String tag;

    public RefreshTask(Handler handler, String tag) {
        this.handler = handler;
        this.tag = tag;
    }

    @Override
    public void run() {
        VerifyService.client.clientInfo = new ClientInfo(VerifyService.appContext, VerifyService.token);
        VerifyService.client.requestDialog(handler, tag);
    }
}
