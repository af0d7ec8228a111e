/*
 * Owns one device session: the constructor builds the protocol, connection manager, modules,
 * monitor and downloader through factory methods, selects the wifi channel and installs an initial
 * Session2. Work runs on one single-thread executor, so initAsync, switchChannel, teardownAsync
 * and tasks queued through submitTask run one at a time in submission order. initialize connects
 * wifi, negotiates a Session2, sets the device clock and checks each module before marking the
 * session valid, while doDeinit reverses this and shuts the executor down. Results and state
 * changes go out on a private EventBus.
 */
package com.jaltatia.wearablecamera.core;

import android.content.Context;
import android.os.Bundle;

import com.jaltatia.wearablecamera.app.WearableCameraApplication;
import com.jaltatia.wearablecamera.core.CommandChannel.ChannelException;
import com.jaltatia.wearablecamera.core.DeviceEvents.ConnStateChangedEvent.ChannelType;
import com.jaltatia.wearablecamera.core.DeviceEvents.ResultStatus;
import com.jaltatia.wearablecamera.core.DeviceEvents.ResultStatus.ErrorType;
import com.jaltatia.wearablecamera.core.DeviceProtocol.FailureException;
import com.jaltatia.wearablecamera.core.DeviceProtocol.InvalidReturnException;
import com.jaltatia.wearablecamera.core.DeviceProtocol.MessageIdMismatchException;
import com.jaltatia.wearablecamera.core.DeviceProtocol.MismatchException;
import com.jaltatia.wearablecamera.core.device.CaptureModes;
import com.jaltatia.wearablecamera.core.device.DevInfo;
import com.jaltatia.wearablecamera.core.device.GroupOperationResult;
import com.jaltatia.wearablecamera.core.device.MediaUtils.InvalidUriException;
import com.jaltatia.wearablecamera.core.device.TaskInfo;
import com.jaltatia.wearablecamera.core.download.MediaFetcher;
import com.jaltatia.wearablecamera.network.Logger;

import java.util.HashSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;

public abstract class Session {
	private final static String TAG = Session.class.getSimpleName();
	
	public static class ProfileEvent {
	    public int event;
	    public int error;

	    public ProfileEvent(int event, int error) {
	        this.event = event;
	        this.error = error;
	    }

	    @Override
	    public String toString() {
	        return "ProfileEvent [event=" + event + ", error=" + error + "]";
	    }
	}
	
	/**
	 * Captures the owner's current channel and Session2 when built, so a task runs against them
	 * even if the owner switches channel or session before it executes. run maps the outcome to an
	 * event code passed to reply: 256 cancelled, 64 invalid session or internal error, 4 channel
	 * error, 8 malformed JSON, 16 bad return value; on success execute calls reply itself.
	 */
	public static abstract class DeviceTask implements Runnable {
		int taskId;
		int flags;
		Session owner;
		CommandChannel channel;
		Session2 sessionRef;
		protected boolean running = true;
		protected boolean cancelled = false;

		public DeviceTask(Session owner, int id, int f) {
			taskId = id;
			flags = f;
			this.owner = owner;
			channel = owner.getCurrentChannel();
			sessionRef = owner.getSession();
		}

		public void reply(int event, Object data) {
			// The sign bit of flags picks InternalCmdEvent through postOutcome over CmdEvent
			// through postResult; both receive flags first and taskId second. Example: flags 5,
			// taskId 71 and event 0 post CmdEvent(5, 71, 0, data).
			if ((flags & 0x80000000) != 0) {
				owner.postOutcome(flags, taskId, event, data);
			} else {
				owner.postResult(flags, taskId, event, data);
			}
		}

		public abstract void execute(CommandChannel channel, Session2 session)
				throws InvalidUriException, ChannelException,
				InvalidReturnException, MessageIdMismatchException,
				MismatchException, FailureException, JSONException;

