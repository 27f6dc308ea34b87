/*
 * Runs a range query on one container through native calls. begin() opens the query from the range
 * metadata, getDatas() fetches batches through the cursor held in that metadata, and end() closes
 * that cursor. The no-argument constructor leaves meta null, so setMeta must come before any of
 * these calls.
 */
package com.valtalix.fdf;

import com.valtalix.fdf.exception.FDFContainerException;
import com.valtalix.fdf.exception.FDFExceptionHandler;
import com.valtalix.fdf.type.RangeData;
import com.valtalix.fdf.type.RangeMeta;

public class FDFRange
{
    private RangeMeta meta ;
    private long containerId ;
    public FDFRange(){}
    public FDFRange(RangeMeta meta,long containerId)
    {
        this.meta = meta ;
        this.containerId = containerId ;
    }

    public void begin() throws FDFContainerException
    {
        int ret = NativeFDFRange.FDFGetRange(containerId, meta);
        FDFExceptionHandler.handleContainer(ret);
    }
    public RangeData[] getDatas(int numItems)
    {
        // Asking for zero items returns an empty array without touching the native cursor.
        if(numItems == 0) return new RangeData[0];
        RangeData[] datas =  NativeFDFRange.FDFGetNextRange(numItems, meta.getFDFCursor());
        RangeData[] retDatas = new RangeData[datas.length];
        try {
            for(int i=0;i<datas.length;i++)
            {

                // Each result is cloned; if cloning fails, the stack trace is printed and the
                // remaining slots stay null.
                retDatas[i] = (RangeData) datas[i].clone();
            }}
        catch(CloneNotSupportedException e)
        {
            e.printStackTrace();
        }
        return retDatas;
    }
    public void end() throws FDFContainerException
    {
        int ret = NativeFDFRange.FDFGetRangeFinish(meta.getFDFCursor().getCursor());
        // The cursor is reset to 0 before the return code is checked, so it is cleared even when
        // end() throws.
        meta.getFDFCursor().setCursor(0);
        FDFExceptionHandler.handleContainer(ret);
    }

    public RangeMeta getMeta() {
        return meta;
    }

    public void setMeta(RangeMeta meta) {
        this.meta = meta;
    }

    public long getContainerId() {
        return containerId;
    }

    public void setContainerId(long containerId) {
        this.containerId = containerId;
    }
}
