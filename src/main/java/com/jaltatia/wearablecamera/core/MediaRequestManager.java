package com.jaltatia.wearablecamera.core;

import com.jaltatia.wearablecamera.app.WearableCameraApplication;
import com.jaltatia.wearablecamera.core.CommandChannel.ChannelException;
import com.jaltatia.wearablecamera.core.DeviceProtocol.InvalidReturnException;
import com.jaltatia.wearablecamera.core.DeviceProtocol.MessageIdMismatchException;
import com.jaltatia.wearablecamera.core.DownloadManager.DownloadListener;
import com.jaltatia.wearablecamera.core.device.GroupLockResult;
import com.jaltatia.wearablecamera.core.device.GroupOperationResult;
import com.jaltatia.wearablecamera.core.device.MediaInfo;
import com.jaltatia.wearablecamera.core.device.MediaUtils;
import com.jaltatia.wearablecamera.core.device.MediaUtils.InvalidUriException;
import com.jaltatia.wearablecamera.core.download.DownloadPath;
import com.jaltatia.wearablecamera.core.download.DownloadManager2;
import com.jaltatia.wearablecamera.core.download.DownloadManager2.DownloadManagerProxy;
import com.jaltatia.wearablecamera.core.download.DownloadManager2.DownloadStateEvent;
import com.jaltatia.wearablecamera.core.download.DownloadManager2.DownloadStateListener;
import com.jaltatia.wearablecamera.core.download.DownloadRecord;
import com.jaltatia.wearablecamera.core.download.MediaStore;
import com.jaltatia.wearablecamera.core.download.DownloadTaskTracker;
import com.jaltatia.wearablecamera.core.download.ThumbnailLoader;
import com.jaltatia.wearablecamera.core.media.LocalDataService;
import com.jaltatia.wearablecamera.network.Logger;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Manager for device as media provider.
 */
public abstract class MediaRequestManager extends DeviceAdapter {
  protected static final String tag = MediaRequestManager.class.getSimpleName();
  protected ThumbnailLoader cache;
  protected DownloadTaskTracker loader;
  protected DownloadManager downloadManager;
  protected DownloadManager2 downloader;
  protected DownloadObserver downloadObserver;
  protected DownloadPath downloadConfig;
  protected MediaStore downloadStore;

  public MediaRequestManager(Session context) {
    super(context);
    // These abstract hooks run during construction, before subclass field initializers and
    // constructor bodies, so they must not rely on subclass state.
    cache = createCache();
    loader = createLoader();
    downloader = createDownloader();
    // createObserver and registerListener both need downloader, so createDownloader must run
    // first. mediaListener is already set, because field initializers run right after
    // super(context).
    downloadObserver = createObserver();
    downloadConfig = DownloadPath.empty();
    downloadStore = new MediaStore(context);
    downloadManager = new DownloadManager(this);
    
    registerListener();
  }

  private DownloadObserver createObserver() {
    return downloader == null ? null : new DownloadObserver(downloader);
  }

  private mediaListener mediaListener = new mediaListener();

  private class mediaListener extends DownloadStateListener {
    @Override
    public void onEventMainThread(DownloadStateEvent event) {
      // This reacts to any finished task not removed, reported with state 1, whatever its kind. Only
      // file names, not paths, are handed on.
      if (event.state == 1 &&
          event.task.isCompleted() == true &&
          event.task.isRemoved() == false) {
        // hand the names of the downloaded files to the local storage module
        ArrayList<String> files = new ArrayList<String>();
        for (File file : event.task.getFiles()) {
          files.add(file.getName());
        }
        // The cast expects the storage module of the secondary context to be a LocalDataService.
        // Any other type throws ClassCastException on the main thread.
        LocalDataService local =
            (LocalDataService) WearableCameraApplication.getInstance().getSecondaryDevContext()
                .getStorageModule();
        local.deleteFiles(files);
      }
    }
  }
  

