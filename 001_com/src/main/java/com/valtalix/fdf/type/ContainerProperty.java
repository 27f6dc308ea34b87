/*
 * Holds the settings given to NativeFDFContainer.FDFOpenContainer when a container is created. The
 * settings have setters but no Java getter reads them back. A fresh instance keeps the Java
 * defaults: 0, false and a null durability level.
 */
package com.valtalix.fdf.type;

/**
 * Settings of a container to create. FDFOpenContainer sets the opened container's id here.
 */
public class ContainerProperty {
    private long size;
    private boolean evicting;
    private boolean persistent;
    private DurabilityLevel durabilityLevel;
    private int shardNumber;
    private boolean writethru;
    /**
     * Has a getter and no setter; FDFContainer reads it right after the open call to learn which
     * container it got.
     */
    private long containerId;

    public void setSize(long size) {
        this.size = size;
    }

    public void setEvicting(boolean evicting) {
        this.evicting = evicting;
    }

    public void setPersistent(boolean persistent) {
        this.persistent = persistent;
    }

    public void setDurabilityLevel(DurabilityLevel durabilityLevel) {
        this.durabilityLevel = durabilityLevel;
    }

    public void setShardNumber(int shardNumber) {
        this.shardNumber = shardNumber;
    }

    public void setWritethru(boolean writethru) {
        this.writethru = writethru;
    }

    public long getContainerId() {
        return containerId;
    }
}
