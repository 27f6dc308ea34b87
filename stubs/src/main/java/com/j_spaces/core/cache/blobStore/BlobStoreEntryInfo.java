/* Stand-in for the host, the data grid that loads the storage handlers: only what the plug-ins call. */
package com.j_spaces.core.cache.blobStore;

import java.io.Serializable;

/**
 * The host's off-heap info of one entry: its type code and its address, -1 while it has none.
 */
public class BlobStoreEntryInfo implements IBlobStoreOffHeapInfo, Serializable {
    private static final long serialVersionUID = 1L;

    private final short serverTypeDescCode;
    private long offHeapAddress = -1;

    public BlobStoreEntryInfo(short serverTypeDescCode) {
        this.serverTypeDescCode = serverTypeDescCode;
    }

    @Override
    public long getOffHeapAddress() {
        return offHeapAddress;
    }

    @Override
    public void setOffHeapAddress(long offHeapAddress) {
        this.offHeapAddress = offHeapAddress;
    }

    @Override
    public short getServerTypeDescCode() {
        return serverTypeDescCode;
    }
}
