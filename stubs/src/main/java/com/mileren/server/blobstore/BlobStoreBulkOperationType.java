/* Stand-in for the host, the data grid that loads the storage handlers: only what the plug-ins call. */
package com.mileren.server.blobstore;

/* ADD, REMOVE and REPLACE keep the ordinals of FDFObjectOpType: SanDiskBlobStoreHandler compares them. */
public enum BlobStoreBulkOperationType {
    ADD, REMOVE, REPLACE, GET
}
