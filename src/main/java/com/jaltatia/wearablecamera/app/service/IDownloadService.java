/*
 * Binder IPC contract for a download service. The Stub side unmarshals incoming transactions and
 * calls the service's own methods; the Proxy side marshals the same calls into Parcels for a
 * remote binder. asInterface() picks between the two, returning the local object when the binder
 * lives in the same process and a Proxy otherwise. Both sides must agree on the transaction codes
 * and on the order of each call's fields: the interface token first, then a task id or the call's
 * own arguments. The reply carries an exception header followed by any result, and booleans travel
 * as ints, 1 for true.
 */
package com.jaltatia.wearablecamera.app.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Commands a client sends to DownloadService (the binder DownloadService.DownloadBinder), across
 * processes like its callback interface DownloadClientInterface.
 */
public interface IDownloadService extends IInterface {
    /** Local-side IPC implementation stub class. */
    public static abstract class Stub extends Binder implements IDownloadService {
        /**
         * The proxy writes this as the interface token, enforceInterface checks it, and it answers
         * INTERFACE_TRANSACTION. Changing it on one side only makes every call fail that check.
         */
        private static final String DESCRIPTOR = "com.jaltatia.wearablecamera.app.service.IDownloadService";

        public Stub() {
            // Attaching lets queryLocalInterface return this object, so callers in the same
            // process skip marshalling entirely.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * The local object in the same process, a Proxy to it otherwise, null for a null binder.
         */
        public static IDownloadService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof IDownloadService) {
                return (IDownloadService) iin;
            }
            return new Stub.Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            // This range check relies on the codes being consecutive, with addTask first and
            // cancelTask last. Codes outside the range fall back to Binder's default handling. A
            // new call must keep this check covering it.
            if (code < TRANSACTION_addTask || code > TRANSACTION_cancelTask) {
                return super.onTransact(code, data, reply, flags);
            }
            // The token is checked before any argument is read, so a Parcel built for another
            // interface is rejected.
            data.enforceInterface(DESCRIPTOR);
            switch (code) {
                case TRANSACTION_addTask: {
                    // Reads url, then model: the same order in which the proxy's addTask writes
                    // them.
                    String url = data.readString();
                    String model = data.readString();
                    long result = this.addTask(url, model);
                    reply.writeNoException();
                    reply.writeLong(result);
                    return true;
                }
                case TRANSACTION_registerCallback: {
                    // The client's binder is wrapped as a DownloadClientInterface; a null binder
                    // yields a null callback.
                    this.registerCallback(DownloadClientInterface.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                }
                default:
                    break;
            }
            // Every code that reaches this point takes a single long task id, so it is read once
            // before dispatching.
            long taskId = data.readLong();
            switch (code) {
                case TRANSACTION_startTask:
                    this.startTask(taskId);
                    reply.writeNoException();
                    break;
                case TRANSACTION_pauseTask:
                    this.pauseTask(taskId);
                    reply.writeNoException();
                    break;
                case TRANSACTION_isCompleted:
                    boolean completed = this.isCompleted(taskId);
                    reply.writeNoException();
                    // The proxy side reads any nonzero value as true.
                    reply.writeInt(completed ? 1 : 0);
                    break;
                case TRANSACTION_isPaused:
                    boolean paused = this.isPaused(taskId);
                    reply.writeNoException();
                    reply.writeInt(paused ? 1 : 0);
                    break;
                case TRANSACTION_isFailed:
                    boolean failed = this.isFailed(taskId);
                    reply.writeNoException();
                    reply.writeInt(failed ? 1 : 0);
                    break;
                case TRANSACTION_getProgress:
                    int progress = this.getProgress(taskId);
                    reply.writeNoException();
                    reply.writeInt(progress);
                    break;
                case TRANSACTION_getState:
                    int state = this.getState(taskId);
                    reply.writeNoException();
                    reply.writeInt(state);
                    break;
                default:
                    // Only cancelTask can land here, because the range check and the first switch
                    // have already handled every other code.
                    this.cancelTask(taskId);
                    reply.writeNoException();
                    break;
            }
            return true;
        }

        private static class Proxy implements IDownloadService {
            private IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            /** Sends one call; the reply is returned unread past its exception header, to be recycled by the caller. */
            private Parcel call(int code, Parcel data) throws RemoteException {
                // Always recycles the request in finally. The reply is recycled only on failure;
                // on success the caller must recycle it after reading the result.
                Parcel reply = Parcel.obtain();
                try {
                    // Flags 0 make a blocking two-way call that returns only after the service has
                    // written its reply.
                    remote.transact(code, data, reply, 0);
                    // Rethrows any exception the service wrote into the reply header, before any
                    // result is read.
                    reply.readException();
                    return reply;
                } catch (RemoteException | RuntimeException e) {
                    reply.recycle();
                    throw e;
                } finally {
                    data.recycle();
                }
            }

