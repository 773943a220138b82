/*
 * Builds SOAP requests for four remote operations: a dialog request, a data verify, a data query
 * by gallery ID and a verify confirm. It posts them asynchronously through a shared OkHttp client
 * and reports results to an Android Handler. Each request method builds a clientInfo XML fragment
 * from clientInfo, passes it through HSEnvelopUtils.buildEnvelope, Base64-encodes the bytes into a
 * SOAP envelope and hands it to postSoap. postSoap calls back with a code and a body: codes 999
 * and 1000 trigger one resend, governed by the static retryCount, and other codes go to a
 * regex-based parser. clientInfo, httpClient and serverUrl must be assigned before any request;
 * PinnedTrustManager compares the server's leaf certificate with an embedded one.
 */
package com.dravelin.verify;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Base64;

import com.dravelin.verify.dom.QueryMsgResult;
import com.dravelin.verify.dom.VerifyType;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.math.BigInteger;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import model.ClientInfo;
import model.DataContent;
import model.Quadruple;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import okio.BufferedSink;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * HABIS 认证服务的 SOAP 客户端，调用结果通过 Handler 回传。
 */
public class VerifyClient {
    /**
     * Must be assigned before any request method runs. If it is null, reading ipAddress throws
     * NullPointerException inside the method's try block, and the caller receives what=1 instead
     * of a crash.
     */
    public ClientInfo clientInfo;
    /**
     * Passed to HSEnvelopUtils.buildEnvelope on every request; the constructor is the only place
     * that sets it.
     */
    public Context context;
    /**
     * Static, so every VerifyClient instance shares it. postSoap calls newCall on it without a
     * null check, so it must be assigned first. Otherwise the NullPointerException surfaces inside
     * the request method's try and becomes what=1.
     */
    public static OkHttpClient httpClient;
    /**
     * postSoap appends "/http" by plain concatenation, so a value ending in a slash produces a
     * double slash in the request path.
     */
    public String serverUrl;                              //服务器地址
    /**
     * Formats System.currentTimeMillis() into each request's callTime element, using the default
     * locale and time zone.
     */
    public final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");            //date format
    /**
     * Holds only the most recently created wait timer; the timer's own task clears it when it
     * fires, but only if no newer timer has replaced it.
     */
    public Timer pollTimer;                        //请求失败后的等待定时器

    /**
     * Static, so the count is shared across all instances and all four operations. Zero allows one
     * resend, nextRetry raises it to one so the next failure is parsed instead, and sendResult or
     * sendFailure return it to zero once a message is delivered.
     */
    public static int retryCount = 0;                                  // 失败重试次数

    /**
     * Stores only the context; clientInfo, serverUrl and the static httpClient are left for the
     * caller to assign.
     */
    public VerifyClient(Context context) {
        this.context = context;
    }

    //调用 HABIS_RequestDialog 服务
    public synchronized void requestDialog(Handler handler, String strRequst) {
        // clientInfo must be set before the call. A null clientInfo.ipAddress sends what=1 without
        // any network call. Exceptions while building or posting are caught and sent as what=1 too.
        // A parsed QueryMsgResult arrives later as what=0, sent from the HTTP callback
        // thread.
        try {
            if (clientInfo.ipAddress == null) {
                sendFailure(handler);
                return;
            }
            // strRequst is inserted as is, so any markup it contains becomes part of the request
            // XML; cltHostName is sent empty here, unlike in verify and verifyConfirm.
            String clientInfoxml = "<clientInfo>"
                    + "<callerType>CALLER_TYPE_MOBILE</callerType>"
                    + "<cltIpAddr>" + clientInfo.ipAddress + "</cltIpAddr>"
                    + "<cltHostName></cltHostName>"
                    + "<cltMacAddr>" + clientInfo.macAddress + "</cltMacAddr>"
                    + "<cltCPUId>" + clientInfo.cpuId + "</cltCPUId>"
                    + "<cltVERId>" + clientInfo.versionId + "</cltVERId>"
                    + "<cltMobileType>" + clientInfo.mobileType + "</cltMobileType>"
                    + "<cltAuthId></cltAuthId>"
                    + "<operatorName></operatorName>"
                    + "<operatorBranch></operatorBranch>"
                    + "<callTime>" + dateFormat.format(System.currentTimeMillis()) + "</callTime>"
                    + "</clientInfo><sessionId>0</sessionId>"
                    + "<xmlStrRequest>" + strRequst + "</xmlStrRequest>";
            // The quoted action URI is sent as the Soapaction header and selects the remote
            // operation.
            String soapaction = "\"http://tempuri.org/IHABIS_RequestDialog/HABIS_RequestDialog\"";
            // Base64.DEFAULT wraps its output with a newline every 76 characters and at the end,
            // so those line breaks appear inside the operation element of the envelope.
            String data = Base64.encodeToString(HSEnvelopUtils.buildEnvelope(context, clientInfoxml), Base64.DEFAULT);
            String xml = "<?xml version=\"1.0\" ?><S:Envelope xmlns:S=\"http://schemas.xmlsoap.org/soap/envelope/\">" +
                    "<S:Body><HABIS_RequestDialog xmlns=\"http://tempuri.org/\">"
                    + data
                    + "</HABIS_RequestDialog></S:Body></S:Envelope>";
            // A failed first attempt is resent once. For example, a transport error arrives as 999
            // while retryCount is 0, nextRetry makes it 1 and requestDialog runs again. That run
            // rebuilds the XML with a fresh callTime. If it also fails, 1 < 1 is false, so the
            // failure text goes to the parser.
            postSoap(soapaction, xml, new ResultCallback() {
                @Override
                public void onResult(int errorCode, String response) {
                    if ((errorCode == 1000 || errorCode == 999) && retryCount < 1) {
                        nextRetry();
                        // The resend runs on the OkHttp callback thread and takes this object's
                        // monitor there, since requestDialog is synchronized.
                        requestDialog(handler, strRequst);
                    } else {
                        // This branch also runs after the single retry is spent. There the body is
                        // "" for code 1000 or an exception message for 999, neither holds the
                        // result tag, and resultCode becomes 500.
                        QueryMsgResult queryResult = parseRequestDialog(VerifyClient.this, response);
                        sendResult(queryResult, handler);
                    }
                }
            });
        } catch (Exception e) {
            e.toString();
            sendFailure(handler);
        }
    }

