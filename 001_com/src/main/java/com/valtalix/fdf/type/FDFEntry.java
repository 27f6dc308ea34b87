package com.valtalix.fdf.type;

/**
 * One enumerated object; the native side fills key and data.
 */
public class FDFEntry {
    private byte[] key;
    private byte[] data;

    public byte[] getKey() {
        return key;
    }

    public byte[] getData() {
        return data;
    }
}