  /**
   * Registers the download state listener on the downloader.
   */
  private void registerListener() {
    if (downloader != null) {
      downloader.registerStateListener(mediaListener);
    }
  }
  
  /**
   * Creates the collection view task.
   *
   * @return the collections profile task
   */
  protected abstract CollectionsTask createCollectionLoader();

  protected abstract ThumbnailLoader createCache();

  protected abstract DownloadTaskTracker createLoader();

  protected abstract DownloadManager2 createDownloader();

  public abstract Executor getDownloadExecutor();

  public abstract Executor getCallbackExecutor();

  /**
   * Gets the current collections task, if any.
   */
  public CollectionsTask getProfile() {
    // task normally comes from createTask, that is, createCollectionLoader. A task of any other
    // type throws ClassCastException here.
    return task == null ? null : (CollectionsTask) task;
  }

  /**
   * Lists the download configurations of the device.
   *
   * @return the download configurations
   */
  protected List<DownloadPath> listDownloadTasks() throws ChannelException, InvalidReturnException, MessageIdMismatchException, JSONException {
    return this.protocol.listDownloads(
        getDevice().getCurrentChannel(),
        getDevice().getSession());
  }
  
  public ThumbnailLoader getCache() {
    return this.cache;
  }
  
  public DownloadTaskTracker getLoader() {
    return this.loader;
  }
  
  @Override
  protected DeviceTask createTask() {
    return createCollectionLoader();
  }

  /**
   * Fetches the download configurations.
   *
   * @param sequence the id of task
   * @return the id of task
   */
  public synchronized int fetchCollections(final int sequence) {
    // CollectionsTask handles command 114 events and reads their data as List<DownloadPath> when
    // the status is 0.
    Session.DeviceTask task = new Session.DeviceTask(getDevice(), 114, sequence) {
      @Override
      public void execute(CommandChannel channel, Session2 context) throws ChannelException,
          InvalidReturnException, MessageIdMismatchException, JSONException {
        reply(0, listDownloadTasks());
      }
    };
    postEvent(task);
    return sequence;
  }

  /**
   * Fetch media by path.
   *
   * @param path the path
   * @return the sequence id
   */
  public int fetchMediaByUri(final String path) {
    // nextSeq() serves as the sequence id.
    return fetchMediaInfoByUri(path, nextSeq());
  }
  
  public synchronized int fetchMediaInfoByUri(final String path, final int sequence) {
    Session.DeviceTask task = new Session.DeviceTask(getDevice(), 43, sequence) {
      @Override
      public void execute(CommandChannel channel, Session2 context) throws ChannelException,
          InvalidReturnException, MessageIdMismatchException, JSONException {
        reply(0, protocol.getProperty(channel, context, path));
      }
    };
    postEvent(task);
    return sequence;
  }
  
  
  /**
   * Fetch media information.
   * {@see MediaRequestManager#fetchMedia(MediaInfo, boolean, int, int).}
   * 
   * @param item
   * @param verbose
   * @param timeout
   * @return the sequence id
   */
  public int fetchMediaInfo(MediaInfo item, boolean verbose, int timeout) {
    return fetchMedia(item, verbose, timeout, nextSeq());
  }

  /**
   * Fetches media information for item download.
   *
   * @param item the item
   * @param verbose     
   * @param timeout
   * @param sequence the sequence
   * @return the sequence id
   */
  public synchronized int fetchMedia(final MediaInfo item, final boolean verbose, final int timeout, int sequence) {
    Session.DeviceTask task = new Session.DeviceTask(getDevice(), 44, sequence) {
      @Override
      public void execute(CommandChannel channel, Session2 context) throws InvalidUriException,
          ChannelException, InvalidReturnException, MessageIdMismatchException, JSONException {
        reply(0, protocol.updateMediaItem(channel, context, item, verbose, timeout));
      }
    };
    postEvent(task);
    return sequence;
  } 
    