    //调用 HABIS_DataVerify 服务进行比对
    public synchronized void verify(Handler handler, Quadruple request) {
        // Layout of request: first is the sessionId, second a VerifyType, third a Quadruple of
        // probeId, text list, List<DataContent> and authTransId, and fourth the gallery ID. A
        // wrong element type throws ClassCastException, which is caught below and sent as what=1.
        // The result is the JSONObject from parseVerifyResult.
        try {
            if (clientInfo.ipAddress == null) {
                sendFailure(handler);
                return;
            }

            // request.first and the fields of the inner Quadruple go in through string
            // concatenation, so a null element is written as the text "null".
            String clientInfoxml = "<clientInfo>" +
                    "<callerType>CALLER_TYPE_MOBILE</callerType>" +
                    "<cltIpAddr>" + clientInfo.ipAddress + "</cltIpAddr>" +
                    "<cltHostName>" + clientInfo.hostName + "</cltHostName>" +
                    "<cltMacAddr>" + clientInfo.macAddress + "</cltMacAddr>" +
                    "<cltCPUId>" + clientInfo.cpuId + "</cltCPUId>" +
                    "<cltVERId>" + clientInfo.versionId + "</cltVERId>" +
                    "<cltMobileType>" + clientInfo.mobileType + "</cltMobileType>" +
                    "<cltAuthId></cltAuthId>" +

                    "<operatorId></operatorId>" +
                    "<operatorName></operatorName>" +
                    "<operatorBranch></operatorBranch>" +
                    "<callTime>" + dateFormat.format(System.currentTimeMillis()) + "</callTime>" +
                    "</clientInfo>" +
                    "<sessionId>" + request.first + "</sessionId>" +
                    "<verifyType>" + ((VerifyType) request.second).label + "</verifyType>" +
                    "<requestData>" +
                    "<probeId>" + ((Quadruple) request.third).first + "</probeId>" +
                    "<authTransId>" + ((Quadruple) request.third).fourth + "</authTransId>";
            StringBuffer textSb = new StringBuffer();
            // A null or empty list adds no dataText element at all; otherwise one DATA_TEXT entry
            // is written per list element.
            List<?> texts = (List<?>) ((Quadruple) request.third).second;
            if (texts == null || texts.size() <= 0) {
            } else {
                textSb.append("<dataText>");
                for (int i = 0; i < texts.size(); i++) {
                    textSb.append(" <DATA_TEXT ><field >null </field ><value > null </value ></DATA_TEXT >");
                }
                textSb.append("</dataText>");
            }
            String dataTextStr = textSb.toString();
            clientInfoxml += dataTextStr;

            StringBuffer dataContsb = new StringBuffer();
            // An unchecked cast: the element type is only checked when get(i) reads fields from
            // it, so a list of other objects fails there with ClassCastException.
            List<DataContent> dataCont = (List<DataContent>) ((Quadruple) request.third).third;
            if (dataCont == null || dataCont.size() <= 0) {
            } else {
                dataContsb.append("<dataCont>");
                for (int i = 0; i < dataCont.size(); i++) {
                    dataContsb.append("<DATA_CONT>");
                    // dataType and dataFmat are written only when set, while subIndex is always
                    // written, so a DATA_CONT can carry just a subIndex.
                    if (dataCont.get(i).dataType != null) {
                        dataContsb.append("<dataType>" + dataCont.get(i).dataType.label + "</dataType>");
                    }
                    if (dataCont.get(i).dataFormat != null) {
                        dataContsb.append("<dataFmat>" + dataCont.get(i).dataFormat.label + "</dataFmat>");
                    }
                    dataContsb.append("<subIndex>" + dataCont.get(i).subIndex + "</subIndex>");
                    // A null or zero-length data array leaves out the data element instead of
                    // sending an empty one.
                    if (dataCont.get(i).data != null && dataCont.get(i).data.length > 0) {
                        dataContsb.append("<data>" + Base64.encodeToString(dataCont.get(i).data, Base64.DEFAULT) + "</data>");
                    }
                    dataContsb.append("</DATA_CONT>");
                }
                dataContsb.append("</dataCont>");
            }
            String dataContStr = dataContsb.toString();
            clientInfoxml += dataContStr;
            // The gallery ID is wrapped in a single string element inside galleryID, placed after
            // requestData closes.
            clientInfoxml += "</requestData><galleryID>" +
                    "<string>" + request.fourth + "</string>" +
                    "</galleryID>";
            String soapaction = "\"http://tempuri.org/IHABIS_DataVerify/HABIS_DataVerify\"";
            String data = Base64.encodeToString(HSEnvelopUtils.buildEnvelope(context, clientInfoxml), Base64.DEFAULT);
            String xml = "<?xml version=\"1.0\" ?>"
                    + "<S:Envelope xmlns:S=\"http://schemas.xmlsoap.org/soap/envelope/\">" +
                    "<S:Body>" +
                    "<HABIS_DataVerify xmlns=\"http://tempuri.org/\">"
                    + data
                    + "</HABIS_DataVerify>" +
                    "</S:Body>" +
                    "</S:Envelope>";
            postSoap(soapaction, xml, new ResultCallback() {
                @Override
                public void onResult(int errorCode, String response) {
                    // The resend passes the same request object, so the whole XML, including
                    // callTime, is rebuilt from it.
                    if ((errorCode == 1000 || errorCode == 999) && retryCount < 1) {
                        nextRetry();
                        verify(handler, request);
                    } else {
                        // parseVerifyResult returns a JSONObject rather than a QueryMsgResult, so
                        // the Handler receives a different obj type for this operation.
                        JSONObject queryResult = parseVerifyResult(VerifyClient.this, response);
                        sendResult(queryResult, handler);
                    }
                }
            });
        } catch (Exception e) {
            e.toString();
            sendFailure(handler);
        }
    }

    //按比对库ID调用 HABIS_DataQueryDmgr 查询数据
    public synchronized void queryData(Handler handler, String galleryId) {
        try {
            // sessionId is 0 and TOT is fixed to VTO. galleryId is inserted entity-escaped. The result
            // comes from parseDataQuery.
            if (clientInfo.ipAddress == null) {
                sendFailure(handler);
                return;
            }
            // This is the only fragment where a caller value, galleryId, passes through
            // TextUtils.htmlEncode; every other value in this class is inserted as is.
            String clientInfoxml = "<clientInfo>" +
                    "<callerType>CALLER_TYPE_MOBILE</callerType>" +
                    "<cltIpAddr>" + clientInfo.ipAddress + "</cltIpAddr>" +
                    "<cltHostName></cltHostName>" +
                    "<cltMacAddr>" + clientInfo.macAddress + "</cltMacAddr>" +
                    "<cltCPUId>" + clientInfo.cpuId + "</cltCPUId>" +
                    "<cltVERId>" + clientInfo.versionId + "</cltVERId>" +
                    "<cltMobileType>" + clientInfo.mobileType + "</cltMobileType>" +
                    "<cltAuthId></cltAuthId>" +
                    "<operatorName></operatorName>" +
                    "<operatorBranch></operatorBranch>" +
                    "<callTime>" + dateFormat.format(System.currentTimeMillis()) + "</callTime>" +
                    "</clientInfo>" +
                    "<sessionId>0</sessionId>" +
                    "<galleryID>" + TextUtils.htmlEncode(galleryId) + "</galleryID>" +
                    "<TOT>VTO</TOT>";
            String soapaction = "\"http://tempuri.org/IHABIS_DataQueryDmgr/HABIS_DataQueryDmgr\"";
            String data = Base64.encodeToString(HSEnvelopUtils.buildEnvelope(context, clientInfoxml), Base64.DEFAULT);
            String xml = "<?xml version=\"1.0\" ?>"
                    + "<S:Envelope xmlns:S=\"http://schemas.xmlsoap.org/soap/envelope/\">" +
                    "<S:Body>" +
                    "<HABIS_DataQueryDmgr xmlns=\"http://tempuri.org/\">"
                    + data
                    + "</HABIS_DataQueryDmgr>" +
                    "</S:Body>" +
                    "</S:Envelope>";
            postSoap(soapaction, xml, new ResultCallback() {
                @Override
                public void onResult(int errorCode, String response) {
                    // Same single-resend rule as the other operations; galleryId is re-encoded on
                    // each attempt.
                    if ((errorCode == 1000 || errorCode == 999) && retryCount < 1) {
                        nextRetry();
                        queryData(handler, galleryId);
                    } else {
                        QueryMsgResult queryResult = parseDataQuery(VerifyClient.this, response);
                        sendResult(queryResult, handler);
                    }
                }
            });
        } catch (Exception e) {
            e.toString();
            sendFailure(handler);
        }
    }

