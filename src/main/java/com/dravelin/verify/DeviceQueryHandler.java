/*
 * Turns Handler messages from the device-query flow into DeviceQueryCallback calls. A message with
 * what 0 passes the DeviceQueryVerResult held in obj, and what 1 passes null as the failure
 * signal. Returning false lets the Handler's own handleMessage still run.
 */
package com.dravelin.verify;

import android.os.Handler;
import android.os.Message;

import com.dravelin.verify.dom.DeviceQueryVerResult;

import org.json.JSONException;

public class DeviceQueryHandler implements Handler.Callback {
    public final VerifyService.DeviceQueryCallback callback;

    public DeviceQueryHandler(VerifyService.DeviceQueryCallback callback) {

        this.callback = callback;
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case 0:
                try { callback.handleResult((DeviceQueryVerResult) msg.obj);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            // Any other what code is ignored and the callback is not called.
            case 1:
                try { callback.handleResult(null);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
        }

        return false;
    }
}
