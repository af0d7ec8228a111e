/*
 * Shows the device's media as a list of categories, each row with an item count and up to three
 * preview thumbnails. On activity creation the fragment registers for device events, builds the
 * list and sends a count request tagged with its channel id. onEventMainThread turns each matching
 * command reply into a handler message. The handler rebuilds the category list from the count
 * reply, then walks the categories one at a time, asking for at most three media items each and
 * sending the next request only after the previous reply arrives. Replies tagged with any other
 * channel id are dropped, and each onCreateView takes a fresh id.
 */
package com.jaltatia.wearablecamera.ui.album;

import android.animation.Animator;
import android.app.Fragment;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.jaltatia.cardv.R;
import com.jaltatia.wearablecamera.app.WearableCameraApplication;
import com.jaltatia.wearablecamera.core.DeviceEvents;
import com.jaltatia.wearablecamera.core.MediaRequestManager;
import com.jaltatia.wearablecamera.core.device.MediaInfo;
import com.jaltatia.wearablecamera.core.device.MediaUtils;
import com.jaltatia.wearablecamera.core.download.ThumbnailLoader;
import com.jaltatia.wearablecamera.network.Logger;
import com.jaltatia.wearablecamera.ui.FragmentAnimator;
import com.jaltatia.wearablecamera.ui.view.RefreshLayoutBase;
import com.jaltatia.wearablecamera.ui.view.RefreshListView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

public class AlbumCategoryFragment extends Fragment implements RefreshLayoutBase.OnRefreshListener {
    /**
     * Titles are indexed like whichever type array is in use, so entries line up by position:
     * "video" sits at index 1 in both arrays and takes the second title, and "image" and "default"
     * both take the first.
     */
    private static final int[] categoryTitleIds = {R.string.type_gallary_image_cn,
            R.string.type_gallary_video_cn,
            R.string.type_gallary_emergency_cn,
            R.string.type_gallary_delay_cn,
            R.string.type_gallary_loop_cn,};

    /**
     * Types used when the host activity reports no active session; their order here is the order
     * the rows appear in.
     */
    public static final String[] defaultCategoryTypes = {
            "default",
            "video",
            "emergency"};

    /**
     * Types used while the host activity reports an active session.
     */
    public static final String[] imageCategoryTypes = {
            "image",
            "video"};

    private RefreshListView categoryListView;
    private View rootView;
    private Context context;

    /**
     * Backing list of the adapter, also used by the handler, which clears and refills it in place
     * so the adapter sees the change after notifyDataSetChanged.
     */
    private ArrayList<AlbumItemGroup> categories;
    private CategoryAdapter adapter;

    private Handler handler;
    /**
     * Tag sent with every request and compared with each reply; onCreateView replaces it with a
     * new id from the application.
     */
    private int channelId;
    /**
     * Reset to 0 by reload and copied into arg2 of every handler message, where it only shows up
     * in error logs.
     */
    private int requestIndex;
    private MediaRequestManager mediaManager;

    private AlbumActivity hostActivity;
    private AlbumActivity albumActivity;

    /**
     * Keeps the reply's channel id beside its data so the handler can check it when the message is
     * processed, not only when it is posted.
     */
    private static class ResultMessage {
        int channelId;
        Object payload;

        public ResultMessage(int channelId, Object payload) {
            this.channelId = channelId;
            this.payload = payload;
        }
    }

    private class CategoryHandler extends Handler {
        WeakReference<AlbumCategoryFragment> fragmentRef;
        /**
         * Index in categories of the category whose media list reply is expected next; reset to 0
         * by each count reply.
         */
        int counter = 0;

