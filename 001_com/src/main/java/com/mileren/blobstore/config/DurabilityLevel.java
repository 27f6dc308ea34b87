package com.mileren.blobstore.config;

/**
 * FDFManager matches these names to the FDF durability levels.
 */
public enum DurabilityLevel {
    SW_CRASH_SAFE,
    HW_CRASH_SAFE
}
