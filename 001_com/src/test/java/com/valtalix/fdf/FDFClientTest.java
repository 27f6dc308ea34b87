/*
 * Checks the FDF client and its transactions against the native library. The first case covers
 * version, property, init and shutdown. The others check that commit keeps a write and that
 * rollback undoes a write, a new key and a delete.
 */
package com.valtalix.fdf;

import com.valtalix.fdf.type.ContainerProperty;
import org.junit.Test;

import static org.junit.Assert.*;

public class FDFClientTest {

    @Test
    public void versionPropertyInitShutdown() throws Exception {
        assertFalse(FDFClient.getVersion().isEmpty());
        FDFClient client = FDFClient.getInstance();
        client.setProperty("FDF_ADMIN_ENABLED", "0");
        client.init(null);
        client.shutdown();
    }

    @Test
    public void commitKeepsWrites() throws Exception {
        FDFContainer c = new FDFContainer("txCommit", new ContainerProperty());
        FDFTransaction tx = FDFClient.getInstance().newTransaction();
        tx.start();
        c.write("k".getBytes(), "v".getBytes(), 0);
        tx.commit();
        // A second transaction with no writes, started and rolled back, must leave the committed
        // value.
        tx.start();
        tx.rollback();
        assertEquals("v", new String(c.read("k".getBytes())));
    }

    @Test
    public void rollbackUndoesWritesAndDeletes() throws Exception {
        FDFContainer c = new FDFContainer("txRollback", new ContainerProperty());
        c.write("a".getBytes(), "1".getBytes(), 0);
        c.write("b".getBytes(), "2".getBytes(), 0);
        FDFTransaction tx = FDFClient.getInstance().newTransaction();
        tx.start();
        c.write("a".getBytes(), "9".getBytes(), 0);
        c.write("c".getBytes(), "3".getBytes(), 0);
        c.delete("b".getBytes());
        // Rollback restores a's old value, brings back the deleted b, and removes c, which did not
        // exist before the transaction.
        tx.rollback();
        assertEquals("1", new String(c.read("a".getBytes())));
        assertEquals("2", new String(c.read("b".getBytes())));
        assertNull(c.read("c".getBytes()));
    }
}
