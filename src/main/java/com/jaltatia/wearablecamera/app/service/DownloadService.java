/*
 * Hosts a download manager inside a bound service and exposes it to clients through
 * DownloadBinder, which maps each remote call onto a method of this service. onCreate obtains the
 * manager, installs taskListener and starts it, then registers networkReceiver for connectivity
 * changes. onDestroy unregisters the receiver and stops all tasks. Task events from the manager
 * pass through taskListener to whichever DownloadClientInterface was last given to
 * registerCallback, so one client at a time receives them.
 */
package com.jaltatia.wearablecamera.app.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;
import android.os.RemoteException;

import com.jaltatia.download.DownloadManager;
import com.jaltatia.download.DownloadTask;
import com.jaltatia.wearablecamera.network.AppUtils;
import com.jaltatia.wearablecamera.network.Logger;

public class DownloadService extends Service {

	protected static final String TAG = DownloadService.class.getSimpleName();
	private DownloadManager taskManager;
	/**
	 * Stays null until registerCallback runs; each later registration replaces the previous
	 * client.
	 */
	private DownloadClientInterface clientInterface;

	// 下载监听器
	DownloadManager.DownloadListener taskListener = new DownloadManager.DownloadListener() {

		// Queued events are only logged, not forwarded to the client; the logged state is -1 when
		// the manager no longer finds the id.
		@Override
		public void onTaskQueued(long taskId) {
			DownloadTask task = taskManager.findTask(taskId);
			Logger.i(TAG, "---taskWait" + (task != null ? task.getState() : -1));
		}

		@Override
		public void onTaskStart(long taskId, int progress) {
			Logger.i(TAG, "---taskStart : " + progress);
			// A RemoteException, for example from a client process that has died, is printed and
			// swallowed so the failure does not propagate back into the download manager; the
			// other callbacks below handle it the same way.
			try {
				clientInterface.onTaskStart(taskId, progress);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onTaskStopping(long taskId) {
			Logger.i(TAG, "---taskStoping");
			try {
				clientInterface.onTaskStopping(taskId);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onTaskError(long taskId, int error) {
			Logger.i(TAG, "---taskError: " + taskId + " " + error);
			try {
				clientInterface.onTaskError(taskId, error);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onTaskPause(long taskId) {
			Logger.i(TAG, "---taskPause");
			try {
				clientInterface.onTaskPause(taskId);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onTaskProgress(long taskId, int progress) {
			Logger.i(TAG, "----taskProgress: " + taskId + " " + progress);
			try {
				clientInterface.onTaskProgress(taskId, progress);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onTaskFinish(long taskId) {
			Logger.i(TAG, "---taskFinish");
			try {
				clientInterface.onTaskFinish(taskId);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	};
	
	/**
	 * Pauses every task when the broadcast reports no connectivity at all, or when the reported
	 * network is Wi-Fi and not connected; a non-Wi-Fi network dropping while some connection
	 * remains pauses nothing.
	 */
	BroadcastReceiver networkReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			boolean noConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
			if (noConnectivity) {
				Logger.i(TAG, "network has lost");
				taskManager.pauseAll();
			} else {
				// EXTRA_NETWORK_INFO describes the network this broadcast concerns, which is not
				// necessarily the active one.
				NetworkInfo info = (NetworkInfo)intent.getExtras().get(ConnectivityManager.EXTRA_NETWORK_INFO);
				Logger.i(TAG, info.getType()+" isConnected = " + info.isConnected());
				if ((info.getType() == ConnectivityManager.TYPE_WIFI) && (!info.isConnected())) {
					taskManager.pauseAll();
				}
			}
		}
	};
	
	/**
	 * Only a null check; it guards every status query below against ids the manager does not know.
	 */
	private boolean isValidTask(DownloadTask task){
		return task != null;
	}
	
	/**
	 * Only the exact, case-sensitive model "app" uses the app storage path; any other value gets a
	 * firmware path derived from the URL. The returned id is what clients pass to every later
	 * call.
	 */
	public long createTask(String taskUrl, String model) {
		String path = null;
		if (model.equals("app")) {
			path = AppUtils.getStoragePath(this);
		} else {
			path = AppUtils.getFirmwarePath(this, taskUrl);
		}
		
		return taskManager.createTask(taskUrl, path);
	}

	public void stopTask(long taskId)  {
		taskManager.pauseTask(taskId);
	}

	public void pauseTask(long taskId) {
		taskManager.resumeTask(taskId);
	}

	public void resumeTask(long taskId) {
		taskManager.deleteTask(taskId);
	}

	// Each of these returns false when no task has this id.
	public boolean isFinished(long taskId) {
		DownloadTask task = taskManager.findTask(taskId);
		return isValidTask(task) && task.isIdleOrPaused();
	}
	
	public boolean isComplete(long taskId) {
		DownloadTask task = taskManager.findTask(taskId);
		return isValidTask(task) && task.isComplete();
	}

	public boolean isPending(long taskId) {
		DownloadTask task = taskManager.findTask(taskId);
		return isValidTask(task) && task.isFailed();
	}

	public int getProgress(long taskId) {
		return isValidTask(taskManager.findTask(taskId))?taskManager.findTask(taskId).getState(): 0;
	}
	
	public int getTotalSize(long taskId) {
		return isValidTask(taskManager.findTask(taskId))?taskManager.findTask(taskId).getProgress(): 0;
	}
	
	
	/**
	 * Each bind gets a new DownloadBinder, but all of them delegate to this one service instance
	 * and so share clientInterface.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		DownloadBinder binder = new DownloadBinder();
		return binder;
	}
	
	@Override
	public void onCreate() {
		// setListener comes before start, so the listener is already in place when the manager
		// begins running.
		taskManager = DownloadManager.getInstance(this);

		taskManager.setListener(taskListener);
		taskManager.start();
		
		// Registered here and unregistered in onDestroy; the two calls must stay paired, since
		// unregisterReceiver throws for a receiver that is not registered.
		IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
		registerReceiver(networkReceiver, filter);
		super.onCreate();
		
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		Logger.i(TAG, "onDestroy");
		unregisterReceiver(networkReceiver);
		DownloadManager.getInstance(this).stopAll();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public boolean onUnbind(Intent intent) {
		return super.onUnbind(intent);
	}
	
	/**
	 * Implementation of the IDownloadService remote interface; remote calls arrive on binder
	 * threads, and each method delegates to a method of the enclosing service.
	 */
	public class DownloadBinder extends IDownloadService.Stub {
		
		@Override
		public long addTask(String url, String model) throws RemoteException {
			return createTask(url, model);
		}
		
		@Override
		public void startTask(long taskId) throws RemoteException {
			DownloadService.this.pauseTask(taskId);
		}
		
		/**
		 * For a client in another process the callback arrives as a Proxy, so every listener call
		 * becomes a blocking transaction to that process.
		 */
		@Override
		public void registerCallback(DownloadClientInterface callback) throws RemoteException {
			clientInterface = callback;
		}
		
		@Override
		public void pauseTask(long taskId) throws RemoteException {
			stopTask(taskId);
		}
		
		@Override
		public boolean isCompleted(long taskId) throws RemoteException {
			return isComplete(taskId);
		}
		
		/**
		 * isFinished tests isIdleOrPaused, so an idle task also reports true here.
		 */
		@Override
		public boolean isPaused(long taskId) throws RemoteException {
			return isFinished(taskId);
		}
		
		@Override
		public boolean isFailed(long taskId) throws RemoteException {
			return isPending(taskId);
		}
		
		@Override
		public int getProgress(long taskId) throws RemoteException {
			return DownloadService.this.getProgress(taskId);
		}
		
		@Override
		public int getState(long taskId) throws RemoteException {
			return DownloadService.this.getTotalSize(taskId);
		}
		
		@Override
		public void cancelTask(long taskId) throws RemoteException {
			resumeTask(taskId);
		}
		
	}
}
