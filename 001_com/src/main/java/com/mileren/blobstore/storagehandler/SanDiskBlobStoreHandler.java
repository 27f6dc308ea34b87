/*
 * Stores and fetches byte-array blobs by key through an FDFManager, spreading data objects over
 * ten containers by id hash and keeping METADATA objects on container number 0. Setters are called
 * before initialize, which merges their values with the caller's properties, checks the
 * replication consistency setting, loads error-code text, creates the bulk thread pool and obtains
 * the manager. Single add, get, replace and remove calls go straight to the manager. A bulk call
 * groups requests per container and seeds a shared map with a placeholder result for each request.
 * Each container batch then runs either in order inside one transaction or as parallel pool tasks,
 * its results replace the placeholders, and they are returned in request order.
 */
package com.mileren.blobstore.storagehandler;

import com.mileren.blobstore.config.DurabilityLevel;
import com.mileren.blobstore.config.WriteMode;
import com.mileren.datasource.DataIterator;
import com.mileren.server.blobstore.BlobStoreAddBulkOperationResult;
import com.mileren.server.blobstore.BlobStoreBulkOperationRequest;
import com.mileren.server.blobstore.BlobStoreBulkOperationResult;
import com.mileren.server.blobstore.BlobStoreBulkOperationType;
import com.mileren.server.blobstore.BlobStoreException;
import com.mileren.server.blobstore.BlobStoreGetBulkOperationResult;
import com.mileren.server.blobstore.BlobStoreObjectType;
import com.mileren.server.blobstore.BlobStoreRemoveBulkOperationResult;
import com.mileren.server.blobstore.BlobStoreReplaceBulkOperationResult;
import com.mileren.server.blobstore.BlobStoreStorageHandler;
import com.valtalix.fdf.FDFClient;
import com.valtalix.fdf.FDFTransaction;
import com.valtalix.fdf.exception.FDFContainerException;
import com.valtalix.fdf.type.FDFObjectOp;
import com.valtalix.fdf.type.FDFObjectOpType;

import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

/**
 * BlobStore Storage Handler representation of SanDisk ZetaScale.
 */
public class SanDiskBlobStoreHandler extends BlobStoreStorageHandler {

    private static final Logger logger = Logger.getLogger("com.mileren.blobstore.storagehandler");
    /**
     * Assigned only in initialize; every data call, close and each bulk task goes through it, so
     * none of them work before initialize has run.
     */
    private volatile FDFManager fdfManager = null;
    /**
     * Static, so shared by all handler instances and replaced by each initialize; maps a return
     * code, as a string, to the text used in exception messages.
     */
    private static Properties fdfErrors;
    /**
     * Fixes both the modulus in getContainerNumberFromId and the size of the per-container request
     * lists, so ids map to indexes 0 to 9.
     */
    private final int blobStoreNumberOfDataContainers = 10;

    // User configuration
    private String blobStoreVolumeDir;
    private String blobStoreDevices;
    private Integer blobStoreCapacityGB;
    /**
     * Holds bytes, not megabytes: the setter multiplies by 1024 * 1024 and getProperties divides
     * back, so 512 is stored as 536870912.
     */
    private Long blobStoreCacheSizeMB;
    private Boolean blobStoreEnableAdmin;
    private Integer blobStoreStatsInterval;
    private String blobStoreLogFlushDir;
    private DurabilityLevel blobStoreDurabilityLevel;
    private WriteMode blobStoreWriteMode;
    private String blobStoreDevicesMappingDir;
    /**
     * Not copied into the properties; it is handed to FDFManager.getInstance on its own.
     */
    private boolean blobStoreCentralStorage;
    // additional user configuration properties
    private Properties nonCommonProperties;

