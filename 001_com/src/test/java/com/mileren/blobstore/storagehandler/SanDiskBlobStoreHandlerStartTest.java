/*
 * Checks two ways that initialize fails before the store starts. One expects a BlobStoreException
 * when backups are configured with a consistency level other than all. The other expects a start
 * without a licence to fail and to leave no device mapped to the space in the device mapping file.
 */
package com.mileren.blobstore.storagehandler;

import com.mileren.server.blobstore.BlobStoreException;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class SanDiskBlobStoreHandlerStartTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void backupsNeedConsistencyLevelAll() {
        try {
            HandlerTestSupport.configuredHandler(tmp.getRoot()).initialize("s", HandlerTestSupport.hostProperties("any", 1), false);
            fail();
        } catch (BlobStoreException e) {
            assertTrue(e.getMessage().startsWith("consistency-level must configured as all"));
        }
    }

    @Test
    public void startWithoutLicenceIsRefusedAndFreesTheDevice() throws Exception {
        String messages = "";
        try {
            HandlerTestSupport.configuredHandler(tmp.getRoot()).initialize("space:1", HandlerTestSupport.hostProperties("all", 0), false);
            fail();
        } catch (Throwable t) {
            // Collects the messages of the whole cause chain, since either expected text may sit
            // on any exception in it.
            for (; t != null; t = t.getCause()) {
                messages += t.getMessage() + "\n";
            }
        }
        assertTrue(messages, messages.contains("initialization failed") && messages.contains("No License file was found"));
        Properties mapping = new Properties();
        try (FileInputStream in = new FileInputStream(new File(tmp.getRoot(), "devices/device-per-space.properties"))) {
            mapping.load(in);
        }
        // The key looked for is the space name with its colon written as a dash.
        assertFalse(mapping.containsKey("space-1"));
    }
}
