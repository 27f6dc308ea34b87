/* Stand-in for the host, the data grid that loads the storage handlers: only what the plug-ins call. */
package com.j_spaces.core.cache.blobStore.memory_pool;

import com.j_spaces.core.cache.blobStore.IBlobStoreOffHeapInfo;
import com.mileren.server.blobstore.BlobStoreStorageStatistics;

/**
 * A pool that keeps the bytes of entries; each entry's info holds its address in the pool.
 */
public abstract class AbstractMemoryPool {
    private final long threshold;

    protected AbstractMemoryPool(long threshold) {
        this.threshold = threshold;
    }

    public long getThreshold() {
        return threshold;
    }

    public abstract void write(IBlobStoreOffHeapInfo info, byte[] buf);

    public abstract byte[] get(IBlobStoreOffHeapInfo info);

    public abstract void update(IBlobStoreOffHeapInfo info, byte[] buf);

    public abstract void delete(IBlobStoreOffHeapInfo info);

    public abstract BlobStoreStorageStatistics getStatistics();
}