    //调用 HABIS_VerifyConfirm 提交认证结果确认
    public synchronized void verifyConfirm(Handler handler,
                                           final String galleyid,
                                           final int faceNum,
                                           final int voiceNum,
                                           final int fingerNum,
                                           final int authentication,
                                           final String probeId,
                                           final String authId) {
        try {
            if (clientInfo.ipAddress == null) {
                sendFailure(handler);
                return;
            }
            // sessionId is sent empty, and the cltAuthId and operator elements are left out. The
            // gallery ID appears twice, as galleryID and as the value of the notas field. The
            // seven DATA_TEXT entries write the int arguments in decimal, for example faceNum 2
            // becomes <value>2</value>.
            String clientInfoxml = "<clientInfo>" +
                    "<callerType>CALLER_TYPE_MOBILE</callerType>" +
                    "<cltIpAddr>" + clientInfo.ipAddress + "</cltIpAddr>" +
                    "<cltHostName>" + clientInfo.hostName + "</cltHostName>" +
                    "<cltMacAddr>" + clientInfo.macAddress + "</cltMacAddr>" +
                    "<cltCPUId>" + clientInfo.cpuId + "</cltCPUId>" +
                    "<cltVERId>" + clientInfo.versionId + "</cltVERId>" +
                    "<cltMobileType>" + clientInfo.mobileType + "</cltMobileType>" +
                    "<callTime>" + dateFormat.format(System.currentTimeMillis()) + "</callTime>" +
                    "</clientInfo><sessionId></sessionId>" +
                    "<galleryID>" + galleyid + "</galleryID>" +
                    "<confirmInfo>" +
                    "<DATA_TEXT>" +
                    "<field>notas</field>" +
                    "<value>" + galleyid + "</value>" +
                    "</DATA_TEXT>" +
                    "<DATA_TEXT>" +
                    "<field>authentication</field>" +
                    "<value>" + authentication + "</value>" +
                    "</DATA_TEXT>" +
                    "<DATA_TEXT>" +
                    "<field>fingerRslt</field>" +
                    "<value>" + fingerNum + "</value>" +
                    "</DATA_TEXT>" +
                    "<DATA_TEXT>" +
                    "<field>faceRslt</field>" +
                    "<value>" + faceNum + "</value>" +
                    "</DATA_TEXT>" +
                    "<DATA_TEXT>" +
                    "<field>voiceRslt</field>" +
                    "<value>" + voiceNum + "</value>" +
                    "</DATA_TEXT>" +
                    "<DATA_TEXT>" +
                    "<field>PERSONID</field>" +
                    "<value>" + probeId + "</value>" +
                    "</DATA_TEXT>" +
                    "<DATA_TEXT>" +
                    "<field>authtransid</field>" +
                    "<value>" + authId + "</value>" +
                    "</DATA_TEXT>" +
                    "</confirmInfo>";
            String soapaction = "\"http://tempuri.org/IHABIS_VerifyConfirm/HABIS_VerifyConfirm\"";
            String data = Base64.encodeToString(HSEnvelopUtils.buildEnvelope(context, clientInfoxml), Base64.DEFAULT);
            String xml = "<?xml version=\"1.0\" ?>"
                    + "<S:Envelope xmlns:S=\"http://schemas.xmlsoap.org/soap/envelope/\">" +
                    "<S:Body>" +
                    "<HABIS_VerifyConfirm xmlns=\"http://tempuri.org/\">"
                    + data
                    + "</HABIS_VerifyConfirm>" +
                    "</S:Body>" +
                    "</S:Envelope>";

            postSoap(soapaction, xml, new ResultCallback() {
                @Override
                public void onResult(int errorCode, String response) {
                    // Resends with every original argument; only the callTime stamp differs from
                    // the first attempt.
                    if ((errorCode == 999 || errorCode == 1000) && retryCount < 1) {
                        nextRetry();
                        verifyConfirm(handler, galleyid, faceNum, voiceNum, fingerNum, authentication, probeId, authId);
                    } else {
                        // On the final failure the body is "" or an exception message, so retInfo
                        // is absent, the parser gets null bytes and resultCode is 500.
                        QueryMsgResult queryResult = parseVerifyConfirm(VerifyClient.this, response);
                        sendResult(queryResult, handler);
                    }
                }
            });
        } catch (Exception e) {
            e.toString();
            sendFailure(handler);
        }
    }

    /**
     * Posts one SOAP request and reports exactly one result per call through callback. Code 0
     * comes with the UTF-8 body of a 2xx response, 1000 with "" after a 49-second wait on any
     * other status, and 999 with the exception message when the call fails. Every callback runs
     * off the main thread, either on OkHttp's dispatcher or on the timer thread.
     */
    public final void postSoap(String soapaction, String data, final ResultCallback callback) {
        // contentLength is not overridden, so OkHttp treats the length as unknown and sends the
        // body chunked. writeTo encodes data afresh each time it is called.
        final RequestBody requestBody = new RequestBody() {

            @Override
            public MediaType contentType() {
                return MediaType.parse("text/xml;charset=utf-8");
            }

            @Override
            public void writeTo(BufferedSink sink) throws IOException {
                sink.write(data.getBytes("utf-8"));
            }
        };

        // 声明请求对象
        Request.Builder builder = new Request.Builder();
        builder.url(serverUrl + "/http");
        builder.method("POST", requestBody);
        // The header repeats the media type already declared by contentType().
        builder.addHeader("Content-type", "text/xml;charset=utf-8");
        builder.addHeader("Soapaction", soapaction);
        Request request = builder.build();

        // 异步调用
        Call call = httpClient.newCall(request);

        Callback responseCallback = new Callback() {

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Only statuses 200 to 299 count as success; a redirect status that reaches this
                // point takes the wait-then-1000 path.
                int code = response.code(); //响应码部分
                //判断请求是否成功
                boolean isSuccessful = code < 200 || code >= 300 ? false : true;

                final StringBuilder builder = new StringBuilder();
                if (isSuccessful) {
                    // Closing this reader also closes the response body, which is the only close
                    // on the success path.
                    Reader stream = new InputStreamReader(response.body().byteStream(), "UTF-8");
                    int read;
                    // The body is read as UTF-8 text, the charset the requests declare, so
                    // multi-byte characters arrive whole.
                    while ((read = stream.read()) != -1) {
                        builder.append((char) read);
                    }
                    stream.close();
                    // The retry decision and any Handler message are made from this dispatcher
                    // thread.
                    callback.onResult(0, builder.toString());
                } else {
                    // On a non-2xx status the body is closed unread, so responseCnt is always empty.
                    // A later retry or parser sees "", and parseRequestDialog, parseDataQuery and
                    // parseVerifyConfirm fall back to result code 500.
                    response.close();
                    //请求失败时等待49秒后以1000回调
                    final String responseCnt = builder.toString();
                    // Each failed response gets its own timer and count, so a second one before the
                    // first fires leaves the first running; pollTimer holds the latest. Ticks run
                    // every 1000 ms starting at 0 ms, and the tick at 49 s is the one that sees 49.
                    final Timer timer = pollTimer = new Timer(true);
                    // Timer(true) runs on a daemon thread, so a pending wait does not keep the
                    // process alive.
                    timer.schedule(new TimerTask() {
                        int count = 0;

                        public void run() {
                            //计数到49次时取消定时器并回调
                            if (count == 49) {
                                timer.cancel();
                                if (pollTimer == timer) {
                                    pollTimer = null;
                                }
                                callback.onResult(1000, responseCnt);
                            }
                            count++;
                        }
                    }, 0, 1000);
                }
            }

            @Override
            public void onFailure(Call call, IOException e) {
                // The "" + prefix turns a null message into the text "null", so the parsers never
                // receive a null string, which matchGroup could not handle.
                callback.onResult(999, "" + e.getMessage());
            }
        };

