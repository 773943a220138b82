/*
 * Runnable that rebuilds the shared client's ClientInfo from VerifyService's context and token,
 * then asks it to query data for key and report through handler.
 */
package com.dravelin.verify;

import android.os.Handler;

import model.ClientInfo;

public class QueryTask implements Runnable {
    public final Handler handler;
    public final String key;

    public QueryTask(Handler handler, String key) {
        this.handler = handler;
        this.key = key;
    }

    @Override
    public void run() {
        VerifyService.client.clientInfo = new ClientInfo(VerifyService.appContext, VerifyService.token);
        VerifyService.client.queryData(handler, key);
    }
}
