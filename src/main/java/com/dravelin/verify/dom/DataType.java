/*
 * Enumerates biometric capture kinds, from fingerprint variants to face, iris and voice, each
 * carrying a string label.
 */
package com.dravelin.verify.dom;

public enum DataType {

    DATA_TYPE_NONE  ("DATA_TYPE_NONE"),//无数据
    DATA_TYPE_ROLL  ("DATA_TYPE_ROLL"),//滚动指纹
    DATA_TYPE_FLAT  ("DATA_TYPE_FLAT"),//平放指纹
    DATA_TYPE_SLAP  ("DATA_TYPE_SLAP"),//四指同捺
    DATA_TYPE_PALM  ("DATA_TYPE_PALM"),//大鱼际
    DATA_TYPE_DEMO  ("DATA_TYPE_DEMO"),//三角区
    DATA_TYPE_FACE  ("DATA_TYPE_FACE"),//人脸
    DATA_TYPE_IRIS  ("DATA_TYPE_IRIS"),//虹膜
    /**
     * VOICE's label is DATA_TYPE_VOIC rather than its constant name, so a lookup by label and one
     * by name() differ for it.
     */
    DATA_TYPE_VOICE ("DATA_TYPE_VOIC"),//声音
    ;

    //该字符串用于标识生物特征图片类型或名称
    public String label;

    DataType(String tempflag) {
        label = tempflag;
    }
}