        // 放入调度队列，超过并发上限时排队等待
        call.enqueue(responseCallback);
    }

    //解析 RequestDialog 的响应
    public static QueryMsgResult parseRequestDialog(VerifyClient client, String response) {
        // Each value is the first match of its tag. Because "." does not match line breaks, a tag
        // whose content spans lines yields null.
        String errMsg = client.matchGroup(response, "<errMsg>(.*?)</errMsg>");
        String responseCode = client.matchGroup(response, "<HABIS_RequestDialogResult>(.*?)</HABIS_RequestDialogResult>");
        String xmlStrResponse = client.matchGroup(response, "<xmlStrResponse>(.*?)</xmlStrResponse>");
        // Only the value between xmlStrResponse tags is used, after entity unescaping turns it
        // back into XML for QueryResponseParser.
        if (xmlStrResponse != null) {
            // "UTF - 8" is normalized, and only &gt; and &lt; are unescaped; other entities such
            // as &amp; stay as they are. getBytes uses the platform default charset, which is
            // UTF-8 on Android.
            xmlStrResponse = xmlStrResponse.replaceAll("UTF - 8", "UTF-8").replaceAll("&gt;", ">").replaceAll("&lt;", "<");
        }

        // A missing xmlStrResponse passes null to QueryResponseParser.parseQueryResponse.
        QueryMsgResult queryMsgResult = QueryResponseParser.parseQueryResponse(xmlStrResponse != null ? xmlStrResponse.getBytes(): null);
        // The result tag must hold an integer when present; non-numeric text makes parseInt throw
        // NumberFormatException out of the HTTP callback. An absent tag gives 500.
        queryMsgResult.resultCode = responseCode != null ? Integer.parseInt(responseCode): 500;
        queryMsgResult.errorMessage = errMsg;
        return queryMsgResult;
    }

    //解析 DataQuery 的响应，queryRslt 为 Base64 编码
    public static QueryMsgResult parseDataQuery(VerifyClient client, String response) {
        //总结果
        String responseCode = client.matchGroup(response, "<HABIS_DataQueryDmgrResult>(.*?)</HABIS_DataQueryDmgrResult>");
        String errMsg = client.matchGroup(response, "<errMsg>(.*?)</errMsg>");
        // queryRslt is Base64 and must sit on one line for the match to find it; when absent, the
        // parser receives null.
        String queryRslt = client.matchGroup(response, "<queryRslt>(.*?)</queryRslt>");
        byte[] decode2 = null;
        if (queryRslt != null) {
            // Base64.decode throws IllegalArgumentException on malformed input, and nothing in
            // this class catches it.
            decode2 = Base64.decode(queryRslt, Base64.DEFAULT);
        }

        QueryMsgResult queryMsgResult = QueryResponseParser.parseQueryResponse(decode2);
        queryMsgResult.resultCode = responseCode != null ? Integer.parseInt(responseCode): 500;
        queryMsgResult.errorMessage = errMsg;
        return queryMsgResult;
    }

    //解析 DataVerify 的响应，得到 resultCode、score 和 error
    public static JSONObject parseVerifyResult(VerifyClient client, String response) {
        //总结果
        String responseCode = client.matchGroup(response, "<HABIS_DataVerifyResult>(.*?)</HABIS_DataVerifyResult>");
        // An absent result tag gives 500, which can never satisfy the pass test below.
        int code = responseCode != null ? Integer.parseInt(responseCode) : 500;

        String errMsg = client.matchGroup(response, "<errMsg>(.*?)</errMsg>");
        String verifyResult = client.matchGroup(response, "<verifyResult>(.*?)</verifyResult>");
        ArrayList<Float> scores = new ArrayList<>();
        String regex = "<score>(.*?)</score>";
        // Collects every score element in document order, unlike matchGroup, which stops at the
        // first match. Each value must parse as a float.
        Matcher m = Pattern.compile(regex).matcher(response);
        while (m.find()) {
            scores.add(Float.valueOf(m.group(1)));
        }

        JSONObject jsonObject = new JSONObject();
        try {
            // A pass needs both the VERIFY_RESULT_PASS text and result code 1. For example,
            // VERIFY_RESULT_PASS with code 500 maps to -2, while VERIFY_RESULT_NODATA2 maps to -1
            // whatever the code is.
            if ("VERIFY_RESULT_PASS".equals(verifyResult) && code == 1) {
            jsonObject.put("resultCode", 0);
            } else if ("VERIFY_RESULT_NODATA2".equals(verifyResult)) {
                jsonObject.put("resultCode", -1);
            } else {
                jsonObject.put("resultCode", -2);
            }

            // errMsg takes precedence over scores. With no errMsg and scores 0.8 and 0.65, score
            // becomes "0.8,0.65," and error becomes "score[0.8,0.65,] is low". score is an int 0
            // in the other branches and a string here.
            if (errMsg != null) {
                jsonObject.put("score", 0);
                jsonObject.put("error", errMsg);
            } else if (scores.size() > 0) {
                String score = client.joinScores(scores);
                jsonObject.put("score", score);
                jsonObject.put("error", "score[" + score + "] is low");
            } else {
                // Both branches put the same score and error; only the insertion order differs.
                if (jsonObject.getInt("resultCode") == -1) {
                    jsonObject.put("error", "verify failed");
                    jsonObject.put("score", 0);
                } else {
                    jsonObject.put("score", 0);
                    jsonObject.put("error", "verify failed");
                }
            }

            String scoreStr = jsonObject.getString("score");
        } catch (JSONException e) {
            // A JSONException is printed, and the object is returned with whatever keys were set
            // before it.
            e.printStackTrace();
        }

        return jsonObject;
    }

    //解析 VerifyConfirm 的响应，retInfo 为 Base64 编码
    public static QueryMsgResult parseVerifyConfirm(VerifyClient client, String response) {
        //总结果
        String queryRslt = client.matchGroup(response, "<retInfo>(.*?)</retInfo>");
        byte[] decode2 = null;
        if (queryRslt != null) {
            decode2 = Base64.decode(queryRslt, Base64.DEFAULT);
        }

        // parseQueryResponse runs before the result code is read, so a null body reaches it even
        // when the response has a valid code.
        QueryMsgResult queryMsgResult = QueryResponseParser.parseQueryResponse(decode2);
        String responseCode = client.matchGroup(response, "<HABIS_VerifyConfirmResult>(.*?)</HABIS_VerifyConfirmResult>");
        queryMsgResult.resultCode = responseCode != null ? Integer.parseInt(responseCode): 500;
        queryMsgResult.errorMessage = client.matchGroup(response, "<errMsg>(.*?)</errMsg>");
        return queryMsgResult;
    }

    /**
     * Appends a comma after every value, including the last, using Float.toString. An empty list
     * gives "", and 0.5f gives "0.5,".
     */
    public final String joinScores(List<Float> scores) {
        StringBuilder builder = new StringBuilder();
        for (Float score : scores) {
            builder.append(score + ",");
        }

        return builder.toString();
    }

    /**
     * Compiles the pattern on each call and returns group 1 of the first match, or null. content
     * must not be null, because Pattern.matcher throws NullPointerException on null.
     */
    public final String matchGroup(String content, String patternString) {
        Pattern pattern = Pattern.compile(patternString);
        Matcher matcher = pattern.matcher(content);
        return matcher.find() ? matcher.group(1) : null;
    }

    /**
     * Returns the value before the increment; the request callbacks ignore it and rely only on the
     * side effect.
     */
    public static int nextRetry() {
        return retryCount++;
    }

    /**
     * Resets retryCount before sending, so the next operation starts with its one resend available
     * again. The message is delivered on the Handler's own looper thread.
     */
    public static void sendResult(Object result, Handler handler) {
        Message msg = handler.obtainMessage();
        msg.what = 0;
        msg.obj = result;
        retryCount = 0;
        handler.sendMessage(msg);
    }

    /**
     * what=1 with a null obj is sent when the client IP address is null or a request cannot be
     * built or posted.
     */
    public final void sendFailure(Handler handler) {
        // Also resets retryCount, so a local failure does not use up the next call's resend.
        Message msg = handler.obtainMessage();
        msg.what = 1;
        msg.obj = null;
        retryCount = 0;
        handler.sendMessage(msg);
    }

    /**
     * errorCode is 0, 999 or 1000, with the meanings set in postSoap; response is never null.
     */
    public interface ResultCallback {
        void onResult(int errorCode, String response);
    }

    /**
     * Builds a TLS context whose only trust manager is PinnedTrustManager and which has no key
     * managers, so no client certificate is offered. Nothing in this class installs the factory on
     * httpClient.
     */
    public final SSLSocketFactory createSslSocketFactory() throws KeyManagementException, NoSuchAlgorithmException {
        final TrustManager tm = new PinnedTrustManager();
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(null, new TrustManager[]{tm}, new SecureRandom());
        return sslContext.getSocketFactory();
    }

    /**
     * Rejects a server chain unless it is non-empty, uses ECDHE_RSA, passes the platform's default
     * X509 trust managers, and has a leaf whose public key, subject and issuer equal those of the
     * embedded certificate.
     */
    public class PinnedTrustManager implements X509TrustManager {

        @Override
        public void checkClientTrusted(java.security.cert.X509Certificate[] chain, String authType) {

        }

        @Override
        public void checkServerTrusted(java.security.cert.X509Certificate[] chain, String authType) throws CertificateException {
            // The null and empty checks come first because chain[0] is read later.
            if (chain == null) {
                throw new CertificateException("checkServerTrusted: X509Certificate array is null");
            }

            if (chain.length < 1) {
                throw new CertificateException("checkServerTrusted: X509Certificate is empty");
            }

            // The comparison is exact and case-sensitive, so any other key exchange name, such as
            // RSA or ECDHE_ECDSA, is refused.
            if (authType == null || authType.equals("ECDHE_RSA") == false) {
                throw new CertificateException("checkServerTrusted: AuthType is not ECDHE_RSA");
            }

            // 先用系统默认的信任管理器校验证书链
            try {
                // Initialising with a null KeyStore loads the platform's default trust store; any
                // manager that rejects the chain throws CertificateException, which ends the check
                // before the pin comparison.
                TrustManagerFactory factory = TrustManagerFactory.getInstance("X509");
                factory.init((KeyStore) null);
                TrustManager[] trustManagers = factory.getTrustManagers();
                for (TrustManager trustManager : trustManagers) {
                    ((X509TrustManager) trustManager).checkServerTrusted(chain, authType);
                }
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            } catch (KeyStoreException e) {
                e.printStackTrace();
            }

            // The embedded certificate is parsed again on every handshake; nothing caches it.
            CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
            // The constant is Base64-decoded twice before the three-byte trim.
            byte[] decodedBytes = Base64.decode(Base64.decode("U0ZSRExTMHRMUzFDUlVkSlRpQkRSVkpVU1VaSlEwRlVSUzB0TFMwdENrMUpTVWRVVkVORFFsUlhaMEYzU1VKQlowbE5SREpUTDFKMVZVWlFlVXB2TWpaMk0wMUJNRWREVTNGSFUwbGlNMFJSUlVKRGQxVkJUVVpOZUVONlFVb0tRbWRPVmtKQldWUkJhMHBHVFZKcmQwWjNXVVJXVVZGTFJYaENTR0pIT1dsWlYzaFVZVmRrZFVsSE5USk1XRTVvVFZOcmQwcDNXVVJXVVZGRVJYbENTQXBpUnpscFdWZDRWR0ZYWkhWSlJXUkVVWGxDVTAxNVFrVldhVUpWVkVaTloxRXdSV2ROYWtGNVRVUkJaVVozTUhsTmFrVjVUVlJWZDA5VVFUQk5WR2hoQ2taM01IbE9SRUY0VFZSWmQwOVVRVEJOVkdSaFRVSnJlRVo2UVZaQ1owNVdRa0ZOVFVScGIzVmtSMFo2WTBkV2RVeHRUblpNYld4clRVbEpRa2xxUVU0S1FtZHJjV2hyYVVjNWR6QkNRVkZGUmtGQlQwTkJVVGhCVFVsSlFrTm5TME5CVVVWQk0weHFXbXBSVHpKV1ozTnhhVlZKY1dZelFrRlhabE4wYmt0Vkx3cFpVM0ZEVWpWMlVWTmxkek5XYlhKNFVFOHJXakIzZGxST1lXaHlTRVUyTUZwTVQwVmFNbHAxUjBFeFVISk5iemxoTWpaSFZqSktSR3hIUVcxWllWVnpDbGRFYTFOTmRubFZRbGhtZW1oWVpHUlFURlZWVDNSYWNIUkZSbGxGV0dJNGFEVTRhVTUyYWtsalVFUTNZbmwxYmxCTWNsbERUVVVyYTBsT2VsYzBLMUlLV1VkQmNrVnpkSGxwY0RsRGNrSnhlamx4V1ZaUFZVTnJSREZrVGxwd2QwbHFOMlIwYVRWUGJtcDJjM1ZQZW1sWlZtbGlOaTk0WVZGd0szaHZNSEF4Y1FwVWVXYzVVRnBpV1V0WmJXZElaa3RRYUZwVk5HNHpUMk53ZVdOUk1YVm9ZVE5DZVhWTFUzQlJRVEkzZG5WcFpXMVhhMFJSY3psbFJsWXhkWE00ZWxOTENsUnhNSFJHS3pWR1JXMDJkalJoYURaUVZXdGxSaXRsTVZCdlJuSk5lVTFqUTA1eFl6bHNUeXRrWXprNFRHZ3ZjVVF3Y1d4S2VreFhkRkZKUkVGUlFVSUtielJKUkZkVVEwTkJNVlYzUkdkWlJGWlNNRkJCVVVndlFrRlJSRUZuVjJkTlNVZFVRbWRuY2tKblJVWkNVV05DUVZGVFFtaHFRMEpuZWtKSFFtZG5jZ3BDWjBWR1FsRmpkMEZ2V1RaaFNGSXdZMFJ2ZGt3elRteFpNMVo1V2xNMWJtSkhPV2xaVjNoNllWZGtkVXh0VG5aaVV6bHFXVmRPYkdOdVVYWmFNMDV1Q2xreVRubE5NbEl5WkVkNGVsa3lSWGxOUkVsM1RHMU9lV1JFUVRWQ1oyZHlRbWRGUmtKUlkzZEJXVmwwWVVoU01HTkViM1pNTWpscVl6TkJkVm95ZUhZS1dXMUdjMk15Ykc1aWFUVnFZakl3ZGxvelRtNVpNazU1VFRKU01tUkhlSHBaTWtWNVRVUkpkMDFHV1VkQk1WVmtTVUZTVUUxRk1IZFJVVmxLUzNkWlFncENRVWRuVFdkRlMwMUVVWGROWjFsSlMzZFpRa0pSVlVoQlowVlhTbTFvTUdSSVFucFBhVGgyWkROa00weHRaSE5pTWtwb1lraE9jRm95TkhWWk1qbDBDa3d6U214alJ6bDZZVmhTZG1OdWEzWk5RV2RIUW0xbFFrUkJSVU5CVkVGS1FtZE9Wa2hTVFVWQmFrRkJUVVZGUjBFeFZXUklkMUUyVFVSbmQwNXhRVEFLYjBSTFIwMUhhREJrU0VFMlRIazVhbU50ZDNWYU1uaDJXVzFHYzJNeWJHNWlhVFZxWWpJd2Rsb3pUbTVaTWs1NVRUSlNNbVJIZUhwWk1rVjVUVVJKZHdwTWJVNTVZa1JCYmtKblRsWklVa1ZGU1VSQlpXZG5OSEZNYmxKb1l6TkNiR0pwTldwaWVUVndXa2xKVFdSSFJucGpSMVoxVEcxT2RreHRiR3ROUWpCSENrRXhWV1JLVVZGWFRVSlJSME5EYzBkQlVWVkdRbmROUWtKblozSkNaMFZHUWxGalJFRnFRV1pDWjA1V1NGTk5SVWRFUVZkblFsRk9iVTFDZW1ZMmRUa0tkbVJzU0ZNd2JYUkRhMjlOY2tRM1NHWkVRV1JDWjA1V1NGRTBSVVpuVVZWR2NsZG9ORzVWU1UxS1Z6bExNa0V6Y0V0ak1qSkRRV2huZGxWM1oyZEdPUXBDWjI5eVFtZEZSVUZrV2pWQloxRkRRa2xKUW1KUlUwTkJWMnRDV25kQ01VRkhPVlJrY1hkNE9FUkZXakpLYTBGd1JrVldMek5qVmtoQ1NGcEJjMFZCQ2t0UllVNXpaMmxoVGpsclZFRkJRVUpvVWxWSVEwSTRRVUZCVVVSQlJWbDNVa0ZKWjAxNGJFRnBURmgxUTJaNGRGVXhXblJTU2tjd2VHVjRRMjFEVWpFS09WWTNTRzlWUjFwbVVXVTNlSE52UTBsRE4xSXlkbm8wTkVselYyaHpjbHBhVjBnM01HVnhUVVpJTTFsWGRGazFMMVJEYVdSTGNrVnVSRXR1UVVoWlFRbzNjek5SV2s1WVlrZHpOMFpZVEdWa2RFMHdWRzlxUzBoU2JuazROMDQzUkZWVmFGcFNia1ZtZEZwelFVRkJSMFpHVVdOSlVWRkJRVUpCVFVGU2VrSkdDa0ZwUlVGc1JXUjRabTg1ZWxKM1EyazJibVZ3ZEdwTVowbHpVWFprVFV4cFJtbFBUMU01UjI5bkwwZFVORzQwUTBsSVduQmlSelJJWTJwemVGbElVMDRLTUVacFZqSnJZWGhGWjNnd1UwRlhhRWRwVTNCRmF6QnlPV2RCTjBGSVdVRlRURVJxWVRseGJWSjZVVkExVjI5REszQXdkelo0ZUZOQlkzUlhNMU41UWdveVluVXZjWHB1V1doSVRVRkJRVWRHUmxGalNGRm5RVUZDUVUxQlVucENSa0ZwUlVGeE5HVktiVzFHTW1SMk5sTXpVekV3V2xKVlJWRkVibVpEV25JeUNsbEZVbFo0T1cxWFNrTnBiV1ZNYTBOSlFVZFhiRmhCWlhkbVExZ3pNV0ZzYVd4MVJEUTJaa1J5WjI4elNVRjNVR2gyYzNoSmJrbGhUR1FyUVUxQk1FY0tRMU54UjFOSllqTkVVVVZDUTNkVlFVRTBTVUpCVVVGQlZXcFhhRU5VUlVwSlVtNXpibGRCY21GeWEwYzJVelp3VkVkMWVqRllSRFpxY25rNVVXcFhTQXBDVjFCeFYzQnlOVFpCTTI5WmJYbGFTSEJpWTNObFFWaHVUM0ZsVlRaTldqRTNaRU4wTldWS1l5dFdXRlVyVWpab2JuUlNaakpIV2s1VE1ITkJNbGxMQ2pGWFRrTmxURmRtWlZOdlpTdG5WMHhLWjBGck1XaEpXVEkyTkhGc1dWcGpkMDlyU1RFM1NrNUtXaXRpYjJnMVZFeFNkMmRMU1RaS2VtcE5iMWxKTmtnS00yVnFVM1ppT1dkVlkxQXdiVEpPUlVkd2FXaFVlSE5EZDJKdk9TdEJORVJGWTBScE5sZE9TRU5KUVZRMmRFSllSVUZRUjBocVpYVktlRmRYUTBoMU5nb3dTblJRYkRkc1dIUkpabWhpZG1vMlVUZHpaa05yY1U1UWQxRldjMnR1TVNzdlYzbDBOVlY2VFhKcWRqWnVZek0zVEZOUFIyaFFVSE5OY1d4TmVXOTRDbmRCSzFBNGFVcE5TamwzYkN0T1owNXdiVWgwTVhwellrWllhSFZuWTNsalZ6SkhTbG81V0V4dFdrY3dDaTB0TFMwdFJVNUVJRU5GVWxSSlJrbERRVlJGTFMwdExTMHRDazFKU1VWelJFTkRRVFZwWjBGM1NVSkJaMGxSWkRjd1QwSXdURll5Wlc1UlUyUmtNREJEY0hadGFrRk9RbWRyY1docmFVYzVkekJDUVZGelJrRkVRazBLVFZOQmQwaG5XVVJXVVZGTVJYaGtTR0pIT1dsWlYzaFVZVmRrZFVsR1NuWmlNMUZuVVRCRloweFRRbE5OZWtWVVRVSkZSMEV4VlVWRGFFMUxVako0ZGdwWmJVWnpWVEpzYm1KcVJWUk5Ra1ZIUVRGVlJVRjRUVXRTTW5oMldXMUdjMVV5Ykc1aWFrRmxSbmN3ZVUxRVFUTk5hbWQzVFVSQmQwMUVRbUZHZHpCNUNrOVVRWHBOVkdkM1RVUkJkMDFFUW1GTlJrMTRRM3BCU2tKblRsWkNRVmxVUVd0S1JrMVNhM2RHZDFsRVZsRlJTMFY0UWtoaVJ6bHBXVmQ0VkdGWFpIVUtTVWMxTWt4WVRtaE5VMnQzU25kWlJGWlJVVVJGZVVKSVlrYzVhVmxYZUZSaFYyUjFTVVZrUkZGNVFsTk5lVUpGVm1sQ1ZWUkdUV2RSTUVWblRXcEJlUXBOUkVORFFWTkpkMFJSV1VwTGIxcEphSFpqVGtGUlJVSkNVVUZFWjJkRlVFRkVRME5CVVc5RFoyZEZRa0ZMZUc1c1NsWXZaR1VyVDNCM2VYWkRXRUZLQ2tsamVGQkRjV3RHVUdneGJIUjBWekp2YkdwVE0yOVZjVkJMY1RoeFdEWnROMHN3VDFaTFlVdEhNMGRZYVRSRFNqUm1TRlpWWjFwWlJUWklVbVJxY1dvS2FHaHVkVWhaTmtWQ1EwSmxaMk5WUm1kUVJ6QnpZMEl4TWxkcE9FSkliVGw2UzJwWGVHOHpXVEppZDJoUE9FWjJjamhTTkRKd1Z6QmxTVTVqTms5VVlncFJXRU13VmxkR1EwMVdlbkJqY1dkNk5sZzBPVXROV205M1FVMUdWalpZY1hSSmRHTkhNR05OVXk4dk9XUlBTbk0wYjBKc2NIVnhXRGxKVG5oTlZFZHdDalpGUVZOQlJqbGpibXhCUjNrdlVsaHJWbE01Yms5TVEwTmhOM0JEV1ZZclYyZEVTMHhVUml0UFN6SldlSGN6VWxWS0wzQTRNREE1YkZGbFZVRlNkaklLVlVOalRrNVFRMmxtV1ZneGVFbHpjSFpoY210a2FucE1kM3BQWkV4aGFFUmtVV0pLVDA0MU9IcE9ORllyYkUxcU1HMXpaeXRqTUV0dWVYZFFTVkp3TXdwQ1RXdERRWGRGUVVGaFQwTkJXVlYzWjJkSFFrMUJORWRCTVZWa1JIZEZRaTkzVVVWQmQwbENhR3BCWkVKblRsWklVMVZGUm1wQlZVSm5aM0pDWjBWR0NrSlJZMFJCVVZsSlMzZFpRa0pSVlVoQmQwbDNSV2RaUkZaU01GUkJVVWd2UWtGbmQwSm5SVUl2ZDBsQ1FVUkJaRUpuVGxaSVVUUkZSbWRSVlVSYWFrRUtZek1yY25aaU0xcFNNSFJLY2xGd1MwUkxkeXQ0TTNkM1NIZFpSRlpTTUdwQ1FtZDNSbTlCVldvdlFreG1ObWQxVWxOVGRWUldSRFpaTlhGTU0zVk1aQXBITjNkM1pYZFpTVXQzV1VKQ1VWVklRVkZGUldKNlFuUk5RelJIUTBOelIwRlJWVVpDZWtGQ2FHbEtiMlJJVW5kUGFUaDJZakpPZW1ORVNYVmFNbmgyQ2xsdFJuTmpNbXh1WW1rMWFtSXlNSFpqYlRsMlpFaEplazFFYzBkRFEzTkhRVkZWUmtKNlFVTm9hVGx2WkVoU2QwOXBPSFpqTWxacVpGaEtiRXh0WkhNS1lqSkthR0pJVG5CYU1qUjFXVEk1ZEV3eVRtaFpNbFo1WkVNNWVXSXlPVEJNV0VsNlRHMU9lV1JFUVRKQ1owNVdTRkk0UlV4NlFYUk5RM1ZuUzJGQmJncG9hVlp2WkVoU2QwOXBPSFpaTTBwelRHMWtjMkl5U21oaVNFNXdXakkwZFZreU9YUk1NMHAyWWpOUmRHTnFUWFZaTTBwelRVVmpSMEV4VldSSlFWSkJDazFFTkhkUVFWbEZWbEl3WjBGRVFUQk5SRWxIUTBOelIwRlJWVVpDZDBsQ1JtbGFiMlJJVW5kamVtOTJURE5rTTJSNU5XNWlSemxwV1ZkNGVtRlhaSFVLVEcxT2RtSlRPWGxhV0VKMll6SnNNR0l6U2pWTWVrRk9RbWRyY1docmFVYzVkekJDUVZGelJrRkJUME5CVVVWQmVUaHFMMk0xTlRCbFlUZzJiME5yWmdweU1sY3JjSFJVUTFsbE5tbFdlblp2TjBnd1ZqRjJWVVZCUkVwUFYyVnNWSFl3TjA5aVppdFphMFZoZEdST01VcG5NRGxqZEdkVFRuWXlhQ3RNVFZSckNrdFNXbVJCV0cxelJUTk9OWFpsSzNveFQyRTVhM1ZwZFRjeU9EUk1hbVZUTURsNlNFcFJRalJFU2twS2EzWjBTV0pxVEM5NWJFMUxNV1ppVFVob1FWY0thVEJQTVRrMFZGZDJTRE5ZVjFwSFdGbzJRbmw0VkZWSmRqRXJhMEZKY1d3dlRYUXlPVkJ0UzNKaFZGUTFhbko2WTFaNlVUVkJPV3AzTVRaNWVYTjFVZ3BZVW5KTVQwUnNhMU14YUhsQ2FuTm1lVlJPV25KdFRERm9NVEUzU1VabmJuUkNRVFZUVVU1V2JEbGphMlZrY1RWeU5GSlRRVlU0TldwV09GaExOVlZNQ2xKRmFsSmFkREpKTmswNVVHODVVVXczWjNWR1RIVTBjMUJHU25CM1VqRnpVRXAyZFdKVE1sUklaVzgzVTNoWmIwNUVkR1I1UWtoek4yVjFZVWRqVFdFS1JDOW1ZWGxSUFQwS0xTMHRMUzFGVGtRZ1EwVlNWRWxHU1VOQlZFVXRMUzB0TFFvdExTMHRMVUpGUjBsT0lFTkZVbFJKUmtsRFFWUkZMUzB0TFMwS1RVbEpSRmg2UTBOQmEyVm5RWGRKUWtGblNVeENRVUZCUVVGQlFrbFdhRlJEUzBsM1JGRlpTa3R2V2tsb2RtTk9RVkZGVEVKUlFYZFVSRVZuVFVJMFJ3cEJNVlZGUTNoTldGSXllSFpaYlVaelZUSnNibUpwUWxOaU1qa3dTVVZPUWtsRE1HZFZhazE0UlhwQlVrSm5UbFpDUVc5VVEydGtjMkl5U21oaVJrNXdDbG95TkhoRmVrRlNRbWRPVmtKQlRWUkRhMlJ6WWpKS2FHSkdUbkJhTWpSM1NHaGpUazFFYTNkTmVrVTBUVlJCZDAxRVFYZFhhR05PVFdwcmQwMTZSVFFLVFZSQmQwMUVRWGRYYWtKTlRWTkJkMGhuV1VSV1VWRk1SWGhrU0dKSE9XbFpWM2hVWVZka2RVbEdTblppTTFGblVUQkZaMHhUUWxOTmVrVlVUVUpGUndwQk1WVkZRMmhOUzFJeWVIWlpiVVp6VlRKc2JtSnFSVlJOUWtWSFFURlZSVUY0VFV0U01uaDJXVzFHYzFVeWJHNWlha05EUVZOSmQwUlJXVXBMYjFwSkNtaDJZMDVCVVVWQ1FsRkJSR2RuUlZCQlJFTkRRVkZ2UTJkblJVSkJUWGRzWkhCQ05VSnVaMmxHZGxoQlp6ZGhSWGxwYVdVdlVWWXlSV05YZEdsSVREZ0tVbWRLUkhnM1MwdHVVVkptU2sxemRWTXJSbWRuYTJKb1ZYRnpUV2RWWkhkaVRqRnJNR1YyTVV4TFRWQm5hakJOU3pZMldERTNXVlZvYUVJMWRYcHpWQXBuU0dWTlEwOUdTakJ0Y0dsTWVEbGxLM0JhYnpNMGEyNXNWR2xtUW5SakszbGpjMjFYVVRGNk0zSkVTVFpUV1U5bmVGaEhOekYxVERCblVtZDVhMjF0Q2t0UVduQlBMMkpNZVVOcFVqVmFNa3RaVm1NemNraFJWVE5JVkdkUGRUVjVUSGsyWXlzNVF6ZDJMMVU1UVU5RlIwMHJhVU5MTmpWVWNHcHZWMk0wZW1RS1VWRTBaMDl6UXpCd05raHdjMnNyVVV4cVNtYzJWbVpNZFZGVFUyRkhhbXhQUTFwblpHSkxabVF2SzFKR1R5dDFTVVZ1T0hKVlFWWlRUa1ZEVFZkRldncFljbWxZTnpZeE0zUXlVMkZsY2psbWQxSlFkbTB5VERkRVYzcG5Wa2RyVjNGUlVHRmlkVzFFYXpOR01uaHRiVVpuYUdORFFYZEZRVUZoVGtOTlJVRjNDa1JuV1VSV1VqQlFRVkZJTDBKQlVVUkJaMFZIVFVFNFIwRXhWV1JGZDBWQ0wzZFJSazFCVFVKQlpqaDNTRkZaUkZaU01FOUNRbGxGUmtrdmQxTXpLMjhLVEd0VmEzSnJNVkVyYlU5aGFUazNhVE5TZFRoTlFUQkhRMU54UjFOSllqTkVVVVZDUTNkVlFVRTBTVUpCVVVKTVVVNTJRVlZMY2l0NVFYcDJPVFZhVlFwU1ZXMDNiR2RCU2xGaGVYcEZOR0ZIUzBGamVubHRkbTFrVEcwMlFVTXlkWEJCY2xRNVpraDRSRFJ4TDJNeVpFdG5PR1JGWlROcVozSXlOWE5pZDAxd0NtcHFUVFZTWTA5UE5VeHNXR0pMY2poRmNHSnpWVGhaZERWRFVuTjFXbEpxS3psNFZHRkhaRmRRYjA4MGVucFZhSGM0Ykc4dmN6ZGhkMnhQY1hwS1Ewc0tObVpDWkZKdmVWWXpXSEJaUzBKdmRraGtOMDVCUkdSQ2Fpc3hSV0prWkZSTFNtUXJPREpqUlVob1dGaHBjR0V3TURrMVRVbzJVazFITTA1NlpIWlJXQXB0WTBsbVpXYzNha3hSYVhSRGFIZHpMM3A1Y2xaUk5GQnJXRFF5TmpoT1dGTmlOMmhNYVRFNFdVbDJSRkZXUlZSSk5UTlBPWHBLY214QlIyOXRaV056Q2sxNE9EWlBlVmhUYUd0RVQwOTVlVWRsVFd4b1RIaFROamQwZEZaaU9TdEZOMmRWU2xSaU1HOHlTRXhQTURKS1VWcFNOM0pyY0dWRVRXUnRlblJqY0VnS1YwUTVaZ290TFMwdExVVk9SQ0JEUlZKVVNVWkpRMEZVUlMwdExTMHRaWFYz",
                    Base64.DEFAULT), Base64.DEFAULT);
            // 去掉首尾各3个字节
            String decodedText = new String(Arrays.copyOfRange(decodedBytes, 3, decodedBytes.length - 3));
            // The trimmed bytes go through String and back using the platform default charset. If
            // CertificateFactory cannot parse them as an X.509 certificate, generateCertificate
            // throws CertificateException and the handshake fails.
            X509Certificate cer = (X509Certificate) certificateFactory.generateCertificate(new ByteArrayInputStream(decodedText.getBytes()));

            // 取出证书Publickey的十六进制字符串
            String realPublicKey = new BigInteger(1, cer.getPublicKey().getEncoded()).toString(16);
            // 取出证书主体信息 Subject
            String realSubject = cer.getSubjectDN().getName();
            // 取出证书颁发者信息 Issuser
            String realIssuser = cer.getIssuerDN().getName();

            // 取出检测对象的Publickey、Subject、Issuser进行比对
            X509Certificate cerSource = chain[0];
            // Both keys are turned into hex of their encoded form with the same BigInteger
            // conversion. Any leading zero bytes are dropped identically on both sides, so equal
            // keys give equal strings.
            PublicKey publicKeySource = cerSource.getPublicKey();
            String publicKeySourceStr = new BigInteger(1, publicKeySource.getEncoded()).toString(16);

            // Only chain[0] is compared; intermediate certificates are checked only by the default
            // trust managers above. All three fields must match, and each mismatch has its own
            // message.
            if (realPublicKey.equals(publicKeySourceStr) == false) {
                throw new CertificateException("server's PublicKey is not equals to client's PublicKey");
            }
            if (realSubject.equals(cerSource.getSubjectDN().getName()) == false) {
                throw new CertificateException("server's subject is not equals to client's subject");
            }
            if (realIssuser.equals(cerSource.getIssuerDN().getName()) == false) {
                throw new CertificateException("server's issuser is not equals to client's issuser");
            }
        }

        @Override
        public java.security.cert.X509Certificate[] getAcceptedIssuers() {
            // An empty array advertises no acceptable issuers to peers.
            return new java.security.cert.X509Certificate[0];
        }
    }
}