  /**
   * Fetch meta data for given uri.
   *
   * @param filepath the filepath
   * @param sequence the sequence
   * @return the int
   */
  public synchronized int fetchMediaFile(final String filepath, int sequence) {
    Session.DeviceTask task = new Session.DeviceTask(getDevice(), 45, sequence) {
      @Override
      public void execute(CommandChannel channel, Session2 context) throws ChannelException,
          InvalidReturnException, MessageIdMismatchException, JSONException {
        // downloadConfig is read from the field when the task runs, not when it is queued, so a
        // later setDownloadConfig also applies to tasks still waiting.
        reply(0, protocol.getFileInfo(channel, context, filepath, downloadConfig));
      }
    }; 
    postEvent(task);
    return sequence;
  }
  
  
  /**
   * Apply download config to downloader.
   * 
   * @param result DownloadPath
   */
  public void setDownloadConfig(DownloadPath result) {
    // This setter never leaves downloadConfig null; a null argument becomes
    // DownloadPath.empty().
    if (result != null) {
      this.downloadConfig = result;
    } else {
      this.downloadConfig = DownloadPath.empty(); // reset download settings
    }
  }
  
  
  /**
   * Search meta data for given uri.
   * 
   * @param shoot the shoot
   * @param sequence the sequence
   * @return the int
   */
  public synchronized int fetchMediaRange(final String shoot, final String type, final boolean verbose,
      final int limit, final int start, int sequence) {
    // Page sizes above 30 are rejected, but zero and negative limits pass this check.
    // fetchAllMediaRange and fetchMediaRangeLimited use the same cap, and fetchAllMedia pages by
    // exactly 30.
    if (limit > 30) {
      throw new IllegalArgumentException();
    }
    Session.DeviceTask task = new Session.DeviceTask(getDevice(), 21, sequence) {
      @Override
      public void execute(CommandChannel channel, Session2 context) throws ChannelException,
          InvalidReturnException, MessageIdMismatchException, JSONException {
        reply(0, protocol.searchMedia(channel, context, shoot, type, downloadConfig, verbose, limit, start));
      }
    };
    postEvent(task);
    return sequence;
  }
  
  /**
   * Search all meta data for given uri.
   * 
   * @param shoot the shoot
   * @param sequence the sequence
   * @return the int
   */
  public synchronized int fetchAllMediaRange(final String shoot, final String type, final boolean verbose,
      final int limit, final int start, int sequence) {
    if (limit > 30) {
      throw new IllegalArgumentException();
    }
    Session.DeviceTask task = new Session.DeviceTask(getDevice(), 21, sequence) {
      @Override
      public void execute(CommandChannel channel, Session2 context) throws ChannelException,
          InvalidReturnException, MessageIdMismatchException, JSONException {
        ArrayList<MediaInfo> results = protocol.searchMedia(channel, context, shoot, type, downloadConfig, verbose, limit, start);
        
        // follow next result if not complete.
        if (results.size() >= limit) {
          // A reply of at least limit items may not be complete, so more pages are requested. Each
          // one starts from the uri of the current last item.
          String lastKey = MediaUtils.getDateHourKey(results.get(results.size() - 1).uri);
          ArrayList<MediaInfo> delta;
          do {
            // lastKey is taken from the last item of the first page and never updated. Once the
            // newest tail ends under a different date-hour key, entries are trimmed from the end
            // until the last one matches lastKey again, and paging stops. For example, with limit
            // 30, a follow-up page ending under a new key is cut back to the first page's key.
            if (lastKey.compareTo(MediaUtils.getDateHourKey(results.get(results.size() - 1).uri)) != 0) {
              while (lastKey.compareTo(MediaUtils.getDateHourKey(results.get(results.size() - 1).uri)) != 0) {
                // remove trailing results with another key.
                results.remove(results.size() - 1);
              }
              break;
            }
            // move next ...
            String url = results.get(results.size() - 1).uri;
            // The follow-up search passes the last uri in place of shoot and keeps the original
            // start. A page shorter than limit ends the loop.
            delta = protocol.searchMedia(channel, context, url, type, downloadConfig, verbose, limit, start);
            results.addAll(delta);
            // less than a page, done.
          } while (delta.size() >= limit);

          reply(0, results);
        } else {
          reply(0, results);
        }
      }
    };

    postEvent(task);
    return sequence;
  }
  
