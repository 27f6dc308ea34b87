/*
 * Result of DeviceController.insertIfAbsent: the chosen device, and whether the space already held
 * it, which calls for recovery rather than a fresh start on it.
 */
package com.mileren.blobstore.utils;

public class FreeDevice {

    private String deviceName;
    private boolean usedBeforeWithCurrentSpace;

    public FreeDevice(String deviceName, boolean usedBeforeWithCurrentSpace) {
        this.deviceName = deviceName;
        this.usedBeforeWithCurrentSpace = usedBeforeWithCurrentSpace;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public boolean isUsedBeforeWithCurrentSpace() {
        return usedBeforeWithCurrentSpace;
    }
}
