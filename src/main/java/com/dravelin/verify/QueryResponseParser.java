/*
 * Converts an XML query response into a QueryMsgResult in a single pull-parse pass. Top-level tags
 * fill scalar fields of the result. Each master_data element opens a SubTextInfo that collects
 * nested fields until its end tag appends it to the list. Unknown tags are skipped, and an XML or
 * I/O error returns whatever was gathered so far instead of failing.
 */
package com.dravelin.verify;

import com.dravelin.verify.dom.QueryMsgResult;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class QueryResponseParser {
    public static QueryMsgResult parseQueryResponse(byte[] response) {
        // For null or empty input this returns a new QueryMsgResult with nothing filled in here,
        // and subTextInfos is not assigned.
        if (response == null || response.length == 0){
            return new QueryMsgResult();
        }
        InputStream input = new ByteArrayInputStream( response );
        QueryMsgResult queryMsgResult = new QueryMsgResult();
        ArrayList<QueryMsgResult.SubTextInfo> messageInfo = new ArrayList<QueryMsgResult.SubTextInfo>();
        // info is non-null only between a master_data start tag and its end tag; tags guarded by
        // info != null are ignored outside that span.
        QueryMsgResult.SubTextInfo info = null;
        try{
            XmlPullParserFactory  factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser xpp = factory.newPullParser();
            xpp.setInput(input, "UTF-8");
            int evt = xpp.getEventType();
            while (evt != XmlPullParser.END_DOCUMENT) {
                switch (evt) {
                    // At most one branch handles each tag, and its break leaves the switch.
                    // nextText moves the parser onto that tag's end tag, so next() continues after
                    // it.
                    case XmlPullParser.START_TAG: {
                        if ("personid".equals(xpp.getName())) {
                            queryMsgResult.personId = xpp.nextText();
                            break;
                        }
                        if ("querycode".equals(xpp.getName())) {
                            // The text is trimmed before parsing, so ' 3 ' gives 3. Empty or
                            // non-numeric text throws NumberFormatException, which the catches
                            // below do not handle, so it leaves the method.
                            queryMsgResult.queryCode = Integer.parseInt(xpp.nextText().trim());
                            break;
                        }
                        if ("queryinfo".equals(xpp.getName())) {
                            // The same text is stored in both content and detail.
                            queryMsgResult.content = queryMsgResult.detail = xpp.nextText();
                            break;
                        }
                        if ("labVal1".equals(xpp.getName())) {
                            queryMsgResult.confirmText = xpp.nextText();
                            break;
                        }
                        if ("labVal2".equals(xpp.getName())) {
                            queryMsgResult.replyMessage = xpp.nextText();
                            break;
                        }
                        if ("authTransId".equals(xpp.getName())) {
                            queryMsgResult.authTransId = xpp.nextText();
                            break;
                        }
                        if ("authRecordId".equals(xpp.getName())) {
                            queryMsgResult.authRecordId = xpp.nextText();
                            break;
                        }
                        if ("nextdate".equals(xpp.getName())) {
                            queryMsgResult.nextDate =xpp.nextText();
                            break;
                        }
                        if ("authentication".equals(xpp.getName())) {
                            queryMsgResult.authentication = Integer.parseInt(xpp.nextText().trim());
                            break;
                        }
                        if ("createTime".equals(xpp.getName())) {
                            queryMsgResult.createTime = xpp.nextText();
                            break;
                        }
                        if ("facesign".equals(xpp.getName())) {
                            // Only the exact text 'Y' sets the flag; 'y' or ' Y' give false.
                            queryMsgResult.hasFace = "Y".equals(xpp.nextText());
                            break;
                        }
                        if ("voicesign".equals(xpp.getName())) {
                            queryMsgResult.hasVoice = "Y".equals(xpp.nextText());
                            break;
                        }
                        if ("fingersign".equals(xpp.getName())) {
                            String textContext = xpp.nextText();
                            // Blank or whitespace-only text counts as zero fingerprints; otherwise
                            // the trimmed text is parsed, so ' 2 ' gives 2.
                            if (textContext.trim() == null||"".equals(textContext.trim())){
                                queryMsgResult.fingerprintCount = 0;
                            }else {

                                queryMsgResult.fingerprintCount = Integer.parseInt(textContext.trim());
                            }
                            break;
                        }

                        if ("master_data".equals(xpp.getName())) {
                            // If a new master_data starts before the previous one closed, the
                            // previous one is replaced without being added.
                            info = new QueryMsgResult.SubTextInfo();
                            break;
                        }
                        if ("notas".equals(xpp.getName()) && info != null) {
                            // notas is stored on the result, not on info, so when several records
                            // carry it, the last one read wins.
                            queryMsgResult.notas = xpp.nextText();
                            break;
                        }

                        // These tags are read and their text dropped. deskripsi_jenis_pensiun is
                        // consumed even outside a record.
                        if ("kd_jns_pens".equals(xpp.getName()) && info != null) {
                            xpp.nextText();
                            break;
                        }
                        if ("deskripsi_jenis_pensiun".equals(xpp.getName())) {
                            xpp.nextText();
                            break;
                        }

                        if ("jenkel".equals(xpp.getName()) && info != null) {
                            info.gender = xpp.nextText();
                            break;
                        }
                        if ("nm_pensiun".equals(xpp.getName()) && info != null) {
                            info.pensionName = xpp.nextText();
                            break;
                        }
                        if ("nm_penerima".equals(xpp.getName()) && info != null) {
                            info.receiverName = xpp.nextText();
                            break;
                        }
                        if ("no_ktp".equals(xpp.getName()) && info != null) {
                            info.idNumber = xpp.nextText();
                            break;
                        }
                        if ("tgl_lhr_penerima".equals(xpp.getName()) && info != null) {
                            info.birthDate = xpp.nextText();
                            break;
                        }

                        if ("kd_kanbyr".equals(xpp.getName()) && info != null) {
                            xpp.nextText();
                            break;
                        }

                        if ("norek".equals(xpp.getName()) && info != null) {
                            xpp.nextText();
                            break;
                        }
                        if ("kd_otentikasi".equals(xpp.getName()) && info != null) {
                            String otentikasi = xpp.nextText().trim();
                            if (otentikasi.length() > 0) {
                                // The parsed number is not stored, but non-numeric text still
                                // throws NumberFormatException out of the method.
                                Integer.parseInt(otentikasi);
                            }
                            break;
                        }

                        // This branch has no break of its own; the break after it ends the case
                        // the same way.
                        if ("nocrossdef".equals(xpp.getName()) && info != null) {
                            info.noCrossDef = xpp.nextText();
                        }

                        break;
                    }
                    case XmlPullParser.END_TAG: {
                        // The end tag is matched case-insensitively, unlike the case-sensitive
                        // start tag match, so 'Master_Data' also closes an open record.
                        if ("master_data".equalsIgnoreCase(xpp.getName()) && info != null) {
                            messageInfo.add(info);
                            info = null;
                        }
                        break;
                    }
                }
                evt = xpp.next();
            }

        } catch (XmlPullParserException e) {
            // The error is only turned into a string, so parsing stops and the method still
            // returns the fields read so far, without any record that was still open.
            e.toString();
        } catch (IOException e) {
            e.toString();
        }
        // Assigned on both the normal path and the error path.
        queryMsgResult.subTextInfos = messageInfo;
        return queryMsgResult;
    }
}
