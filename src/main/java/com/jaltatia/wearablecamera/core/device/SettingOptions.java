/*
 * Abstract option list that DevSetting selects from by index or value; enabled defaults to true.
 */
package com.jaltatia.wearablecamera.core.device;

public abstract class SettingOptions {
    public boolean enabled = true;
    public abstract int size();
    public abstract int indexOf(Object obj);
    public abstract Object getValue(int index, Object def);
}
