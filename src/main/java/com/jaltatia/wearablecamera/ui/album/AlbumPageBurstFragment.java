/*
 * Shows one burst of media as a large image above a horizontal strip of thumbnails, lets the user
 * mark thumbnails, and starts download or delete of the marked items or of the whole burst. The
 * strip's adapter holds the fragment's own burstList and placeholder lists by reference, so
 * padding resized in updateThumbnailLayout and items removed by the adapter are seen on both
 * sides. currentIndex is the burst index of the middle thumbnail and of the large image, and
 * scrolling, clicks and deletions all move it. Store events arrive through BurstDownloadListener,
 * remove items in onControlResult, and finish on the main-thread handler, which either redraws or
 * leaves the page once the burst is empty. initViews must run before onStart and onResume because
 * it sets the store, activity and adapter they use.
 */
package com.jaltatia.wearablecamera.ui.album;

import android.animation.Animator;
import android.app.Fragment;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v7.widget.RecyclerView;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.jaltatia.cardv.R;
import com.jaltatia.wearablecamera.core.MediaRequestManager;
import com.jaltatia.wearablecamera.core.device.MediaInfo;
import com.jaltatia.wearablecamera.core.device.MediaUtils;
import com.jaltatia.wearablecamera.core.download.MediaStore;
import com.jaltatia.wearablecamera.core.download.ThumbnailLoader;
import com.jaltatia.wearablecamera.network.AppUtils;
import com.jaltatia.wearablecamera.network.Logger;
import com.jaltatia.wearablecamera.ui.FragmentAnimator;
import com.jaltatia.wearablecamera.ui.view.AlertDialog;
import com.jaltatia.wearablecamera.ui.view.CheckSupportImageView;
import com.jaltatia.wearablecamera.ui.view.ListDialog;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

/**
 * A Fragment list all the burst items and show the first item by default.
 */
public class AlbumPageBurstFragment extends Fragment implements AlbumPageListener {

    public static final String TAG = AlbumPageBurstFragment.class.getSimpleName();

    /** The total burst media items to be shown. */
    public List<MediaInfo> burstList;

    private View rootView;
    private ImageView burstImageView;

    private ImageView currentTagView;
    private RecyclerView thumbList;
    private android.support.v7.widget.LinearLayoutManager layoutManager;
    private BurstThumbnailAdapter thumbAdapter;

    private CheckSupportImageView burstView;
    private AlertDialog popupDialog;
    private ListDialog optionsDialog;
    private final int requestCode = 10000;
    /**
     * Burst index of the item shown large and centred in the strip, not an adapter position, which
     * is larger by leadingPlaceholders.size(); showItem and the handler pull it back into
     * 0..burstList.size()-1 after deletions.
     */
    public int currentIndex = 0;
    private final int initialIndex = 0;

    /**
     * Pixel width of one strip cell including both margins; set by updateThumbnailLayout and used
     * by the scroll listener to snap by half a cell.
     */
    private int itemWidth;
    /** The empty space item to complete the first view and last view of the view list. */
    public List<MediaInfo> leadingPlaceholders = new ArrayList<>();
    /**
     * Holds as many empty MediaInfo entries as leadingPlaceholders, because updateThumbnailLayout
     * adds and removes them in pairs; the adapter reads both lists directly.
     */
    public List<MediaInfo> trailingPlaceholders = new ArrayList<>();

    private DisplayImageOptions imageOptions;
    /**
     * Same as imageOptions but without a loading drawable; used while scrolling, when the large
     * image changes with every item passed.
     */
    private DisplayImageOptions emptyImageOptions;
    /**
     * Cleared in onDestroyView and set again in onCreateView; bindHolder, showItem and the scroll
     * listener all read it.
     */
    private MediaRequestManager coreComponent;
    private BurstDownloadListener downloadListener;
    private MediaStore downloadManager;
    private AlbumPageActivity activity;

    private BurstScrollListener scrollListener;

    /**
     * In dp; initViews converts it to pixels for the check icon's offset on the large image.
     */
    private final int checkIconMargin = 12;

