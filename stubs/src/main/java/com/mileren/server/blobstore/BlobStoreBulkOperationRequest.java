/* Stand-in for the host, the data grid that loads the storage handlers: only what the plug-ins call. */
package com.mileren.server.blobstore;

import com.j_spaces.core.cache.blobStore.IBlobStoreOffHeapInfo;

import java.io.Serializable;

/**
 * Carries one bulk operation's type, id, data, position and off-heap info, fixed at construction.
 */
public class BlobStoreBulkOperationRequest {
    private final BlobStoreBulkOperationType opType;
    private final Serializable id;
    private final Serializable data;
    private final Object position;
    private final IBlobStoreOffHeapInfo offHeapInfo;

    public BlobStoreBulkOperationRequest(BlobStoreBulkOperationType opType, Serializable id, Serializable data, Object position, IBlobStoreOffHeapInfo offHeapInfo) {
        this.opType = opType;
        this.id = id;
        this.data = data;
        this.position = position;
        this.offHeapInfo = offHeapInfo;
    }

    public BlobStoreBulkOperationType getOpType() {
        return opType;
    }

    public Serializable getId() {
        return id;
    }

    public Serializable getData() {
        return data;
    }

    public Object getPosition() {
        return position;
    }

    public IBlobStoreOffHeapInfo getOffHeapInfo() {
        return offHeapInfo;
    }
}
