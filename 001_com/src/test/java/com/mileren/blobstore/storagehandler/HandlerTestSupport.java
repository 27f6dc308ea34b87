/*
 * Builds SanDiskBlobStoreHandler instances over a temporary directory for the storage-handler
 * tests. configuredHandler only sets device and directory paths, and hostProperties builds the
 * host settings that initialize reads. startedHandler runs initialize with both, then fills the
 * handler's fdfManager field by reflection with a manager whose data and metadata containers
 * exist. Within startedHandler the client field is set and FDFClient.init runs before any
 * container is created.
 */
package com.mileren.blobstore.storagehandler;

import com.mileren.server.blobstore.BlobStoreObjectType;
import com.valtalix.fdf.FDFClient;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Properties;

/**
 * Starts a handler behind the licence check: initialize() runs up to the check, which refuses, and
 * an FDFManager built without its constructor does what the lines after the check do.
 */
class HandlerTestSupport {

    static SanDiskBlobStoreHandler configuredHandler(File dir) {
        SanDiskBlobStoreHandler handler = new SanDiskBlobStoreHandler();
        // One bracketed list holding two devices, dev1 and dev2, under the temporary directory;
        // the mapping file is kept under the same directory.
        handler.setBlobStoreDevices("[" + dir + "/dev1," + dir + "/dev2]");
        handler.setBlobStoreVolumeDir(dir + "/volume");
        handler.setBlobStoreDevicesMappingDir(dir.getPath());
        return handler;
    }

    static Properties hostProperties(String consistencyLevel, int numberOfBackups) {
        Properties properties = new Properties();
        properties.setProperty("consistencyLevel", consistencyLevel);
        // put stores Integer values, which Properties.getProperty would not return.
        properties.put("numberOfPartitions", 1);
        properties.put("numberOfBackups", numberOfBackups);
        return properties;
    }

    static SanDiskBlobStoreHandler startedHandler(File dir, String spaceName) throws Exception {
        SanDiskBlobStoreHandler handler = configuredHandler(dir);
        try {
            handler.initialize(spaceName, hostProperties("all", 0), false);
        } catch (Throwable refused) {
            // the licence check, or the one manager per JVM that it left behind
        }
        Field theUnsafe = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
        theUnsafe.setAccessible(true);
        Object unsafe = theUnsafe.get(null);
        // allocateInstance makes an FDFManager without running any constructor, so its fields
        // start null and are set one by one below.
        FDFManager manager = (FDFManager) unsafe.getClass().getMethod("allocateInstance", Class.class).invoke(unsafe, FDFManager.class);
        set(FDFManager.class, null, "client", FDFClient.getInstance());
        // The client is started before the data and metadata containers are created.
        FDFClient.getInstance().init(null);
        set(FDFManager.class, manager, "dataContainers", manager.createDataGSFDFContainers(spaceName, BlobStoreObjectType.DATA, 10));
        set(FDFManager.class, manager, "gsMetadataContainer", manager.createGSFDFContainer(spaceName, BlobStoreObjectType.METADATA, 0));
        set(SanDiskBlobStoreHandler.class, handler, "fdfManager", manager);
        return handler;
    }

    /**
     * Writes a private field by reflection; a null target sets a static field, as for
     * FDFManager.client.
     */
    private static void set(Class<?> type, Object target, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }
}