  /**
   * Fetch file counts for the given path.
   *
   * @param path the source dir
   * @param limit the limit
   * @param sequence the sequence
   * @return the int
   */
  public synchronized int fetchMediaPage(final String path, final int limit, final int sequence) {
    Session.DeviceTask task = new Session.DeviceTask(getDevice(), 69, sequence) {
      @Override
      public void execute(CommandChannel channel, Session2 context) throws ChannelException,
          InvalidReturnException, MessageIdMismatchException, JSONException {
        reply(0, protocol.getFileCounts(channel, context, path, downloadConfig, limit));
      }
    };
    postEvent(task);
    return sequence;
  }
  
  /**
   * Enqueue a download/stream task(operation), using given {@link DownloadRecord}.
   * 
   * @param record the record
   * @return the int
   */
  public int enqueueStream(DownloadRecord record) {
    return loadFromStream(record);
  }

  /**
   * Download content from given uri. 
   * 
   * @param record the record
   * @return the input stream
   */
  public abstract InputStream openStream(String path, DownloadRecord record);

  /**
   * Sets the lock state of the given items on the device.
   * 
   * @param lock the lock state
   * @param verbose true to enable details of result.
   * @param result Map<String uri, MediaInfo info>
   * @param sequence the sequence
   * @return the sequence.
   */
  public synchronized int lockMedia(final String lock, final boolean verbose,
      final HashMap<String, MediaInfo> result, int sequence) {
    Session.DeviceTask task = new Session.DeviceTask(getDevice(), 81, sequence) {
      @Override
      public void execute(CommandChannel channel, Session2 context) throws ChannelException,
          InvalidReturnException, MessageIdMismatchException, JSONException {
        GroupLockResult mediaLock = new GroupLockResult();
        mediaLock.verbose = verbose;
        mediaLock.type = lock;
        mediaLock.success = "all";
        applyLockStateTo(lock, mediaLock, result, verbose, channel, context);
        replyResult(mediaLock);
      }
    };
    postEvent(task);
    return sequence;
  }
  
  /**
   * Sets the given items to the lock state.
   * 
   * @param lockState the lock state
   * @param result the map of &lt uri, item &gt
   * @param verbose true to enable details log.
   * @param channel the channel
   * @param context the context
   * @throws ChannelException the channel exception
   * @throws DeviceProtocol.InvalidReturnException the invalid return exception
   * @throws MessageIdMismatchException the message id mismatch exception
   * @throws JSONException the jSON exception
   */
  private void applyLockStateTo(String lockState, GroupLockResult mediaLock,
      HashMap<String, MediaInfo> result, boolean verbose, CommandChannel channel, Session2 context)
      throws ChannelException, InvalidReturnException, MessageIdMismatchException, JSONException {
    applyLockState(lockState, mediaLock, result, result, verbose, channel, context);
  }
  
  /**
   * Group request key sets.
   * 
   * @param result the map of results to fetch.
   * @return the grouped keys.
   */
  private ArrayList<ArrayList<String>> groupKeys(HashMap<String, MediaInfo> result) {
    ArrayList<ArrayList<String>> initialKeys = new ArrayList<ArrayList<String>>();
    ArrayList<String> update = new ArrayList<String>();
    for (Map.Entry<String, MediaInfo> arrays : result.entrySet()) {
      String uri = arrays.getKey();
      // shortcut: burst request must handle individually.
      if (MediaUtils.isBurst(uri, false)) {
        ArrayList<String> burst = new ArrayList<String>(1);
        burst.add(uri);
        initialKeys.add(burst);
      } else {
        // split into chunks of 20 keys.
        if (update.size() >= 20) {
          initialKeys.add(update);
          update = new ArrayList<String>();
        }

        update.add(uri);
      }
    }
    if (update.size() > 0) {
      initialKeys.add(update);
    }
    return initialKeys;
  }
  
