/* Stand-in for the host, the data grid that loads the storage handlers: only what the plug-ins call. */
package com.mileren.server.blobstore;

import java.io.Serializable;

public class BlobStoreAddBulkOperationResult extends BlobStoreBulkOperationResult {

    public BlobStoreAddBulkOperationResult(Serializable id, Object position) {
        super(BlobStoreBulkOperationType.ADD, id, position, null);
    }

    public BlobStoreAddBulkOperationResult(Serializable id, Exception exception) {
        super(BlobStoreBulkOperationType.ADD, id, null, exception);
    }
}
