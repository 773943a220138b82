/*
 * Serializable answer from the query, dialog and confirm services. It carries the ids that later
 * verify and confirm calls send, and the beneficiary rows from master_data.
 */
package com.dravelin.verify.dom;

import java.io.Serializable;
import java.util.List;

/*
 * 查询、对话、确认服务的回执
 */
public class QueryMsgResult implements Serializable {

    public int resultCode;          //服务结果码，500 表示没有结果
    public String errorMessage;     //errMsg
    public int queryCode;           //querycode，取值见 ResultCode
    public String content;          //queryinfo
    public String detail;           //queryinfo
    public String confirmText;      //labVal1，确认按钮文字
    public String replyMessage;     //labVal2，确认后回复的消息
    /**
     * MainActivity copies personId into each verify request's probeId, and sends it with
     * authTransId in the confirmation.
     */
    public String personId;
    public String authTransId;
    public String authRecordId;
    public String nextDate;
    public int authentication;
    public String createTime;       //createTime
    public boolean hasFace;
    public boolean hasVoice;
    public int fingerprintCount;
    public String notas;            //master_data 中的 notas
    public List<SubTextInfo> subTextInfos;

    /*
     * master_data：领取人信息
     */
    public static class SubTextInfo implements Serializable {
        public String pensionName;  //nm_pensiun
        public String receiverName; //nm_penerima
        public String idNumber;     //no_ktp
        public String birthDate;    //tgl_lhr_penerima
        public String gender;       //jenkel
        public String noCrossDef;   //nocrossdef
    }
}
