/* Stand-in for the host, the data grid that loads the storage handlers: only what the plug-ins call. */
package com.j_spaces.core.cache.blobStore.offheap;

import com.j_spaces.core.cache.blobStore.memory_pool.AbstractMemoryPool;

public interface OffHeapStorageContainer {
    AbstractMemoryPool getMemoryPool();
}
