/*
 * Queues single download items on a DownloadManager2 and listens to its progress and state events.
 * The constructor attaches both subscribers, and they stay attached until unregister detaches
 * them. enqueueFile builds a paused item for a device uri and passes it to enqueue, which hands it
 * over under a new request id. TaskEventSubscriber removes finished tasks of priority 2 that are
 * still listed.
 */
package com.jaltatia.wearablecamera.core;

import com.jaltatia.wearablecamera.app.WearableCameraApplication;
import com.jaltatia.wearablecamera.core.device.MediaInfo;
import com.jaltatia.wearablecamera.core.device.MediaUtils.InvalidUriException;
import com.jaltatia.wearablecamera.core.download.DownloadManager2;
import com.jaltatia.wearablecamera.core.download.DownloadManager2.DownloadEvent;
import com.jaltatia.wearablecamera.core.download.DownloadManager2.DownloadEventListener;
import com.jaltatia.wearablecamera.core.download.DownloadManager2.DownloadItem;
import com.jaltatia.wearablecamera.core.download.DownloadManager2.DownloadStateEvent;
import com.jaltatia.wearablecamera.core.download.DownloadManager2.DownloadStateListener;
import com.jaltatia.wearablecamera.network.AppUtils;
import com.jaltatia.wearablecamera.network.Logger;

import java.util.ArrayList;

public class DownloadObserver {
  private final static String tag = DownloadObserver.class.getSimpleName();
  /**
   * Static, so the counter is shared by all observers; because it is pre-incremented, the first
   * request id issued is 100001.
   */
  private static int requestId = 100000;
  private DownloadManager2 downloader;
  private ProgressEventSubscriber progressSubscriber;
  private TaskEventSubscriber taskSubscriber;
  private ArrayList<DownloadItem> pendingTasks;
  
  public DownloadObserver(DownloadManager2 downloader) {
    this.downloader = downloader;
    this.pendingTasks = new ArrayList<DownloadItem>();
    this.progressSubscriber = new ProgressEventSubscriber();
    this.taskSubscriber = new TaskEventSubscriber();
    this.downloader.registerListener(progressSubscriber);
    this.downloader.registerStateListener(taskSubscriber);
  }
  
  protected void unregister() {
    this.downloader.unregisterListener(progressSubscriber);
    this.downloader.unregisterStateListener(taskSubscriber);
  }
  
  /**
   * The shared list is cleared first, so each addItems call carries exactly the one item given
   * here; the same list object is reused on every call.
   */
  protected void enqueue(DownloadItem task) {
    pendingTasks.clear();
    pendingTasks.add(task);
    downloader.addItems(++requestId, pendingTasks);
  }
  
  /**
   * An invalid uri is only printed, so nothing is enqueued and the caller gets no signal; a valid
   * one is created paused and targets the app's media directory.
   */
  protected void enqueueFile(String uri) {
    try {
      DownloadItem item =
          DownloadItem.createPaused(
              new MediaInfo(uri), 1,
              AppUtils.getMediaDirPath(WearableCameraApplication.getInstance()),
              0L, 0L);
      enqueue(item);
    } catch (InvalidUriException e) {
      e.printStackTrace();
    }
  }
  
  public class TaskEventSubscriber extends DownloadStateListener {
    @Override
    public void onEventMainThread(DownloadStateEvent event) {
      Logger.info(tag, "==== " + event.task.getRemainingTimeText() + " / " + event.task.getStatus().toString()
          + " / " + event.task.isCompleted() + " / " + event.task.isRemoved());
    
      // the task is done, remove it manually.
      if (event.state == 1 &&
          event.task.getPriority() == 2 &&
          event.task.isCompleted() == true &&
          event.task.isRemoved() == false) {
        // Runs only for state 1 events on completed priority-2 tasks that are not already flagged
        // removed.
        downloader.removeTask(event.task);
      }
    }
  }

  public class ProgressEventSubscriber extends DownloadEventListener {
    @Override
    public void onEventMainThread(DownloadEvent event) {
      // requestId is read when the event arrives, so only the id of the most recent enqueue can
      // match.
      if (event.type == requestId) {
      }
    }
  }
}
