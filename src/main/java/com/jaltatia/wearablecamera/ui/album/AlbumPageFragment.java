/*
 * Shows the media files of a camera album in a pager, one page per file, and offers download,
 * delete (or unlock-and-delete for locked files), lock and burst sub-list actions on the file the
 * hosting activity marks as current. The media store supplies the page list in onStart and reports
 * fetches and operation results through DataChangeListener, whose event codes route to the private
 * handlers below. When the selected page nears the start, another batch is requested; fetched
 * items wait in mediaList and are prepended to pageItems once scrolling settles, and the current
 * index is shifted so the same file stays shown. The activity holds the current index and file,
 * which most methods read through getCurrentIndex and ensureDialog. Lifecycle order matters:
 * onAttach resets loadState, onActivityCreated gets the managers, onStart registers the listener
 * and builds the view, and onStop removes the listener.
 */
package com.jaltatia.wearablecamera.ui.album;

import android.app.Activity;
import android.app.Fragment;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.jaltatia.cardv.R;
import com.jaltatia.wearablecamera.app.WearableCameraApplication;
import com.jaltatia.wearablecamera.core.DeviceEvents;
import com.jaltatia.wearablecamera.core.MediaRequestManager;
import com.jaltatia.wearablecamera.core.device.GroupLockResult;
import com.jaltatia.wearablecamera.core.device.MediaInfo;
import com.jaltatia.wearablecamera.core.device.MediaUtils;
import com.jaltatia.wearablecamera.core.download.MediaStore;
import com.jaltatia.wearablecamera.core.media.MediaFileUtils;
import com.jaltatia.wearablecamera.network.AppUtils;
import com.jaltatia.wearablecamera.network.Logger;
import com.jaltatia.wearablecamera.ui.ToastHelper;
import com.jaltatia.wearablecamera.ui.view.AlertDialog;
import com.jaltatia.wearablecamera.ui.view.ListDialog;
import com.jaltatia.wearablecamera.ui.view.TPViewPager;

import java.util.ArrayList;
import java.util.HashMap;

public class AlbumPageFragment extends Fragment implements AlbumPageListener, TPViewPager.OnPageChangeListener {

    public static final String TAG = AlbumPageFragment.class.getSimpleName();
    private View rootView;
    private TPViewPager viewPager;
    private int darkBgColor;
    private int lightBgColor;
    private Handler handler;
    private MediaPagerAdapter adapter;
    private MediaStore downloadManager;
    private MediaRequestManager cameraManager;
    private MediaStore.MediaStoreListener dataListener;
    /**
     * Batches that arrive while the user may be scrolling wait here, so page indices do not change
     * under a drag, until flushMediaList or the first load prepends them.
     */
    private ArrayList<MediaInfo> mediaList;
    /**
     * The list backing the pager adapter; it comes from the store's addListener in onStart and
     * from getMediaList in reloadPageList.
     */
    private ArrayList<MediaInfo> pageItems;
    /**
     * Keeps a second batch request from starting while one is outstanding; prependItems, a failed
     * fetch, onStart and onStop clear it.
     */
    private boolean loading;
    /**
     * A batch is requested when the selected page index is at or below this value.
     */
    private final int preloadThreshold = 3;
    /**
     * Batch size for fetches triggered by scrolling; loadCount is used for the first request in
     * initView.
     */
    private final int pageSize = 30;
    private final int loadCount = 30;
    private final int timeoutMillis = 5000;

    private final int stateIdle = 0;
    private final int stateLoaded = 1;
    /**
     * Goes from stateIdle to stateLoaded once the first list has been shown; onAttach resets it so
     * a new attach loads again.
     */
    private int loadState = stateIdle;
    private AlbumPageActivity activity;
    private ListDialog optionDialog;
    /**
     * Renewed in each onStart; it is sent with sub-list requests and used to drop device events
     * carrying another sequence.
     */
    private int cameraId;
    private AlertDialog confirmDialog;

    /**
     * Flush list data to ViewPager Adapter.
     */
    private void flushMediaList() {
        // Called when scrolling returns to state 0, so pending items reach the pager only while no
        // page is moving.
        if (mediaList.size() > 0) {
            prependItems(mediaList);
        }
    }

