/*
 * Builds a row or column of selectable mode buttons from label and value arrays and tracks one
 * checked value. setItems must run first: it inflates one view per label, tags each view with its
 * value and attaches the shared click listener. Selection goes through selectItem, which redraws
 * every item's label and dot and reports the change. Clicks, setItemChecked, selectNext and
 * selectPrevious all use selectItem. Values in hiddenItems can still be found but are skipped by
 * clicks and by stepping.
 */
package com.jaltatia.wearablecamera.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jaltatia.cardv.R;
import com.jaltatia.wearablecamera.network.Logger;

import java.util.ArrayList;
import java.util.List;

public class TPModeLayout extends LinearLayout {

    private static final String TAG = TPModeLayout.class.getSimpleName();

    public interface OnItemChangedListener {
        void onItemChanged(TPModeLayout modeLayout, int position, String item, int lastPosition, String lastItem);

        void onItemSelected(TPModeLayout modeLayout, int position, String item);
    }

    private String[] labels;
    private String[] values;
    private View[] itemViews;

    //事件监听
    private OnItemChangedListener itemChangedListener;

    //隐藏项，由代码隐藏
    private List<String> hiddenItems = new ArrayList<>();

    //当前选中项
    private int checkedIndex = -1;

    public TPModeLayout(Context context) {
        super(context);
    }

    public TPModeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TPModeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    private void selectItem(String item, boolean notify) {
        // Selecting the value that is already checked does nothing, so no change event fires.
        if (checkedIndex >= 0 && values[checkedIndex].equals(item)) {
            return;
        }

        int lastCheckedIndex = checkedIndex;
        // Every item is redrawn, and only the matching one gets an enabled label and a visible
        // dot. checkedIndex moves only if the value is found.
        for (int i = 0; i < values.length; i++) {
            boolean selected = values[i].equals(item);
            if (selected) {
                checkedIndex = i;
            }
            TextView label = (TextView) itemViews[i].findViewById(R.id.liveview_mode);
            label.setEnabled(selected);
            View indicator = itemViews[i].findViewById(R.id.liveview_mode_point);
            indicator.setVisibility(selected ? VISIBLE : INVISIBLE);
        }
        if (notify && itemChangedListener != null) {
            // lastItem is an empty string when nothing was checked before, as on the first
            // selection.
            itemChangedListener.onItemChanged(this, checkedIndex, values[checkedIndex], lastCheckedIndex, lastCheckedIndex < 0 ? "" : values[lastCheckedIndex]);
        }
    }

    /**
     * Finds the view by the value tag set in setItems. If found, it also records the item as
     * hidden unless the new visibility is VISIBLE.
     */
    public void setItemVisibility(String item, int visibility) {
        View itemView = findViewWithTag(item);
        if (itemView != null) {
            itemView.setVisibility(visibility);
            setItemHidden(item, visibility == VISIBLE);
        }
    }

    /**
     * Adds item to hiddenItems when visible is false and removes it when visible is true, never
     * storing a duplicate.
     */
    public void setItemHidden(String item, boolean visible) {
        if (!hiddenItems.contains(item) && !visible) {
            hiddenItems.add(item);
        } else if (hiddenItems.contains(item) && visible) {
            hiddenItems.remove(item);
        }
    }

    public void setItems(String[] labels, String[] values) {
        if (labels == null) {
            Logger.warn(TAG, "Labels is null");
            return;
        }
        Logger.debug(TAG,String.valueOf(labels.length));
        Logger.debug(TAG,values == null ? "null" : String.valueOf(values.length));
        this.labels = labels;
        // Missing values, or a value count that differs from the label count, fall back to using
        // the labels as values; three labels with two values use the three labels.
        if (values == null || values.length != labels.length) {
            this.values = this.labels;
        } else {
            this.values = values;
        }
        itemViews = new View[labels.length];
        for (int i = 0; i < labels.length; i++) {
            // In a horizontal layout each item gets zero width and weight 1, in a vertical one
            // zero height and weight 1, so the items split the space equally.
            if(getOrientation() == HORIZONTAL) {
                itemViews[i] = inflate(getContext(), R.layout.item_liveivew_mode_button_vertical, null);
                LayoutParams itemLayoutParam = new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT);
                itemLayoutParam.weight = 1;
                itemViews[i].setVisibility(VISIBLE);
                TextView labelView = (TextView) itemViews[i].findViewById(R.id.liveview_mode);
                labelView.setText(labels[i]);
                addView(itemViews[i], itemLayoutParam);
            } else {
                itemViews[i] = inflate(getContext(), R.layout.item_liveview_mode_button_horizontal, null);
                LayoutParams itemLayoutParam = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, 0);
                itemLayoutParam.weight = 1;
                itemViews[i].setVisibility(VISIBLE);
                TextView labelView = (TextView) itemViews[i].findViewById(R.id.liveview_mode);
                labelView.setText(labels[i]);
                addView(itemViews[i], itemLayoutParam);
            }
            // The value tag links a view back to its item for clicks and for setItemVisibility.
            itemViews[i].setTag(this.values[i]);
            itemViews[i].setOnClickListener(itemClickListener);
        }
    }

    /**
     * @return false if there aren't available items when go previous.
     */
    public boolean selectPrevious() {
        int previous = 1;
        // Steps back past hidden values to the nearest selectable one. With nothing checked,
        // checkedIndex is -1 and the method returns false at once.
        while (checkedIndex - previous >= 0) {
            String item = values[checkedIndex - previous];
            if (isSelectable(item)) {
                selectItem(item, true);
                return true;
            }
            previous++;
        }
        return false;
    }

    protected boolean isSelectable(String item) {
        boolean visibility =  !hiddenItems.contains(item);
        return visibility;
    }

    protected int indexOf(String item) {
        for (int i = 0; i < values.length; i++) {
            if (values[i].equals(item)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * @return false if there aren't available items when go next.
     */
    public boolean selectNext() {
        int next = 1;
        // With nothing checked, checkedIndex -1 makes the scan start at index 0, so the first
        // selectable value is chosen.
        while (checkedIndex + next < values.length) {
            String item = values[checkedIndex + next];
            if (isSelectable(item)) {
                selectItem(item, true);
                return true;
            }
            next++;
        }
        return false;
    }

    public String getCheckedItem() {
        // Valid only after a value has been checked, since checkedIndex starts at -1.
        return values[checkedIndex];
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Disabling makes the items unclickable and halves the alpha.
        if (itemViews != null) {
            for (int i = 0; i < itemViews.length; i++) {
                itemViews[i].setClickable(enabled);
            }
        }
        setAlpha(enabled ? 1.f : 0.5f);
    }

    private OnClickListener itemClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            String item = String.valueOf(v.getTag());
            // onItemSelected fires on every click, even on a hidden or already checked item;
            // indexOf returns -1 for an unknown tag.
            if (itemChangedListener != null) {
                itemChangedListener.onItemSelected(TPModeLayout.this, indexOf(item), item);
            }
            if (isSelectable(item)) {
                selectItem(item, true);
            }
        }
    };

    /**
     * Checks the item without notifying the listener, for setting state from code.
     */
    public void setItemChecked(String item) {
        selectItem(item, false);
    }

    public void setOnItemChangedListener(OnItemChangedListener onItemChangedListener) {
        this.itemChangedListener = onItemChangedListener;
    }
}
