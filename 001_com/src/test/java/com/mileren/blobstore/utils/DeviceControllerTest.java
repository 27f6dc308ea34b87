package com.mileren.blobstore.utils;

import com.mileren.server.blobstore.BlobStoreException;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class DeviceControllerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private DeviceController controller(int partitions, int backups, boolean central) {
        return new DeviceController(tmp.getRoot().getPath(), partitions, backups, central);
    }

    @Test
    public void parsesOneOrTwoBracketedDeviceLists() {
        DeviceController controller = controller(1, 0, false);
        assertEquals(Collections.singletonList("/dev/a,/dev/b"), controller.getDevicesArray("[/dev/a,/dev/b]"));
        assertEquals(Arrays.asList("/dev/a", "/dev/b,/dev/c"), controller.getDevicesArray("[/dev/a],[/dev/b,/dev/c]"));
        try {
            controller.getDevicesArray("/dev/a,/dev/b");
            fail();
        } catch (BlobStoreException e) {
            assertTrue(e.getMessage().startsWith("Devices list should start and end with brackets."));
        }
    }

    @Test
    public void givesEachSpaceAFreeDeviceAndTheSameOneBack() {
        DeviceController controller = controller(1, 0, false);
        List<String> devices = Collections.singletonList("d1,d2");
        FreeDevice first = controller.insertIfAbsent("s1", devices);
        assertEquals("d1", first.getDeviceName());
        assertFalse(first.isUsedBeforeWithCurrentSpace());
        assertEquals("d2", controller.insertIfAbsent("s2", devices).getDeviceName());
        FreeDevice again = controller.insertIfAbsent("s1", devices);
        assertEquals("d1", again.getDeviceName());
        assertTrue(again.isUsedBeforeWithCurrentSpace());
        try {
            controller.insertIfAbsent("s3", devices);
            fail();
        } catch (BlobStoreException e) {
            assertTrue(e.getMessage().contains("No available devices found for space [ s3 ]"));
        }
    }

    @Test
    public void centralStorageChoosesByPartitionAndBackup() {
        DeviceController controller = controller(2, 1, true);
        List<String> oneList = Collections.singletonList("p1,p2,b1,b2");
        assertEquals("p2", controller.insertIfAbsent("grid_container2", oneList).getDeviceName());
        assertEquals("b1", controller.insertIfAbsent("grid_container1_1", oneList).getDeviceName());
        assertEquals("B2", controller.insertIfAbsent("grid_container2_1", Arrays.asList("P1,P2", "B1,B2")).getDeviceName());
        try {
            controller.insertIfAbsent("grid_container3_1", Collections.singletonList("p1,p2"));
            fail();
        } catch (BlobStoreException e) {
            assertTrue(e.getMessage().contains("Number of flash devices [ 2 ] is less then the number of cluster instances [ 4 ]"));
        }
    }

    @Test
    public void removeFreesTheSpaceDevice() {
        DeviceController controller = controller(1, 0, false);
        List<String> devices = Collections.singletonList("d1");
        controller.insertIfAbsent("s1", devices);
        assertTrue(controller.remove("s1"));
        assertFalse(controller.remove("s1"));
        FreeDevice device = controller.insertIfAbsent("s2", devices);
        assertEquals("d1", device.getDeviceName());
        assertFalse(device.isUsedBeforeWithCurrentSpace());
    }
}
