/*
 * Keeps an in-memory index of the media files in the local media directory and answers paged,
 * newest-first queries over it. Each item is a CacheNode held in the entries map by uri. It is
 * also linked into a DayBucket, a doubly linked list sorted by descending file name, and the
 * buckets sit in a SparseArray keyed by the day number that dayIndex derives from the uri. newest
 * points at the largest file name. Paging walks down a bucket and then to the heads of earlier
 * buckets. init must run first, since it creates the map and buckets.
 */
package com.jaltatia.wearablecamera.core.media;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.SparseArray;

import com.jaltatia.wearablecamera.app.WearableCameraApplication;
import com.jaltatia.wearablecamera.core.DeviceEvents;
import com.jaltatia.wearablecamera.core.Session;
import com.jaltatia.wearablecamera.core.device.GroupOperationResult;
import com.jaltatia.wearablecamera.core.device.MediaInfo;
import com.jaltatia.wearablecamera.core.device.MediaUtils;
import com.jaltatia.wearablecamera.network.AppUtils;
import com.jaltatia.wearablecamera.network.Logger;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONException;

public class MediaCache {
    /**
     * Orders by fileName, while the map and the day index are keyed by uri.
     */
    class CacheNode implements Comparable {
        public MediaInfo media;
        public CacheNode prev, next;

        public CacheNode(MediaInfo m) {
            media = m;
        }

        public MediaInfo getMedia() {
            return media;
        }

        public int compareMedia(CacheNode node) {
            return media.fileName.compareTo(node.media.fileName);
        }

        @Override
        public int compareTo(Object another) {
            return compareMedia((CacheNode) another);
        }
    }

    class DayBucket {
        private CacheNode head;

        public DayBucket(CacheNode head) {
            this.head = head;
        }

        public CacheNode getHead() {
            return head;
        }

        /**
         * Keeps descending fileName order. A node greater than head becomes the new head;
         * otherwise the walk inserts it before the first smaller node or appends it at the tail.
         * Inserting c, a, then b gives c, b, a, and an equal name goes after the existing one.
         */
        public void insert(CacheNode node) {
            if (head == null) {
                head = node;
            } else if (head.compareMedia(node) < 0) {
                head.prev = node;
                node.next = head;
                head = node;
            } else {
                CacheNode r = head;
                while (true) {
                    if (r.next == null) {
                        r.next = node;
                        node.prev = r;
                        return;
                    }
                    r = r.next;
                    if (r.compareMedia(node) < 0) {
                        r.prev.next = node;
                        node.next = r;
                        node.prev = r.prev;
                        r.prev = node;
                        return;
                    }
                }
            }
        }

        public boolean isEmpty() {
            return head == null;
        }

        /**
         * Unlinks the node but leaves its own prev and next set. Removing the last node leaves an
         * empty bucket in the SparseArray, which is why readers check isEmpty.
         */
        public boolean remove(CacheNode node) {
            if (node.next == null && node.prev == null) {
                head = null;
            } else if (node.next == null) {
                node.prev.next = null;
            } else if (node.prev == null) {
                head = node.next;
                node.next.prev = null;
            } else {
                node.next.prev = node.prev;
                node.prev.next = node.next;
            }
            return true;
        }
    }

    private static final String tag = MediaCache.class.getSimpleName();

    private CacheNode newest;
    private HashMap<String, CacheNode> entries;
    private boolean initialized;

    private Session core;
    private SparseArray<DayBucket> buckets;

    private SharedPreferences prefs;

    /**
     * Counts of cached video-or-loop items and of photos; items of other kinds are in neither
     * count.
     */
    int imageCount;
    int videoCount;

    private static Date epoch = new Date(0);

    public MediaCache(Session session) {
        core = session;
        this.prefs = WearableCameraApplication.getInstance().getSharedPreferences("offline_config", Context.MODE_PRIVATE);
        // Posts the persisted newly added count, 0 if none was stored, as soon as the cache is
        // built.
        session.postEventLater(new DeviceEvents.StatusEvent(prefs.getInt("newly_added_num", 0)));
    }

    private void addToBucket(CacheNode node, int index) {
        DayBucket bucket = buckets.get(index);
        if (bucket == null) {
            bucket = new DayBucket(node);
            buckets.append(index, bucket);
        } else {
            bucket.insert(node);
        }
    }

