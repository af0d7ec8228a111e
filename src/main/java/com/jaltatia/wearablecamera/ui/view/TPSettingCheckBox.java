/*
 * Draws an on/off switch as an image view that flips its checked state and swaps between two
 * images on each click. Every listener passed to setOnClickListener is wrapped so the toggle
 * happens first and the listener sees the new state. Whether the view is enabled follows from the
 * locked and busy flags.
 */
package com.jaltatia.wearablecamera.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Checkable;
import android.widget.ImageView;

/**
 * Customize switch button which support disable and checked image resource
 */
public class TPSettingCheckBox extends ImageView implements Checkable {

    private boolean checked;

    /**
     * Index 0 holds the unchecked image and index 1 the checked one; both stay 0 until setImages
     * is called.
     */
    private int[] imageResIds = new int[2];

    private boolean busy;

    private boolean locked;

    public TPSettingCheckBox(Context context) {
        super(context);
    }

    public TPSettingCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Installs the toggling wrapper even without a listener, so a view built from XML toggles
        // on click.
        setOnClickListener(null);
    }

    public TPSettingCheckBox(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    private void updateImage() {
        setImageResource(checked ? imageResIds[1] : imageResIds[0]);
    }

    public void setImages(int imageResIdUnchecked, int imageResIdChecked) {
        imageResIds[0] = imageResIdUnchecked;
        imageResIds[1] = imageResIdChecked;
        updateImage();
    }

    @Override
    public boolean isChecked() {
        return checked;
    }


    public void setBusy(boolean busy) {
        this.busy = busy;
        // Enabled only when neither locked nor busy; after setLocked(true), setBusy(false) still
        // leaves the view disabled.
        setEnabled(!locked && !this.busy);
    }

    @Override
    public void setChecked(boolean checked) {
        this.checked = checked;
        updateImage();
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
        setEnabled(!this.locked && !busy);
    }

    @Override
    public void setOnClickListener(OnClickListener l) {
        super.setOnClickListener(new ClickToggleListener(l));
    }

    @Override
    public void toggle() {
        setChecked(!isChecked());
    }

    private class ClickToggleListener implements OnClickListener {

        private OnClickListener l;

        public ClickToggleListener(OnClickListener l) {
            this.l = l;
        }

        @Override
        public void onClick(View v) {
            if (v instanceof Checkable) {
                ((Checkable)v).toggle();
            }

            if (l != null) {
                l.onClick(v);
            }
        }
    }
}
