/*
 * Declares the native calls for range queries: open from metadata, fetch batches through a cursor,
 * and close by the cursor's long value, plus a multi-update call. initialize runs after the parent
 * class has loaded the library.
 */
package com.valtalix.fdf;

import com.valtalix.fdf.type.FDFCursor;
import com.valtalix.fdf.type.RangeData;
import com.valtalix.fdf.type.RangeMeta;
import com.valtalix.fdf.type.RangeUpdateStatus;

public class NativeFDFRange extends NativeObject
{
    static
    {
        initialize();
    }
    public static final native void initialize();
    public static final native int FDFGetRange(long containerId,RangeMeta meta);
    public static final native RangeData[] FDFGetNextRange(int number,FDFCursor cursor);
    public static final native int FDFGetRangeFinish(long cursor);
    public static final native int FDFMUpdate(long containerId,byte[] data,long offset,int size,
                                              RangeUpdateStatus status,byte[] originalData,byte[] newData);
}
