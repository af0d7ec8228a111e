/*
 * Shows the media from the camera's download store as a grid and lets the user select, lock,
 * unlock or delete items. Each load, refresh or page request sets pendingAction, registers the
 * activity's event bus and asks the store for data. Results come back through ActionCallback,
 * which clears pendingAction or runs the matching completion handler; each of these unregisters
 * the bus. Long-pressing enters edit mode, and taps then toggle items into selectedItems, which
 * the lock, delete and unlock actions read. After every load or delete, items is rebuilt from the
 * store's media list, and items still selected by name stay selected.
 */
package com.jaltatia.wearablecamera.ui.album;

import android.animation.Animator;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;

import com.jaltatia.cardv.R;
import com.jaltatia.wearablecamera.core.device.GroupLockResult;
import com.jaltatia.wearablecamera.core.device.MediaInfo;
import com.jaltatia.wearablecamera.core.download.MediaStore;
import com.jaltatia.wearablecamera.core.media.MediaFileUtils;
import com.jaltatia.wearablecamera.core.DeviceEvents;
import com.jaltatia.wearablecamera.core.MediaRequestManager;
import com.jaltatia.wearablecamera.ui.FragmentAnimator;
import com.jaltatia.wearablecamera.ui.ToastHelper;
import com.jaltatia.wearablecamera.ui.view.RefreshGridView;
import com.jaltatia.wearablecamera.ui.view.RefreshLayoutBase;
import com.jaltatia.wearablecamera.network.AppUtils;
import com.jaltatia.wearablecamera.network.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AlbumGridFragment extends Fragment implements AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener, RefreshLayoutBase.OnLoadListener, RefreshLayoutBase.OnRefreshListener {
    private final String TAG = AlbumGridFragment.class.getSimpleName();
    private static final int[] typeStringIds = {R.string.type_gallary_all,
            R.string.type_gallary_image, R.string.type_gallary_video,
            R.string.type_gallary_burst, R.string.type_gallary_delay
    };
    
    private boolean inEditMode = false;
    // 3: first load, 2: refresh, 1: next page, 0: idle.
    private int pendingAction = 0;
    private AlbumActivity activity;
    private View rootView;
    private RefreshGridView gridView;
    private AlbumGridAdapter adapter;
    private MediaRequestManager fileManager;
    private MediaStore.MediaStoreListener downloadListener;
    /**
     * Starts as the list returned by the store's addListener and is swapped for getMediaList after
     * each successful load or delete; rebuildItemList builds items from it.
     */
    private ArrayList<MediaInfo> fileList;
    public int numColumns;
    /**
     * The same list object is handed to AlbumGridAdapter, so it is cleared and refilled rather
     * than replaced.
     */
    private List<AlbumItem> items;
    private ArrayList<AlbumItem> selectedItems;
    /**
     * The selected items whose media is not locked; always a subset of selectedItems.
     */
    private ArrayList<AlbumItem> selectableItems;
    /**
     * Counts the selected burst and photo items; addSelection and removeSelection keep it in step.
     */
    private int lockedCount;
    private long selectedTotalSize;
    private long selectedDuration;

    /**
     * Routes store events by type code: 2 is load done, 4 and 11 are delete done, 7 and 9 are lock
     * and unlock done, 5 empties fileList, 1, 3, 6, 8 and 10 show progress. Any other code is
     * ignored.
     */
    private class ActionCallback implements MediaStore.MediaStoreListener {
        @Override
        public void onEvent(int callbackType, int errorCode, Object results) {
            switch (callbackType) {
                case 2:
                    onLoadComplete(errorCode, results);
                    break;
                case 3:
                    showProgress();
                    break;
                case 1:
                    updateDeleteProgress();
                    break;
                case 5:
                    clearFileList();
                    break;
                case 6:
                case 8:
                    showDeleteProgress();
                    break;
                case 4:
                    onDeleteComplete(errorCode, results);
                    break;
                case 11:
                    onUnlockAndDeleteComplete(errorCode, results);
                    break;
                case 10:
                    showUnlockProgress();
                    break;
                case 7:
                case 9:
                    // The result is cast to GroupLockResult only when errorCode carries no event
                    // bits; otherwise null is passed on.
                    handleControlResult(callbackType, errorCode, DeviceEvents.hasEventBits(errorCode) ? null : (GroupLockResult)results);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * With nothing selected this just leaves edit mode. Otherwise it keys the selected media by
     * uri, so two items with the same uri send one entry. The outcome arrives as event 7 or 9 and
     * is handled in handleControlResult.
     */
    public void setLockState(boolean lock) {
        if (selectedItems.size() == 0) {
            exitEditMode();
        } else {
            HashMap<String, MediaInfo> selectedFiles = new HashMap<String, MediaInfo>();

            for (AlbumItem item : selectedItems) {
                selectedFiles.put(item.item.uri, item.item);
            }
            activity.registerEventBus(); // Start waiting.
            fileManager.getDownloadStore().startLock(lock, selectedFiles);
        }
    }

    /**
     * A load request calls refreshPage, which resets the store, and a refresh request calls
     * loadNextPage; onLoadComplete ends the matching indicator, finishLoading for action 2 and
     * finishRefreshing for action 1.
     */
    @Override
    public void onLoad() {
        refreshPage();
    }

    @Override
    public void onRefresh() {
        loadNextPage();
    }

    /**
     * Works like setLockState but calls startDelete; completion arrives as event 4 in
     * onDeleteComplete.
     */
    public void deleteItems(ArrayList<AlbumItem> itemsToBeDelete) {
        if (itemsToBeDelete.size() == 0) {
            exitEditMode();
        } else {
            HashMap<String, MediaInfo> files = new HashMap<String, MediaInfo>();

            for (AlbumItem item : itemsToBeDelete) {
                files.put(item.item.uri, item.item);
            }
            activity.registerEventBus(); // Start waiting.
            fileManager.getDownloadStore().startDelete(files);
        }
    }

    /**
     * Calls startMove; its completion, event 11, goes through the same handling as a delete.
     */
    public void unlockItems(ArrayList<AlbumItem> itemsToBeUnlockAndDelete) {
        if (itemsToBeUnlockAndDelete.size() == 0) {
            exitEditMode();
        } else {
            HashMap<String, MediaInfo> files = new HashMap<String, MediaInfo>();

            for (AlbumItem item : itemsToBeUnlockAndDelete) {
                files.put(item.item.uri, item.item);
            }
            activity.registerEventBus(); // Start waiting.
            fileManager.getDownloadStore().startMove(files);
        }
    }

    /**
     * Builds a new list on each call, in selection order.
     */
    public ArrayList<MediaInfo> getSelectedFiles() {
        ArrayList<MediaInfo> files = new ArrayList<MediaInfo>();

        for (AlbumItem item : selectedItems) {
            files.add(item.getItem());
        }
        return files;
    }

    public ArrayList<AlbumItem> getSelectedItems() {
        return selectedItems;
    }

    public ArrayList<AlbumItem> getSelectableItems() {
        return selectableItems;
    }

    /**
     * The two lists are equal in size only when no selected item is locked, so this is also true
     * when nothing is selected.
     */
    public boolean isAllSelected() {
        return selectableItems.size() == selectedItems.size();
    }

    public int getSelectedCount() {
        return selectedItems == null ? 0 : selectedItems.size();
    }

    public long getSelectedDuration() {
        return selectedDuration;
    }

    public long getSelectedSize() {
        return selectedTotalSize;
    }

    public boolean hasNoSelectable() {
        return selectableItems.size() == 0;
    }

    /**
     * resetData must run first so that items exists before setupGridView builds the adapter on it.
     * fileManager was set in onCreateView.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        resetData();
        setupGridView();
        // Load the file list.
        startDeleteLoad();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Remember the last visible position before the column count changes, then restore it so
        // the view stays near the same place.
        int lastVisiblePos = gridView.getContentView().getLastVisiblePosition();
        setupGridView();
        gridView.setGridSelectionWithHeader(lastVisiblePos);
    }

    @Override
    public Animator onCreateAnimator(int transit, boolean enter, int nextAnim) {
        Animator animator = FragmentAnimator.createAnimator(this, transit, enter, nextAnim);

        if (animator != null) {
            return animator;
        } else {
            return super.onCreateAnimator(transit, enter, nextAnim);
        }
    }

    /**
     * The inflated view is kept in rootView across view recreation, so the grid, adapter and items
     * survive.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_albums_gridview, container, false);
        } else {
            // A View can have only one parent, so it is detached from the old container before it
            // is returned again.
            ViewGroup parent = (ViewGroup)rootView.getParent();

            if (parent != null) {
                parent.removeView(rootView);
            }
        }
        activity = (AlbumActivity)getActivity();
        // Init the file manager and register a call back.
        fileManager = activity.getAlbumController();
        // Forces the next startRefresh to start over rather than continue paging.
        fileManager.getDownloadStore().resetStore(false);
        downloadListener = new ActionCallback();
        // The listener is added on every view creation and removed in onDestroyView, so exactly
        // one is active while a view exists.
        fileList = fileManager.getDownloadStore().addListener(downloadListener);
        return rootView;
    }

    /**
     * fileManager is cleared here and set again in onCreateView.
     */
    @Override
    public void onDestroyView() {
        activity.unregisterEventBus();
        fileManager.getDownloadStore().removeListener(downloadListener);
        fileManager = null;
        super.onDestroyView();
    }

    /**
     * Taps are dropped while a refresh (action 2) is pending. Outside edit mode a tap opens the
     * item. In edit mode it flips the checkbox and the selection together.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (pendingAction == 2) {
            Logger.debug(TAG, "Ignoring click when refreshing.");
            // Ignore when refreshing.
        } else if (!inEditMode) {
            openPhotoPage(position);
        } else {
            AlbumItem item = items.get(position);

            item.setChecked(!item.isChecked());
            if (isSelected(item)) {
                removeSelection(item);
            } else {
                addSelection(item);
            }
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Only acts outside edit mode. Returning true consumes the press, so no normal click follows.
     * enterEditMode clears any earlier selection before this item is added.
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        boolean ret = false;

        if (!inEditMode) {
            if (pendingAction == 2) {
                Logger.debug(TAG, "Ignoring click when refreshing.");
                // Ignore when refreshing.
            } else {
                AlbumItem item = items.get(position);

                enterEditMode();
                item.setChecked(true);
                adapter.notifyDataSetChanged();
                addSelection(item);
                ret = true;
            }
        }
        return ret;
    }

    @Override
    public void onResume() {
        super.onResume();
        adapter.notifyDataSetChanged();
    }

    /**
     * Does nothing when the fragment is not visible. It restores pull-to-refresh, paging and the
     * full grid height.
     */
    public void exitEditMode() {
        if (isVisible()) {
            activity.exitEditMode();
            // Cleared before clearSelection, so the activity's selected count is not updated on
            // the way out.
            inEditMode = false;
            gridView.setRefreshable(true);
            gridView.setLoadable(true);
            gridView.setRefreshGridViewHeight(getScreenHeight(activity));
            for (AlbumItem item : items) {
                item.setChecked(false);
            }
            clearSelection();
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Resets the lists and every running total together, so they stay consistent.
     */
    private void clearSelection() {
        selectedItems.clear();
        selectableItems.clear();
        lockedCount = 0;
        selectedTotalSize = 0;
        selectedDuration = 0;
        if (inEditMode) {
            activity.setSelectedCount(getSelectedCount());
        }
    }

    /**
     * Returns the default display's height in pixels.
     */
    public int getScreenHeight(Context context) {
        WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        Point screenSize = new Point();
        
        wm.getDefaultDisplay().getSize(screenSize);
        return screenSize.y;
    }

    /**
     * Clears the selection first, then turns off refresh and paging and shrinks the grid by the
     * edit bar's height.
     */
    public void enterEditMode() {
        if (isVisible()) {
            clearSelection();
            inEditMode = true;
            activity.enterEditMode();
            gridView.setRefreshable(false);
            gridView.setLoadable(false);
            gridView.setRefreshGridViewHeight(getScreenHeight(activity) - activity.getEditBottomHeight());
        }
    }

    /**
     * The first load: it shows a blocking progress and sets action 3, so onLoadComplete hides that
     * progress and jumps to the end of the grid.
     */
    private void startDeleteLoad() {
        // Start waiting.
        activity.registerEventBus();
        activity.showProgress();
        pendingAction = 3;
        fileManager.getDownloadStore().startRefresh(30);
    }

    private void loadNextPage() {
        // Start waiting.
        activity.registerEventBus();
        pendingAction = 1;
        // Unlike refreshPage, this does not reset the store first.
        fileManager.getDownloadStore().startRefresh(30);
    }

    private void refreshPage() {
        // Start waiting.
        activity.registerEventBus();
        pendingAction = 2;
        fileManager.getDownloadStore().resetStore(false);
        fileManager.getDownloadStore().startRefresh(30);
    }

    private void clearFileList() {
        fileList.clear();
    }

    private void showProgress() {
        activity.showProgress();
    }

    /**
     * Event 1 shows progress only while the first load is pending.
     */
    private void updateDeleteProgress() {
        if (pendingAction == 3) {
            activity.showProgress();
        }
    }

    /**
     * Requests another page when the grid reports it needs one, or when no files remain, for
     * example after a delete.
     */
    private void loadMoreIfNeeded() {
        if (gridView.needsLoadMore() || fileList.size() == 0) {
            loadNextPage();
        }
    }

    private void resetData() {
        initSelectionState();
        if (items == null) {
            items = new ArrayList<AlbumItem>();
        } else {
            items.clear();
        }
    }

    /**
     * Called on creation and again on every configuration change. The first call sets up the views
     * and listeners once. Later calls only recompute the height, the columns and the adapter's
     * column width.
     */
    private void setupGridView() {
        if (gridView == null) {
            gridView = (RefreshGridView)rootView.findViewById(R.id.gallary_imagine_gridview);
            gridView.setOnRefreshListener(this);
            gridView.setOnLoadListener(this);
            gridView.getContentView().setOnItemClickListener(this);
            gridView.getContentView().setOnItemLongClickListener(this);
            
            gridView.setCamImageLoader(fileManager.getCache());
            
            gridView.getContentView().setScrollY(0);
        }
        // Leave room for the edit bar in edit mode.
        if (inEditMode) {
            gridView.setRefreshGridViewHeight(getScreenHeight(activity) - activity.getEditBottomHeight());
        } else {
            gridView.setRefreshGridViewHeight(getScreenHeight(activity));
        }
        // The column count depends on orientation, so it is read again on each call.
        boolean portrait = Configuration.ORIENTATION_PORTRAIT ==
                getResources().getConfiguration().orientation;
        int colWidth = updateGridLayout(portrait);

        // Setup grid adapter.
        if (adapter == null) {
            adapter = new AlbumGridAdapter(getActivity(), fileManager.getCache(), items, colWidth);
            gridView.setEmptyView(R.layout.item_albums_grid_empty);
            gridView.getContentView().setAdapter(adapter);
            gridView.setStickyEnabled(true);
        } else {
            adapter.setColumnWidth(colWidth);
        }
    }

    /**
     * The lock buttons are updated before the totals change, since updateSelectionActions reads
     * only the two lists.
     */
    private void addSelection(AlbumItem item) {
        selectedItems.add(item);
        if (!item.getItem().locked) {
            selectableItems.add(item);
        }
        updateSelectionActions();
        // Burst and photo items add size. All other items add screenSize to the total size.
        if (item.getItem().isBurst() || item.getItem().isPhoto()) {
            // For example, a photo of size 2000 adds 2000 to both totals, while a video of size
            // 5000 and screenSize 40 adds 40 to selectedTotalSize and 5000 to selectedDuration.
            lockedCount++;
            selectedTotalSize += item.getItem().size;
            selectedDuration += item.getItem().size;
        } else {
            selectedTotalSize += item.getItem().screenSize;
            selectedDuration += item.getItem().size;
        }

        if (inEditMode) {
            activity.setSelectedCount(getSelectedCount());
        }
    }

    /**
     * Undoes addSelection with the same branch, so the totals return exactly to their earlier
     * values.
     */
    private void removeSelection(AlbumItem item) {
        selectedItems.remove(item);
        if (!item.getItem().locked) {
            selectableItems.remove(item);
        }
        if (item.getItem().isBurst() || item.getItem().isPhoto()) {
            lockedCount--;
            selectedTotalSize -= item.getItem().size;
            selectedDuration -= item.getItem().size;
        } else {
            selectedTotalSize -= item.getItem().screenSize;
            selectedDuration -= item.getItem().size;
        }

        updateSelectionActions();
        if (inEditMode) {
            activity.setSelectedCount(getSelectedCount());
        }
    }

    /**
     * Selection survives a reload only by name: the names are captured first, because
     * clearSelection then empties selectedItems. Each item gets a group index by its key, in the
     * order keys first appear.
     */
    private void rebuildItemList() {
        Map<String, Integer> dates = new HashMap<String, Integer>();
        Map<String, AlbumItem> selectionDates = new HashMap<String, AlbumItem>();
        int totalDate = 0;

        // Build map for existing selected only.
        for (AlbumItem selected : selectedItems) {
            selectionDates.put(selected.name, selected);
        }
        // Clear all items.
        items.clear();
        // Clear selection.
        clearSelection();
        // Calculate date.
        for (MediaInfo info : fileList) {
            AlbumItem item = new AlbumItem(info);
            String dateString = item.getKey();
            int date;

            // Example: keys A, A, B, A give positions 0, 0, 1, 0.
            if (!dates.containsKey(dateString)) {
                date = totalDate++;
                item.setPosition(date);
                dates.put(dateString, date);
            } else {
                date = dates.get(dateString);
                item.setPosition(date);
            }
            // Re-added through addSelection, so the totals and the activity count are rebuilt for
            // the new item objects.
            if (selectionDates.containsKey(item.name)) {
                addSelection(item);
                item.setChecked(true);
            }
            items.add(item);
        }
    }

    private void showDeleteProgress() {
        activity.showProgress();
    }

    private void showUnlockProgress() {
        activity.showProgress();
    }

    /**
     * Code 0 counts as success and code 512 as partial failure; both apply the returned renames.
     * Any other code only shows a general error. Edit mode is always left at the end.
     */
    private void handleControlResult(int callbackType, int errorCode, GroupLockResult result) {
        activity.unregisterEventBus();
        // Stop waiting.
        activity.hideProgress();
        if (errorCode == 0) {
            ToastHelper.showResId(callbackType == 7 ? R.string.locked_sure : R.string.unlock_sure);
            // This must run before exitEditMode, because it matches against selectedItems, which
            // exitEditMode clears.
            applyLockResult(callbackType, result);
        } else if (errorCode == 512) {
            ToastHelper.showResId(callbackType == 7 ? R.string.lock_failure : R.string.unlock_failure);
            applyLockResult(callbackType, result);
        } else {
            String errMsg = fileManager.getDevice().getString(getActivity(),
                    R.string.err_control_camera);
            ToastHelper.showText(errMsg);
        }
        exitEditMode();
    }

    /**
     * For each result, the old uri's cache entry is dropped. Any selected item with that uri is
     * renamed to the new uri, and the cache entry for the new name is dropped too.
     */
    private void applyLockResult(int callbackType, GroupLockResult result) {
        if (result.lockResults != null) {
            for (GroupLockResult.LockResult lockResult : result.lockResults.values()) {
                // Invalidate cache first.
                fileManager.getLoader().removeCache(lockResult.oriUri);
                for (AlbumItem selectedItem : selectedItems) {
                    if (selectedItem.item.uri.equals(lockResult.oriUri)) {
                        MediaFileUtils.setFileName(selectedItem.item, lockResult.newUri);
                        // Invalidate cache again.
                        fileManager.getLoader().removeCache(selectedItem.item.uri);
                    }
                }
            }
        }
    }

    /**
     * Runs for every load kind. Sticky headers are turned off, the bus is released and the pending
     * indicator is stopped even when the load fails.
     */
    private void onLoadComplete(int errorCode, Object results) {
        boolean success = false;

        gridView.setStickyEnabled(false);
        activity.unregisterEventBus();
        if (pendingAction == 3) {
            // Stop waiting.
            activity.hideProgress();
        } else if (pendingAction == 2) {
            gridView.finishLoading(true);
        } else if (pendingAction == 1) {
            gridView.finishRefreshing();
        }
        if (errorCode == 0) {
            success = true;
            ArrayList<MediaInfo> newFiles = (ArrayList<MediaInfo>)results;

            // The store's full list is used rather than only the new page, so items covers
            // everything loaded so far.
            fileList = fileManager.getDownloadStore().getMediaList();
            rebuildItemList();
            // Show list.
            gridView.setVisibility(View.VISIBLE);
            if (pendingAction == 3) {
                adapter.notifyDataSetChanged();
                // After the first load the grid jumps to its last position.
                gridView.setRawSelection(gridView.getContentView().getCount());
            } else if (pendingAction == 1) {
                // Older files come in before the shown ones: keep the view on the same files.
                adapter.notifyDataSetChanged();
                // For example, a page of 30 older files moves the raw selection to 30, where the
                // earlier first item now sits.
                gridView.setRawSelection(newFiles.size());
            } else {
                adapter.notifyDataSetChanged();
            }
            if (items.size() == 0) {
                adapter.notifyDataSetChanged();
            }
        }
        if (!success) {
            String errMsg = fileManager.getDevice().getString(getActivity(),
                    R.string.err_control_camera);
            ToastHelper.showText(errMsg);
        }
        // Reset on success and failure alike, so taps are accepted again.
        pendingAction = 0;
    }

    /**
     * A result with event bits only shows an error and does not reload. Otherwise it shows a full
     * or partial success message, rebuilds from the store's updated list and may fetch more.
     */
    private void onDeleteComplete(int errorCode, Object results) {
        Logger.debug(TAG, "On delete complete");

        activity.hideProgress();
        activity.unregisterEventBus();
        // Clear the exist files and reset the page.
        boolean reload = false;

        if (DeviceEvents.hasEventBits(errorCode)) {
            String errMsg = fileManager.getDevice().getString(getActivity(),
                    R.string.err_control_camera);
            ToastHelper.showText(errMsg);
            exitEditMode();
        } else {
            int resId = 0;

            if (errorCode == 0) {
                resId = R.string.delete_sure;
            } else {
                resId = R.string.delete_patial_failed;
            }
            ToastHelper.showResId(resId);
            // Leaving edit mode first empties selectedItems, so rebuildItemList re-checks nothing.
            exitEditMode();
            reload = true;
            fileList = fileManager.getDownloadStore().getMediaList();
            rebuildItemList();
            adapter.notifyDataSetChanged();
        }
        if (reload) {
            loadMoreIfNeeded();
        }
    }

    private void onUnlockAndDeleteComplete(int errorCode, Object results) {
        Logger.debug(TAG, "On unlock and delete complete");
        onDeleteComplete(errorCode, results);
    }

    /**
     * indexOf compares with equals, so whether a different AlbumItem instance counts as selected
     * depends on AlbumItem.equals.
     */
    private boolean isSelected(AlbumItem item) {
        return selectedItems.indexOf(item) > -1;
    }

    /**
     * Passes the tapped position and the activity's session state under the key isOffline; the
     * request code is 0.
     */
    private void openPhotoPage(int position) {
        Activity activity = getActivity();
        Intent intent = new Intent(activity, AlbumPageActivity.class);

        intent.putExtra("img_position", position);
        intent.putExtra("isOffline", ((AlbumActivity) getActivity()).isSessionActive());
        startActivityForResult(intent, 0);
        activity.overridePendingTransition(R.anim.activity_slide_left_enter, R.anim.activity_slide_left_exit);
    }

    private boolean hasSelection() {
        return selectedItems.size() != 0;
    }

    /**
     * With nothing selected, the activity refreshes its lock button. When every selected item is
     * locked it gets setLockState(false); when at least one is unlocked it gets
     * setLockState(true).
     */
    private void updateSelectionActions() {
        if (!hasSelection()) {
            activity.refreshLockButton();
        } else if (hasNoSelectable()) {
            activity.setLockState(false);
        } else if (isAllSelected()) {
            activity.setLockState(true);
        } else {
            activity.setLockState(true);
        }
    }

    /**
     * Column width is (screen width minus left and right padding minus (columns − 1) × margin) /
     * columns, using integer division. For example, width 1080, no padding, 4 columns and a 3 px
     * margin gives (1080 − 9) / 4 = 267.
     */
    private int updateGridLayout(boolean portrait) {
        int margin = AppUtils.dipToPxApp(1);
        int numColumns;
        int colWidth;

        if (!portrait) {
            numColumns = 7;
        } else {
            numColumns = 4;
        }
        Point screenSize = new Point();

        activity.getWindowManager().getDefaultDisplay().getSize(screenSize);
        colWidth = screenSize.x - rootView.getPaddingLeft() - rootView.getPaddingRight();
        // Remove margin between columns.
        colWidth -= (numColumns - 1) * margin;
        colWidth /= numColumns;
        this.numColumns = numColumns;
        gridView.getContentView().setNumColumns(numColumns);
        gridView.getContentView().setHorizontalSpacing(margin);
        gridView.getContentView().setVerticalSpacing(margin);
        gridView.getContentView().setPadding(0, 0, -margin, 0);
        return colWidth;
    }

    /**
     * Creates fresh lists rather than clearing, so any list returned earlier by getSelectedItems
     * is no longer updated.
     */
    private void initSelectionState() {
        selectedItems = new ArrayList<AlbumItem>();
        selectableItems = new ArrayList<AlbumItem>();
        lockedCount = 0;
        selectedTotalSize = 0;
        selectedDuration = 0;
    }
}