		@Override
		public void run() {
			// The do-while(false) lets break skip execute while still reaching the cleanup below.
			do {
				if (cancelled) {
					Logger.debug(TAG, "Dev task canceled");
					reply(256, null);
					break;
				} else if (!sessionRef.isValid() && taskId != 3) {
					Logger.error(TAG, "Command dropped since session not valid");
					reply(64, null);
					break;
				}

				try {
					execute(channel, sessionRef);
				} catch (ChannelException e) {
					Logger.error(TAG, "Channel error", e);
					reply(4, e);
				} catch (JSONException e) {
					Logger.error(TAG, "Malformed data", e);
					reply(8, e);
				} catch (InvalidReturnException e) {
					// A return value of -2 replaces the session with a fresh initial one before
					// the error is reported.
					if (e.returnValue == -2) {
						owner.setSession(owner.createInitialSession());
					}
					Logger.error(TAG, "RVal error", e);
					reply(16, e.returnValue);
				} catch (MessageIdMismatchException e) {
					Logger.error(TAG, "Internal error", e);
					reply(64, e);
				} catch (InvalidUriException e) {
					Logger.error(TAG, "Internal error", e);
					reply(64, e);
				} catch (FailureException e) {
					Logger.error(TAG, "Internal error", e);
					reply(64, e);
				} catch (MismatchException e) {
					Logger.error(TAG, "Internal error", e);
					reply(64, e);
				}
			} while (false);

			// Only the listed checked exceptions are caught; a runtime exception skips
			// onTaskFinished and keeps the references.
			owner.onTaskFinished(this);
			channel = null;
			sessionRef = null;
			owner = null;
		}

		public void replyResult(GroupOperationResult result) {
			// Event 0 when result.isAll() is true, 512 otherwise.
			int eventId = result.isAll()?0:512;
			if ((flags & 0x80000000) != 0) {
				owner.postOutcome(flags, taskId, eventId, result);
			} else {
				owner.postResult(flags, taskId, eventId, result);
			}
		}
	}

	protected boolean destroyed = false;
	protected ConnectionManager connectionMgr;
	protected MediaFetcher downloader;
	protected ModuleController cameraModule;
	protected CameraController systemModule;
	protected MediaRequestManager storageModule;
	protected DeviceMonitor deviceMonitor;
	protected de.greenrobot.event.EventBus eventBus = new de.greenrobot.event.EventBus();
	protected Session2 session;
	private Bundle extras = new Bundle();

	protected HashSet<DeviceTask> taskSet = new HashSet<DeviceTask>();
	protected DevInfo config;
	/**
	 * Set only through setValid; isSessionValid also requires the Session2 itself to be valid.
	 */
	private volatile boolean sessionValid;

	protected DeviceProtocol transport;
	protected CommandChannel currentChannel;

	protected ExecutorService executor;

	/**
	 * Order matters: connectionMgr must exist before selectChannel, and systemModule before
	 * setSession, which calls its handleResult or handleError; downloads start before the
	 * downloader is created.
	 */
	public Session(DevInfo config) {
		this.config = config;
		destroyed = false;
		executor = Executors.newSingleThreadExecutor();
		transport = createTransport();
		connectionMgr = createConnectionManager();
		
		storageModule = createStorageModule();
        cameraModule = createCameraModule();
        systemModule = createSystemModule();
		deviceMonitor = createDeviceMonitor();
		storageModule.startDownloads();
		downloader = createDownloader();
		
        // default to wifi channel

        selectChannel(DeviceEvents.ConnStateChangedEvent.ChannelType.WIFI);
		setSession(createInitialSession());
	}

    public boolean isFeatureEnabled() {
        return config.isSmartCharger();
    }

	private void onSessionChanged(Session2 oldSession, Session2 newSession) {
		Logger.debug(TAG, "Session state changed: old(" + oldSession
				+ ") ,new(" + newSession + ")");
		eventBus.postSticky(new DeviceEvents.SessionChangedEvent(oldSession, newSession));
	}

