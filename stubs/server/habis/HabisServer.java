/*
 * Stand-in for the HABIS verification server that com.dravelin.verify.VerifyClient talks to (SOAP
 * over HTTP, POST <server_url>/http, actions HABIS_DataQueryDmgr, HABIS_RequestDialog,
 * HABIS_DataVerify, HABIS_VerifyConfirm, HABIS_DeviceQueryVer; request bodies are Base64 "HS"
 * envelopes made by HSEnvelopUtils). The real server can't be had; this one is written from the
 * client's side only. It listens on 127.0.0.1 at the port of stubs/server/server.properties, opens
 * the envelope with the key and IV of the app's settings.xml (encrypt_key, encrypt_iv) and answers
 * from the enrolled holders of its data file; every answer is computed from the request and the data.
 * Start: java -cp target/classes habis.HabisServer [settings file], from the project root.
 */
package habis;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class HabisServer implements HttpHandler {
    public static final String SETTINGS = "stubs/server/server.properties";
    /** master_data fields, in the order they are written; the data file keys them by notas. */
    public static final String[] MASTER = {"kd_jns_pens", "deskripsi_jenis_pensiun", "jenkel", "nm_pensiun",
            "nm_penerima", "no_ktp", "tgl_lhr_penerima", "kd_kanbyr", "norek", "kd_otentikasi", "nocrossdef"};

    public final Properties settings = new Properties();
    public final Properties data = new Properties();
    public String key, iv, host;
    public float threshold;
    public HttpServer http;
    /** Passed verifications by notas (seeded from the data file's "verified"), and all records. */
    public final Map<String, Record> verified = new LinkedHashMap<String, Record>();
    public final List<Record> records = new ArrayList<Record>();
    public final Map<String, String> terminals = new LinkedHashMap<String, String>();
    public int counter = 0;

    public static class Record {
        public String id, notas, time, result, detail;
    }

    public static void main(String[] args) throws Exception {
        HabisServer s = start(args.length > 0 ? args[0] : SETTINGS);
        System.out.println("HABIS server stand-in listening on " + s.uri());
    }

    /** Starts a server with fresh data from the default settings file (relative to the working dir). */
    public static HabisServer start() throws Exception {
        return start(SETTINGS);
    }

    public static HabisServer start(String settingsFile) throws Exception {
        HabisServer s = new HabisServer();
        load(s.settings, settingsFile);
        load(s.data, s.settings.getProperty("data"));
        Document app = DocumentBuilderFactory.newDefaultInstance().newDocumentBuilder()
                .parse(new File(s.settings.getProperty("app.settings")));
        NodeList strings = app.getElementsByTagName("string");
        for (int i = 0; i < strings.getLength(); i++) {
            Element e = (Element) strings.item(i);
            if ("encrypt_key".equals(e.getAttribute("name"))) {
                s.key = e.getTextContent().trim();
            } else if ("encrypt_iv".equals(e.getAttribute("name"))) {
                s.iv = e.getTextContent().trim();
            }
        }
        s.threshold = Float.parseFloat(s.settings.getProperty("threshold"));
        s.host = s.settings.getProperty("host", "127.0.0.1");
        for (String notas : s.holders()) {
            String when = s.data.getProperty(notas + ".verified", "").trim();
            if (when.length() > 0) {
                s.record(notas, when, "PASS", "Verified on " + when);
            }
        }
        s.http = HttpServer.create(new InetSocketAddress(s.host, Integer.parseInt(s.settings.getProperty("port").trim())), 0);
        s.http.createContext("/http", s);
        s.http.start();
        return s;
    }

    static void load(Properties p, String file) throws IOException {
        InputStream in = new FileInputStream(file);
        try {
            p.load(in);
        } finally {
            in.close();
        }
    }

    public void stop() {
        http.stop(0);
    }

    /** The server's own access URI, http://host:port. */
    public String uri() {
        return "http://" + host + ":" + http.getAddress().getPort();
    }

    public List<String> holders() {
        List<String> l = new ArrayList<String>();
        for (String n : data.getProperty("holders", "").split(",")) {
            if (n.trim().length() > 0) {
                l.add(n.trim());
            }
        }
        return l;
    }

    /** A holder's value, "" when absent; null for every field when the notas is not enrolled. */
    public String get(String notas, String field) {
        if (notas == null || !holders().contains(notas)) {
            return null;
        }
        return data.getProperty(notas + "." + field, "").trim();
    }

    Record record(String notas, String time, String result, String detail) {
        Record r = new Record();
        r.id = String.format("AR%06d", ++counter);
        r.notas = notas;
        r.time = time;
        r.result = result;
        r.detail = detail;
        records.add(r);
        if ("PASS".equals(result)) {
            verified.put(notas, r);
        }
        return r;
    }

    static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        byte[] body = ex.getRequestBody().readAllBytes();
        int status = 200;
        String answer;
        try {
            String soap = new String(body, StandardCharsets.UTF_8);
            String header = ex.getRequestHeaders().getFirst("Soapaction");
            String action = header == null ? "" : header.replace("\"", "").trim();
            action = action.substring(action.lastIndexOf('/') + 1);
            Matcher m = Pattern.compile("<" + action + "[^>]*>(.*?)</" + action + ">", Pattern.DOTALL).matcher(soap);
            if (action.length() == 0 || !m.find()) {
                throw new IllegalArgumentException("no " + action + " body");
            }
            String xml = open(Base64.getMimeDecoder().decode(m.group(1).trim()));
            Element req = DocumentBuilderFactory.newDefaultInstance().newDocumentBuilder()
                    .parse(new ByteArrayInputStream(("<r>" + xml + "</r>").getBytes(StandardCharsets.UTF_8)))
                    .getDocumentElement();
            synchronized (this) {
                answer = "<" + action + "Response xmlns=\"http://tempuri.org/\">" + answer(action, req)
                        + "</" + action + "Response>";
            }
        } catch (Exception e) {
            status = 500;
            answer = "<S:Fault><faultcode>S:Client</faultcode><faultstring>" + escape(e.toString()) + "</faultstring></S:Fault>";
        }
        byte[] out = ("<?xml version=\"1.0\" encoding=\"utf-8\"?><S:Envelope xmlns:S=\"http://schemas.xmlsoap.org/soap/envelope/\">"
                + "<S:Body>" + answer + "</S:Body></S:Envelope>").getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/xml;charset=utf-8");
        ex.sendResponseHeaders(status, out.length);
        OutputStream os = ex.getResponseBody();
        os.write(out);
        os.close();
    }

    /** Reverses HSEnvelopUtils.buildEnvelope: "HS" "01" "0000" + BE length + encrypted key + encrypted text. */
    public String open(byte[] env) throws Exception {
        if (env.length < 12 || env[0] != 'H' || env[1] != 'S') {
            throw new IllegalArgumentException("not an HS envelope");
        }
        int len = ((env[8] & 255) << 24) | ((env[9] & 255) << 16) | ((env[10] & 255) << 8) | (env[11] & 255);
        byte[] textKey = aes(java.util.Arrays.copyOfRange(env, 12, 12 + len), key);
        byte[] text = aes(java.util.Arrays.copyOfRange(env, 12 + len, env.length), new String(textKey, StandardCharsets.UTF_8));
        return new String(text, StandardCharsets.UTF_8);
    }

    /** AES/CBC/PKCS5 decryption; key and IV padded with spaces to 16 chars as aesEncrypt does. */
    byte[] aes(byte[] in, String k) throws Exception {
        Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
        c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(pad(k), "AES"), new IvParameterSpec(pad(iv)));
        return c.doFinal(in);
    }

    static byte[] pad(String s) {
        StringBuilder b = new StringBuilder(s);
        while (b.length() < 16) {
            b.append(' ');
        }
        return b.substring(0, 16).getBytes(StandardCharsets.UTF_8);
    }

    static String text(Element e, String tag) {
        NodeList l = e.getElementsByTagName(tag);
        return l.getLength() == 0 ? null : l.item(0).getTextContent().trim();
    }

    static String result(String action, int code) {
        return "<" + action + "Result>" + code + "</" + action + "Result>";
    }

    static String b64(String s) {
        return Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8));
    }

    static String escape(String s) {
        return s.replace("<", "&lt;").replace(">", "&gt;");
    }

    String answer(String action, Element req) throws Exception {
        if ("HABIS_DataQueryDmgr".equals(action)) {
            return dataQuery(text(req, "galleryID"));
        } else if ("HABIS_RequestDialog".equals(action)) {
            return requestDialog(text(req, "xmlStrRequest"));
        } else if ("HABIS_DataVerify".equals(action)) {
            return dataVerify(req);
        } else if ("HABIS_VerifyConfirm".equals(action)) {
            return verifyConfirm(req);
        } else if ("HABIS_DeviceQueryVer".equals(action)) {
            return deviceQuery(req);
        }
        throw new IllegalArgumentException("unknown action " + action);
    }

    /** Enrolled biometrics of a holder as the query flags: face Y/N, voice Y/N, fingerprint count. */
    int[] enrolled(String notas) {
        int fingers = get(notas, "fingerprint").length() == 0 ? 0 : Integer.parseInt("0" + get(notas, "fingers"));
        return new int[]{get(notas, "face").length() > 0 ? 1 : 0, get(notas, "voice").length() > 0 ? 1 : 0, fingers};
    }

    /** The holder's answer document (read by QueryResponseParser). */
    String holderXml(String notas, int queryCode, String info, String lab1, String lab2, String transId, Record r) {
        StringBuilder b = new StringBuilder("<queryresponse><personid>" + get(notas, "personId") + "</personid>"
                + "<querycode>" + queryCode + "</querycode><queryinfo>" + info + "</queryinfo>"
                + "<labVal1>" + lab1 + "</labVal1><labVal2>" + lab2 + "</labVal2>"
                + "<authTransId>" + transId + "</authTransId><authRecordId>" + (r == null ? "" : r.id) + "</authRecordId>");
        if (r != null) {
            Calendar c = Calendar.getInstance();
            try {
                c.setTime(new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(r.time));
            } catch (java.text.ParseException e) {
                throw new IllegalStateException(e);
            }
            c.add(Calendar.YEAR, 1);
            b.append("<nextdate>" + new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(c.getTime()) + "</nextdate>");
        }
        int[] bio = enrolled(notas);
        b.append("<authentication>" + get(notas, "kd_otentikasi") + "</authentication>"
                + "<createTime>" + (r == null ? now() : r.time) + "</createTime>"
                + "<facesign>" + (bio[0] == 1 ? "Y" : "N") + "</facesign><voicesign>" + (bio[1] == 1 ? "Y" : "N")
                + "</voicesign><fingersign>" + bio[2] + "</fingersign><master_data><notas>" + notas + "</notas>");
        for (String f : MASTER) {
            b.append("<" + f + ">" + get(notas, f) + "</" + f + ">");
        }
        return b.append("</master_data></queryresponse>").toString();
    }

    static String unknownXml(String notas) {
        return "<queryresponse><querycode>1</querycode><queryinfo>Notas " + escape(notas)
                + " is not registered</queryinfo></queryresponse>";
    }

    String dataQuery(String notas) {
        String a = "HABIS_DataQueryDmgr";
        if (get(notas, "personId") == null) {
            return result(a, 1) + "<queryRslt>" + b64(unknownXml(notas)) + "</queryRslt>";
        }
        Record r = verified.get(notas);
        String doc;
        if (r != null) {
            doc = holderXml(notas, 3, "Notas " + notas + " was already verified on " + r.time
                    + ". Show the verification record?", "Show record", r.id, "", r);
        } else {
            int[] bio = enrolled(notas);
            int kinds = bio[0] + bio[1] + (bio[2] > 0 ? 1 : 0);
            String trans = String.format("AT%06d", ++counter);
            doc = holderXml(notas, kinds == 0 ? 5 : kinds == 1 ? 2 : 4, kinds == 0 ? "No biometric data enrolled"
                    : kinds == 1 ? "Fewer than two biometrics enrolled" : "Enrolled biometrics: " + kinds, "", "", trans, null);
        }
        return result(a, 1) + "<queryRslt>" + b64(doc) + "</queryRslt>";
    }

    /** xmlStrRequest: requestobject with requesttype 1, notas and message (the record id from labVal2). */
    String requestDialog(String request) throws Exception {
        String a = "HABIS_RequestDialog";
        Element req = DocumentBuilderFactory.newDefaultInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(request.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
        String notas = text(req, "notas"), message = text(req, "message");
        if (!"1".equals(text(req, "requesttype"))) {
            return result(a, 0) + "<errMsg>Unsupported request type " + text(req, "requesttype") + "</errMsg>";
        }
        if (get(notas, "personId") == null) {
            return result(a, 0) + "<errMsg>Notas " + notas + " is not registered</errMsg><xmlStrResponse>"
                    + escape(unknownXml(notas)) + "</xmlStrResponse>";
        }
        Record r = null;
        for (Record x : records) {
            // the record named by the message (labVal2 of the query), else the holder's latest
            if (x.notas.equals(notas) && (r == null || !r.id.equals(message))) {
                r = x;
            }
        }
        if (r == null) {
            return result(a, 0) + "<errMsg>Notas " + notas + " has no verification record</errMsg><xmlStrResponse>"
                    + escape(holderXml(notas, 4, "Not verified yet", "", "", "", null)) + "</xmlStrResponse>";
        }
        return result(a, "PASS".equals(r.result) ? 1 : 0) + "<xmlStrResponse>"
                + escape(holderXml(notas, 3, r.detail, "", "", "", r)) + "</xmlStrResponse>";
    }

    String dataVerify(Element req) {
        String a = "HABIS_DataVerify";
        Element gallery = (Element) req.getElementsByTagName("galleryID").item(0);
        String notas = gallery == null ? null : text(gallery, "string");
        String verifyType = text(req, "verifyType");
        if (get(notas, "personId") == null) {
            return result(a, 1) + "<verifyResult>VERIFY_RESULT_NODATA2</verifyResult><errMsg>Notas " + notas
                    + " is not registered</errMsg>";
        }
        StringBuilder scores = new StringBuilder();
        float best = -1;
        String kind = null;
        NodeList conts = req.getElementsByTagName("DATA_CONT");
        for (int i = 0; i < conts.getLength(); i++) {
            Element c = (Element) conts.item(i);
            String type = text(c, "dataType"), payload = text(c, "data");
            String k = kind(type != null ? type : verifyType);
            String params = get(notas, k);
            if (payload == null || params.length() == 0) {
                kind = kind == null ? k : kind;
                continue;
            }
            float s = Samples.score(k, params, Base64.getMimeDecoder().decode(payload));
            if (s >= 0) {
                scores.append(String.format(Locale.ROOT, "<score>%.3f</score>", s));
            }
            if (s > best || kind == null) {
                kind = k;
                best = Math.max(best, s);
            }
        }
        if (kind == null) {
            kind = kind(verifyType);
        }
        if (best < 0) {
            String why = get(notas, kind).length() == 0 ? "No enrolled " + kind + " sample for notas " + notas
                    : "No usable " + kind + " sample in the request";
            return result(a, 1) + "<verifyResult>VERIFY_RESULT_NODATA2</verifyResult><errMsg>" + why + "</errMsg>";
        }
        String verdict = best >= threshold ? "VERIFY_RESULT_PASS" : "VERIFY_RESULT_NOPASS";
        return result(a, 1) + "<verifyResult>" + verdict + "</verifyResult><candidates>" + scores + "</candidates>";
    }

    /** DATA_TYPE_FACE / VERIFY_TYPE_FACE: face; *_VOIC*: voice; the finger types: fingerprint. */
    static String kind(String type) {
        type = type == null ? "" : type.toUpperCase(Locale.US);
        return type.contains("FACE") ? "face" : type.contains("VOIC") ? "voice" : "fingerprint";
    }

    /**
     * confirmInfo: notas, authentication, fingerRslt, faceRslt, voiceRslt (VerifyResultCode codes,
     * PASS = 4), PERSONID, authtransid. The outcome is PASS when an enrolled biometric's result is
     * PASS; it is recorded, and a PASS makes the holder verified.
     */
    String verifyConfirm(Element req) {
        String a = "HABIS_VerifyConfirm";
        Map<String, String> info = new LinkedHashMap<String, String>();
        NodeList items = req.getElementsByTagName("DATA_TEXT");
        for (int i = 0; i < items.getLength(); i++) {
            Element e = (Element) items.item(i);
            info.put(text(e, "field"), text(e, "value"));
        }
        String notas = info.containsKey("notas") ? info.get("notas") : text(req, "galleryID");
        if (get(notas, "personId") == null) {
            return result(a, 0) + "<errMsg>Notas " + notas + " is not registered</errMsg><retInfo>"
                    + b64(unknownXml(notas)) + "</retInfo>";
        }
        Record old = verified.get(notas);
        if (old != null) {
            return result(a, -9) + "<errMsg>Notas " + notas + " was already verified on " + old.time
                    + "</errMsg><retInfo>" + b64(holderXml(notas, 3, old.detail, "", "", "", old)) + "</retInfo>";
        }
        int[] bio = enrolled(notas);
        String[] names = {"faceRslt", "voiceRslt", "fingerRslt"};
        String[] labels = {"face", "voice", "fingerprint"};
        boolean pass = false;
        StringBuilder detail = new StringBuilder();
        for (int i = 0; i < 3; i++) {
            String v = info.get(names[i]);
            boolean ok = "4".equals(v) && bio[i] > 0;
            pass |= ok;
            detail.append(i == 0 ? " (" : ", ").append(labels[i]).append(' ').append(ok ? "PASS" : "code " + v);
        }
        String result = pass ? "PASS" : "NOPASS";
        Record r = record(notas, now(), result, "Verification " + result + detail + ")");
        return result(a, pass ? 1 : 0) + "<retInfo>" + b64(holderXml(notas, pass ? 3 : 4, r.detail, "", "", "", r))
                + "</retInfo>";
    }

    /** The terminal gets a number on its first query (by MAC address and CPU id); name = its model. */
    String deviceQuery(Element req) {
        String a = "HABIS_DeviceQueryVer";
        String id = text(req, "cltMacAddr") + "/" + text(req, "cltCPUId");
        if (!terminals.containsKey(id)) {
            terminals.put(id, String.format("T%04d", terminals.size() + 1));
        }
        String doc = "<deviceresponse><status>" + String.format("RQ%06d", ++counter) + "</status><desver>"
                + settings.getProperty("version", "") + "</desver><remark1>" + text(req, "cltMobileType") + " terminal "
                + terminals.get(id) + "</remark1><remark2>" + terminals.get(id) + "</remark2><uris><uri>" + uri()
                + "</uri></uris></deviceresponse>";
        return result(a, 1) + "<xmlStrResponse>" + escape(doc) + "</xmlStrResponse>";
    }
}