    /**
     * Setter-derived values overlaid by the properties given to initialize; getProperties returns
     * a converted copy of it.
     */
    private Properties properties;
    /**
     * When true, every bulk result's key is checked against its request id before the result is
     * stored.
     */
    private static boolean compareIds = true;
    /**
     * Placeholder that setOperationsPerContainer stores for every request; conversion overwrites
     * it, and gatherResultsFromOperations rejects any request still holding it.
     */
    private static final BlobStoreBulkOperationResult nullIndicator = new BlobStoreAddBulkOperationResult(null, null);
    /**
     * Pool core and maximum sizes come from these system properties, with 4 and 30 when unset.
     */
    private final int blobStoreBulkMinThreads = Integer.getInteger("com.gs.blobstore.bulkPoolMinThreads", 4);
    private final int blobStoreBulkMaxThreads = Integer.getInteger("com.gs.blobstore.bulkPoolMaxThreads", 30);
    /**
     * Created in initialize and shut down in close; only the non-transactional bulk path submits
     * work to it.
     */
    private ExecutorService bulkThreadPool = null;


    @Override
    public void initialize(String spaceName, Properties properties, boolean warmStart) {

        // The error table is reset before the consistency check, so a failed check still leaves an
        // empty shared table behind.
        fdfErrors = new Properties();
        // Setting the system property to "true" skips the whole consistency check.
        if (!Boolean.parseBoolean(System.getProperty("com.gs.blobstore.disableConsistencyLevelCheck", "false"))) {
            // Requires consistencyLevel as a string and numberOfBackups stored as an Integer
            // object; for example "quorum" with 1 backup throws, while "all" passes for any backup
            // count.
            if (!properties.getProperty("consistencyLevel").equals("all") && (Integer) properties.get("numberOfBackups") >= 1)
                throw new BlobStoreException("consistency-level must configured as all in a clustered space with backup. \n" +
                        "Please add cluster-config.groups.group.repl-policy.sync-replication.consistency-level=all");
        }

        // Colons become dashes, so "space:1" is passed to the manager and logged as "space-1".
        spaceName = spaceName.replace(":" , "-");
        // Read ZetaScale error codes to get more detailed exception - just for convenience
        try {
            // Any failure here, including a resource absent from the classpath (a null stream
            // makes load throw), ends initialize with a BlobStoreException.
            InputStream resourceAsStream = this.getClass().getClassLoader().getResourceAsStream("fdf-errors.properties");
            fdfErrors.load(resourceAsStream);
            resourceAsStream.close();
        } catch (Exception error) {
            throw new BlobStoreException("Failed to load fdf-errors.properties", error);
        }
        // Zero keep-alive time with an unbounded queue; each task submitted by
        // executeNonTransactionalBulk waits here when all threads are busy.
        bulkThreadPool = new ThreadPoolExecutor(blobStoreBulkMinThreads, blobStoreBulkMaxThreads, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());
        // Order matters: setter values go in first, so a key also present in the caller's
        // properties is overwritten by the caller's value.
        this.properties = injectProperties();
        this.properties.putAll(properties);
        logger.info("SanDisk ZetaScale version: " + FDFClient.getVersion());
        // The container count given here must match the one used for hashing ids, since bulk code
        // indexes getDataContainers() with it.
        fdfManager = FDFManager.getInstance(spaceName , this.properties, nonCommonProperties, blobStoreNumberOfDataContainers, warmStart,blobStoreCentralStorage);
        logger.info("BlobStore Storage Handler [ " + this.getClass().getName() + " ] initialized on space: " + spaceName);
    }

    @Override
    public Properties getProperties() {
        // Works on a copy so the conversions below never change the stored properties.
        Properties configProperties = new Properties();
        configProperties.putAll(properties);
        if (configProperties.getProperty("blobStoreCacheSizeMB") != null) {
            // Turns the stored byte count back into megabytes: 536870912 / 1024 / 1024 = 512.
            long cacheSizeInMB = Long.parseLong(configProperties.getProperty("blobStoreCacheSizeMB")) / 1024 / 1024;
            configProperties.setProperty("blobStoreCacheSizeMB", String.valueOf(cacheSizeInMB));
        }
        if (configProperties.getProperty("blobStoreCapacityGB") != null) {
            // Adds a megabyte key next to the gigabyte one, which stays; 100 GB yields
            // blobStoreCapacityMB = 102400.
            int blobStoreCapacityInMB = Integer.parseInt(configProperties.getProperty("blobStoreCapacityGB")) * 1024;
            configProperties.setProperty("blobStoreCapacityMB", String.valueOf(blobStoreCapacityInMB));
        }
        return configProperties;
    }