  /**
   * lock/unlock media request.
   * 
   * @param lockState of target media
   * @param mediaLock result caches
   * @param result the map of &lt uri, item &gt
   * @param resulted original item
   * @param verbose true to enable details
   * @param channel the channel
   * @param context the context
   * @throws ChannelException the channel exception
   * @throws DeviceProtocol.InvalidReturnException the invalid return exception
   * @throws MessageIdMismatchException the message id mismatch exception
   * @throws JSONException the jSON exception
   */
  protected void applyLockState(String lockState, GroupLockResult mediaLock,
      HashMap<String, MediaInfo> result, HashMap<String, MediaInfo> resulted, boolean verbose, CommandChannel channel,
      Session2 context) throws ChannelException, InvalidReturnException,
      MessageIdMismatchException, JSONException {
    // Keys are copied into groups before any request is sent. That way, removing failed uris from
    // resulted below cannot disturb this iteration, even when resulted is the same map as result,
    // as it is for both callers here.
    ArrayList<ArrayList<String>> initialKeys = groupKeys(result);

    for (ArrayList<String> update : initialKeys) {
      GroupLockResult delta =
          protocol.fetchMediaList(channel, context, lockState, update, downloadConfig, 15000);

      for (GroupLockResult.LockResult lock : delta.lockResults.values()) {
        // Results from all groups are merged by oriUri, and a later entry with the same oriUri
        // replaces the earlier one.
        mediaLock.lockResults.put(lock.oriUri, lock);
      }

      // if not fully completed, remove failed items from the result list.
      if (delta.count() > 0) {
        mediaLock.success = "partial";
        // The fail list is read only when verbose, so without verbose, failed uris stay in
        // resulted.
        if (verbose) {
          if (mediaLock.failList == null) {
            mediaLock.failList = new JSONArray();
          }
          for (int i = 0; i < delta.failList.length(); i++) {
            JSONObject jsonObject = delta.failList.getJSONObject(i);
            mediaLock.failList.put(jsonObject);
            String uno = jsonObject.getString("uri");
            resulted.remove(uno);
          }
        }
      }
    }

    // update the lock status of every requested item.
    if (result.size() > 0) {
      for (Map.Entry<String, MediaInfo> arrays : result.entrySet()) {
        MediaInfo item = arrays.getValue();
          item.locked = "lock".equals(lockState) ? true : false;
      }
    }
  }
  
  /**
   * Unlock media async.
   * 
   * @param verbose if true, list error map
   * @param result Map<String uri, Item> ...
   * @param sequence the sequence
   * @return the sequence number 
   */
  public synchronized int unlockMediaBatch(final boolean verbose, final HashMap<String, MediaInfo> result,
      int sequence) {
    Session.DeviceTask task = new Session.DeviceTask(getDevice(), 118, sequence) {
      @Override
      public void execute(CommandChannel channel, Session2 context) throws ChannelException,
          InvalidReturnException, MessageIdMismatchException, JSONException {
        GroupOperationResult unlockResult = new GroupOperationResult();
        unlockResult.verbose = verbose;
        unlockResult.type = "unlock";
        unlockResult.success = "all";
        fetchMediaBatches(result, verbose, sequence, unlockResult, channel, context, true);
        replyResult(unlockResult);
      }
    };

    postEvent(task);
    return sequence;
  }
  
