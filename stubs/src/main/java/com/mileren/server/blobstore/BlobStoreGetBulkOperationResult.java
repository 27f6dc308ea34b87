/* Stand-in for the host, the data grid that loads the storage handlers: only what the plug-ins call. */
package com.mileren.server.blobstore;

import com.j_spaces.core.cache.blobStore.IBlobStoreOffHeapInfo;

import java.io.Serializable;

/**
 * GET result; the exception constructor sets data, position and off-heap info to null.
 */
public class BlobStoreGetBulkOperationResult extends BlobStoreBulkOperationResult {
    private final Serializable data;
    private final IBlobStoreOffHeapInfo offHeapInfo;

    public BlobStoreGetBulkOperationResult(Serializable id, Serializable data, Object position, IBlobStoreOffHeapInfo offHeapInfo) {
        super(BlobStoreBulkOperationType.GET, id, position, null);
        this.data = data;
        this.offHeapInfo = offHeapInfo;
    }

    public BlobStoreGetBulkOperationResult(Serializable id, Exception exception) {
        super(BlobStoreBulkOperationType.GET, id, null, exception);
        this.data = null;
        this.offHeapInfo = null;
    }

    public Serializable getData() {
        return data;
    }

    public IBlobStoreOffHeapInfo getOffHeapInfo() {
        return offHeapInfo;
    }
}
