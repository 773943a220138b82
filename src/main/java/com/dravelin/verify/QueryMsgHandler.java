/*
 * Passes Handler messages to a QueryCallback: what 0 hands over the QueryMsgResult in obj, what 1
 * hands over null, and other codes are ignored. Returning false lets the Handler's own
 * handleMessage run too.
 */
package com.dravelin.verify;

import android.os.Handler;
import android.os.Message;

import com.dravelin.verify.dom.QueryMsgResult;

public class QueryMsgHandler implements Handler.Callback {
    public final VerifyService.QueryCallback callback;

    public QueryMsgHandler(VerifyService.QueryCallback callback) {
        this.callback = callback;
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case 0:
                callback.onResult((QueryMsgResult) msg.obj);
                break;
            case 1:
                callback.onResult(null);
                break;
        }
        return false;
    }
}
