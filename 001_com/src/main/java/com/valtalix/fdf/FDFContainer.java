package com.valtalix.fdf;

import com.valtalix.fdf.exception.FDFContainerException;
import com.valtalix.fdf.exception.FDFExceptionHandler;
import com.valtalix.fdf.type.ContainerProperty;
import com.valtalix.fdf.type.EnumerationProperty;
import com.valtalix.fdf.type.FDFObjectOp;

import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * One named container of the FDF library. Write modes: 0 writes, 1 only when the key is absent,
 * 2 only when it is present.
 */
public class FDFContainer
{
    /* Open flag that creates the container when it is absent */
    private static final int FDF_CTNR_CREATE = 1;

    private final long containerId;

    private FDFContainer(long containerId)
    {
        this.containerId = containerId;
    }

    /**
     * Creates the container, or opens it when it exists already.
     */
    public FDFContainer(String containerName, ContainerProperty containerProperty) throws FDFContainerException
    {
        FDFExceptionHandler.handleContainer(
                NativeFDFContainer.FDFOpenContainer(containerName, FDF_CTNR_CREATE, containerProperty));
        this.containerId = containerProperty.getContainerId();
    }

    /**
     * Throws FDFContainerException when there is no such container.
     */
    public static FDFContainer openContainer(String containerName, int flags) throws FDFContainerException
    {
        ContainerProperty containerProperty = new ContainerProperty();
        FDFExceptionHandler.handleContainer(
                NativeFDFContainer.FDFOpenContainer(containerName, flags, containerProperty));
        return new FDFContainer(containerProperty.getContainerId());
    }

    public long getContainerId()
    {
        return containerId;
    }

    /**
     * Returns the native status; the caller decides what a failed mode means.
     */
    public int write(byte[] key, byte[] data, int mode) throws FDFContainerException
    {
        return NativeFDFContainer.FDFWriteObject(key, data, containerId, mode);
    }

    /**
     * Returns null when there is no such key.
     */
    public byte[] read(byte[] key) throws FDFContainerException
    {
        return NativeFDFContainer.FDFReadObject(key, containerId);
    }

    public void delete(byte[] key) throws FDFContainerException
    {
        FDFExceptionHandler.handleContainer(NativeFDFContainer.FDFDeleteObject(key, containerId));
    }

    /**
     * Each op gets its own return code, and a GET its data.
     */
    public void bulkOp(List<FDFObjectOp> ops) throws FDFContainerException
    {
        FDFExceptionHandler.handleContainer(
                NativeFDFContainer.FDFBulkOp(containerId, ops.toArray(new FDFObjectOp[ops.size()])));
    }

    public FDFEnumerator enumerator() throws FDFContainerException
    {
        return new FDFEnumerator(containerId);
    }

    public FDFEnumerator enumerator(EnumerationProperty enumerationProperty) throws FDFContainerException
    {
        return new FDFEnumerator(containerId, enumerationProperty);
    }

    /**
     * Walks the container with the bulk enumeration, batchSize objects a native call. The
     * enumeration is finished once the last batch is read.
     */
    public Iterator<FDFObjectOp> iterator(final int batchSize) throws FDFContainerException
    {
        final long enumerationId = NativeFDFContainer.FDFBulkEnumCreate(containerId);
        return new Iterator<FDFObjectOp>()
        {
            private FDFObjectOp[] batch = new FDFObjectOp[0];
            private int position;
            private boolean finished;

            @Override
            public boolean hasNext()
            {
                try {
                    while (!finished && position == batch.length) {
                        batch = NativeFDFContainer.FDFBulkEnumNext(enumerationId, batchSize);
                        position = 0;
                        if (batch == null || batch.length == 0) {
                            batch = new FDFObjectOp[0];
                            finished = true;
                            FDFExceptionHandler.handleContainer(NativeFDFContainer.FDFBulkEnumFinish(enumerationId));
                        }
                    }
                } catch (FDFContainerException e) {
                    throw new IllegalStateException(e);
                }
                return position < batch.length;
            }

            @Override
            public FDFObjectOp next()
            {
                if (!hasNext()) {
                    throw new NoSuchElementException();
                }
                return batch[position++];
            }
        };
    }
}
