/* Stand-in for the host, the data grid that loads the storage handlers: only what the plug-ins call. */
package com.mileren.server.blobstore;

import java.util.Map;

public interface BlobStoreStorageStatistics {
    String getName();

    Map<String, String> toProperties();
}
