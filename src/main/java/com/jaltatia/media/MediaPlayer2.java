/*
 * Plays a URL or local file through separate audio and video decode loops run by Android message
 * handlers, and reports events on the main thread to listeners it holds only weakly. Public calls
 * such as play, pause, seekTo, stop and release change a caller-side state and send a command to a
 * PlayerHandler on a "player cache" HandlerThread that prepare creates. Until that handler exists,
 * each command is bounced through the main-thread ListenerHandler and retried every 20 ms. The
 * PlayerHandler drives its StreamHandlers on the same looper; they configure their decoders, poll
 * until ready and then loop on decode messages, while a clock (an audio PlaybackController or a 30
 * Hz TimerScheduler) paces the video renderer. Decoder result codes turn into stop, completion or
 * error events, and position updates are throttled before they reach the position listener.
 */
package com.jaltatia.media;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaFormat;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.view.SurfaceHolder;

import com.jaltatia.media.DecodeListener.ErrorCode;
import com.jaltatia.media.DecodeListener.ResultListener;
import com.jaltatia.media.DecodeListener.TimestampListener;
import com.jaltatia.media.player.Controller;
import com.jaltatia.media.player.Decoder;
import com.jaltatia.media.player.Frame;
import com.jaltatia.media.player.MediaSource;
import com.jaltatia.media.player.Player;
import com.jaltatia.media.player.RecordingPlayer;
import com.jaltatia.media.player.VideoRenderer;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Two state fields are kept. state is changed by the public methods on the caller's thread and
 * decides which commands are sent. handlerState is changed on the player looper as those commands
 * and decoder results arrive.
 */
public final class MediaPlayer2 implements RecordingPlayer
{
    /**
     * Gates logError and logInfo; while false, neither builds a message.
     */
    public static boolean debugEnabled = false;
    /**
     * Replaces the whole option set with the given options. A null array leaves the set unchanged
     * and an empty one clears it.
     */
    public MediaPlayer2 setDisplayOptions(DisplayOption... options)
    {
        if(null != options)
        {
            displayOptions.clear();
            for(DisplayOption option : options)
                displayOptions.add(option);
        }
        return this;
    }

    public enum DisplayOption
    {
        /**
         * When present, the stop path clears the rendered frame if a renderer exists.
         */
        DISPLAY_BLACK_WHEN_STOP,
    }

    public enum ScaleMode
    {
        /**
         * Only FIT_XY changes behaviour: it is passed to CodecPlayer as a flag when the renderer
         * is built, so the mode must be set before prepare, or before a video stream is rebuilt,
         * to take effect.
         */
        CENTER_CROP, FIT_CENTER, FIT_XY,
    }

    /**
     * Lifecycle gate used by both state fields. IDLE cannot play, so prepare has to run first, and
     * neither pause nor stop is allowed from IDLE.
     */
    enum PlayerState
    {
        IDLE, PREPARE, PLAY, PAUSE, STOP;

        boolean isPlaying()
        {
            return (PLAY == this);
        }

        boolean canPlay()
        {
            // From PLAY this is false, so a repeated play call sends nothing.
            return ((PREPARE == this) || (PAUSE == this) || (STOP == this));
        }

        boolean canPause()
        {
            return (PLAY == this);
        }

        boolean canStop()
        {
            return ((PLAY == this) || (PAUSE == this));
        }
    }

    /**
     * Chooses between this player and AndroidMediaPlayer by useTPPlayer, and calls prepare before
     * adding the listeners. For this player, listener messages are queued on the main looper, so
     * if create runs on the main thread none of them is handled before the listeners are added.
     */
    public static RecordingPlayer create(String url, Context context, GLSurfaceView v, boolean hasAudio, boolean useTPPlayer, DecodeListener... listeners)
    {
        RecordingPlayer player;

        if(useTPPlayer)
        {
            player = new MediaPlayer2().setContext(context).setView(v).setAudioEnabled(hasAudio).setUrl(url).setKeepScreenOn(true).prepare();

            MediaPlayer2 amp = (MediaPlayer2)player;
            for(DecodeListener listener : listeners)
                amp.addListener(listener);
        }else
        {
            // GLSurfaceView registers itself as a callback of its own holder; removing it leaves
            // the surface to the player.
            SurfaceHolder holder = v.getHolder();
            holder.removeCallback(v);
            player = new AndroidMediaPlayer().setSurfaceHolder(holder).setDataSource(url).setUseAudioStream(hasAudio).setScreenOnWhilePlaying(true).prepare();

            AndroidMediaPlayer amp = (AndroidMediaPlayer)player;
            for(DecodeListener listener : listeners)
                amp.addListener(listener);
        }
        return player;
    }

    /**
     * Runs on the main looper and passes player events out to listeners. Every listener is held
     * through a WeakReference, so the player never keeps one alive; a collected listener is
     * skipped, and it is pruned on the next hasListener or removeListener scan. Every callback
     * except position updates is skipped while callbacksSuppressed is set.
     */
    class ListenerHandler extends Handler
    {
        private final List<WeakReference<DecodeListener>> listeners = new ArrayList<WeakReference<DecodeListener>>();

        /**
         * Single position listener; setPositionListener replaces it rather than adding one.
         */
        private WeakReference<TimestampListener> positionListener;

        private long positionIntervalMs;

        /**
         * Starts at 0, so the first report passes the interval check as soon as elapsedRealtime is
         * at least the interval.
         */
        private long lastPositionReport;

        private WeakReference<ResultListener> eventListener;

        private boolean positionEnabled;

        public ListenerHandler(Looper looper)
        {
            super(looper);
        }

        /**
         * Called from the player looper on every position change and drops updates that come
         * sooner than positionIntervalMs after the last one sent. Example with an interval of 500:
         * with the last report at 10,000 ms, a call at 10,300 is dropped, while one at 10,500 is
         * sent and becomes the new reference time.
         */
        public void sendPositionIfDue(long position)
        {
            if(positionEnabled)
            {
                long now = SystemClock.elapsedRealtime();
                if((now - lastPositionReport) >= positionIntervalMs)
                {
                    lastPositionReport = now;
                    sendMessage(obtainMessage(MSG_LISTENER_NOTIFY_POSITION, position));
                }
            }
        }

        /**
         * A null listener turns reporting off; the interval is stored either way. Because the
         * check in sendPositionIfDue uses >=, an interval of 0 or below sends every update.
         */
        public void setPositionListener(TimestampListener position, long interval)
        {
            positionEnabled = (position != null);
            positionListener = positionEnabled ? new WeakReference<TimestampListener>(position) : null;
            positionIntervalMs = interval;
        }

        /**
         * A null argument is ignored, so the event listener can be replaced here but never
         * cleared.
         */
        public void setEventListener(ResultListener event)
        {
            if(null != event)
                eventListener = new WeakReference<ResultListener>(event);
        }

        /**
         * Compares by identity and removes cleared references during the same scan.
         */
        public boolean hasListener(DecodeListener listener)
        {
            boolean contains = false;

            Iterator<WeakReference<DecodeListener>> iter = listeners.iterator();
            while(iter.hasNext())
            {
                DecodeListener l = iter.next().get();
                if(null == l)
                    iter.remove();
                else if(listener == l)
                    contains = true;
            }
            return contains;
        }

        public void addListener(DecodeListener listener)
        {
            // Null and duplicate listeners are ignored, so each listener gets each event once.
            if((listener != null) && !hasListener(listener))
            {
                listeners.add(new WeakReference<DecodeListener>(listener));
            }
        }

        public void removeListener(DecodeListener listener)
        {
            if(null != listener)
            {
                Iterator<WeakReference<DecodeListener>> iter = listeners.iterator();
                while(iter.hasNext())
                {
                    DecodeListener l = iter.next().get();
                    // Removes the matching entry and any cleared reference passed on the way.
                    if((null == l) || (listener == l))
                    {
                        iter.remove();
                    }
                }
            }
        }

