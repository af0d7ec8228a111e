package com.jaltatia.wearablecamera.core.device;

/**
 * Sorting puts bound devices (and group headers, which are always bound) ahead of unbound ones.
 * Two unbound devices compare as equal.
 */
public class BleDevice implements Comparable {
    public String mac;
    public String name;
    public String type;
    public boolean bound = false;
    public boolean groupHeader = false;

    public BleDevice(String mac, String name, String type, boolean bound, boolean groupHeader) {
        this.mac = mac;
        this.name = name;
        this.type = type;
        this.bound = bound;
        this.groupHeader = groupHeader;
    }

    /**
     * Builds a group header row with only a name. It is marked bound so it sorts with bound
     * devices; mac and type stay null.
     */
    public BleDevice(String groupHeaderName) {
        groupHeader = true;
        name = groupHeaderName;
        bound = true;
    }

    @Override
    public String toString() {
        return "TpBleDevice [mac=" + mac + ", name=" + name + ", type=" + type + ", bound=" + bound
                + ", isGroupHeader=" + groupHeader + "]";
    }

    /**
     * Returns -1 when only this device is bound and 1 when only the other one is. It returns 0 when
     * both or neither devices are bound.
     */
    public int compareBound(BleDevice device) {
        if (bound) return device.bound ? 0 : -1;
        if (device.bound) return 1;
        return 0;
    }

    @Override
    public int compareTo(Object another) {
        return compareBound((BleDevice) another);
    }
}
