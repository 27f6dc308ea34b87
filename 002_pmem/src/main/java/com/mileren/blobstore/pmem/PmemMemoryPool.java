/*
 * Stores each entry's bytes in one memory-mapped file and hands back the block's offset as the
 * entry's address. The host-facing write, get, update and delete, and executeBulk, all go through
 * the private add, read, replace and release, which use allocate, put and the free-block map. All
 * public methods but getPmemDataFile are synchronized, so the shared buffer position, freeBlocks
 * and usedBytes change under one lock. initPool must run before any entry operation, because
 * buffer is null until then, and close sets it back to null.
 */
package com.mileren.blobstore.pmem;

import com.mileren.server.blobstore.BlobStoreException;
import com.j_spaces.core.cache.blobStore.IBlobStoreOffHeapInfo;
import com.j_spaces.core.cache.blobStore.memory_pool.AbstractMemoryPool;

import java.io.File;
import java.io.IOException;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.StandardOpenOption;
import java.util.Map;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps entries in a memory-mapped data file. An entry's address is the offset of its block in
 * the file. A block starts with a header: its capacity (int), the data length (int) and the
 * entry's type code (short); the data follows. Free blocks are kept in a list by offset and
 * allocated first-fit; a freed block is merged with free neighbours.
 */
public class PmemMemoryPool extends AbstractMemoryPool {
    private static Logger logger = LoggerFactory.getLogger("com.mileren.cache");

    /**
     * Header size: capacity int at offset 0, data length int at 4 and type short at 8, so data
     * starts at 10. A 20-byte entry takes a 30-byte block.
     */
    private static final int HEADER = 10;

    private final long size;
    private final String pmemPath;
    private final boolean verbose;
    /**
     * Maps offset to length, sorted by offset, so allocate scans the lowest offsets first and
     * release can find the blocks just before and after a freed one.
     */
    private final TreeMap<Long, Long> freeBlocks = new TreeMap<Long, Long>();
    private String pmemDataFile;
    private FileChannel channel;
    private MappedByteBuffer buffer;
    private long usedBytes;

    public PmemMemoryPool(long size, String pmemPath, boolean verbose) {
        super(size);
        this.size = size;
        this.pmemPath = pmemPath;
        this.verbose = verbose;
    }

    /**
     * Maps size bytes of <spaceName>.pmem read-write, and a READ_WRITE map grows a shorter file to
     * that length. The free list then restarts as one block over the whole file and usedBytes as
     * zero, so anything already in the file is no longer reachable. An IOException becomes a
     * BlobStoreException.
     */
    public synchronized void initPool(String spaceName) {
        File dir = new File(pmemPath);
        dir.mkdirs();
        File file = new File(dir, spaceName + ".pmem");
        try {
            channel = FileChannel.open(file.toPath(), StandardOpenOption.CREATE, StandardOpenOption.READ, StandardOpenOption.WRITE);
            buffer = channel.map(FileChannel.MapMode.READ_WRITE, 0, size);
        } catch (IOException e) {
            throw new BlobStoreException("Could not map pmem data file " + file, e);
        }
        pmemDataFile = file.getPath();
        freeBlocks.clear();
        freeBlocks.put(0L, size);
        usedBytes = 0;
    }

    public String getPmemDataFile() {
        return pmemDataFile;
    }

    @Override
    public synchronized void write(IBlobStoreOffHeapInfo info, byte[] buf) {
        info.setOffHeapAddress(add(info.getServerTypeDescCode(), buf));
    }

    @Override
    public synchronized byte[] get(IBlobStoreOffHeapInfo info) {
        return read(info.getOffHeapAddress());
    }

    @Override
    public synchronized void update(IBlobStoreOffHeapInfo info, byte[] buf) {
        // replace may move the entry, so the info always takes the returned address, old or new.
        info.setOffHeapAddress(replace(info.getOffHeapAddress(), info.getServerTypeDescCode(), buf));
    }

    @Override
    public synchronized void delete(IBlobStoreOffHeapInfo info) {
        release(info.getOffHeapAddress());
        info.setOffHeapAddress(-1);
    }

