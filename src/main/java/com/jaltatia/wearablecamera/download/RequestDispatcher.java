/*
 * Serializes requests and results on one background HandlerThread. postRequest and postResult wrap
 * their object in a Message with what 10 or 20, and RequestHandler unpacks them on that thread in
 * arrival order. Requests are routed by typeCode to the online checker, local handler, download
 * service client or signal handler, fetched from the manager at dispatch time. Results are mapped
 * from DownloadMessage.code to a result code and published on the default EventBus as a
 * ResultEvent, except code 26, which goes out as a DataEvent. A handler that posts a result while
 * running queues it behind itself, so the result is delivered only after the handling request
 * returns.
 */
package com.jaltatia.wearablecamera.download;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;

import de.greenrobot.event.EventBus;

/**
 * Central message processor.
 */
public class RequestDispatcher {

    private HandlerThread thread;

    private RequestHandler handler;

    private UpdateManager manager;

    public RequestDispatcher(UpdateManager manager) {
        this.manager = manager;
        // getLooper waits until this thread's looper exists, so the handler can be built right
        // after start.
        thread = new HandlerThread("RequestHandler", Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();
        // Every request and result runs on this background looper, including the blocking work of
        // the local and signal handlers.
        handler = new RequestHandler(thread.getLooper());
    }

    /**
     * Dispatch the request action to corresponding handler class.
     */
    private void dispatchRequest(DownloadCommand action) {
        // Codes 26 and 27 bind and unbind the download service; unknown codes are dropped without
        // any result.
        switch (action.typeCode) {
            case 2:
                // Returns quickly because the online checker moves its network work onto its own
                // threads.
                manager.getOnlineChecker().handleRequest(action);
                break;
            case 3:
                manager.getOnlineChecker().checkAll();
                break;
            case 11:
                manager.getLocalHandler().handleRequest(action);
                break;
            case 12:
                manager.getLocalHandler().handleDeviceRequest(action);
                break;
            case 21:
                manager.getDownloadHandler().queryTask(action);
                break;
            case 22:
                manager.getDownloadHandler().startTask(action);
                break;
            case 23:
                manager.getDownloadHandler().cancelTask(action);
                break;
            case 24:
                manager.getDownloadHandler().deleteTask(action);
                break;
            case 25:
                manager.getDownloadHandler().pauseTask(action);
                break;
            case 26:
                manager.getDownloadHandler().bindDownloadService();
                break;
            case 27:
                manager.getDownloadHandler().unbindDownloadService();
                break;
            case 31:
                manager.getSignalHandler().handleQuery(action);
                break;
            case 32:
                manager.getSignalHandler().handleCheck(action);
                break;
            default:
                break;
        }
    }

    /**
     * Dispatch the result to the corresponding listener.
     */
    private void dispatchResult(DownloadMessage msg) {
        // A result with an unmapped code is still published, with code 0.
        int ret = 0;
        switch (msg.code) {
            case 2:
                ret = mapResultCode(msg);
                break;
            case 3:
                ret = 4;
                break;
            case 11:
                ret = 5;
                break;
            case 21:
                ret = 6;
                break;
            case 26:
                // Code 26 is sent whole as a DataEvent and skipped by the ResultEvent post below.
                DataEvent event = new DataEvent(msg);
                EventBus.getDefault().post(event);
                break;
            case 27:
                ret = 8;
                break;
            case 28:
                ret = 9;
                break;
            case 29:
                ret = 10;
                break;
            case 31:
                ret = 20;
                break;
            case 32:
                ret = 21;
                break;
            default:
                break;
        }
        if (msg.code != 26) {
            EventBus.getDefault().post(new ResultEvent(ret, msg));
        }
    }

    private int mapResultCode(DownloadMessage msg) {
        int ret = 0;
        // Maps the online check's action number straight through; for example, a dock check (extra
        // 3) gives 3, and anything else gives 0.
        switch (msg.extra) {
            case 1:
                ret = 1;
                break;
            case 2:
                ret = 2;
                break;
            case 3:
                ret = 3;
                break;
            default:
                break;
        }
        return ret;
    }

    /**
     * Handler class for dispatching actions.
     */
    private class RequestHandler extends Handler {

        public RequestHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 10:
                    dispatchRequest((DownloadCommand) msg.obj);
                    break;
                case 20:
                    dispatchResult((DownloadMessage) msg.obj);
                    break;
                default:
                    break;
            }
        }
    }

    public static class ResultEvent {

        public int code;

        /**
         * Holds the originating DownloadMessage.
         */
        public Object payload;

        public ResultEvent(int code, Object payload) {
            this.code = code;
            this.payload = payload;
        }
    }

    public static class DataEvent {

        public Object data;

        public DataEvent(Object data) {
            this.data = data;
        }
    }

    // ==============================Posting methods=========================

    public void postRequest(DownloadCommand action) {
        Message msg = handler.obtainMessage(10);
        if (null != msg) {
            msg.obj = action;
            handler.sendMessage(msg);
        }
    }

    /**
     * Callable from any thread, such as the online checker's CheckThreads; delivery happens on the
     * handler thread.
     */
    public void postResult(DownloadMessage res) {
        Message msg = handler.obtainMessage(20);
        if (null != msg) {
            msg.obj = res;
            handler.sendMessage(msg);
        }
    }
}
