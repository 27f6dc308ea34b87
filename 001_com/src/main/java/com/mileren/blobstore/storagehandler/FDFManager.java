/*
 * Wraps one process-wide FDF client and its containers for the blob store. getInstance stores the
 * configuration in static fields and then triggers the private constructor, which claims a device,
 * configures and starts the client, and opens or creates the data and metadata containers. Reads,
 * writes, deletes and enumerators are routed by object type: DATA goes to one of the indexed data
 * containers, and every other type goes to the single metadata container. Transactions and
 * shutdown pass through to the client, and FDF exceptions are rethrown as BlobStoreException.
 */
package com.mileren.blobstore.storagehandler;

import com.mileren.blobstore.utils.DeviceController;
import com.mileren.blobstore.utils.FreeDevice;
import com.mileren.blobstore.utils.Utils;
import com.mileren.server.blobstore.BlobStoreException;
import com.mileren.server.blobstore.BlobStoreObjectType;
import com.j_spaces.kernel.Environment;
import com.valtalix.fdf.FDFClient;
import com.valtalix.fdf.FDFContainer;
import com.valtalix.fdf.FDFTransaction;
import com.valtalix.fdf.exception.FDFContainerException;
import com.valtalix.fdf.exception.FDFException;
import com.valtalix.fdf.type.ContainerProperty;
import com.valtalix.fdf.type.DurabilityLevel;
import com.valtalix.fdf.type.FDFObjectOp;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Scanner;
import java.util.logging.Logger;

public class FDFManager {

    private final static Logger logger = Logger.getLogger("com.mileren.blobstore.storagehandler");

    /**
     * Batch size handed to every container iterator created here.
     */
    private static final int ITER_BATCH_SIZE = 1000;
    /**
     * Filled once by the constructor, with one container per index from 0 to
     * numberOfDataContainers - 1; the index arguments of read, write, delete and
     * createFDFDataEnumerator select from this list.
     */
    private List<FDFContainer> dataContainers;
    private FDFContainer gsMetadataContainer;

    /**
     * The static fields below are set by getInstance before the singleton is constructed, because
     * the constructor reads them instead of taking parameters.
     */
    private static FDFClient client;
    private static String spaceName;

    private static Properties properties;
    private static Properties nonCommonProperties;

    private static DeviceController deviceController;
    private static int numberOfDataContainers;

    /**
     * Cleared by getDeviceName when the chosen device was not used before by this space; the
     * result then decides FDF_REFORMAT and whether the volume is wiped.
     */
    private static boolean warmStart;
    /**
     * Set before any other work in getInstance, so a second call in the same JVM throws even when
     * the first attempt failed.
     */
    private static volatile boolean initialized = false;


    /**
     * The static initializer of this holder runs the constructor on first access, and that access
     * happens only inside getInstance after the static configuration is stored.
     */
    static class SingletonHolder {
        static FDFManager instance = new FDFManager();
    }

    /**
     * props must hold Integer values under numberOfPartitions and numberOfBackups, since they are
     * cast directly; a missing key fails the unboxing.
     */
    public static synchronized FDFManager getInstance(String space, Properties props, Properties nonCommonProps, int containersCount, boolean warmStartFlag, boolean isCentralStorage){
        if(initialized) throw new BlobStoreException("BlobStore Handler already initialized in this jvm. 2 FDF managers can not start in the same jvm");
        initialized = true;
        spaceName = space;
        properties = props;
        nonCommonProperties = nonCommonProps;
        int numberOfPartitions = (int) props.get("numberOfPartitions");
        int numberOfBackups = (int) props.get("numberOfBackups");
        deviceController = new DeviceController(properties.getProperty("blobStoreDevicesMappingDir"), numberOfPartitions, numberOfBackups, isCentralStorage);
        numberOfDataContainers = containersCount;
        warmStart = warmStartFlag;
        // Touching the holder here is what constructs the manager, so every static assignment
        // above has to come first.
        return SingletonHolder.instance;
    }

