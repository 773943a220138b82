/*
 * Enumerates the verification kinds, matching the capture kinds, each carrying a string label.
 */
package com.dravelin.verify.dom;

public enum VerifyType {

    VERIFY_TYPE_NONE  ("VERIFY_TYPE_NONE"),//无数据信息
    VERIFY_TYPE_ROLL  ("VERIFY_TYPE_ROLL"),//滚动指纹
    VERIFY_TYPE_FLAT  ("VERIFY_TYPE_FLAT"),//平放指纹
    VERIFY_TYPE_SLAP  ("VERIFY_TYPE_SLAP"),//4指同捺
    VERIFY_TYPE_PALM  ("VERIFY_TYPE_PALM"),//魔术指（手心、大鱼策）
    VERIFY_TYPE_FACE  ("VERIFY_TYPE_FACE"),//人脸
    VERIFY_TYPE_IRIS  ("VERIFY_TYPE_IRIS"),//虹膜
    /**
     * VOICE's label is VERIFY_TYPE_VOIC rather than its constant name, so a lookup by label and
     * one by name() differ for it.
     */
    VERIFY_TYPE_VOICE ("VERIFY_TYPE_VOIC"),//声音
    ;

    //该字符串用于标识生物特征图片类型或名称
    public String label;

    VerifyType(String tempflag) {
        label = tempflag;
    }
}