        public CategoryHandler(AlbumCategoryFragment fragment) {
            this.fragmentRef = new WeakReference<AlbumCategoryFragment>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            // The fragment is read through a weak reference, and the message is dropped once that
            // reference is cleared.
            AlbumCategoryFragment fragment = fragmentRef.get();
            if (fragment == null) {
                Logger.info("AlbumsCategoryFragmemt", "Fragment has already been cleared");
                return;
            }
            ResultMessage resultMessage = (ResultMessage) msg.obj;
            // Replies to requests made under an earlier channel id are ignored here, before
            // progress or the list is touched.
            if (resultMessage.channelId != fragment.getChannelId()) {
                Logger.debug("AlbumsCategoryFragmemt", "Ignoring staled messages");
                return;
            }

            // Progress is hidden for every accepted reply, failed or not.
            fragment.albumActivity.hideProgress();

            CategoryAdapter adapter = fragment.getAdapter();
            ArrayList<AlbumItemGroup> categories = fragment.getCategories();

            switch (msg.what) {
                // media count info reply
                case 1: {
                    // arg1 carries the event status; a nonzero status shows a toast and leaves the
                    // current list as it was, since clearing happens only after this check.
                    if (msg.arg1 != 0) {
                        Logger.error("AlbumsCategoryFragmemt", "Failed to fetch media count info:" + msg.arg2);
                        fragment.albumActivity.showToast(fragment.getResources().
                                getString(R.string.fail_to_fetch_media_count_info));
                        return;
                    }

                    // The payload maps a type name to its item count; a null map gives an empty
                    // list.
                    HashMap<String, Integer> mediaCount = (HashMap<String, Integer>) resultMessage.payload;
                    HashMap<String, AlbumItemGroup> tmpCateGories = new HashMap<String, AlbumItemGroup>();
                    categories.clear();

                    String[] categoryTypes;
                    if (fragment.albumActivity.isSessionActive()) {
                        categoryTypes = imageCategoryTypes;
                    } else {
                        categoryTypes = defaultCategoryTypes;
                    }

                    // Types with a positive count become groups; the count is stored as text in
                    // thumbnailPath, which the adapter shows as the count label and the handler
                    // parses back for the fetch size. items stays null so the row shows
                    // placeholders. For example, counts {"video": 5, "emergency": 0} in default
                    // mode give one group, "video", with thumbnailPath "5".
                    for (int i = categoryTypes.length - 1; i >= 0; i--) {
                        String type = categoryTypes[i];
                        if (mediaCount != null
                                && mediaCount.get(type) != null
                                && mediaCount.get(type).intValue() > 0) {
                            AlbumItemGroup item = new AlbumItemGroup();
                            item.title = type;
                            item.albumName = WearableCameraApplication.getInstance().getResources().
                                    getString(categoryTitleIds[i]);
                            item.thumbnailPath = mediaCount.get(type).toString();
                            item.items = null;
                            tmpCateGories.put(categoryTypes[i], item);
                        }
                    }

                    // The second pass adds groups in the order of the type array, so the row order
                    // does not depend on HashMap iteration order.
                    for (int i = 0; i < categoryTypes.length; i++) {
                        String type = categoryTypes[i];
                        if (tmpCateGories.containsKey(type)) {
                            categories.add(tmpCateGories.get(type));

                            Logger.debug("AlbumsCategoryFragmemt", "====Array :"
                                    + type + "," + tmpCateGories.get(type).thumbnailPath);
                        }
                    }

                    // Starts the preview chain at the first category, asking for at most three
                    // items: a count of "5" asks for 3, and "2" asks for 2.
                    if (categories.size() > 0) {
                        this.counter = 0;
                        int fetchCount = Integer.valueOf(categories.get(counter).thumbnailPath);
                        fetchCount = fetchCount > 3 ? 3 : fetchCount;
                        String title = categories.get(counter).title;
                        fragment.requestMediaList(title, fetchCount);
                    }

                    adapter.notifyDataSetChanged();
                    fragment.updateEmptyState();
                    break;
                }
                // media list reply
                case 2:
                    if (msg.arg1 != 0) {
                        Logger.error("AlbumsCategoryFragmemt", "Failed to fetch media list:" + msg.arg2);
                        fragment.albumActivity.showToast(fragment.getResources().
                                getString(R.string.fail_to_fetch_media_list));
                        return;
                    }

                    // With no categories there is nothing to fill, so the reply is ignored.
                    if (categories.size() == 0 || this.counter == categories.size()) {
                        break;
                    }

                    ArrayList<MediaInfo> mediaList = (ArrayList<MediaInfo>) resultMessage.payload;
                    AlbumItemGroup categoryItem = categories.get(counter);

                    // An empty list leaves this category on loading placeholders. The next
                    // category is still requested from here.
                    if (mediaList.size() == 0) {
                        categoryItem.items = null;
                        requestNextCategory(fragment);
                        break;
                    }

                    // Fills all three slots from the reply, and slots past its end become null: a
                    // two-item reply gives [a, b, null].
                    if (categoryItem.items == null) {
                        categoryItem.items = new MediaInfo[3];
                    }
                    for (int i = 0; i < 3; i++) {
                        if (i < mediaList.size()) {
                            categoryItem.items[i] = mediaList.get(i);
                        } else {
                            categoryItem.items[i] = null;
                        }
                    }
                    adapter.notifyDataSetChanged();
                    fragment.updateEmptyState();

                    // The next category is requested only after this reply is handled, so list
                    // requests go out one at a time in row order.
                    requestNextCategory(fragment);
                    break;
            }
        }

        // request the previews of the next category
        private void requestNextCategory(AlbumCategoryFragment fragment) {
            // Stops after the last category, leaving counter on the last index.
            if (counter != categories.size() - 1) {
                counter++;
                int fetchCount = Integer.valueOf(categories.get(counter).thumbnailPath);
                fetchCount = fetchCount > 3 ? 3 : fetchCount;
                String title = categories.get(counter).title;
                fragment.requestMediaList(title, fetchCount);
            }
        }
    }

