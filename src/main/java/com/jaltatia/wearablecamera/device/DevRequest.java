/*
 * Holds one device operation as a mutable record. Callers such as DeviceManager fill in type and
 * the inputs for that operation (ssid, password, devInfo or providerArgs) and attach the
 * DeviceEventBus. A RequestTask later reads the request and posts its outcome back through
 * getQueue(). Status, result and resultCode are written as the request progresses, while cancel()
 * only raises a flag that whoever handles the request must poll through isCanceled().
 */
package com.jaltatia.wearablecamera.device;

import android.content.ContentValues;
import android.net.Uri;

import com.jaltatia.wearablecamera.core.device.DevInfo;

import java.util.concurrent.atomic.AtomicLong;

/**
 * An <tt>DevRequest</tt> represents an operation on a device.
 * 
 */
public class DevRequest {

    /**
     * Request processing result describe
     * 
     */
    public enum ResultCode {
        SUCCESS, ERROR, ERROR_NO_DEVICE, ERROR_NOT_WEARABLE_DEVICE, ERROR_LOAD, ERROR_TIMEOUT, ERROR_CANCELED, ERROR_AUTH, ERROR_SET_CLOCK, ERROR_PLAYBACKING;
    }

    /**
     * A request status
     * 
     */
    public enum Status {
        CREATED, PENDING, RUNNING, SCANNING, CONNECTING, //
        DISCOVERING, DISCOVERED, //
        LOADING, FINISHED;
    }

    /**
     * Shared by all instances, so ids are unique within the process. incrementAndGet makes the
     * first id 1 and keeps ids distinct even when requests are built on several threads.
     */
    private static AtomicLong idGenerator = new AtomicLong();

    /**
     * Bundles the arguments of a ContentResolver query, update, insert or delete so they can
     * travel inside one request.
     */
    protected static final class ProviderArgs {
        public Uri uri;
        public String[] projection;
        public String selection;
        public String[] selectionArgs;
        public String sortOrder;
        public ContentValues values;
    }

    protected DeviceEventBus queue;
    protected Object result = null;
    protected Status status = Status.CREATED;
    /**
     * Volatile, so a cancel() on one thread is seen by another thread that polls isCanceled()
     * without locking.
     */
    volatile boolean canceled = false;
    /**
     * Assigned once at construction, so the id can be returned to the caller right after posting
     * and later passed to DeviceManager.cancel.
     */
    private final Long requestId = nextId();

    private static Long nextId() {
        return idGenerator.incrementAndGet();
    }

    public int type;

    public String ssid;
    public String password;

    public ProviderArgs providerArgs;
    public DevInfo devInfo;

    public ResultCode resultCode;

    public void setResultCode(ResultCode resultCode) {
        this.resultCode = resultCode;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    public void setQueue(DeviceEventBus queue) {
        this.queue = queue;
    }

    public void setResult(Object result) {
        this.result = result;
    }

    public final boolean isCanceled() {
        return canceled;
    }

    public final void cancel() {
        canceled = true;
    }

    public Long getRequestId() {
        return requestId;
    }

    public Status getStatus() {
        return status;
    }

    public Object getResult() {
        return result;
    }

    public DeviceEventBus getQueue() {
        return queue;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("DevRequest [mId=");
        builder.append(requestId);
        builder.append(", type=");
        builder.append(type);
        builder.append(", ssid=");
        builder.append(ssid);
        builder.append(", pwd=");
        builder.append(password);
        builder.append(", providerArgs=");
        builder.append(providerArgs);
        builder.append(", devInfo=");
        builder.append(devInfo);
        builder.append(", resultCode=");
        builder.append(resultCode);
        builder.append(", mResult=");
        builder.append(result);
        builder.append(", mStatus=");
        builder.append(status);
        builder.append(", mCanceled=");
        builder.append(canceled);
        builder.append("]");
        return builder.toString();
    }
}
