/*
 * Shows one media item from a device store and hosts a photo, burst or video fragment in a single
 * container. It also drives the top navigation bar, the bottom navigator and an info panel that
 * slides open in selection mode. initData picks the storage module from the "isOffline" intent
 * flag and opens the starting index. The listener callbacks forward to whichever fragment is
 * visible. onDelegateReady must run setContentView, initViews, initData and showPhotoFragment in
 * that order, and onWindowFocusChanged measures the bar and panel heights once before the
 * animations can use real values.
 */
package com.jaltatia.wearablecamera.ui.album;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.Formatter;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jaltatia.cardv.R;
import com.jaltatia.wearablecamera.app.WearableCameraApplication;
import com.jaltatia.wearablecamera.core.DeviceEvents;
import com.jaltatia.wearablecamera.core.MediaRequestManager;
import com.jaltatia.wearablecamera.core.device.MediaInfo;
import com.jaltatia.wearablecamera.core.device.MediaUtils;
import com.jaltatia.wearablecamera.core.download.MediaStore;
import com.jaltatia.wearablecamera.network.AppUtils;
import com.jaltatia.wearablecamera.network.Logger;
import com.jaltatia.wearablecamera.ui.DevConnSensitiveActivity;
import com.jaltatia.wearablecamera.ui.ToastHelper;
import com.jaltatia.wearablecamera.ui.view.ProgressDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Implements AlbumPageListener by forwarding each callback to the first visible fragment, checked
 * in the order photo, burst, video. It also handles clicks for every navigation and edit button
 * bound in initViews.
 */
public class AlbumPageActivity extends DevConnSensitiveActivity implements View.OnClickListener, AlbumPageListener {

    /**
     * Duration in milliseconds for the top bar and bottom navigator slide animations. It is
     * static, so it is shared by every instance; the info panel animator does not use it and runs
     * with the ValueAnimator default.
     */
    private static int animDuration = 200;
    private boolean selectionMode;
    /**
     * Stays at Integer.MAX_VALUE until onWindowFocusChanged reads the laid-out height, so a hide
     * requested before measurement still pushes the bar far off screen.
     */
    private int navigationBarHeight = Integer.MAX_VALUE;
    private int bottomNavigatorHeight = Integer.MAX_VALUE;
    /**
     * Natural height of the info panel, measured once with an unspecified spec; it stays 0 until
     * then, so selection mode entered earlier animates from 0 to 0.
     */
    private int infoLayoutHeight;
    /**
     * Reset by initData and set by the first onWindowFocusChanged, so the measuring there runs
     * once per initData.
     */
    private boolean layoutMeasured;
    private SelectionListener listener;
    private MediaRequestManager mediaManager;

    /**
     * Read from the "isOffline" intent extra in initData. When true, media comes from the
     * secondary device context, lock and download buttons stay hidden, and isSessionActive returns
     * true.
     */
    private boolean offline;

    private Activity activity;
    private MediaStore dataManager;
    private ProgressDialog progressDialog;
    private Handler handler;
    /**
     * -1 until openItem accepts an index; saved as "curr_idx" so a recreated activity reopens the
     * same position.
     */
    private int currentIndex = -1;
    private MediaInfo currentItem;
    /**
     * Polls the current item once per second until its date is set, then fills the info panel.
     * Each run re-reads ensureDialog, so if the item changed between posts the newest item is
     * shown.
     */
    private Runnable updateRunnable = new Runnable() {

        @Override
        public void run() {
            MediaInfo item = ensureDialog();
            if (item.isDateSet()) {
                updateInfo(item);
            } else {
                scheduleUpdate(1000);
            }
        }
    };
    private FragmentManager fragmentManager;
    private RelativeLayout navigationBar;
    private LinearLayout bottomNavigator;
    private TextView lowQualityTips;
    private ImageView backButton;
    private TextView infoButton;

    private TextView selectedNumText;
    private ImageView lockButton;
    private ImageView downloadButton;
    private ImageView deleteButton;
    private ImageView topLockButton;
    private ImageView topDownloadButton;
    private ImageView topDeleteButton;
    private LinearLayout infoLayout;
    private TextView nameLabel;
    private TextView nameText;
    private TextView sizeText;
    private TextView timeText;
    private TextView leftTitle;
    private TextView editTitle;
    private boolean bottomNavigatorVisible = true;
    private boolean topBarVisible = true;
    private boolean visibilityFlag = true;