    @Override
    public Object add(Serializable id, Serializable data, BlobStoreObjectType objectType) {
        // METADATA always lands on container number 0; other types use the id hash, for example an
        // id hashing to 17 uses container 7.
        int containerNumber = objectType == BlobStoreObjectType.METADATA ? 0 : getContainerNumberFromId(id);
        // 1 = add mode
        int ret = fdfManager.write(id.toString().getBytes(), (byte[]) data, 1 , containerNumber , objectType);
        // Any return code other than 1 ends in a BlobStoreException from handleOutputCodes.
        handleOutputCodes(ret, id); //TODO - check if needed and fix print message and check for objectType
        // A fixed -1 is returned as the position; get, replace and remove ignore the position they
        // receive.
        return -1;
    }

    @Override
    public Serializable get(Serializable id, Object position, BlobStoreObjectType objectType) {
        int containerNumber = objectType == BlobStoreObjectType.METADATA ? 0 : getContainerNumberFromId(id);
        byte[] data = fdfManager.read(id.toString().getBytes(), containerNumber , objectType);
        // A stored empty array and a missing key both come back as null, so callers cannot tell
        // them apart.
        if (data != null && data.length > 0) {
            return data;
        } else
            return null;
    }


    @Override
    public Object replace(Serializable id, Serializable data, Object position, BlobStoreObjectType objectType) {
        int containerNumber = objectType == BlobStoreObjectType.METADATA ? 0 : getContainerNumberFromId(id);
        // 2 = replace mode
        int ret = fdfManager.write(id.toString().getBytes(), (byte[]) data, 2 , containerNumber , objectType);
        handleOutputCodes(ret, id);//TODO - check if needed and fix print message and check for objectType
        return -1;
    }

    @Override
    public Serializable remove(Serializable id, Object position, BlobStoreObjectType objectType) {
        int containerNumber = objectType == BlobStoreObjectType.METADATA ? 0 : getContainerNumberFromId(id);
        // The delete result is not checked here and null is always returned, whether or not the
        // key existed.
        fdfManager.delete(id.toString().getBytes() , containerNumber , objectType);
        return null;
    }

    @Override
    public DataIterator<BlobStoreGetBulkOperationResult> iterator(BlobStoreObjectType objectType) {
        // METADATA is walked with FDFContainerIterator, while other types use the manager's own
        // iterator.
        if (objectType.equals(BlobStoreObjectType.METADATA))
            return new FDFContainerIterator(fdfManager, objectType);
        else
            return fdfManager.getIterator(objectType);
    }


    @Override
    public List<BlobStoreBulkOperationResult> executeBulk(List<BlobStoreBulkOperationRequest> operations, BlobStoreObjectType objectType, boolean transactional) {
        // Bulk work covers only the hashed data containers, so METADATA is refused.
        if (objectType.equals(BlobStoreObjectType.METADATA)) {
            throw new UnsupportedOperationException();
        }

        if (!transactional) {
            return executeNonTransactionalBulk(operations);
        }

        List<List<BlobStoreBulkOperationRequest>> containersOps = new ArrayList<List<BlobStoreBulkOperationRequest>>();
        Map<BlobStoreBulkOperationRequest, BlobStoreBulkOperationResult> idRequestsMap = new HashMap<BlobStoreBulkOperationRequest, BlobStoreBulkOperationResult>();
        List<BlobStoreBulkOperationResult> results = new LinkedList<BlobStoreBulkOperationResult>();

        // Pre-filling with nulls lets setOperationsPerContainer use set(index); a null slot means
        // the container got no requests and is skipped.
        for (int i = 0; i < blobStoreNumberOfDataContainers; i++)
            containersOps.add(null);

        // The transaction starts before grouping, so even a duplicate request detected during
        // grouping is handled by the abort below.
        FDFTransaction txn = fdfManager.startTransaction();
        try {
            setOperationsPerContainer(operations, containersOps, idRequestsMap);
            for (int i = 0; i < blobStoreNumberOfDataContainers; i++) {
                if (containersOps.get(i) != null) {
                    List<BlobStoreBulkOperationRequest> containerOps = containersOps.get(i);
                    List<FDFObjectOp> fdfObjectOps = convertToFDFObjectOps(containerOps);
                    // Containers are run one after another in index order on the calling thread,
                    // all under the same transaction.
                    fdfManager.getDataContainers().get(i).bulkOp(fdfObjectOps);
                    // Passing the transaction makes any operation with a non-1 return code abort
                    // and throw at once instead of being recorded as a result.
                    convertToBlobStoreAndPutResults(fdfObjectOps, idRequestsMap, containerOps, txn);
                }
            }
            // Results follow the order of the original request list, not container order.
            gatherResultsFromOperations(operations, idRequestsMap, results);

        } catch (Exception e) {
            // Any failure in grouping, container calls, conversion or gathering aborts the
            // transaction and is rethrown wrapped.
            fdfManager.abortTransaction(txn);
            throw new BlobStoreException(e);
        }
        // Commit is reached only when every container batch and every result check succeeded.
        fdfManager.commitTransaction(txn);
        return results;
    }