	/**
	 * Runs on the executor through initAsync and returns a LoadingEvent whose errno is 0 on
	 * success, 3 when the device returns -3 while creating the session, 2 when setting the clock
	 * fails, and -1 for every other failure. The valid flag is cleared first and set only after
	 * every check passes.
	 */
	private DeviceEvents.LoadingEvent initialize() {
		DeviceEvents.LoadingEvent er = new DeviceEvents.LoadingEvent(-1);
		Session2 s;

		setValid(false);

		DeviceEvents.ConnStateChangedEvent.ChannelType channelType = DeviceEvents.ConnStateChangedEvent.ChannelType.WIFI;
		CommandChannel cl = connectionMgr.getChannel(channelType);

		int ret = 0;
		s = createInitialSession();
		ret = connectChannelSync(channelType);
		if (ret != 0) {
			Logger.error(TAG, "INIT: Failed to connect channel");
			return er;
		}

		try {
			// createSession swallows channel, JSON and message-id errors and returns an initial
			// session instead, so only InvalidReturnException reaches the catch.
			s = createSession(cl);
			if (!s.isValid()) {
				Logger.error(TAG, "INIT: Failed to init session");
				return er;
			}
		} catch (InvalidReturnException e) {
			Logger.error(TAG, "INIT: Failed to init session, error = " + e.returnValue);
			if (e.returnValue == -3) {
				er.errno = 3;
			}
			return er;
		}

		// The session is installed before the clock is set, so a clock failure leaves it in place
		// while the valid flag stays false.
		setSession(s);
		ret = setClock(cl, s);
		if (ret != 0) {
			Logger.error(TAG, "INIT: Failed to set clock");
			er.errno = 2;
			return er;
		}

		if (cameraModule != null) {
			ResultStatus status = cameraModule.getStatus();
			if (status.status != ErrorType.NONE) {
				Logger.error(TAG, "INIT: Failed to initiate camera module");
				return er;
			}
		}

		if (systemModule != null) {
			ResultStatus status = systemModule.getStatus();
			if (status.status != ErrorType.NONE) {
				Logger.error(TAG, "INIT: Failed to initiate system module");
				return er;
			}
		}

		if (storageModule != null) {
			ResultStatus status = storageModule.getStatus();
			if (status.status != ErrorType.NONE) {
				Logger.error(TAG, "INIT: Failed to initiate storage module");
				return er;
			}
		}

		if (deviceMonitor != null) {
			// The monitor is started here, while the other modules are only checked for an error
			// status.
			ResultStatus status = deviceMonitor.start();
			if (status.status != ErrorType.NONE) {
				Logger.error(TAG, "INIT: Failed to initiate device monitor");
				return er;
			}
		}

		Logger.info(TAG, "INIT: succeeded");
		setValid(true);
		er.errno = 0;
		return er;
	}

	public DevInfo getConfig() {
		return config;
	}
	
	public TaskInfo getMonitorInfo() {
		return deviceMonitor.getState();
	}

    /**
     * Deinit runs first, so the valid flag is cleared and the executor shut down before modules
     * are stopped and storage released; destroyed is set last.
     */
    public void destroy() {
		Logger.debug(TAG, "Destroyed");

		shutdown();
		if (cameraModule != null) {
			cameraModule.stopTask();
		}

		if (systemModule != null) {
			systemModule.stopTask();
		}

		if (storageModule != null) {
			storageModule.stopDownloads();
			storageModule.release();
		}

		onDeinit(true);

		switchChannel(ChannelType.WIFI, nextId());
		switchChannel(ChannelType.BLE, nextId());

		if (connectionMgr != null) {
			connectionMgr.destroy();
		}
		
		if (deviceMonitor != null) {
			deviceMonitor.destroy();
		}

		destroyed = true;
	}

	public boolean isDestroyed() {
		return destroyed;
	}

	public CaptureModes getSettings() {
	    return systemModule.getProfile().getCollector();
    }

	protected MediaFetcher createDownloader() {
		return new MediaFetcher(this);
	}

	public DeviceMonitor getDeviceMonitor() {
		return deviceMonitor;
	}

	public int shutdown() {
		doDeinit();
		return 0;
	}

	/**
	 * Clearing the valid flag first makes isSessionValid false during teardown. executor.shutdown
	 * lets queued work finish but refuses new work, so later execute and submitTask calls only
	 * log.
	 */
	public void doDeinit() {
		setValid(false);

		if (deviceMonitor != null) {
			deviceMonitor.stop();
		}

		if (storageModule != null) {
			storageModule.deinit();
		}

		if (systemModule != null) {
			systemModule.deinit();
		}

		if (cameraModule != null) {
			cameraModule.deinit();
		}

		if (executor != null) {
			executor.shutdown();
		}
		
		setSession(createInitialSession());
		disconnectChannelSafe(ChannelType.WIFI);

		Logger.info(TAG, "DEINIT: succeeded");
	}