        @Override
        public void handleMessage(Message msg)
        {
            // These what values are numbered apart from the player and stream handler codes: 4
            // here means playback complete, while 4 on the player handler means pause. This
            // handler is also given to MediaClientJNI in prepare.
            switch(msg.what)
            {
                case MSG_LISTENER_NOTIFY_COMPLETION:
                {
                    // The bitmap arrives in obj, and the saved path, or null, arrives under
                    // "filePath" in the bundle that SnapshotTask fills.
                    Bundle be = msg.getData();
                    Bitmap bitmap = (Bitmap)msg.obj;
                    String snapshotPath = be.getString("filePath");

                    for(WeakReference<DecodeListener> wl : listeners)
                    {
                        DecodeListener l = wl.get();
                        if((null != l) && !callbacksSuppressed)
                            l.onSnapshot(MediaPlayer2.this, bitmap, snapshotPath);
                    }
                    break;
                }
                case MSG_LISTENER_NOTIFY_RESULT:
                {
                    if(null != eventListener)
                    {
                        ResultListener l = eventListener.get();
                        if((null != l) && !callbacksSuppressed)
                        {
                            Bundle be = msg.getData();
                            String snapshotPath = be.getString("filePath");
                            l.onResult((ResultListener.Status)msg.obj, snapshotPath);
                        }
                    }
                    break;
                }
                case MSG_LISTENER_NOTIFY_POSITION:
                {
                    TimestampListener position = (null != positionListener) ? positionListener.get() : null;
                    // If the weakly held listener has been collected, reporting is switched off
                    // until setPositionListener is called again, so the log line appears once
                    // rather than on every update.
                    if(null != position)
                        position.onTimestamp((Long)msg.obj);
                    else
                    {
                        logError("lost position listener! player just hold weak reference");
                        positionEnabled = false;
                    }
                    break;
                }
                case MSG_LISTENER_NOTIFY_ERROR:
                {
                    for(WeakReference<DecodeListener> wl : listeners)
                    {
                        DecodeListener l = wl.get();
                        if((null != l) && !callbacksSuppressed)
                            l.onError(MediaPlayer2.this, (ErrorCode)msg.obj);
                    }
                    break;
                }
                case MSG_LISTENER_NOTIFY_PREPARED:
                {
                    for(WeakReference<DecodeListener> wl : listeners)
                    {
                        DecodeListener l = wl.get();
                        if((null != l) && !callbacksSuppressed)
                            l.onFrameSize(MediaPlayer2.this, msg.arg1, msg.arg2);
                    }
                    break;
                }
                // Posted when the player looper starts its clock after every stream is ready.
                case MSG_LISTENER_NOTIFY_PLAY:
                {
                    for(WeakReference<DecodeListener> wl : listeners)
                    {
                        DecodeListener l = wl.get();
                        if((null != l) && !callbacksSuppressed)
                            l.onFrameDecoded(MediaPlayer2.this);
                    }
                    break;
                }
                case MSG_PLAYER_STATE_PLAYBACK_COMPLETE:
                {
                    for(WeakReference<DecodeListener> wl : listeners)
                    {
                        DecodeListener l = wl.get();
                        if((null != l) && !callbacksSuppressed)
                            l.onFrameFinished(MediaPlayer2.this);
                    }
                    break;
                }
                case MSG_LISTENER_NOTIFY_PROGRESS:
                {
                    if((null != eventListener) && !callbacksSuppressed)
                    {
                        ResultListener l = eventListener.get();
                        if(null != l)
                            l.onProgress((Long)msg.obj);
                    }
                    break;
                }
                // Retry path for commands sent before a usable PlayerHandler exists. arg1 holds
                // the command's what and obj holds its argument. dispatchMessage either delivers
                // the command or posts this message again with a 20 ms delay, so the command keeps
                // cycling until prepare's thread has created the handler.
                case MSG_PLAYER_SCHEDULE_WHEN_READY:
                {
                    logInfo("schedule when ready, msgWhat=" + msg.arg1);
                    MediaPlayer2.this.dispatchMessage(msg.arg1, msg.obj);
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * Volatile because it is set and cleared on the player looper and read by the public methods
     * on the caller's thread. A null value also tells a new prepare thread that the previous
     * release has finished.
     */
    private volatile PlayerHandler playerHandler;

    /**
     * Set by suppressCallbacks and cleared again by prepare and play.
     */
    private boolean callbacksSuppressed = false;

    private final ListenerHandler listenerHandler;

    private final SurfaceHolder.Callback surfaceCallback;
    /**
     * Last playback position. Seeks, stream progress and completion write it on the player looper,
     * and getCurrentPosition reads it.
     */
    private long position;

    /**
     * Taken from the controller when playback starts. A value of 0 or less means no known
     * duration, which also turns off seek clamping and looping.
     */
    private long duration;
    /**
     * Source-side control (play, seek, pause, stop, record, release), from FileSource or
     * MediaClientJNI. prepare sets it on the player looper and release clears it.
     */
    private Player controller;
    private MediaSource playbackClock;
    /**
     * Renderer of the current CodecPlayer, used for snapshots, view rebinding and clearing to
     * black on stop; it is replaced when the video stream is rebuilt.
     */
    private VideoRenderer frameSource;

    private PlayerState state = PlayerState.IDLE;
    private final EnumSet<DisplayOption> displayOptions;

    private Uri videoUri;

    private Context appContext;

    private Executor executor;

    private boolean videoEnabled = true;

    private boolean audioEnabled = true;

    private WeakReference<GLSurfaceView> viewRef;

    private SurfaceHolder surfaceHolder;

    private boolean keepScreenOn;

    private ScaleMode scaleMode;

    /**
     * Six positional values built by setHttpParams2, handed to MediaClientJNI by prepare and then
     * set to null.
     */
    private Object[] httpParams;

    // messages for the listener handler
    private static final int MSG_PLAYER_SCHEDULE_WHEN_READY = -1;

    private static final int MSG_LISTENER_NOTIFY_POSITION = -2;

    private static final int MSG_LISTENER_NOTIFY_PREPARED = 2;

    private static final int MSG_LISTENER_NOTIFY_PLAY = 3;

    private static final int MSG_PLAYER_STATE_PLAYBACK_COMPLETE = 4;

    private static final int MSG_LISTENER_NOTIFY_COMPLETION = 5;

    private static final int MSG_LISTENER_NOTIFY_ERROR = 6;

    private static final int MSG_LISTENER_NOTIFY_RESULT = 7;

    private static final int MSG_LISTENER_NOTIFY_PROGRESS = 8;

    // messages for the player handler
    private static final int MSG_PLAYER_STATE_PREPARE = 2;

    /**
     * Some values repeat listener codes, but each set is only ever sent as what to its own
     * handler.
     */
    private static final int MSG_PLAYER_STATE_PLAY = 3;

    private static final int MSG_PLAYER_STATE_PAUSE = 4;

    private static final int MSG_PLAYER_STATE_STOP = 6;

    private static final int MSG_PLAYER_STATE_RELEASE = 7;

    // messages for the stream handlers
    private static final int MSG_STREAM_CODEC_CONFIG = 102;

    /**
     * StreamHandler handles these in the order CODEC_CONFIG, WAIT_READY, DECODE by falling
     * through, so one config message runs all three steps when each of them succeeds.
     */
    private static final int MSG_STREAM_WAIT_READY = 103;

    private static final int MSG_STREAM_DECODE = 105;

    private static final int MSG_STREAM_RESET_SEEK = 104;

    /**
     * Sends a command to the player looper if a handler exists and has not been marked released.
     * Otherwise it passes the command to the listener handler as MSG_PLAYER_SCHEDULE_WHEN_READY,
     * with the command in arg1, and that message comes back here after 20 ms. Example: a play()
     * right after prepare(), before the "player cache" thread has built its handler, keeps
     * retrying until playerHandler is set and then delivers PLAY.
     */
    private void dispatchMessage(int msgWhat, Object o)
    {
        PlayerHandler handler = playerHandler;
        if((null != handler) && !handler.released)
            handler.sendMessage(handler.obtainMessage(msgWhat, o));
        else
            postEventWithArgs(MSG_PLAYER_SCHEDULE_WHEN_READY, o, msgWhat);
    }

    /**
     * Builds a new video stream in place of the stream that reported result -6, on that stream's
     * looper. It reads the current buffers from the controller as a MediaClientJNI and builds the
     * CodecPlayer and StreamHandler the same way prepare does. The new renderer becomes
     * frameSource and the clock's listener. The reporting stream is then removed with its cache
     * released, and the new one is registered with canStart so it starts configuring at the
     * current position.
     */
    private void attachStreams(StreamHandler audioStream)
    {
        Frame videoInput = ((MediaClientJNI)controller).getVideoBuffer();
        Frame audioInput = ((MediaClientJNI)controller).getAudioBuffer();
        GLSurfaceView v = (null != viewRef) ? viewRef.get() : null;

        boolean fitXY = (scaleMode == ScaleMode.FIT_XY);
        CodecPlayer codecPlayer = new CodecPlayer(videoInput, v, fitXY);
        StreamHandler videoStream = new StreamHandler(audioStream.getLooper(), codecPlayer, "video");

        frameSource = codecPlayer.getRenderer();
        videoStream.setArgs(surfaceHolder);
        // As in video-only prepare: without audio, the codec player also takes the audio buffer.
        if(!audioEnabled && videoEnabled)
            codecPlayer.queueFrames(audioInput);

        playerHandler.streamTimer.addListeners(codecPlayer);
        playerHandler.removeStream(audioStream, true);
        playerHandler.registerStream(videoStream, true);
    }

    /**
     * Joins the parts with no separator; for example, logInfo(name, " configure ok") logs "video
     * configure ok".
     */
    static void logError(String... s)
    {
        if(debugEnabled)
        {
            StringBuilder msg = new StringBuilder();
            for(String ss : s)
                msg.append(ss);
            Log.e(MEDIA_PLAYER_DEBUG_TAG, msg.toString());
        }
    }

    static void logInfo(String... s)
    {
        if(debugEnabled)
        {
            StringBuilder msg = new StringBuilder();
            for(String ss : s)
                msg.append(ss);
            Log.i(MEDIA_PLAYER_DEBUG_TAG, msg.toString());
        }
    }

    /**
     * Runs on the "player cache" looper and handles the commands. PLAY starts or resumes the
     * controller and asks each stream to configure, and PREPARE, sent by the streams once all are
     * ready, starts the clock. PAUSE and STOP halt the controller, the clock and the streams, and
     * RELEASE tears everything down and quits the loopers. The streams array is replaced, never
     * changed in place, whenever a stream is added or removed, and every stream keeps the current
     * array as its peers.
     */
    private class PlayerHandler extends Handler
    {

        /**
         * Clock that paces rendering; it follows this handler's play, pause and stop, and release
         * calls its prepare().
         */
        private Controller streamTimer;

        /**
         * Set by release() on the caller's thread after the RELEASE command is queued, so later
         * commands go to the retry path instead of this handler.
         */
        private boolean released;

        /**
         * Keeps the clock from starting twice when more than one PREPARE arrives in a round; pause
         * and stop clear it.
         */
        private boolean timerStarted;

        private boolean hasDuration;

        /**
         * 20 × 60 × 1000 = 1,200,000 ms, the time a pause may last before pauseTimeoutTask stops
         * playback.
         */
        private final long pauseTimeoutMs = 20 * 60 * 1000;

        private StreamHandler[] streams;

        /**
         * Unlike timerStarted, it stays true through a pause, so stop still stops a paused clock.
         */
        private boolean timerRunning;

        private final Runnable pauseTimeoutTask;

        public PlayerHandler(Looper looper)
        {
            super(looper);
            handlerState = PlayerState.IDLE;
            streams = new StreamHandler[0];

            // Runs 20 minutes after a pause. If the player looper is still paused then, it stops
            // playback through the public stop() and sends listeners a TIMEOUT error; play and
            // stop remove the pending task.
            pauseTimeoutTask = new Runnable()
            {
                @Override
                public void run()
                {
                    if(PlayerState.PAUSE == handlerState)
                    {
                        MediaPlayer2.this.stop();
                        MediaPlayer2.this.postEventWithArgs(MSG_LISTENER_NOTIFY_ERROR, ErrorCode.TIMEOUT);
                    }
                }
            };
        }

        /**
         * Keeps a seek target within 0 and a known duration. Examples: -50 becomes 0; 12,000 with
         * a duration of 10,000 becomes 10,000; 12,000 with a duration of 0 stays 12,000.
         */
        private long clampPosition(long pos, long dura)
        {
            if(pos < 0L)
                pos = 0L;
            else if(dura > 0L)
            {
                if(pos > dura)
                    pos = dura;
            }
            return pos;
        }

        public void setTimer(Controller timer)
        {
            streamTimer = timer;
        }

        /**
         * Registers the stream without starting it; it is configured when the first PLAY arrives.
         */
        public void addStream(StreamHandler stream)
        {
            registerStream(stream, false);
        }

        /**
         * Copy-on-write: builds an array one entry longer, gives it to every stream as its peers,
         * then nulls the old array. A stream already present is ignored. With canStart, the new
         * stream takes the current position and looping flag and starts configuring at once, which
         * is how a stream added during playback joins in.
         */
        public void registerStream(StreamHandler stream, boolean canStart)
        {
            StreamHandler[] cur = streams;
            int len = cur.length;
            for(StreamHandler sh : cur)
            {
                if(stream.equals(sh))
                {
                    return;
                }
            }
            StreamHandler[] grown = Arrays.copyOf(cur, len + 1);
            grown[len] = stream;
            streams = grown;
            for(StreamHandler sh : grown)
            {
                sh.setPeers(grown);
            }
            Arrays.fill(cur, null);

            if(canStart)
            {
                stream.resetTiming(position);
                stream.source.setLooping(hasDuration);
                stream.sendEmptyMessage(MSG_STREAM_CODEC_CONFIG);
            }
        }

        /**
         * True only when every stream has finished its config step; an empty array also gives
         * true.
         */
        public boolean allStreamsConfigured()
        {
            boolean configured = true;
            for(StreamHandler sh : streams)
            {
                if(!sh.configured)
                {
                    configured = false;
                    break;
                }
            }
            return configured;
        }

        /**
         * Builds an array one entry shorter that leaves out the given stream. If the stream is not
         * present, the copy runs out of room before the loop ends and the method returns with
         * nothing changed; with two streams, for example, the second kept entry would need index 1
         * of a one-element array. With releaseCache, the removed stream's queued steps are dropped
         * and its source is opened again if it had been configured.
         */
        public void removeStream(StreamHandler stream, boolean releaseCache)
        {
            StreamHandler[] cur = streams;
            int len = cur.length;
            if(len == 0)
                return;

            len -= 1;
            StreamHandler[] tmp = new StreamHandler[len];
            int x = 0;
            for(StreamHandler sh : cur)
            {
                if(stream.equals(sh))
                    continue;
                if(x >= tmp.length)
                    return;
                tmp[x++] = sh;
            }
            streams = tmp;
            for(StreamHandler sh : tmp)
                sh.setPeers(tmp);
            Arrays.fill(cur, null);

            if(releaseCache)
            {
                stream.cancelPending();
                if(stream.configured)
                    stream.source.open();
            }
        }

        @Override
        public void handleMessage(Message msg)
        {
            switch(msg.what)
            {
                case MSG_PLAYER_STATE_PLAY:
                {
                    // Only a handlerState of PAUSE resumes here, and PLAY or PREPARE ignore the
                    // command. IDLE and STOP start playback in the else branch, from the beginning
                    // or from a seek position.
                    if((handlerState != PlayerState.IDLE) && (handlerState != PlayerState.STOP))
                    {
                        if(handlerState == PlayerState.PAUSE)
                        {
                            logInfo("PLAY after pause");
                            try
                            {
                                removeCallbacks(pauseTimeoutTask);
                                // obj is null for a plain play and a Long position when the
                                // command comes from seekTo.
                                if(msg.obj == null)
                                    controller.play();
                                else
                                {
                                    long pos = (Long)msg.obj;
                                    pos = clampPosition(pos, duration);
                                    controller.seekTo(pos);
                                    // For a source without a known duration, only the controller
                                    // seeks and the streams keep their timing. With a duration,
                                    // every stream clears its end flags and closes its source, and
                                    // its timing base moves to the seek point, so later progress
                                    // counts from there.
                                    if(hasDuration)
                                    {
                                        position = pos;
                                        reportPosition();
                                        for(StreamHandler stream : streams)
                                        {
                                            stream.sendEmptyMessage(MSG_STREAM_RESET_SEEK);
                                            stream.resetTiming(position);
                                        }
                                    }
                                }
                                // Streams that are already configured go straight to the ready
                                // wait through StreamHandler's fall-through. The handler stays in
                                // PREPARE until checkAllPrepared finds every stream ready.
                                for(StreamHandler stream : streams)
                                    stream.sendEmptyMessage(MSG_STREAM_CODEC_CONFIG);
                                handlerState = PlayerState.PREPARE;
                            }catch(Exception e)
                            {
                                // Puts the caller-side state back to PAUSE so a later play is
                                // accepted, then turns the exception into an error event.
                                state = PlayerState.PAUSE;
                                handleError(e);
                            }
                        }
                    } else
                    {
                        logInfo("PLAY after stop");
                        try
                        {
                            if(msg.obj == null)
                            {
                                controller.play();
                                position = 0L;
                            } else
                            {
                                controller.seekTo((Long)msg.obj);
                                // The position is clamped against the duration the controller
                                // reports after the seek; the duration field itself is read again
                                // just below.
                                position = clampPosition((Long)msg.obj, controller.getDuration());
                            }
                            reportPosition();
                            duration = controller.getDuration();
                            hasDuration = duration > 0L;

                            // Each stream counts from position, loops only when a duration is
                            // known, and starts its config, ready and decode chain.
                            for(StreamHandler stream : streams)
                            {
                                stream.resetTiming(position);
                                stream.source.setLooping(hasDuration);
                                stream.sendEmptyMessage(MSG_STREAM_CODEC_CONFIG);
                            }
                            streamTimer.setLooping(hasDuration);
                            handlerState = PlayerState.PREPARE;
                        }catch(Exception e)
                        {
                            // Puts the caller-side state back to STOP so play can be tried again.
                            state = PlayerState.STOP;
                            handleError(e);
                        }
                    }
                    return;
                }
                // checkAllPrepared sends this each time every stream becomes ready. The first one
                // starts the clock and tells listeners a frame is decoded; repeats are ignored
                // until pause or stop clear timerStarted.
                case MSG_PLAYER_STATE_PREPARE:
                {
                    if(timerStarted)
                        return;
                    timerStarted = true;
                    logInfo("run timer");
                    streamTimer.play();
                    timerRunning = true;

                    postEventWithArgs(MSG_LISTENER_NOTIFY_PLAY, null);
                    return;
                }
                case MSG_PLAYER_STATE_PAUSE:
                {
                    // PREPARE is included so that a pause while the streams are still getting
                    // ready halts them too.
                    if(handlerState.canPause() || (PlayerState.PREPARE == handlerState))
                    {
                        logInfo("PAUSE");
                        try
                        {
                            controller.pause();
                            for(StreamHandler stream : streams)
                            {
                                stream.cancelPending();
                                // Sources without a known duration also clear their end flags and
                                // close their source; sources with one keep their place for the
                                // resume.
                                if(!hasDuration)
                                    stream.sendEmptyMessage(MSG_STREAM_RESET_SEEK);
                            }
                            if(timerStarted)
                                streamTimer.pause();
                            timerStarted = false;
                            removeMessages(MSG_PLAYER_STATE_PREPARE);
                            // Starts the 20-minute timeout; a later play or stop removes it.
                            postDelayed(pauseTimeoutTask, pauseTimeoutMs);

                            handlerState = PlayerState.PAUSE;
                        }catch(Exception e)
                        {
                            // On failure the caller-side state goes back to PLAY and an UNSUPPORT
                            // error is posted, while handlerState stays as it was.
                            state = PlayerState.PLAY;
                            postEventWithArgs(MSG_LISTENER_NOTIFY_ERROR, ErrorCode.UNSUPPORT);
                        }
                    }
                    return;
                }
                case MSG_PLAYER_STATE_STOP:
                    // Breaks out to the shared stop code after the switch.
                    break;
                case MSG_PLAYER_STATE_RELEASE:
                {
                    // Release first needs the player looper stopped. While it is playing, paused
                    // or preparing, another RELEASE is queued and the break runs the stop code
                    // below, so the queued copy finds STOP and goes ahead. Teardown releases the
                    // controller, calls the clock's prepare (which cancels a TimerScheduler's
                    // Timer), quits the stream loopers and clears their arguments, and quits this
                    // looper. Shared fields are cleared last, and nulling playerHandler lets a
                    // waiting prepare thread continue.
                    if((PlayerState.STOP != handlerState) && (PlayerState.IDLE != handlerState))
                    {
                        sendEmptyMessage(MSG_PLAYER_STATE_RELEASE);
                        break;
                    }
                    logInfo("RELEASE");

                    handlerState = PlayerState.IDLE;

                    if(null != controller)
                        controller.release();
                    if(null != streamTimer)
                        streamTimer.prepare();

                    for(StreamHandler stream : streams)
                    {
                        stream.getLooper().quit();
                        stream.setArgs();
                    }

                    getLooper().quit();

                    Arrays.fill(streams, null);
                    streams = new StreamHandler[0];
                    duration = 0L;
                    controller = null;
                    streamTimer = null;
                    playbackClock = null;
                    frameSource = null;
                    playerHandler = null;
                    return;
                }
                default:
                    return;
            }

            // stop playback; also reached while a release waits for the player to stop
            if(handlerState.canStop()
                    || (PlayerState.PREPARE == handlerState))
            {
                logInfo("STOP");
                handlerState = PlayerState.STOP;
                if(timerRunning)
                    streamTimer.stop();
                timerRunning = false;
                // Each stream drops its queued steps, gets a reset message and reopens a
                // configured source. configured is cleared so the next PLAY runs the config step
                // again.
                for(StreamHandler stream : streams)
                {
                    stream.cancelPending();
                    stream.sendEmptyMessage(MSG_STREAM_RESET_SEEK);
                    if(stream.configured)
                        stream.source.open();
                    stream.configured = false;
                    stream.cacheDone = false;
                    stream.decodeDone = false;
                }
                removeMessages(MSG_PLAYER_STATE_PREPARE);
                timerStarted = false;
                hasDuration = false;

                removeCallbacks(pauseTimeoutTask);
                // Recording ends together with playback.
                controller.stopRecord();
                controller.stop();
                if(displayOptions.contains(DisplayOption.DISPLAY_BLACK_WHEN_STOP) && (null != frameSource))
                    frameSource.clearFrame();
            }
        }

        /**
         * Reads the exception message as an integer code. "-6" gives HTTP_BUSY and "-5" gives
         * HTTP_AUTH; any other number, a non-numeric message or a null one gives NETWORK.
         */
        private void handleError(Exception e)
        {
            int what = -1;
            try
            {
                what = Integer.parseInt(e.getMessage());
            }catch(Exception ex)
            {
            }
            ErrorCode code = ErrorCode.NETWORK;

            switch(what)
            {
                case -6:
                {
                    code = ErrorCode.HTTP_BUSY;
                    break;
                }
                case -5:
                {
                    code = ErrorCode.HTTP_AUTH;
                    break;
                }
                default:
                {
                    code = ErrorCode.NETWORK;
                    break;
                }
            }
            postEventWithArgs(MSG_LISTENER_NOTIFY_ERROR, code);
        }
    }

    private static final String MEDIA_PLAYER_DEBUG_TAG = "TPMediaPlayer";

    /**
     * Player-looper state, written by PlayerHandler and by StreamHandler.checkAllPrepared, which
     * moves it to PLAY. It decides what commands and decoder callbacks do, independently of the
     * caller-side state.
     */
    private PlayerState handlerState;

    /**
     * Clock for video-only playback: a java.util.Timer fires at the rate given by setSpeed and
     * calls the single listener. When the looping flag is set, each tick calls onComplete;
     * otherwise onTime gets the milliseconds since pauseStart. Pause only mutes the ticks, stop
     * cancels the task, and prepare cancels the Timer itself, after which no task can be scheduled
     * on it again.
     */
    private class TimerScheduler implements Controller
    {
        private final Timer timer;

        private final Runnable tick;
        private ControllerListener callback;
        private TimerTask timerTask;
        private int rateHz;
        /**
         * Read on the Timer thread and written by pause and play on the player looper.
         */
        private volatile boolean paused;
        private boolean useWallClock;
        private long pauseStart;

        public TimerScheduler()
        {
            timer = new Timer("player timer");
            tick = new Runnable()
            {
                @Override
                public void run()
                {
                    if(useWallClock)
                        callback.onComplete();
                    else
                        callback.onTime(SystemClock.elapsedRealtime() - pauseStart);
                }
            };
        }

        private TimerTask createTask()
        {
            return new TimerTask()
            {
                @Override
                public void run()
                {
                    if(!paused)
                        tick.run();
                }
            };
        }

        @Override
        public void setSpeed(int hz)
        {
            rateHz = hz;
        }

        /**
         * Ticks run on the Timer's own thread, so no handler is needed.
         */
        @Override
        public void setHandler(Handler h)
        {

        }

        @Override
        public void setLooping(boolean loop)
        {
            useWallClock = loop;
        }

        @Override
        public void addListeners(ControllerListener... cb)
        {
            // Needs at least one listener; only the first one is kept.
            callback = cb[0];
        }

        @Override
        public void prepare()
        {
            timer.cancel();
        }

        @Override
        public void pause()
        {
            paused = true;
            if(useWallClock)
                pauseStart = SystemClock.elapsedRealtime();
            else
                pauseStart = 0L;
        }

        /**
         * Sets pauseStart to now minus its stored value. After stop, or after a pause without the
         * looping flag, the stored value is 0, so onTime counts from this call: a play at 50,000
         * ms of uptime makes a tick at 50,100 report 100. A first play schedules the task at a
         * fixed rate of 1000 / rateHz ms, which is 33 ms for 30 Hz by integer division, so
         * setSpeed must come first with a positive rate. A play after pause only unmutes the
         * existing task.
         */
        @Override
        public void play()
        {
            pauseStart = SystemClock.elapsedRealtime() - pauseStart;
            if(paused)
                paused = false;
            else if(timerTask == null)
            {
                timerTask = createTask();
                timer.scheduleAtFixedRate(timerTask, 0L, 1000L / rateHz);
            }
        }

        @Override
        public void stop()
        {
            if(timerTask != null)
            {
                timerTask.cancel();
                timerTask = null;
            }
            // purge drops cancelled tasks from the Timer queue; the Timer thread keeps running for
            // a later play.
            timer.purge();
            paused = false;
            pauseStart = 0L;
        }
    }

    /**
     * Drives one decoder, the video CodecPlayer or the audio PlaybackController, through its
     * config, ready and decode steps by posting messages to itself. It turns the decoder's integer
     * results into state changes and player events. peers is the current stream array, used to
     * check whether all streams are ready or done.
     */
    private class StreamHandler extends Handler implements Decoder.DecoderListener
    {
        /**
         * Set once execute succeeds; stop clears it so the next PLAY configures again.
         */
        public boolean configured;
        private StreamHandler[] peers;
        /**
         * Arguments passed to execute: the SurfaceHolder for video and the Context for audio.
         */
        private Object[] formatArgs;
        public final Decoder source;
        private final int retryWhat = MSG_STREAM_DECODE;
        /**
         * Position that this stream's timing counts from, set by resetTiming on start and seek.
         */
        private long startOffset;
        /**
         * Set when getVolume first succeeds during the ready wait, so it is not called again while
         * getStatus is polled.
         */
        private boolean pendingReady;
        /**
         * Marks this stream as ready in the current round; checkAllPrepared clears it on every
         * peer once all are ready.
         */
        private boolean readyForPlay;
        /**
         * Set when a configured source reports -3, or -4 near the end; from then on, -1 is taken
         * as this stream finishing.
         */
        private boolean cacheDone;
        /**
         * Set on the first -1 after cacheDone; when every peer has it, playback is complete.
         */
        private boolean decodeDone;
        /**
         * First presentation time seen since the last resetTiming, or -1 before any has been seen.
         */
        private long firstTimestamp;
        public final String name;

        public StreamHandler(Looper looper, Decoder source, String name)
        {
            super(looper);
            this.source = source;
            source.setListener(this);
            this.name = name;
            firstTimestamp = -1L;
        }

        /**
         * Ends playback from the stream side. On completion the position is moved to the duration
         * and reported. Then the public stop() is called, every peer's queued steps are dropped,
         * and error goes to the listener handler as its what, with errCode in obj.
         */
        private void stopWithError(int error, ErrorCode errCode)
        {
            logInfo("stop self");

            if(MSG_PLAYER_STATE_PLAYBACK_COMPLETE == error)
            {
                position = duration;
                reportPosition();
            }
            MediaPlayer2.this.stop();
            for(StreamHandler sh : peers)
                sh.cancelPending();
            postEventWithArgs(error, errCode);
        }

        private boolean checkResult(int result)
        {
            boolean valid = true;
            if(result != 0)
            {
                valid = false;
                handleErrorCode(result);
            }
            return valid;
        }

        /**
         * A result of 1 reposts retryWhat so the step runs again on the next pass; any other
         * nonzero result goes to handleErrorCode.
         */
        private boolean checkResultOrRetry(int result, int retryWhat)
        {
            boolean valid = true;
            if(result != 0)
            {
                valid = false;
                if(1 == result)
                    sendEmptyMessage(retryWhat);
                else
                    handleErrorCode(result);
            }
            return valid;
        }

        /**
         * Called when this stream becomes ready and does nothing while paused. When every peer is
         * ready, it moves handlerState to PLAY, sends PREPARE to start the clock, and clears
         * readyForPlay on all peers for the next round. With video and audio, the first stream to
         * get ready returns inside the loop and the second one starts playback.
         */
        private void checkAllPrepared()
        {
            if(PlayerState.PAUSE == handlerState)
                return;

            removeMessages(MSG_STREAM_WAIT_READY);
            for(StreamHandler sh : peers)
                if(!sh.readyForPlay)
                    return;

            logInfo("all stream prepared");
            handlerState = PlayerState.PLAY;
            MediaPlayer2.this.dispatchMessage(MSG_PLAYER_STATE_PREPARE, null);
            for(StreamHandler sh : peers)
                sh.readyForPlay = false;
        }

        /**
         * Returns true when the decode loop must stop. 0 and 1 continue. -1 is accepted only after
         * cacheDone: it marks this stream done and completes playback once every peer is done, and
         * without cacheDone it ends the loop with no event. -3 sets cacheDone on a configured
         * stream and completes playback on an unconfigured one. -5 and -2 report CODEC and NETWORK
         * errors, and -6 rebuilds the video stream. Any other value ends the loop without an
         * event.
         */
        private boolean handleErrorCode(int result)
        {
            boolean errored = true;
            switch(result)
            {
                case 1:
                case 0:
                    errored = false;
                    break;
                case -1:
                    if(cacheDone)
                    {
                        errored = false;
                        if(decodeDone)
                            break;
                        logInfo(name, " decode finish");
                        decodeDone = true;
                        boolean allDone = true;
                        for(StreamHandler sh : peers)
                        {
                            if(!sh.decodeDone)
                            {
                                allDone = false;
                                break;
                            }
                        }
                        if(allDone)
                            stopWithError(MSG_PLAYER_STATE_PLAYBACK_COMPLETE, null);
                    }
                    break;

                case -4:
                    // With a duration of 60,000, a position of 58,000 is a timeout, while 59,200
                    // is within 1,000 of the end and falls through to the -3 handling.
                    if((duration <= 0L) || (position < (duration - 1000L)))
                    {
                        logError(name, " call time out");
                        stopWithError(MSG_LISTENER_NOTIFY_ERROR, ErrorCode.TIMEOUT);
                        break;
                    }
                    logError("server didn't notify file end! ", name);
                    // near the end of the file: handled like the end of the data
                case -3:
                    if(cacheDone)
                    {
                        errored = false;
                        break;
                    }
                    if(configured)
                    {
                        logInfo(name, " cache finish");
                        cacheDone = true;
                        errored = false;
                        break;
                    }
                    stopWithError(MSG_PLAYER_STATE_PLAYBACK_COMPLETE, null);
                    break;
                case -5:
                    stopWithError(MSG_LISTENER_NOTIFY_ERROR, ErrorCode.CODEC);
                    break;

                case -2:
                    stopWithError(MSG_LISTENER_NOTIFY_ERROR, ErrorCode.NETWORK);
                    break;

                case -6:
                    // rebuild the video stream on the same looper
                    post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            attachStreams(StreamHandler.this);
                        }
                    });
                    break;
            }
            return errored;
        }

        /**
         * Drops queued config, ready and decode steps; RESET_SEEK messages stay queued.
         */
        void cancelPending()
        {
            removeMessages(MSG_STREAM_CODEC_CONFIG);
            removeMessages(MSG_STREAM_DECODE);
            removeMessages(MSG_STREAM_WAIT_READY);
        }

        /**
         * Decoder callback, ignored unless the player looper is in PLAY or PREPARE. The result
         * goes through handleErrorCode. A non-negative presentation time sets position to the time
         * since the first one seen plus startOffset: an offset of 3,000, a first time of 100 and a
         * current time of 600 give 3,500.
         */
        @Override
        public void onProgress(int result, long presentationTime)
        {
            if((PlayerState.PLAY == handlerState) || (PlayerState.PREPARE == handlerState))
            {
                handleErrorCode(result);
                if(presentationTime >= 0L)
                {
                    if(firstTimestamp < 0L)
                        firstTimestamp = presentationTime;
                    position = presentationTime - firstTimestamp + startOffset;
                    reportPosition();
                }
            }
        }

        /**
         * Called on start and seek so that the next presentation time becomes the new base.
         */
        void resetTiming(long newStartPosUs)
        {
            startOffset = newStartPosUs;
            firstTimestamp = -1L;
        }

        @Override
        public void onFormatChanged(MediaFormat newFormat)
        {
            // Only video formats are reported, with height in arg1 and width in arg2.
            if(newFormat.getString(MediaFormat.KEY_MIME).contains("video"))
            {
                postEventWithArgs(MSG_LISTENER_NOTIFY_PREPARED, null, newFormat.getInteger(MediaFormat.KEY_HEIGHT), newFormat
                        .getInteger(MediaFormat.KEY_WIDTH));
            }
        }

        void setPeers(StreamHandler[] streams)
        {
            peers = streams;
        }

        /**
         * With no arguments this clears them, as release does.
         */
        public void setArgs(Object... args)
        {
            formatArgs = args;
        }

        /**
         * The steps fall through: a config step that runs once per configure cycle, then the ready
         * wait, then decode. One CODEC_CONFIG therefore runs the whole chain when every step
         * succeeds, and a failed step either breaks or reposts itself.
         */
        @Override
        public void handleMessage(Message msg)
        {
            switch(msg.what)
            {
                case MSG_STREAM_CODEC_CONFIG:
                {
                    if(!configured)
                    {
                        int result = source.execute(formatArgs);
                        if(!checkResultOrRetry(result, MSG_STREAM_CODEC_CONFIG))
                            break;
                        configured = true;
                        logInfo(name, " configure ok");
                    }
                }
                case MSG_STREAM_WAIT_READY:
                {
                    if(!pendingReady)
                    {
                        int result = source.getVolume();
                        if(checkResult(result))
                            pendingReady = true;
                    }
                    int result = source.getStatus();
                    // Evaluated as (status ok and pendingReady) or cacheDone. checkResult runs
                    // first either way, so a status error is still handled when cacheDone lets the
                    // stream go on; otherwise WAIT_READY is reposted with no delay.
                    if(checkResult(result) && pendingReady || cacheDone)
                    {
                        pendingReady = false;
                        readyForPlay = true;
                        logInfo(name, " cache ok");
                        checkAllPrepared();
                    } else
                    {
                        sendEmptyMessage(MSG_STREAM_WAIT_READY);
                        break;
                    }
                }
                // Reposts itself while handleErrorCode accepts both the getStatus and the
                // getVolume result; the first rejected result ends the loop until the next
                // CODEC_CONFIG.
                case MSG_STREAM_DECODE:
                {
                    int result = source.getStatus();
                    if(!(handleErrorCode(result)))
                    {
                        result = source.getVolume();
                        if(!(handleErrorCode(result)))
                            sendEmptyMessage(MSG_STREAM_DECODE);
                    }
                    break;
                }
                case MSG_STREAM_RESET_SEEK:
                {
                    // Clears the end flags so a later -1 or -3 is judged afresh, and closes the
                    // source.
                    cacheDone = decodeDone = false;
                    source.close();
                    break;
                }
            }
        }
    }

