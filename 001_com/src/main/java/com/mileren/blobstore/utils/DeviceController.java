/*
 * Keeps a properties file that maps each space name to the storage device it was given, and picks
 * devices for new spaces. The constructor fixes the directory of that file. getDevicesArray turns
 * a bracketed device setting into one or two comma-separated lists, which insertIfAbsent then
 * takes. Both insertIfAbsent and remove take a JVM-wide lock and then an exclusive file lock, load
 * the file, change it and rewrite it whole, so callers in this and other processes change the
 * mapping one at a time. A free device comes either from the container and backup numbers in the
 * space name (central mode) or from the first configured device not yet mapped.
 */
package com.mileren.blobstore.utils;

import com.mileren.server.blobstore.BlobStoreException;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * handle devices partition matching strategies
 */
public class DeviceController {

    /**
     * Name of the mapping file inside the devices directory; being static, every instance uses the
     * same name.
     */
    private static String devicesFileName = "device-per-space.properties";
    /**
     * The devices subdirectory under the configured path, fixed in the constructor and used to
     * build the file path on each call.
     */
    private File deviceDirectory;
    private final static Logger logger = Logger.getLogger("com.mileren.blobstore.storagehandler");
    /**
     * Used only in central mode, to turn a space's container and backup numbers into a position in
     * the device lists.
     */
    private int numberOfBackups;
    private int numberOfPartitions;
    /**
     * Chooses the strategy in getFreeDevice: true computes the device from the space name, false
     * takes the first unmapped device.
     */
    private boolean isCentralDevice;
    // Threads of one process take turns here, because a second FileLock on the same file in one
    // process throws instead of waiting.
    private static final ReentrantLock processLock = new ReentrantLock();

    /**
     * A null directory falls back to /tmp/blobstore. The result of mkdirs is not checked, so a
     * directory that cannot be created only shows up when the file is first opened.
     */
    public DeviceController(String blobStoreDevicesMappingDir, int numberOfPartitions, int numberOfBackups, boolean isCentralDevice) {
        if (blobStoreDevicesMappingDir == null) {
            blobStoreDevicesMappingDir = "/tmp/blobstore";
        }
        File devicesBlobstore = new File(blobStoreDevicesMappingDir);
        deviceDirectory = new File(devicesBlobstore, "devices");
        deviceDirectory.mkdirs();
        this.numberOfBackups = numberOfBackups;
        this.numberOfPartitions = numberOfPartitions;
        this.isCentralDevice = isCentralDevice;
    }

    public String getDevicesFileName() {
        return devicesFileName;
    }

    /**
     * The same path that remove and insertIfAbsent open; it is also quoted in the error raised
     * when no device is free.
     */
    public String getFullDevicesFileName() {
        return deviceDirectory + File.separator + devicesFileName;
    }


    /**
     * removing entry from the loaded properties <br/>
     * in order to ensure that only one can remove the entry - lock is used
     */
    public boolean remove(String spaceName) {
        RandomAccessFile deviceFile = null;
        File devicePerSpaceFile = new File(deviceDirectory + File.separator + devicesFileName);
        FileLock lock = null;
        FileChannel channel = null;
        DataInputStream din = null;
        DataOutputStream dout = null;
        Properties devicePerSpaceProperties = new Properties();
        boolean result = false;
        // The JVM lock is taken before the file lock and released last, in the inner finally, so
        // it is freed even when closing the streams throws.
        processLock.lock();
        try {
            // Mode rw creates an empty file if none exists, so a first call loads no properties
            // and returns false.
            deviceFile = new RandomAccessFile(devicePerSpaceFile, "rw");
            channel = deviceFile.getChannel();
            // Blocks until no other process holds the lock; with no arguments it covers the whole
            // file.
            lock = channel.lock();
            din = new DataInputStream(new FileInputStream(deviceFile.getFD()));
            dout = new DataOutputStream(new FileOutputStream(deviceFile.getFD()));
            devicePerSpaceProperties.load(din);
            if (devicePerSpaceProperties.isEmpty()){

                result = false;
            }
            else {
                Object old = devicePerSpaceProperties.remove(spaceName);
                if (old == null){
                    result = false;
                }
                else {
                    result = true;
                    // A new stream on the same path truncates the file, so the whole mapping,
                    // minus the removed space, is written back while the file lock is still held.
                    try (FileOutputStream out = new FileOutputStream(deviceDirectory + File.separator + devicesFileName)) {
                        devicePerSpaceProperties.store(out, "");
                    }
                }
            }
        } catch (Exception e) {
            // Any failure, including file I/O, reaches callers as a BlobStoreException.
            throw new BlobStoreException(e);
        }
        finally {
            try {
                // The lock is released before the channel it was taken on is closed.
                if (lock != null){
                    lock.release();
                }
                if(channel != null) {
                    channel.close();
                }
                if(din != null) {
                    din.close();
                }
                if(dout != null) {
                    dout.close();
                }
                if(deviceFile != null){
                    deviceFile.close();
                }
            } catch (Exception e) {
                throw new BlobStoreException(e);
            } finally {
                processLock.unlock();
            }
        }
        return result;
    }