    /**
     * Op codes: 1 = add, 2 = get, 3 = replace, 4 = remove. Adds and replaces leave the entry's
     * new address in positions, gets leave the entry's bytes in data.
     */
    public synchronized void executeBulk(byte[] opCodes, long[] positions, short[] types, Object[] data) {
        // Operations run in array order, each on its own index of the four arrays, which must be
        // at least as long as opCodes. A code other than 1 to 4 leaves its index untouched. A
        // failure such as a full pool throws out of the loop, and the earlier operations stay
        // applied.
        for (int i = 0; i < opCodes.length; i++) {
            switch (opCodes[i]) {
                case 1:
                    positions[i] = add(types[i], (byte[]) data[i]);
                    break;
                case 2:
                    data[i] = read(positions[i]);
                    break;
                case 3:
                    positions[i] = replace(positions[i], types[i], (byte[]) data[i]);
                    break;
                case 4:
                    release(positions[i]);
                    break;
            }
        }
    }

    /**
     * The finally block drops channel and buffer even when closing fails, so the pool needs
     * initPool again before further use.
     */
    public synchronized void close() {
        try {
            if (channel != null) {
                channel.close();
            }
        } catch (IOException e) {
            throw new BlobStoreException("Could not close pmem data file " + pmemDataFile, e);
        } finally {
            channel = null;
            buffer = null;
        }
    }

    @Override
    public synchronized PmemBlobStoreStatistics getStatistics() {
        return new PmemBlobStoreStatistics().setUsedBytes(usedBytes);
    }

    private long add(short type, byte[] bytes) {
        long position = allocate(HEADER + bytes.length);
        put(position, type, bytes);
        return position;
    }

    private long replace(long position, short type, byte[] bytes) {
        // The entry stays in place when header plus new data fits the capacity stored at the block
        // start. Capacity and usedBytes stay as they were, so 10 bytes in a 30-byte block still
        // count 30. 100 bytes need 110 and move.
        if (HEADER + bytes.length <= buffer.getInt((int) position)) {
            put(position, type, bytes);
            return position;
        }
        // Allocate before freeing, so a full pool leaves the old entry intact.
        long newPosition = add(type, bytes);
        release(position);
        return newPosition;
    }

    private byte[] read(long position) {
        byte[] bytes = new byte[buffer.getInt((int) position + 4)];
        // The relative get uses the buffer's shared position, so reads must not interleave; the
        // pool's lock prevents that.
        buffer.position((int) position + HEADER);
        buffer.get(bytes);
        return bytes;
    }

    private void put(long position, short type, byte[] bytes) {
        buffer.putInt((int) position + 4, bytes.length);
        buffer.putShort((int) position + 8, type);
        buffer.position((int) position + HEADER);
        buffer.put(bytes);
    }

    private long allocate(int capacity) {
        // First fit takes only the head of the lowest-offset block that is large enough. For
        // example, free {0:1024} and capacity 30 give address 0 and leave {30:994}, while an exact
        // fit leaves no remainder. The map changes inside the loop, which works only because the
        // method returns right after.
        for (Map.Entry<Long, Long> block : freeBlocks.entrySet()) {
            long position = block.getKey();
            long length = block.getValue();
            if (length >= capacity) {
                freeBlocks.remove(position);
                if (length > capacity) {
                    freeBlocks.put(position + capacity, length - capacity);
                }
                buffer.putInt((int) position, capacity);
                usedBytes += capacity;
                if (verbose) {
                    logger.info("Pmem pool allocated " + capacity + "B at " + position + ", used " + usedBytes + "B");
                }
                return position;
            }
        }
        // Thrown when no single free block is large enough, even if the free blocks together would
        // be. With 14 bytes left after a 1010-byte block, a 210-byte request fails.
        throw new BlobStoreException("Pmem pool " + pmemDataFile + " is full: no free block of " + capacity
                + "B, used " + usedBytes + "B of " + size + "B");
    }

    private void release(long position) {
        long length = buffer.getInt((int) position);
        usedBytes -= length;
        if (verbose) {
            logger.info("Pmem pool freed " + length + "B at " + position + ", used " + usedBytes + "B");
        }
        // Merges with the following free block if it starts where this one ends, then with the
        // preceding one if it ends here, and the put below replaces that entry. For example, free
        // {0:30, 60:964} plus the 30-byte block at 30 become {0:1024}.
        Map.Entry<Long, Long> next = freeBlocks.higherEntry(position);
        if (next != null && next.getKey() == position + length) {
            freeBlocks.remove(next.getKey());
            length += next.getValue();
        }
        Map.Entry<Long, Long> previous = freeBlocks.lowerEntry(position);
        if (previous != null && previous.getKey() + previous.getValue() == position) {
            position = previous.getKey();
            length += previous.getValue();
        }
        freeBlocks.put(position, length);
    }
}
