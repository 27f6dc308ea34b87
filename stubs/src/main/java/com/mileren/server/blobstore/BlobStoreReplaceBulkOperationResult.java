/* Stand-in for the host, the data grid that loads the storage handlers: only what the plug-ins call. */
package com.mileren.server.blobstore;

import com.j_spaces.core.cache.blobStore.IBlobStoreOffHeapInfo;

import java.io.Serializable;

public class BlobStoreReplaceBulkOperationResult extends BlobStoreBulkOperationResult {
    private final IBlobStoreOffHeapInfo offHeapInfo;

    public BlobStoreReplaceBulkOperationResult(Serializable id, Object position, IBlobStoreOffHeapInfo offHeapInfo) {
        super(BlobStoreBulkOperationType.REPLACE, id, position, null);
        this.offHeapInfo = offHeapInfo;
    }

    public BlobStoreReplaceBulkOperationResult(Serializable id, Exception exception) {
        super(BlobStoreBulkOperationType.REPLACE, id, null, exception);
        this.offHeapInfo = null;
    }

    public IBlobStoreOffHeapInfo getOffHeapInfo() {
        return offHeapInfo;
    }
}