    private void gatherResultsFromOperations(List<BlobStoreBulkOperationRequest> operations, Map<BlobStoreBulkOperationRequest, BlobStoreBulkOperationResult> idRequestsMap, List<BlobStoreBulkOperationResult> results) {
        // Each request is looked up by equality, so requests must be distinct keys in the map,
        // which setOperationsPerContainer enforces.
        for (BlobStoreBulkOperationRequest request : operations) {
            BlobStoreBulkOperationResult res = idRequestsMap.get(request);
            // A request whose placeholder was never replaced has no ZetaScale result.
            if (nullIndicator.equals(res)) {
                throw new BlobStoreException("Inconsistent results returned from ZetaScale. object id [ " + request.getId() + " ]");
            }
            results.add(res);
        }
    }

    private List<BlobStoreBulkOperationResult> executeNonTransactionalBulk(List<BlobStoreBulkOperationRequest> operations) {
        List<List<BlobStoreBulkOperationRequest>> containersOps = new ArrayList<List<BlobStoreBulkOperationRequest>>();
        // A concurrent map because pool tasks for different containers write their results at the
        // same time.
        Map<BlobStoreBulkOperationRequest, BlobStoreBulkOperationResult> idRequestsMap = new ConcurrentHashMap<BlobStoreBulkOperationRequest, BlobStoreBulkOperationResult>();
        List<BlobStoreBulkOperationResult> results = new LinkedList<BlobStoreBulkOperationResult>();

        for (int i = 0; i < blobStoreNumberOfDataContainers; i++)
            containersOps.add(null);

        try {
            setOperationsPerContainer(operations, containersOps, idRequestsMap);
            List<Future<?>> futures = new ArrayList<Future<?>>();
            for (int i = 0; i < blobStoreNumberOfDataContainers; i++) {
                if (containersOps.get(i) != null) {
                    List<BlobStoreBulkOperationRequest> containerOps = containersOps.get(i);
                    // One task per container that has requests, so different containers are
                    // processed in parallel while each container's batch stays in one task.
                    futures.add(bulkThreadPool.submit(new BlobStoreContainerBulkOperationTask(fdfManager, containerOps, idRequestsMap, i)));
                }
            }

            // Waits on tasks in container order; the first failing one, surfacing as an exception
            // from get, is rethrown wrapped, and the others are not cancelled.
            for (Future<?> future : futures) {
                try {
                    future.get();
                } catch (Exception e) {
                    throw new BlobStoreException(e);
                }
            }
            // Without a transaction, failed operations were stored as results carrying an
            // exception, so only missing results or id mismatches throw here.
            gatherResultsFromOperations(operations, idRequestsMap, results);
            return results;

        } catch (Exception e) {
            throw new BlobStoreException(e);
        }
    }

