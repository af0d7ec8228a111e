/*
 * Serializes all device requests onto one handler thread and reports their progress through the
 * greenrobot EventBus. postRequest, postStatus, postResult and postCancel each wrap their argument
 * in a message with code 0, 1, 2 or 3, and EventHandler dispatches on that code. Repository and
 * saved-network requests run inline and finish at once. Scan, onboard, discover and load requests
 * are recorded in requests by id and run as tasks on the TaskExecutor pool; the status builders
 * and results posted for them are handled as messages 1 and 2. Each changed request is announced
 * as an OperationEvent, and repository changes also post a fresh DeviceList snapshot.
 */
package com.jaltatia.wearablecamera.device;

import android.net.wifi.ScanResult;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.jaltatia.wearablecamera.core.Session;
import com.jaltatia.wearablecamera.core.device.DevInfo;
import com.jaltatia.wearablecamera.network.Logger;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import de.greenrobot.event.EventBus;

public class DeviceEventBus {
    /**
     * Holds pending task-run requests by id. It is read and written only on the handler thread, so
     * the plain map needs no locking; inline requests never enter it.
     */
    private LinkedHashMap<Long, DevRequest> requests;
    private DeviceManager manager;
    private EventHandler handler;
    private HandlerThread handlerThread;
    private TaskExecutor executor;

    /**
     * Posted on the default EventBus whenever a request's status or result changes. Subscribers
     * look at the request's type, id and status.
     */
    public static class OperationEvent {
        public DevRequest request;

        @Override
        public String toString() {
            return "RequestChangedEvent [req=" + this.request + "]";
        }
    }

    public DeviceEventBus(DeviceManager manager) {
        this.requests = new LinkedHashMap<Long, DevRequest>();
        // Long tasks run on this pool, so the handler thread stays free for cancels and inline
        // requests.
        this.executor = new TaskExecutor();
        this.manager = manager;

        this.handlerThread = new HandlerThread("DevHandler");
        this.handlerThread.start();
        this.handler = new EventHandler(this.handlerThread.getLooper());
    }

    /**
     * The pool is stopped before the looper quits. Quitting discards messages still queued, so
     * results of tasks in flight are not handled.
     */
    public void shutdown() {
        this.executor.shutdown();
        this.handlerThread.quit();
    }

    public void postRequest(DevRequest request) {
        // obtainMessage reuses a pooled Message, and sendToTarget queues it on the DevHandler
        // thread, so the caller never runs handler code itself.
        Message msg = this.handler.obtainMessage(0);
        msg.obj = request;
        msg.sendToTarget();
    }

    public void postCancel(Long reqId) {
        Message msg = this.handler.obtainMessage(3);
        msg.obj = reqId;
        msg.sendToTarget();
    }

    public void postResult(Object message) {
        Message msg = this.handler.obtainMessage(2);
        msg.obj = message;
        msg.sendToTarget();
    }

    public void postStatus(Object message) {
        Message msg = this.handler.obtainMessage(1);
        msg.obj = message;
        msg.sendToTarget();
    }

    /**
     * Runs on the DevHandler looper, so every method below executes on that one thread in message
     * order.
     */
    private final class EventHandler extends Handler {
        private final String TAG = EventHandler.class.getSimpleName();

        public EventHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            int type = msg.what;
            // These codes must match the post methods: 0 is a new request, 1 a status Builder, 2 a
            // task result and 3 a cancel.
            if (0 == type) {
                dispatchRequest((DevRequest) msg.obj);
            } else if (1 == type) {
                dispatchBuilder((RequestTask.Builder) msg.obj);
            } else if (2 == type) {
                dispatchResult((RequestTask.TaskResult<?>) msg.obj);
            } else if (3 == type) {
                handleCancel((Long) msg.obj);
            } else {
                Logger.warn(TAG, "Not deal with msg " + msg);
            }
        }

        private void handleCancel(Long reqId) {
            Logger.debug(TAG, "handleCancel id = " + reqId);
            // Only requests still in the map can be canceled. cancel only marks the request; the
            // task and its sync method decide whether to honour the mark, as ScanTask and syncScan
            // do.
            if (DeviceEventBus.this.requests.containsKey(reqId)) {
                DeviceEventBus.this.requests.get(reqId).cancel();
            }
        }

        private void handleScan(DevRequest request) {
            Logger.debug(TAG, "handleScan");
            // The request is registered before execute, so a cancel queued after it will find it.
            DeviceEventBus.this.requests.put(request.getRequestId(), request);
            ScanTask task = new ScanTask(request, DeviceEventBus.this.manager.getSsidUtils());
            DeviceEventBus.this.executor.execute(task);
        }

        private void handleOnboard(DevRequest request) {
            Logger.debug(TAG, "handleOnboard");
            DeviceEventBus.this.requests.put(request.getRequestId(), request);
            // Onboarding chains Wi-Fi connect, discovery and load, so it needs all three
            // collaborators.
            OnboardTask task = new OnboardTask(request,
                    DeviceEventBus.this.manager.getSsidUtils(),
                    DeviceEventBus.this.manager.getDiscoverer(),
                    DeviceEventBus.this.manager.getLoader());
            DeviceEventBus.this.executor.execute(task);
        }