    /**
     * Devices are stored with properties file format in a file. <br/>
     * <p/>
     * if insertIfAbsent returns FreeDevice with usedBeforeWithCurrentSpace = true then probably our
     * space was already bound to this device and there's no point to create new one on this device,
     * rather there should be a recovery process performed on it.
     *
     * @throws BlobStoreException
     */
    public FreeDevice insertIfAbsent(String spaceName, List<String> devices) {
        RandomAccessFile deviceFile = null;
        File devicePerSpaceFile = new File(deviceDirectory + File.separator + devicesFileName);
        FileLock lock = null;
        FileChannel channel = null;
        DataInputStream din = null;
        DataOutputStream dout = null;
        Properties devicePerSpaceProperties = new Properties();
        processLock.lock();
        try {
            deviceFile = new RandomAccessFile(devicePerSpaceFile, "rw");
            channel = deviceFile.getChannel();
            lock = channel.lock();
            din = new DataInputStream(new FileInputStream(deviceFile.getFD()));
            dout = new DataOutputStream(new FileOutputStream(deviceFile.getFD()));
            devicePerSpaceProperties.load(din);
            // A space that already has a device keeps it; the file is not rewritten and the result
            // is marked as used before.
            String takenDevice = getSpaceDevice(spaceName, devicePerSpaceProperties);
            if (takenDevice != null) {
                return new FreeDevice(takenDevice, true);
            } else {
                // Example, non-central, with devices ["a,b,c"] and a file holding s1=a: a is
                // taken, so b is picked.
                String freeDevice = getFreeDevice(devicePerSpaceProperties, devices, spaceName, isCentralDevice);
                if (freeDevice == null) {
                    String msg = "[ ";
                    for (String space : devicePerSpaceProperties.stringPropertyNames()) {
                        msg += space + " -> " + devicePerSpaceProperties.getProperty(space) + " ; ";
                    }
                    msg += " ]";
                    // This RuntimeException is caught below and rethrown wrapped in a
                    // BlobStoreException.
                    throw new RuntimeException("No available devices found for space [ " +
                            spaceName + " ].\n" +
                            " This is space / device mapping " + msg + ".\n" +
                            " if you don't want to perform recovery from taken devices please delete them from " +
                            getFullDevicesFileName());
                }
                // Recording the choice means a later call for the same space gets this device back
                // with usedBeforeWithCurrentSpace true.
                devicePerSpaceProperties.put(spaceName, freeDevice);
                try (FileOutputStream out = new FileOutputStream(deviceDirectory + File.separator + devicesFileName)) {
                    devicePerSpaceProperties.store(out, "");
                }
                // The finally block still runs after this return, releasing the file lock and then
                // the JVM lock.
                return new FreeDevice(freeDevice, false);
            }
        } catch (Exception e) {
            throw new BlobStoreException(e);
        } finally {
            try {
                if (lock != null){
                    lock.release();
                }
                if(channel != null) {
                    channel.close();
                }
                if(din != null) {
                    din.close();
                }
                if(dout != null) {
                    dout.close();
                }
                if(deviceFile != null){
                    deviceFile.close();
                }
            } catch (Exception e) {
                throw new BlobStoreException(e);
            } finally {
                processLock.unlock();
            }
        }
    }

    private String getSpaceDevice(String spaceName, Properties devicePerSpaceProperties) {
        if (devicePerSpaceProperties.containsKey(spaceName)) {
            return devicePerSpaceProperties.getProperty(spaceName);
        }
        return null;
    }

    /**
     * In central mode the device is computed from the name alone, and the current mapping is not
     * consulted.
     */
    private String getFreeDevice(Properties devicePerSpaceProperties, List<String> devices, String spaceName, boolean isCentralDevice) {
        if (isCentralDevice){
            Map<String, Integer> indexes = getSpaceIndexes(spaceName);
            return getMemberDevice(indexes.get("primary"), indexes.get("backup"), numberOfPartitions, numberOfBackups, devices);
        }
        else {
            List<String> occupiedDevices = new ArrayList<String>();
            // Only the first list is used here; a second list, if given, is ignored.
            String parts[] = devices.get(0).split(",");
            List<String> devicesClone = new ArrayList<String>(Arrays.asList(parts));
            for (Object key:devicePerSpaceProperties.keySet()){
                occupiedDevices.add(devicePerSpaceProperties.getProperty((String) key));
            }
            // removeAll drops every copy of each mapped device; the order of the configured list
            // decides which free one is returned.
            devicesClone.removeAll(occupiedDevices);
            if (devicesClone.size() > 0){
                return devicesClone.get(0);
            }
            return null;
        }

    }