    private FDFManager(){
        try {
            String xapHome = Environment.getHomeDirectory();
            String blobStoreVolumeDir = properties.getProperty("blobStoreVolumeDir");
            String blobStoreDevices = properties.getProperty("blobStoreDevices");
            // Runs first because it can clear warmStart, and both alignProperties and the cleanup
            // branch below read that flag.
            String deviceName = getDeviceName(blobStoreDevices, spaceName);

            client = FDFClient.getInstance();
            client.setProperty("FDF_LOG_FILE", xapHome + File.separator + "logs" + File.separator + "blobstore-" + spaceName + ".log");
            client.setProperty("FDF_LOG_FLUSH_DIR", blobStoreVolumeDir);

            client.setProperty("NODE[0].SHMEM.BASEDIR", blobStoreVolumeDir);

            //loading blobstore properties
            Properties props = alignProperties(properties);
            // Translated settings are applied after the fixed ones, so a blobStoreLogFlushDir
            // entry replaces the FDF_LOG_FLUSH_DIR set above, and the raw properties applied next
            // can override both.
            for(String key : props.stringPropertyNames()){
                client.setProperty(key, props.getProperty(key));
            }
            //loading fdf properties
            if (nonCommonProperties != null && nonCommonProperties.size() > 0) {
                for (String key : nonCommonProperties.stringPropertyNames()) {
                    client.setProperty(key, nonCommonProperties.getProperty(key));
                }
            }
            // Checks the translated set, so a stats file is configured only when
            // blobStoreStatsInterval was given.
            if(props.getProperty("FDF_STATS_DUMP_INTERVAL") != null){
                client.setProperty("FDF_STATS_FILE", xapHome + File.separator + "logs" + File.separator + "blobstore-statistics-" + spaceName + ".log");
            }

            // A license file in the installation's blobstore library folder takes precedence;
            // otherwise the path comes from a system property, and with neither the initialization
            // fails.
            File licenseFile = new File(Environment.getHomeDirectory()+File.separator+"lib"+File.separator+"platform"+File.separator+"blobstore"+File.separator+"fdf-license.txt");

            if (licenseFile.exists()) {
                client.setProperty("FDF_LICENSE_PATH", licenseFile.getAbsolutePath());
                // Any exception while reading the license file is caught below and becomes an
                // initialization failure.
                printLicenseValidationPeriod(licenseFile);
            } else {
                String licensePath = System.getProperty("com.gs.blobstore.license.path");
                if (licensePath == null){
                    String missingLocation = "No License file was found in / \n - Please contact http://www.vendor.example/supportcenter";
                    throw new BlobStoreException(missingLocation);
                }
                client.setProperty("FDF_LICENSE_PATH", licensePath);
                printLicenseValidationPeriod(new File(licensePath));
            }

            //set volume file name as spacename
            client.setProperty("FDF_FLASH_FILENAME", blobStoreVolumeDir + File.separator + spaceName);
            // On a cold start the volume directory is wiped and recreated, and the claimed device
            // is linked in under the space name, which is the FDF_FLASH_FILENAME path set just
            // above.
            if(!warmStart){
                //cleanup data device
                Utils.runCommand("rm -rf " + blobStoreVolumeDir, new File("."));
                Utils.runCommand("mkdir -p " + blobStoreVolumeDir, new File("."));
                Utils.runCommand("rm -f " + blobStoreVolumeDir + "/" + spaceName, new File("."));
                Utils.runCommand("ln -s " + deviceName + " " + blobStoreVolumeDir + File.separator + spaceName, new File("."));
            }
            // Must run after every setProperty call above.
            client.init(null);
        }
        catch (Throwable t){
            //init failed
            if(!deviceController.remove(spaceName)){
                logger.severe("Failed to remove " + spaceName + "from devices file " + deviceController.getFullDevicesFileName());
            }
            // The device claim made by getDeviceName is released just above before rethrowing; a
            // failed release is only logged.
            throw new BlobStoreException("ZetaScale Manager initialization failed.", t);
        }
        // Containers are opened only after client.init succeeds; a failure here is outside the
        // try, so it does not release the device claim.
        dataContainers = createDataGSFDFContainers(spaceName, BlobStoreObjectType.DATA, numberOfDataContainers);
        gsMetadataContainer = createGSFDFContainer(spaceName, BlobStoreObjectType.METADATA, 0);
    }

    /**
     * Tries to open the named container and creates it only if opening throws, as persistent,
     * non-evicting, single-shard, size 0, with the configured durability and write mode; the
     * properties are built even when the open succeeds.
     */
    public synchronized FDFContainer createFDFContainerIfNecessary(String containerName) {
        FDFContainer container;
        ContainerProperty cp = new ContainerProperty();
        cp.setSize(0L);
        cp.setEvicting(false);
        cp.setPersistent(true);
        cp.setDurabilityLevel(getDurabilityLevel(properties));
        cp.setShardNumber(1);
        cp.setWritethru(getWriteMode(properties));

        try {
            container = FDFContainer.openContainer(containerName, 4);
        } catch (FDFContainerException e) {
            try {
                container = new FDFContainer(containerName, cp);
            } catch (FDFContainerException e1) {
                throw new BlobStoreException("Failed to Open or Create ZetaScale Container.", e1);
            }
        }
        return container;
    }

