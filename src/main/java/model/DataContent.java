/*
 * Plain holder for one sample; the constructor stores each argument as given, so data is the
 * caller's own array, not a copy.
 */
package model;

import com.dravelin.verify.dom.DataFmat;
import com.dravelin.verify.dom.DataType;

/**
 * One biometric sample sent for verification.
 */
public class DataContent {
    public DataType dataType;
    public DataFmat dataFormat;
    public int subIndex;
    public byte[] data;

    public DataContent(DataType dataType, DataFmat dataFormat, int subIndex, byte[] data) {
        this.dataType = dataType;
        this.dataFormat = dataFormat;
        this.subIndex = subIndex;
        this.data = data;
    }
}