  /**
   * Unlock media.
   * {@see MediaRequestManager#unlockMediaBatch(boolean, HashMap, int)}.
   * 
   * @param item cached MediaInfo
   * @param items the items to unlock
   * @param verbose if true, list error map
   * @param limit passed on to the burst group request
   * @param sequence the sequence
   * @return the sequence number 
   */
  public synchronized int unlockMedia(final MediaInfo item,
      final ArrayList<MediaInfo> items, final boolean verbose, final int limit, int sequence) {
    Session.DeviceTask task = new Session.DeviceTask(getDevice(), 118, sequence) {
      @Override
      public void execute(CommandChannel channel, Session2 context) throws ChannelException,
          InvalidReturnException, MessageIdMismatchException, JSONException {
        GroupLockResult mediaLock = new GroupLockResult();
        mediaLock.verbose = verbose;
        mediaLock.type = "unlock";
        mediaLock.success = "all";
        HashMap<String, MediaInfo> result = new HashMap<String, MediaInfo>();
        for (MediaInfo arrays : items) {
          result.put(arrays.uri, arrays);
        }
        applyLockState("unlock", mediaLock, result, result, verbose, channel, context);
        // fetchBurstGroup works from the original items list, so uris that applyLockState removed
        // from result are still sent. limit reaches createDownloadTask in the position
        // fetchBurstGroup names sequence.
        fetchBurstGroup(channel, context, item, items, verbose, limit);
        replyResult(mediaLock);
      }
    };

    postEvent(task);
    return sequence;
  }
  
  /**
   * common download burst loop.
   * 
   * @param item the item
   * @param items the items
   * @param verbose the verbose
   * @param sequence the sequence
   * @param context
   * @param channel ...
   * @return the result
   * @throws ChannelException
   * @throws MessageIdMismatchException
   * @throws InvalidReturnException
   * @throws JSONException
   */
  private GroupOperationResult fetchBurstGroup(CommandChannel channel, Session2 context, MediaInfo item,
      ArrayList<MediaInfo> items, boolean verbose, int sequence) throws ChannelException,
      InvalidReturnException, MessageIdMismatchException, JSONException {
    ArrayList<String> updates = new ArrayList<String>(items.size());
    for (MediaInfo x : items) {
      updates.add(x.uri);
    }
    GroupOperationResult unlock =
        protocol.createDownloadTask(channel, context, updates, downloadConfig, verbose, sequence,
            false);
    // The difference between the uris sent and the reply's count() is subtracted from the burst
    // item's count. For example, 5 uris with count() 2 lower item.count by 3. A count of 2 would
    // go to -1 and is clamped to 0.
    int delta = items.size() - unlock.count();
    item.count -= delta;
    if (item.count < 0) {
      Logger.warn(tag, "Burst media count error");
      item.count = 0;
    }
    
    return unlock;
  }
  
  /**
   * Runs the batch request for the given items.
   *
   * @param result Map<String uri, Item> ...
   * @param verbose if true, list error map
   * @param sequence the sequence
   * @return the sequence id
   */
  public synchronized int fetchMediaBatch(final HashMap<String, MediaInfo> result,
      final boolean verbose, int sequence) {
    Session.DeviceTask task = new Session.DeviceTask(getDevice(), 42, sequence) {
      @Override
      public void execute(CommandChannel channel, Session2 context) throws ChannelException,
          InvalidReturnException, MessageIdMismatchException, JSONException {
        GroupOperationResult delta = new GroupOperationResult();
        delta.verbose = verbose;
        delta.success = "all";
        fetchMediaBatches(result, verbose, sequence, delta, channel, context, false);
        replyResult(delta);
      }
    };

    postEvent(task);
    return sequence;
  }
  
