/*
 * Adapts the blob-store storage contract to a PmemMemoryPool created in the constructor and shared
 * by every method. The single add, get, replace and remove calls cast the id to
 * IBlobStoreOffHeapInfo and delegate to the pool. executeBulk flattens a request list into
 * parallel arrays, makes one pool call, then builds one result per request from those arrays.
 * initialize has to run before any data call, because it validates the license and calls initPool
 * with the space name; close delegates to the pool's close.
 */
package com.mileren.blobstore.pmem;

import com.mileren.internal.license.LicenseManager;
import com.mileren.internal.license.LicenseType;
import com.mileren.server.blobstore.BlobStoreAddBulkOperationResult;
import com.mileren.server.blobstore.BlobStoreBulkOperationRequest;
import com.mileren.server.blobstore.BlobStoreBulkOperationResult;
import com.mileren.server.blobstore.BlobStoreBulkOperationType;
import com.mileren.server.blobstore.BlobStoreConfig;
import com.mileren.server.blobstore.BlobStoreGetBulkOperationResult;
import com.mileren.server.blobstore.BlobStoreObjectType;
import com.mileren.server.blobstore.BlobStoreRemoveBulkOperationResult;
import com.mileren.server.blobstore.BlobStoreReplaceBulkOperationResult;
import com.mileren.server.blobstore.BlobStoreStorageHandler;
import com.j_spaces.core.cache.blobStore.IBlobStoreOffHeapInfo;
import com.j_spaces.core.cache.blobStore.memory_pool.AbstractMemoryPool;
import com.j_spaces.core.cache.blobStore.offheap.OffHeapStorageContainer;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PmemBlobStoreHandler extends BlobStoreStorageHandler
        implements OffHeapStorageContainer {
    private static Logger logger = LoggerFactory.getLogger("com.mileren.cache");

    /**
     * Only the constructor assigns this, and it always builds a PmemMemoryPool, so the casts to
     * PmemMemoryPool in initialize, executeBulk and close succeed.
     */
    private AbstractMemoryPool memoryPool;

    public PmemBlobStoreHandler(long size, String pmemPath, boolean verbose) {
        memoryPool = new PmemMemoryPool(size, pmemPath, verbose);
    }

    @Override
    public void initialize(BlobStoreConfig blobStoreConfig) {
        // The license is checked before the pool is initialised, so if validate throws, initPool
        // is never reached.
        LicenseManager.getInstance().validate("MemoryXtend Pmem plug-in", LicenseType.ENTERPRISE);
        ((PmemMemoryPool) getMemoryPool()).initPool(blobStoreConfig.getSpaceName());
        logger.info("Pmem Storage Handler [ " + this.getClass().getName() + " ] initialized on space: " + blobStoreConfig.getSpaceName()
                + ", memory threshold = " + getMemoryPool().getThreshold() + "B, file = " + ((PmemMemoryPool) getMemoryPool()).getPmemDataFile());

    }

    @Override
    public AbstractMemoryPool getMemoryPool() {
        return memoryPool;
    }

    @Override
    public Object add(Serializable id, Serializable data, BlobStoreObjectType objectType) {
        // The id must be an IBlobStoreOffHeapInfo and the data a byte[], or a ClassCastException
        // is thrown. The id itself is returned as the position.
        memoryPool.write((IBlobStoreOffHeapInfo) id, (byte[]) data);
        return id;
    }

    @Override
    public Serializable get(Serializable id, Object position, BlobStoreObjectType objectType) {
        // The position argument is ignored; the lookup is keyed only by the off-heap info.
        return memoryPool.get((IBlobStoreOffHeapInfo) id);
    }

    @Override
    public Object replace(Serializable id, Serializable data, Object position, BlobStoreObjectType objectType) {
        memoryPool.update((IBlobStoreOffHeapInfo) id, (byte[]) data);
        // The caller's position is returned unchanged, since the update is keyed by the off-heap
        // info and not by the position.
        return position;
    }

    @Override
    public Serializable remove(Serializable id, Object position, BlobStoreObjectType objectType) {
        memoryPool.delete((IBlobStoreOffHeapInfo) id);
        // The result is null whether or not anything was deleted.
        return null;
    }

    @Override
    public Properties getProperties() {
        Properties props = new Properties();
        props.setProperty("blobstore.pmem.memory", String.valueOf(memoryPool.getThreshold()));
        return props;
    }

    @Override
    public List<BlobStoreBulkOperationResult> executeBulk(
            List<BlobStoreBulkOperationRequest> operations,
            BlobStoreObjectType objectType, boolean transactional) {
        // Index i in each of these four arrays describes operations.get(i), so all four must stay
        // the same length and in request order.
        byte[] operationCodes = new byte[operations.size()];
        long[] positions = new long[operations.size()];
        Object[] dataForOps = new Object[operations.size()];
        short[] types = new short[operations.size()];
        // convertOpTypeToByte throws for an unmatched type before the pool call, so in that case
        // no operation of the bulk runs.
        for (int i = 0; i < operations.size(); i++) {
            BlobStoreBulkOperationRequest operationRequest = operations.get(i);
            operationCodes[i] = convertOpTypeToByte(operationRequest.getOpType());
            positions[i] = operationRequest.getOffHeapInfo().getOffHeapAddress();
            dataForOps[i] = operationRequest.getData();
            types[i] = operationRequest.getOffHeapInfo().getServerTypeDescCode();
        }
        ((PmemMemoryPool) getMemoryPool()).executeBulk(operationCodes, positions, types, dataForOps);
        // Every code from convertOpTypeToByte is 1 to 4, so each request adds exactly one result
        // and the list matches the input order.
        ArrayList<BlobStoreBulkOperationResult> result = new ArrayList<BlobStoreBulkOperationResult>(operations.size());
        for (int i = 0; i < operations.size(); i++) {
            Serializable id = operations.get(i).getId();
            IBlobStoreOffHeapInfo offHeapInfo = operations.get(i).getOffHeapInfo();
            // For an add, the address left in positions[i] is stored into the request's off-heap
            // info. An exception is caught and reported in that request's result, not thrown.
            if (operationCodes[i] == 1) {
                try {
                    offHeapInfo.setOffHeapAddress(positions[i]);
                    result.add(new BlobStoreAddBulkOperationResult(id, offHeapInfo));
                } catch (Exception ex) {
                    result.add(new BlobStoreAddBulkOperationResult(id, ex));
                }
            } else if (operationCodes[i] == 4) {
                try {
                    // For a remove, the address is reset to -1. For example, a REMOVE request maps
                    // to code 4 and ends here.
                    offHeapInfo.setOffHeapAddress(-1);
                    result.add(new BlobStoreRemoveBulkOperationResult(id));
                } catch (Exception ex) {
                    result.add(new BlobStoreRemoveBulkOperationResult(id, ex));
                }
            } else if (operationCodes[i] == 3) {
                try {
                    offHeapInfo.setOffHeapAddress(positions[i]);
                    // For a replace, the request's own position is kept, and the address is
                    // refreshed from positions[i].
                    result.add(new BlobStoreReplaceBulkOperationResult(id, operations.get(i).getPosition(), offHeapInfo));
                } catch (Exception ex) {
                    result.add(new BlobStoreReplaceBulkOperationResult(id, ex));
                }
            } else if (operationCodes[i] == 2) {
                try {
                    // The cast of the payload to Serializable sits inside the try, so a
                    // ClassCastException becomes a failed get result.
                    result.add(new BlobStoreGetBulkOperationResult(id, (Serializable) dataForOps[i], operations.get(i).getPosition(), offHeapInfo));
                } catch (Exception ex) {
                    result.add(new BlobStoreGetBulkOperationResult(id, ex));
                }
            }
        }

        return result;
    }

    /**
     * Delegates closing to the pool through the same cast used in initialize.
     */
    public void close() {
        ((PmemMemoryPool) memoryPool).close();
    }

    // Op codes: 1 = add, 2 = get, 3 = replace, 4 = remove
    private byte convertOpTypeToByte(BlobStoreBulkOperationType opType) {

        // The order of the checks does not matter, but each returned code must match the value
        // tested in executeBulk. For example, REPLACE gives 3, so its address is updated.
        if (opType.equals(BlobStoreBulkOperationType.ADD))
            return 1;
        else if (opType.equals(BlobStoreBulkOperationType.GET))
            return 2;
        else if (opType.equals(BlobStoreBulkOperationType.REMOVE))
            return 4;
        else if (opType.equals(BlobStoreBulkOperationType.REPLACE))
            return 3;
        else
            throw new UnsupportedOperationException("opType " + opType + " did not match ADD/GET/REPLACE/DELETE");
    }

}
