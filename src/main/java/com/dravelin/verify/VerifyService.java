/*
 * Holds the process-wide state shared by verification tasks: a five-thread executor, the
 * application context, the token and a single VerifyClient. It also declares the callback
 * interfaces that the handlers call. submitQuery answers at once with an error JSON when the
 * request has no type. Otherwise it runs client.verify on the executor and relays the result to
 * the calling thread through a Handler. appContext, token and client must be set before any task
 * runs, because every task reads them.
 */
package com.dravelin.verify;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.dravelin.verify.dom.DeviceQueryVerResult;
import com.dravelin.verify.dom.QueryMsgResult;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

import model.ClientInfo;
import model.Quadruple;
import model.VerifyRequest;

public class VerifyService {

    /**
     * At most five tasks run at once; further submissions wait in the executor's queue.
     */
    public static ExecutorService executor = Executors.newFixedThreadPool(5);
    public static String version = "20171218";
    public static Context appContext;
    public static String token;
    /**
     * This single client is shared by every task, and each task replaces its clientInfo right
     * before making its call.
     */
    public static VerifyClient client = null;

    public interface QueryCallback {
        void onResult(QueryMsgResult result);
    }

    public interface DeviceQueryCallback {
        void handleResult(DeviceQueryVerResult result) throws JSONException;
    }


    public interface JsonCallback {
        void onJson(JSONObject result) throws JSONException;
    }

    public static void submitQuery(final VerifyRequest request, final JsonCallback callback) {
        // A null type short-circuits with resultCode -2 and an error message, delivered
        // synchronously on the calling thread without touching client.
        if (request.type == null) {
            try {
                JSONObject error = new JSONObject();
                try {
                    error.put("resultCode", -2);
                    error.put("error", "Current network is unavailable");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                callback.onJson(error);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return;
        }

        // The Handler binds to the calling thread's Looper, so calling submitQuery from a thread
        // without one throws. A message with what 0 delivers the JSONObject in obj, and what 1
        // delivers null.
        final Handler handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                switch (msg.what) {
                    case 0:
                        try {
                            callback.onJson((JSONObject) msg.obj);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                    case 1:
                        try {
                            callback.onJson(null);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                }
                return false;
            }
        });
        executor.submit(new Runnable() {
            @Override
            public void run() {
                client.clientInfo = new ClientInfo(appContext, token);
                // The request fields are packed into Quadruple values: sessionId, type, an inner
                // Quadruple of probeId, null, dataContents and authTransId, and then galleryId.
                client.verify(handler, new Quadruple(request.sessionId, request.type, new Quadruple(request.probeId, null, request.dataContents, request.authTransId), request.galleryId));
            }
        });
    }
}