    public synchronized FDFContainer createGSFDFContainer(String spaceName, BlobStoreObjectType objectType, int containerIndex) {
        // For example, space mySpace with type DATA and index 2 gives mySpace_gs_DATA2; the
        // constructor opens the metadata container at index 0.
        String containerName = spaceName + "_gs_" + objectType.name() + containerIndex;
        return createFDFContainerIfNecessary(containerName);
    }

    /**
     * Containers are added in index order, so list position i matches the containerIndex i used by
     * read and write; a count of 0 gives an empty list.
     */
    public synchronized List<FDFContainer> createDataGSFDFContainers(String spaceName, BlobStoreObjectType objectType, int containersNumber) {
        List<FDFContainer> containers = new ArrayList<FDFContainer>();
        for (int i = 0; i < containersNumber; i++) {
            containers.add(createGSFDFContainer(spaceName, objectType, i));
        }
        return containers;
    }

    /**
     * One segment per data container, using the count given to getInstance; objectType is passed
     * on to each segment's iterator.
     */
    public FDFParallelDataContainerIterator getIterator(BlobStoreObjectType objectType) {
        return new FDFParallelDataContainerIterator(this, numberOfDataContainers, objectType);

    }

    /**
     * An index outside the list throws IndexOutOfBoundsException, not BlobStoreException.
     */
    public Iterator<FDFObjectOp> createFDFDataEnumerator(int containerIndex) {
        try {
            return dataContainers.get(containerIndex).iterator(ITER_BATCH_SIZE);
        } catch (FDFContainerException e) {
            throw new BlobStoreException(e);
        }
    }

    public Iterator<FDFObjectOp> createFDFMetaDataEnumerator() {
        try {
            return gsMetadataContainer.iterator(ITER_BATCH_SIZE);
        } catch (FDFContainerException e) {
            throw new BlobStoreException(e);
        }
    }

    /**
     * Creates and starts the transaction; callers finish it with commitTransaction or
     * abortTransaction.
     */
    public FDFTransaction startTransaction() {

        FDFTransaction transaction = client.newTransaction();
        try {
            transaction.start();
        } catch (FDFException e) {
            throw new BlobStoreException(e);
        }
        return transaction;
    }

    public void commitTransaction(FDFTransaction transaction) {
        try {
            transaction.commit();
        } catch (FDFException e) {
            throw new BlobStoreException(e);
        }
    }

    public void abortTransaction(FDFTransaction transaction) {
        try {
            transaction.rollback();
        } catch (FDFException e) {
            throw new BlobStoreException(e);
        }
    }

    /**
     * Same routing as the five-argument write, but with write mode 0 and the container's result
     * discarded.
     */
    public void write(byte[] key, byte[] data, int containerIndex, BlobStoreObjectType objectType) {
        int writeMode = 0;
        try {
            // Any type other than DATA, null included, goes to the metadata container, and the
            // index is ignored.
            if (BlobStoreObjectType.DATA.equals(objectType))
                dataContainers.get(containerIndex).write(key, data, writeMode);
            else
                gsMetadataContainer.write(key, data, writeMode);
        } catch (FDFContainerException e) {
            throw new BlobStoreException(e);
        }
    }

    /**
     * Returns whatever the container's write returns for the given mode.
     */
    public int write(byte[] key, byte[] data, int writeMode, int containerIndex, BlobStoreObjectType objectType) {
        try {
            if (BlobStoreObjectType.DATA.equals(objectType)) {
                return dataContainers.get(containerIndex).write(key, data, writeMode);
            } else {
                return gsMetadataContainer.write(key, data, writeMode);
            }
        } catch (FDFContainerException e) {
            throw new BlobStoreException(e);
        }
    }

    public byte[] read(byte[] key, int containerIndex, BlobStoreObjectType objectType) {
        try {
            if (BlobStoreObjectType.DATA.equals(objectType)) {
                return dataContainers.get(containerIndex).read(key);
            } else {
                return gsMetadataContainer.read(key);
            }
        } catch (FDFContainerException e) {
            throw new BlobStoreException(e);
        }
    }

    public void delete(byte[] key, int containerIndex, BlobStoreObjectType objectType) {
        try {
            // Here equals is called on objectType itself, so a null type throws
            // NullPointerException rather than reaching the metadata container.
            if (objectType.equals(BlobStoreObjectType.DATA)) {
                dataContainers.get(containerIndex).delete(key);
            } else {
                gsMetadataContainer.delete(key);
            }
        } catch (FDFContainerException e) {
            throw new BlobStoreException(e);
        }
    }

    /**
     * The finest-level log line is written whether or not the client shutdown throws.
     */
    public void shutdown() {
        try{
            client.shutdown();
        } catch (FDFException e) {
            throw new BlobStoreException(e);
        }
        finally {
            logger.finest("FDF shutdown");
        }
    }