        private void handleSaveWifi(DevRequest request) {
            // Saving a network needs no task and finishes at once, so the request is not recorded
            // in requests.
            DeviceEventBus.this.manager.getSsidUtils().saveNetwork(request.ssid, request.password);
            finishRequest(request);
        }

        private void handleDiscover(DevRequest request) {
            Logger.debug(TAG, "handleDiscover");
            DeviceEventBus.this.requests.put(request.getRequestId(), request);
            WearableDiscoverTask task = new WearableDiscoverTask(request,
                    DeviceEventBus.this.manager.getDiscoverer());
            DeviceEventBus.this.executor.execute(task);
        }

        private void handleQuery(DevRequest request) {
            // The query runs synchronously on the handler thread, and its rows become the request
            // result before finishing.
            request.setResult(DeviceEventBus.this.manager.getRepository()
                    .query2(request.providerArgs.uri, request.providerArgs.projection,
                            request.providerArgs.selection, request.providerArgs.selectionArgs,
                            request.providerArgs.sortOrder));
            finishRequest(request);
        }

        private void handleSave(DevRequest request) {
            // A DevInfo takes precedence over raw provider values. With neither, nothing is
            // written, but the device list and the finish event are still posted.
            if (request.devInfo != null) {
                DeviceEventBus.this.manager.getRepository().save(request.devInfo);
            } else if (request.providerArgs != null) {
                DeviceEventBus.this.manager.getRepository()
                        .insert2(request.providerArgs.uri, request.providerArgs.values);
            }
            notifyDeviceList();
            finishRequest(request);
        }

        private void handleUpdate(DevRequest request) {
            if (request.devInfo != null) {
                DeviceEventBus.this.manager.getRepository().update2(request.devInfo);
            } else if (request.providerArgs != null) {
                DeviceEventBus.this.manager.getRepository()
                        .update3(request.providerArgs.uri, request.providerArgs.values,
                                request.providerArgs.selection, request.providerArgs.selectionArgs);
            }
            notifyDeviceList();
            finishRequest(request);
        }

        private void handleLoad(DevRequest request) {
            Logger.debug(TAG, "handleLoad");
            DeviceEventBus.this.requests.put(request.getRequestId(), request);
            LoadTask task = new LoadTask(request, DeviceEventBus.this.manager.getLoader());
            DeviceEventBus.this.executor.execute(task);
        }

        private void handleRemove(DevRequest request) {
            DeviceEventBus.this.manager.getRepository().remove(request.devInfo);
            notifyDeviceList();
            finishRequest(request);
        }

        private void handleLoadAll(DevRequest request) {
            request.setResult(DeviceEventBus.this.manager.getRepository().loadAll());
            finishRequest(request);
        }

        private void handleClearOnline(DevRequest request) {
            DeviceEventBus.this.manager.getRepository().clearOnlineState();
            notifyDeviceList();
        }

        private void handleForgetWifi(DevRequest request) {
            DeviceEventBus.this.manager.getSsidUtils().forgetNetwork(request.ssid);
            finishRequest(request);
        }

        private void finishRequest(DevRequest request) {
            // Marks the request SUCCESS and FINISHED and posts it. The inline handlers use this,
            // since they have no error code of their own.
            request.setResultCode(DevRequest.ResultCode.SUCCESS);
            request.setStatus(DevRequest.Status.FINISHED);
            OperationEvent event = new OperationEvent();
            event.request = request;
            EventBus.getDefault().post(event);
        }

        private void dispatchRequest(DevRequest request) {
            int type = request.type;
            // Unlisted types are logged and dropped.
            switch (type) {
                case 0:
                    handleScan(request);
                    break;

                case 1:
                    handleOnboard(request);
                    break;

                case 3:
                    handleDiscover(request);
                    break;

                case 4:
                    handleQuery(request);
                    break;

                case 5:
                    handleSave(request);
                    break;

                case 7:
                    handleUpdate(request);
                    break;

                case 9:
                    handleLoad(request);
                    break;

                case 12:
                    handleRemove(request);
                    break;

                case 11:
                    handleLoadAll(request);
                    break;

                case 10:
                    handleClearOnline(request);
                    break;

                case 2:
                    handleSaveWifi(request);
                    break;

                case 13:
                    handleForgetWifi(request);
                    break;

                default:
                    Logger.error(TAG, "Not deal with " + request);
                    break;
            }
        }

        private void dispatchBuilder(RequestTask.Builder builder) {
            switch (builder.status) {
                // A discovered device is saved before the status event goes out, so subscribers
                // that read the repository already see it; OnboardTask sends this status with the
                // DevInfo it found.
                case DISCOVERED:
                    if (builder.result != null) {
                        DevInfo dev = (DevInfo) builder.result;
                        DeviceEventBus.this.manager.getRepository().save(dev);
                        notifyDeviceList();
                    }
                    break;
                default:
                    break;
            }
            // Every builder, whatever its status, updates the request's status and posts an
            // OperationEvent while leaving the request in the map.
            DevRequest request = builder.task.request;
            request.setStatus(builder.status);
            OperationEvent event = new OperationEvent();
            event.request = request;
            EventBus.getDefault().post(event);
        }

