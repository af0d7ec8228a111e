/*
 * Keeps a list of media items for one camera session and runs one storage operation at a time
 * through the controller's storage module. Each start method refuses unless operation is
 * STATE_IDLE, stores the target items as the pending map, sends a request tagged with cameraId,
 * notifies listeners and returns the new or busy state. Replies reach onEventBackgroundThread,
 * which drops any whose sequence differs from cameraId and routes the rest by command code to a
 * handler. Handlers update mediaList and post a MediaStoreEvent through the controller.
 * onEventMainThread takes those event types, returns operation to STATE_IDLE and passes each event
 * to every listener.
 */
package com.jaltatia.wearablecamera.core.download;

import com.jaltatia.wearablecamera.app.WearableCameraApplication;
import com.jaltatia.wearablecamera.core.DeviceEvents;
import com.jaltatia.wearablecamera.core.Session;
import com.jaltatia.wearablecamera.core.device.GroupLockResult;
import com.jaltatia.wearablecamera.core.device.GroupOperationResult;
import com.jaltatia.wearablecamera.core.device.MediaInfo;
import com.jaltatia.wearablecamera.core.media.MediaFileUtils;
import com.jaltatia.wearablecamera.network.AppUtils;
import com.jaltatia.wearablecamera.network.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import org.json.JSONException;

/**
 * Manages and stores media items.
 */
public class MediaStore {

    /**
     * Instance constants for the operation field. The start methods only ever set STATE_WAITING or
     * STATE_RUNNING, and reset and the reply events set STATE_IDLE.
     */
    public final int STATE_IDLE = 0;
    public final int STATE_RUNNING = 1;
    public final int STATE_WAITING = 2;
    public final int STATE_STOPPED = 3;
    public final int STATE_FAILED = 4;

    /**
     * Sequence value sent with each request and compared with each reply. It is replaced on every
     * register and unregister that takes effect.
     */
    private int cameraId;
    private Session controller;
    /**
     * Also checked against the reply's type in handleLockResult.
     */
    private boolean locked = false;
    /**
     * Size of the pending map when the operation began; clearPending sets it back to 0.
     */
    private int totalCount = 0;
    private int operation = STATE_IDLE;
    private String sortKey = "";
    /**
     * Items of the operation in flight, keyed by uri, and null when none is pending. Handlers drop
     * failed entries from it, and removeDeleted then removes the remaining ones from mediaList.
     */
    private HashMap<String, MediaInfo> mediaMap;
    /**
     * Ordered list given to listeners. handleLoadResult prepends to it, and startRefresh uses its
     * first uri as the anchor.
     */
    private ArrayList<MediaInfo> mediaList = new ArrayList<MediaInfo>();
    private HashSet<MediaStoreListener> listeners = new HashSet<MediaStoreListener>();

    public interface MediaStoreListener {
        void onEvent(int event, int status, Object data);
    }

    public static class MediaStoreEvent{

        public MediaStoreEvent(int type, int status, Object data){
            this.type = type;
            this.data = data;
            this.status = status;
        }

        public int type;
        public Object data;
        int status;
    }

    public MediaStore(Session controller) {
        Logger.debug("MediaStore", "Creating media store.");
        this.controller = controller;
    }

    /**
     * Gets the media store request timeout.
     *
     * @param pagesize page size of the request
     * @param opreation operation type of this request.
     * @return timeout in milliseconds.
     */
    private int getTimeout(int pagesize, int opreation) {
        // Fixed at 15000 whatever the page size or operation.
        return 15000;
    }

    /**
     * Iterates a HashSet, so listener order is unspecified. Callbacks run while this object's lock
     * is held.
     */
    private synchronized void notifyListeners(int event, int status, Object data){
        for (MediaStoreListener listener : listeners) {
            listener.onEvent(event, status, data);
        }
    }

