/*
 * Serializable holder for one entry in an option list: its index, raw option value and display
 * text, and whether choosing it first shows a confirmation with the given message.
 */
package com.jaltatia.wearablecamera.ui.settings.camera;

import java.io.Serializable;

public class SettingsDisplayBean implements Serializable {
    public int index;
    public Object option;

    public String displayOptionText;
    public boolean showSelectConfirmDialog;
    //显示确认提示的文案
    public String selectConfirmDialogMsg;

    public SettingsDisplayBean(int index, Object option) {
        this.index = index;
        this.option = option;
    }

    @Override
    public String toString() {
        return "SettingsDisplayBean [index=" + index + ", option=" + option + ", displayOptionText=" + displayOptionText + ", showSelectConfirmDialog=" + showSelectConfirmDialog
                + ", selectConfirmDialogMsg=" + selectConfirmDialogMsg + "]";
    }

}