    private void setOperationsPerContainer(List<BlobStoreBulkOperationRequest> operations, List<List<BlobStoreBulkOperationRequest>> containersOps, Map<BlobStoreBulkOperationRequest, BlobStoreBulkOperationResult> idRequestsMap) {
        // Keeps the relative order of requests within each container list, which the conversion
        // step depends on to pair results with requests by position.
        for (int i = 0; i < operations.size(); i++) {
            // For example, an id whose hashCode is -23 gives -23 % 10 = -3, and the absolute value
            // puts it in container 3.
            int containerIndex = getContainerNumberFromId(operations.get(i).getId());
            if (containersOps.get(containerIndex) == null) {
                containersOps.set(containerIndex, new LinkedList<BlobStoreBulkOperationRequest>());
            }

            containersOps.get(containerIndex).add(operations.get(i));

            // put returns the earlier value for an equal request, so a duplicate in the list
            // throws instead of sharing one result slot.
            BlobStoreBulkOperationResult res = idRequestsMap.put(operations.get(i), nullIndicator);
            if (res != null) {
                throw new BlobStoreException("Internal SanDiskBlobStoreHandler error");
            }
        }
    }


    @Override
    public void close() {
        if (bulkThreadPool != null) {
            // shutdown stops new submissions and lets queued tasks finish; it does not wait for
            // them.
            bulkThreadPool.shutdown();
        }
        if (fdfManager != null) {
            fdfManager.shutdown();
            logger.finest("ZetaScale Manager is shutdown");
        }
    }

