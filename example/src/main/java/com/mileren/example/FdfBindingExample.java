/*
 * Runs one session against the key-value client. It initializes the singleton and fills a
 * container with five fruit keys written out of alphabetical order. It lists them by enumeration,
 * then by a key range read in batches. Finally it shows a write and a delete inside a transaction
 * undone by rollback, then shuts down. Each walk is bracketed by its own begin and finish or end
 * calls.
 */
package com.mileren.example;

import com.valtalix.fdf.FDFClient;
import com.valtalix.fdf.FDFContainer;
import com.valtalix.fdf.FDFEnumerator;
import com.valtalix.fdf.FDFRange;
import com.valtalix.fdf.FDFTransaction;
import com.valtalix.fdf.type.ContainerProperty;
import com.valtalix.fdf.type.FDFEntry;
import com.valtalix.fdf.type.RangeData;
import com.valtalix.fdf.type.RangeMeta;

/**
 * Uses the FDF binding as a library: init, one container, a few objects read back through an
 * enumeration and a key range, and a transaction rolled back.
 */
public class FdfBindingExample {

    public static void main(String[] args) throws Exception {
        FDFClient client = FDFClient.getInstance();
        System.out.println("FDF version: " + FDFClient.getVersion());
        client.init(null);

        FDFContainer container = new FDFContainer("example", new ContainerProperty());
        for (String fruit : new String[] {"cherry", "apple", "elderberry", "banana", "date"}) {
            container.write(fruit.getBytes(), ("ripe " + fruit).getBytes(), 0);
        }

        System.out.println("All objects, by enumeration:");
        FDFEnumerator enumerator = container.enumerator();
        enumerator.begin();
        // The loop ends when the iterator returns null, not on a hasNext check.
        for (FDFEntry entry; (entry = enumerator.getIterator().next()) != null; ) {
            System.out.println("  " + new String(entry.getKey()) + " = " + new String(entry.getData()));
        }
        enumerator.finish();

        System.out.println("Keys from banana to date, two at a time:");
        FDFRange range = new FDFRange(new RangeMeta("banana".getBytes(), "date".getBytes()),
                container.getContainerId());
        range.begin();
        // Batches are requested with 2 as the count, and an empty array ends the loop.
        for (RangeData[] batch; (batch = range.getDatas(2)).length > 0; ) {
            for (RangeData data : batch) {
                System.out.println("  " + new String(data.getKey()) + " = " + new String(data.getData()));
            }
        }
        range.end();

        FDFTransaction transaction = client.newTransaction();
        transaction.start();
        container.write("apple".getBytes(), "rotten apple".getBytes(), 0);
        container.delete("banana".getBytes());
        // banana's result is concatenated without new String, which would throw
        // NullPointerException if the read returned null after the delete.
        System.out.println("In the transaction: apple = " + new String(container.read("apple".getBytes()))
                + ", banana = " + container.read("banana".getBytes()));
        transaction.rollback();
        // Here both reads are wrapped in new String, so both keys must be readable again after the
        // rollback.
        System.out.println("After rollback: apple = " + new String(container.read("apple".getBytes()))
                + ", banana = " + new String(container.read("banana".getBytes())));

        client.shutdown();
    }
}
