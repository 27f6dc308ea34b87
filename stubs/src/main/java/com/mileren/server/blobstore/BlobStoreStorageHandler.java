/* Stand-in for the host, the data grid that loads the storage handlers: only what the plug-ins call. */
package com.mileren.server.blobstore;

import com.mileren.datasource.DataIterator;

import java.io.Serializable;
import java.util.List;
import java.util.Properties;

/**
 * Plug-ins extend this base: initialize and close do nothing, getProperties returns new empty
 * Properties, executeBulk and iterator throw UnsupportedOperationException unless overridden.
 */
public abstract class BlobStoreStorageHandler {

    public void initialize(String spaceName, Properties properties, boolean warmStart) {
    }

    public void initialize(BlobStoreConfig blobStoreConfig) {
    }

    public Properties getProperties() {
        return new Properties();
    }

    public abstract Object add(Serializable id, Serializable data, BlobStoreObjectType objectType);

    public abstract Serializable get(Serializable id, Object position, BlobStoreObjectType objectType);

    public abstract Object replace(Serializable id, Serializable data, Object position, BlobStoreObjectType objectType);

    public abstract Serializable remove(Serializable id, Object position, BlobStoreObjectType objectType);

    public List<BlobStoreBulkOperationResult> executeBulk(List<BlobStoreBulkOperationRequest> operations, BlobStoreObjectType objectType, boolean transactional) {
        throw new UnsupportedOperationException();
    }

    public DataIterator<BlobStoreGetBulkOperationResult> iterator(BlobStoreObjectType objectType) {
        throw new UnsupportedOperationException();
    }

    public void close() {
    }
}
