/*
 * Describes a known device (smart charger, TCP or HTTP camera, or offline placeholder) with its
 * network addresses, connection timestamps and reported hardware and software details. Instances
 * are Serializable, and every instance field except wlanMac is public and set directly by callers.
 * The type predicates compare the type enum by equals on the constant and return false when type
 * is null.
 */
package com.jaltatia.wearablecamera.core.device;

import java.io.Serializable;

public class DevInfo implements Serializable {
    private static final String TAG = DevInfo.class.getSimpleName();

    public static enum DevType {
        DEV_TYPE_SMART_CHARGER, DEV_TYPE_CAMERA_TCP, DEV_TYPE_CAMERA_HTTP, DEV_TYPE_OFFLINE,
    }
    /**
     * Calls equals on the constant, so a null type returns false instead of throwing.
     */
    public static final boolean isSmartChargerType(DevType type) {
        return DevType.DEV_TYPE_SMART_CHARGER.equals(type);
    }

    public DevType type;
    public String ssid;
    public String ip;
    public int cmdPort;
    public int dataPort;
    private String wlanMac;
    public String deviceId;
    public String btMac;
    public boolean connected;
    public long lastConnTime;
    public long updatedTime;

    public String name;
    public String description;
    public int productId;
    public int vendorId;
    public String hwId;
    public String hwVersion;
    public String swVersion;

    public String version;
    public String protocol;
    public String status;
    public String reserved5;
    public int reserved1;
    public int reserved2;
    public int reserved3;
    public int reserved4;

    /**
     * Only type is set; strings stay null, numbers zero and connected false.
     */
    public static DevInfo createOffline() {
        DevInfo devInfo = new DevInfo();
        devInfo.type = DevType.DEV_TYPE_OFFLINE;
        return devInfo;
    }

    public DevInfo() {
    }

    /**
     * Fills in fixed default command and data ports and also uses wlanMac as deviceId. It stamps
     * lastConnTime and updatedTime with the same current time in milliseconds.
     */
    public DevInfo(DevType type, String ip, String wlanMac, String btMac, String ssid) {
        this.type = type;
        this.ssid = ssid;
        this.ip = ip;
        this.cmdPort = 7878;
        this.dataPort = 8787;
        this.wlanMac = wlanMac;
        this.deviceId = wlanMac;
        this.btMac = btMac;
        this.lastConnTime = System.currentTimeMillis();
        this.updatedTime = this.lastConnTime;
    }

    /**
     * Changes only wlanMac; deviceId keeps the value copied at construction.
     */
    public void setWlanMac(String wlanMac) {
        this.wlanMac = wlanMac;
    }

    public String getWlanMac() {
        return wlanMac;
    }

    public boolean isCameraTcp() {
        return DevType.DEV_TYPE_CAMERA_TCP.equals(type);
    }

    public boolean isCameraHttp() {
        return DevType.DEV_TYPE_CAMERA_HTTP.equals(type);
    }

    public boolean isOffline() {
        return DevType.DEV_TYPE_OFFLINE.equals(type);
    }

    public boolean isSmartCharger() {
        return isSmartChargerType(type);
    }

    @Override
    public String toString() {
        return "DevInfo [deviceId=" + deviceId + ", type=" + type + ", ssid=" + ssid + ", wlanMac=" + wlanMac
                + ", btMac=" + btMac + ", connected=" + connected + ", lastConnTime=" + lastConnTime
                + ", updatedTime=" + updatedTime + ", name=" + name + ", description=" + description + ", productId="
                + productId + ", vendorId=" + vendorId + ", hwId=" + hwId + ", hwVersion=" + hwVersion
                + ", swVersion=" + swVersion + ", ip=" + ip + ", cmdPort=" + cmdPort + ", dataPort=" + dataPort
                + ", version=" + version + ", protocol=" + protocol + ", status=" + status + "]";
    }
}