    /**
     * Every position update goes through the listener handler's throttle.
     */
    private void reportPosition()
    {
        listenerHandler.sendPositionIfDue(position);
    }

    /**
     * Stops playback when the surface is destroyed and plays again when a new one is created, but
     * only if the player was playing when the surface was lost.
     */
    private class SurfaceCallback implements SurfaceHolder.Callback
    {

        private boolean resumeOnCreate;

        @Override
        public void surfaceCreated(SurfaceHolder surfaceHolder)
        {
            setSurfaceHolder(surfaceHolder);
            if(resumeOnCreate)
                MediaPlayer2.this.play();
        }

        @Override
        public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height)
        {

        }

        @Override
        public void surfaceDestroyed(SurfaceHolder surfaceHolder)
        {
            resumeOnCreate = MediaPlayer2.this.isPlaying();
            MediaPlayer2.this.stop();
        }
    }

    /**
     * The listener handler is bound to the main looper, so every listener callback runs on the
     * main thread whichever thread calls the player. The defaults are no display options and
     * FIT_CENTER.
     */
    public MediaPlayer2()
    {
        callbacksSuppressed = false;
        listenerHandler = new ListenerHandler(Looper.getMainLooper());
        surfaceCallback = new SurfaceCallback();
        displayOptions = EnumSet.noneOf(DisplayOption.class);
        scaleMode = ScaleMode.FIT_CENTER;
    }

