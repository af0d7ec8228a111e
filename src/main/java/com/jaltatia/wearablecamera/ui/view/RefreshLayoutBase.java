/*
 * Stacks a header, a content view supplied by a subclass, and a footer vertically, then scrolls
 * itself so normally only the content shows, with the header hidden above at scroll position
 * restPosition. Touches go to the content until onInterceptTouchEvent sees a drag past
 * triggerDistance away from an edge the subclass reports through isAtTop or isAtBottom. From then
 * on onTouchEvent scrolls the whole layout by half the finger movement. On release the header or
 * footer is either held open, setting state to REFRESH or LOAD and notifying a listener, or
 * scrolled back. A Scroller, stepped in computeScroll, animates every move, and finishRefreshing
 * and finishLoading return to rest.
 */
package com.jaltatia.wearablecamera.ui.view;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.view.MotionEventCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.Scroller;
import android.widget.TextView;

import com.jaltatia.cardv.R;
import com.jaltatia.wearablecamera.core.download.ThumbnailLoader;
import com.jaltatia.wearablecamera.network.AppUtils;

import java.text.SimpleDateFormat;

public abstract class RefreshLayoutBase<T extends View> extends ViewGroup implements AbsListView.OnScrollListener {

    /**
     * 视图几种状态
     */
    public static final int RESET = 0;
    /**
     * Outside RESET, onLayout no longer snaps the scroll back to restPosition, and LOAD also
     * blocks dragging.
     */
    public static final int REFRESH = 3;
    public static final int LOAD = 4;

    private View headerView;

    protected T contentView;

    private View footerView;

    private Scroller scroller;

    /**
     * Scroll Y at which the content's top meets this view's top: smaller values show the header,
     * larger ones the footer. It is recomputed in every onLayout.
     */
    private int restPosition;

    /**
     * Set during intercepted moves and at scroll idle; canPullUp also decides whether a release
     * takes the footer path or the header path.
     */
    private boolean canPullDown;

    private boolean canPullUp;

    protected int state;

    private int deltaY;

    private int lastRawY;

    /**
     * Drag limits in pixels: a downward drag scrolls only while scrollY is above -maxHeaderPull,
     * an upward one only while scrollY is below restPosition + maxFooterPull.
     */
    private int maxHeaderPull;

    private int maxFooterPull;

    private int screenHeight;

    private final double dragRatio = 1.5;

    protected OnRefreshListener refreshListener;

    /**
     * Minimum drag, from AppUtils.dipToPxApp(4), before a move is taken away from the content;
     * triggerDistanceUp is the same threshold for upward drags.
     */
    private final int triggerDistance = AppUtils.dipToPxApp(4);

    private final int triggerDistanceUp = -triggerDistance;

    private boolean refreshable;

    private boolean loadable;

    protected OnLoadListener loadListener;

    private ImageView headerImage;

    private ImageView footerImage;

    private TextView headerText;

    private TextView footerText;

    public Context context;

    private ThumbnailLoader camImageLoader;

    public static interface OnLoadListener {
        void onLoad();
    }

    public static interface OnRefreshListener {

        void onRefresh();

    }

    public RefreshLayoutBase(Context context) {
        this(context, null);
    }

    public RefreshLayoutBase(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RefreshLayoutBase(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs);
        restPosition = 0;
        lastRawY = 0;
        refreshable = true;
        loadable = true;
        state = RESET;
        maxHeaderPull = 200;
        maxFooterPull = 200;
        canPullUp = false;
        canPullDown = false;
        this.context = context;
        scroller = new Scroller(context);
        screenHeight = context.getResources().getDisplayMetrics().heightPixels;
        initViews(context);
    }

    private void smoothScrollBy(int dy) {
        // Animates a relative scroll; computeScroll applies each step.
        scroller.startScroll(getScrollX(), getScrollY(), 0, dy);
        invalidate();
    }

    /**
     * 添加HeaderView、ContentView和FooterView
     */
    private final void initViews(Context context) {
        // Child order header, content, footer is the order onLayout stacks them in, and
        // restPosition uses the header height on that basis.
        setHeaderView(context);
        setContentView(context);
        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        contentView.setLayoutParams(lp);
        addView(contentView);

        setFooterView(context);
    }

    /**
     * Called from the base constructor before subclass field initializers run, so it must not rely
     * on subclass fields, which still hold default values. It must leave contentView non-null,
     * because initViews uses it at once.
     */
    protected abstract void setContentView(Context context);

    private int dampDelta(int detalY) {
        // Integer halving gives the drag its resistance: 7 becomes 3 and -7 becomes -3.
        return detalY / 2;
    }

    private void releaseHeader() {
        int currentY = getScrollY();

        // Held open only when scrolled past half of restPosition; e.g. with a 100-pixel header and
        // no padding, a release at scrollY 40 scrolls to 0 and refreshes, while one at 70 scrolls
        // back by 30 to 100.
        if (currentY < restPosition / 2) {
            // 移动到顶端
            scroller.startScroll(getScrollX(), currentY, 0, 0 - currentY);
            state = REFRESH;
            headerText.setText(R.string.pull_to_refresh_refreshing_label);
            Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.round_loading);
            headerImage.startAnimation(anim);
        } else {
            // 回到rest位置
            scroller.startScroll(getScrollX(), currentY, 0, restPosition - currentY);
            state = RESET;
        }