  /**
   * common download loop.
   * {@see MediaRequestManager#fetchMediaBatch(HashMap, boolean, int)}.
   * 
   * @param result Map<String uri, Item> ...
   * @param verbose if true, list error map
   * @param sequence the sequence id
   * @param context
   * @param channel ...
   * @param unlock true if unlock
   * @throws ChannelException
   * @throws MessageIdMismatchException
   * @throws InvalidReturnException
   * @throws JSONException
   */
  protected void fetchMediaBatches(HashMap<String, MediaInfo> result, boolean verbose, int sequence,
      GroupOperationResult delta, CommandChannel channel, Session2 context, boolean unlock)
      throws ChannelException, InvalidReturnException, MessageIdMismatchException, JSONException {
    ArrayList<ArrayList<String>> initialKeys = groupKeys(result);
    for (ArrayList<String> updates : initialKeys) {
      GroupOperationResult dworks =
          protocol.createDownloadTask(channel, context, updates, downloadConfig, verbose, 15000,
              unlock);

      // A nonzero count() marks the whole operation "partial", and no later group sets it back to
      // "all".
      if (dworks.count() > 0) {
        delta.success = "partial";
        // Only with verbose is the fail list read and the caller's result map changed in place.
        // Without verbose, every uri stays in result, failed or not.
        if (verbose) {
          if (delta.failList == null) {
            delta.failList = new JSONArray();
          }
          for (int i = 0; i < dworks.failList.length(); i++) {
            JSONObject jsonObject = dworks.failList.getJSONObject(i);
            delta.failList.put(jsonObject);
            // keep items that do not exist on the device.
            if (!"EC_NOT_EXISTED".equals(jsonObject.optString("reason"))) {
              String uno = jsonObject.getString("uri");
              result.remove(uno);
            }
          }
        }
      }
    }
  }

  /**
   * Fetch media file statistics, including the total photo count.
   *
   * @param sequence the sequence
   * @return the sequence id
   */
  public int fetchStatistics(int sequence) {
    Session.DeviceTask task = new Session.DeviceTask(getDevice(), 119, sequence) {
      @Override
      public void execute(CommandChannel channel, Session2 context) throws ChannelException,
          InvalidReturnException, MessageIdMismatchException, JSONException {
        HashMap data = protocol.getCounters(channel, context);
        // total_photos from the file-count reply is put into the counters map and replaces any
        // total_photos entry that getCounters returned.
        data.put("total_photos", protocol.getFileCounts(channel, context, "total_photos", downloadConfig, 15000).get("total_photos"));
        reply(0, data);
      }
    };
    postEvent(task);
    return sequence;
  }

  /**
   * Fetches file information for the given path with the given download config.
   *
   * @param path the path
   * @param sequence the sequence
   * @param option passed on to the request
   * @param config the download config
   * @return the sequence number
   */
  public int fetchFileInfo(final String path, int sequence, final int option, final DownloadPath config) {
    Session.DeviceTask task = new Session.DeviceTask(getDevice(), 86, sequence) {
      @Override
      public void execute(CommandChannel channel, Session2 context) throws ChannelException,
          InvalidReturnException, MessageIdMismatchException, JSONException {
        reply(0, protocol.createDownloader(channel, context, path, option, config));
      }
    };
    postEvent(task);
    return sequence;
  }
  
  /**
   * Fetch media range with the default sequence.
   *
   * @param uri the path
   * @param limit the limit
   * @param timeout passed on to the request
   * @return the sequence id
   */
  public synchronized int fetchMediaWithDefaults(final String uri, int limit, int timeout) {
    return fetchMediaRangeLimited(uri, limit, timeout, nextSeq());
  }
  
  /**
   * Fetch all media, page by page.
   * 
   * @param path the path
   * @param seed passed on to the request
   * @param sequence the sequence
   * @return the sequence id
   */
  public synchronized int fetchAllMedia(final String path, final int seed, int sequence) {
    Session.DeviceTask task = new Session.DeviceTask(getDevice(), 70, sequence) {
      @Override
      public void execute(CommandChannel channel, Session2 context) throws InvalidUriException, ChannelException,
          InvalidReturnException, MessageIdMismatchException, JSONException {
        String url = path;
        ArrayList<MediaInfo> all = new ArrayList<MediaInfo>();
        do {
          // progressive retrieve.
          ArrayList<MediaInfo> batch =
              protocol.listMedia(channel, context, url, downloadConfig, 30, seed);
          all.addAll(batch);
          // A page shorter than 30 is the last one. Each next request starts from the uri of the
          // previous page's last item. For example, replies of 30, 30 and 15 items mean three
          // requests and 75 entries.
          if (batch.size() < 30) {
            break; // last batch, break up
          } else {
            int index = batch.size() - 1;
            url = batch.get(index).uri;
          }
        } while (true);
        
        reply(0, all);
      }
    };
    postEvent(task);
    return sequence;
  }
  