    /**
     * Draws each AlbumItemGroup as a row with its name, count and three previews, reusing inflated
     * rows through a ViewHolder stored as the view's tag.
     */
    public static class CategoryAdapter extends ArrayAdapter<AlbumItemGroup> {
        class ViewHolder {
            TextView categoryName;
            TextView categoryCount;
            ImageView[] previewImages;
            ImageView typeIcon;
            ImageView maskImage;

            ViewHolder() {
                previewImages = new ImageView[3];
            }
        }

        /**
         * Preview views in layout order; getView fills them from the back.
         */
        private int[] previewIds = {
                R.id.preview_image1,
                R.id.preview_image2,
                R.id.preview_image3,
        };

        private Context context;
        private int layoutResId;
        private DisplayImageOptions thumbOptions;
        private ThumbnailLoader downloadManager;

        public CategoryAdapter(Context context, ThumbnailLoader downloadManager,
                               int layoutResId, ArrayList<AlbumItemGroup> items) {
            super(context, layoutResId, items);

            this.context = context;
            this.layoutResId = layoutResId;
            this.downloadManager = downloadManager;
            // An empty URI shows the loading drawable, and images are cached in memory and on
            // disk. resetViewBeforeLoading(false) keeps whatever a reused row last showed until
            // the new image arrives.
            this.thumbOptions = new DisplayImageOptions.Builder()
                    .displayer(downloadManager.getDisplayer())
                    .showImageForEmptyUri(R.drawable.bg_album_thumb_picture_loading)
                    .resetViewBeforeLoading(false)
                    .cacheInMemory(true)
                    .cacheOnDisk(true)
                    .build();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            AlbumItemGroup item = getItem(position);

            // A row is inflated only when no recycled view is passed in; otherwise its holder
            // comes back from the tag.
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(layoutResId, null);
                holder = new ViewHolder();
                for (int i = 0; i < 3; i++) {
                    holder.previewImages[i] = (ImageView) convertView.
                            findViewById(previewIds[i]);
                }
                holder.typeIcon = (ImageView) convertView.findViewById(R.id.type_imgvu);
                holder.categoryName = (TextView) convertView.findViewById(R.id.category_name);
                holder.categoryCount = (TextView) convertView.findViewById(R.id.category_num);
                holder.maskImage = (ImageView) convertView.findViewById(R.id.mask_imgvu);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.categoryName.setText(item.albumName);
            // thumbnailPath holds the item count as text, set from the count reply.
            holder.categoryCount.setText(item.thumbnailPath);

            // Until a media list reply arrives, or after an empty one, all three previews show the
            // loading drawable.
            if (item.items == null) {
                for (int i = 0; i < 3; i++) {
                    holder.previewImages[i].setImageResource(R.drawable.bg_album_thumb_picture_loading);
                }
            } else {
                // previews are shown in reverse order
                for (int i = 0; i < 3; i++) {
                    // Slot i is drawn into view 2 - i, so items[0] goes to the third view and
                    // items[2] to the first; a null slot gets the loading drawable.
                    MediaInfo mediaInfo = item.items[i];
                    if (mediaInfo != null) {
                        downloadManager.displayImage(MediaUtils.buildFileName(mediaInfo, 1),
                                holder.previewImages[3 - i - 1], thumbOptions);
                    } else {
                        holder.previewImages[3 - i - 1].setImageResource(R.drawable.bg_album_thumb_picture_loading);
                    }
                }
            }
            // Keeps the mask drawn over the previews after they are set.
            holder.maskImage.bringToFront();

            // The icon is chosen by type name; a name with no match, such as "default", hides the
            // icon.
            if (item.title.compareTo("image") == 0) {
                holder.typeIcon.setImageResource(R.drawable.icon_album_category_photo);
                holder.typeIcon.setVisibility(View.VISIBLE);
            } else if (item.title.compareTo("video") == 0 ||
                    item.title.compareTo("emergency") == 0) {
                holder.typeIcon.setImageResource(R.drawable.icon_album_category_video);
                holder.typeIcon.setVisibility(View.VISIBLE);
            } else if (item.title.compareTo("burst") == 0) {
                holder.typeIcon.setImageResource(R.drawable.icon_album_category_burst);
                holder.typeIcon.setVisibility(View.VISIBLE);
            } else if (item.title.compareTo("elapsed") == 0) {
                holder.typeIcon.setImageResource(R.drawable.icon_album_category_timelapse);
                holder.typeIcon.setVisibility(View.VISIBLE);
            } else {
                holder.typeIcon.setVisibility(View.GONE);
            }
            return convertView;
        }
    }

