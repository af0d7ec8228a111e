/*
 * Supplies a plain ListView without dividers as the scrolling content of the pull-to-refresh
 * layout. It answers the base class's top and bottom edge tests from the on-screen positions of
 * the first and last visible rows, and a pull may start only when these hold. The other members
 * read the first visible row, pass a selection to the list, or store a height value.
 */
package com.jaltatia.wearablecamera.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

public class RefreshListView extends RefreshLayoutBase<ListView> {

    private int headerOffset = 0;
    private int footerOffset = 0;

    private int refreshGridViewHeight;

    public RefreshListView(Context context) {
        this(context, null);
    }

    public RefreshListView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RefreshListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean isAtTop() {
        /*
         * 当前可见item的第一个，如果是位置0，则判断item的position是否在listview顶部
         */

        if (contentView.getFirstVisiblePosition() == 0) {
            // A list with no child rows counts as being at the top.
            View firstItem = contentView.getChildAt(0);
            if (firstItem == null) {
                return true;
            }
            int[] listItemLocation = new int[2];
            firstItem.getLocationOnScreen(listItemLocation);
            int[] listLocation = new int[2];
            contentView.getLocationOnScreen(listLocation);
            if (listItemLocation[1] == listLocation[1]) {
                return true; // 已经滚到最顶端
            }
        }
        return false;
    }

    @Override
    public boolean isAtBottom() {
        /*
         * 当前的最后一个可见item等于adapter的最后一个，则判断其中的最后一个是否在list的底部线
         */

        if (contentView.getLastVisiblePosition() == contentView.getCount() - 1) {
            // The last child is examined only when the adapter's last item is visible.
            View listBottomItem = contentView.getChildAt(contentView.getChildCount() - 1);
            if (listBottomItem == null) {
                return true;
            }
            int[] listBottomItemLocation = new int[2];
            int bottomItemHeight = listBottomItem.getHeight();
            listBottomItem.getLocationOnScreen(listBottomItemLocation);
            int[] listLocation = new int[2];
            contentView.getLocationOnScreen(listLocation);
            // The last row's bottom must equal the list's bottom exactly; e.g. a list at Y 100
            // with height 600 needs the row to end at 700, and a row ending at 690 does not count.
            if (listBottomItemLocation[1] + bottomItemHeight == listLocation[1] + contentView.getHeight()) {
                return true; // 已经滚到最底部
            }
        }
        return false;
    }

    public int getCurrenSelection() {
        // Returns the first visible row's position, not the list's selected item.
        return contentView.getFirstVisiblePosition();
    }

    public int getRefreshGridViewHeight() {
        return refreshGridViewHeight;
    }

    @Override
    protected void setContentView(Context context) {
        contentView = new ListView(context);
        // Sends list scroll states to the base layout's onScrollStateChanged.
        contentView.setOnScrollListener(this);
        contentView.setDivider(null);
        contentView.setScrollBarStyle(ListView.SCROLLBARS_OUTSIDE_OVERLAY);
    }

    public void setRefreshGridViewHeight(int refreshGridViewHeight) {
        // Only stored and read back by the getter.
        this.refreshGridViewHeight = refreshGridViewHeight;
    }

    public void setSelection(int position) {
        contentView.setSelection(position);
    }
}
