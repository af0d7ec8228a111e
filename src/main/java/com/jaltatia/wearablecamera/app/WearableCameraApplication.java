/*
 * Application singleton that owns the app-wide state: the current UserContext and its sessions, a
 * shared DownloadFacade, a lazily built image disk cache, a short id counter, and the listeners
 * notified on clean-up. onCreate builds these objects, marks the app initialized and calls
 * requestWifi on the network monitor, so the methods that use networkMonitor or cleanUpRequests
 * need onCreate to have run first. Access to the user context is synchronized on the application
 * object. A lifecycle tracker destroys the device session one minute after no activity is resumed,
 * unless the session still reports processors running.
 */
package com.jaltatia.wearablecamera.app;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.jaltatia.cardv.R;
import com.jaltatia.wearablecamera.common.IndicatorDirectory;
import com.jaltatia.wearablecamera.crash.CrashHandler;
import com.jaltatia.wearablecamera.core.Session;
import com.jaltatia.wearablecamera.core.StringListHolder;
import com.jaltatia.wearablecamera.device.DeviceManager;
import com.jaltatia.wearablecamera.device.EventCallbacks;
import com.jaltatia.wearablecamera.download.DownloadFacade;
import com.jaltatia.wearablecamera.network.Logger;
import com.jaltatia.wearablecamera.network.NetworkBinder;
import com.jaltatia.wearablecamera.ui.onboard.OnboardActivity;
import com.nostra13.universalimageloader.cache.disc.DiskCache;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DefaultConfigurationFactory;

import java.io.File;
import java.util.concurrent.atomic.AtomicInteger;

public class WearableCameraApplication extends Application {

	protected static final String TAG = WearableCameraApplication.class
			.getSimpleName();
	/**
	 * Set in onCreate, so getInstance returns null before that runs.
	 */
	static WearableCameraApplication instance;

	private UserContext userContext;
	private StringListHolder globalContext;
	private DownloadFacade appController;
	private ActivityTracker activityTracker;
	private NetworkBinder networkMonitor;

	private EventCallbacks cleanUpRequests;
	private boolean initialized;
	
	private AtomicInteger idCounter = new AtomicInteger(0);
	
	private volatile DiskCache imageCache = null;

	public static final void restartToOnboarding(Activity activity) {
		// makeRestartActivityTask clears the current task and starts OnboardActivity as its new
		// root; the transition is set after finish so that closing uses the slide-right enter and
		// exit animations.
		activity.startActivity(Intent.makeRestartActivityTask(new ComponentName(
				activity.getApplicationContext(), OnboardActivity.class)));
		activity.finish();
		activity.overridePendingTransition(R.anim.activity_slide_right_enter,
				R.anim.activity_slide_right_exit);
	}

	public static final WearableCameraApplication getInstance() {
		return instance;
	}

	/**
	 * Set current context. Old context will be destroyed and release if exists
	 */
	public synchronized void setUserContext(UserContext context) {
		// Release runs under the same lock that getDevContext and getUserContext take, so no
		// synchronized reader sees the old context while it is being released.
		if (this.userContext != null) {
			this.userContext.release();
		}

		this.userContext = context;
		
	}
	
	public void requestCleanUp(EventCallbacks.CleanUpListener listener) {
		cleanUpRequests.addListener(listener);
	}
	
	public void setInitialized(boolean initialized) {
		this.initialized = initialized;
	}
	
	public boolean isInitialized() {
		return initialized;
	}

	public DownloadFacade getAppController() {
		return appController;
	}

	public synchronized UserContext getUserContext() {
		return userContext;
	}

	public synchronized Session getDevContext() {
		// Returns null both when no user context is set and when the context has no device
		// session.
		if (userContext == null) {
			Logger.info(TAG, "UserContext is null");
			return null;
		}

		return userContext.getDevContext();
	}
	
	public synchronized Session getSecondaryDevContext() {
		if (userContext == null) {
			Logger.info(TAG, "UserContext is null");
			return null;
		}

		return userContext.getLocalContext();
	}

	public synchronized void releaseDevContext() {
		if (userContext == null) {
			Logger.info(TAG, "UserContext is null");
			return;
		}

		Session session = userContext.getDevContext();
		// The session is detached before destroy, so the user context never holds a session that
		// is being torn down; the whole method holds the application lock.
		userContext.setDevContext(null);
		if (session != null) {
			session.destroy();
		}
	}

	public StringListHolder getGlobalContext() {
		return globalContext;
	}

