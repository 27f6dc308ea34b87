/*
 * Collects the pool size, pmem path and verbose flag, then builds a single PmemBlobStoreHandler
 * and caches it. Repeated create calls return that same handler.
 */
package com.mileren.blobstore.pmem.config;

import com.mileren.blobstore.pmem.PmemBlobStoreHandler;
import com.mileren.internal.utils.StringUtils;

public class PmemBlobStoreConfigurer {
    /**
     * Stays null until the first successful create. After that it short-circuits every later call.
     */
    private PmemBlobStoreHandler pmemBlobStoreHandler;
    private String memoryPoolSize;
    private String pmemPath;
    private boolean verbose = false;

    public PmemBlobStoreConfigurer() {
    }

    public PmemBlobStoreConfigurer setMemoryPoolSize(String memoryPoolSize) {
        this.memoryPoolSize = memoryPoolSize;
        return this;
    }

    public PmemBlobStoreConfigurer setPmemPath(String pmemPath) {
        this.pmemPath = pmemPath;
        return this;
    }

    public PmemBlobStoreConfigurer setVerbose(boolean verbose) {
        this.verbose = verbose;
        return this;
    }

    public PmemBlobStoreHandler create() {
        // Once a handler exists, the setters no longer affect what create returns.
        if (pmemBlobStoreHandler != null) {
            return pmemBlobStoreHandler;
        }

        // This property is set before the checks below, so it is set even when create then throws.
        System.setProperty("space-config.engine.blobstore_use_bulks", "true");

        if (memoryPoolSize == null)
            throw new IllegalArgumentException("Please configure memoryPoolSize. it's a required property.");
        // A null parse result is rejected in the same way as a missing size.
        Long size = StringUtils.parseStringAsBytes(memoryPoolSize);
        if (size == null)
            throw new IllegalArgumentException("Please configure memoryPoolSize. it's a required property.");

        if (pmemPath == null)
            throw new IllegalArgumentException("Please configure pmemPath. it's a required property.");

        pmemBlobStoreHandler = new PmemBlobStoreHandler(size, pmemPath, verbose);
        return pmemBlobStoreHandler;
    }

    /**
     * Alias for create, with the same caching and validation.
     */
    public PmemBlobStoreHandler storageHandler() {
        return create();
    }
}
