/*
 * Holds one battery reading: the level plus the charging, support, online and temperature flags.
 * Callers fill it through setters or createDefault and order readings through Comparable, where
 * readings that agree on every field compare as equal and all others are ranked by percent.
 */
package com.jaltatia.wearablecamera.core.device;

public class BatteryInfo implements Comparable {
    // 电池电量
    private int percent;
    // 是否正在充电
    private boolean charging;
    // 是否支持
    private boolean support;
    // 是否在线
    private boolean online;
    // 温度是否异常
    private boolean temperatureException;

    /**
     * Returns a reading with every field explicitly set to zero or false, the same values a fresh
     * instance already gets from Java defaults.
     */
    public static BatteryInfo createDefault() {
        BatteryInfo batteryInfo = new BatteryInfo();
        batteryInfo.setPercent(0);
        batteryInfo.setCharging(false);
        batteryInfo.setSupport(false);
        batteryInfo.setOnline(false);
        batteryInfo.setTemperatureException(false);
        return batteryInfo;
    }

    public BatteryInfo() {
    }

    public int getPercent() {
        return percent;
    }

    /**
     * Returns 0 only when all five fields match; otherwise only percent decides, so 80 against 50
     * gives 1. Equal percent with any differing flag gives -1 from both a.compare(b) and
     * b.compare(a). A null argument throws NullPointerException.
     */
    public int compare(BatteryInfo info) {
        if (this.percent == info.percent &&
                this.charging == info.charging &&
                this.support == info.support &&
                this.online == info.online &&
                this.temperatureException == info.temperatureException) {
            return 0;
        }
        return percent > info.percent ? 1 : -1;
    }

    public void setPercent(int percent) {
        this.percent = percent;
    }

    public void setSupport(boolean support) {
        this.support = support;
    }

    public void setTemperatureException(boolean temperatureException) {
        this.temperatureException = temperatureException;
    }

    public boolean isSupport() {
        return this.support;
    }

    public boolean isCharging() {
        return charging;
    }

    @Override
    public int compareTo(Object o) {
        return compare((BatteryInfo) o);
    }

    public void setCharging(boolean charging) {
        this.charging = charging;
    }

    public void setOnline(boolean online) {
        this.online = online;
    }

    @Override
    public String toString() {
        return "BatteryInfo [percent=" + percent + ", isCharging=" + charging + ", isSupport=" + support
                + ", isOnline=" + online + ", isTemperatureException=" + temperatureException + "]";
    }

}