    /**
     * Runs on the main thread after a deletion result. Message 0 redraws the strip, hides progress
     * and unchecks the large image, then either leaves via handleBackPress when nothing remains
     * (the selection is already cleared by then, so this reaches activity.onBackPressed) or brings
     * currentIndex back inside the list and shows that item.
     */
    public Handler handler = new Handler(Looper.getMainLooper()) {

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                thumbAdapter.notifyDataSetChanged();
                activity.hideProgressDialog();
                setChecked(false);
                if (burstList.size() == 0) {
                    handleBackPress();
                } else {
                    // removeItems already lowers currentIndex for each removed item at or before
                    // it, so this only trims an index left past the end: with 2 items left and
                    // index 2, it becomes 1.
                    while (currentIndex >= burstList.size()) {
                        Logger.d(TAG, "This loop should not be entered,as we put restriction" +
                                " on currentBurstIndex in BurstThumbnailAdapter#deleteBurstThumbList()");
                        currentIndex--;
                    }
                    showItem(currentIndex);
                }
            }
        }
    };

    /**
     * Reuses the view built on the first call so the strip keeps its state across view recreation;
     * a reused view is first detached from its old parent, because Android gives a view only one
     * parent and adding it again would throw. The media manager is fetched on every call since
     * onDestroyView clears it.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_albums_viewpager_burst, container, false);
        } else {
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) {
                parent.removeView(rootView);
            }
        }
        coreComponent = ((AlbumPageActivity)getActivity()).getMediaManager();
        return rootView;
    }

    @Override
    public Animator onCreateAnimator(int transit, boolean enter, int nextAnim) {
        // FragmentAnimator may return null for a transition it does not handle; the platform
        // default is used then.
        Animator a = FragmentAnimator.createAnimator(this, transit, enter, nextAnim);
        return (a != null) ? a : super.onCreateAnimator(transit, enter, nextAnim);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // initViews needs rootView and coreComponent, both set in onCreateView, which runs before
        // this callback.
        initViews();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Portrait reserves the bottom navigator's height below the page and hides the network
        // bars; landscape keeps only the top margin and shows them.
        if (AppUtils.isPortrait(activity)) {
            ((LinearLayout.LayoutParams)rootView.getLayoutParams()).setMargins(0,
                    activity.getNavigationBarHeight(), 0, activity.getBottomNavigatorHeight());
            activity.setNetworkBarsVisible(false);
        } else {
            ((LinearLayout.LayoutParams)rootView.getLayoutParams()).setMargins(0,
                    activity.getNavigationBarHeight(), 0, 0);
            activity.setNetworkBarsVisible(true);
        }
        activity.updateButtonsByNetwork();
        activity.refreshBarsVisibility();
        activity.updateSelectionCount(thumbAdapter.getSelectedItems().size());
        // Restores the large image's check mark from the adapter's selection; this needs burstList
        // to have an item at currentIndex.
        setChecked(thumbAdapter.indexOfSelected(burstList.get(currentIndex)) > -1);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The listener is made once and registered on every start, paired with removal in onStop,
        // so store events reach the page only while it is started.
        if (downloadListener == null) {
            downloadListener = new BurstDownloadListener();
        }
        downloadManager.addListener(downloadListener);
    }

    @Override
    public void onStop() {
        super.onStop();
        downloadManager.removeListener(downloadListener);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        thumbAdapter.clearSelected();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Closes any open dialog and re-enables the activity's top, download and delete buttons
        // before the view goes away.
        dismissDialogs();
        activity.hideProgressDialog();
        activity.setTopButtonsEnabled(true);
        activity.setDownloadDeleteEnabled(true);
        coreComponent = null;
    }

    @Override
    public void onLockClick(View v) {
        Logger.d(TAG, "AlbumPageBurstFragment#onLockClick() should not be invoked");
    }

    /**
     * Fits an odd number of cells to the screen so one sits in the middle, pads both ends with
     * that many placeholders per side, and resizes the strip. With 1080 px of screen and 3 px per
     * dp: margin 9, width 228, 1080 / 228 rounds to 5, (5 - 1) / 2 gives 2 per side, each cell is
     * 1080 / 5 = 216 px and its image 198 px.
     */
    public void updateThumbnailLayout() {
        int margin = AppUtils.dipToPxApp(3);
        int width = AppUtils.dipToPxApp(70) + margin * 2;
        float screenWidth = AppUtils.dipToPxApp(
                activity.getResources().getConfiguration().screenWidthDp);
        // (n - 1) / 2 is integer division, so an even count drops to the odd number below it: 6
        // cells give 2 per side and 5 cells shown; a count of 0 or 1 gives 0 sides and one
        // full-width cell.
        int roundedSideNumber = Math.round((Math.round(screenWidth / width) - 1) / 2);
        int newItemWidth = Math.round(screenWidth / (roundedSideNumber * 2 + 1));
        itemWidth = newItemWidth;
        int cellWidth = newItemWidth - margin * 2;
        // The strip's height and the current-item marker's width match the square image area, the
        // cell width minus both margins.
        thumbList.getLayoutParams().height = cellWidth;
        currentTagView.getLayoutParams().width = cellWidth;
        // Resizes both placeholder lists to exactly roundedSideNumber entries; the adapter sees
        // the change at once because it holds these same lists.
        int numberOfSides = leadingPlaceholders.size();
        if (numberOfSides < roundedSideNumber) {
            for (int i = 0; i < (roundedSideNumber - numberOfSides); i++) {
                leadingPlaceholders.add(new MediaInfo());
                trailingPlaceholders.add(new MediaInfo());
            }
        }
        if (numberOfSides > roundedSideNumber) {
            // Removes from the end down to index roundedSideNumber, so shrinking from 3 sides to 2
            // removes only index 2 from each list.
            for (int i = numberOfSides - 1; i > (roundedSideNumber - 1); i--) {
                leadingPlaceholders.remove(i);
                trailingPlaceholders.remove(i);
            }
        }
        thumbAdapter.setCellWidth(newItemWidth);
        thumbAdapter.notifyDataSetChanged();
        // Adapter position currentIndex lies roundedSideNumber cells left of burst item
        // currentIndex, so when it lands first in view that item fills the middle cell.
        thumbList.scrollToPosition(currentIndex);
    }

    /**
     * Selection Callback should this item be selected, i.e. Marked with checked.
     */
    public interface ThumbnailSelectListener {
        /**
         * Call back while an item be selected.
         * @param position The position of the thumbnail in the list.
         */
        void onItemSelected(int position);
    }

    /**
     * Called by a holder after its click toggled the selection. The large image's check mark
     * changes only when the clicked thumbnail is the current item; the title returns to the left
     * title when nothing is selected, otherwise setTitleMode is applied for the current
     * orientation.
     */
    private ThumbnailSelectListener thumbnailSelectListener = new ThumbnailSelectListener() {
        @Override
        public void onItemSelected(int position) {
            if (thumbAdapter.indexOfSelected(burstList.get(position)) > -1) {
                if (position == currentIndex) {
                    setChecked(true);
                }
            } else {
                if (position == currentIndex) {
                    setChecked(false);
                }
            }
            if (thumbAdapter.isSelectionEmpty()) {
                activity.showLeftTitle();
            } else {
                activity.setTitleMode(AppUtils.isPortrait(activity));
            }
        }
    };

    /**
     * Lists the leading placeholders, then the burst items, then the trailing placeholders, so
     * adapter position p is burst index p - leadingItems.size(). All three lists are the
     * fragment's own, so removals here also shrink the fragment's burstList. selectedItems keeps
     * marked burst items in click order.
     */
    private class BurstThumbnailAdapter extends RecyclerView.Adapter {

        private final String TAG = "BurstThumbnailAdapter";
        private Context context;
        private List<MediaInfo> burstItems;
        private List<MediaInfo> leadingItems;
        private List<MediaInfo> trailingItems;
        private ThumbnailLoader imageLoader;
        private DisplayImageOptions imageOptions;
        private ArrayList<BurstThumbnailViewHolder> viewHolders = new ArrayList<>();
        private int cellWidth;
        private ThumbnailSelectListener selectListener;
        private ArrayList<MediaInfo> selectedItems;

        public BurstThumbnailAdapter(Context ctx, List<MediaInfo> items, List<MediaInfo> leadingItems,
                                     List<MediaInfo> trailingItems,
                                     ThumbnailLoader imageLoader, ThumbnailSelectListener listener) {
            burstItems = items;
            context = ctx;
            this.imageLoader = imageLoader;
            imageOptions = new DisplayImageOptions.Builder()
                    .showImageOnLoading(R.drawable.bg_album_thumb_picture_loading)
                    .showImageOnFail(R.drawable.bg_album_no_pictures)
                    .displayer(this.imageLoader.getDisplayer())
                    .showImageForEmptyUri(R.drawable.bg_album_no_pictures)
                    .resetViewBeforeLoading(false).cacheInMemory(true).cacheOnDisk(true).build();
            this.leadingItems = leadingItems;
            this.trailingItems = trailingItems;
            selectedItems = new ArrayList<>();
            selectListener = listener;
        }

        /**
         * Removes each given item, matched by uri, and keeps currentIndex on the same or preceding
         * item: with currentIndex 3, removing index 1 gives 2 and removing index 3 also gives 2.
         * Removing index 0 while currentIndex is 0 leaves -1, which showItem clamps to 0. Each
         * position is looked up after earlier removals, so it fits the list as it now stands;
         * items not found are logged and skipped.
         */
        private int removeItems(Collection<MediaInfo> items) {
            int currentBurstIndex;
            for (MediaInfo info : items) {
                int totalIndex = findPosition(info);
                if (totalIndex == -1) {
                    Logger.d("BurstThumbnailAdapter", "This field should not be entered");
                    continue;
                }
                burstItems.remove(totalIndex - leadingItems.size());
                currentBurstIndex = totalIndex - leadingItems.size();
                if (currentBurstIndex <= currentIndex) {
                    currentIndex--;
                }
            }
            return burstItems.size();
        }

        /**
         * Query the index in the adapter list.
         * @param target the target media item for query.
         * @return the index of this item, -1 if not found;
         */
        private int findPosition(MediaInfo target) {
            // Linear search comparing uri fields with ==; the returned position already includes
            // the leading placeholders, so callers subtract leadingItems.size() to get a burst
            // index.
            for (int i = 0; i < burstItems.size(); i++) {
                if (target.uri == burstItems.get(i).uri) {
                    return leadingItems.size() + i;
                }
            }
            return -1;
        }

        private void setCellWidth(int width) {
            cellWidth = width;
        }

        private boolean isSelectionEmpty() {
            return selectedItems == null || selectedItems.size() == 0;
        }

        private ArrayList<MediaInfo> getSelectedItems() {
            return selectedItems;
        }

        private ArrayList<MediaInfo> getBurstItems() {
            // The cast holds because this list came from getParcelableArrayList in initViews,
            // which returns an ArrayList.
            return (ArrayList<MediaInfo>) burstItems;
        }

        private void clearSelected() {
            selectedItems.clear();
        }

        /**
         * The total list item number includes the placeholders before the first burst item and
         * after the last burst item.
         * @return the total item number.
         */
        @Override
        public int getItemCount() {
            return  burstItems.size() +  leadingItems.size() + trailingItems.size();
        }

        /**
         * Used to differentiate the type of holder to display. Placeholders get the type -1.
         * @param position for the position checking.
         * @return the view type, -1 for a placeholder.
         */
        @Override
        public int getItemViewType(int position) {
            // Placeholders get their own view type so RecyclerView recycles their holders only
            // among placeholders; a holder that once showed a thumbnail is never rebound as a
            // placeholder, which bindHolder would leave untouched.
            if (position < leadingItems.size()) {
                return -1;
            }
            int safeIndex = position - leadingItems.size();
            if (safeIndex >= burstItems.size()) {
                return -1;
            }
            // The default implementation returns type 0 for every real item and ignores its
            // argument.
            return super.getItemViewType(safeIndex);
        }

        private class BurstThumbnailViewHolder extends RecyclerView.ViewHolder
                implements View.OnClickListener{

            private ImageView thumbImage;
            private ImageView checkIcon;
            private View maskView;
            private View itemView;
            public ThumbnailSelectListener selectListener;

            /**
             * view is the LinearLayout built in createHolder, since View.inflate with a root
             * returns that root; a click listener is attached only when the inflated layout has
             * the image view.
             */
            public BurstThumbnailViewHolder(View view) {
                super(view);
                itemView = view;
                checkIcon = (ImageView) view.findViewById(R.id.id_index_gallery_item_choosed_icon);
                thumbImage = (ImageView) view.findViewById(R.id.id_index_gallery_item_image);
                maskView = view.findViewById(R.id.id_album_burst_recycle_mask);
                if (thumbImage != null) {
                    view.setOnClickListener(this);
                }
            }

            public void setSelectListener(ThumbnailSelectListener listener) {
                selectListener = listener;
            }

            @Override
            public void onClick(View v) {
                // Converts to a burst index; clicks on placeholders, or while the holder has no
                // adapter position (-1), fall outside the list and are ignored.
                int index = getAdapterPosition() - leadingItems.size();
                if (index < 0 || index >= burstItems.size()) {
                    return;
                }
                if (checkIcon != null) {
                    // Toggles the item: an already marked item is removed by its index in
                    // selectedItems, otherwise it is appended; check icon and mask change at once
                    // without a rebind.
                    int selectIndex = indexOfSelected(burstItems.get(index));
                    if (selectIndex > -1) {
                        checkIcon.setVisibility(View.GONE);
                        maskView.setVisibility(View.GONE);
                        selectedItems.remove(selectIndex);
                    } else {
                        checkIcon.setVisibility(View.VISIBLE);
                        maskView.setVisibility(View.VISIBLE);
                        selectedItems.add(burstItems.get(index));
                    }
                }
                // The fragment's listener runs after the list has changed, so it sees this item's
                // new state.
                if (selectListener != null) {
                    selectListener.onItemSelected(index);
                }
                for (int i = 0; i < selectedItems.size(); i++) {
                }
                activity.updateSelectionCount(selectedItems.size());
            }
        }

        /**
         * Find the selected item index in the list.
         * @param item the item to look for.
         * @return the position in the list. -1 if not found.
         */
        public int indexOfSelected(MediaInfo item) {
            // Matches on the uri field with ==, like findPosition, and returns an index within
            // selectedItems, not an adapter position.
            for (int i = 0; i < selectedItems.size(); i++) {
                if (selectedItems.get(i).uri == item.uri) {
                    return i;
                }
            }
            return -1;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            return createHolder(viewGroup, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindHolder((BurstThumbnailViewHolder) holder, position);
        }

        public BurstThumbnailViewHolder createHolder(ViewGroup parent, int viewType) {
            // Wraps each cell in a new LinearLayout sized to cellWidth, then inflates the
            // thumbnail layout into it; viewType is not used, so placeholder cells get the same
            // child views.
            LinearLayout layout = new LinearLayout(context);
            layout.setLayoutParams(new LinearLayout.LayoutParams(cellWidth,
                    LinearLayout.LayoutParams.MATCH_PARENT));
            View inflatedView = View.inflate(parent.getContext(), R.layout.item_albums_burst_thumbnail,
                    layout);
            BurstThumbnailViewHolder holder = new BurstThumbnailViewHolder(inflatedView);
            if (selectListener != null) {
                holder.setSelectListener(selectListener);
            }
            viewHolders.add(holder);
            return holder;
        }

        public void bindHolder(final BurstThumbnailViewHolder holder, int position) {
            // The width is set on every bind because cellWidth changes when updateThumbnailLayout
            // runs after rotation, while recycled holders keep their old params. Placeholders stop
            // here with no image.
            holder.itemView.getLayoutParams().width = cellWidth;
            if (position < leadingItems.size()) {
                return;
            }
            if (position >= leadingItems.size() + burstItems.size()) {
                return;
            }
            // Thumbnails use buildFileName variant 1 while the large image uses 2. The check icon
            // and mask are set both ways below, since a recycled holder may still show another
            // item's mark.
            String name = MediaUtils.buildFileName(burstItems.get(position - leadingItems.size()), 1);
            coreComponent.getCache().displayImage(name, holder.thumbImage, imageOptions);
            if (indexOfSelected(burstItems.get(position - leadingItems.size())) > -1) {
                holder.checkIcon.setVisibility(View.VISIBLE);
                holder.maskView.setVisibility(View.VISIBLE);
            } else {
                holder.checkIcon.setVisibility(View.GONE);
                holder.maskView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Maps store events to page actions: types 4 and 11 both go to onControlResult with the error
     * code and data, type 3 shows the progress dialog, and any other type is ignored.
     */
    private class BurstDownloadListener implements MediaStore.MediaStoreListener {

        @Override
        public void onEvent(int type, int error, Object data) {
            switch (type) {
                case 4: {
                    onControlResult(error, data);
                    break;
                }
                case 11: {
                    onControlResult(error, data);
                    break;
                }
                case 3:
                    onRefresh();
                    break;
                default: {
                }
                break;
            }
        }
    }

    /**
     * Adds up the size fields as a long in bytes; an empty list gives 0.
     */
    private long totalFileSize(ArrayList<MediaInfo> items) {
        long total = 0;
        for (MediaInfo item : items) {
            total += item.size;
        }
        return total;
    }

    /**
     * Clamps a negative index to 0, which removeItems can leave after deleting the first item,
     * then loads the large image, scrolls the strip and syncs the check mark. Needs a non-empty
     * burstList; the handler checks that before calling.
     */
    private void showItem(int index) {
        currentIndex = index < 0 ? 0 : index;

        String fileName = MediaUtils.buildFileName(burstList.get(currentIndex), 2);
        coreComponent.getCache()
                .displayImage(fileName, burstImageView, imageOptions);
        thumbList.scrollToPosition(currentIndex);
        MediaInfo current = burstList.get(currentIndex);
        boolean isSelected = thumbAdapter.indexOfSelected(current) > -1;
        setChecked(isSelected);
    }

    private void setChecked(boolean checked) {
        burstView.setChecked(checked);
    }

    /**
     * Must run after onCreateView, as it reads coreComponent, rootView and the burst_list
     * argument. The adapter is built around burstList and the placeholder lists before
     * updateThumbnailLayout sizes them, and itemWidth is set there before the scroll listener that
     * snaps by it.
     */
    private void initViews() {
        downloadManager = coreComponent.getDownloadStore();
        activity = (AlbumPageActivity)getActivity();
        burstList = getArguments().getParcelableArrayList("burst_list");
        burstView = (CheckSupportImageView)rootView.findViewById(R.id.burst_img);
        burstView.setCheckIcon(R.drawable.icon_album_thumbnail_choose_tag);
        burstView.setIconPosition(4, AppUtils.dipToPxApp(checkIconMargin));
        burstImageView = burstView.getImageView();
        currentTagView = (ImageView) rootView.findViewById(R.id.burst_current_img_tag);
        layoutManager = new android.support.v7.widget.LinearLayoutManager(activity);
        // 0 is LinearLayoutManager.HORIZONTAL.
        layoutManager.setOrientation(0);
        thumbList = (RecyclerView) rootView.findViewById(R.id.burst_frag_thumb_list);
        thumbList.setLayoutManager(layoutManager);
        thumbAdapter = new BurstThumbnailAdapter(activity, burstList, leadingPlaceholders,
                trailingPlaceholders, coreComponent.getCache(), thumbnailSelectListener);
        thumbList.setAdapter(thumbAdapter);
        updateThumbnailLayout();
        scrollListener = new BurstScrollListener();
        thumbList.setOnScrollListener(scrollListener);
        imageOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.bg_album_page_picture_loading)
                .showImageOnFail(R.drawable.bg_album_no_pictures)
                .displayer(coreComponent.getCache().getDisplayer())
                .showImageForEmptyUri(R.drawable.bg_album_no_pictures)
                .resetViewBeforeLoading(false).cacheInMemory(true).cacheOnDisk(true).build();
        emptyImageOptions = new DisplayImageOptions.Builder()
                .showImageOnFail(R.drawable.bg_album_no_pictures)
                .displayer(coreComponent.getCache().getDisplayer())
                .showImageForEmptyUri(R.drawable.bg_album_no_pictures)
                .resetViewBeforeLoading(false).cacheInMemory(true).cacheOnDisk(true).build();
        // Shows burst item 0 large, independent of currentIndex.
        coreComponent.getCache().displayImage(MediaUtils.buildFileName(burstList.get(0), 2),
                burstImageView, imageOptions);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        updateThumbnailLayout();
        if (AppUtils.isPortrait(activity)) {
            ((LinearLayout.LayoutParams)rootView.getLayoutParams()).setMargins(0,
                    activity.getNavigationBarHeight(), 0, activity.getBottomNavigatorHeight());
        } else {
            ((LinearLayout.LayoutParams)rootView.getLayoutParams()).setMargins(0,
                    activity.getNavigationBarHeight(), 0, 0);
        }
        activity.updateButtonsByNetwork();
        activity.updateSelectionCount(thumbAdapter.getSelectedItems().size());
        activity.refreshBarsVisibility();
    }

    /**
     * ensureDialog supplies the burst as a whole, and nothing is shown when it returns null.
     * Locked and unlocked bursts get different texts and different delete paths. A click on an
     * item whose extra is set, the option built with the burst, starts the deletion; every click
     * closes the dialog.
     */
    private void showDeleteDialog() {
        dismissDialogs();
        final MediaInfo burst = activity.ensureDialog();
        if (burst != null) {
            final ArrayList items = new ArrayList<>();
            if (burst.locked) {
                String title = activity.getString(R.string.delete_confirm_ask_with_locked);
                items.add(new ListDialog.ListDialogItem(0, title));
                // The count in the option text is the number of marked items.
                String option = String.format(getString(R.string.delete_option_all),
                        Integer.valueOf(thumbAdapter.getSelectedItems().size()));
                items.add(new ListDialog.ListDialogItem(1, option, burst));
                String cancel = activity.getString(R.string.delete_confirm_cancel);
                items.add(new ListDialog.ListDialogItem(2, cancel));
                optionsDialog = new ListDialog(activity, items);
                optionsDialog.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        if (((ListDialog.ListDialogItem) items.get(position)).extra != null) {
                            deleteLockedMedia(burst, thumbAdapter.getSelectedItems());
                        }
                        dismissDialogs();
                    }
                }).show();
            } else {
                String title = activity.getString(R.string.delete_confirm_ask);
                items.add(new ListDialog.ListDialogItem(0, title));
                String option = String.format(getString(R.string.delete_option_simple),
                        Integer.valueOf(thumbAdapter.getSelectedItems().size()));
                items.add(new ListDialog.ListDialogItem(2, option, burst));
                String cancel = activity.getString(R.string.delete_confirm_cancel);
                items.add(new ListDialog.ListDialogItem(2, cancel));
                optionsDialog = new ListDialog(activity, items);
                optionsDialog.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        if (((ListDialog.ListDialogItem) items.get(position)).extra != null) {
                            deleteMedia(burst, thumbAdapter.getSelectedItems());
                        }
                        dismissDialogs();
                    }
                }).show();
            }
        }
    }

    /**
     * Deletes by the burst's own uri, a single map entry.
     */
    private void deleteMedia(MediaInfo item) {
        HashMap<String, MediaInfo> map = new HashMap<>();
        map.put(item.uri, item);
        downloadManager.startDelete(map);
    }

    /**
     * Deletes the whole burst when every item is selected, otherwise only the selected items.
     */
    private void deleteMedia(MediaInfo item, ArrayList<MediaInfo> items) {
        if (items.size() == burstList.size()) {
            deleteMedia(item);
        } else {
            // Each marked item is keyed by its uri, so items sharing a uri collapse to one entry.
            HashMap<String, MediaInfo> map = new HashMap<>();
            for (int i = 0; i < items.size(); i++) {
                map.put(items.get(i).uri, items.get(i));
            }
            downloadManager.startDelete(map);
        }
    }

    private void deleteLockedMedia(MediaInfo item) {
        HashMap<String, MediaInfo> map = new HashMap<>();
        map.put(item.uri, item);
        // A whole locked burst goes to startMove rather than startDelete.
        downloadManager.startMove(map);
    }

    private void deleteLockedMedia(MediaInfo item, ArrayList<MediaInfo> items) {
        // The whole-burst test compares counts only: the selection holds burstList.size() items
        // when every item is marked.
        if (items.size() == burstList.size()) {
            deleteLockedMedia(item);
        } else {
            // A partial deletion of a locked burst goes through startLoad with requestCode
            // 10000.
            downloadManager.startLoad(item, items, requestCode);
        }
    }

    /**
     * Each dialog is dismissed only if showing and then dropped, so calling this with no dialog
     * open does nothing.
     */
    private void dismissDialogs() {
        dismissPopupDialog();
        dismissOptionsDialog();
    }

    private void dismissPopupDialog() {
        if (popupDialog != null && popupDialog.isShowing()) {
            popupDialog.dismiss();
        }
        popupDialog = null;
    }

    private void dismissOptionsDialog() {
        if (optionsDialog != null && optionsDialog.isShowing()) {
            optionsDialog.dismiss();
        }
        optionsDialog = null;
    }

    /**
     * Offers a download of the marked items, showing their summed size through
     * Formatter.formatFileSize; the option carries the selected list as extra, and a click on it
     * passes that list to downloadItems.
     */
    private void showDownloadDialog() {
        dismissDialogs();
        final ArrayList items = new ArrayList<>();
        String title = getString(R.string.download_media);
        items.add(new ListDialog.ListDialogItem(0, title));
        long totalSize = totalFileSize(thumbAdapter.getSelectedItems());
        String option = String.format(getString(R.string.download_option_start),
                Formatter.formatFileSize(activity, totalSize));
        items.add(new ListDialog.ListDialogItem(2, option, thumbAdapter.getSelectedItems()));
        optionsDialog = new ListDialog(activity, items);
        optionsDialog.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ListDialog.ListDialogItem item = (ListDialog.ListDialogItem) items.get(position);
                if (item.extra != null) {
                    downloadItems((ArrayList) item.extra);
                }
                dismissDialogs();
            }
        }).show();
    }

    private void onRefresh() {
        // The progress dialog shown here is hidden again in onControlResult and by the handler.
        activity.showProgressDialog();
    }

    /**
     * Empties the selection list in place, so the rebind hides every check mark, then resets the
     * activity's count and title.
     */
    private void clearSelection() {
        thumbAdapter.getSelectedItems().clear();
        setChecked(false);
        thumbAdapter.notifyDataSetChanged();
        activity.updateSelectionCount(0);
        activity.showLeftTitle();
    }

    @Override
    public void onPageShown() {
        // The AlbumPageListener hooks map to the download dialog, the delete dialog and the
        // activity's selection-mode toggle.
        showDownloadDialog();
    }

    @Override
    public void onDeleteRequested() {
        showDeleteDialog();
    }

    @Override
    public void onEditRequested() {
        activity.toggleSelectionMode();
    }

    public void downloadItems(ArrayList<MediaInfo> items) {
        // Passes the whole burst from ensureDialog together with the chosen items.
        AlbumDownloadActivity.start(activity, activity.ensureDialog(), items, 1);
    }

    public void handleBackPress() {
        // Back first clears a non-empty selection; only with nothing selected does the activity
        // handle it.
        if (thumbAdapter.getSelectedItems() != null && thumbAdapter.getSelectedItems().size() != 0) {
            clearSelection();
        } else {
            activity.onBackPressed();
        }
    }

    /**
     * Clears the current selection.
     * @return true if there was a selection to clear.
     */
    public boolean cancelSelection() {
        boolean cleared;
        if (thumbAdapter.getSelectedItems() != null && thumbAdapter.getSelectedItems().size() != 0) {
            clearSelection();
            cleared = true;
        } else {
            cleared = false;
        }
        return cleared;
    }

    private void onControlResult(int error, Object data) {
        activity.hideProgressDialog();
        // Codes 0 and 512 both remove items: with 0 the marked items, with 512 the items in data,
        // which must then be a Collection of MediaInfo. Any other code shows a camera-control
        // error toast and leaves the list as it is. The redraw is posted to the handler, and
        // cancelSelection runs afterwards in every case, so the selection is empty when the
        // handler runs.
        if (error != 0 && error != 512) {
            Toast.makeText(getActivity(), coreComponent.getDevice()
                    .getString(getActivity(), R.string.err_control_camera), Toast.LENGTH_SHORT).show();
        } else {
            Collection<MediaInfo> removed = error == 0
                    ? thumbAdapter.getSelectedItems() : (Collection<MediaInfo>) data;
            thumbAdapter.removeItems(removed);
            burstList = thumbAdapter.getBurstItems();
            thumbAdapter.clearSelected();
            handler.sendMessage(handler.obtainMessage(0));
        }
        cancelSelection();
    }

    /**
     * Snaps the thumbnail strip to the nearest item when scrolling stops and keeps the large
     * image in sync with the first visible thumbnail.
     */
    private class BurstScrollListener extends RecyclerView.OnScrollListener {

        /**
         * Returns the screen x of the leftmost attached child, or 0 when the strip has none; a
         * child scrolled partly off the left edge gives a negative value.
         */
        private int getFirstChildLeft() {
            int[] location = {0, 0};
            View view = layoutManager.getChildAt(0);
            if (view != null) {
                view.getLocationOnScreen(location);
            }
            return location[0];
        }

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int state) {
            switch (state) {
                // On SCROLL_STATE_IDLE (0), snaps a cell edge to the left: with itemWidth 216,
                // left -150 is past half a cell and scrolls by 66 to the next cell, while left -50
                // scrolls by -50 back onto this one.
                case 0: {
                    int left = getFirstChildLeft();
                    thumbList.scrollBy(left < -(itemWidth / 2) ? left + itemWidth : left, 0);
                    // If the first child is still more than half hidden after the snap, the next
                    // position is taken. The first visible adapter position equals the burst index
                    // of the middle cell, because the leading placeholders add exactly that many
                    // cells on the left.
                    int offset = getFirstChildLeft() + itemWidth < itemWidth / 2 ? 1 : 0;
                    currentIndex = ((android.support.v7.widget.LinearLayoutManager) thumbList.getLayoutManager())
                            .findFirstVisibleItemPosition() + offset;
                    MediaInfo current = burstList.get(currentIndex);
                    setChecked(thumbAdapter.indexOfSelected(current) > -1);
                    break;
                }
                default:
                    break;
            }
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            if (burstList.isEmpty()) {
                return;
            }
            MediaInfo first = burstList.get(((android.support.v7.widget.LinearLayoutManager) thumbList.getLayoutManager())
                    .findFirstVisibleItemPosition());
            String name = MediaUtils.buildFileName(first, 2);
            coreComponent.getCache().displayImage(name, burstImageView, emptyImageOptions);
            setChecked(thumbAdapter.indexOfSelected(first) > -1);
        }
    }
}
