/*
 * Lists the data formats a biometric payload can take, each carrying a string label.
 */
package com.dravelin.verify.dom;

public enum DataFmat {

    /**
     * Labels mostly repeat the constant name, but NONE's label is DATA_FMAT_NON, so a lookup by
     * label and one by name() differ here.
     */
    DATA_FMAT_NONE  ("DATA_FMAT_NON"),//	无数据
    DATA_FMAT_WSQ   ("DATA_FMAT_WSQ"),
    DATA_FMAT_JPG   ("DATA_FMAT_JPG"),
    DATA_FMAT_RAW   ("DATA_FMAT_RAW"),
    DATA_FMAT_BMP   ("DATA_FMAT_BMP"),
    DATA_FMAT_PNG   ("DATA_FMAT_PNG"),
    DATA_FMAT_TIF   ("DATA_FMAT_TIF"),
    DATA_FMAT_GIF   ("DATA_FMAT_GIF"),
    DATA_FMAT_WAV   ("DATA_FMAT_WAV"),
    DATA_FMAT_MP4   ("DATA_FMAT_MP4"),
    ;

    //该字符串用于标识生物特征图片类型或名称
    public String label;

    DataFmat(String tempFlag) {
        label = tempFlag;
    }
}