    /**
     * Runs on the executor created in setRecordPath. With a null path it takes the renderer's last
     * frame and reports no path. With a path it takes a snapshot, creates the parent folders and
     * writes a JPEG at quality 100; if compress returns false or anything throws, the path becomes
     * null and the file is deleted in finally. Listeners get the bitmap and the path through
     * onSnapshot; without a renderer the bitmap is null and the path is passed on unchanged.
     */
    private class SnapshotTask implements Runnable
    {
        private final String path;

        SnapshotTask(String filePath)
        {
            path = filePath;
        }

        @Override
        public void run()
        {
            VideoRenderer renderer = frameSource;
            String filePath = path;
            Bitmap bitmap = null;
            if(null != renderer)
            {
                if(null == filePath)
                {
                    bitmap = renderer.getLastFrame();
                } else
                {
                    FileOutputStream out = null;
                    File file = null;
                    try
                    {
                        bitmap = renderer.getSnapshot();
                        file = new File(filePath);
                        file.getParentFile().mkdirs();
                        out = new FileOutputStream(file);
                        if(!bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out))
                            filePath = null;
                    }catch(Exception e)
                    {
                        e.printStackTrace();
                        filePath = null;
                    }finally
                    {
                        try
                        {
                            out.close();
                            if(null == filePath)
                                file.delete();
                        }catch(Exception e)
                        {
                            e.printStackTrace();
                        }
                    }
                }
            }
            Bundle data = new Bundle();
            data.putString("filePath", filePath);
            postEvent(MSG_LISTENER_NOTIFY_COMPLETION, bitmap, data);
        }
    }

    /**
     * Puts up to two ints into arg1 and arg2 and ignores any more. Retry messages are sent after
     * 20 ms, all others at once.
     */
    private void postEvent(int event, Object object, Bundle extra, int... args)
    {
        if(listenerHandler != null)
        {
            Message msg = null;
            if((null != args) && (args.length > 0))
            {
                if(1 == args.length)
                {
                    msg = listenerHandler.obtainMessage(event, args[0], 0, object);
                } else
                {
                    msg = listenerHandler.obtainMessage(event, args[0], args[1], object);
                }
            } else
            {
                msg = listenerHandler.obtainMessage(event, object);
            }
            // A null extra leaves the message without data; getData on the receiving side then
            // returns an empty Bundle.
            msg.setData(extra);

            if(MSG_PLAYER_SCHEDULE_WHEN_READY != event)
                listenerHandler.sendMessage(msg);
            else
                listenerHandler.sendMessageDelayed(msg, 20L);
        }
    }

    private void postEventWithArgs(int event, Object object, int... args)
    {
        postEvent(event, object, null, args);
    }

    /**
     * Also reapplies keep-screen-on so the new holder gets the current setting.
     */
    private MediaPlayer2 setSurfaceHolder(SurfaceHolder holder)
    {
        surfaceHolder = holder;
        updateKeepScreenOn();
        return this;
    }

    /**
     * Unlike setView, leaves the view's own holder callback in place. Both keep only a weak
     * reference to the view and point an existing renderer at it.
     */
    public MediaPlayer2 bindView(GLSurfaceView v)
    {
        viewRef = new WeakReference<GLSurfaceView>(v);
        setSurfaceHolder(v.getHolder());
        if(null != frameSource)
            frameSource.setSurfaceView(v);
        return this;
    }

    public MediaPlayer2 setScaleMode(ScaleMode mode)
    {
        scaleMode = mode;
        return this;
    }

    public MediaPlayer2 setView(GLSurfaceView v)
    {
        viewRef = new WeakReference<GLSurfaceView>(v);
        SurfaceHolder holder = v.getHolder();
        holder.removeCallback(v);
        setSurfaceHolder(holder);
        if(null != frameSource)
            frameSource.setSurfaceView(v);
        return this;
    }

    public MediaPlayer2 setKeepScreenOn(boolean flag)
    {
        keepScreenOn = flag;
        updateKeepScreenOn();
        return this;
    }

    /**
     * The screen is kept on only while the caller-side state is PLAY and the flag is set; play,
     * pause, stop and seekTo call this after each state change.
     */
    private void updateKeepScreenOn()
    {
        if(surfaceHolder != null) {
            boolean keepScreenOnInternal = keepScreenOn && state.isPlaying();
            surfaceHolder.setKeepScreenOn(keepScreenOnInternal);
        }
    }

    /**
     * Takes effect at prepare and is also passed to a running MediaClientJNI controller. For .h264
     * and .aac files, prepare overrides both flags according to the extension.
     */
    public MediaPlayer2 setAudioEnabled(boolean flag)
    {
        audioEnabled = flag;
        if(null != controller && controller instanceof MediaClientJNI)
            ((MediaClientJNI)controller).setStream(videoEnabled, audioEnabled);
        return this;
    }

    public MediaPlayer2 setContext(Context context)
    {
        appContext = context;
        return this;
    }

    /**
     * Does nothing unless the state is IDLE. Streams and controller are built asynchronously on
     * the "player cache" thread. An unsupported URL is reported to the listeners as an error and
     * releases the player; it is not thrown to the caller.
     */
    public MediaPlayer2 prepare()
    {
        if(PlayerState.IDLE == state)
        {
            callbacksSuppressed = false;
            if(null == videoUri)
                throw new IllegalArgumentException("didn't set url! prepare fail!");
            logInfo("URL:  " + videoUri.toString());

            state = PlayerState.PREPARE;

            final HandlerThread thread = new HandlerThread("player cache")
            {
                @Override
                protected void onLooperPrepared()
                {
                    logInfo("PREPARE cache thread start", ", threadID=" + getId());
                    Looper looper = getLooper();

                    // Waits, polling every 20 ms, until the previous player's release has nulled
                    // playerHandler, so two handlers never exist at the same time.
                    while(null != playerHandler)
                        SystemClock.sleep(20L);
                    playerHandler = new PlayerHandler(looper);


                    Frame videoInput = null;
                    Frame audioInput = null;

                    switch(videoUri.getScheme())
                    {
                        case "file":
                        {
                            String path = videoUri.getLastPathSegment();
                            // Files other than .ts use FileSource: .h264 is played as video only
                            // and .aac as audio only, and any other extension throws. A .ts file
                            // falls through to the native client.
                            if(!path.endsWith(".ts"))
                            {
                                FileSource fs;
                                try
                                {
                                    fs = new FileSource(videoUri.toString());
                                }catch(UnsupportedOperationException e)
                                {
                                    postEventWithArgs(MSG_LISTENER_NOTIFY_ERROR, ErrorCode.UNSUPPORT);
                                    MediaPlayer2.this.release();
                                    return;
                                }
                                controller = fs.controlsOf();
                                videoInput = fs.videoSource();
                                audioInput = fs.audioSource();
                                if(path.endsWith(".h264"))
                                {
                                    videoEnabled = true;
                                    audioEnabled = false;
                                } else if(path.endsWith(".aac"))
                                {
                                    videoEnabled = false;
                                    audioEnabled = true;
                                } else
                                    throw new UnsupportedOperationException("unsupport file " + videoUri);
                                break;
                            }
                            // .ts files are opened by the native client
                        }
                        case "http":
                        case "rtsp":
                        {
                            MediaClientJNI mclient = new MediaClientJNI(videoUri.toString());
                            mclient.setHttpParams(httpParams);
                            mclient.setUIHandler(listenerHandler);
                            mclient.setStream(videoEnabled, audioEnabled);
                            // The parameters are used once; a later prepare sends new ones only if
                            // setHttpParams2 is called again.
                            httpParams = null;

                            controller = mclient.getController();
                            videoInput = mclient.getVideoBuffer();
                            audioInput = mclient.getAudioBuffer();
                            break;
                        }
                        default:
                        {
                            postEventWithArgs(MSG_LISTENER_NOTIFY_ERROR, ErrorCode.UNSUPPORT);
                            MediaPlayer2.this.release();
                            return;
                        }
                    }

                    GLSurfaceView v = (viewRef != null) ? viewRef.get() : null;

                    boolean fitXY = (scaleMode == ScaleMode.FIT_XY);
                    // The video decoder and frameSource are built whichever tracks are enabled.
                    CodecPlayer codecPlayer = new CodecPlayer(videoInput, v, fitXY);

                    frameSource = codecPlayer.getRenderer();
                    PlaybackController audioSource = new PlaybackController(audioInput);
                    Controller controls = audioSource;
                    StreamHandler videoStream = new StreamHandler(looper, codecPlayer, "video");
                    videoStream.setArgs(surfaceHolder);
                    StreamHandler audioStream = new StreamHandler(looper, audioSource, "audio");
                    audioStream.setArgs(appContext);

                    // The enabled tracks decide the layout. With both, two streams run and the
                    // audio PlaybackController, on its own "player timer" thread, paces the codec
                    // player. With video only, a TimerScheduler paces the codec player. With audio
                    // only, the audio stream runs with the PlaybackController clock and no
                    // listener, and with neither the player is released.
                    if(audioEnabled && videoEnabled)
                    {
                        playerHandler.addStream(videoStream);
                        playerHandler.addStream(audioStream);

                        HandlerThread timerThread = new HandlerThread("player timer");
                        timerThread.start();
                        Handler handler = new Handler(timerThread.getLooper());
                        logInfo("timer thread start", ", threadID=" + timerThread.getId());

                        playbackClock = audioSource;
                        controls.setHandler(handler);
                        controls.addListeners(codecPlayer);
                    } else if(!audioEnabled && videoEnabled)
                    {
                        playerHandler.addStream(videoStream);

                        controls = new TimerScheduler();

                        logInfo("timer thread start");
                        controls.setHandler(playerHandler);
                        controls.addListeners(codecPlayer);
                        // Without audio the codec player also takes the audio buffer, and the
                        // audio-only case below does the reverse with the video buffer.
                        codecPlayer.queueFrames(audioInput);
                    } else if(audioEnabled && !videoEnabled)
                    {
                        playerHandler.addStream(audioStream);

                        HandlerThread timerThread = new HandlerThread(this + " " + "timer");
                        timerThread.start();
                        Handler handler = new Handler(timerThread.getLooper());
                        logInfo("timer thread start");

                        playbackClock = audioSource;
                        controls.setHandler(handler);
                        controls.addListeners();
                        audioSource.queueFrames(videoInput);
                    } else
                    {
                        logError("no stream set!");
                        MediaPlayer2.this.release();
                        return;
                    }
                    // Every clock runs at 30 Hz, which for TimerScheduler is a 33 ms tick.
                    controls.setSpeed(30);
                    // Commands sent to playerHandler run on this looper only after
                    // onLooperPrepared returns, so a PLAY handler sees the controller, streams and
                    // clock set by this method.
                    playerHandler.setTimer(controls);
                }
            };
            thread.start();
        }
        return this;
    }

    /**
     * Takes effect at the next prepare; a running MediaClientJNI controller is also given the new
     * URL.
     */
    public MediaPlayer2 setUrl(String url)
    {
        videoUri = Uri.parse(url);
        if((null != controller) && (controller instanceof MediaClientJNI))
            ((MediaClientJNI)controller).resetUrl(url);
        return this;
    }

    /**
     * MediaClientJNI receives the values by position: useHTTPS, httpsPort, httpPort, user, pass,
     * limitSpeed. They are kept for the next prepare and also sent to a running MediaClientJNI
     * controller.
     */
    public MediaPlayer2 setHttpParams2(boolean useHTTPS, int httpsPort, String httpPort, String user, String pass, long limitSpeed)
    {
        // Filled before it is published: the player thread drops httpParams once it has used them.
        Object[] params = new Object[6];
        params[0] = useHTTPS;
        params[1] = httpsPort;
        params[2] = httpPort;
        params[3] = user;
        params[4] = pass;
        params[5] = limitSpeed;
        httpParams = params;

        if((null != controller) && (controller instanceof MediaClientJNI))
            ((MediaClientJNI)controller).setHttpParams(params);
        return this;
    }

    /**
     * True only when play has been called, the player looper exists and every stream has
     * configured; a play that is still retrying or configuring reads false.
     */
    @Override
    public boolean isPlaying()
    {
        PlayerHandler cache = playerHandler;
        return (PlayerState.PLAY == state) && (null != cache) && cache.allStreamsConfigured();
    }

    @Override
    public long getCurrentPosition()
    {
        return position;
    }

    @Override
    public long getDuration()
    {
        return duration;
    }

    @Override
    public boolean isRecording()
    {
        return (null != controller) && controller.isRecording();
    }

    /**
     * The interval is in milliseconds of SystemClock.elapsedRealtime.
     */
    public MediaPlayer2 setPositionListener(TimestampListener position, long reportInterval)
    {
        listenerHandler.setPositionListener(position, reportInterval);
        return this;
    }

    public MediaPlayer2 setEventListener(ResultListener event)
    {
        listenerHandler.setEventListener(event);
        return this;
    }

    public MediaPlayer2 addListener(DecodeListener listener)
    {
        listenerHandler.addListener(listener);
        return this;
    }

    public MediaPlayer2 removeListener(DecodeListener listener)
    {
        listenerHandler.removeListener(listener);
        return this;
    }

    /**
     * Copies the current targets of the weak references; collected ones give null, which
     * addListener ignores. A collected position listener turns reporting off on the other player,
     * and a collected event listener leaves the other's event listener unchanged.
     */
    public void copyListenersTo(MediaPlayer2 other)
    {
        for(WeakReference<DecodeListener> listener : listenerHandler.listeners)
            other.addListener(listener.get());

        if(listenerHandler.eventListener != null)
            other.setEventListener(listenerHandler.eventListener.get());

        if(listenerHandler.positionListener != null)
            other.setPositionListener(listenerHandler.positionListener.get(), listenerHandler.positionIntervalMs);
    }

    /**
     * Brings other into this player's state using only the public commands; if this player is
     * idle, the other is released. An idle other is prepared and then handled like one in PREPARE
     * or STOP: it plays if this player plays, and plays and then pauses if this player is paused,
     * since pause is only accepted from PLAY. An other in PLAY or PAUSE is stopped, played or
     * paused to match.
     */
    public void syncWith(MediaPlayer2 other)
    {
        PlayerState otherState = other.state;
        PlayerState myState = this.state;
        if(PlayerState.IDLE == myState)
        {
            other.release();
        } else
        {
            switch(otherState)
            {
                case IDLE:
                {
                    // Falls through so that the newly prepared player follows this player's state
                    // at once.
                    other.prepare();
                }
                case PREPARE:
                case STOP:
                {
                    switch(myState)
                    {
                        case PLAY:
                            other.play();
                            break;
                        case PAUSE:
                            other.play();
                            other.pause();
                            break;
                    }
                    break;
                }

                case PLAY:
                case PAUSE:
                {
                    switch(myState)
                    {
                        case PREPARE:
                        case STOP:
                            other.stop();
                            break;
                        case PLAY:
                            other.play();
                            break;
                        case PAUSE:
                            other.pause();
                            break;
                    }
                    break;
                }
            }
        }
    }

    /**
     * Mutes every listener callback except position updates until the next prepare or play.
     */
    public void suppressCallbacks()
    {
        callbacksSuppressed = true;
    }

    @Override
    public void play()
    {
        // Sends PLAY only from PREPARE, PAUSE or STOP; from IDLE, prepare is needed first.
        if(state.canPlay())
        {
            callbacksSuppressed = false;
            state = PlayerState.PLAY;
            dispatchMessage(MSG_PLAYER_STATE_PLAY, null);
            updateKeepScreenOn();
        }
    }

    @Override
    public void pause()
    {
        if(state.canPause())
        {
            state = PlayerState.PAUSE;
            dispatchMessage(MSG_PLAYER_STATE_PAUSE, null);
            updateKeepScreenOn();
        }
    }

    @Override
    public void stop()
    {
        // Accepted only from PLAY or PAUSE, so a stop during PREPARE is ignored here.
        if(state.canStop())
        {
            state = PlayerState.STOP;
            dispatchMessage(MSG_PLAYER_STATE_STOP, null);
            updateKeepScreenOn();
        }
    }

    @Override
    public void release()
    {
        if(PlayerState.IDLE != state)
        {
            state = PlayerState.IDLE;
            // The handler is read before the command is sent and marked released afterwards, so
            // the RELEASE command itself still reaches it while later commands take the retry path
            // and wait for the next prepare's handler.
            PlayerHandler handler = playerHandler;
            dispatchMessage(MSG_PLAYER_STATE_RELEASE, null);
            if(null != handler)
            {
                handler.released = true;
            }
        }
    }

    @Override
    public void seekTo(long position)
    {
        // While playing, this first pauses and then falls through to send PLAY with the position.
        // The player looper treats that as a resume at the position from PAUSE, or a start at the
        // position from STOP or IDLE. In IDLE the call is ignored.
        switch(state)
        {
            case PLAY:
            {
                state = PlayerState.PAUSE;
                dispatchMessage(MSG_PLAYER_STATE_PAUSE, null);
            }
            case PREPARE:
            case PAUSE:
            case STOP:
            {
                state = PlayerState.PLAY;
                dispatchMessage(MSG_PLAYER_STATE_PLAY, position);
                updateKeepScreenOn();
                break;
            }
        }
    }

    @Override
    public void startRecord(String localPath)
    {
        if(null != controller)
        {
            // MediaClientJNI is first told whether to record audio as well.
            if(controller instanceof MediaClientJNI)
                ((MediaClientJNI)controller).setRecordStream(audioEnabled);
            controller.startRecord(localPath);
        }
    }

    @Override
    public void stopRecord()
    {
        if(null != controller)
            controller.stopRecord();
    }

    @Override
    public void setRecordPath(String path)
    {
        // Runs a SnapshotTask for path on a single-thread executor created on first use, so
        // snapshots are taken one at a time, in call order, off the caller's thread; the result
        // arrives through onSnapshot.
        if(null == executor)
            executor = Executors.newSingleThreadExecutor();
        executor.execute(new SnapshotTask(path));
    }
}
