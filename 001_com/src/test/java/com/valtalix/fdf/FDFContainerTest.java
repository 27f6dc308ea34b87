/*
 * Tests FDFContainer and the range API over native containers, each case using its own container
 * name. Most cases share filled(), whose five keys are written out of order. Results in key order
 * therefore show that the native walk sorts them.
 */
package com.valtalix.fdf;

import com.valtalix.fdf.exception.FDFContainerException;
import com.valtalix.fdf.type.ContainerProperty;
import com.valtalix.fdf.type.FDFEntry;
import com.valtalix.fdf.type.FDFObjectOp;
import com.valtalix.fdf.type.RangeData;
import com.valtalix.fdf.type.RangeMeta;
import org.junit.Test;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import static com.valtalix.fdf.type.FDFObjectOpType.*;
import static org.junit.Assert.*;

public class FDFContainerTest {

    private static byte[] b(String s) {
        return s.getBytes();
    }

    /* keys out of order; each value is the key in upper case */
    private static FDFContainer filled(String name) throws Exception {
        FDFContainer c = new FDFContainer(name, new ContainerProperty());
        for (String k : new String[] {"c", "ab", "b", "a", "bb"}) {
            c.write(b(k), b(k.toUpperCase()), 0);
        }
        return c;
    }

    @Test
    public void openFindsOnlyExistingContainers() throws Exception {
        try {
            // Opening with flags 4 fails for a name not yet created, and finds the same id once
            // the constructor has created it.
            FDFContainer.openContainer("openMissing", 4);
            fail();
        } catch (FDFContainerException expected) {
        }
        FDFContainer created = new FDFContainer("openExisting", new ContainerProperty());
        assertEquals(created.getContainerId(), FDFContainer.openContainer("openExisting", 4).getContainerId());
    }

    @Test
    public void writeModesReadAndDelete() throws Exception {
        FDFContainer c = new FDFContainer("modes", new ContainerProperty());
        // Write statuses: 1 is success, 13 is a mode-1 write to a present key, and 12 is a mode-2
        // write to an absent key; a refused write leaves the value as it was.
        assertEquals(1, c.write(b("k"), b("v0"), 0));
        assertEquals(13, c.write(b("k"), b("v1"), 1));
        assertEquals(1, c.write(b("n"), b("v1"), 1));
        assertEquals(1, c.write(b("k"), b("v2"), 2));
        assertEquals(12, c.write(b("x"), b("v"), 2));
        // n holds v1 from its mode-1 write; k holds v2 from mode 2, not the v1 of its refused
        // mode-1 write.
        assertEquals("v1", new String(c.read(b("n"))));
        assertEquals("v2", new String(c.read(b("k"))));
        assertNull(c.read(b("x")));
        c.delete(b("k"));
        assertNull(c.read(b("k")));
        try {
            // Deleting a missing key throws, since delete checks the native status.
            c.delete(b("k"));
            fail();
        } catch (FDFContainerException expected) {
        }
    }

    @Test
    public void bulkOpSetsEachRetCodeAndGetData() throws Exception {
        FDFContainer c = new FDFContainer("bulk", new ContainerProperty());
        c.write(b("a"), b("1"), 0);
        List<FDFObjectOp> ops = Arrays.asList(new FDFObjectOp(ADD, b("a"), b("2")),
                new FDFObjectOp(ADD, b("b"), b("3")), new FDFObjectOp(REPLACE, b("b"), b("4")),
                new FDFObjectOp(REPLACE, b("c"), b("5")), new FDFObjectOp(REMOVE, b("a")),
                new FDFObjectOp(GET, b("b")), new FDFObjectOp(GET, b("a")));
        c.bulkOp(ops);
        // The same statuses come back per op, with ops applied in list order: ADD of the existing
        // a gives 13, REPLACE of the missing c gives 12, and GET of a after its REMOVE gives 12.
        int[] expected = {13, 1, 1, 12, 1, 1, 12};
        for (int i = 0; i < expected.length; i++) {
            assertEquals("op " + i, expected[i], ops.get(i).getRetCode());
        }
        // GET of b sees 4, from the REPLACE earlier in the same bulk.
        assertEquals("4", new String(ops.get(5).getData()));
    }

    @Test
    public void iteratorWalksInBatchesInKeyOrder() throws Exception {
        StringBuilder seen = new StringBuilder();
        // Batch size 2 over five objects gives batches of 2, 2 and 1; then an empty batch ends the
        // walk.
        for (Iterator<FDFObjectOp> it = filled("iter").iterator(2); it.hasNext(); ) {
            FDFObjectOp op = it.next();
            seen.append(new String(op.getKey())).append(new String(op.getData()));
        }
        assertEquals("aAabABbBbbBBcC", seen.toString());
    }

    @Test
    public void enumeratorWalksInKeyOrder() throws Exception {
        FDFEnumerator e = filled("enum").enumerator();
        e.begin();
        StringBuilder seen = new StringBuilder();
        // The enumerator's iterator returns null after the last entry; finish is called once the
        // loop ends.
        for (FDFEntry entry; (entry = e.getIterator().next()) != null; ) {
            seen.append(new String(entry.getKey())).append(new String(entry.getData()));
        }
        e.finish();
        assertEquals("aAabABbBbbBBcC", seen.toString());
    }

    @Test
    public void rangeReturnsInclusiveBoundsInBatches() throws Exception {
        // The range is built from the container id, not from the FDFContainer.
        FDFRange range = new FDFRange(new RangeMeta(b("ab"), b("bb")), filled("range").getContainerId());
        range.begin();
        RangeData[] first = range.getDatas(2);
        RangeData[] second = range.getDatas(2);
        // Keys ab, b and bb fall inside ab..bb with both ends kept; batches of 2 give 2, then 1,
        // then an empty batch.
        assertEquals(0, range.getDatas(2).length);
        range.end();
        // end leaves the cursor at 0.
        assertEquals(0, range.getMeta().getFDFCursor().getCursor());
        assertEquals(2, first.length);
        assertEquals(1, second.length);
        assertEquals("ab", new String(first[0].getKey()));
        // The first batch's second entry is key b, whose value is B.
        assertEquals("B", new String(first[1].getData()));
        assertEquals("bb", new String(second[0].getKey()));
    }
}
