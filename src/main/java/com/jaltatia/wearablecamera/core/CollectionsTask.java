package com.jaltatia.wearablecamera.core;

import com.jaltatia.wearablecamera.core.CommandChannel.ChannelException;
import com.jaltatia.wearablecamera.core.DeviceEvents.CmdEvent;
import com.jaltatia.wearablecamera.core.DeviceEvents.ResultStatus;
import com.jaltatia.wearablecamera.core.DeviceProtocol.InvalidReturnException;
import com.jaltatia.wearablecamera.core.DeviceProtocol.MessageIdMismatchException;
import com.jaltatia.wearablecamera.core.Session.ProfileEvent;
import com.jaltatia.wearablecamera.core.download.DownloadPath;
import com.jaltatia.wearablecamera.network.Logger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * Device collection profiling task.
 */
public class CollectionsTask extends DeviceTask {
  protected final String tag = CollectionsTask.class.getName();
  protected MediaRequestManager manager;

  private volatile List<DownloadPath> collections = new ArrayList<DownloadPath>();
  private int pendingId;

  /**
   * Instantiates a new collection task and associate with MediaManager.
   * 
   * @param manager the media manager
   */
  public CollectionsTask(MediaRequestManager manager) {
    super(manager);
    this.manager = manager;
  }

  /**
   * Apply download collections.
   * 
   * @param result the result
   */
  public synchronized void setCollections(List<DownloadPath> result) {
    collections = result;
  }
  
  /*
   * Stops the task, clears the collections and unregisters from the device.
   */
  @Override
  public void stop() {
    super.stop();
    collections.clear();
    manager.getDevice().postBackground(this);
  }
  
  @Override
  public int getCount() {
    // As a side effect, the collections are replaced with an empty list, and the count is always
    // 0.
    setCollections(new ArrayList<DownloadPath>());
    return 0;
  }
  
  /**
   * Gets the collections.
   *
   * @return the collections
   */
  public synchronized List<DownloadPath> getCollections() {
    return collections;
  }

  /**
   * Refreshes the status and reports availability.
   *
   * @return always true
   */
  @Override
  public boolean isAvailable() {
    // getStatus runs only to refresh the collections. Its result is ignored, so availability is
    // reported even when the fetch failed.
    getStatus();
    return true;
  }
    
  /**
   * Fetches the collections from the device; clears them on failure.
   */
  @Override
  public ResultStatus getStatus() {
    ResultStatus status = new ResultStatus();
    // The status starts as GENERAL and becomes NONE only after listDownloadTasks returns. Any
    // caught failure leaves it GENERAL and empties the collections below, while runtime exceptions
    // propagate.
    status.status = ResultStatus.ErrorType.GENERAL;
    
    try {
      setCollections(manager.listDownloadTasks());
      status.status = ResultStatus.ErrorType.NONE;
    } catch (ChannelException e) {
      e.printStackTrace();
    } catch (JSONException e) {
      e.printStackTrace();
    } catch (MessageIdMismatchException e1) {
      e1.printStackTrace();
    } catch (InvalidReturnException e1) {
      e1.printStackTrace();
    }
    
    if (status.status != ResultStatus.ErrorType.NONE) {
      setCollections(new ArrayList<DownloadPath>());
    }

    return status;
  }
    
  
  /**
   * This method will be executed in ui-thread by EventBus.
   * 
   * @param evt the evt           
   */
  public void onEventMainThread(CmdEvent evt) {
    // Events with any other sequence are ignored.
    if (evt.sequence == pendingId) {
      boolean updated = false;
      // Only command 17814 sets updated. A successful 114 reply only refills the collections and
      // leaves this task registered.
      boolean fatal = false;
      switch (evt.command) {
        case 114:
          if (evt.status == 0) {
            collections.clear();
            collections.addAll(((List<DownloadPath>) evt.data));
          } else if ((evt.status == 16 &&
              (Integer)evt.data == -409)) { //sdcard error
            // An sdcard error clears the collections but sets neither fatal nor updated, so the
            // task stays registered and no ProfileEvent is posted.
            collections.clear();
            Logger.error(tag, "Failed profiling: fetch collections sdcard error!");
          } else {
            collections.clear();
            fatal = true;
            Logger.warn(tag, "Failed profiling: fetch collections");
          }
          break;
        case 17814: { 
          updated = true;
          break;
        }
        default:
          break;
      }
      // fatal takes precedence over updated. The ProfileEvent carries -1 for failure and 0 for
      // success.
      if (fatal) {
        // unregister this task in current device context and report failure.
        manager.getDevice().postBackground(this);
        manager.getDevice().postEventSync(
            new ProfileEvent(263, -1));
      } else if (updated == true) {
        // unregister this task in current device context and report success.
        manager.getDevice().postBackground(this);
        manager.getDevice().postEventSync(new ProfileEvent(263, 0));
      }
    }
  }
}
