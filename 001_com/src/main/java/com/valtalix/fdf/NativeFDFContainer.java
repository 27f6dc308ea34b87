/*
 * Declares the native entry points for the container lifecycle, container properties and
 * statistics, per-key reads and writes, multi-put, bulk operations and bulk enumeration. The
 * status-returning calls give an int code. The read and container-list calls instead return data
 * and declare the container exception. Bulk enumeration follows create, next, finish on an
 * enumeration id.
 */
package com.valtalix.fdf;

import com.valtalix.fdf.exception.FDFContainerException;
import com.valtalix.fdf.type.ContainerProperty;
import com.valtalix.fdf.type.FDFMData;
import com.valtalix.fdf.type.FDFObjectOp;
import com.valtalix.fdf.type.FDFStatistics;

import java.util.Comparator;

public class NativeFDFContainer extends NativeObject
{
    /**
     * Java initializes the parent class first, so the library load in the parent's static block
     * runs before this native initialize call is bound.
     */
    static
    {
        initialize();
    }

    public static final native void initialize();

    public static final native int FDFLoadCntrPropDefaults(
        ContainerProperty contProp);

    public static final native int FDFOpenContainer(String containerName, int flags,
                                             ContainerProperty containerProperty);

    /**
     * Takes the same arguments as the plain open, plus a Comparator passed through to the native
     * side.
     */
    public static final native int FDFOpenContainerSpecial(String containerName, int flags,
                                                    ContainerProperty containerProperty,
                                                    Comparator enumerationOrderCallback);

    public static final native int FDFCloseContainer(long containerId);

    public static final native int FDFDeleteContainer(long containerId);

    public static final native long[] FDFGetContainers() throws FDFContainerException;

    public static final native int FDFFlushContainer(long containerId);

    public static final native int FDFGetContainerProps(long containerId,
                                                 ContainerProperty properties);

    public static final native int FDFSetContainerProps(long containerId,
                                                 ContainerProperty properties);
    
    public static final native int FDFGetContainerStats(long containerId,
                                                 FDFStatistics statistics);

    public static final native int FDFWriteObject(byte[] key, byte[] data, long containerId, int mode);
    
    public static final native int FDFWriteObjectExpiry(byte[] key, byte[] data, long containerId, int mode, int ttl);
    
    public static final native byte[] FDFReadObject(byte[] key, long containerId) throws FDFContainerException;
    
    public static final native byte[] FDFReadObjectExpiry(byte[] key, long containerId) throws FDFContainerException;

    public static final native int FDFDeleteObject(byte[] key, long containerId);

    public static final native int FDFFlushObject(byte[] key, long containerId);

    /**
     * The count is passed as a separate argument rather than taken from the array's length.
     */
    public static final native int FDFMPut(long containerId, FDFMData[] array_mdata, int enumCount);

    public static final native int FDFBulkOp(long containerId, FDFObjectOp[] ops);

    /**
     * Bulk enumeration: the id from create is given to next and then to finish. Create returns an
     * int, while next and finish take a long.
     */
    public static final native int FDFBulkEnumCreate(long containerId) throws FDFContainerException;

    public static final native FDFObjectOp[] FDFBulkEnumNext(long enumerationId, int num) throws FDFContainerException;

    public static final native int FDFBulkEnumFinish(long enumerationId) throws FDFContainerException;


}
