/*
 * Defines a cross-process callback contract for download task events, each keyed by a long task
 * id: start (with a size), stopping, finish, pause, error (with a code) and progress. A receiver
 * extends Stub and implements the six methods. A sender turns the receiver's IBinder into this
 * interface with asInterface and calls methods on it. When the binder lives in another process,
 * Proxy writes the interface token and arguments into a Parcel and sends it with a per-method
 * transaction code. On the other side, Stub.onTransact checks the token, reads the arguments in
 * the same order and calls the implementation. Each call blocks until the receiver's method
 * returns.
 */
package com.jaltatia.wearablecamera.app.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface DownloadClientInterface extends IInterface {
    /** Local-side IPC implementation stub class. */
    public static abstract class Stub extends Binder implements DownloadClientInterface {
        /**
         * Interface token written first in every request and checked by enforceInterface on
         * arrival; both sides must use the same string, or incoming calls are rejected with a
         * SecurityException.
         */
        private static final String DESCRIPTOR = "com.jaltatia.wearablecamera.app.service.IDownloadClientInterface";
        /** Construct the stub at attach it to the interface. */
        public Stub() {
            // Registering this object under DESCRIPTOR lets queryLocalInterface find it, so
            // callers in the same process get the object itself instead of a Proxy.
            this.attachInterface(this, DESCRIPTOR);
        }
        /**
         * Cast an IBinder object into an com.jaltatia.wearablecamera.app.service.DownloadClientInterface interface,
         * generating a proxy if needed.
         */
        public static DownloadClientInterface asInterface(IBinder obj) {
            // A null binder yields null rather than a proxy, so callers must check the result
            // before calling through it.
            if ((obj == null)) {
                return null;
            }
            // A non-null local interface means the binder object is in this process; it is
            // returned directly and calls skip parceling entirely.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof DownloadClientInterface))) {
                return ((DownloadClientInterface) iin);
            }
            // Otherwise every call goes through a Proxy that marshals the arguments across the
            // process boundary.
            return new Stub.Proxy(obj);
        }
        @Override
        public IBinder asBinder() {
            return this;
        }
        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // The code selects the method; any code not matched here falls through to
            // Binder.onTransact, which handles the system transactions and returns false for the
            // rest.
            switch (code) {
            // Answers a descriptor query with the token alone; no interface check is needed for
            // this system transaction.
            case INTERFACE_TRANSACTION: {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            case TRANSACTION_onTaskStart: {
                data.enforceInterface(DESCRIPTOR);
                // Arguments are read in exactly the order Proxy wrote them, the long task id first
                // and then the int; changing the order on only one side makes the parcel misread.
                long _arg0;
                _arg0 = data.readLong();
                int _arg1;
                _arg1 = data.readInt();
                this.onTaskStart(_arg0, _arg1);
                // Marks the reply as successful, so the caller's readException returns normally.
                reply.writeNoException();
                return true;
            }
            case TRANSACTION_onTaskStopping: {
                data.enforceInterface(DESCRIPTOR);
                long _arg0;
                _arg0 = data.readLong();
                this.onTaskStopping(_arg0);
                reply.writeNoException();
                return true;
            }
            case TRANSACTION_onTaskFinish: {
                data.enforceInterface(DESCRIPTOR);
                long _arg0;
                _arg0 = data.readLong();
                this.onTaskFinish(_arg0);
                reply.writeNoException();
                return true;
            }
            case TRANSACTION_onTaskPause: {
                data.enforceInterface(DESCRIPTOR);
                long _arg0;
                _arg0 = data.readLong();
                this.onTaskPause(_arg0);
                reply.writeNoException();
                return true;
            }
            case TRANSACTION_onTaskError: {
                data.enforceInterface(DESCRIPTOR);
                long _arg0;
                _arg0 = data.readLong();
                int _arg1;
                _arg1 = data.readInt();
                this.onTaskError(_arg0, _arg1);
                reply.writeNoException();
                return true;
            }
            case TRANSACTION_onTaskProgress: {
                data.enforceInterface(DESCRIPTOR);
                long _arg0;
                _arg0 = data.readLong();
                int _arg1;
                _arg1 = data.readInt();
                this.onTaskProgress(_arg0, _arg1);
                reply.writeNoException();
                return true;
            }
            }
            return super.onTransact(code, data, reply, flags);
        }
        /**
         * Client side used across processes: each method obtains two pooled parcels, fills the
         * request, transacts and recycles both in finally, so they return to the pool even when
         * the call throws.
         */
        private static class Proxy implements DownloadClientInterface {
            private IBinder remote;
            Proxy(IBinder remote) {
                this.remote = remote;
            }
            @Override
            public IBinder asBinder() {
                return remote;
            }
            @Override
            public void onTaskStart(long taskId, int size) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    // The token must come first because onTransact's enforceInterface reads it
                    // before any argument.
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeLong(taskId);
                    _data.writeInt(size);
                    // Flag 0 makes this a blocking two-way call; if the remote process has died,
                    // the caller gets a RemoteException.
                    this.remote.transact(Stub.TRANSACTION_onTaskStart, _data, _reply, 0);
                    // Rethrows in the caller any exception the receiver recorded in the reply.
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
            @Override
            public void onTaskStopping(long taskId) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeLong(taskId);
                    this.remote.transact(Stub.TRANSACTION_onTaskStopping, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
            @Override
            public void onTaskFinish(long taskId) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeLong(taskId);
                    this.remote.transact(Stub.TRANSACTION_onTaskFinish, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
            @Override
            public void onTaskPause(long taskId) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeLong(taskId);
                    this.remote.transact(Stub.TRANSACTION_onTaskPause, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
            @Override
            public void onTaskError(long taskId, int error) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeLong(taskId);
                    _data.writeInt(error);
                    this.remote.transact(Stub.TRANSACTION_onTaskError, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
            @Override
            public void onTaskProgress(long taskId, int progress) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeLong(taskId);
                    _data.writeInt(progress);
                    this.remote.transact(Stub.TRANSACTION_onTaskProgress, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
        /**
         * Codes run consecutively from FIRST_CALL_TRANSACTION in declaration order, so onTaskStart
         * is FIRST_CALL_TRANSACTION and onTaskProgress is FIRST_CALL_TRANSACTION + 5; sender and
         * receiver must agree, so reordering these changes the wire protocol.
         */
        static final int TRANSACTION_onTaskStart = IBinder.FIRST_CALL_TRANSACTION + 0;
        static final int TRANSACTION_onTaskStopping = Stub.TRANSACTION_onTaskStart + 1;
        static final int TRANSACTION_onTaskFinish = Stub.TRANSACTION_onTaskStopping + 1;
        static final int TRANSACTION_onTaskPause = Stub.TRANSACTION_onTaskFinish + 1;
        static final int TRANSACTION_onTaskError = Stub.TRANSACTION_onTaskPause + 1;
        static final int TRANSACTION_onTaskProgress = Stub.TRANSACTION_onTaskError + 1;
    }

    /**
     * When invoked remotely, these callbacks run on a binder thread of the receiving process, not
     * its main thread.
     */
    public void onTaskStart(long taskId, int size) throws RemoteException;
    public void onTaskStopping(long taskId) throws RemoteException;
    public void onTaskFinish(long taskId) throws RemoteException;
    public void onTaskPause(long taskId) throws RemoteException;
    public void onTaskError(long taskId, int error) throws RemoteException;
    public void onTaskProgress(long taskId, int progress) throws RemoteException;
}