    /**
     * Translates blob store keys into FDF keys; for example, blobStoreCapacityGB=200 becomes
     * FDF_FLASH_SIZE=200, and unknown keys are dropped. FDF_REFORMAT is 0 on a warm start and 1
     * otherwise, and admin defaults to 0.
     */
    private Properties alignProperties(Properties props){
        Properties fdfProperties = new Properties();
        fdfProperties.setProperty("FDF_ADMIN_ENABLED", "0");
        if(warmStart) {
            fdfProperties.setProperty("FDF_REFORMAT", "0");
        }
        else{
            fdfProperties.setProperty("FDF_REFORMAT", "1");
        }
        for(String key : props.stringPropertyNames()){
            if(key.equals("blobStoreCapacityGB")) fdfProperties.setProperty("FDF_FLASH_SIZE", props.getProperty(key));
            if(key.equals("blobStoreCacheSizeMB")) fdfProperties.setProperty("FDF_CACHE_SIZE", props.getProperty(key));
            if(key.equals("blobStoreEnableAdmin")){
                // Any value other than a case-insensitive true leaves admin disabled.
                if(Boolean.parseBoolean(props.getProperty(key))){
                    fdfProperties.setProperty("FDF_ADMIN_ENABLED", "1");
                }
                else{
                    fdfProperties.setProperty("FDF_ADMIN_ENABLED", "0");
                }
            }
            if(key.equals("blobStoreStatsInterval")) fdfProperties.setProperty("FDF_STATS_DUMP_INTERVAL", props.getProperty(key));
            if(key.equals("blobStoreLogFlushDir")){
                File blobStoreLogFlushDir = new File(props.getProperty(key));
                // The directory is created if absent; a failed mkdirs is only logged, and its path
                // is still passed on.
                if(!blobStoreLogFlushDir.exists()){
                    boolean success = blobStoreLogFlushDir.mkdirs();
                    if(!success){
                        logger.severe("Failed to create log flash dir");
                    }
                }
                fdfProperties.setProperty("FDF_LOG_FLUSH_DIR", blobStoreLogFlushDir.getAbsolutePath());
            }
        }
        return fdfProperties;
    }

    /**
     * A missing or unrecognized value falls back to software crash safety, so only HW_CRASH_SAFE
     * changes the result.
     */
    private DurabilityLevel getDurabilityLevel(Properties properties){
        String durabilityLevel = properties.getProperty("blobStoreDurabilityLevel");
        if(durabilityLevel == null){
            return DurabilityLevel.FDF_DURABILITY_SW_CRASH_SAFE;
        }
        if("SW_CRASH_SAFE".equals(durabilityLevel)) return DurabilityLevel.FDF_DURABILITY_SW_CRASH_SAFE;
        if("HW_CRASH_SAFE".equals(durabilityLevel)) return DurabilityLevel.FDF_DURABILITY_HW_CRASH_SAFE;

        return DurabilityLevel.FDF_DURABILITY_SW_CRASH_SAFE;
    }

    /**
     * Returns the write-through flag; only WRITE_BEHIND yields false, and a missing or other value
     * means write-through.
     */
    private boolean getWriteMode(Properties properties){
        String writeMode = properties.getProperty("blobStoreWriteMode");
        if(writeMode == null){
            return true;
        }
        if("WRITE_THRU".equals(writeMode)) return true;
        if("WRITE_BEHIND".equals(writeMode)) return false;

        return true;
    }

    /**
     * Claims a device for the space through the device controller; warmStart stays true only if it
     * already was and the device was used before with this space.
     */
    private String getDeviceName(String devices, String spaceName){

        List<String> devs = deviceController.getDevicesArray(devices);
        FreeDevice freeDevice = deviceController.insertIfAbsent(spaceName, devs);
        warmStart = warmStart && freeDevice.isUsedBeforeWithCurrentSpace();
        return freeDevice.getDeviceName();
    }

    /**
     * Returns the list held by the manager itself, so changes made by callers affect routing.
     */
    public List<FDFContainer> getDataContainers() {
        return dataContainers;
    }

    /**
     * Builds the log message from the text after the first colon of each line starting with one of
     * the two date labels; a line without a colon is appended whole.
     */
    private void printLicenseValidationPeriod(File licenseFile) throws Exception{
        Scanner scanner = new Scanner(licenseFile);
        scanner.useDelimiter(System.getProperty("line.separator"));
        String msg = "ZetaScale license is available from ";

        while (scanner.hasNext()) {
            String line = scanner.nextLine();
            if (line.startsWith("Date valid from")) {
                msg += line.substring(line.indexOf(":") + 1);
            }
            if (line.startsWith("Date valid to")) {
                msg += " to ";
                msg += line.substring(line.indexOf(":") + 1);
            }
        }
        logger.info(msg);
        scanner.close();
    }

}
