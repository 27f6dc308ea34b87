package com.mileren.blobstore.config;

/**
 * FDFManager matches these names: WRITE_THRU is write-through, WRITE_BEHIND is not.
 */
public enum WriteMode {
    WRITE_THRU,
    WRITE_BEHIND
}
