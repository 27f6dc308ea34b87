/*
 * Drives the pmem handler on a 1024-byte pool in a temporary folder. The tests cover add, get,
 * replace and remove one by one, the same four in one bulk request, the handler's properties and
 * serializable statistics, and release of the data file on close. initialize is refused without a
 * licence, as the first test checks, so handler() calls initPool on the handler's memory pool
 * directly. usedBytes reads the pool's statistics to check that every block was given back.
 */
package com.mileren.blobstore.pmem;

import com.mileren.server.blobstore.BlobStoreBulkOperationRequest;
import com.mileren.server.blobstore.BlobStoreBulkOperationResult;
import com.mileren.server.blobstore.BlobStoreConfig;
import com.mileren.server.blobstore.BlobStoreException;
import com.mileren.server.blobstore.BlobStoreGetBulkOperationResult;
import com.j_spaces.core.cache.blobStore.BlobStoreEntryInfo;
import com.j_spaces.core.cache.blobStore.offheap.OffHeapStorageContainer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Assume;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static com.mileren.server.blobstore.BlobStoreBulkOperationType.*;
import static com.mileren.server.blobstore.BlobStoreObjectType.DATA;
import static org.junit.Assert.*;

public class PmemBlobStoreHandlerTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private PmemBlobStoreHandler handler() {
        PmemBlobStoreHandler handler = new PmemBlobStoreHandler(1024, folder.getRoot().getPath(), true);
        ((PmemMemoryPool) handler.getMemoryPool()).initPool("space");
        return handler;
    }

    private static byte[] bytes(int length, int value) {
        byte[] bytes = new byte[length];
        Arrays.fill(bytes, (byte) value);
        return bytes;
    }

    /**
     * The handler itself is passed here, so it serves as the OffHeapStorageContainer whose pool
     * statistics are read.
     */
    private static long usedBytes(OffHeapStorageContainer container) {
        return ((PmemBlobStoreStatistics) container.getMemoryPool().getStatistics()).getUsedBytes();
    }

    @Test
    public void initializeIsRefusedWithoutLicence() {
        File path = new File(folder.getRoot(), "pmem");
        try {
            new PmemBlobStoreHandler(1024, path.getPath(), false).initialize(new BlobStoreConfig("space"));
            fail();
        } catch (SecurityException expected) {
        }
        // No pmem directory exists afterwards, so the refusal comes before initialize touches the
        // disk.
        assertFalse(path.exists());
    }

    @Test
    public void addGetReplaceRemove() {
        PmemBlobStoreHandler handler = handler();
        // Each 20-byte entry takes a 30-byte block: a gets the first block and b the next.
        BlobStoreEntryInfo a = new BlobStoreEntryInfo((short) 1), b = new BlobStoreEntryInfo((short) 2);
        handler.add(a, bytes(20, 'a'), DATA);
        handler.add(b, bytes(20, 'b'), DATA);
        long first = a.getOffHeapAddress();
        assertArrayEquals(bytes(20, 'a'), (byte[]) handler.get(a, null, DATA));

        // 10 bytes plus the header fit in a's 30-byte block, so the address stays.
        handler.replace(a, bytes(10, 'c'), null, DATA);
        assertEquals(first, a.getOffHeapAddress());
        assertArrayEquals(bytes(10, 'c'), (byte[]) handler.get(a, null, DATA));

        // 100 bytes need 110, more than 30, so a moves and its old block is freed.
        handler.replace(a, bytes(100, 'd'), null, DATA);
        assertNotEquals(first, a.getOffHeapAddress());
        assertArrayEquals(bytes(100, 'd'), (byte[]) handler.get(a, null, DATA));
        assertArrayEquals(bytes(20, 'b'), (byte[]) handler.get(b, null, DATA));

        BlobStoreEntryInfo c = new BlobStoreEntryInfo((short) 3);
        // First fit puts c's 30 bytes into the block a left, so c gets first.
        handler.add(c, bytes(20, 'e'), DATA);
        assertEquals(first, c.getOffHeapAddress());

        handler.remove(c, null, DATA);
        handler.remove(b, null, DATA);
        handler.remove(a, null, DATA);
        assertEquals(-1, a.getOffHeapAddress());
        // Releasing all three merges the freed blocks back into one, and used bytes return to
        // zero.
        assertEquals(0, usedBytes(handler));
        // 1000 bytes need 1010 of the 1024 and leave 14, too few for the 210 that 200 bytes need,
        // so the second add throws.
        handler.add(a, bytes(1000, 'g'), DATA);
        try {
            handler.add(b, bytes(200, 'f'), DATA);
            fail();
        } catch (BlobStoreException expected) {
        }
    }

    @Test
    public void executeBulkRunsAllFourOperations() {
        PmemBlobStoreHandler handler = handler();
        BlobStoreEntryInfo x = new BlobStoreEntryInfo((short) 1), y = new BlobStoreEntryInfo((short) 2);
        BlobStoreEntryInfo z = new BlobStoreEntryInfo((short) 3);
        handler.add(x, bytes(20, 'x'), DATA);
        handler.add(y, bytes(20, 'y'), DATA);
        long oldX = x.getOffHeapAddress();

        // The requests run in list order. The GET sees x's original 20 bytes because it comes
        // before the REPLACE. The 200 new bytes need 210, more than x's 30-byte block, so x moves.
        List<BlobStoreBulkOperationResult> results = handler.executeBulk(Arrays.asList(
                new BlobStoreBulkOperationRequest(ADD, "z", bytes(30, 'z'), null, z),
                new BlobStoreBulkOperationRequest(GET, "x", null, null, x),
                new BlobStoreBulkOperationRequest(REPLACE, "x", bytes(200, 'w'), null, x),
                new BlobStoreBulkOperationRequest(REMOVE, "y", null, null, y)), DATA, false);

        assertEquals(4, results.size());
        assertArrayEquals(bytes(20, 'x'), (byte[]) ((BlobStoreGetBulkOperationResult) results.get(1)).getData());
        assertArrayEquals(bytes(30, 'z'), (byte[]) handler.get(z, null, DATA));
        assertNotEquals(oldX, x.getOffHeapAddress());
        assertArrayEquals(bytes(200, 'w'), (byte[]) handler.get(x, null, DATA));
        assertEquals(-1, y.getOffHeapAddress());
        handler.remove(x, null, DATA);
        handler.remove(z, null, DATA);
        // Used bytes reach zero only if the REMOVE inside the bulk also released y's block.
        assertEquals(0, usedBytes(handler));
    }

    @Test
    public void propertiesAndStatistics() throws Exception {
        PmemBlobStoreHandler handler = handler();
        assertEquals("1024", handler.getProperties().getProperty("blobstore.pmem.memory"));
        handler.add(new BlobStoreEntryInfo((short) 1), bytes(20, 'a'), DATA);
        long used = usedBytes(handler);
        // Used bytes count whole blocks with their header, 30 for this entry, so the count is at
        // least 20.
        assertTrue(used >= 20);

        // The statistics are written and read back with Java serialization and must report the
        // same count under used-bytes.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ObjectOutputStream objects = new ObjectOutputStream(out);
        objects.writeObject(handler.getMemoryPool().getStatistics());
        objects.close();
        Object copy = new ObjectInputStream(new ByteArrayInputStream(out.toByteArray())).readObject();
        assertEquals(String.valueOf(used), ((PmemBlobStoreStatistics) copy).toProperties().get("used-bytes"));
    }

    @Test
    public void closeReleasesTheFile() throws Exception {
        // Open descriptors are counted through /proc/self/fd, so the test is skipped where that
        // directory is absent.
        File fds = new File("/proc/self/fd");
        Assume.assumeTrue(fds.isDirectory());
        PmemBlobStoreHandler handler = handler();
        // The path is made canonical because the descriptor links read below point to resolved
        // paths.
        File data = new File(((PmemMemoryPool) handler.getMemoryPool()).getPmemDataFile()).getCanonicalFile();
        // After initPool, exactly one descriptor points to the file: the channel the pool opened.
        assertEquals(1, openCount(fds, data));
        handler.close();
        assertEquals(0, openCount(fds, data));
    }

    private static int openCount(File fds, File data) {
        int count = 0;
        for (File fd : fds.listFiles()) {
            try {
                // A descriptor can close between listing and reading its link, so any failure just
                // skips that entry.
                count += Files.readSymbolicLink(fd.toPath()).equals(data.toPath()) ? 1 : 0;
            } catch (Exception gone) {
            }
        }
        return count;
    }
}
