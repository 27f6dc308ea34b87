/* Stand-in for the host, the data grid that loads the storage handlers: only what the plug-ins call. */
package com.mileren.server.blobstore;

import java.io.Serializable;

public abstract class BlobStoreBulkOperationResult {
    private final BlobStoreBulkOperationType opType;
    private final Serializable id;
    private final Object position;
    private final Throwable exception;

    protected BlobStoreBulkOperationResult(BlobStoreBulkOperationType opType, Serializable id, Object position, Throwable exception) {
        this.opType = opType;
        this.id = id;
        this.position = position;
        this.exception = exception;
    }

    public BlobStoreBulkOperationType getOpType() {
        return opType;
    }

    public Serializable getId() {
        return id;
    }

    public Object getPosition() {
        return position;
    }

    public Throwable getException() {
        return exception;
    }
}