    /**
     * Must run before setupListView and reload, which both use mediaManager and albumActivity; the
     * registration here is undone in onDestroyView.
     */
    private void initDependencies() {
        context = this.getActivity();

        handler = new CategoryHandler(this);

        albumActivity = (AlbumActivity) this.getActivity();
        mediaManager = albumActivity.getAlbumController();
        mediaManager.getDevice().registerEvent(this);
    }

    private void reload() {
        albumActivity.showProgress();

        // Clears requestIndex and starts a new round with the count request; the list requests
        // follow from the handler.
        requestIndex = 0;
        requestMediaCount();
    }

    private void requestMediaCount() {
        // Tagged with channelId so onEventMainThread accepts only replies to this fragment's
        // current requests.
        mediaManager.fetchMediaPage("all", 10000, channelId);
    }

    private void setupListView() {
        // Builds the list only once; later calls, such as the one from onConfigurationChanged, do
        // nothing because categoryListView is already set.
        if (categoryListView == null) {
            categories = new ArrayList<AlbumItemGroup>();

            categoryListView = (RefreshListView) rootView.findViewById(R.id.category_refresh_listview);
            categoryListView.getContentView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                    // Opens the grid for the clicked row's type, passing whether the session is
                    // active, and shows that row's display name as the grid title.
                    albumActivity.openAlbumGrid(categories.get(position).title, hostActivity.isSessionActive());
                    albumActivity.showGridTitle(categories.get(position).albumName);
                }
            });
            categoryListView.setOnRefreshListener(this);

            adapter = new CategoryAdapter(context, mediaManager.getCache(),
                    R.layout.item_albums_category_gridview, categories);

            categoryListView.getContentView().setAdapter(adapter);
            categoryListView.getContentView().setSelector(new ColorDrawable(getResources().
                    getColor(R.color.listview_selector)));
        }
    }

    /**
     * Hides the whole list when there are no categories.
     */
    private void updateEmptyState() {
        if (categories.size() == 0) {
            categoryListView.setVisibility(View.GONE);
        } else {
            categoryListView.setVisibility(View.VISIBLE);
        }
    }

    public CategoryAdapter getAdapter() {
        return adapter;
    }

    public void requestMediaList(String title, int count) {
        // Asks for up to count items of the category named by title, tagged with the current
        // channel id; the reply arrives as message 2.
        mediaManager.fetchMediaRange("", title, false, count, 5000, channelId);
    }

    public ArrayList<AlbumItemGroup> getCategories() {
        return categories;
    }

    public int getChannelId() {
        return channelId;
    }

    @Override
    public void onRefresh() {
        // A pull-to-refresh ends at once without reloading.
        categoryListView.finishRefreshing();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Logger.debug("AlbumsCategoryFragmemt", "onActivityCreated");

        // Order matters: dependencies first, then the adapter and list, then the first request.
        initDependencies();
        setupListView();
        reload();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        setupListView();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public Animator onCreateAnimator(int transit, boolean enter, int nextAnim) {
        Animator animator = FragmentAnimator.createAnimator(this, transit, enter, nextAnim);
        if (null != animator) {
            return animator;
        }
        return super.onCreateAnimator(transit, enter, nextAnim);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // rootView is kept across view recreation and detached from its old parent before it is
        // returned again.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_albums_category, container, false);
        } else {
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) {
                parent.removeView(rootView);
            }
        }

        // A new id on every view creation makes the handler ignore replies to requests sent under
        // the old one.
        channelId = WearableCameraApplication.getInstance().nextId();
        hostActivity = (AlbumActivity) getActivity();

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops delivery of device events to this fragment, pairing with registerEvent in
        // initDependencies.
        mediaManager.getDevice().unregisterEvent(this);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    public void onEventMainThread(DeviceEvents.CmdEvent event) {
        // Events for other channels are ignored.
        if (event.sequence != channelId) {
            return;
        }

        Message msg = handler.obtainMessage();
        // Command 21 becomes message 2 (media list) and 69 becomes message 1 (count). Any other
        // command is sent with what 0, which after hiding progress matches no case in the handler.
        switch (event.command) {
            // media list page
            case 21:
                msg = handler.obtainMessage(2);
                break;
            // media count info
            case 69:
                msg = handler.obtainMessage(1);
                break;
            default:
                Logger.error("AlbumsCategoryFragmemt", "Unexpected cmd callback:" + event.command);
                break;
        }
        // The handler reads arg1 as the status, where nonzero means failure.
        msg.arg1 = event.status;
        msg.arg2 = requestIndex;
        msg.obj = new ResultMessage(event.sequence, event.data);
        handler.sendMessage(msg);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Marks tab 2 as current in the host each time the fragment resumes.
        hostActivity.setCurrentTab(2);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }
}
