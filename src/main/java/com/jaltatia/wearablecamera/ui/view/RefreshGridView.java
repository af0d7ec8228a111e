/*
 * Supplies a sticky-header grid as the scrolling content of the pull-to-refresh layout and tells
 * the base class when that grid is scrolled fully to its top or bottom. Those answers decide
 * whether a drag may pull out the header or the footer. Both edge tests compare the on-screen
 * position of the first or last child with the grid's own bounds. The remaining methods pass
 * selections and the sticky-header switch to the grid or store a height value.
 */
package com.jaltatia.wearablecamera.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.tonicartos.widget.stickygridheaders.StickyGridHeadersGridView;

public class RefreshGridView extends RefreshLayoutBase<StickyGridHeadersGridView> {

    private int refreshGridViewHeight;

    public RefreshGridView(Context context) {
        this(context, null);
    }

    public RefreshGridView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RefreshGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void jumpToPosition(int position) {
        // This, setGridSelectionWithHeader and setRawSelection all end in the same setSelection
        // call on the grid.
        setSelectionWithoutLayout(position);
    }

    public void setStickyEnabled(boolean enable) {
        contentView.setAreHeadersSticky(enable);
    }

    @Override
    public boolean isAtTop() {
        /*
         * 当前可见item的第一个，如果是位置0，则判断item的position是否在gridview顶部
         */
        if (contentView.getFirstVisiblePosition() == 0) {
            // Compares the top of the first child on screen with the grid's top; having no child
            // at all counts as being at the top.
            View firstItem = contentView.getChildAt(0);
            if (firstItem == null) {
                return true;
            }
            int[] gridLocation = new int[2];
            firstItem.getLocationOnScreen(gridLocation);
            int[] listLocation = new int[2];
            contentView.getLocationOnScreen(listLocation);
            if (gridLocation[1] == listLocation[1]) {
                return true; // 已经滚到最顶端
            }
        }
        return false;
    }

    @Override
    public boolean isAtBottom() {
        /*
         * 当前的最后一个可见item等于adapter的最后一个，则判断其中的最后一个是否在grid的底部线
         */
        if (contentView.getLastVisiblePosition() == contentView.getCount() - 1) {
            // The last child's bottom must be at or above the grid's bottom; e.g. a grid at screen
            // Y 100 with height 600 and a last child at Y 640 with height 60 gives 700 <= 700, so
            // at bottom.
            View gridBottomItem = contentView.getChildAt(contentView.getChildCount() - 1);
            if (gridBottomItem == null) {
                return true;
            }
            int[] gridBottomItemLocation = new int[2];
            int bottomItemHeight = gridBottomItem.getHeight();
            gridBottomItem.getLocationOnScreen(gridBottomItemLocation);
            int[] gridLocation = new int[2];
            contentView.getLocationOnScreen(gridLocation);
            if (gridBottomItemLocation[1] + bottomItemHeight <= gridLocation[1] + contentView.getHeight()) {
                return true; // 已经滚到最底部
            }
        }
        return false;
    }

    /**
     * True when all the content fits in the grid, so no pull gesture can ask for more.
     */
    public boolean needsLoadMore() {
        // When the position checks pass but the grid has no child, both edge tests return true, so
        // this does too.
        return isAtTop() && isAtBottom();
    }

    public int getRefreshGridViewHeight() {
        return refreshGridViewHeight;
    }

    @Override
    protected void setContentView(Context context) {
        contentView = new StickyGridHeadersGridView(context);
        // Registers the base layout as scroll listener so its onScrollStateChanged hears the
        // grid's scroll states.
        contentView.setOnScrollListener(this);
        contentView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
    }

    public void setEmptyView(int viewId) {
        // The empty view goes beside this layout, whose onLayout stacks all of its own children.
        ViewGroup parent = (ViewGroup) getParent();
        // Must run after this view has a ViewGroup parent; with no parent, parent.addView throws a
        // NullPointerException.
        View emptyView = LayoutInflater.from(getContext()).inflate(viewId, parent, false);
        parent.addView(emptyView);
        contentView.setEmptyView(emptyView);
    }

    public void setGridSelectionWithHeader(int position) {
        contentView.setSelection(position);
    }

    public void setRawSelection(int position) {
        contentView.setSelection(position);
    }

    public void setRefreshGridViewHeight(int refreshGridViewHeight) {
        // Only stored and read back by the getter.
        this.refreshGridViewHeight = refreshGridViewHeight;
    }

    protected void setSelectionWithoutLayout(int position) {
        contentView.setSelection(position);
    }

}
