package com.valtalix.fdf.type;

/**
 * A key range, both ends inclusive; a null end leaves that side open. FDFGetRange sets the
 * cursor.
 */
public class RangeMeta {
    private final byte[] startKey;
    private final byte[] endKey;
    private final FDFCursor cursor = new FDFCursor();

    public RangeMeta(byte[] startKey, byte[] endKey) {
        this.startKey = startKey;
        this.endKey = endKey;
    }

    public byte[] getStartKey() {
        return startKey;
    }

    public byte[] getEndKey() {
        return endKey;
    }

    public FDFCursor getFDFCursor() {
        return cursor;
    }
}
