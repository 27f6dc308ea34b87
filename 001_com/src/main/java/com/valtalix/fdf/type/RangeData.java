/*
 * Pairs one key with its data, as FDFRange.getDatas returns them. clone is Object's shallow copy,
 * so a copy shares the same key and data arrays.
 */
package com.valtalix.fdf.type;

/**
 * One object of a key range.
 */
public class RangeData implements Cloneable {
    private byte[] key;
    private byte[] data;

    public RangeData(byte[] key, byte[] data) {
        this.key = key;
        this.data = data;
    }

    public byte[] getKey() {
        return key;
    }

    public byte[] getData() {
        return data;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