  /**
   * Fetch a limited media range.
   *
   * @param uri the path
   * @param limit the limit
   * @param timeout passed on to the request
   * @param sequence the sequence
   * @return the sequence id
   */
  public synchronized int fetchMediaRangeLimited(final String uri, int limit, final int timeout, int sequence) {
    if (limit > 30) {
      throw new IllegalArgumentException();
    }
    Session.DeviceTask task = new Session.DeviceTask(getDevice(), 70, sequence) {
      @Override
      public void execute(CommandChannel channel, Session2 context) throws InvalidUriException, ChannelException,
          InvalidReturnException, MessageIdMismatchException, JSONException {
        ArrayList<MediaInfo> result =
            protocol.listMedia(channel, context, uri, downloadConfig, limit, timeout);
        reply(0, result);
      }
    };
    postEvent(task);
    return sequence;
  }
  
  /**
   * Starts a download task for the given record.
   *
   * @param record For basic parameter setup
   * @param listener the download listener
   * @return true if started
   */
  protected abstract boolean onStreamResult(DownloadRecord record, final DownloadListener listener);

  /**
   * Load data using the download manager.
   *
   * @param parameter Extended parameter
   * @return the request id (task id), or -1 without download manager
   */
  protected int loadFromStream(DownloadRecord parameter) {
    return downloadManager == null ? -1 : downloadManager.startDownload(parameter);
  }

  /**
   * Enqueues a download of the given file through the download observer.
   *
   * @param uri the uri
   */
  public void enqueueFileDownload(String uri) {
    // Without a downloader there is no observer, so the request is dropped without notice.
    if (downloadObserver != null) {
      downloadObserver.enqueueFile(uri);
    }
  }
    
  /**
   * Clearup all resources.
   */
  @Override
  public synchronized void stopTask() {
    // super.stopTask runs first. Each resource is null-checked because the create hooks may return
    // null, and downloadObserver is null whenever downloader is.
    super.stopTask();
    
    if (cache != null) {
      cache.release();
    }
    if (downloadStore != null) {
      downloadStore.destroy();
    }
    if (downloader != null) {
      downloader.destroy();
    }
    if (downloadObserver != null) {
      downloadObserver.unregister();
    }
  }
  
  /**
   * Frees all resources; called by Session.destroy.
   */
  public void release() {
    stopTask();
  }

  /**
   * Registers the downloader bus.
   */
  public void startDownloads() {
      if (downloader != null) {
          downloader.registerBus();
      }
  }
  
  /**
   * Unregisters the downloader bus.
   */
  public void stopDownloads() {
      if (downloader != null) {
        downloader.unregisterBus();
      }
  }
  /**
   * Gets the instance of internal downloader handler proxy.
   *
   * @return Internal proxy
   */
  public DownloadManagerProxy getEventHelper() {
    // A new proxy is built on every call, and it wraps downloader as it is, even when it is null.
    return new DownloadManagerProxy(downloader);
  }


  /**
   * Gets the download store.
   *
   * @return the download store
   */
  public MediaStore getDownloadStore() {
    return downloadStore;
  }

  /**
   * Gets the url of the given media item.
   */
  public abstract String getMediaUrl(MediaInfo extent);
  
  
  /**
   * Resolves a path for the given directory and name.
   *
   * @return resolved path, if any.
   */
  public abstract String resolvePath(File propertyDir,String wanted);
}
