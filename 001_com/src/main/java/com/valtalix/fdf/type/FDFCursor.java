package com.valtalix.fdf.type;

/**
 * The native handle of an open key range; 0 when none is open.
 */
public class FDFCursor {
    private long cursor;

    public long getCursor() {
        return cursor;
    }

    public void setCursor(long cursor) {
        this.cursor = cursor;
    }
}
