/* Stand-in for the host, the data grid that loads the storage handlers: only what the plug-ins call. */
package com.j_spaces.core.cache.blobStore;

public interface IBlobStoreOffHeapInfo {
    long getOffHeapAddress();

    void setOffHeapAddress(long offHeapAddress);

    short getServerTypeDescCode();
}