    /**
     * Position i of fdfObjectOps must describe position i of containerOps; convertToFDFObjectOps
     * keeps this by appending one operation per request, in order, for the four handled types.
     */
    private void convertToBlobStoreAndPutResults(List<FDFObjectOp> fdfObjectOps, Map<BlobStoreBulkOperationRequest, BlobStoreBulkOperationResult> opsIdsMap, List<BlobStoreBulkOperationRequest> containerOps, FDFTransaction transaction) {
        int i = 0;
        for (FDFObjectOp fdfObjectOp : fdfObjectOps) {
            BlobStoreException exception = null;
            // Types are matched by ordinal, which relies on ADD, REMOVE, REPLACE and GET sharing
            // the same ordinals in FDFObjectOpType and BlobStoreBulkOperationType.
            if (fdfObjectOp.getOptType().ordinal() == BlobStoreBulkOperationType.ADD.ordinal()) {
                // A return code of 1 is taken as success; otherwise, inside a transaction the
                // transaction is aborted and the error thrown, and without one the error is kept
                // in the result.
                if (fdfObjectOp.getRetCode() != 1) {
                    exception = new BlobStoreException("ADD Operation failed, error: " + fdfErrors.getProperty(String.valueOf(fdfObjectOp.getRetCode())));
                    if (transaction != null) {
                        fdfManager.abortTransaction(transaction);
                        throw exception;
                    }
                }
                // The result key is decoded with the platform charset and must equal the request
                // id's toString, or the whole call fails.
                String reqId = containerOps.get(i).getId().toString();
                if (compareIds) {
                    String fdfResId = new String(fdfObjectOp.getKey());
                    if (!reqId.equals(fdfResId))
                        throw new BlobStoreException("The BlobStore request Id is not mach to ZetaScale response Id");
                }
                // Overwrites the placeholder stored by setOperationsPerContainer for this exact
                // request.
                opsIdsMap.put(containerOps.get(i), new BlobStoreAddBulkOperationResult(reqId, exception));
            } else if (fdfObjectOp.getOptType().ordinal() == BlobStoreBulkOperationType.REMOVE.ordinal()) {
                // Same rule as ADD: code 1 is success, and failures abort and throw only when a
                // transaction is present.
                if (fdfObjectOp.getRetCode() != 1) {
                    exception = new BlobStoreException("REMOVE Operation failed, error: " + fdfErrors.getProperty(String.valueOf(fdfObjectOp.getRetCode())));
                    if (transaction != null) {
                        fdfManager.abortTransaction(transaction);
                        throw exception;
                    }
                }
                String reqId = containerOps.get(i).getId().toString();
                if (compareIds) {
                    String fdfResId = new String(fdfObjectOp.getKey());
                    if (!reqId.equals(fdfResId))
                        throw new BlobStoreException("The BlobStore request Id is not mach to ZetaScale response Id");
                }
                opsIdsMap.put(containerOps.get(i), new BlobStoreRemoveBulkOperationResult(reqId, exception));
            } else if (fdfObjectOp.getOptType().ordinal() == BlobStoreBulkOperationType.REPLACE.ordinal()) {
                // Same rule as ADD: code 1 is success, and failures abort and throw only when a
                // transaction is present.
                if (fdfObjectOp.getRetCode() != 1) {
                    exception = new BlobStoreException("REPLACE Operation failed, error: " + fdfErrors.getProperty(String.valueOf(fdfObjectOp.getRetCode())));
                    if (transaction != null) {
                        fdfManager.abortTransaction(transaction);
                        throw exception;
                    }
                }
                String reqId = containerOps.get(i).getId().toString();
                if (compareIds) {
                    String fdfResId = new String(fdfObjectOp.getKey());
                    if (!reqId.equals(fdfResId))
                        throw new BlobStoreException("The BlobStore request Id is not mach to ZetaScale response Id");
                }
                opsIdsMap.put(containerOps.get(i), new BlobStoreReplaceBulkOperationResult(reqId, exception));
            } else if (fdfObjectOp.getOptType().ordinal() == BlobStoreBulkOperationType.GET.ordinal()) {
                // Same rule as ADD; a failed GET outside a transaction yields a result with the
                // exception and no data.
                if (fdfObjectOp.getRetCode() != 1) {
                    exception = new BlobStoreException("GET Operation failed, error: " + fdfErrors.getProperty(String.valueOf(fdfObjectOp.getRetCode())));
                    if (transaction != null) {
                        fdfManager.abortTransaction(transaction);
                        throw exception;
                    }
                }
                String reqId = containerOps.get(i).getId().toString();
                if (compareIds) {
                    String fdfResId = new String(fdfObjectOp.getKey());
                    if (!reqId.equals(fdfResId))
                        throw new BlobStoreException("The BlobStore request Id is not mach to ZetaScale response Id");
                }
                // A successful GET carries the bytes read back for the key; a failed one carries
                // only the exception.
                opsIdsMap.put(containerOps.get(i), exception != null ? new BlobStoreGetBulkOperationResult(reqId, exception) : new BlobStoreGetBulkOperationResult(reqId, fdfObjectOp.getData(), null, null));
            }
            i++;
        }
    }

    /**
     * Produces exactly one operation per request of the four handled types, in the same order as
     * the input list.
     */
    private List<FDFObjectOp> convertToFDFObjectOps(List<BlobStoreBulkOperationRequest> containerOps) {
        int containerOpsSize = containerOps.size();
        List<FDFObjectOp> fdfOps = new ArrayList<FDFObjectOp>();
        for (int i = 0; i < containerOpsSize; i++) {
            if (containerOps.get(i).getOpType().equals(BlobStoreBulkOperationType.ADD)) {
                // ADD and REPLACE send the key and the request data cast to a byte array, while
                // REMOVE and GET send only the key.
                fdfOps.add(new FDFObjectOp(convertToFDFObjectOpType(containerOps.get(i).getOpType()), containerOps.get(i).getId().toString().getBytes(), (byte[]) containerOps.get(i).getData()));
            } else if (containerOps.get(i).getOpType().equals(BlobStoreBulkOperationType.REMOVE)) {
                fdfOps.add(new FDFObjectOp(convertToFDFObjectOpType(containerOps.get(i).getOpType()), containerOps.get(i).getId().toString().getBytes()));
            } else if (containerOps.get(i).getOpType().equals(BlobStoreBulkOperationType.REPLACE)) {
                fdfOps.add(new FDFObjectOp(convertToFDFObjectOpType(containerOps.get(i).getOpType()), containerOps.get(i).getId().toString().getBytes(), (byte[]) containerOps.get(i).getData()));
            } else if (containerOps.get(i).getOpType().equals(BlobStoreBulkOperationType.GET)) {
                fdfOps.add(new FDFObjectOp(convertToFDFObjectOpType(containerOps.get(i).getOpType()), containerOps.get(i).getId().toString().getBytes()));
            }
        }
        return fdfOps;
    }

