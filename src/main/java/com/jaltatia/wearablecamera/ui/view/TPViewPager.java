package com.jaltatia.wearablecamera.ui.view;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * Full-screen media pager of the album viewer.
 */
public class TPViewPager extends ViewPager {

    public interface OnPageChangeListener extends ViewPager.OnPageChangeListener {
    }

    public TPViewPager(Context context) {
        super(context);
    }

    public TPViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Colours the pager and the pages it holds now.
     */
    public void setPageBackgroundColor(int color) {
        setBackgroundColor(color);
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setBackgroundColor(color);
        }
    }

    /**
     * Keeps the same page in view after n pages were inserted before it. Call it after the
     * adapter's notifyDataSetChanged: the pages are rebuilt at their new positions.
     */
    public void offsetCurrentItem(int n) {
        int item = getCurrentItem() + n;
        PagerAdapter adapter = getAdapter();
        setAdapter(adapter);
        setCurrentItem(item, false);
    }
}
