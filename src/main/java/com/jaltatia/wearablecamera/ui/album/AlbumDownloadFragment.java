/*
 * Lists download tasks for device media and keeps each row in step with task events.
 * buildDownloadItems fills downloadItems. On resume, items not yet submitted go to a background
 * PreparingThread, which runs one DownloadPreparer per item to fetch missing dates and sizes;
 * scheduleLoad then hands the items to the event helper on the main thread. Task lists arrive
 * through listListener, matched against the static requestSeq, and onTasksLoaded turns them into
 * TaskHolder rows for DownloadAdapter. After loading, each task id sits in exactly one of four
 * state maps, which drive the cancel-all button, and taskListener redraws single rows as state
 * events come in.
 */
package com.jaltatia.wearablecamera.ui.album;

import android.app.Fragment;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jaltatia.cardv.R;
import com.jaltatia.wearablecamera.app.WearableCameraApplication;
import com.jaltatia.wearablecamera.core.DeviceEvents;
import com.jaltatia.wearablecamera.core.MediaRequestManager;
import com.jaltatia.wearablecamera.core.device.MediaInfo;
import com.jaltatia.wearablecamera.core.device.MediaUtils;
import com.jaltatia.wearablecamera.core.download.DownloadManager2;
import com.jaltatia.wearablecamera.core.download.DownloadTask2;
import com.jaltatia.wearablecamera.core.download.ThumbnailLoader;
import com.jaltatia.wearablecamera.network.AppUtils;
import com.jaltatia.wearablecamera.network.Logger;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class AlbumDownloadFragment extends Fragment {
    private static String TAG = AlbumDownloadFragment.class.getSimpleName();
    /**
     * Resized by adjustListHeight, which does nothing while this is null.
     */
    private TextView listContainer;
    /**
     * Set by startPreparing; stopPreparing uses it to halt the item preparation loop.
     */
    private PreparingThread preparingThread;
    private TextView noticeText;

    /**
     * Runs DownloadPreparer.prepare on each download item in order, off the main thread, then
     * calls scheduleLoad. The item count is read once in the constructor, so items added to the
     * list afterwards are not prepared by this thread.
     */
    private static class PreparingThread extends Thread {
        WeakReference<AlbumDownloadFragment> fragmentRef;
        /**
         * Set by start and cleared by requestStop; run checks it before each item, so a stop takes
         * effect between items.
         */
        boolean running;
        int itemCount;

        public PreparingThread(String name, AlbumDownloadFragment fragment) {
            super(name);
            this.fragmentRef = new WeakReference<AlbumDownloadFragment>(fragment);
            // Counted on the creating thread, before the background loop starts reading the list
            // by index.
            this.itemCount = fragment.getDownloadItems().size();
            this.running = false;
        }

        /**
         * The interrupt breaks a prepare call blocked in requestFileInfo's wait. That
         * InterruptedException is logged and the rest of that prepare call finishes; the loop then
         * returns at its next running check, without calling scheduleLoad.
         */
        public synchronized void requestStop() {
            running = false;
            interrupt();
        }

        @Override
        public void run() {
            // The fragment is resolved once, so this local keeps it reachable for the whole loop;
            // the weak reference only skips the work when the fragment is already gone as the
            // thread begins.
            AlbumDownloadFragment fragment = fragmentRef.get();
            if (fragment != null) {
                for (int i = 0; i < itemCount; ++i) {
                    if (!running) {
                        Logger.debug(TAG, "Download preparing stopped by user.");
                        return;
                    }
                    // Each prepare call blocks until its fetches are answered, so items are
                    // prepared strictly one after another.
                    new DownloadPreparer(fragment.getController(), fragment.getDownloadItems().get(i)).prepare();
                }
                // Reached only when the loop ran to its end without a stop request.
                fragment.scheduleLoad();
            } else {
                Logger.debug(TAG, "Download preparing stopped since owner destroyed.");
            }
        }

        @Override
        public synchronized void start() {
            // Set before super.start so run never sees the initial false value and quits before
            // its first item.
            running = true;
            super.start();
        }
    }

    /**
     * Fills in missing media info for one download item by blocking on device fetches, then stores
     * the item's total byte size. One instance handles one item, with its own sessionId so that
     * only replies to its own fetches wake it.
     */
    public static class DownloadPreparer {
        MediaRequestManager controller;
        DownloadManager2.DownloadItem item;
        int sessionId;
        boolean prepared;

        /**
         * The MediaInfo currently being fetched; it is also the monitor that requestFileInfo waits
         * on and onEventMainThread notifies.
         */
        MediaInfo preparingItem;

        public DownloadPreparer(MediaRequestManager controller, DownloadManager2.DownloadItem item) {
            this.controller = controller;
            this.item = item;
            // Passed as the sequence of every fetch this preparer makes and compared against
            // incoming command events.
            this.sessionId = WearableCameraApplication.getInstance().nextId();
            this.prepared = false;
        }

        /**
         * Blocks the calling thread, here PreparingThread, until onEventMainThread sees command 44
         * for this sessionId.
         */
        private void requestFileInfo(MediaInfo info) {
            controller.getDevice().postNow(this);
            preparingItem = info;
            // Blocks until the response event for this session wakes the item up.
            synchronized (preparingItem) {
                // The fetch is issued while holding the monitor, so a reply handled on another
                // thread cannot notify before wait starts: onEventMainThread's synchronized block
                // has to wait until wait releases the lock.
                controller.fetchMedia(preparingItem, false, 5000, sessionId);
                try {
                    // wait has no timeout; it returns on notifyAll from onEventMainThread or
                    // throws when the thread is interrupted, as requestStop does.
                    preparingItem.wait();
                } catch (InterruptedException e) {
                    Logger.error(getClass().getSimpleName(), "InterruptedException", e);
                }
            }
            controller.getDevice().postBackground(this);
        }

        /**
         * A single item counts only its own media; a batch counts only its sub-items, not the
         * batch media. Example: a batch at quality 1 with sub-items of size 100 and 250 gives 350.
         */
        private long computeTotalSize() {
            long size = 0;
            if (!item.batch) {
                size = fileSize(item.media);
            } else {
                for (MediaInfo subItem : item.subItems) {
                    size += fileSize(subItem);
                }
            }
            return size;
        }

        /**
         * Quality 1 picks the size field; every other quality value picks screenSize.
         */
        private long fileSize(MediaInfo info) {
            return item.quality == 1
                    ? info.size : info.screenSize;
        }

        /**
         * prepared starts true when the top-level media already has a date, and becomes true when
         * the fetch sets one.
         * Batch sub-items are fetched only while prepared is true, and the first sub-item still
         * undated after its fetch stops the loop and clears prepared.
         */
        public void prepare() {
            prepared = item.media.isDateSet();
            if (!item.media.isDateSet()) {
                requestFileInfo(item.media);
                if (item.media.isDateSet()) {
                    prepared = true;
                }
            }

            if (item.batch) {
                for (MediaInfo subItem : item.subItems) {
                    if (!prepared) {
                        break;
                    }
                    if (!subItem.isDateSet()) {
                        requestFileInfo(subItem);
                        if (subItem.isDateSet()) {
                            prepared = true;
                        } else {
                            prepared = false;
                            break;
                        }
                    }
                }
            }

            // When preparation fails, sizeBytes keeps whatever value the item already had, and the
            // item is still submitted with the rest once PreparingThread finishes its loop.
            if (prepared) {
                item.sizeBytes = computeTotalSize();
                Logger.debug(TAG, "Download item prepared: " + item.batch + " " + item.sizeBytes);
            }
        }
        
        /**
         * Events whose sequence differs from this preparer's sessionId belong to other requests
         * and are ignored, as are other commands for this session.
         */
        public void onEventMainThread(DeviceEvents.CmdEvent event) {
            if (event.sequence != sessionId) {
                return;
            }

            switch (event.command) {
                case 44:
                    // preparingItem is the object requestFileInfo waits on, so notifyAll releases
                    // that wait.
                    synchronized (preparingItem) {
                        preparingItem.notifyAll();
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Pairs a task with its display state code, which is the key into stateTextIds (0 to 5) and
     * selects the row layout in bindTaskStatus. taskState stays 0 until updateTaskState sets it.
     */
    public static class TaskHolder {
        public DownloadTask2 task;
        public int taskState;

        public TaskHolder(DownloadTask2 task) {
            this.task = task;
        }
    }

    /**
     * Static, so it is shared by every instance. Each new request increments it, and listListener
     * drops events whose type is not the latest value, discarding replies to superseded requests.
     */
    private static int requestSeq = 0;
    /**
     * Its size decides in onResume whether existing tasks are reloaded or these items are prepared
     * and submitted first.
     */
    private ArrayList<DownloadManager2.DownloadItem> downloadItems = new ArrayList<DownloadManager2.DownloadItem>();
    /**
     * Set once the prepared items have been handed to the event helper, so scheduleLoad submits at
     * most once and onResume reloads rather than preparing again; reset in onActivityCreated.
     */
    private boolean loadScheduled;
    private ArrayList<TaskHolder> taskHolders = new ArrayList<TaskHolder>();
    /**
     * Maps a task id to its row position in taskHolders, used to find the holder and the on-screen
     * row for a state event.
     */
    private HashMap<Long, Integer> taskIndexById = new HashMap<Long, Integer>();

    /**
     * These four maps partition task ids by local state: the mark methods move an id so it sits in
     * exactly one of them, and their sizes drive hasRunningTasks and allTasksCompleted.
     */
    private HashMap<Long, DownloadTask2> completedTasks = new HashMap<Long, DownloadTask2>();
    private HashMap<Long, DownloadTask2> runningTasks = new HashMap<Long, DownloadTask2>();
    private HashMap<Long, DownloadTask2> canceledTasks = new HashMap<Long, DownloadTask2>();
    private HashMap<Long, DownloadTask2> failedTasks = new HashMap<Long, DownloadTask2>();

    private DownloadManager2.DownloadEventListener listListener = new DownloadManager2.DownloadEventListener() {
        @Override
        public void onEventMainThread(DownloadManager2.DownloadEvent event) {
            // Only the reply to the latest load or submit request passes.
            if (event.type != requestSeq) {
                return;
            }

            // A total of 2 triggers a fresh load request instead of reading a payload; any other
            // value is taken to carry the task map.
            if (event.total == 2) {
                reloadTasks();
            } else {
                onTasksLoaded((LinkedHashMap<Long, DownloadTask2>) event.payload);
                // After one task map is handled the listener removes itself, and only onResume
                // registers it again.
                getController().getEventHelper().unregisterListener(listListener);
            }
        }
    };

    /**
     * Appends one holder per task in the map's iteration order, so that order becomes the list
     * order. Example: tasks with ids 7 and 3, in that order, give rows 0 and 1 and taskIndexById
     * {7:0, 3:1}. It does not clear taskHolders itself; reloadTasks does that before requesting.
     */
    void onTasksLoaded(LinkedHashMap<Long, DownloadTask2> tasks) {
        activity.hideLoading();
        int index = 0;
        for (Map.Entry<Long, DownloadTask2> entry : tasks.entrySet()) {
            DownloadTask2 task = entry.getValue();
            TaskHolder taskHolder = new TaskHolder(task);
            taskHolders.add(taskHolder);
            taskIndexById.put(task.getId(), index);

            // Also files the task into a state map, so updateEmptyState below sees every loaded
            // task.
            updateTaskState(taskHolder);
            ++index;
        }

        // A new adapter is built and set on every load.
        adapter = new DownloadAdapter(activity, taskHolders);
        listView.setAdapter(adapter);
        updateEmptyState();
    }
    
    private DownloadManager2.DownloadStateListener taskListener =
            new DownloadManager2.DownloadStateListener() {
        @Override
        public void onEventMainThread(DownloadManager2.DownloadStateEvent event) {
            // Events arriving before onTasksLoaded has built the rows and adapter are dropped.
            if (taskHolders.size() == 0 || adapter == null) {
                return;
            }

            Integer index = taskIndexById.get(event.task.getId());
            if (index == null) {
                Logger.debug(TAG, "Unregconized task id");
                return;
            }

            // A state of 1 recomputes the holder's taskState, the state maps and the cancel-all
            // button before redrawing; any other value only redraws the row from the stored state.
            if (event.state == 1) {
                TaskHolder taskHolder = taskHolders.get(index);
                updateTaskState(taskHolder);
                updateEmptyState();
                refreshTaskView(event.task);
            } else {
                refreshTaskView(event.task);
            }
        }
    };

    /**
     * Text for each taskState code, read by showTaskState; SparseIntArray.get returns 0 for a key
     * it does not hold.
     */
    private static SparseIntArray stateTextIds = new SparseIntArray();
    static {
        stateTextIds.put(0, R.string.download_wait);
        stateTextIds.put(1, R.string.downloading);
        stateTextIds.put(2, R.string.download_canceled);
        stateTextIds.put(3, R.string.download_failed);
        stateTextIds.put(4, R.string.download_completed);
        stateTextIds.put(5, R.string.download_fatal_failure);
    }


    private ListView listView;
    private View rootView;
    private AlbumDownloadActivity activity;
    private DownloadAdapter adapter;
    private Handler handler;
    private MediaRequestManager controller;
    private DisplayImageOptions displayOptions;
    private ThumbnailLoader imageLoader;

    /**
     * Makes the container reach the bottom of the display. Example: a display 1920 pixels high and
     * a container top of 300 give a height of 1620.
     */
    public void adjustListHeight() {
        Point size = new Point();
        ((WindowManager) activity.getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay().getSize(size);
        if (listContainer != null && listContainer.getLayoutParams() != null) {
            listContainer.getLayoutParams().height = size.y;
            listContainer.getLayoutParams().height -= listContainer.getTop();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // rootView was inflated in onCreateView, which runs earlier in the fragment lifecycle.
        listView = (ListView) rootView.findViewById(R.id.album_download_list);
        noticeText = (TextView) rootView.findViewById(R.id.text_notice_info);


        noticeText.setText(getString(R.string.download_tip_path_info) + AppUtils.getMediaDirPath(getActivity()) + activity.getDevContext().getString(activity, R.string.download_tip_info));

        // Created here on the main thread, so the Runnable that scheduleLoad posts from
        // PreparingThread runs on the main thread.
        handler = new Handler();
        // getController returns the storage module taken in onCreateView, so this relies on that
        // call having run first.
        imageLoader = getController().getCache();
        displayOptions = new DisplayImageOptions.Builder()
                .displayer(imageLoader.getDisplayer())
                .showImageForEmptyUri(R.drawable.bg_album_thumb_picture_loading)
                .resetViewBeforeLoading(false)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();
        // Cleared for each new activity so the next prepared set of items can be submitted.
        loadScheduled = false;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        adjustListHeight();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The host must be an AlbumDownloadActivity; the cast throws otherwise.
        activity = (AlbumDownloadActivity) getActivity();
        controller = (activity.getDevContext().getStorageModule());

        // The inflated view is kept across view recreations. A View can have only one parent, so
        // it is detached from the old one before being returned again.
        if (rootView == null) {
            rootView = inflater.inflate(
                    R.layout.fragment_albums_download, container, false);
        } else {
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) {
                parent.removeView(rootView);
            }
        }

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }


    /**
     * Hides the error line and shows the remaining-time prefix followed by the given text on the
     * state line.
     */
    private void showRemainingTime(DownloadAdapter.ViewHolder viewHolder, String remainingTime) {
        viewHolder.errorView.setVisibility(View.GONE);
        viewHolder.stateView.setVisibility(View.VISIBLE);
        viewHolder.stateView.setText(String.format("%s%s", getResources()
                .getString(R.string.downloading_remaining_time_prefix), remainingTime));
    }

    /**
     * downloadState picks the normal state line (true) or the error line (false). A failed task
     * (3) whose error code is 2 shows the insufficient-space text instead of the generic failure
     * text.
     */
    private void showTaskState(boolean downloadState, DownloadAdapter.ViewHolder viewHolder, TaskHolder taskHolder) {
        int textId;
        if (taskHolder.taskState == 3
                && taskHolder.task.getErrorCode() == 2) {
            textId = R.string.download_insufficient_space;
        } else {
            textId = stateTextIds.get(taskHolder.taskState);
        }

        if (downloadState) {
            showDownloadState(viewHolder, getResources().getString(textId));
        } else {
            showErrorState(viewHolder, getResources().getString(textId));
        }
    }

    private void showDownloadState(DownloadAdapter.ViewHolder viewHolder, String text) {
        viewHolder.errorView.setVisibility(View.GONE);
        viewHolder.stateView.setVisibility(View.VISIBLE);

        // Skips setText when the shown text already matches, avoiding a redundant update on every
        // rebind.
        if (!viewHolder.stateView.getText().equals(text)) {
            viewHolder.stateView.setText(text);
        }
    }

    private void showErrorState(DownloadAdapter.ViewHolder viewHolder, String text) {
        viewHolder.stateView.setVisibility(View.GONE);
        viewHolder.errorView.setVisibility(View.VISIBLE);

        if (!viewHolder.errorView.getText().equals(text)) {
            viewHolder.errorView.setText(text);
        }
    }

    /**
     * Drops all rows and state maps, then asks the event helper for the task list under a new
     * requestSeq; listListener hands the reply to onTasksLoaded. The adapter shares taskHolders,
     * so it also sees an empty list until then.
     */
    private void reloadTasks() {
        taskHolders.clear();
        runningTasks.clear();
        canceledTasks.clear();
        failedTasks.clear();
        completedTasks.clear();
        taskIndexById.clear();

        getController().getEventHelper().schedule(
                ++requestSeq,
                1);
    }

    /**
     * Each call starts a new thread; an earlier one is only halted through stopPreparing.
     */
    private void startPreparing() {
        preparingThread = new PreparingThread("download-preparing-thread", this);
        preparingThread.start();
    }

    private void stopPreparing() {
        if (preparingThread != null) {
            preparingThread.requestStop();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stopping the preparer and unregistering both listeners keeps background work and event
        // updates away from the fragment while it is paused.
        stopPreparing();
        getController().getEventHelper().unregisterListener(listListener);
        getController().getEventHelper().unregisterStateListener(taskListener);
        activity.hideLoading();
    }

    @Override
    public void onResume() {
        super.onResume();
        activity.ensureDialog();
        // Listeners are registered before any request is made, so the reply cannot arrive unheard.
        getController().getEventHelper().registerStateListener(taskListener);
        getController().getEventHelper().registerListener(listListener);
        // With no items, the existing task list is loaded; with items not yet submitted, they are
        // prepared first and then submitted by scheduleLoad; with items already submitted, the
        // list is reloaded.
        if (downloadItems.size() == 0) {
            reloadTasks();
        } else if (!loadScheduled) {
            startPreparing();
        } else {
            reloadTasks();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Shares the fragment's taskHolders list, so clearing or refilling that list changes what the
     * adapter reports. Row position doubles as item id.
     */
    public class DownloadAdapter extends BaseAdapter {
        ArrayList<TaskHolder> taskHolders;
        Context context;

        public DownloadAdapter(Context context, ArrayList<TaskHolder> taskHolders) {
            this.context = context;
            this.taskHolders = taskHolders;
        }

        @Override
        public int getCount() {
            return taskHolders.size();
        }

        @Override
        public Object getItem(int i) {
            return taskHolders.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        public class ViewHolder {
            ImageView thumbView;
            ImageView typeView;
            ImageView lockView;
            ProgressBar progressBar;
            TextView nameView;
            TextView sizeView;
            TextView countView;
            TextView stateView;
            TextView errorView;
            ImageView cancelView;
            ImageView retryView;
        }

        /**
         * The holder comes from the view tag set in getView. Completed tasks (4) ignore the click,
         * so the done icon shown in that slot does nothing. The state maps change at once, so the
         * cancel-all button reflects the cancel before any state event arrives; taskState itself
         * is left unchanged here.
         */
        public View.OnClickListener cancelClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                TaskHolder taskHolder = (TaskHolder) view.getTag();
                if (taskHolder.taskState == 4) {
                    return;
                }
                getController().getEventHelper().cancelTask(taskHolder.task);
                markTaskCanceled(taskHolder.task);
                updateEmptyState();
                notifyDataSetChanged();
            }
        };

        /**
         * Resumes the task and moves it into runningTasks straight away, so the cancel-all button
         * updates before the task's own state event arrives.
         */
        public View.OnClickListener retryClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                TaskHolder taskHolder = (TaskHolder) view.getTag();
                getController().getEventHelper().resumeTask(taskHolder.task);
                markTaskRunning(taskHolder.task);
                updateEmptyState();
                notifyDataSetChanged();
            }
        };

        @Override
        public View getView(int i, View convertView, ViewGroup viewGroup) {
            TaskHolder taskHolder = (TaskHolder) getItem(i);

            ViewHolder viewHolder;
            // Views are inflated once and their children cached in a ViewHolder tag; recycled
            // views reuse that holder.
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(
                        R.layout.item_albums_download_listview, null);

                viewHolder = new ViewHolder();
                viewHolder.thumbView = (ImageView) convertView
                        .findViewById(R.id.grid_item);
                viewHolder.typeView = (ImageView) convertView
                        .findViewById(R.id.grid_item_type);
                viewHolder.lockView = (ImageView) convertView
                        .findViewById(R.id.grid_item_lockstate);
                viewHolder.nameView = (TextView) convertView
                        .findViewById(R.id.file_name);
                viewHolder.progressBar = (ProgressBar) convertView
                        .findViewById(R.id.download_scale);
                viewHolder.progressBar.setMax(100);
                viewHolder.sizeView = (TextView) convertView
                        .findViewById(R.id.file_size);
                viewHolder.countView = (TextView) convertView
                        .findViewById(R.id.file_num);
                viewHolder.stateView = (TextView) convertView
                        .findViewById(R.id.download_state);
                viewHolder.errorView = (TextView) convertView.
                        findViewById(R.id.error_state);
                viewHolder.retryView = (ImageView) convertView
                        .findViewById(R.id.download_again);
                viewHolder.cancelView = (ImageView) convertView
                        .findViewById(R.id.download_cancel_done);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            // A recycled view still shows the previous row's name, size, state and progress, so
            // placeholders are set before binding.
            viewHolder.nameView.setText(
                    context.getResources().getString(R.string.albums_info_loading_text));
            viewHolder.sizeView.setText(
                    context.getResources().getString(R.string.albums_info_loading_text));
            viewHolder.stateView.setText(
                    context.getResources().getString(R.string.common_loading));
            viewHolder.progressBar.setProgress(0);

            viewHolder.cancelView.setOnClickListener(cancelClickListener);
            viewHolder.retryView.setOnClickListener(retryClickListener);

            // The click listeners are shared by all rows, so each row's holder travels in the
            // button tags.
            viewHolder.cancelView.setTag(taskHolder);
            viewHolder.retryView.setTag(taskHolder);

            AlbumDownloadFragment.this.bindTaskView(taskHolder, viewHolder);
            return convertView;
        }
    }

    private void submitDownloadItems() {
        // The new requestSeq lets listListener match the reply to this submission.
        controller.getEventHelper().addItems(++requestSeq, downloadItems);
    }

    /**
     * This and the two methods below only send commands; local state maps and rows are left for
     * taskListener to update.
     */
    public void cancelAllTasks() {
        for (int i = 0; i < taskHolders.size(); ++i) {
            getController().getEventHelper().cancelTask(taskHolders.get(i).task);
        }
    }

    public void startAllTasks() {
        for (int i = 0; i < taskHolders.size(); ++i) {
            getController().getEventHelper().resumeTask(taskHolders.get(i).task);
        }
    }

    public void pauseAllTasks() {
        for (int i = 0; i < taskHolders.size(); ++i) {
            getController().getEventHelper().pauseTask(taskHolders.get(i).task);
        }
    }

    /**
     * Each mark method puts the id in one map and removes it from the other three, keeping it in
     * exactly one.
     */
    public void markTaskCanceled(DownloadTask2 task) {
        runningTasks.remove(task.getId());
        canceledTasks.put(task.getId(), task);

        failedTasks.remove(task.getId());
        completedTasks.remove(task.getId());
    }

    public void markTaskRunning(DownloadTask2 task) {
        runningTasks.put(task.getId(), task);

        canceledTasks.remove(task.getId());
        failedTasks.remove(task.getId());
        completedTasks.remove(task.getId());
    }

    public void markTaskCompleted(DownloadTask2 task) {
        runningTasks.remove(task.getId());
        canceledTasks.remove(task.getId());
        failedTasks.remove(task.getId());

        completedTasks.put(task.getId(), task);
    }

    /**
     * updateTaskState sends both FAILED and FATAL statuses here.
     */
    public void markTaskFailed(DownloadTask2 task) {
        runningTasks.remove(task.getId());
        canceledTasks.remove(task.getId());

        failedTasks.put(task.getId(), task);
        completedTasks.remove(task.getId());
    }

    public boolean hasRunningTasks() {
        return runningTasks.size() != 0;
    }

    /**
     * Compares counts, not ids. Example: 3 rows with 3 completed ids give true; an empty list
     * gives 0 == 0, also true.
     */
    public boolean allTasksCompleted() {
        return completedTasks.size() == taskHolders.size();
    }

    /**
     * The button argument becomes 4 with no running task and 0 otherwise, then 2 overrides either
     * when all tasks are completed. Example: an empty list has no running task (4) but counts as
     * all completed, so it ends with 2.
     */
    public void updateEmptyState() {
        if (!hasRunningTasks()) {
            activity.updateCancelAllButton(4);
        } else {
            activity.updateCancelAllButton(0);
        }

        if (allTasksCompleted()) {
            activity.updateCancelAllButton(2);
        }
    }

    public void scheduleLoad() {
        // Called from PreparingThread; the post moves the submission to the main thread, and
        // loadScheduled makes it happen at most once until onActivityCreated resets it.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!loadScheduled) {
                    loadScheduled = true;
                    submitDownloadItems();
                }
            }
        });
    }


    public MediaRequestManager getController() {
        return controller;
    }

    public void refreshTaskView(DownloadTask2 task) {
        TaskHolder holder = taskHolders.get(taskIndexById.get(task.getId()));
        Integer index = taskIndexById.get(holder.task.getId());
        if (index == null) {
            Logger.debug(TAG, "Unregconized task id");
            return;
        }

        // Only rows on screen are rebound; off-screen rows are bound when getView reaches them.
        // Child index is relative to the first visible row: with positions 5 to 9 visible, index 7
        // is child 2.
        if (listView.getLastVisiblePosition() >= index
                && listView.getFirstVisiblePosition() <= index) {
            DownloadAdapter.ViewHolder viewHolder = (DownloadAdapter.ViewHolder) listView.getChildAt(
                    index - listView.getFirstVisiblePosition()).getTag();
            bindTaskView(holder, viewHolder);
        }
    }

    public void bindTaskView(TaskHolder holder, DownloadAdapter.ViewHolder viewHolder) {
        // Loads the thumbnail for the task's original media, then fills the info and status parts
        // of the row.
        String path = MediaUtils.buildFileName(holder.task.getOriginalMedia(), 1);
        imageLoader.displayImage(path, viewHolder.thumbView, displayOptions);

        bindItemInfo(holder.task, viewHolder);
        bindTaskStatus(holder, viewHolder);
    }


    /**
     * Sets the type icon from the media type, hiding it for any other type, and the lock icon from
     * the locked flag. Name and size appear only once the media has a display name; until then
     * both show the loading text.
     */
    public void bindItemInfo(DownloadTask2 task, DownloadAdapter.ViewHolder viewHolder) {
        viewHolder.typeView.setVisibility(View.VISIBLE);
        MediaInfo originalMedia = task.getActiveMedia();
        switch (originalMedia.type) {
            case 8192:
            case 65536:
                viewHolder.typeView.setImageResource(R.drawable.icon_album_category_video);
                break;
            case 16384:
                viewHolder.typeView.setImageResource(R.drawable.icon_album_category_burst);
                break;
            case 4096:
                viewHolder.typeView.setImageResource(R.drawable.icon_album_category_photo);
                break;
            case 32768:
                viewHolder.typeView.setImageResource(R.drawable.icon_album_category_timelapse);
                break;
            default:
                viewHolder.typeView.setVisibility(View.GONE);
                break;
        }

        if (originalMedia.locked) {
            viewHolder.lockView.setImageResource(R.drawable.icon_album_item_locked);
            viewHolder.lockView.setVisibility(View.VISIBLE);
        } else {
            viewHolder.lockView.setVisibility(View.GONE);
        }

        if (!TextUtils.isEmpty(originalMedia.getDisplayName())) {
            viewHolder.nameView.setText(originalMedia.getDisplayName());
            viewHolder.sizeView.setText(Formatter.formatFileSize(getActivity(), task.getTotalBytes()));
        } else {
            viewHolder.nameView.setText(R.string.albums_info_loading_text);
            viewHolder.sizeView.setText(R.string.albums_info_loading_text);
        }
    }

    /**
     * Maps the task's status and state to a taskState code and moves its id into the matching
     * state map. State 2 gives canceled (2) for every status except COMPLETED and FATAL, which
     * ignore the state; any state other than 0, 1 or 2, or any other status, throws
     * IllegalStateException. Code 5 is never set here.
     */
    public void updateTaskState(TaskHolder holder) {
        DownloadTask2 task = holder.task;
        switch (task.getStatus()) {
            // A task not yet started shows as waiting (0) but is counted with the running tasks.
            case INITED:
            case QUEUED:
                switch (task.getState()) {
                    case 2:
                        holder.taskState = 2;
                        markTaskCanceled(task);
                        break;
                    case 0:
                    case 1:
                        holder.taskState = 0;
                        markTaskRunning(task);
                        break;
                    default:
                        // State mis-match
                        throw new IllegalStateException();
                }
                break;

            // RUNNING, PAUSED and, below, STOPPED all show as downloading (1).
            case RUNNING:
            case PAUSED:
                switch (task.getState()) {
                    case 0:
                    case 1:
                        holder.taskState = 1;
                        markTaskRunning(task);
                        break;
                    case 2:
                        holder.taskState = 2;
                        markTaskCanceled(task);
                        break;
                    default:
                        // State mis-match
                        throw new IllegalStateException();
                }
                break;

            case STOPPED:
                switch (task.getState()) {
                    case 0:
                    case 1:
                        holder.taskState = 1;
                        markTaskRunning(task);
                        break;
                    case 2:
                        holder.taskState = 2;
                        markTaskCanceled(task);
                        break;
                    default:
                        // State mis-match
                        throw new IllegalStateException();
                }
                break;


            // Example: FAILED with state 1 gives 3 and moves the id into failedTasks.
            case FAILED:
                switch (task.getState()) {
                    case 2:
                        holder.taskState = 2;
                        markTaskCanceled(task);
                        break;
                    case 0:
                    case 1:
                        holder.taskState = 3;
                        markTaskFailed(task);
                        break;
                    default:
                        // State mis-match
                        throw new IllegalStateException();
                }
                break;

            case COMPLETED:
                holder.taskState = 4;
                markTaskCompleted(task);
                break;
            // FATAL shows the same failure code 3 as FAILED, not 5.
            case FATAL:
                holder.taskState = 3;
                markTaskFailed(task);
                break;
            default:
                // State mis-match
                throw new IllegalStateException();
        }
    }

    /**
     * Lays out the row for its taskState: 0 and 1 show progress and the cancel icon; 2, 3 and 5
     * show retry; 4 shows the done icon in the cancel slot; any other value leaves the action
     * views as they were.
     */
    public void bindTaskStatus(TaskHolder holder, DownloadAdapter.ViewHolder viewHolder) {
        DownloadTask2 task = holder.task;
        // The sub-item counter appears only for burst tasks in the running map.
        if (task.getOriginalMedia().isBurst() && runningTasks.containsKey(task.getId())) {
            viewHolder.countView.setVisibility(View.VISIBLE);
            // Example: a file count of 2 and a media count of 5 show 2/5.
            viewHolder.countView.setText(task.getFileCount() + "/" + task.getMediaCount());
        } else {
            viewHolder.countView.setVisibility(View.GONE);
        }

        switch (holder.taskState) {
            case 0:
            case 1:
                viewHolder.retryView.setVisibility(View.GONE);
                viewHolder.progressBar.setVisibility(View.VISIBLE);
                viewHolder.progressBar.setProgress(task.getProgress());
                viewHolder.cancelView.setImageResource(R.drawable.icon_album_download_cancel);
                viewHolder.cancelView.setVisibility(View.VISIBLE);

                // A non-null value from getRemainingTimeText is shown after the remaining-time prefix in
                // place of the state text.
                String remainingTime = task.getRemainingTimeText();
                if (remainingTime != null) {
                    showRemainingTime(viewHolder, remainingTime);
                } else {
                    showTaskState(true, viewHolder, holder);
                }
                break;

            case 2:
                viewHolder.retryView.setVisibility(View.VISIBLE);
                viewHolder.cancelView.setVisibility(View.GONE);
                viewHolder.progressBar.setVisibility(View.GONE);
                viewHolder.cancelView.setImageResource(R.drawable.icon_album_download_cancel);
                showTaskState(false, viewHolder, holder);
                break;

            case 5:
            case 3:
                viewHolder.retryView.setVisibility(View.VISIBLE);
                viewHolder.cancelView.setVisibility(View.GONE);
                viewHolder.progressBar.setVisibility(View.GONE);
                viewHolder.cancelView.setImageResource(R.drawable.icon_album_download_cancel);
                showTaskState(false, viewHolder, holder);
                break;

            case 4:
                viewHolder.cancelView.setVisibility(View.VISIBLE);
                viewHolder.progressBar.setVisibility(View.GONE);
                viewHolder.retryView.setVisibility(View.GONE);
                viewHolder.cancelView.setImageResource(R.drawable.icon_album_download_done);
                showTaskState(true, viewHolder,holder);
                break;
            default:
                break;
        }

    }

    /**
     * Rebuilds downloadItems from URIs. With batchUri set, every URI becomes a sub-item of one
     * batch item built from batchUri; otherwise each URI becomes its own single item. A null
     * uriList returns before clearing, keeping the old items. Media of an unsupported type is
     * always created with quality 1, so computeTotalSize later uses its size field.
     */
    public void buildDownloadItems(String batchUri, ArrayList<String> uriList,
                                   int quality, String playlistUrl) {
        if (uriList == null) {
            return;
        }

        downloadItems.clear();
        DownloadManager2.DownloadItem item;
        ArrayList<MediaInfo> subItems = new ArrayList<MediaInfo>();
        for (String uri : uriList) {
            MediaInfo mediaInfo;
            try {
                mediaInfo = new MediaInfo(uri);
                if (batchUri != null) {
                    subItems.add(mediaInfo);
                    continue;
                }

                if (!mediaInfo.isSupportedType()) {
                    item = DownloadManager2.DownloadItem.createSingle(mediaInfo,
                            1, playlistUrl, 0L, 0L);
                } else {
                    item = DownloadManager2.DownloadItem.createSingle(mediaInfo, quality,
                            playlistUrl, 0L, 0L);
                }

                downloadItems.add(item);
            } catch (MediaUtils.InvalidUriException e) {
                // An invalid URI is logged and skipped; the remaining URIs are still processed.
                Logger.error(TAG, "Invalid download uri: " + uri);
            }
        }

        if (batchUri != null) {
            try {
                MediaInfo mediaInfo = new MediaInfo(batchUri);
                if (!mediaInfo.isSupportedType()) {
                    item = DownloadManager2.DownloadItem.createBatch(mediaInfo, subItems,
                            1, playlistUrl, 0L, 0L);
                } else {
                    item = DownloadManager2.DownloadItem.createBatch(mediaInfo, subItems,
                            quality, playlistUrl, 0L, 0L);
                }

                downloadItems.add(item);
            } catch (MediaUtils.InvalidUriException e) {
                // If batchUri itself is invalid, no item is added and the collected sub-items are
                // dropped.
                Logger.error(TAG, "Invalid download uri: " + batchUri);
            }
        }
    }

    /**
     * Returns the fragment's own list; PreparingThread reads it by index from its own thread.
     */
    public ArrayList<DownloadManager2.DownloadItem> getDownloadItems() {
        return downloadItems;
    }

}
