package com.dravelin.verify;

import android.os.Handler;

import model.ClientInfo;

public class QueryVerifyTask implements Runnable {
    public final Handler handler;
    public final String endpoint;
    public final int queryType;
    public final int pageNo;
    public final int pageSize;
    public final int flags;
    public final String personId;
    public final String remark;

    public QueryVerifyTask(Handler handler, String endpoint, int queryType, int pageNo, int pageSize, int flags, String personId, String remark) {
        this.handler = handler;
        this.endpoint = endpoint;
        this.queryType = queryType;
        this.pageNo = pageNo;
        this.pageSize = pageSize;
        this.flags = flags;
        this.personId = personId;
        this.remark = remark;
    }

    @Override
    public void run() {
        VerifyService.client.clientInfo = new ClientInfo(VerifyService.appContext, VerifyService.token);
        VerifyService.client.verifyConfirm(handler, endpoint, queryType, pageNo, pageSize, flags, personId, remark);
    }
}
