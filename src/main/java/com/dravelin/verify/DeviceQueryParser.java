/*
 * Parses the SOAP response of the device query into a DeviceQueryVerResult and posts it to the
 * handler through VerifyClient.sendResult. Regex matches pull the status code and an escaped inner
 * XML payload out of the envelope. The payload is unescaped and walked with an XmlPullParser,
 * which fills the device name, device number, request id and a list of access URIs.
 */
package com.dravelin.verify;

import android.os.Handler;

import com.dravelin.verify.dom.DeviceQueryVerResult;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class DeviceQueryParser implements VerifyClient.ResultCallback {
    public final VerifyClient client;
    public final Handler handler;

    public DeviceQueryParser(VerifyClient client, Handler handler) {
        this.client = client;
        this.handler = handler;
    }

    @Override
    public void onResult(int what, String content) {
        client.matchGroup(content, "<errMsg>(.*?)</errMsg>");
        // The outer result element carries the numeric status; if the element is missing this is
        // null, which becomes 500 below.
        String status = client.matchGroup(content, "<HABIS_DeviceQueryVerResult>(.*?)</HABIS_DeviceQueryVerResult>");
        String dataContent = client.matchGroup(content, "<xmlStrResponse>(.*?)</xmlStrResponse>");
        DeviceQueryVerResult queryResult = null;

        // Without an inner payload, this method fills no field of the result except status.
        if (dataContent == null) {
            queryResult = new DeviceQueryVerResult();
        } else {
            // The payload arrives with its angle brackets escaped as &lt; and &gt;; unescaping
            // them restores XML markup, and the spaced encoding name 'UTF - 8' is normalized to
            // 'UTF-8'.
            dataContent = dataContent.replaceAll("UTF - 8", "UTF-8").replaceAll("&gt;", ">").replaceAll("&lt;", "<");
            InputStream input = new ByteArrayInputStream(dataContent.getBytes());
            queryResult = new DeviceQueryVerResult();
            ArrayList<DeviceQueryVerResult.AccessUri> urisList = new ArrayList<DeviceQueryVerResult.AccessUri>();
            try {
                XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                factory.setNamespaceAware(true);
                XmlPullParser xpp = factory.newPullParser();
                xpp.setInput(input, "UTF-8");
                int evt = xpp.getEventType();
                while (evt != XmlPullParser.END_DOCUMENT) {
                    switch (evt) {
                        case XmlPullParser.START_TAG:
                            // Each recognised start tag reads its text with nextText, which leaves
                            // the parser on the matching end tag; next() then moves past it. The
                            // text of status is stored in requestId, not in status.
                            if (xpp.getName().equals("status")) {
                                queryResult.requestId = xpp.nextText();
                            } else if (xpp.getName().equals("desver")) {
                                // The desver text is read and dropped.
                                xpp.nextText();
                            } else if (xpp.getName().equals("remark1")) {
                                queryResult.deviceName = xpp.nextText();
                            } else if (xpp.getName().equals("remark2")) {
                                queryResult.deviceNo = xpp.nextText();
                            } else if (!xpp.getName().equals("uris")) {
                                if ("uri".equals(xpp.getName())){
                                    String uri = xpp.nextText();
                                    if (uri != null) {
                                        DeviceQueryVerResult.AccessUri accessUri = new DeviceQueryVerResult.AccessUri();
                                        accessUri.uri = uri;
                                        urisList.add(accessUri);
                                    }
                                }
                            }
                            break;

                        case XmlPullParser.END_TAG:
                            break;
                    }
                    evt = xpp.next();
                }
            } catch (XmlPullParserException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Assigned even after a parse error, so the list may hold only the URIs read before
            // the error.
            queryResult.uriList = urisList;
        }
        // For example, a result element containing 200 gives status 200 and a missing element
        // gives 500. Non-numeric text makes parseInt throw NumberFormatException, which leaves
        // onResult.
        queryResult.status = status != null ? Integer.parseInt(status) : 500;
        VerifyClient.sendResult(queryResult, handler);
    }
}