    /**
     * Maps by name; any other type yields null.
     */
    private FDFObjectOpType convertToFDFObjectOpType(BlobStoreBulkOperationType blobStoreBulkOperationType) {
        if (blobStoreBulkOperationType.equals(BlobStoreBulkOperationType.ADD)) {
            return FDFObjectOpType.ADD;
        } else if (blobStoreBulkOperationType.equals(BlobStoreBulkOperationType.REMOVE)) {
            return FDFObjectOpType.REMOVE;
        } else if (blobStoreBulkOperationType.equals(BlobStoreBulkOperationType.REPLACE)) {
            return FDFObjectOpType.REPLACE;
        } else if (blobStoreBulkOperationType.equals(BlobStoreBulkOperationType.GET)) {
            return FDFObjectOpType.GET;
        }
        return null;
    }

    private int getContainerNumberFromId(Serializable id) {
        // Result is always 0 to 9: the remainder lies in -9 to 9 before Math.abs, so 17 gives 7
        // and -23 gives 3.
        return Math.abs(id.hashCode() % blobStoreNumberOfDataContainers);
    }

    private void handleOutputCodes(int code, Serializable id) {
        // Code 1 is the only code accepted without an exception.
        if (code == 1) {
            return;
        }
        // Each code picks its own message; the text prefix comes from fdfErrors and reads "null"
        // when the code is not listed there.
        if (code == 2) {
            throw new BlobStoreException(fdfErrors.getProperty(String.valueOf(code)) + " ZetaScale FAILURE.");
        } else if (code == 8) {
            throw new BlobStoreException(fdfErrors.getProperty(String.valueOf(code)) + " container [ " + "TODO:fix this exception msg" + "] does not exist.");
        } else if (code == 12) {
            throw new BlobStoreException(fdfErrors.getProperty(String.valueOf(code)) + " object with key [ " + id + " ] does not exist.");
        } else if (code == 13) {
            throw new BlobStoreException(fdfErrors.getProperty(String.valueOf(code)) + " object with key [ " + id + " ] already exist.");
        } else {
            throw new BlobStoreException(fdfErrors.getProperty(String.valueOf(code)) + " ZetaScale ERROR - object key [ " + id + " ].");
        }
    }

    // User configuration
    public void setBlobStoreVolumeDir(String blobStoreVolumeDir) {
        this.blobStoreVolumeDir = blobStoreVolumeDir;
    }

    public void setBlobStoreDevices(String blobStoreDevices) {
        this.blobStoreDevices = blobStoreDevices;
    }

    public void setBlobStoreCapacityGB(Integer blobStoreCapacityGB) {
        this.blobStoreCapacityGB = blobStoreCapacityGB;
    }

    public void setBlobStoreCacheSizeMB(Integer blobStoreCacheSizeMB) {
        // Converts megabytes to bytes with long arithmetic, so 4096 becomes 4294967296 without int
        // overflow; a null argument fails on unboxing.
        this.blobStoreCacheSizeMB  = blobStoreCacheSizeMB * 1024L * 1024;
    }

    public void setBlobStoreEnableAdmin(Boolean blobStoreEnableAdmin) {
        this.blobStoreEnableAdmin = blobStoreEnableAdmin;
    }

    public void setBlobStoreStatsInterval(Integer blobStoreStatsInterval) {
        this.blobStoreStatsInterval = blobStoreStatsInterval;
    }

    public void setBlobStoreDurabilityLevel(DurabilityLevel blobStoreDurabilityLevel) {
        this.blobStoreDurabilityLevel = blobStoreDurabilityLevel;
    }

    public void setNonCommonProperties(Properties nonCommonProperties) {
        this.nonCommonProperties = nonCommonProperties;
    }

