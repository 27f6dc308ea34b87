/*
 * Declares the native calls to create, delete and list snapshots of a container. They declare the
 * container exception instead of returning a status code.
 */
package com.valtalix.fdf;

import com.valtalix.fdf.exception.FDFContainerException;
import com.valtalix.fdf.type.FDFSnapshot;

public class NativeFDFSnapshot extends NativeObject
{
    public static final native long FDFCreateContainerSnapshot(long containerId)
        throws FDFContainerException;

    public static final native void FDFDeleteContainerSnapshot(long snapshotId, long containerId)
        throws FDFContainerException;

    public static final native FDFSnapshot[] FDFGetContainerSnapshots(long containerId)
        throws FDFContainerException;
}