            /**
             * Builds the request shared by every per-task call: the interface token followed by
             * the task id.
             */
            private Parcel taskCall(int code, long taskId) throws RemoteException {
                Parcel data = Parcel.obtain();
                data.writeInterfaceToken(DESCRIPTOR);
                data.writeLong(taskId);
                return call(code, data);
            }

            @Override
            public long addTask(String url, String model) throws RemoteException {
                Parcel data = Parcel.obtain();
                data.writeInterfaceToken(DESCRIPTOR);
                data.writeString(url);
                data.writeString(model);
                Parcel reply = call(TRANSACTION_addTask, data);
                long result = reply.readLong();
                reply.recycle();
                return result;
            }

            @Override
            public void registerCallback(DownloadClientInterface callback) throws RemoteException {
                Parcel data = Parcel.obtain();
                data.writeInterfaceToken(DESCRIPTOR);
                data.writeStrongBinder(callback == null ? null : callback.asBinder());
                // No result is read; the reply is recycled as soon as the exception header has
                // been checked.
                call(TRANSACTION_registerCallback, data).recycle();
            }

            @Override
            public void startTask(long taskId) throws RemoteException {
                taskCall(TRANSACTION_startTask, taskId).recycle();
            }

            @Override
            public void pauseTask(long taskId) throws RemoteException {
                taskCall(TRANSACTION_pauseTask, taskId).recycle();
            }

            @Override
            public void cancelTask(long taskId) throws RemoteException {
                taskCall(TRANSACTION_cancelTask, taskId).recycle();
            }

            private int readInt(int code, long taskId) throws RemoteException {
                // Shared by the boolean and int queries. Each reads one int and recycles the reply
                // before returning it.
                Parcel reply = taskCall(code, taskId);
                int result = reply.readInt();
                reply.recycle();
                return result;
            }

            @Override
            public boolean isCompleted(long taskId) throws RemoteException {
                return readInt(TRANSACTION_isCompleted, taskId) != 0;
            }

            @Override
            public boolean isPaused(long taskId) throws RemoteException {
                return readInt(TRANSACTION_isPaused, taskId) != 0;
            }

            @Override
            public boolean isFailed(long taskId) throws RemoteException {
                return readInt(TRANSACTION_isFailed, taskId) != 0;
            }

            @Override
            public int getProgress(long taskId) throws RemoteException {
                return readInt(TRANSACTION_getProgress, taskId);
            }

            @Override
            public int getState(long taskId) throws RemoteException {
                return readInt(TRANSACTION_getState, taskId);
            }
        }

        /**
         * Codes count up from FIRST_CALL_TRANSACTION, so addTask is +0 and cancelTask is +9. Stub
         * and Proxy both use these constants, so reordering them changes the wire protocol for
         * clients built against the old order.
         */
        static final int TRANSACTION_addTask = IBinder.FIRST_CALL_TRANSACTION + 0;
        static final int TRANSACTION_registerCallback = Stub.TRANSACTION_addTask + 1;
        static final int TRANSACTION_startTask = Stub.TRANSACTION_registerCallback + 1;
        static final int TRANSACTION_pauseTask = Stub.TRANSACTION_startTask + 1;
        static final int TRANSACTION_isCompleted = Stub.TRANSACTION_pauseTask + 1;
        static final int TRANSACTION_isPaused = Stub.TRANSACTION_isCompleted + 1;
        static final int TRANSACTION_isFailed = Stub.TRANSACTION_isPaused + 1;
        static final int TRANSACTION_getProgress = Stub.TRANSACTION_isFailed + 1;
        static final int TRANSACTION_getState = Stub.TRANSACTION_getProgress + 1;
        static final int TRANSACTION_cancelTask = Stub.TRANSACTION_getState + 1;
    }

    public long addTask(String url, String model) throws RemoteException;
    public void startTask(long taskId) throws RemoteException;
    public void registerCallback(DownloadClientInterface callback) throws RemoteException;
    public void pauseTask(long taskId) throws RemoteException;
    public boolean isCompleted(long taskId) throws RemoteException;
    public boolean isPaused(long taskId) throws RemoteException;
    public boolean isFailed(long taskId) throws RemoteException;
    public int getProgress(long taskId) throws RemoteException;
    public int getState(long taskId) throws RemoteException;
    public void cancelTask(long taskId) throws RemoteException;
}