    private synchronized void handleLockResult(final DeviceEvents.CmdEvent response) {
        // An error reply still posts the 7 or 9 event and clears the pending map, but no lock
        // state is applied to the list.
        if (DeviceEvents.hasEventBits(response.status)){
            controller.postEventSync(new MediaStoreEvent(locked ? 7 : 9, response.status, response.data));
            clearPending();
            return;
        }
        final GroupLockResult result = (GroupLockResult) response.data;
        // With status 512, the uris named in failList are dropped from the pending map.
        if (response.status == 512){
            for (int i =0; i < result.failList.length(); i++){
                try {
                    this.mediaMap.remove(result.failList.get(i));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        // The reply's type must match the locked flag set by startLock. On a mismatch the method
        // returns without posting an event or clearing the pending map.
        if (locked != result.type.equals("lock")){
            Logger.error("MediaStore", "Lock/Unlock operation consistancy error.This log should not be shown.");
            return;
        }
        controller.postEventSync(new MediaStoreEvent(locked ? 7 : 9, response.status, response.data));
        applyLockState(locked, result);
        clearPending();
    }

    /**
     * Shared by the delete reply (event 4) and the update reply (event 11). With status 512 the
     * failed uris leave the pending map, so removeDeleted keeps those items and removes only the
     * rest. For example, with a, b and c pending and b failed, a and c leave mediaList.
     */
    private synchronized void handleResponse(DeviceEvents.CmdEvent response, int event) {
        if (response.status == 512){
            final GroupOperationResult result = (GroupOperationResult) response.data;
            for (int i =0; i < result.failList.length(); i++){
                try {
                    this.mediaMap.remove(result.failList.get(i));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        removeDeleted();
        // The posted collection is a values view of the pending map object. clearPending then only
        // drops the field's reference, so listeners still see that map's contents.
        controller.postEventSync(new MediaStoreEvent(event, response.status, this.mediaMap.values()));
        clearPending();
    }

    /**
     * Renames each list item whose uri equals a result's oriUri to that result's newUri through
     * MediaFileUtils.setFileName.
     */
    private void applyLockState(Boolean state, GroupLockResult result) {
        for (GroupLockResult.LockResult item : result.lockResults.values()) {
            for (int i = mediaList.size() - 1; i >= 0; i--) {
                String uri = mediaList.get(i).uri;
                if (item.oriUri.equals(uri))
                    MediaFileUtils.setFileName(mediaList.get(i), item.newUri);
            }
        }
    }

    private void requestMedia(MediaInfo media, ArrayList<MediaInfo> medias, int count){
        controller.getStorageModule().unlockMedia(media,
                medias, true, count, cameraId);
    }

    @SuppressWarnings("unchecked")
    private synchronized void handleLoadResult(DeviceEvents.CmdEvent response) {
        // Only a status 0 reply changes the list. Results are reversed and then inserted at the
        // front, so [x, y, z] arriving over [a] gives [z, y, x, a]. Event 2 is posted whatever the
        // status, and the pending map is not cleared here.
        if (response.status == 0) {
            ArrayList<MediaInfo> results = (ArrayList<MediaInfo>) response.data;
            if (results != null && results.size() > 0) {
                AppUtils.reverseList(results);
                mediaList.addAll(0, results);
            }
        }
        controller.postEventSync(new MediaStoreEvent(2, response.status, response.data));
    }

    private void requestLock(boolean lock, HashMap<String, MediaInfo> medias) {
        controller.getStorageModule().lockMedia(
                lock ? "lock" : "unlock", true, medias, cameraId);
    }

    private synchronized void handleDeleteResult(DeviceEvents.CmdEvent response) {
        handleResponse(response, 4);
    }

    private void requestDelete(HashMap<String, MediaInfo> medias){
        controller.getStorageModule().fetchMediaBatch(medias, true, cameraId);
    }

    private synchronized void handleUpdateResult(DeviceEvents.CmdEvent response) {
        handleResponse(response, 11);
    }

    private void requestMove(HashMap<String, MediaInfo> medias){
        controller.getStorageModule().unlockMediaBatch(true, medias, cameraId);
    }

    /**
     * Called by the delete, update and lock handlers and by resetStore and destroy.
     */
    private void clearPending(){
        this.mediaMap = null;
        this.totalCount = 0;
    }

    /**
     * Walks backwards so removing an index does not shift items that are not yet checked.
     */
    private void removeDeleted() {
        if (this.mediaMap != null && this.mediaMap.size() > 0) {
            for (int i = mediaList.size() - 1; i >= 0; i--) {
                if (mediaMap.containsKey(mediaList.get(i).uri)) {
                    mediaList.remove(i);
                }
            }
        }
    }

    /**
     * Builds its own pending map keyed by uri, so items sharing a uri collapse: three items where
     * two share a uri give totalCount 2. Returns STATE_WAITING when started, otherwise the busy
     * operation value.
     */
    public synchronized int startLoad(MediaInfo anchor, ArrayList<MediaInfo> medias, int action){
        int state = operation;
        if (operation != STATE_IDLE) {
            Logger.warn("MediaStore", "Media store busy... " + operation);
        } else {
            HashMap<String, MediaInfo> mediaMap = new HashMap<>();
            for (int i=0;i<medias.size();i++){
                mediaMap.put(medias.get(i).uri, medias.get(i));
            }
            operation = STATE_WAITING;
            this.mediaMap = mediaMap;
            this.totalCount = mediaMap.size();
            requestMedia(anchor, medias, action);
            notifyListeners(3, 0, null);
            state = operation;
        }
        return state;
    }

    /**
     * Keeps the caller's map itself as the pending map, so the failed entries that handleResponse
     * removes also disappear from the caller's map.
     */
    public synchronized int startDelete(HashMap<String, MediaInfo> medias){
        int state = operation;
        if (operation != STATE_IDLE) {
            Logger.warn("MediaStore", "Media store busy... " + operation);
        } else {
            operation = STATE_WAITING;
            this.mediaMap = medias;
            this.totalCount = medias.size();
            requestDelete(mediaMap);
            notifyListeners(3, 0, null);
            state = operation;
        }
        return state;
    }

    /**
     * Marks the store as waiting, so other operations cannot start before the reply.
     */
    public synchronized int startMove(HashMap<String, MediaInfo> medias){
        // Like startDelete, this holds the caller's map by reference; listeners get event 10
        // rather than 3.
        int state = operation;
        if (operation != STATE_IDLE) {
            Logger.warn("MediaStore", "Media store busy... " + operation);
        } else {
            operation = STATE_WAITING;
            this.mediaMap = medias;
            this.totalCount = medias.size();
            requestMove(mediaMap);
            notifyListeners(10, 0, null);
            state = operation;
        }
        return state;
    }

    /**
     * Sets STATE_RUNNING rather than STATE_WAITING and sets no pending map. The anchor is the
     * first list item's uri, or an empty string when the list is empty.
     */
    public synchronized int startRefresh(int pageSize){
        int state = operation;
        if (operation != STATE_IDLE) {
            Logger.warn("MediaStore", "Media store busy... " + operation);
        } else {
            operation = STATE_RUNNING;
            String anchor = mediaList.size() > 0 ? mediaList.get(0).uri : "";
            controller.getStorageModule().fetchAllMediaRange(anchor, sortKey, false, pageSize,
                    getTimeout(pageSize, operation), cameraId);
            notifyListeners(1, 0, null);
            state = operation;
        }
        return state;
    }

    /**
     * Like startMove, this marks the store as waiting. locked decides whether the reply posts
     * event 7 or 9.
     */
    public synchronized int startLock(boolean lock, HashMap<String, MediaInfo> medias){
        int status = operation;
        if (operation != STATE_IDLE) {
            Logger.warn("MediaStore", "Media store busy... " + operation);
        } else {
            this.mediaMap = medias;
            operation = STATE_WAITING;
            this.totalCount = medias.size();
            this.locked = lock;
            requestLock(lock, mediaMap);
            // Event 6 announces a lock request, 8 an unlock request.
            notifyListeners(lock ? 6 : 8, 0, null);
            status = operation;
        }
        return status;
    }

    /**
     * Without force, a busy store is left untouched and its operation is returned. Otherwise, even
     * mid-operation, the list, loader cache and pending map are cleared, operation goes back to
     * idle and 0 is returned.
     */
    public synchronized int resetStore(boolean force){
        int state = 0;
        if (operation != STATE_IDLE){
            Logger.warn("MediaStore", "Media store busy... " + operation);
            if (!force){
                return operation;
            }
        }
        Logger.debug("MediaStore", "Reset media list(forced:"+ force + ")");
        mediaList.clear();
        controller.getStorageModule().getLoader().clearCache();
        clearPending();
        // Each of these two calls that runs takes a fresh value from nextId for cameraId, which
        // onEventBackgroundThread compares with each reply's sequence.
        unregister();
        register();
        operation = STATE_IDLE;
        notifyListeners(5, 0, null);
        return state;
    }

    /**
     * Throws IndexOutOfBoundsException for an index outside the list.
     */
    public synchronized MediaInfo getMediaAt(int index) {
        return mediaList.get(index);
    }

    public String getSortKey() {
        return sortKey;
    }

    public synchronized void setSortKey(String sortKey) {
        this.sortKey = sortKey;
    }

    /**
     * The first listener triggers register. The return value is a copy of the current list.
     */
    public synchronized ArrayList<MediaInfo> addListener(MediaStoreListener listener){
        if (listeners.size() == 0){
            register();
        }
        listeners.add(listener);
        return getMediaList();
    }

    public synchronized void removeListener(MediaStoreListener listener) {
        listeners.remove(listener);
    }

    /**
     * Acts only when the controller does not already hold this store, so repeated calls keep the
     * same cameraId.
     */
    public synchronized void register(){
        if (!controller.hasRegistered(this)) {
            cameraId = WearableCameraApplication.getInstance().nextId();
            controller.postNow(this);
            Logger.debug("MediaStore", "Media store start");
        }
    }

    public synchronized void unregister(){
        if (controller.hasRegistered(this)) {
            cameraId = WearableCameraApplication.getInstance().nextId();
            controller.postBackground(this);
            Logger.debug("MediaStore", "Media store stop");
        }
    }

    public synchronized void destroy(){
        Logger.debug("MediaStore", "Destroying media store.");
        unregister();
        mediaList.clear();
        listeners.clear();
        // A later startRefresh would pass this null on as the sort key.
        sortKey = null;
        clearPending();
    }

    /**
     * Shallow copy: callers can change the returned list without touching mediaList, but the
     * MediaInfo objects are shared.
     */
    public synchronized ArrayList<MediaInfo> getMediaList(){
        ArrayList<MediaInfo> cloned = new ArrayList<MediaInfo>();
        cloned.addAll(mediaList);
        return cloned;
    }

    /**
     * This method is not synchronized, but each handler it calls is. Commands other than 21, 42,
     * 81 and 118 are ignored.
     */
    public void onEventBackgroundThread(DeviceEvents.CmdEvent e) {
        Logger.debug("MediaStore", "Receiving cmd event" + e.toString());
        if (e.sequence != cameraId){
            Logger.debug("MediaStore", "Ignoring unrealated event.");
            return;
        }
        switch (e.command){
            case 21:
                handleLoadResult(e);
                break;
            case 42:
                handleDeleteResult(e);
                break;
            case 81:
                handleLockResult(e);
                break;
            case 118:
                handleUpdateResult(e);
                break;
            default:
                break;
        }
    }

    /**
     * Each handled type (2, 4, 11, 7 and 9) sets operation back to STATE_IDLE before notifying.
     * Any other type leaves operation unchanged and reaches no listener.
     */
    public void onEventMainThread(MediaStoreEvent e) {
        switch (e.type){
            case 2:
                operation = STATE_IDLE;
                notifyListeners(e.type, e.status, e.data);
                break;
            case 4:
            case 11:
                operation = STATE_IDLE;
                notifyListeners(e.type, e.status, e.data);
                break;
            case 7:
                operation = STATE_IDLE;
                notifyListeners(e.type, e.status, e.data);
                break;
            case 9:
                operation = STATE_IDLE;
                notifyListeners(e.type, e.status, e.data);
                break;
            default:
                break;
        }
    }
}
