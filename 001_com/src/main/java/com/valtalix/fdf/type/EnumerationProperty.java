package com.valtalix.fdf.type;

/**
 * Passed to the native enumeration only when enabled.
 */
public class EnumerationProperty {
    private final boolean enabled;

    public EnumerationProperty(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean checkEnableStatus() {
        return enabled;
    }
}