	/**
	 * Returns the next id, truncated to a short
	 */
	public int nextId() {
		idCounter.incrementAndGet();
		// shortValue keeps the low 16 bits, so the 32767th call returns 32767, the 32768th returns
		// -32768, and the 65536th returns 0.
		return idCounter.shortValue();
	}
	
	public DiskCache getImageCache() {
		// Double-checked locking: the volatile field lets the unlocked check see a fully built
		// cache, and the second check inside the lock keeps two threads from each creating one.
		if (imageCache == null) {
			synchronized (this) {
				if (imageCache == null) {
					// The limit is 300 * 1024 * 1024 = 314,572,800 bytes and 3000 files, and each
					// file is named from the MD5 of its image key.
					imageCache = DefaultConfigurationFactory.createDiskCache(this,
							new Md5FileNameGenerator(), 
							300 * 1024 * 1024, 
							3000);
				}
			}
		}
		
		return imageCache;
	}

	public void startBackgroundTasks() {
		networkMonitor.requestWifi();
	}
	
	/**
	 * cleanUpRequests and networkMonitor exist only after onCreate, so this method, startBackgroundTasks
	 * and requestCleanUp need it to have run.
	 */
	public void stopBackgroundTasks() {
		cleanUpRequests.notifyListeners();
	}
	
	@Override
	public void onCreate() {
		// Installed before super.onCreate and every other step, so it is already in place for the
		// rest of start-up.
		CrashHandler.install(getApplicationContext());
		
		super.onCreate();
		// Set before the objects below are built, so any of them that calls getInstance() gets
		// this object.
		instance = this;

		networkMonitor = new NetworkBinder((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE));
		cleanUpRequests = new EventCallbacks();
		
		// Init logging indicator
		Logger.check(new File(IndicatorDirectory.PATH).exists());
		
		Logger.debug(TAG, "onCreate");
		globalContext = new StringListHolder();
		appController = new DownloadFacade(this);
		activityTracker = new ActivityTracker();
		registerActivityLifecycleCallbacks(activityTracker);
		
		// Init device manager
		DeviceManager.getInstance();

		// Set initialized flags
		initialized = true;
		
		// Start background tasks
		startBackgroundTasks();
	}

	/**
	 * Timer:
	 * 
	 * Release the device session when no activity is resumed for 1min
	 * 
	 */
	private class ActivityTracker implements ActivityLifecycleCallbacks {
		/**
		 * Goes up on each resume and down on each pause; zero or below means no activity is in the
		 * foreground.
		 */
		private int activityCount = 0;
		private Handler handler = new Handler(Looper.getMainLooper());

	
		/**
		 * Runs on the main looper. With no user context or no device session it does nothing;
		 * otherwise it destroys the session only when the event helper reports zero processors,
		 * and if not it waits another minute.
		 */
		Runnable expireTask = new Runnable() {
			@Override
			public void run() {
				Logger.info(TAG, "Application timer expired, clearing connections...");
				UserContext userContext = getUserContext();
				
				if (userContext != null) {
					Session session = userContext.getDevContext();
					if (session == null) {
						return;
					}
					
					// Still got active download task, recheck later
					int count = session.getStorageModule().getEventHelper().getProcessorCount();
					if (count == 0) {
						// Detached before destroy, as in releaseDevContext.
						userContext.setDevContext(null);
						session.destroy();
					} else {
						Logger.info(TAG, "Detected download task running, delay expire...");
						scheduleExpire();
					}
				}
			}
		};

		public void scheduleExpire() {
			Logger.info(TAG, "No active activities. Start application expire timer");
			// 1 * 60 * 1000 = 60,000 ms. Repeated posts can queue several copies, and
			// removeCallbacks in cancelExpire drops every pending copy.
			handler.postDelayed(expireTask, 1 * 60 * 1000);
		}
		
		public void cancelExpire() {
			Logger.info(TAG, "Remove application expire timer");
			handler.removeCallbacks(expireTask);
		}

		@Override
		public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}

		@Override
		public void onActivityDestroyed(Activity activity) {}

		@Override
		public void onActivityPaused(Activity activity) {
			// Switching screens pauses the old activity before the new one resumes: the count
			// going from 1 to 0 schedules the timer, then 0 to 1 cancels it, so the session
			// survives normal navigation.
			if (--activityCount <= 0) {
				scheduleExpire();
			}
		}

		@Override
		public void onActivityResumed(Activity activity) {
			++activityCount;
			cancelExpire();
		}

		@Override
		public void onActivitySaveInstanceState(Activity activity,
				Bundle outState) {}

		@Override
		public void onActivityStarted(Activity activity) {}

		@Override
		public void onActivityStopped(Activity activity) {}
	}
}