    /**
     * Binds every view and click listener; it must run after setContentView, and before initData,
     * because openItem sets the title and the low-quality tip through these views.
     */
    private void initViews() {
        navigationBar = (RelativeLayout) findViewById(R.id.albums_screenail_navigation_bar);
        bottomNavigator = (LinearLayout) findViewById(R.id.edit_bottom_navigator);
        lowQualityTips = (TextView) findViewById(R.id.albums_low_quality_tips_tv);
        lowQualityTips.setVisibility(View.GONE);

        infoLayout = (LinearLayout) findViewById(R.id.albums_info_layout);

        backButton = (ImageView) findViewById(R.id.albums_navigation_item_back);
        backButton.setOnClickListener(this);
        infoButton = (TextView) findViewById(R.id.albums_navigation_item_info);
        infoButton.setOnClickListener(this);

        selectedNumText = (TextView) findViewById(R.id.albums_navigation_selected_num);
        lockButton = (ImageView) findViewById(R.id.edit_btn_lock);
        // The tag carries the drawable id now shown. applyLockToCurrent compares it with the lock
        // drawable to decide whether to lock or unlock, and updateLockState keeps the tag in step
        // with the icon.
        lockButton.setTag(R.drawable.btn_album_lock_black);
        lockButton.setOnClickListener(this);
        topLockButton = (ImageView) findViewById(R.id.edit_top_btn_lock);
        topLockButton.setOnClickListener(this);
        topDownloadButton = (ImageView) findViewById(R.id.edit_top_btn_download);
        topDownloadButton.setOnClickListener(this);
        topDeleteButton = (ImageView) findViewById(R.id.edit_top_btn_delete);
        topDeleteButton.setOnClickListener(this);
        findViewById(R.id.edit_top_btn_capture).setOnClickListener(this);
        deleteButton = (ImageView) findViewById(R.id.edit_btn_delete);
        deleteButton.setOnClickListener(this);
        downloadButton = (ImageView) findViewById(R.id.edit_btn_download);
        downloadButton.setOnClickListener(this);

        nameLabel = (TextView) findViewById(R.id.albums_name_label);
        nameText = (TextView) findViewById(R.id.albums_name_textvu);
        sizeText = (TextView) findViewById(R.id.albums_size_textvu);
        timeText = (TextView) findViewById(R.id.albums_time_textvu);
        leftTitle = (TextView) findViewById(R.id.albums_navigation_left_title);
        editTitle = (TextView) findViewById(R.id.albums_navigation_edit_title);

        // Offline launches hide lock and download at both the top and the bottom before initData
        // reads the same flag into the offline field.
        if (getIntent() != null && getIntent().getBooleanExtra("isOffline", false)) {
            topLockButton.setVisibility(View.GONE);
            lockButton.setVisibility(View.GONE);
            topDownloadButton.setVisibility(View.GONE);
            downloadButton.setVisibility(View.GONE);
        }
        deleteButton = (ImageView) findViewById(R.id.edit_btn_delete);
        deleteButton.setOnClickListener(this);
        downloadButton = (ImageView) findViewById(R.id.edit_btn_download);
        downloadButton.setOnClickListener(this);

    }

    public boolean isTopBarHidden() {
        return !topBarVisible;
    }

    public boolean isSelectionMode() {
        return selectionMode;
    }

    /**
     * Shows the lock icon when the current item is unlocked and the unlock icon when it is locked,
     * on both buttons. The bottom button's tag mirrors this: a locked item leaves the tag at the
     * unlock drawable, so applyLockToCurrent then passes false.
     */
    public void updateLockState() {
        boolean unlocked = !ensureDialog().locked;
        lockButton.setImageResource(unlocked ? R.drawable.btn_album_lock_black : R.drawable.btn_album_unlock);
        topLockButton.setImageResource(unlocked ? R.drawable.btn_album_lock_black : R.drawable.btn_album_unlock);
        lockButton.setTag(unlocked ? R.drawable.btn_album_lock_black : R.drawable.btn_album_unlock);
    }

    /**
     * Restores the light bar styling that openVideoControls replaces with white text and a panel
     * colour. setBackground runs after setBackgroundColor and replaces the background, so the
     * bordered drawable is what ends up shown.
     */
    public void showNormalMode() {
        leftTitle.setVisibility(View.VISIBLE);
        leftTitle.setTextColor(getResources().getColor(R.color.black));
        infoButton.setTextColor(getResources().getColor(R.color.black));
        infoButton.setVisibility(View.VISIBLE);
        backButton.setImageResource(R.drawable.btn_all_back_black);
        navigationBar.setBackgroundColor(getResources().getColor(R.color.gray_light));
        navigationBar.setBackground(getResources().getDrawable(R.drawable.shape_border_bottom));

        if (!offline) {
            lockButton.setVisibility(View.VISIBLE);
            downloadButton.setVisibility(View.VISIBLE);
        } else {
            lockButton.setVisibility(View.GONE);
            downloadButton.setVisibility(View.GONE);
        }
        deleteButton.setVisibility(View.VISIBLE);

    }

    /**
     * Hides info and lock in every orientation. Portrait puts download and delete in the bottom
     * navigator and hides the top copies; landscape moves delete to the top bar, and also download
     * unless offline.
     */
    public void updateButtonsByNetwork() {
        infoButton.setVisibility(View.GONE);
        topLockButton.setVisibility(View.GONE);
        lockButton.setVisibility(View.GONE);
        if (AppUtils.isPortrait(this)) {
            downloadButton.setVisibility(View.VISIBLE);
            deleteButton.setVisibility(View.VISIBLE);
            topDeleteButton.setVisibility(View.GONE);
            topDownloadButton.setVisibility(View.GONE);
            setBottomNavigatorVisibleNow(true);
        } else {
            if (!offline) {
                downloadButton.setVisibility(View.GONE);
                topDownloadButton.setVisibility(View.VISIBLE);
            }
            deleteButton.setVisibility(View.GONE);
            topDeleteButton.setVisibility(View.VISIBLE);


            setBottomNavigatorVisibleNow(false);
        }
        backButton.setImageResource(R.drawable.btn_all_back_black);
    }

