/* Stand-in for the host, the data grid that loads the storage handlers: only what the plug-ins call. */
package com.mileren.server.blobstore;

import java.io.Serializable;

public class BlobStoreRemoveBulkOperationResult extends BlobStoreBulkOperationResult {

    public BlobStoreRemoveBulkOperationResult(Serializable id) {
        super(BlobStoreBulkOperationType.REMOVE, id, null, null);
    }

    public BlobStoreRemoveBulkOperationResult(Serializable id, Exception exception) {
        super(BlobStoreBulkOperationType.REMOVE, id, null, exception);
    }
}