        invalidate();
    }

    private void releaseFooter() {
        int currentY = getScrollY();
        int createHeight = footerView.getMeasuredHeight();

        // Loads only if the drag passed the full footer height; e.g. with restPosition 100 and an
        // 80-pixel footer, a release at 190 calls onLoad and settles at 180, while one at 150
        // returns to 100. onLoad runs before state becomes LOAD.
        if (currentY > restPosition + createHeight) {
            if (loadListener != null) {
                loadListener.onLoad();
            }
            scroller.startScroll(getScrollX(), currentY, 0, restPosition + footerView.getHeight() - currentY);
            footerText.setText(getResources().getString(R.string.pull_to_refresh_refreshing_label));
            state = LOAD;
            Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.round_loading);
            footerImage.startAnimation(anim);
        } else {
            scroller.startScroll(getScrollX(), currentY, 0, restPosition - currentY);
            footerText.setText(getResources().getString(R.string.load_mode_footer_label));
            state = RESET;
        }

        invalidate();
    }

    private void initDatePattern() {
        String pattern = "yyyy-MM-dd HH:mm:ss";
        SimpleDateFormat dateFormat = (SimpleDateFormat) SimpleDateFormat.getInstance();
        dateFormat.applyPattern(pattern);
    }

    public abstract boolean isAtTop();

    /**
     * 当滑动ContentView时，移动滚动条（自己控制）
     * 
     * @param dy
     */
    protected void scrollContent(int dy) {
        int currentY = getScrollY();

        if (dy > 0) {
            // 手指按住ContentView向下拖
            scrollBy(0, -dy);
        } else if (dy < 0) {
            // 手指按住ContentView向上拖
            scrollBy(0, -dy);
        }
    }

    public void finishLoading(boolean moreData) {
        // Returns to rest from whatever state is current, not only from LOAD.
        smoothScrollBy(restPosition - getScrollY());
        state = RESET;
        invalidate();

        footerText.setText(getResources().getString(R.string.load_mode_footer_label));
        footerImage.clearAnimation();
    }

    public abstract boolean isAtBottom();

    public void finishRefreshing() {
        // A call outside REFRESH changes nothing.
        if (state == REFRESH) {
            headerText.setText(R.string.load_mode_header_label);
            // HeaderView逐渐恢复为原始状态
            scroller.startScroll(getScrollX(), getScrollY(), 0, restPosition - getScrollY());
            state = RESET;
            invalidate();
            initDatePattern();
            headerImage.clearAnimation();
        }
    }

    @Override
    public void computeScroll() {
        // The Scroller only computes positions; scrollTo applies each one, and postInvalidate asks
        // for the next frame until the animation ends.
        if (scroller.computeScrollOffset()) {
            scrollTo(scroller.getCurrX(), scroller.getCurrY());
            postInvalidate();
        }
    }

    protected void onHeaderRelease() {
        // Read before releaseHeader, because that call overwrites state.
        boolean wasRefreshing = state == REFRESH;
        releaseHeader();
        // The listener fires only when the release chose REFRESH and no refresh was already running.
        if (state == REFRESH && !wasRefreshing) {
            if (refreshListener != null) {
                refreshListener.onRefresh();
            }
        }
    }

    protected void onFooterRelease() {
        releaseFooter();
    }

    public T getContentView() {
        return contentView;
    }

    public View getFooterView() {
        return footerView;
    }

    public View getHeaderView() {
        return headerView;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        int action = MotionEventCompat.getActionMasked(ev);
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // lastRawY is not updated on moves here, so deltaY below is the total movement
                // since the down event.
                lastRawY = (int) ev.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                deltaY = (int) ev.getRawY() - lastRawY;
                // 进行header的判断
                if (deltaY > 0) {
                    canPullDown = isAtTop();
                    canPullUp = false;
                } else if (deltaY < 0) {
                    canPullDown = false;
                    canPullUp = isAtBottom();
                } else {
                    canPullDown = false;
                    canPullUp = false;
                }

                // Takes over the gesture only past the trigger distance and only if that direction
                // is enabled; returning true sends later moves to onTouchEvent.
                if ((canPullDown && deltaY > triggerDistance && refreshable)
                        || (canPullUp && deltaY < triggerDistanceUp && loadable)) {
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                break;
        }
        return false;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // 确定子View的位置，依次纵向排列
        int childCount = getChildCount();
        // Children are stacked from the top padding without gaps. After the loop, every layout
        // pass in RESET state resets the scroll to restPosition (header height plus top padding),
        // which hides the header above the view.
        int currentHight = getPaddingTop();
        for (int i = 0; i < childCount; i++) {
            View childView = getChildAt(i);
            childView.layout(0, currentHight, childView.getMeasuredWidth(), currentHight + childView.getMeasuredHeight());
            currentHight += childView.getMeasuredHeight();
        }
        // 设置rest位置
        restPosition = headerView.getMeasuredHeight() + getPaddingTop();
        // 滚动至起始rest位置
        if (state == RESET) {
            scrollTo(0, restPosition);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Width follows the spec's size, and height is the sum of the children; e.g. an 800-pixel
        // content, a 100-pixel header and an 80-pixel footer make this view 980 tall, more than
        // its parent shows.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int childCount = getChildCount();
        int height = 0;
        for (int i = 0; i < childCount; i++) {
            View childView = getChildAt(i);
            measureChild(childView, widthMeasureSpec, heightMeasureSpec);
            height += childView.getMeasuredHeight();
        }
        setMeasuredDimension(width, height);
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Without a ThumbnailLoader set, scroll states are ignored entirely, including the pull
        // flags.
        if (camImageLoader != null) {
            switch (scrollState) {
                // 当不滚动时
                case SCROLL_STATE_IDLE:
                    // At idle the pull flags are refreshed from the edge tests, but only when a
                    // load listener exists and nothing is open.
                    if (loadListener != null && state == RESET) {
                        canPullUp = isAtBottom();
                        canPullDown = isAtTop();
                    }
                    // 恢复加载
                    camImageLoader.resume();
                    break;
                // 滚动时
                case SCROLL_STATE_TOUCH_SCROLL:
                    // 暂停加载
                    camImageLoader.pause();
                    // Pulls are disabled while the content scrolls on its own.
                    canPullUp = false;
                    canPullDown = false;
                    break;
                // 滑动过程中，手指离开时
                case SCROLL_STATE_FLING:
                    // 暂停加载
                    camImageLoader.pause();
                    canPullUp = false;
                    canPullDown = false;
                    break;
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The action is not masked, so secondary-pointer down and up events match no case and are
        // only consumed.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastRawY = (int) event.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                int currentY = (int) event.getRawY();
                deltaY = currentY - lastRawY;
                /*
                 * 如果footerview已被触发，则不处理滑动，直到load完成
                 */
                if (state != LOAD) {
                    if (deltaY > 0) {
                        // 手指按住ContentView向下拖
                        if (canPullDown && getScrollY() > -maxHeaderPull) {
                            scrollContent(dampDelta(deltaY));
                        }
                        // Lets a downward drag close an open footer, only while scrollY is above
                        // restPosition.
                        if (canPullUp && getScrollY() > restPosition) {
                            scrollContent(dampDelta(deltaY));
                        }
                    }

                    if (deltaY < 0) {
                        // 手指按住ContentView向上拖
                        if (canPullUp && getScrollY() < restPosition + maxFooterPull) {
                            scrollContent(-dampDelta(-deltaY));
                        }
                        // Likewise, an upward drag pushes the header back only while scrollY is
                        // below restPosition.
                        if (canPullDown && getScrollY() < restPosition) {
                            scrollContent(-dampDelta(-deltaY));
                        }
                    }
                }
                // Carries over the pixel lost by halving an odd delta: moving from lastRawY 100 to
                // 107 scrolls 3 and sets lastRawY to 106, so the next move counts that pixel
                // again.
                lastRawY = currentY - deltaY % 2;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Any release without canPullUp takes the header path; at rest, releaseHeader just
                // scrolls by zero and keeps RESET.
                if (!canPullUp) {
                    onHeaderRelease();
                } else {
                    onFooterRelease();
                }
                break;
        }

        // Consumes every event, including the down, so this view keeps receiving the rest of the
        // gesture.
        return true;
    }

    public void setCamImageLoader(ThumbnailLoader camImageLoader) {
        this.camImageLoader = camImageLoader;
    }

    protected void setFooterView(Context context) {
        LayoutInflater mInflater = LayoutInflater.from(context);
        // Inflated against this layout for its layout params but added by hand, as the last child
        // below the content.
        footerView = mInflater.inflate(R.layout.pull_to_refresh_footer, this, false);
        footerImage = (ImageView) footerView.findViewById(R.id.pull_to_loading_image);
        footerText = (TextView) footerView.findViewById(R.id.pull_to_loading_text);
        addView(footerView);
    }

    protected void setHeaderView(Context context) {
        LayoutInflater mInflater = LayoutInflater.from(context);
        headerView = mInflater.inflate(R.layout.pull_to_refresh_header, this, false);

        headerView.setBackgroundColor(Color.TRANSPARENT);
        addView(headerView);

        headerImage = (ImageView) headerView.findViewById(R.id.pull_to_refresh_image);
        headerText = (TextView) headerView.findViewById(R.id.pull_to_refresh_text);
    }

    public void setLoadable(boolean loadable) {
        this.loadable = loadable;
    }

    public void setOnLoadListener(OnLoadListener loadListener) {
        this.loadListener = loadListener;
    }

    public void setOnRefreshListener(OnRefreshListener refreshListener) {
        this.refreshListener = refreshListener;
    }

    public void setRefreshable(boolean refreshable) {
        this.refreshable = refreshable;
    }
}
