/*
 * Tests DeviceController, which maps spaces to flash devices and keeps the mapping in
 * devices/device-per-space.properties under its root folder. The cases cover parsing of the
 * bracketed device string, first-free allocation and repeat lookups, and central-storage choice by
 * partition and backup. They also cover concurrent use from one process and freeing a device on
 * remove.
 */
package com.mileren.blobstore.utils;

import com.mileren.server.blobstore.BlobStoreException;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class DeviceControllerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Arguments: mapping folder, partition count, backup count, and whether storage is central.
     */
    private DeviceController controller(int partitions, int backups, boolean central) {
        return new DeviceController(tmp.getRoot().getPath(), partitions, backups, central);
    }

    @Test
    public void parsesOneOrTwoBracketedDeviceLists() {
        DeviceController controller = controller(1, 0, false);
        // One bracketed list stays one element, commas and all; two lists joined by ],[ become two
        // elements.
        assertEquals(Collections.singletonList("/dev/a,/dev/b"), controller.getDevicesArray("[/dev/a,/dev/b]"));
        assertEquals(Arrays.asList("/dev/a", "/dev/b,/dev/c"), controller.getDevicesArray("[/dev/a],[/dev/b,/dev/c]"));
        try {
            controller.getDevicesArray("/dev/a,/dev/b");
            fail();
        } catch (BlobStoreException e) {
            // A string without brackets throws rather than being parsed.
            assertTrue(e.getMessage().startsWith("Devices list should start and end with brackets."));
        }
    }

    @Test
    public void givesEachSpaceAFreeDeviceAndTheSameOneBack() {
        DeviceController controller = controller(1, 0, false);
        List<String> devices = Collections.singletonList("d1,d2");
        // Allocation takes the first device not mapped to another space: s1 gets d1, then s2 gets
        // d2.
        FreeDevice first = controller.insertIfAbsent("s1", devices);
        assertEquals("d1", first.getDeviceName());
        assertFalse(first.isUsedBeforeWithCurrentSpace());
        assertEquals("d2", controller.insertIfAbsent("s2", devices).getDeviceName());
        // Asking again for s1 returns its own device with the used-before flag set and takes no
        // other device.
        FreeDevice again = controller.insertIfAbsent("s1", devices);
        assertEquals("d1", again.getDeviceName());
        assertTrue(again.isUsedBeforeWithCurrentSpace());
        try {
            // With both devices taken, a third space fails.
            controller.insertIfAbsent("s3", devices);
            fail();
        } catch (BlobStoreException e) {
            assertTrue(e.getMessage().contains("No available devices found for space [ s3 ]"));
        }
    }

    @Test
    public void centralStorageChoosesByPartitionAndBackup() throws Exception {
        // Two partitions with one backup each make four cluster instances, the count the error
        // below reports.
        DeviceController controller = controller(2, 1, true);
        // a second controller must not change the first one's folder or cluster settings
        new DeviceController(tmp.newFolder().getPath(), 1, 0, false);
        // The file name comes from this controller's own root folder.
        assertEquals(new File(tmp.getRoot(), "devices/device-per-space.properties").getPath(), controller.getFullDevicesFileName());
        List<String> oneList = Collections.singletonList("p1,p2,b1,b2");
        // With one list, the primaries take the first devices in partition order, so partition 2's
        // primary gets p2.
        assertEquals("p2", controller.insertIfAbsent("grid_container2", oneList).getDeviceName());
        // Backups follow all the primaries: partition 1's first backup is the third device, b1.
        assertEquals("b1", controller.insertIfAbsent("grid_container1_1", oneList).getDeviceName());
        // With two lists, backups come from the second list: partition 2's backup gets B2.
        assertEquals("B2", controller.insertIfAbsent("grid_container2_1", Arrays.asList("P1,P2", "B1,B2")).getDeviceName());
        List<String> twoLists = Arrays.asList("P1,P2", "B1a,B1b,B2a,B2b");
        // With two backups per partition the backup list is grouped by partition: partition 2,
        // backup 2 is index (2-1)*2+(2-1)=3, which is B2b.
        assertEquals("B2b", controller(2, 2, true).insertIfAbsent("grid_container2_2", twoLists).getDeviceName());
        try {
            // Two devices are fewer than the four instances, so the choice throws.
            controller.insertIfAbsent("grid_container3_1", Collections.singletonList("p1,p2"));
            fail();
        } catch (BlobStoreException e) {
            assertTrue(e.getMessage().contains("Number of flash devices [ 2 ] is less then the number of cluster instances [ 4 ]"));
        }
    }

    @Test
    public void threadsOfOneProcessTakeTurnsOnTheMappingFile() throws Exception {
        final DeviceController controller = controller(1, 0, false);
        final List<String> devices = Collections.singletonList("d0,d1,d2,d3,d4,d5,d6,d7");
        // Eight threads each take, free and take again one of eight devices; eight distinct names
        // show that no two threads held the same device.
        ExecutorService pool = Executors.newFixedThreadPool(8);
        List<Future<String>> taken = new ArrayList<Future<String>>();
        for (int i = 0; i < 8; i++) {
            final String space = "s" + i;
            taken.add(pool.submit(new Callable<String>() {
                public String call() {
                    controller.insertIfAbsent(space, devices);
                    controller.remove(space);
                    return controller.insertIfAbsent(space, devices).getDeviceName();
                }
            }));
        }
        Set<String> names = new HashSet<String>();
        for (Future<String> device : taken) {
            names.add(device.get());
        }
        pool.shutdown();
        assertEquals(8, names.size());
    }

    @Test
    public void removeFreesTheSpaceDevice() {
        DeviceController controller = controller(1, 0, false);
        List<String> devices = Collections.singletonList("d1");
        controller.insertIfAbsent("s1", devices);
        // remove reports whether the space was mapped: true the first time, false once it is gone.
        assertTrue(controller.remove("s1"));
        assertFalse(controller.remove("s1"));
        FreeDevice device = controller.insertIfAbsent("s2", devices);
        // The freed d1 goes to s2, which never used it, so the used-before flag is clear.
        assertEquals("d1", device.getDeviceName());
        assertFalse(device.isUsedBeforeWithCurrentSpace());
    }
}