    /**
     * Registers the event bus before showing and pairs with hideProgressDialog, which unregisters
     * it. The dialog is created lazily and reused while showing; hide drops the reference, so the
     * next call builds a new one.
     */
    public void showProgressDialog() {

        registerEventBus();
        if (progressDialog == null) {
            Logger.debug("AlbumsPageActivity", "Creating progress dialog");
            progressDialog = new ProgressDialog(this);
        }
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }

    }

    public void hideProgressDialog() {
        unregisterEventBus();
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        progressDialog = null;

    }

    /**
     * Does nothing before initData creates the handler. Posts go to the looper of the thread that
     * ran initData.
     */
    private void scheduleUpdate(int msDelay) {
        if (null != handler) {
            handler.postDelayed(updateRunnable, msDelay);
        }
    }

    /**
     * Removes every pending post of updateRunnable, which stops the once-per-second info polling.
     */
    private void cancelScheduledUpdate() {
        if (null != handler) {
            handler.removeCallbacks(updateRunnable);
        }
    }

    /**
     * Fills placeholders only when the item's uri matches the current item's, so a late call for
     * another item leaves the panel alone.
     */
    private void updateLoadingInfo(MediaInfo item) {
        if (item.uri.compareTo(ensureDialog().uri) == 0) {
            nameLabel.setText(R.string.albums_label_name);
            nameText.setText(getResources().getString(R.string.albums_info_loading_text));
            timeText.setText(getResources().getString(R.string.albums_info_loading_text));
            sizeText.setText(getResources().getString(R.string.albums_info_loading_text));
        }
    }

    /**
     * Writes the real info only if the item is still the current one. The name row switches label
     * when the type equals 16384, showing the count followed by the burst-count string instead of
     * the display name.
     */
    private void updateInfo(MediaInfo item) {
        if (item.uri.compareTo(ensureDialog().uri) == 0) {

            String displayName;
            if (item.type == 16384) {
                displayName = item.count + getString(R.string.albums_label_burst_count);
                nameLabel.setText(R.string.albums_label_num);
            } else {
                displayName = item.getDisplayName();
                nameLabel.setText(R.string.albums_label_name);
            }
            nameText.setText(displayName);
            timeText.setText(item.takenTime);
            // The size line is built as the resolution plus two spaces if present, then the frame
            // rate plus "fps  " for the four listed types when it is non-zero, then the formatted
            // size.
            StringBuilder sb = new StringBuilder();
            if (null != item.resolution && !item.resolution.equals("")) {
                sb.append(item.resolution);
                sb.append("  ");
            }

            if ((item.type == 8192
                    || item.type == 65536
                    || item.type == 32768
                    || item.type == 131072) && 0 != item.frameRate) {
                sb.append(item.frameRate);
                sb.append("fps  ");
            }
            // a negative size is read as an unsigned 32-bit value
            long logicSize = item.size < 0 ? item.size & 0xFFFFFFFFL : item.size;
            // For example, a size of -1 becomes 4294967295 bytes before Formatter turns it into a
            // locale-aware string using the activity as context.
            sb.append(Formatter.formatFileSize(activity, logicSize));
            sizeText.setText(sb.toString());
        }
    }

    /**
     * Resets the text and bottom margin on each call. Landscape shows white text on a drawable
     * background; other orientations use black text on a transparent background.
     */
    private void updateLowQualityTips(int orientation) {
        lowQualityTips.setText(R.string.albums_low_quality_tips);
        ((RelativeLayout.LayoutParams) lowQualityTips.getLayoutParams()).bottomMargin = getResources().getDimensionPixelSize(R.dimen.album_low_quality_tips_margin_bottom);
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            lowQualityTips.setTextColor(getResources().getColor(R.color.text_white));
            lowQualityTips.setBackgroundResource(R.drawable.corner_liveview_activity);

        } else {
            lowQualityTips.setTextColor(getResources().getColor(R.color.text_black));
            lowQualityTips.setBackgroundColor(Color.TRANSPARENT);
        }
    }

    /**
     * Reads the current flag first so the window is only changed when needed. Landscape adds
     * FLAG_FULLSCREEN; any other orientation removes it through the attributes and also clears
     * FLAG_LAYOUT_NO_LIMITS.
     */
    private void updateFullscreenFlag(int orientation) {
        Window window = getWindow();
        WindowManager.LayoutParams attrs = window.getAttributes();
        boolean fullScreenFlagApplied = (attrs.flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE && !fullScreenFlagApplied) {
            window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else if (orientation != Configuration.ORIENTATION_LANDSCAPE && fullScreenFlagApplied) {
            attrs.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
            window.setAttributes(attrs);
            window.clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        }
    }

    /**
     * Reached from the download buttons through onClick. It forwards to the first visible fragment
     * among photo, burst and video.
     */
    @Override
    public void onPageShown() {
        if (findPhotoFragment() != null && findPhotoFragment().isVisible()) {
            ((AlbumPageListener) findPhotoFragment()).onPageShown();
        } else if (findBurstFragment() != null && findBurstFragment().isVisible()) {
            ((AlbumPageListener) findBurstFragment()).onPageShown();
        } else if (findVideoFragment() != null && findVideoFragment().isVisible()) {
            ((AlbumPageListener) findVideoFragment()).onPageShown();
        }
    }

    /**
     * Forwards only to a visible photo or burst fragment; while the video fragment is showing,
     * delete does nothing.
     */
    @Override
    public void onDeleteRequested() {
        if (findPhotoFragment() != null && findPhotoFragment().isVisible()) {
            ((AlbumPageListener) findPhotoFragment()).onDeleteRequested();
        } else if (findBurstFragment() != null && findBurstFragment().isVisible()) {
            ((AlbumPageListener) findBurstFragment()).onDeleteRequested();
        }
    }

    @Override
    public void onEditRequested() {
        if (findPhotoFragment() != null && findPhotoFragment().isVisible()) {
            ((AlbumPageListener) findPhotoFragment()).onEditRequested();
        } else if (findBurstFragment() != null && findBurstFragment().isVisible()) {
            ((AlbumPageListener) findBurstFragment()).onEditRequested();
        } else if (findVideoFragment() != null && findVideoFragment().isVisible()) {
            ((AlbumPageListener) findVideoFragment()).onEditRequested();
        }
    }

    /**
     * Acts only while the video fragment is visible, casting it to reach takeScreenshot.
     */
    public void onCaptureClick() {
        if (findVideoFragment() != null && findVideoFragment().isVisible()) {
            ((AlbumPageVideoFragment) findVideoFragment()).takeScreenshot();
        }

    }

    public void onBackClick() {
        onBackPressed();
    }

    public void hidePlaybackControls() {
        setPlaybackControls(false);
    }

    public MediaRequestManager getMediaManager() {
        return mediaManager;
    }

    /**
     * These return the live view heights, unlike navigationBarHeight and bottomNavigatorHeight,
     * which are cached on first focus.
     */
    public int getNavigationBarHeight() {
        return navigationBar.getHeight();
    }

    public int getBottomNavigatorHeight() {
        return bottomNavigator.getHeight();
    }

    public void setSelectionListener(SelectionListener listener) {
        this.listener = listener;
    }

    public void showLeftTitle() {
        selectedNumText.setVisibility(View.GONE);
        leftTitle.setVisibility(View.VISIBLE);
        editTitle.setVisibility(View.GONE);

    }

    /**
     * Disabling swaps in the _disable drawables and makes both top buttons unclickable, while
     * leaving them visible.
     */
    public void setTopButtonsEnabled(boolean value) {
        topDownloadButton.setImageResource(value ? R.drawable.btn_album_download_black : R.drawable.btn_album_download_black_disable);
        topDownloadButton.setClickable(value);
        topDeleteButton.setImageResource(value ? R.drawable.btn_album_delete_black : R.drawable.btn_album_delete_black_disable);
        topDeleteButton.setClickable(value);
    }

    /**
     * Showing always reveals delete, and reveals download and lock only when online. Hiding
     * removes all three.
     */
    public void setNetworkBarsVisible(boolean value) {

        if (value) {
            if (!offline) {
                topDownloadButton.setVisibility(View.VISIBLE);
                topLockButton.setVisibility(View.VISIBLE);

            }
            topDeleteButton.setVisibility(View.VISIBLE);

        } else {

            topDeleteButton.setVisibility(View.GONE);
            topDownloadButton.setVisibility(View.GONE);
            topLockButton.setVisibility(View.GONE);

        }
    }

    /**
     * Same enabled and disabled swap as setTopButtonsEnabled, applied to the bottom download and
     * delete buttons.
     */
    public void setDownloadDeleteEnabled(boolean value) {

        downloadButton.setImageResource(value ? R.drawable.btn_album_download_black : R.drawable.btn_album_download_black_disable);
        downloadButton.setClickable(value);
        deleteButton.setImageResource(value ? R.drawable.btn_album_delete_black : R.drawable.btn_album_delete_black_disable);
        deleteButton.setClickable(value);
    }

    /**
     * The edit title and the left title are exclusive. The selected-count text appears only
     * alongside the left title.
     */
    public void setTitleMode(boolean editTitleEnabled) {
        if (editTitleEnabled) {
            leftTitle.setVisibility(View.GONE);
            selectedNumText.setVisibility(View.GONE);
            editTitle.setVisibility(View.VISIBLE);
        } else {
            leftTitle.setVisibility(View.VISIBLE);
            selectedNumText.setVisibility(View.VISIBLE);
            editTitle.setVisibility(View.GONE);
        }

    }

    /**
     * Portrait shows the count inside the edit title and drives the bottom buttons; landscape
     * shows the bare number beside the left title and drives the top buttons. For example, 3
     * selected in portrait formats file_management_selected with 3, shows the navigator and
     * enables bottom download and delete; in landscape selectedNumText shows "3" and the top
     * buttons are enabled. A count of 0 disables the buttons in either orientation.
     */
    public void updateSelectionCount(int selectedCount) {

        if (AppUtils.isPortrait(this)) {
            if (selectedCount == 0) {
                selectedNumText.setVisibility(View.GONE);
                leftTitle.setVisibility(View.VISIBLE);
                editTitle.setVisibility(View.GONE);
                setDownloadDeleteEnabled(false);
            } else {
                selectedNumText.setVisibility(View.GONE);
                leftTitle.setVisibility(View.GONE);
                editTitle.setText(String.format(getResources().getString(R.string.file_management_selected),
                        selectedCount));
                editTitle.setVisibility(View.VISIBLE);
                setBottomNavigatorVisibleNow(true);
                setDownloadDeleteEnabled(true);
            }


        } else {
            editTitle.setVisibility(View.GONE);
            leftTitle.setVisibility(View.VISIBLE);
            if (selectedCount == 0) {
                selectedNumText.setVisibility(View.GONE);
                setTopButtonsEnabled(false);
            } else {
                selectedNumText.setVisibility(View.VISIBLE);
                selectedNumText.setText(String.valueOf(selectedCount));
                setTopButtonsEnabled(true);
            }
        }
    }


    /**
     * Leaves selection mode, then reuses the photo fragment found by tag or creates one. The
     * replace is not added to the back stack, so this fragment is the root that burst and video
     * entries pop back to.
     */
    public void showPhotoFragment() {
        setSelectionMode(false);
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        AlbumPageFragment photoFragment = (AlbumPageFragment) findPhotoFragment();
        if (null == photoFragment) {
            photoFragment = new AlbumPageFragment();
        }
        transaction.replace(R.id.albums_fragment_container, photoFragment, AlbumPageFragment.TAG);
        transaction.commit();
    }

    /**
     * Copies the list into an ArrayList because putParcelableArrayList takes that type. A new
     * burst fragment is built each time and added to the back stack, so back returns to the
     * previous fragment.
     */
    public void openBurstList(List<MediaInfo> burstList) {
        setSelectionMode(false);
        ArrayList<MediaInfo> tempList = new ArrayList<>();
        for (MediaInfo info : burstList) {
            tempList.add(info);
        }

        Bundle burstData = new Bundle();
        burstData.putParcelableArrayList("burst_list", tempList);
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        AlbumPageBurstFragment burstFragment = new AlbumPageBurstFragment();
        burstFragment.setArguments(burstData);
        transaction.replace(R.id.albums_fragment_container, burstFragment, AlbumPageBurstFragment.TAG)
                .addToBackStack(null);
        transaction.commit();
    }

    /**
     * Leaves selection mode and hides the low-quality tip before showing playback. It reuses the
     * video fragment found by tag, or creates a new one.
     */
    public void openVideo(MediaInfo item) {
        setSelectionMode(false);
        setLowQualityTipsVisible(false);
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        AlbumPageVideoFragment videoFragment = (AlbumPageVideoFragment) findVideoFragment();

        if (null == videoFragment) {
            videoFragment = new AlbumPageVideoFragment();
        }
        Bundle videoInfo = new Bundle();

        // The fragment gets the value returned by getMediaUrl, the duration, and an audio flag
        // taken from isVideoLoopOrEmergency.
        videoInfo.putString("video_uri", mediaManager.getMediaUrl(item));
        videoInfo.putInt("video_duration", item.duration);
        videoInfo.putBoolean("enable_audio_flag", item.isVideoLoopOrEmergency());
        videoFragment.setArguments(videoInfo);
        // Added to the back stack, so back pops from video to the fragment underneath.
        transaction.replace(R.id.albums_fragment_container, videoFragment, AlbumPageVideoFragment.TAG)
                .addToBackStack(null);
        transaction.commit();
    }

    /**
     * Switches the bar to playback styling: a panel colour, white title and back icon, hidden info
     * button and hidden bottom navigator. Playback controls are requested for any media type other
     * than 1.
     */
    public void openVideoControls(int mediaType) {
        setBottomNavigatorVisibleNow(false);
        leftTitle.setVisibility(View.VISIBLE);
        leftTitle.setTextColor(getResources().getColor(R.color.white));
        infoButton.setTextColor(getResources().getColor(R.color.black));
        infoButton.setVisibility(View.GONE);
        navigationBar.setBackgroundResource(R.color.bg_album_video_control_pannel);
        backButton.setImageResource(R.drawable.btn_all_back_white);
        setPlaybackControls(mediaType != 1);
    }

    /**
     * Ignores an index outside the store list, which keeps the previous item. For example, with 5
     * items, i = 5 is rejected, and on the first call currentIndex stays -1 and currentItem stays
     * null. Offline items are prefetched, and the title is the item's formatted date.
     */
    protected void openItem(int i, MediaInfo item) {
        if (i >= 0 && i < dataManager.getMediaList().size()) {
            currentIndex = i;
            currentItem = item;
            setTitle(MediaUtils.formatDate(this, currentItem));
            if (offline) {
                mediaManager.getLoader().prefetchMedia(currentItem, true);
            }
            showLowQualityTips(item);
        }
    }

    /**
     * Returns the item last accepted by openItem; it is null if no index has been accepted yet.
     */
    protected MediaInfo ensureDialog() {
        return currentItem;
    }

    protected int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * The tip shows only for the same four types that get a frame rate in updateInfo, and only
     * when hasSizeChange is true.
     */
    private void showLowQualityTips(MediaInfo item) {
        boolean showIcons = (item.type == 8192
                || item.type == 32768
                || item.type == 65536
                || item.type == 131072)
                && item.hasSizeChange();
        setLowQualityTipsVisible(showIcons);
    }

    public void setPlaybackControls(boolean value) {

    }

    /**
     * When this callback runs, it reapplies fullscreen and the tip styling for the new orientation
     * without recreating views.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        updateFullscreenFlag(newConfig.orientation);
        updateLowQualityTips(newConfig.orientation);
    }

    /**
     * initViews must precede initData, because openItem writes into views, and initData must
     * precede showPhotoFragment, because the fragment finders use the cached fragmentManager.
     */
    @Override
    protected void onDelegateReady(Bundle savedInstanceState) {
        super.onDelegateReady(savedInstanceState);
        setContentView(R.layout.activity_album_viewpager);
        initViews();
        initData(savedInstanceState);
        showPhotoFragment();
    }

    /**
     * Forces the non-landscape branch so the window leaves fullscreen while stopped;
     * onDelegateStarted reapplies the real orientation.
     */
    @Override
    protected void onDelegateStopped() {
        super.onDelegateStopped();
        updateFullscreenFlag(Configuration.ORIENTATION_PORTRAIT);
    }

    /**
     * The starting index comes from "img_position" on a fresh start and from "curr_idx" when
     * restoring, with 0 as the default. The offline flag is always taken from the intent. The
     * handler and fragmentManager are created after openItem, and scheduleUpdate and the
     * find*Fragment helpers depend on them.
     */
    public void initData(Bundle savedInstanceState) {
        activity = this;

        int ix;
        if (savedInstanceState == null) {
            ix = getIntent().getIntExtra("img_position", 0);
        } else {
            Logger.debug("AlbumsPageActivity", "Restoring activity");
            ix = savedInstanceState.getInt("curr_idx", 0);
        }
        if (getIntent() != null) {
            offline = getIntent().getBooleanExtra("isOffline", false);
        }
        if (offline) {
            mediaManager = WearableCameraApplication.getInstance().getSecondaryDevContext().getStorageModule();
            dataManager = mediaManager.getDownloadStore();
        } else {
            mediaManager = getDevContext().getStorageModule();
            dataManager = mediaManager.getDownloadStore();
        }
        openItem(ix, dataManager.getMediaAt(ix));
        layoutMeasured = false;
        handler = new Handler();
        fragmentManager = getFragmentManager();
    }

    /**
     * Refreshes the info panel only when data was consumed and selection mode, which shows the
     * panel, is active.
     */
    @Override
    protected void onAlertsFlag(boolean dataConsumed) {
        super.onAlertsFlag(dataConsumed);
        if (dataConsumed && isSelectionMode()) {
            updateInfoAndSchedule();
        }
    }

    /**
     * Shows placeholders first, then replaces them with real info if the date is known. Otherwise
     * it keeps the placeholders and starts the one-second polling through updateRunnable.
     */
    public void updateInfoAndSchedule() {
        updateLoadingInfo(ensureDialog());
        MediaInfo item = ensureDialog();
        if (item.isDateSet()) {
            updateInfo(item);
        } else {
            updateLoadingInfo(item);
            scheduleUpdate(1000);
        }
    }

    /**
     * A visible video is stopped when the session is invalidated.
     */
    @Override
    public void onSessionInvalidated() {
        super.onSessionInvalidated();
        AlbumPageVideoFragment videoFragment = (AlbumPageVideoFragment) findVideoFragment();
        if (null != videoFragment && videoFragment.isVisible()) {
            videoFragment.stopVideo();
        }
    }

    /**
     * A visible video is stopped, with a toast, whenever the new device task has not finished.
     */
    @Override
    protected void handleDeviceEvent(DeviceEvents.TaskChangedEvent event) {
        super.handleDeviceEvent(event);
        AlbumPageVideoFragment videoFragment = (AlbumPageVideoFragment) findVideoFragment();

        if (null != videoFragment && videoFragment.isVisible() && !event.newTask.isFinished()) {
            ToastHelper.showResId(R.string.video_play_stopped);
            videoFragment.stopVideo();
        }

    }

    /**
     * In landscape the bottom navigator is forced off screen without animation. Both bars are then
     * snapped to the current top bar state.
     */
    public void refreshBarsVisibility() {
        if (!AppUtils.isPortrait(this)) {
            hideBottomNavigator();
        }
        setControlsVisible(topBarVisible);
    }

    /**
     * Animated variant; setBottomNavigatorVisible itself ignores landscape.
     */
    public void refreshBarsVisibility(boolean visibility) {
        setBottomNavigatorVisible(visibility);
        setTopBarVisible(visibility);
    }

    /**
     * Builds a one-entry map keyed by uri and registers the event bus before starting. It locks
     * when the button tag is the lock drawable, meaning the item is unlocked according to
     * updateLockState, and unlocks otherwise.
     */
    public void applyLockToCurrent() {
        HashMap<String, MediaInfo> toLock = new HashMap<>();
        MediaInfo currentItem = ensureDialog();
        if (null != currentItem) {
            registerEventBus();
            toLock.put(currentItem.uri, currentItem);
            dataManager.startLock(((Integer) lockButton.getTag()) == R.drawable.btn_album_lock_black, toLock);
        }
    }

    /**
     * Uses the slide-right transition for leaving; onDelegateDestroyed applies the same pair.
     */
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.activity_slide_right_enter, R.anim.activity_slide_right_exit);

    }

    /**
     * Runs only on a change. Hiding first leaves selection mode, because setSelectionMode refuses
     * to enter while the bar is hidden. The bar slides up by its cached height, or back to 0, over
     * animDuration.
     */
    public void setTopBarVisible(boolean value) {
        if (value != topBarVisible) {
            if (!value && isSelectionMode()) {
                setSelectionMode(false);
            }
            topBarVisible = value;
            ObjectAnimator animator = ObjectAnimator.ofFloat(navigationBar, "translationY",
                    new float[]{value ? 0 : -navigationBarHeight});
            animator.setDuration(animDuration);
            animator.start();
        }
    }

    /**
     * Portrait only. The navigator slides down by its cached height when hidden and back to 0 when
     * shown.
     */
    public void setBottomNavigatorVisible(boolean value) {
        if (!AppUtils.isPortrait(this)) {
            return;
        }
        if (value != bottomNavigatorVisible) {
            bottomNavigatorVisible = value;
            ObjectAnimator animator = ObjectAnimator.ofFloat(bottomNavigator, "translationY",
                    new float[]{value ? 0 : bottomNavigatorHeight});
            animator.setDuration(animDuration);
            animator.start();
        }
    }

    /**
     * Skips the orientation check, so it also works in landscape, where the other setters return
     * early.
     */
    private void hideBottomNavigator() {
        bottomNavigatorVisible = false;
        bottomNavigator.setTranslationY(bottomNavigatorHeight);
    }

    /**
     * setTopBarVisibleNow also sets the bottom navigator, so the second bottom call finds the
     * state already equal and does nothing.
     */
    public void setControlsVisible(boolean visible) {
        setBottomNavigatorVisibleNow(visible);
        setTopBarVisibleNow(visible);
    }

    public void setTopBarVisibleNow(boolean value) {
        setBottomNavigatorVisibleNow(value);
        if (topBarVisible != value) {
            topBarVisible = value;
            navigationBar.setTranslationY(value ? 0 : -navigationBarHeight);
        }
    }

    /**
     * Portrait only, with no animation. Each state change in offline mode re-hides lock and
     * download.
     */
    public void setBottomNavigatorVisibleNow(boolean value) {
        if (!AppUtils.isPortrait(this)) {
            return;
        }
        if (bottomNavigatorVisible != value) {
            if (offline) {
                lockButton.setVisibility(View.GONE);
                downloadButton.setVisibility(View.GONE);
            }
            bottomNavigatorVisible = value;
            bottomNavigator.setTranslationY(value ? 0 : bottomNavigatorHeight);

        }
    }

    /**
     * An UNSPECIFIED spec lets the view report its natural height regardless of parent limits.
     */
    private void measureView(View v) {
        v.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
    }

    public void setLowQualityTipsVisible(boolean visibility) {
        lowQualityTips.setVisibility(visibility ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void onDelegateUnbound() {
        super.onDelegateUnbound();
        cancelScheduledUpdate();
    }

    @Override
    protected void onDelegateConnectionLost() {
        super.onDelegateConnectionLost();
        cancelScheduledUpdate();
        AlbumPageVideoFragment videoFragment = (AlbumPageVideoFragment) findVideoFragment();
        if (videoFragment != null && videoFragment.isVisible()) {
            videoFragment.stopVideo();
        }
    }

    @Override
    protected void onDelegateStarted() {
        super.onDelegateStarted();
        updateFullscreenFlag(AppUtils.getOrientation(this));
        updateLowQualityTips(AppUtils.getOrientation(this));

    }

    public void setTitle(String value) {
        leftTitle.setText(value);
    }

    /**
     * Entering requires a visible top bar, while leaving is always allowed, and a repeated value
     * is ignored. The selection listener is only told while the video fragment is visible.
     * Entering starts the info refresh and leaving stops the polling. The panel height then
     * animates between 0 and infoLayoutHeight, for example 0 to 240 when entering if the panel
     * measured 240. After leaving, the panel stays VISIBLE at height 0.
     */
    public void setSelectionMode(boolean selectionMode) {
        if (!selectionMode || topBarVisible) {
            if (selectionMode != isSelectionMode()) {
                this.selectionMode = selectionMode;
                if (listener != null && findVideoFragment() != null && findVideoFragment().isVisible()) {
                    if (this.selectionMode) {
                        listener.onSelectionStart();
                    } else {
                        listener.onSelectionEnd();
                    }
                }
                if (selectionMode) {
                    infoButton.setTextColor(getResources().getColor(R.color.on_choose));
                    infoLayout.setVisibility(View.VISIBLE);
                    updateInfoAndSchedule();
                } else {
                    infoButton.setTextColor(getResources().getColor(R.color.black));
                    cancelScheduledUpdate();
                }
                ValueAnimator animator =
                        ValueAnimator.ofInt(selectionMode ? 0 : infoLayoutHeight, selectionMode ? infoLayoutHeight : 0);
                animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        infoLayout.getLayoutParams().height = (Integer) animation.getAnimatedValue();
                        infoLayout.requestLayout();
                    }
                });
                animator.start();
            }
        }
    }

    public void toggleSelectionMode() {
        if (isSelectionMode()) {
            setSelectionMode(false);
        } else {
            setSelectionMode(true);
        }
    }

    public void setBackButtonEnabled(boolean enabled) {
        backButton.setEnabled(enabled);
    }

    /**
     * In offline mode the lock and download buttons keep their enabled state, since they are
     * hidden there.
     */
    public void setNavigationEnabled(boolean enabled) {
        backButton.setEnabled(enabled);
        infoButton.setEnabled(enabled);
        deleteButton.setEnabled(enabled);
        if (!offline) {
            lockButton.setEnabled(enabled);
            downloadButton.setEnabled(enabled);
        }
    }

    /**
     * Back first leaves selection mode. Otherwise a visible burst fragment may consume it through
     * cancelSelection, and only then does the default handling pop the back stack or finish.
     */
    @Override
    public void onBackPressed() {
        if (isSelectionMode()) {
            setSelectionMode(false);
        } else {
            AlbumPageBurstFragment burstFragment = (AlbumPageBurstFragment) findBurstFragment();
            if (null != burstFragment && burstFragment.isVisible() && burstFragment.cancelSelection()) {
                // the burst fragment consumed the back press
            } else {
                super.onBackPressed();
            }
        }
    }

    /**
     * Runs on the first focus change after initData, when the bars have real heights. The info
     * panel is measured unconstrained, then collapsed to height 0 and made visible so the
     * selection animation can grow it.
     */
    @Override
    public void onWindowFocusChanged(final boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (!layoutMeasured) {
            measureView(infoLayout);
            navigationBarHeight = navigationBar.getHeight();
            bottomNavigatorHeight = bottomNavigator.getHeight();
            infoLayoutHeight = infoLayout.getMeasuredHeight();
            infoLayout.getLayoutParams().height = 0;
            infoLayout.setVisibility(View.VISIBLE);
            infoLayout.requestLayout();
            layoutMeasured = true;
        }
    }

    /**
     * Saves the index read back by initData on restore, along with the offline flag.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putInt("curr_idx", getCurrentIndex());
        outState.putBoolean("isOffline", offline);
    }

    /**
     * Dismisses the dialog, which also unregisters the event bus, and drops the store reference.
     */
    @Override
    protected void onDelegateDestroyed() {
        super.onDelegateDestroyed();
        hideProgressDialog();
        dataManager = null;
        overridePendingTransition(R.anim.activity_slide_right_enter, R.anim.activity_slide_right_exit);
    }

    /**
     * These finders use the manager cached in initData, so calling them before initData fails.
     */
    private Fragment findVideoFragment() {
        return fragmentManager.findFragmentByTag(AlbumPageVideoFragment.TAG);
    }

    private Fragment findBurstFragment() {
        return fragmentManager.findFragmentByTag(AlbumPageBurstFragment.TAG);
    }

    private Fragment findPhotoFragment() {
        return fragmentManager.findFragmentByTag(AlbumPageFragment.TAG);
    }

    /**
     * Lock from either bar goes to onLockClick, the info button to onEditRequested, and both
     * download buttons to onPageShown.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.albums_navigation_item_back:
                onBackClick();
                break;
            case R.id.edit_top_btn_lock:
            case R.id.edit_btn_lock:
                Logger.info("AlbumsPageActivity", "onLockBtnClick");
                onLockClick(v);
                break;
            case R.id.albums_navigation_item_info:
                Logger.info("AlbumsPageActivity", "onInfoBtnClick");
                onEditRequested();
                break;
            case R.id.edit_top_btn_download:
            case R.id.edit_btn_download:
                onPageShown();
                break;
            case R.id.edit_top_btn_delete:
            case R.id.edit_btn_delete:
                onDeleteRequested();
                break;
            case R.id.edit_top_btn_capture:
                onCaptureClick();
                break;

        }
    }

    /**
     * Same forwarding order as the other listener methods: photo, burst, video.
     */
    @Override
    public void onLockClick(View v) {
        if (findPhotoFragment() != null && findPhotoFragment().isVisible()) {
            ((AlbumPageListener) findPhotoFragment()).onLockClick(v);
        } else if (findBurstFragment() != null && findBurstFragment().isVisible()) {
            ((AlbumPageListener) findBurstFragment()).onLockClick(v);
        } else if (findVideoFragment() != null && findVideoFragment().isVisible()) {
            ((AlbumPageListener) findVideoFragment()).onLockClick(v);
        }

    }

    /**
     * Returns the offline flag, so it reports true only for offline launches.
     */
    @Override
    public boolean isSessionActive() {
        return offline;
    }


    /**
     * Notified only from setSelectionMode, and only while the video fragment is visible.
     */
    public interface SelectionListener {

        void onSelectionStart();

        void onSelectionEnd();
    }
}