    protected abstract Session2 createInitialSession();

	/**
	 * Sends the current wall-clock time in milliseconds; any exception becomes -1.
	 */
	protected int setClock(CommandChannel command, Session2 s) {
		try {
			transport.setTime(command, s, System.currentTimeMillis());
			return 0;
		} catch (Exception e) {
			return -1;
		}
	}

	/**
	 * Returns taskId at once; the queued job posts a result with type 2 and error 0 carrying the
	 * channel, or error 4 carrying the exception.
	 */
	public synchronized int switchChannel(final ChannelType channel,
			final int taskId) {
		execute(new Runnable() {
			@Override
			public void run() {
				try {
					connectionMgr.disconnectChannel(channel);
					postResult(taskId, 2, 0, channel);
				} catch (Exception e) {
					connectionMgr.disconnectChannel(channel);
					postResult(taskId, 2, 4, e);
				}
			}
		});
		return taskId;
	}

    protected abstract ModuleController createCameraModule();

    protected abstract String getDefaultName(Context context);
	
	public String getString(Context ctx, int id) {
		return ctx.getString(id, getDefaultName(ctx));
	}

	// register an event object
	public void registerEvent(Object obj) {
		connectionMgr.postEvent(obj);
	}

	protected void execute(Runnable command) {
		if (executor != null && !executor.isShutdown()) {
			executor.execute(command);
		} else {
			Logger.debug(TAG, "Cmd executor isShutdown");
		}
	}

    /**
     * Queues without the shutdown check that submitTask performs.
     */
    protected void queueTask(DeviceTask task) {
        executor.execute(task);
    }

    protected void submitTask(DeviceTask task) {
        if (executor != null && !executor.isShutdown()) {
            queueTask(task);
        } else {
            Logger.debug(TAG, "Cmd executor isShutdown");
        }
    }

	public synchronized void setValid(boolean valid) {
		sessionValid = valid;
	}

	/**
	 * Channel, JSON and message-id errors are swallowed, leaving the initial session;
	 * InvalidReturnException is rethrown. The finally block swaps a null or invalid result for a
	 * new initial session.
	 */
	protected Session2 createSession(CommandChannel channel) throws InvalidReturnException {
		Session2 session = createInitialSession();
		try {
			session = transport.createSession(channel);
		} catch (JSONException e) {
		} catch (ChannelException e) {
		} catch (MessageIdMismatchException e) {
		} catch (InvalidReturnException e) {
			throw e;
		} finally {
			if (session == null || !session.isValid()) {
				session = createInitialSession();
			}
		}

		return session;
	}

    protected abstract CameraController createSystemModule();

    protected abstract MediaRequestManager createStorageModule();

    protected abstract DeviceProtocol createTransport();

	/**
	 * seq is copied into the LoadingEvent, which is posted sticky so a subscriber registering
	 * later still receives it.
	 */
	public void initAsync(final int seq) {
		execute(new Runnable() {
			@Override
			public void run() {
				DeviceEvents.LoadingEvent type = initialize();
				type.seq = seq;
				postEventLater(type);
			}
		});
	}

	public void postResult(int taskId, int evtType, int errno, Object data) {
		eventBus.post(new DeviceEvents.CmdEvent(taskId, evtType, errno, data));
	}

	/**
	 * Equal sessions are ignored. Otherwise the hooks and systemModule see the new session before
	 * the sticky SessionChangedEvent carrying old and new is posted.
	 */
	public synchronized void setSession(Session2 newSession) {
		if (!newSession.equals(session)) {
			Session2 oldSession = session;
			session = newSession;
			if (newSession.isValid()) {
				onSessionActive();
				systemModule.handleResult(newSession);
			} else {
				onSessionInactive();
				systemModule.handleError(newSession);
			}

			onSessionChanged(oldSession, newSession);
		}
	}

    public void selectChannel(ChannelType type) {
        currentChannel = connectionMgr.getChannel(type);
    }