        @SuppressWarnings("unchecked")
        private void dispatchResult(RequestTask.TaskResult<?> taskResult) {
            DevRequest request = taskResult.task.request;
            int type = request.type;
            // Result handling is chosen by request type, matching the task that dispatchRequest
            // started for it.
            switch (type) {
                case 9:
                    syncLoad((RequestTask.TaskResult<DeviceLoader.LoadResult>) taskResult, request);
                    break;

                case 3:
                    syncDiscover((RequestTask.TaskResult<DevInfo>) taskResult, request);
                    break;

                case 1:
                    syncOnboard((RequestTask.TaskResult<DeviceLoader.LoadResult>) taskResult, request);
                    break;

                case 0:
                    syncScan((RequestTask.TaskResult<List<ScanResult>>) taskResult, request);
                    break;

                default:
                    Logger.error(TAG, "Not deal with " + taskResult);
                    break;
            }
        }

        private void syncScan(RequestTask.TaskResult<List<ScanResult>> result, DevRequest request) {
            Logger.debug(TAG, "syncScan");
            // A cancel that arrived during the scan overrides the task's own code, but the scan
            // list is still attached.
            if (request.isCanceled()) {
                request.setResultCode(DevRequest.ResultCode.ERROR_CANCELED);
            } else {
                request.setResultCode(result.code);
            }
            request.setResult(result.value);
            request.setStatus(DevRequest.Status.FINISHED);
            // Clearing the queue and removing the id ends the request's life on the bus, so a
            // later cancel for it is ignored.
            request.setQueue(null);
            DeviceEventBus.this.requests.remove(request.getRequestId());
            OperationEvent event = new OperationEvent();
            event.request = request;
            EventBus.getDefault().post(event);
        }

        private void syncOnboard(RequestTask.TaskResult<DeviceLoader.LoadResult> result, DevRequest request) {
            Logger.debug(TAG, "syncOnboard");
            request.setResultCode(result.code);
            // value is null when OnboardTask stopped before loading, so only the result code is
            // reported.
            if (result.value != null) {
                Session devContext = result.value.devContext;
                request.setResult(devContext);
                syncDeviceInfo(devContext);
            }
            request.setStatus(DevRequest.Status.FINISHED);
            request.setQueue(null);
            DeviceEventBus.this.requests.remove(request.getRequestId());
            OperationEvent event = new OperationEvent();
            event.request = request;
            EventBus.getDefault().post(event);
        }

        private void syncDiscover(RequestTask.TaskResult<DevInfo> result, DevRequest request) {
            Logger.debug(TAG, "syncDiscover");
            request.setResultCode(result.code);
            request.setResult(result.value);
            request.setStatus(DevRequest.Status.FINISHED);
            request.setQueue(null);
            DeviceEventBus.this.requests.remove(request.getRequestId());
            OperationEvent event = new OperationEvent();
            event.request = request;
            EventBus.getDefault().post(event);
        }

        private void syncLoad(RequestTask.TaskResult<DeviceLoader.LoadResult> result, DevRequest request) {
            Logger.debug(TAG, "syncLoad");
            request.setResultCode(result.code);
            if (result.value != null) {
                // LoadTask sets value even when loading failed, so this branch also runs for error
                // codes.
                Session devConext = result.value.devContext;
                request.setResult(devConext);
                syncDeviceInfo(devConext);
            }
            request.setStatus(DevRequest.Status.FINISHED);
            request.setQueue(null);
            DeviceEventBus.this.requests.remove(request.getRequestId());
            OperationEvent event = new OperationEvent();
            event.request = request;
            EventBus.getDefault().post(event);
        }

        private void syncDeviceInfo(Session sessionContext) {
            // Copies the descriptive fields from the profile reported by the session's system
            // module onto the session's config DevInfo, then saves that config and posts the new
            // list.
            DevInfo src = sessionContext.getConfig();
            DevInfo dest = sessionContext.getSystemModule().getProfile().getDeviceInfo();
            src.name = dest.name;
            src.description = dest.description;
            src.vendorId = dest.vendorId;
            src.hwId = dest.hwId;
            src.hwVersion = dest.hwVersion;
            src.swVersion = dest.swVersion;
            src.productId = dest.productId;
            src.reserved5 = dest.reserved5;
            src.reserved1 = dest.reserved1;
            src.reserved2 = dest.reserved2;
            src.reserved3 = dest.reserved3;
            src.reserved4 = dest.reserved4;
            DeviceEventBus.this.manager.getRepository().update2(src);
            notifyDeviceList();
        }

        private void notifyDeviceList() {
            DeviceRepository.DeviceList event = new DeviceRepository.DeviceList();
            // The map values are copied into a new list, so subscribers hold a snapshot rather
            // than a live view of the repository.
            event.devices = new ArrayList<DevInfo>(DeviceEventBus.this.manager.getRepository().devices.values());
            EventBus.getDefault().post(event);
        }
    }
}
