/*
 * Splits iteration over the blob store's data containers into numbered segments, one per
 * container, and builds an FDFContainerIterator for a segment on request, sharing the same manager
 * and object type.
 */
package com.mileren.blobstore.storagehandler;

import com.mileren.datasource.DataIterator;
import com.mileren.server.blobstore.BlobStoreGetBulkOperationResult;
import com.mileren.server.blobstore.BlobStoreObjectType;
import com.j_spaces.core.cache.offHeap.storage.BlobStoreSegmentedParallelIterator;

public class FDFParallelDataContainerIterator extends BlobStoreSegmentedParallelIterator {

    private final FDFManager fdfManager;
    private final BlobStoreObjectType objectType;

    public FDFParallelDataContainerIterator(FDFManager fdfManager, int numOfContainers, BlobStoreObjectType objectType) {
        super(numOfContainers);
        this.fdfManager = fdfManager;
        this.objectType = objectType;
    }

    public FDFManager getFdfManager() {
        return fdfManager;
    }

    /**
     * The segment number is passed on as the container index.
     */
    @Override
    public DataIterator<BlobStoreGetBulkOperationResult> createDataIteratorForSegmen (int segmentNumber) {
        return new FDFContainerIterator(fdfManager, segmentNumber, objectType);
    }

}
