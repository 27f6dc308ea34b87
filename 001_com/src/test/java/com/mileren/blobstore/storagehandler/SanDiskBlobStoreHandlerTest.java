/*
 * Exercises a started handler against real FDF containers. It covers single-object add, get,
 * replace and remove for both object types, and iteration over the metadata container and every
 * data container. It also covers bulk execution with and without a transaction, the properties
 * report, and shutdown of the bulk pool.
 */
package com.mileren.blobstore.storagehandler;

import com.mileren.blobstore.config.DurabilityLevel;
import com.mileren.datasource.DataIterator;
import com.mileren.server.blobstore.BlobStoreBulkOperationRequest;
import com.mileren.server.blobstore.BlobStoreBulkOperationResult;
import com.mileren.server.blobstore.BlobStoreBulkOperationType;
import com.mileren.server.blobstore.BlobStoreException;
import com.mileren.server.blobstore.BlobStoreGetBulkOperationResult;
import com.mileren.server.blobstore.BlobStoreObjectType;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.rules.TestName;

import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.TreeSet;

import static com.mileren.server.blobstore.BlobStoreBulkOperationType.ADD;
import static com.mileren.server.blobstore.BlobStoreBulkOperationType.GET;
import static com.mileren.server.blobstore.BlobStoreBulkOperationType.REPLACE;
import static com.mileren.server.blobstore.BlobStoreObjectType.DATA;
import static com.mileren.server.blobstore.BlobStoreObjectType.METADATA;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class SanDiskBlobStoreHandlerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    @Rule
    public TestName name = new TestName();

    /**
     * The test method's name becomes the space name, so each test gets its own containers within
     * the one JVM.
     */
    private SanDiskBlobStoreHandler started() throws Exception {
        return HandlerTestSupport.startedHandler(tmp.getRoot(), name.getMethodName());
    }

    /**
     * Runs op and requires a BlobStoreException whose message contains the given text; returning
     * normally fails, and any other exception escapes.
     */
    private static void assertFails(Runnable op, String message) {
        try {
            op.run();
            fail();
        } catch (BlobStoreException e) {
            assertTrue(e.getMessage(), e.getMessage().contains(message));
        }
    }

    @Test
    public void addGetReplaceRemoveOfDataAndMetadata() throws Exception {
        final SanDiskBlobStoreHandler handler = started();
        // The same sequence runs once for each BlobStoreObjectType, so DATA and METADATA pass the
        // same checks.
        for (final BlobStoreObjectType type : BlobStoreObjectType.values()) {
            handler.add("id1", "v1".getBytes(), type);
            assertArrayEquals("v1".getBytes(), (byte[]) handler.get("id1", null, type));
            // add of an existing id fails rather than overwrite it, and replace of a missing id
            // fails rather than create it.
            assertFails(() -> handler.add("id1", "v2".getBytes(), type), "Object exists. object with key [ id1 ] already exist.");
            handler.replace("id1", "v2".getBytes(), null, type);
            assertArrayEquals("v2".getBytes(), (byte[]) handler.get("id1", null, type));
            assertFails(() -> handler.replace("id2", "v".getBytes(), null, type), "Unknown object. object with key [ id2 ] does not exist.");
            handler.remove("id1", null, type);
            // After remove, get returns null instead of throwing.
            assertNull(handler.get("id1", null, type));
        }
    }

    /**
     * Collects an iterator's ids while checking that each value is v plus the id, then closes it;
     * the TreeSet sorts the ids, so the result does not depend on container order.
     */
    private static TreeSet<String> ids(DataIterator<BlobStoreGetBulkOperationResult> iterator) {
        TreeSet<String> ids = new TreeSet<String>();
        while (iterator.hasNext()) {
            BlobStoreGetBulkOperationResult result = iterator.next();
            assertArrayEquals(("v" + result.getId()).getBytes(), (byte[]) result.getData());
            ids.add((String) result.getId());
        }
        iterator.close();
        return ids;
    }

    @Test
    public void iteratesMetadataAndAllDataContainers() throws Exception {
        SanDiskBlobStoreHandler handler = started();
        // With ten data containers, iteration must visit each one to return all six ids, whichever
        // container each id lands in.
        for (String id : Arrays.asList("a", "b", "c", "x", "k6", "k8")) {
            handler.add(id, ("v" + id).getBytes(), DATA);
        }
        handler.add("m1", "vm1".getBytes(), METADATA);
        // The data iteration does not return m1, and the metadata iteration returns no data id.
        assertEquals("[a, b, c, k6, k8, x]", ids(handler.iterator(DATA)).toString());
        assertEquals("[m1]", ids(handler.iterator(METADATA)).toString());
    }

    /**
     * Each request's value is v plus its id, which is what ids() and the bulk assertions expect.
     */
    private static BlobStoreBulkOperationRequest op(BlobStoreBulkOperationType type, String id) {
        return new BlobStoreBulkOperationRequest(type, id, ("v" + id).getBytes(), null, null);
    }

    @Test
    public void nonTransactionalBulkReportsAFailedOpInItsResult() throws Exception {
        SanDiskBlobStoreHandler handler = started();
        handler.add("g", "vg".getBytes(), DATA);
        // Five ops in one non-transactional bulk: the REPLACE of x and the GET of nobody fail, and
        // the other three succeed.
        List<BlobStoreBulkOperationResult> results = handler.executeBulk(Arrays.asList(op(ADD, "a"), op(REPLACE, "x"), op(ADD, "b"), op(GET, "g"), op(GET, "nobody")), DATA, false);
        // A failure does not stop the bulk: there is one result for each request, in request
        // order, and the ADD of b that follows the failed REPLACE still lands.
        assertEquals(5, results.size());
        assertEquals("a", results.get(0).getId());
        assertNull(results.get(0).getException());
        assertEquals("x", results.get(1).getId());
        // A failed op is reported as an exception in its result that names the op type and the
        // error; executeBulk does not throw it.
        assertEquals("REPLACE Operation failed, error: Unknown object.", results.get(1).getException().getMessage());
        assertArrayEquals("vb".getBytes(), (byte[]) handler.get("b", null, DATA));
        assertArrayEquals("vg".getBytes(), (byte[]) ((BlobStoreGetBulkOperationResult) results.get(3)).getData());
        assertEquals("nobody", results.get(4).getId());
        assertEquals("GET Operation failed, error: Unknown object.", results.get(4).getException().getMessage());
    }

    @Test
    public void transactionalBulkRollsBackWhenAnOpFails() throws Exception {
        SanDiskBlobStoreHandler handler = started();
        // k4 exists beforehand, so the bulk's ADD of k4 fails.
        handler.add("k4", "old".getBytes(), DATA);
        try {
            // k1 and k2 go to containers 6 and 7, written before k4's container 9 fails
            handler.executeBulk(Arrays.asList(op(ADD, "k1"), op(ADD, "k2"), op(ADD, "k4")), DATA, true);
            fail();
        } catch (BlobStoreException expected) {
        }
        // Rollback removes k1 and k2 and keeps k4's old value.
        assertNull(handler.get("k1", null, DATA));
        assertNull(handler.get("k2", null, DATA));
        assertArrayEquals("old".getBytes(), (byte[]) handler.get("k4", null, DATA));
    }

    @Test
    public void getPropertiesShowsSettersWithHostValuesWinning() throws Exception {
        // Uses a configured handler, not a started one: getProperties is read after initialize,
        // whatever initialize threw.
        SanDiskBlobStoreHandler handler = HandlerTestSupport.configuredHandler(tmp.getRoot());
        handler.setBlobStoreCacheSizeMB(4096);
        // Capacity is set in GB and reported in MB: 2 GB becomes 2048.
        handler.setBlobStoreCapacityGB(2);
        handler.setBlobStoreDurabilityLevel(DurabilityLevel.HW_CRASH_SAFE);
        Properties host = HandlerTestSupport.hostProperties("all", 0);
        // This host value, /host/volume, is expected to win over the volume dir that
        // configuredHandler set.
        host.setProperty("blobStoreVolumeDir", "/host/volume");
        try {
            // The assertions need the setter and host values merged even when initialize throws
            // here.
            handler.initialize("s", host, false);
        } catch (Throwable refused) {
        }
        Properties properties = handler.getProperties();
        assertEquals("4096", properties.getProperty("blobStoreCacheSizeMB"));
        assertEquals("2048", properties.getProperty("blobStoreCapacityMB"));
        assertEquals("HW_CRASH_SAFE", properties.getProperty("blobStoreDurabilityLevel"));
        assertEquals("/host/volume", properties.getProperty("blobStoreVolumeDir"));
    }

    @Test
    public void closeStopsTheBulkPool() throws Exception {
        SanDiskBlobStoreHandler handler = started();
        // After close the bulk pool refuses tasks; executeBulk reports this as a
        // BlobStoreException whose cause is the RejectedExecutionException.
        handler.close();
        try {
            handler.executeBulk(Arrays.asList(op(ADD, "a")), DATA, false);
            fail();
        } catch (BlobStoreException e) {
            assertTrue(e.getCause() instanceof java.util.concurrent.RejectedExecutionException);
        }
    }
}
