/*
 * Runs the device query against the shared client. It refreshes the client's ClientInfo, builds a
 * clientInfo XML fragment about this device, seals it with HSEnvelopUtils.buildEnvelope and
 * Base64-encodes it into a SOAP body before posting. The response goes to a DeviceQueryParser
 * bound to the same handler. A missing IP address or any thrown exception sends a failure to the
 * handler instead.
 */
package com.dravelin.verify;

import android.os.Handler;
import android.util.Base64;

import model.ClientInfo;

public class SoapQueryTask implements Runnable {
    public final Handler handler;

    public SoapQueryTask(Handler handler) {
        this.handler = handler;
    }

    @Override
    public void run() {
        VerifyService.client.clientInfo = new ClientInfo(VerifyService.appContext, VerifyService.token);
        VerifyClient client = VerifyService.client;
        // This serializes the request with any other block synchronized on the same client object.
        synchronized (client) {
            try {
                // With no IP address the request is never posted, and only a failure is reported.
                if (client.clientInfo.ipAddress == null) {
                    client.sendFailure(handler);
                } else {
                    // callTime is the current time formatted by the client's dateFormat, and
                    // sessionId is always 0.
                    String clientInfoXml = "<clientInfo><callerType>CALLER_TYPE_MOBILE</callerType><cltIpAddr>" + client.clientInfo.ipAddress
                            + "</cltIpAddr><cltHostName></cltHostName><cltMacAddr>" + client.clientInfo.macAddress + "</cltMacAddr><cltCPUId>"
                            + client.clientInfo.cpuId + "</cltCPUId><cltVERId>" + client.clientInfo.versionId + "</cltVERId><cltMobileType>" + client.clientInfo.mobileType
                            + "</cltMobileType><cltAuthId></cltAuthId><operatorName></operatorName><operatorBranch></operatorBranch><callTime>"
                            + client.dateFormat.format(System.currentTimeMillis())
                            + "</callTime></clientInfo><sessionId>0</sessionId>";
                    client.postSoap("\"http://tempuri.org/IHABIS_DeviceQueryVer/HABIS_DeviceQueryVer\"",
                            "<?xml version=\"1.0\" ?><S:Envelope xmlns:S=\"http://schemas.xmlsoap.org/soap/envelope/\"><S:Body><HABIS_DeviceQueryVer xmlns=\"http://tempuri.org/\">"
                            + Base64.encodeToString(HSEnvelopUtils.buildEnvelope(client.context, clientInfoXml), Base64.DEFAULT)
                            + "</HABIS_DeviceQueryVer></S:Body></S:Envelope>", new DeviceQueryParser(client, handler));
                }
            } catch (Exception e) {
                // The exception is only converted to a string; the failure message below is what
                // the caller sees.
                e.toString();
                client.sendFailure(handler);
            }
        }
    }
}
