/*
 * Configures the flash handler through its setters, with scratch paths under a new temporary
 * directory. It then calls initialize with a container name and host properties. If the start
 * throws, the whole cause chain is printed, one exception per line. The configuration is printed
 * in either case.
 */
package com.mileren.example;

import com.mileren.blobstore.config.DurabilityLevel;
import com.mileren.blobstore.config.WriteMode;
import com.mileren.blobstore.storagehandler.SanDiskBlobStoreHandler;

import java.io.File;
import java.nio.file.Files;
import java.util.Properties;

/**
 * Does the host's part for the flash storage handler: configures it through its setters, passes
 * the properties that the host passes, and starts it. The licence check refuses, so the start ends
 * there.
 */
public class FlashStoreExample {

    public static void main(String[] args) throws Exception {
        File scratch = Files.createTempDirectory("flash-example").toFile();
        SanDiskBlobStoreHandler handler = new SanDiskBlobStoreHandler();
        // Devices are given as one bracketed, comma-separated string of two paths.
        handler.setBlobStoreDevices("[" + scratch + "/dev1," + scratch + "/dev2]");
        handler.setBlobStoreVolumeDir(scratch + "/volume");
        handler.setBlobStoreDevicesMappingDir(scratch.getPath());
        handler.setBlobStoreCapacityGB(1);
        handler.setBlobStoreCacheSizeMB(64);
        handler.setBlobStoreDurabilityLevel(DurabilityLevel.SW_CRASH_SAFE);
        handler.setBlobStoreWriteMode(WriteMode.WRITE_THRU);

        Properties hostProperties = new Properties();
        hostProperties.setProperty("consistencyLevel", "all");
        // These two values are stored as Integer objects, so Properties.getProperty returns null
        // for them and only get sees them.
        hostProperties.put("numberOfPartitions", 1);
        hostProperties.put("numberOfBackups", 0);
        try {
            handler.initialize("exampleSpace_container1:exampleSpace", hostProperties, false);
            System.out.println("Started: " + handler.getProperties());
        } catch (Throwable t) {
            System.out.println("The start ended here:");
            // Follows getCause until null, printing each exception.
            for (; t != null; t = t.getCause()) {
                System.out.println("  " + t);
            }
        }
        System.out.println("Configuration: " + handler.getProperties());
    }
}
