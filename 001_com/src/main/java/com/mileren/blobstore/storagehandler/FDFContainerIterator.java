package com.mileren.blobstore.storagehandler;

import com.mileren.datasource.DataIterator;
import com.mileren.server.blobstore.BlobStoreGetBulkOperationResult;
import com.mileren.server.blobstore.BlobStoreObjectType;
import com.valtalix.fdf.type.FDFObjectOp;

import java.util.Iterator;

/**
 * Iterates one data container, or the metadata container. Each entry becomes a get result whose id
 * is the key as text, as add() wrote it.
 */
public class FDFContainerIterator implements DataIterator<BlobStoreGetBulkOperationResult> {

    private final Iterator<FDFObjectOp> iterator;

    public FDFContainerIterator(FDFManager fdfManager, int containerIndex, BlobStoreObjectType objectType) {
        this.iterator = BlobStoreObjectType.DATA.equals(objectType)
                ? fdfManager.createFDFDataEnumerator(containerIndex)
                : fdfManager.createFDFMetaDataEnumerator();
    }

    public FDFContainerIterator(FDFManager fdfManager, BlobStoreObjectType objectType) {
        this(fdfManager, 0, objectType);
    }

    @Override
    public boolean hasNext() {
        return iterator.hasNext();
    }

    @Override
    public BlobStoreGetBulkOperationResult next() {
        FDFObjectOp op = iterator.next();
        return new BlobStoreGetBulkOperationResult(new String(op.getKey()), op.getData(), null, null);
    }

    @Override
    public void close() {
    }
}
