/* Stand-in for the host, the data grid that loads the storage handlers: only what the plug-ins call. */
package com.j_spaces.core.cache.offHeap.storage;

import com.mileren.datasource.DataIterator;
import com.mileren.server.blobstore.BlobStoreGetBulkOperationResult;

import java.util.NoSuchElementException;

/**
 * Walks the iterators of the segments one after another.
 */
public abstract class BlobStoreSegmentedParallelIterator implements DataIterator<BlobStoreGetBulkOperationResult> {
    private final int numberOfSegments;
    private int segment = -1;
    private DataIterator<BlobStoreGetBulkOperationResult> current;

    public BlobStoreSegmentedParallelIterator(int numberOfSegments) {
        this.numberOfSegments = numberOfSegments;
    }

    public abstract DataIterator<BlobStoreGetBulkOperationResult> createDataIteratorForSegmen(int segmentNumber);

    @Override
    public boolean hasNext() {
        while (current == null || !current.hasNext()) {
            close();
            if (segment + 1 >= numberOfSegments) {
                return false;
            }
            current = createDataIteratorForSegmen(++segment);
        }
        return true;
    }

    @Override
    public BlobStoreGetBulkOperationResult next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        return current.next();
    }

    @Override
    public void close() {
        if (current != null) {
            current.close();
            current = null;
        }
    }
}