    /**
     * primaryIndex counts from 1, and backupIndex 0 means the primary itself, while 1 and up
     * select that partition's backups.
     */
    private String getMemberDevice(int primaryIndex, int backupIndex, int totalPartitions, int totalBackups, List<String> devices) {
        String outDevice;
        int devicesNumber = 0;
        if (devices.size() == 1){
            try{
                String[] parts = devices.get(0).split(",");
                // Set before indexing so the error message can report how many devices were given.
                devicesNumber = parts.length;
                if (backupIndex == 0) {
                    outDevice=parts[(primaryIndex-1)];
                }
                else{
                    // In a single list the primaries come first, one per partition, then each
                    // partition's backups in turn. Example with 2 partitions and 1 backup: primary
                    // 2, backup 1 gives 1*(2-1)+1+(2-1) = 3, the fourth entry.
                    outDevice=parts[(totalBackups*(primaryIndex-1)+backupIndex+(totalPartitions-1))];
                }
            }
            catch (ArrayIndexOutOfBoundsException aioobe){
                // The required count is every primary plus its backups, partitions*(backups+1).
                throw new BlobStoreException("Number of flash devices [ " + devicesNumber + " ] is less then the number of " +
                        "cluster instances [ " + totalPartitions * (totalBackups+1) + " ]", aioobe);
            }
        }
        else{
            // With two lists, the first is for primaries and the second for backups, which holds
            // each partition's backups in order, as in the combined list.
            String[] primaries = devices.get(0).split(",");
            String[] backups = devices.get(1).split(",");
            if (backupIndex == 0) {
                try {
                    outDevice=primaries[(primaryIndex-1)];
                }
                catch (ArrayIndexOutOfBoundsException aioobe){
                    throw new BlobStoreException("Number of flash devices for primaries [ " + primaries.length + " ] is less then the number of " +
                            "cluster primaries instances [ " + totalPartitions + " ].", aioobe);
                }

            }
            else{
                try {
                    // Example with 2 backups per partition: primary 2, backup 1 gives 2*(2-1)+1-1
                    // = 2, the third backup entry.
                    outDevice=backups[totalBackups*(primaryIndex-1)+backupIndex-1];
                }
                catch (ArrayIndexOutOfBoundsException aioobe){
                    throw new BlobStoreException("Number of flash devices for backups [ " + backups.length + " ] is less then the number of " +
                            "cluster backups instances [ " + totalBackups*totalPartitions + " ].", aioobe);
                }
            }
        }
        return outDevice;
    }

    private Map<String, Integer> getSpaceIndexes(String spaceName) {
        Map<String, Integer> spaceIndexes = new HashMap<String, Integer>();

        // Tried first so the backup suffix is not lost; the backup number is a single digit.
        // Example: mySpace_container3_1 gives primary 3, backup 1.
        Pattern pb = Pattern.compile("\\w+_container(\\d+)+_(\\d)");
        Pattern p = Pattern.compile("\\w+_container(\\d+)");
        Matcher mpb = pb.matcher(spaceName);
        Matcher mp = p.matcher(spaceName);
        if (mpb.find()) {
            spaceIndexes.put("primary", Integer.valueOf(mpb.group(1)));
            spaceIndexes.put("backup", Integer.valueOf(mpb.group(2)));
        } else if (mp.find()) {
            spaceIndexes.put("primary", Integer.valueOf(mp.group(1)));
            spaceIndexes.put("backup", 0);
        } else {
            // Names with no container number map to the first primary device.
            spaceIndexes.put("primary", 1);
            spaceIndexes.put("backup", 0);
        }
        return spaceIndexes;
    }

    /**
     * Returns one string per bracketed group with the brackets removed, for example "[a,b],[c,d]"
     * gives ["a,b", "c,d"]; entries stay comma-separated for the callers to split.
     */
    public List<String> getDevicesArray(String devicesArray) {
        Matcher m;
        List<String> devices = new ArrayList<String>();
        if (devicesArray.startsWith("[") && devicesArray.endsWith("]")) {
            // With two groups the pattern captures the first and the next bracketed list; any
            // further groups are not captured.
            if (devicesArray.contains("],[")) {
                String re1 = "(\\[.*?\\])";    // Square Braces 1
                String re2 = ".*?";    // Non-greedy match on filler
                String re3 = "(\\[.*?\\])";    // Square Braces 2

                Pattern p = Pattern.compile(re1 + re2 + re3, Pattern.CASE_INSENSITIVE
                        | Pattern.DOTALL);
                m = p.matcher(devicesArray);
            } else {
                String re1 = "(\\[.*?\\])";    // Square Braces 1
                Pattern p = Pattern.compile(re1, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
                m = p.matcher(devicesArray);
            }
            if (m.find()) {
                for (int i = 1; i <= m.groupCount(); i++) {
                    String dev = m.group(i);
                    // Keeps only the text between this group's brackets.
                    dev = dev.substring(dev.indexOf("[") + 1, dev.indexOf("]"));
                    devices.add(dev);
                }
            }
        } else {
            // Input without surrounding brackets is rejected rather than read as a bare list.
            throw new BlobStoreException("Devices list should start and end with brackets. \n" +
                    "example: devices=[/dev/sda1,/dev/sda2,/dev/sdb1,/dev/sdb2]");
        }
        return devices;
    }

}