    /**
     * Requests the next batch of files.
     */
    private void fetchMediaList() {
        // Set before the request so prefetchIfNeeded cannot start another; onFetchMediaList, fed
        // by store event 2, clears it.
        loading = true;
        downloadManager.startRefresh(pageSize);
    }

    /**
     * Show a dialog to let user to start downloading this file.
     */
    private void showDownloadDialog() {
        dismissDialogs();
        final ArrayList<ListDialog.ListDialogItem> items = new ArrayList<>();
        // Photos and bursts offer one full-size download (extra 1). Files with hasSizeChange offer
        // high quality (extra 1, resolution and size) and low quality (extra 0, screenSize).
        // Type-0 rows carry no extra, so clicking them only closes the dialog.
        if (activity.ensureDialog().isPhoto() || activity.ensureDialog().isBurst()) {
            String text = getString(R.string.download_media);
            items.add(new ListDialog.ListDialogItem(0, text));
            // The size shown is the file's full size, which matches the quality 1 download the row
            // triggers.
            String explain = String.format(getString(R.string.download_option_start), Formatter.formatFileSize(activity, activity.ensureDialog().size));
            items.add(new ListDialog.ListDialogItem(2, explain, Integer.valueOf(1)));
        } else if (activity.ensureDialog().hasSizeChange()) {
            String text = getString(R.string.download_video);
            items.add(new ListDialog.ListDialogItem(0, text));
            String res = activity.ensureDialog().getResolutionString();
            String size = Formatter.formatFileSize(activity, activity.ensureDialog().size);
            if (res != null) {
                res = res + " " + size;
            } else {
                res = size;
            }
            String hqString = String.format(getString(R.string.download_high_quality), res);
            items.add(new ListDialog.ListDialogItem(2, hqString, Integer.valueOf(1)));
            String lqString = String.format(getString(R.string.download_low_quality), Formatter.formatFileSize(activity, activity.ensureDialog().screenSize));
            items.add(new ListDialog.ListDialogItem(2, lqString, Integer.valueOf(0)));
        } else {
            String text = getString(R.string.download_media);
            items.add(new ListDialog.ListDialogItem(0, text));
            String explain = String.format(getString(R.string.download_option_start), Formatter.formatFileSize(activity, activity.ensureDialog().size));
            items.add(new ListDialog.ListDialogItem(2, explain, Integer.valueOf(1)));
        }
        // Kept in optionDialog so dismissDialogs can close it before another dialog opens or the
        // view is destroyed.
        optionDialog = new ListDialog(activity, items);
        optionDialog.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Only rows built with an Integer extra start a download; the header row has no
                // extra and just closes the dialog.
                ListDialog.ListDialogItem item = items.get(position);
                if (item.extra != null) {
                    downloadCurrent((Integer) item.extra);
                }
                dismissDialogs();
            }
        }).show();
    }

    /**
     * Shows a delete confirmation dialog for the current file.
     */
    private void showDeleteDialog() {
        dismissDialogs();
        // With no current file, no dialog is shown.
        final MediaInfo mediaInfo = activity.ensureDialog();
        if (mediaInfo != null) {
            final ArrayList<ListDialog.ListDialogItem> items = new ArrayList<>();
            // Locked files are passed to startMove instead of startDelete, with a hint that warns
            // about the lock.
            if (mediaInfo.locked) {
                String hint = activity.getString(R.string.delete_single_confirm_ask_with_locked);
                items.add(new ListDialog.ListDialogItem(0, hint));
                hint = activity.getString(R.string.delete_option_unlock_delete);
                items.add(new ListDialog.ListDialogItem(1, hint, mediaInfo));
                hint = activity.getString(R.string.delete_confirm_cancel);
                items.add(new ListDialog.ListDialogItem(2, hint));
                optionDialog = new ListDialog(activity, items);
                optionDialog.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        ListDialog.ListDialogItem listItem = items.get(position);
                        if (listItem.extra != null) {
                            MediaInfo info = (MediaInfo) listItem.extra;
                            // The store takes a map keyed by uri; here it always holds the single
                            // current file.
                            HashMap<String, MediaInfo> map = new HashMap<>();
                            map.put(info.uri, info);
                            // The progress dialog stays up until a store event handler hides it.
                            activity.showProgressDialog();
                            downloadManager.startMove(map);
                        }
                        dismissDialogs();
                    }
                }).show();
            } else {
                String hint = activity.getString(R.string.delete_confirm_ask);
                items.add(new ListDialog.ListDialogItem(0, hint));
                hint = activity.getString(R.string.delete_confirm_sure);
                items.add(new ListDialog.ListDialogItem(1, hint, mediaInfo));
                hint = activity.getString(R.string.delete_confirm_cancel);
                items.add(new ListDialog.ListDialogItem(2, hint));
                optionDialog = new ListDialog(activity, items);
                optionDialog.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        ListDialog.ListDialogItem listItem = items.get(position);
                        if (listItem.extra != null) {
                            MediaInfo info = (MediaInfo) listItem.extra;
                            HashMap<String, MediaInfo> map = new HashMap<>();
                            map.put(info.uri, info);
                            activity.showProgressDialog();
                            downloadManager.startDelete(map);
                        }
                        dismissDialogs();
                    }
                }).show();
            }
        }
    }

    /**
     * Internal: Handles a fetched batch of files.
     *
     * @param result Result code.
     */
    private void onFetchMediaList(int result, Object data) {
        Logger.debug(TAG, "EVENT_CMD_FETCH_MEDIA_LIST");
        // On success a non-empty batch is buffered rather than shown; an empty batch goes to
        // prependItems, which adds nothing but clears loading.
        if (result == 0) {
            ArrayList<MediaInfo> newList = (ArrayList<MediaInfo>) data;
            if (newList.size() > 0) {
                mediaList.addAll(newList);
            } else {
                prependItems(newList);
            }
        } else {
            // On failure loading is cleared so a later page selection can request again.
            ToastHelper.showText(cameraManager.getDevice().getString(getActivity(), R.string.err_control_camera));
            loading = false;
        }
        // Only the first result builds the pager. initView left the adapter null, so prependItems
        // only shifts the activity's index, e.g. from 0 to 30 for a 30-item batch, and
        // updateAdapter then opens the pager at that shifted index.
        if (loadState == stateIdle) {
            loadState = stateLoaded;
            prependItems(mediaList);
            updateAdapter(true);
            // The progress dialog closes 500 ms later; onDestroyView removes this callback if the
            // view goes first.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    activity.hideProgressDialog();
                }
            }, 500);
        }
    }

    /**
     * Prefetch item list if the current view has reached threshold,
     *
     * @param position Current index of file list.
     */
    private void prefetchIfNeeded(int position) {
        // For example position 3 requests a batch and position 4 does not; nothing is requested
        // while loading is true.
        if (position <= preloadThreshold && !loading) {
            fetchMediaList();
        }
    }

    private void onFetchStarted() {
    }

    /**
     * Internal: Show common progress bar.
     */
    private void showProgress() {
        activity.showProgressDialog();
    }

    private void updateBackground(boolean isFullscreen) {
        // Fullscreen uses the dark color and otherwise the light one, for both the root view and
        // the pager pages.
        rootView.setBackgroundColor(isFullscreen ? darkBgColor : lightBgColor);
        viewPager.setPageBackgroundColor(isFullscreen ? darkBgColor : lightBgColor);
    }

    /**
     * Internal: Prepends the given items to the page list and clears the given list.
     *
     * @param newList Items to prepend.
     */
    private void prependItems(ArrayList<MediaInfo> newList) {
        if (newList.size() > 0) {
            // Inserting at index 0 moves every existing page right by newList.size(). The shift
            // that follows keeps the same file selected, e.g. index 2 with 30 prepended becomes
            // 32. The pager is told only after the list has changed.
            pageItems.addAll(0, newList);
            if (adapter != null) {
                adapter.notifyDataSetChanged();
                viewPager.offsetCurrentItem(newList.size());
            }
            shiftCurrentPage(newList.size());
            // Clearing the given list keeps the same items from being prepended twice; called with
            // mediaList, this empties the buffer.
            newList.clear();
        }
        // Reset even for an empty list, which is how an empty fetch result ends the loading state.
        loading = false;
    }

    /**
     * Update page adapter of Media Content.
     *
     * @param reloadPage If true, reload adapter and items; otherwise, clear the adapter.
     */
    private void updateAdapter(final boolean reloadPage) {
        if (reloadPage) {
            // The adapter shares the pageItems list, so later prepends appear after
            // notifyDataSetChanged.
            adapter = new MediaPagerAdapter(this, pageItems, cameraManager.getCache(), cameraManager.getLoader());
            // With no files left the activity closes with the slide-right animation.
            if (pageItems.size() == 0) {
                activity.finish();
                activity.overridePendingTransition(R.anim.activity_slide_right_enter, R.anim.activity_slide_right_exit);
            } else {
                int pos = pageItems.size() - 1;
                int currentPos = activity.getCurrentIndex();
                // The current index is brought into range before the pager opens, e.g. 40 with 35
                // items opens index 34, and a negative index opens 0.
                if (currentPos > pos) {
                    activity.openItem(pos, pageItems.get(pos));
                } else if (currentPos < 0) {
                    activity.openItem(0, pageItems.get(0));
                }
                viewPager.setAdapter(adapter);
                viewPager.setCurrentItem(activity.getCurrentIndex());
                viewPager.setOnPageChangeListener(this);
            }
        } else {
            // The pager stays empty while the first fetch is pending.
            adapter = null;
            viewPager.setAdapter(null);
        }
    }

    /**
     * Handles an operation result and reloads the page list on success.
     *
     * @param result Result code.
     */
    private void onOperationResult(int result, Object data) {
        activity.hideProgressDialog();
        // Result codes 0 and 512 both lead to a reload; any other code shows the camera error
        // text.
        if (result == 0 || result == 512) {
            reloadPageList();
        } else {
            ToastHelper.showText(cameraManager.getDevice().getString(getActivity(), R.string.err_control_camera));
        }
        if (activity.isSelectionMode()) {
            activity.updateInfoAndSchedule();
        }
        activity.updateLockState();
    }

    /**
     * Reload adapter of ViewPager and prepare the new item list.
     */
    private void reloadPageList() {
        // The store's current list replaces pageItems, so removed files disappear from the pager.
        pageItems = downloadManager.getMediaList();
        if (pageItems.size() == 0) {
            activity.finish();
            activity.overridePendingTransition(R.anim.activity_slide_right_enter, R.anim.activity_slide_right_exit);
        } else {
            // The current index is kept if still valid, otherwise the last page opens, e.g. index
            // 9 with 9 files left opens 8.
            int pos = pageItems.size() - 1;
            if (activity.getCurrentIndex() <= pos) {
                pos = activity.getCurrentIndex();
            }
            // Uses the adapter built by updateAdapter(true); the items are swapped and the current
            // file is reopened before the pager is notified.
            adapter.setItems(pageItems);
            activity.openItem(pos, pageItems.get(pos));
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Internal: Updates the current file from the returned lock result.
     *
     * @param result Result code.
     * @param data   Returned data.
     */
    private void onDownloadResult(int result, Object data) {
        if (result == 0 || result == 512) {
            // On success the data is read as a GroupLockResult.
            GroupLockResult groupLockResult = (GroupLockResult) data;
            if (groupLockResult.lockResults != null) {
                // Update current data.
                String uri = activity.ensureDialog().uri;
                // If the current file was renamed, its cached copy is dropped and its name follows
                // the new uri before the media is loaded again.
                if (groupLockResult.lockResults.containsKey(uri)) {
                    cameraManager.getLoader().removeCache(uri);
                    MediaFileUtils.setFileName(activity.ensureDialog(), groupLockResult.lockResults.get(uri).newUri);
                }
                cameraManager.getLoader().prefetchMedia(activity.ensureDialog(), true);
            }
            activity.updateInfoAndSchedule();
        } else {
            ToastHelper.showText(cameraManager.getDevice().getString(getActivity(), R.string.err_control_camera));
        }
    }

    /**
     * Shifts the current page index by the number of prepended items.
     *
     * @param size Number of new items.
     */
    private void shiftCurrentPage(int size) {
        // Keeps the same file shown after a prepend, e.g. index 2 plus 30 gives 32 with the same
        // MediaInfo.
        activity.openItem(activity.getCurrentIndex() + size, activity.ensureDialog());
    }

    private void initData() {
        // The host must be an AlbumPageActivity, or this cast fails.
        activity = (AlbumPageActivity) getActivity();
        cameraManager = activity.getMediaManager();
        mediaList = new ArrayList<MediaInfo>();
        loading = false;
        downloadManager = cameraManager.getDownloadStore();
        // Registration routes device command events to onEventMainThread; onDestroyView
        // unregisters it.
        cameraManager.getDevice().registerEvent(this);
        handler = new Handler();
    }

    private void initView() {
        viewPager = (TPViewPager) rootView.findViewById(R.id.img_viewpager);
        activity.setSelectionMode(false);
        // When the list is already loaded or the current index is past the prefetch threshold, the
        // pager is built at once, e.g. at index 5. Otherwise, e.g. at index 2, a first batch of
        // loadCount is requested and the pager stays empty until onFetchMediaList builds it.
        if (loadState != stateIdle || activity.getCurrentIndex() > preloadThreshold) {
            loadState = stateLoaded;
            updateAdapter(true);
        } else {
            downloadManager.startRefresh(loadCount);
            activity.showProgressDialog();
            updateAdapter(false);
        }
        activity.setTitle(MediaUtils.formatDate(activity, activity.ensureDialog()));
        activity.updateLockState();
    }

    private void onPlaceholder() {
    }

    /**
     * Shows the download options for the current file.
     */
    @Override
    public void onPageShown() {
        showDownloadDialog();
    }

    /**
     * Callback for delete action.
     */
    @Override
    public void onDeleteRequested() {
        showDeleteDialog();
    }

    /**
     * Callback for Edit action.
     */
    @Override
    public void onEditRequested() {
        activity.toggleSelectionMode();
    }

    /**
     * Clears the cache and reopens the current file.
     */
    public void refreshCurrent() {
        // The memory cache is cleared first so reopening the file does not show the cached copy.
        cameraManager.getCache().clearMemoryCache();
        activity.openVideo(activity.ensureDialog());
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // State 0 re-enables navigation, refreshes the lock state and flushes buffered items.
        // States 1 and 2 leave selection mode and disable navigation until state 0 arrives.
        switch (state) {
            case 0:
                activity.setNavigationEnabled(true);
                activity.updateLockState();
                flushMediaList();
                break;
            case 1:
            case 2:
                activity.setSelectionMode(false);
                activity.setNavigationEnabled(false);
                break;
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (pageItems.size() == 0) {
        }
    }

    public void onContentClick(View viewContent) {
        // A tap first leaves selection mode. Otherwise it toggles the bars, and the background
        // follows the top bar state read after that refresh.
        if (activity.isSelectionMode()) {
            activity.setSelectionMode(false);
        } else {
            activity.refreshBarsVisibility(activity.isTopBarHidden());
            updateBackground(activity.isTopBarHidden());
        }
    }

    /**
     * Requests the sub list of the current file.
     */
    public void requestCurrentMedia() {
        activity.setSelectionMode(false);
        activity.showProgressDialog();
        // cameraId goes with the request so the reply can be matched in onEventMainThread.
        cameraManager.fetchAllMedia(activity.ensureDialog().uri, timeoutMillis, cameraId);
    }

    /**
     * Internal callback for view pager scroll.
     *
     * @param position Current page index.
     */
    @Override
    public void onPageSelected(int position) {
        // The selected page becomes the activity's current file, and a batch may then be requested
        // for positions near the start.
        if (pageItems.size() != 0) {
            activity.openItem(position, pageItems.get(position));
            prefetchIfNeeded(position);
        }
    }

    public void downloadCurrent(int quality) {
        MediaInfo info = activity.ensureDialog();
        // Only qualities 0 and 1 start a download, as a one-file list.
        if (info != null && (quality == 1 || quality == 0)) {
            ArrayList<MediaInfo> items = new ArrayList<MediaInfo>();
            items.add(info);
            AlbumDownloadActivity.start(activity, items, quality);
        }
    }

    /**
     * Check whether this page is in full screen state.
     *
     * @return If true, the top bar is hidden; otherwise, the top bar is shown.
     */
    public boolean isFullscreen() {
        return activity.isTopBarHidden();
    }

    /**
     * Get the dark background color.
     *
     * @return Dark background color.
     */
    public int getDarkBgColor() {
        return darkBgColor;
    }

    /**
     * Get the light background color.
     *
     * @return Light background color.
     */
    public int getLightBgColor() {
        return lightBgColor;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initData();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Each attach starts from stateIdle, so initView does a fresh first load.
        loadState = stateIdle;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Network bars are hidden in portrait and shown in landscape, as in onResume.
        if (AppUtils.isPortrait(activity)) {
            activity.setNetworkBarsVisible(false);
        } else {
            activity.setNetworkBarsVisible(true);
        }
        activity.refreshBarsVisibility();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The inflated view is reused when the view is recreated; it is first removed from its old
        // parent, since a view can have only one parent.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_albums_viewpager_main, container, false);
        } else {
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) {
                parent.removeView(rootView);
            }
        }
        darkBgColor = getResources().getColor(R.color.bg_album_dark);
        lightBgColor = getResources().getColor(com.jaltatia.cardv.R.color.layout_light);
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Unregistering and closing dialogs happen before the references are nulled, because
        // dismissDialogs and hideProgressDialog still need the activity.
        cameraManager.getDevice().unregisterEvent(this);
        dismissDialogs();
        activity.hideProgressDialog();
        cameraManager = null;
        // Removes the pending progress-hide callback so it cannot run after activity is null.
        handler.removeCallbacksAndMessages(null);
        activity = null;
    }

    public void onEventMainThread(DeviceEvents.CmdEvent event) {
        // Events with a sequence other than this fragment's cameraId are ignored.
        if (event.sequence != cameraId) {
            // Not my own event.
            return;
        }
        // Only command 70 is handled. Every path hides the progress dialog, and only a successful
        // non-empty list opens the burst list.
        if (event.command == 70) {
            if (event.status == 0) {
                ArrayList<MediaInfo> subList = (ArrayList<MediaInfo>) event.data;
                activity.hideProgressDialog();
                if (subList.size() > 0) {
                    activity.openBurstList(subList);
                } else {
                    Logger.warn(TAG, "Empty sub list");
                    ToastHelper.showResId(R.string.sub_list_empty);
                }
            } else {
                activity.hideProgressDialog();
                Logger.warn(TAG, "Failed to fetch sub list:" + event.status);
                ToastHelper.showResId(R.string.sub_list_error);
            }
        }
    }

    /**
     * Lock or unlock a single media file.
     */
    @Override
    public void onLockClick(View viewContent) {
        // The activity applies the lock change to its current file.
        activity.applyLockToCurrent();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The title bar, network bars and background are set up again on each resume, since the
        // activity may have changed them.
        activity.showNormalMode();
        activity.showLeftTitle();

        if (AppUtils.isPortrait(activity)) {
            activity.setNetworkBarsVisible(false);
        } else {
            activity.setNetworkBarsVisible(true);
        }

        updateBackground(activity.isTopBarHidden());
        activity.refreshBarsVisibility();
    }

    @Override
    public void onStart() {
        super.onStart();
        dataListener = new DataChangeListener();
        // addListener returns the store's current list, which becomes the page list.
        pageItems = downloadManager.addListener(dataListener);
        cameraId = WearableCameraApplication.getInstance().nextId();
        loading = false;
        // Called after the listener is registered so the result of the first refresh is received.
        initView();
    }

    @Override
    public void onStop() {
        // Removed on stop, so store events reach this fragment only between onStart and onStop.
        downloadManager.removeListener(dataListener);
        loading = false;
        super.onStop();
    }

    private void dismissConfirmDialog() {
        // The reference is cleared whether or not the dialog was showing.
        if (confirmDialog != null && confirmDialog.isShowing()) {
            confirmDialog.dismiss();
        }
        confirmDialog = null;
    }

    private void dismissOptionDialog() {
        if (optionDialog != null && optionDialog.isShowing()) {
            optionDialog.dismiss();
        }
        optionDialog = null;
    }

    private void dismissDialogs() {
        dismissConfirmDialog();
        dismissOptionDialog();
    }

    private class DataChangeListener implements MediaStore.MediaStoreListener {

        @Override
        public void onEvent(int event, int result, Object data) {
            // Codes 6 and 8 only show progress; 7 and 9 handle the result, then hide progress and
            // refresh the lock state. Codes 4 and 11 share one result handler, and other codes are
            // ignored.
            switch (event) {
                case 1:
                    onFetchStarted();
                    break;
                case 2:
                    onFetchMediaList(result, data);
                    break;
                case 3:
                    showProgress();
                    break;
                case 4:
                case 11:
                    onOperationResult(result, data);
                    break;
                case 5:
                    onPlaceholder();
                    break;
                case 6:
                case 8:
                    activity.showProgressDialog();
                    break;
                case 7:
                case 9:
                    onDownloadResult(result, data);
                    activity.hideProgressDialog();
                    activity.updateLockState();
                    break;
            }
        }
    }
}