    public void setGetBlobStoreLogFlushDir(String blobStoreLogFlushDir) {
        this.blobStoreLogFlushDir = blobStoreLogFlushDir;
    }

    public void setBlobStoreWriteMode(WriteMode blobStoreWriteMode) {
        this.blobStoreWriteMode = blobStoreWriteMode;
    }

    public void setBlobStoreDevicesMappingDir(String blobStoreDevicesMappingDir) {
        this.blobStoreDevicesMappingDir = blobStoreDevicesMappingDir;
    }

    public void setBlobStoreCentralStorage(boolean blobStoreCentralStorage) {
        this.blobStoreCentralStorage = blobStoreCentralStorage;
    }

    /**
     * Builds properties only from setter fields that are non-null; enums are stored by name and
     * the cache size in bytes, while blobStoreCentralStorage and nonCommonProperties are left out.
     */
    private Properties injectProperties() {
        Properties properties = new Properties();

        if (blobStoreDevices != null)
            properties.setProperty("blobStoreDevices", blobStoreDevices);

        if (blobStoreVolumeDir != null)
            properties.setProperty("blobStoreVolumeDir", blobStoreVolumeDir);

        if (blobStoreCapacityGB != null)
            properties.setProperty("blobStoreCapacityGB", String.valueOf(blobStoreCapacityGB));

        if (blobStoreCacheSizeMB != null)
            properties.setProperty("blobStoreCacheSizeMB", String.valueOf(blobStoreCacheSizeMB));

        if (blobStoreEnableAdmin != null)
            properties.setProperty("blobStoreEnableAdmin", String.valueOf(blobStoreEnableAdmin));

        if (blobStoreStatsInterval != null)
            properties.setProperty("blobStoreStatsInterval", String.valueOf(blobStoreStatsInterval));

        if (blobStoreLogFlushDir != null)
            properties.setProperty("blobStoreLogFlushDir", blobStoreLogFlushDir);

        if (blobStoreDurabilityLevel != null)
            properties.setProperty("blobStoreDurabilityLevel", blobStoreDurabilityLevel.name());

        if (blobStoreWriteMode != null)
            properties.setProperty("blobStoreWriteMode", blobStoreWriteMode.name());

        if (blobStoreDevicesMappingDir != null)
            properties.setProperty("blobStoreDevicesMappingDir", blobStoreDevicesMappingDir);

        return properties;
    }

    /**
     * Non-static inner class so run can call the outer conversion methods; one instance handles
     * one container's batch.
     */
    private class BlobStoreContainerBulkOperationTask implements Runnable {

        private final FDFManager fdfManager;
        private final List<BlobStoreBulkOperationRequest> containerOps;
        private final int containerIndex;
        private final Map<BlobStoreBulkOperationRequest, BlobStoreBulkOperationResult> idRequestsMap;

        public BlobStoreContainerBulkOperationTask(FDFManager fdfManager, List<BlobStoreBulkOperationRequest> containerOps, Map<BlobStoreBulkOperationRequest, BlobStoreBulkOperationResult> idRequestsMap, int containerIndex) {
            this.fdfManager = fdfManager;
            this.containerOps = containerOps;
            this.containerIndex = containerIndex;
            this.idRequestsMap = idRequestsMap;
        }


        @Override
        public void run() {
            // Renames the pool thread on every run, using the thread's own id.
            Thread.currentThread().setName("GS-Execute Bulk Pool#" + Thread.currentThread().getId());
            List<FDFObjectOp> fdfObjectOps = convertToFDFObjectOps(containerOps);
            try {
                // A container failure is wrapped and reaches the caller through Future.get in
                // executeNonTransactionalBulk.
                fdfManager.getDataContainers().get(containerIndex).bulkOp(fdfObjectOps);
            } catch (FDFContainerException e) {
                throw new BlobStoreException(e);
            }
            // A null transaction makes failed operations become per-request results instead of
            // aborting the batch.
            convertToBlobStoreAndPutResults(fdfObjectOps, idRequestsMap, containerOps, null);
        }
    }
}