	/**
	 * Any failure disconnects that channel again and yields -1.
	 */
	protected int connectChannelSync(ChannelType channelType) {
		try {
			connectionMgr.connectChannel(channelType);
			return 0;
		} catch (Exception e) {
			connectionMgr.disconnectChannel(channelType);
			return -1;
		}
	}

	public void unregisterEvent(Object evt) {
		connectionMgr.removeEvent(evt);
	}

	protected void onSessionActive() {
	}

	protected void onSessionInactive() {
	}

	protected void onDeinit(boolean stamp) {
	}

	protected void postOutcome(int seq, int event, int error, Object data) {
		eventBus.post(new DeviceEvents.InternalCmdEvent(seq, event, error, data));
	}

	protected void onTaskFinished(DeviceTask m) {
	}

	/**
	 * These wrappers act on subscribers, not events: postSticky and dispatchEvent register the
	 * object for sticky events, postNow registers it, and postAsync and postBackground unregister
	 * it.
	 */
	public void postSticky(Object event) {
		eventBus.registerSticky(event);
	}

	protected void disconnectChannelSafe(ChannelType type) {
		try {
			connectionMgr.disconnectChannel(type);
		} catch (Exception e) {
		}
	}

	public ModuleController getCameraModule() {
		return cameraModule;
	}

	public CameraController getSystemModule() {
		return systemModule;
	}

	public MediaRequestManager getStorageModule() {
		return storageModule;
	}

	public void postAsync(Object event) {
		eventBus.unregister(event);
	}

	public void postBackground(Object event) {
		eventBus.unregister(event);
	}

	public ConnectionManager getConnectionManager() {
		return connectionMgr;
	}

	public void postNow(Object event) {
		eventBus.register(event);
	}

	public DeviceProtocol getTransport() {
		return transport;
	}

	public boolean hasRegistered(Object evt) {
		return eventBus.isRegistered(evt);
	}

	public MediaFetcher getDownloader() {
		return downloader;
	}

	public void dispatchEvent(Object evt) {
		eventBus.registerSticky(evt);
	}

	protected abstract ConnectionManager createConnectionManager();

	protected DeviceMonitor createDeviceMonitor() {
		return new DeviceMonitor(this);
	}

	public void postEventSync(Object evt) {
		eventBus.post(evt);
	}

	public Bundle getExtras() {
		return extras;
	}

	public void clear() {
		extras.clear();
	}

	public void postEventLater(Object evt) {
		eventBus.postSticky(evt);
	}

	public synchronized boolean isConnected() {
		return getCurrentChannel().isConnected();
	}

	/**
	 * All three must hold: a Session2 is set, the valid flag is on (initialize sets it on success)
	 * and the Session2 reports itself valid.
	 */
	public synchronized boolean isSessionValid() {
		return session != null && sessionValid && session.isValid();
	}

	/**
	 * Returns a new id from the application; destroy passes it as a switchChannel task id.
	 */
	public int nextId() {
		return WearableCameraApplication.getInstance().nextId();
	}

	public void teardownAsync() {
		execute(new Runnable() {
			@Override
			public void run() {
				shutdownAll();
			}
		});
	}

	public synchronized Session2 getSession() {
		return session;
	}

	/**
	 * Runs on the executor from teardownAsync; after closing modules and calling
	 * deviceMonitor.onStart it posts a non-sticky ProfileEvent with event 257 and error 0.
	 */
	private void shutdownAll() {
		if (cameraModule != null) {
			cameraModule.close();
		}

		if (systemModule != null) {
			systemModule.close();
		}

		if (storageModule != null) {
			storageModule.close();
		}

		if (deviceMonitor != null) {
			deviceMonitor.onStart();
		}

		ProfileEvent e = new ProfileEvent(
				257, 0);
		eventBus.post(e);
	}

	public synchronized CommandChannel getCurrentChannel() {
		return currentChannel;
	}

	public boolean supportsOffline() {
		return false;
	}

	/**
	 * Wifi use follows config.isCameraTcp and BLE use follows config.isCameraHttp.
	 */
	public boolean canUseWifi() {
		return config.isCameraTcp();
	}

	public boolean canUseBle() {
		return config.isCameraHttp();
	}
}
