/*
 * Reports storage statistics for the pmem store as a single used-byte count. The count is exposed
 * as the "used-bytes" property and serialized as one long.
 */
package com.mileren.blobstore.pmem;

import com.mileren.server.blobstore.BlobStoreStorageStatistics;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.HashMap;
import java.util.Map;

public class PmemBlobStoreStatistics implements BlobStoreStorageStatistics, Externalizable {
    private static final long serialVersionUID = -3009830101570884161L;

    /**
     * Stays zero until setUsedBytes is called.
     */
    private long usedBytes;

    @Override
    public String getName() {
        return "Pmem";
    }

    @Override
    public Map<String, String> toProperties() {
        Map<String,String> properties = new HashMap<String, String>();
        properties.put("used-bytes", String.valueOf(usedBytes));
        return properties;
    }

    public long getUsedBytes() {
        return usedBytes;
    }

    /**
     * Returns this so the call can be chained.
     */
    public PmemBlobStoreStatistics setUsedBytes(long usedBytes) {
        this.usedBytes = usedBytes;
        return this;
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        // readExternal must read exactly this one long, in the same order, for a round trip to
        // restore the count.
        out.writeLong(usedBytes);
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        usedBytes = in.readLong();
    }
}