    private boolean saveNewlyAddedNum(int newVal) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("newly_added_num", newVal);
        // commit writes synchronously, and the StatusEvent is posted only when that write
        // succeeded.
        if (editor.commit()) {
            core.postEventLater(new DeviceEvents.StatusEvent(newVal));
            return true;
        }
        Logger.warn(tag, "SharedPreferences.Editor commit() meets a failure");
        return false;
    }

    private boolean matchesFilter(boolean video, boolean image, MediaInfo media) {
        // "video" selects video and loop items and "image" selects photos. Items of any other kind
        // never match.
        return (video && media.isVideoOrLoop()) || (image && media.isPhoto());
    }

    /**
     * Returns the next older node: the following node in the same bucket, or else the head of the
     * nearest earlier non-empty bucket, because SparseArray keeps keys in ascending order. Returns
     * null when no earlier bucket holds an item.
     */
    private CacheNode findPrevious(CacheNode node) {
        if (node.next == null) {
            int index = dayIndex(node.media.uri);
            index = buckets.indexOfKey(index);
            DayBucket bucket = null;
            do {
                if (index < 1) return null;
                index--;
                bucket = buckets.get(buckets.keyAt(index));
            } while (bucket == null || bucket.isEmpty());
            return buckets.get(buckets.keyAt(index)).head;
        } else {
            return node.next;
        }
    }

    private void removeFromBucket(CacheNode node) {
        int index = dayIndex(node.media.uri);
        DayBucket bucket = buckets.get(index);
        if (bucket != null) bucket.remove(node);
    }

    private void resetBuckets () {
        if (buckets != null) buckets.clear();
        else buckets = new SparseArray<DayBucket>();
    }

    private void removeByUri(String uri) {
        if (entries.containsKey(uri)) {
            CacheNode existing = entries.get(uri);
            if (existing.getMedia().isVideoOrLoop()) {
                videoCount--;
            } else if (existing.getMedia().isPhoto()) {
                imageCount--;
            }
            // Moves newest to the next older item before unlinking, so paging from newest still
            // works after the newest file is removed.
            if (newest == existing) {
                newest = findPrevious(existing);
            }
            removeFromBucket(existing);
            entries.remove(uri);
        }
    }

    /**
     * Parses the first eight characters as a year-month-day date in the default time zone and
     * divides the milliseconds since the epoch by 86,400,000, so 172,800,000 ms gives 2. The value
     * serves only as an ordered SparseArray key. A parse failure gives -1.
     */
    private int dayIndex(String uri) {
        int index = -1;
        StringBuilder sb = new StringBuilder();
        sb.append(uri.substring(0, 4))
                .append('-')
                .append(uri.substring(4, 6))
                .append('-')
                .append(uri.substring(6, 8));
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
        try {
            Date date = formatter.parse(sb.toString());
            long days = (date.getTime() - epoch.getTime()) / (3600 * 24 * 1000);
            index = (int) days;
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return index;
    }

    private void scanFiles() {
        resetState();
        String mediaPath = AppUtils.getMediaDirPath(WearableCameraApplication.getInstance());
        File[] files = MediaFileUtils.listMediaFiles(mediaPath);
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isFile() && MediaFileUtils.isValidFileName(file.getName())) {
                MediaInfo media = MediaFileUtils.getMediaItem(file);
                add(media);
            }
        }
    }

    private void resetState() {
        imageCount = 0;
        videoCount = 0;
        newest = null;
        entries = new HashMap<String, CacheNode>();
        resetBuckets();
    }

    private boolean incrementNewlyAdded () {
        int num = prefs.getInt("newly_added_num", 0);
        return saveNewlyAddedNum(num + 1);
    }

    /**
     * Deletes the files first and removes the failed uris from the caller's collection, which must
     * therefore support remove. Only uris whose files were deleted are then dropped from the
     * cache.
     */
    public GroupOperationResult removeInvalid(Collection<String> uris) {
        GroupOperationResult result = MediaFileUtils.deleteFiles(uris);
        if (!result.isAll()) {
            for (int i = 0; i < result.failList.length(); i++) {
                try {
                    uris.remove((String) result.failList.get(i));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        for (String uri : uris) {
            removeByUri(uri);
        }
        return result;
    }

    public ArrayList<MediaInfo> fetchMedia(int count, String last, String filter) {
        return fetchMediaFrom(count, last, false, filter);
    }

    /**
     * Returns up to count items that follow last in descending file-name order, starting with last
     * itself when including is set. An empty last starts from newest and includes it. An unknown
     * last returns an empty list. The filter is matched by substring, and an empty filter selects
     * both video and photo items.
     */
    public ArrayList<MediaInfo> fetchMediaFrom(int count, String last, boolean including,
                                               String filter) {
        boolean video = filter == null || filter.equals("");
        boolean image = video;
        ArrayList<MediaInfo> results = new ArrayList<MediaInfo>();

        Logger.debug(tag, "----start fetch MediaList");

        if (newest == null) {
            Logger.warn(tag, "----no media in the Cache");
            return results;
        }

        if (last == null || last.equals("")) {
            last = newest.getMedia().uri;
            including = true;
        } else if (!entries.containsKey(last)) {
            Logger.warn(tag, "----Can not find the corresponding uri in cache :" + last);
            return results;
        }

        if (!(filter == null || filter.equals(""))) {
            video = filter.contains("video");
            image = filter.contains("image");
        }

        CacheNode head = entries.get(last);

        // The starting item is added before count is checked, so a count of zero can still return
        // it.
        if (including && matchesFilter(video, image, head.media)) {
            results.add(head.media);
            count--;
        }
        int index = dayIndex(last);
        index = buckets.indexOfKey(index);

        // Each pass drains the current bucket through next. It then steps back through SparseArray
        // positions to the first non-empty earlier bucket and takes its head. Reaching position 0
        // or filling count ends the walk.
        while (count > 0 && index >= 0) {
            while (head.next != null && count > 0) {
                head = head.next;
                if (matchesFilter(video, image, head.media)) {
                    results.add(head.media);
                    count--;
                }
            }
            if ((index == 0) || (count <= 0)) {
                break;
            }

            while (true) {
                if (index == 0 || count <= 0) {
                    break;
                }
                index--;
                DayBucket bucket = buckets.valueAt(index);
                if (bucket != null && !bucket.isEmpty()) {
                    head = bucket.getHead();
                    if (matchesFilter(video, image, head.media)) {
                        results.add(head.media);
                        count--;
                    }
                    break;
                }
            }
        }

        Logger.debug(tag, "----fetch MediaList returns:" + results.toString());

        return results;
    }

    public HashMap<String, Integer> countByType(String targetType) {
        HashMap<String, Integer> result = new HashMap<String, Integer>();
        // "all" expands to image and video. Otherwise the argument is split on '|' and unknown
        // names map to 0, so "image|gif" yields imageCount for image and 0 for gif.
        String[] types = targetType.equals("all") ? (new String[]{"image", "video"}) : targetType.split("\\|");
        for (String type : types) {
            if (type.equals("image")) {
                result.put(type, imageCount);
            } else if (type.equals("video")) {
                result.put(type, videoCount);
            } else {
                result.put(type, 0);
            }
        }
        return result;
    }

    /**
     * Marks the cache initialized and rebuilds entries and buckets from the files on disk,
     * replacing anything indexed before.
     */
    public void init() {
        Logger.debug(tag, "----start cache init");
        long start = System.currentTimeMillis();
        initialized = true;
        newest = null;
        entries = new HashMap<String, CacheNode>();
        resetBuckets();
        scanFiles();
        Logger.debug(tag, "----finish cache init" + (System.currentTimeMillis() - start));
    }

    public void add(MediaInfo media) {
        if (media != null) {
            CacheNode node = new CacheNode(media);
            addEntry(node);
        }
    }

    public void addEntry(MediaCache.CacheNode node) {
        // A uri already present only has its MediaInfo replaced: the node keeps its place in its
        // bucket, and the counts and newest stay unchanged.
        if (entries.containsKey(node.getMedia().uri)) {
            entries.get(node.getMedia().uri).media = node.getMedia();
        } else {
            int index = dayIndex(node.media.uri);

            if (newest == null || newest.compareTo(node) < 0) {
                newest = node;
            }
            entries.put(node.getMedia().uri, node);
            addToBucket(node, index);
            if (node.getMedia().isVideoOrLoop()) {
                videoCount++;
            } else if (node.getMedia().isPhoto()) {
                imageCount++;
            }
        }
    }

    public MediaInfo getMedia(String uri) {
        return entries.containsKey(uri) ? entries.get(uri).media : null;
    }

    /**
     * After a full page, keeps fetching pages while the last item still shares the date-hour key
     * of the first page's last item. It then trims trailing items from a different hour. With
     * count 3 and a next page keyed H, H, K, both H items stay and K is trimmed. A short page
     * means the end of the cache and returns everything without trimming.
     */
    public ArrayList<MediaInfo> fetchWithNeighbors(int count, String lastKey, String filter) {
        ArrayList<MediaInfo> newList = fetchMediaFrom(count, lastKey, false, filter);
        if (newList.size() >= count) {
            String hour = MediaUtils.getDateHourKey(newList.get(newList.size()- 1).uri);
            while (hour.compareTo(MediaUtils.getDateHourKey(newList.get(newList.size()- 1).uri)) == 0) {
                ArrayList<MediaInfo> more = fetchMediaFrom(count, newList.get(newList.size()- 1).uri, false, filter);
                newList.addAll(more);
                if (more.size() < count) {
                    // no more media: return everything fetched so far
                    return newList;
                }
            }
            while (hour.compareTo(MediaUtils.getDateHourKey(newList.get(newList.size()- 1).uri)) != 0){
                newList.remove(newList.size() - 1);
            }
        }
        return newList;
    }

    /**
     * Drops the index and nulls entries and buckets, so init must run again before items are added
     * or looked up.
     */
    public void release() {
        if (this.initialized) {
            this.entries.clear();
            this.newest = null;
            this.entries = null;
            buckets = null;
            this.initialized = false;
        }
    }

    public void resetNewlyAdded() {
        saveNewlyAddedNum(0);
    }

    /**
     * The newly added counter rises for each valid name passed here, whereas files found by init
     * are not counted.
     */
    public void addScannedFile(String writePath) {
        if (MediaFileUtils.isValidFileName(writePath)) {
            MediaInfo media = MediaFileUtils.createMediaItem(writePath);
            add(media);
            incrementNewlyAdded();
        }
    }
}
