package com.valtalix.fdf.type;

/**
 * One operation of a bulk. The native side sets retCode, and data for a GET.
 */
public class FDFObjectOp {
    private FDFObjectOpType optType;
    private byte[] key;
    private byte[] data;
    private int retCode;

    public FDFObjectOp(FDFObjectOpType optType, byte[] key, byte[] data) {
        this.optType = optType;
        this.key = key;
        this.data = data;
    }

    public FDFObjectOp(FDFObjectOpType optType, byte[] key) {
        this(optType, key, null);
    }

    public FDFObjectOpType getOptType() {
        return optType;
    }

    public byte[] getKey() {
        return key;
    }

    public byte[] getData() {
        return data;
    }

    public int getRetCode() {
        return retCode;
    }
}
