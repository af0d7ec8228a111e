/*
 * A GLSurfaceView that holds a RecordingPlayer, passes transport commands (start, pause, stop,
 * seek) to it, and sends player events on to an optional VideoControlPannel and VideoListener.
 * Decode events come in through playerListener, which is handed to MediaPlayer2.create when
 * setVideoSource loads a source. Every dispatch method tells the panel first and the listener
 * second. The last reported frame size is stored and drives onMeasure, which fits the view to the
 * video's aspect ratio. The realtime, TP-player, black-on-stop and HTTP-duration setters only
 * store values that the next setVideoSource reads, so they must be called before it.
 */
package com.jaltatia.wearablecamera.videoview;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import com.jaltatia.media.AndroidMediaPlayer;
import com.jaltatia.media.DecodeListener;
import com.jaltatia.media.MediaPlayer2;
import com.jaltatia.media.player.RecordingPlayer;

import java.lang.reflect.Field;

public class TPVideoView extends GLSurfaceView implements MediaPlayerControl {

    public interface VideoListener {
        void onFrameCaptured(Bitmap bitmap);

        void onStreamReady(RecordingPlayer player);

        /**
         * The height is passed before the width, matching dispatchSizeChanged.
         */
        void onSizeChanged(RecordingPlayer player, int videoHeight, int videoWidth);

        void onStreamInfo(RecordingPlayer player, DecodeListener.ErrorCode errorCode);

        void onPlay();

        void onPause2();

        void onStop();

        void onComplete();
    }

    private static final String TAG = TPVideoView.class.getSimpleName();
    private AudioManager audioManager;
    private boolean blackOnStop;
    private VideoControlPannel controlPannel;
    private String videoSource;
    /**
     * Passed as the last argument of setHttpParams2 each time a source loads.
     */
    private long httpPlaybackDuration;
    private Context context;
    /**
     * Stored inverted and passed to MediaPlayer2.create, so realtime true sends false.
     */
    private boolean realtime;
    private RecordingPlayer player;
    private VideoControlPannel.ControlPannelShowListener pannelShowListener;
    private boolean useTPMediaPlayer;
    private VideoListener videoListener;
    private DecodeListener playerListener;
    /**
     * Holds the Activity orientation values this view requests: 0 for landscape, 1 for portrait.
     */
    public int videoOrientation;
    /**
     * Starts at 1920x1088. It is replaced by reported frame sizes and setVideoSize, and onMeasure
     * uses it as the aspect ratio.
     */
    private int videoHeight;
    private int videoWidth;
    private final int maxVideoHeight;
    private final int maxVideoWidth;

    public TPVideoView(Context context) {
        super(context);
        this.maxVideoWidth = 1920;
        this.maxVideoHeight = 1088;
        this.videoOrientation = 1;
        // Routes each player callback to its dispatch method. The two-argument constructor builds
        // an identical listener, so any change here has to be repeated there.
        this.playerListener = new DecodeListener() {

            @Override
            public void onFrameDecoded(RecordingPlayer player) {
                TPVideoView.this.dispatchStreamReady(player);
            }

            @Override
            public void onFrameSize(RecordingPlayer player, int height, int width) {
                TPVideoView.this.dispatchSizeChanged(player, height, width);
            }

            @Override
            public void onSnapshot(RecordingPlayer player, Bitmap bitmap, String extra) {
                TPVideoView.this.dispatchFrame(bitmap);
            }

            @Override
            public void onFrameFinished(RecordingPlayer player) {
                TPVideoView.this.dispatchComplete();
            }

            @Override
            public void onError(RecordingPlayer player, ErrorCode errorCode) {
                TPVideoView.this.dispatchStreamInfo(player, errorCode);
            }
        };
        this.init(context);
    }

    public TPVideoView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        maxVideoWidth = 1920;
        maxVideoHeight = 1088;
        videoOrientation = 1;
        playerListener = new DecodeListener() {

            @Override
            public void onFrameDecoded(RecordingPlayer player) {
                TPVideoView.this.dispatchStreamReady(player);
            }

            @Override
            public void onFrameSize(RecordingPlayer player, int height, int width) {
                TPVideoView.this.dispatchSizeChanged(player, height, width);
            }

            @Override
            public void onSnapshot(RecordingPlayer player, Bitmap bitmap, String extra) {
                TPVideoView.this.dispatchFrame(bitmap);
            }

            @Override
            public void onFrameFinished(RecordingPlayer player) {
                TPVideoView.this.dispatchComplete();
            }

            @Override
            public void onError(RecordingPlayer player, ErrorCode errorCode) {
                TPVideoView.this.dispatchStreamInfo(player, errorCode);
            }
        };
        this.init(context);
    }

    /**
     * Resets the size to the 1920x1088 default and creates a placeholder MediaPlayer2 with no
     * listener, so player is non-null before the first setVideoSource.
     */
    private void init(Context context) {
        this.videoWidth = 1920;
        this.videoHeight = 1088;
        this.context = context;
        this.useTPMediaPlayer = true;
        // GLSurfaceView registers itself as a holder callback in its constructor, and removing it
        // stops its own surface-created and surface-destroyed handling for this view.
        this.getHolder().removeCallback(this);
        this.player = new MediaPlayer2();
        this.setRealtime(false);
        this.setFocusable(true);
        this.setFocusableInTouchMode(true);
        this.requestFocus();
        // "audio" is the Context.AUDIO_SERVICE name, and the volume getters below read it.
        this.audioManager = (AudioManager) context.getSystemService("audio");
    }

    // Checks via reflection whether the view's GL thread has been created.
    public static boolean hasGlThread(GLSurfaceView views) {
        // Any reflection failure, such as a missing field or denied access, is swallowed and
        // reported as false.
        boolean result = false;
        try {
            Field field = GLSurfaceView.class.getDeclaredField("mGLThread");
            field.setAccessible(true);

            if (field.get(views) != null) {
                result = true;
            }
        } catch (Exception e) {
        }

        return result;
    }

    /**
     * Points the panel back at this view as its MediaPlayerControl and anchors it to the parent.
     * The anchor is null while the view has no ViewGroup parent.
     */
    private void updateControlPannel() {
        if (this.controlPannel != null) {
            this.controlPannel.setMediaPlayerControl(this);
            ViewGroup viewGroup = null;

            if (this.getParent() instanceof ViewGroup) {
                viewGroup = (ViewGroup) this.getParent();
            }

            this.controlPannel.setAnchorView(viewGroup);
            this.controlPannel.setEnabled(true);
        }
    }

    /**
     * With no source set this does nothing. Otherwise it releases the old player first, which
     * detaches the listener and stops panel updates, so the discarded player sends no callbacks
     * here.
     */
    private void loadSource() {
        if (this.videoSource != null) {
            this.release();
            this.player = MediaPlayer2.create(this.videoSource, this.getContext(), this, !this.realtime,
                    this.useTPMediaPlayer, this.playerListener);

            // Only a MediaPlayer2 receives the HTTP parameters and the black-on-stop display
            // option; other player types skip both.
            if (this.player instanceof MediaPlayer2) {
                ((MediaPlayer2) this.player).setHttpParams2(false, 0, null, null, null, this
                        .httpPlaybackDuration);

                if (this.blackOnStop) {
                    ((MediaPlayer2) this.player).setDisplayOptions(
                            new MediaPlayer2.DisplayOption[]{MediaPlayer2.DisplayOption
                                    .DISPLAY_BLACK_WHEN_STOP});
                }
            }

            // Rewires the panel each time the player is replaced.
            this.updateControlPannel();
        }
    }

    @Override
    public void start() {
        // The panel and listener are notified only after play returns. pause and stop follow the
        // same order.
        this.player.play();
        this.dispatchPlay();
    }

    public void setVideoSize(int width, int height) {
        this.videoWidth = width;
        this.videoHeight = height;
        // Requests layout so onMeasure runs again with the new aspect ratio.
        this.requestLayout();
    }

    @Override
    public void seekTo(long position) {
        this.player.seekTo(position);
    }

    protected void dispatchFrame(Bitmap bitmap) {
        if (this.videoListener != null) {
            this.videoListener.onFrameCaptured(bitmap);
        }
    }

    protected void dispatchStreamReady(RecordingPlayer player) {
        if (this.controlPannel != null) {
            this.controlPannel.onStreamReady(player);
        }

        if (this.videoListener != null) {
            this.videoListener.onStreamReady(player);
        }
    }

    /**
     * Stores the size before notifying, so a listener that requests layout is measured with the
     * new values. This method does not request layout itself.
     */
    protected void dispatchSizeChanged(RecordingPlayer player, int videoHeight, int videoWidth) {
        this.videoWidth = videoWidth;
        this.videoHeight = videoHeight;

        if (this.controlPannel != null) {
            this.controlPannel.onSizeChanged(player, videoHeight, videoWidth);
        }

        if (this.videoListener != null) {
            this.videoListener.onSizeChanged(player, videoHeight, videoWidth);
        }
    }

    protected void dispatchStreamInfo(RecordingPlayer player, DecodeListener.ErrorCode errorCode) {
        if (this.controlPannel != null) {
            this.controlPannel.onStreamInfo(player, errorCode);
        }

        if (this.videoListener != null) {
            this.videoListener.onStreamInfo(player, errorCode);
        }
    }

    public void setControlPannel(VideoControlPannel pannel) {
        this.controlPannel = pannel;
        this.updateControlPannel();
    }

    /**
     * Changes the path on the current player without recreating it, unlike setVideoSource.
     */
    public void setPlayerSource(String path) {
        this.player.setRecordPath(path);
    }

    public void setRealtime(boolean realtime) {
        this.realtime = realtime;
    }

    @Override
    public void pause() {
        this.player.pause();
        this.dispatchPause();
    }

    /**
     * Only a MediaPlayer2 is affected, and it gets setKeepScreenOn with the flag. Other player
     * types ignore the call.
     */
    public void setLooping(boolean enable) {
        if (this.player instanceof MediaPlayer2) {
            ((MediaPlayer2) this.player).setKeepScreenOn(enable);
        }

    }

    @Override
    public void stop() {
        this.player.stop();
        this.dispatchStop();
    }

    @Override
    public boolean isPlaying() {
        return this.player.isPlaying();
    }

    /**
     * The context must be an Activity, or the cast throws. The view flips between landscape (0)
     * and portrait (1), then reapplies the stored size unless it is still the 1920x1088 default.
     * For example, after a 1280x720 frame report it calls setVideoSize(1280, 720) to relayout for
     * the new screen shape.
     */
    @Override
    public void toggleFullScreen() {
        if (this.videoOrientation != 0) {
            Activity activity = (Activity) this.context;
            activity.setRequestedOrientation(0);
            this.videoOrientation = 0;

            if (this.videoWidth != 1920 || this.videoHeight != 1088) {
                this.setVideoSize(this.videoWidth, this.videoHeight);
            }

        } else {
            Activity activity = (Activity) this.context;
            activity.setRequestedOrientation(1);
            this.videoOrientation = 1;

            if (this.videoWidth != 1920 || this.videoHeight != 1088) {
                this.setVideoSize(this.videoWidth, this.videoHeight);
            }

        }
    }

    /**
     * The listener is removed before release so the player sends no further callbacks here.
     * Afterwards player stays null until setVideoSource creates a new one, and the transport
     * methods dereference it.
     */
    public void release() {
        if (this.controlPannel != null) {
            this.controlPannel.stopProgressUpdates();
            this.controlPannel.cancelScheduledHide();
        }

        if (this.player != null) {
            if (this.player instanceof AndroidMediaPlayer) {
                ((AndroidMediaPlayer) this.player).removeListener(this.playerListener);
            }

            if (this.player instanceof MediaPlayer2) {
                ((MediaPlayer2) this.player).removeListener(this.playerListener);
            }

            this.player.release();
        }

        this.player = null;
    }

    /**
     * Clears the path on the current player only. videoSource is kept, so a later loadSource would
     * reuse it.
     */
    public void clearSource() {
        this.player.setRecordPath(null);
    }

    public VideoControlPannel getControlPannel() {
        return this.controlPannel;
    }

    @Override
    public long getCurrentPosition() {
        return this.player.getCurrentPosition();
    }

    @Override
    public long getDuration() {
        return this.player.getDuration();
    }

    public int getMaxVol() {
        // Stream 3 is AudioManager.STREAM_MUSIC, the same stream getVolum reads.
        return this.audioManager.getStreamMaxVolume(3);
    }

    public int getVideoOrientation() {
        return this.videoOrientation;
    }

    public int getVolum() {
        return this.audioManager.getStreamVolume(3);
    }

    public void showControlPannel() {
        // Needs a panel to have been set, because there is no null check here.
        this.controlPannel.showDefault();
    }

    public void hideControlPannel() {
        this.controlPannel.hide();
    }

    /**
     * While the album page selects items, the panel is hidden and takes no input.
     */
    public void enterSelectionMode() {
        if (this.controlPannel != null) {
            this.controlPannel.setEnabled(false);
            this.controlPannel.hide();
        }
    }

    /**
     * Re-enables input but does not show the panel again.
     */
    public void exitSelectionMode() {
        if (this.controlPannel != null) {
            this.controlPannel.setEnabled(true);
        }
    }

    /**
     * Each dispatch method notifies the panel before the listener, and it skips whichever one is
     * null.
     */
    protected void dispatchPlay() {
        if (this.controlPannel != null) {
            this.controlPannel.onPlay();
        }

        if (this.videoListener != null) {
            this.videoListener.onPlay();
        }
    }

    protected void dispatchStop() {
        if (this.controlPannel != null) {
            this.controlPannel.onStop();
        }

        if (this.videoListener != null) {
            this.videoListener.onStop();
        }
    }

    protected void dispatchComplete() {
        if (this.controlPannel != null) {
            this.controlPannel.onComplete();
        }

        if (this.videoListener != null) {
            this.videoListener.onComplete();
        }
    }

    protected void dispatchPause() {
        if (this.controlPannel != null) {
            this.controlPannel.onPause2();
        }

        if (this.videoListener != null) {
            this.videoListener.onPause2();
        }
    }

    @Override
    protected void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
    }

    /**
     * Reports this class name so accessibility services identify the view by its own type. The
     * node-info override does the same.
     */
    @Override
    public void onInitializeAccessibilityEvent(AccessibilityEvent event) {
        super.onInitializeAccessibilityEvent(event);
        event.setClassName(TPVideoView.class.getName());
    }

    @Override
    public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
        super.onInitializeAccessibilityNodeInfo(info);
        info.setClassName(TPVideoView.class.getName());
    }

    /**
     * Fits the view to the video aspect ratio. 1073741824 is MeasureSpec.EXACTLY and -2147483648
     * is MeasureSpec.AT_MOST.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = this.getDefaultSize(this.videoWidth, widthMeasureSpec);
        int height = this.getDefaultSize(this.videoHeight, heightMeasureSpec);

        if (this.videoWidth > 0 && this.videoHeight > 0) {
            int widthMode = MeasureSpec.getMode(widthMeasureSpec);
            int widthSize = MeasureSpec.getSize(widthMeasureSpec);
            int heightMode = MeasureSpec.getMode(heightMeasureSpec);
            int heightSize = MeasureSpec.getSize(heightMeasureSpec);

            // With both sides exact, the sides are compared by cross-multiplying and the longer
            // side is shrunk. For example, a 1920x1088 video in exactly 1080x1920 gives 1920*1920
            // > 1088*1080, so width is 1080 and height is 1088*1080/1920 = 612.
            if (widthMode == 1073741824 && heightMode == 1073741824) {
                if (this.videoWidth * heightSize < this.videoHeight * widthSize) {
                    width = this.videoWidth * heightSize / this.videoHeight;
                    height = heightSize;
                } else if (this.videoWidth * heightSize > this.videoHeight * widthSize) {
                    width = widthSize;
                    height = this.videoHeight * widthSize / this.videoWidth;
                } else {
                    width = widthSize;
                    height = heightSize;
                }
            } else if (widthMode == 1073741824) {
                width = widthSize;
                height = this.videoHeight * widthSize / this.videoWidth;
                if (heightMode == -2147483648 && height > heightSize) {
                    height = heightSize;
                }
            } else if (heightMode == 1073741824) {
                height = heightSize;
                width = this.videoWidth * heightSize / this.videoHeight;
                if (widthMode == -2147483648 && width > widthSize) {
                    width = widthSize;
                }
            } else {
                // Neither side is exact. The code starts at the video size, shrinks it to fit the
                // AT_MOST bounds, then scales it up to fill the tighter bound. For example,
                // 1280x720 under at-most 1080x1920 becomes 1080x607. 640x360 under the same bounds
                // is smaller on both sides: 1080*360 < 640*1920, so it becomes 1080x607.
                width = this.videoWidth;
                height = this.videoHeight;

                if (heightMode == -2147483648 && height > heightSize) {
                    width = this.videoWidth * heightSize / this.videoHeight;
                    height = heightSize;
                }

                if (widthMode == -2147483648 && width > widthSize) {
                    height = this.videoHeight * widthSize / this.videoWidth;
                    width = widthSize;
                }

                if (height < heightSize && width < widthSize) {
                    if (widthSize * height > width * heightSize) {
                        width = this.videoWidth * heightSize / this.videoHeight;
                        height = heightSize;
                    } else if (widthSize * height < width * heightSize) {
                        width = widthSize;
                        height = this.videoHeight * widthSize / this.videoWidth;
                    }
                }
            }
        }

        this.setMeasuredDimension(width, height);
    }

    /**
     * GLSurfaceView pause and resume act on its GL thread, which exists only after a renderer is
     * set. super is skipped until that thread exists.
     */
    @Override
    public void onPause() {
        if (hasGlThread(this)) {
            super.onPause();
        }

    }

    @Override
    public void onResume() {
        if (hasGlThread(this)) {
            super.onResume();
        }

    }

    public void setBlackOnStop(boolean blackOnStop) {
        this.blackOnStop = blackOnStop;
    }

    public void setHttpPlaybackDuration(long duration) {
        this.httpPlaybackDuration = duration;
    }

    /**
     * Needs a panel to have been set. setControlPannel does not pass the stored listener to a
     * later panel.
     */
    public void setOnControlPannelShowListener(VideoControlPannel.ControlPannelShowListener listener) {
        this.pannelShowListener = listener;
        this.controlPannel.setOnControlPannelShowListener(this.pannelShowListener);
    }

    public void setUseTPMediaPlayer(boolean useTPMediaPlayer) {
        this.useTPMediaPlayer = useTPMediaPlayer;
    }

    public void setVideoListener(VideoListener listener) {
        this.videoListener = listener;
    }

    /**
     * toggleFullScreen flips the value just stored, so the request ends up opposite to the
     * argument. Passing 0 requests portrait (1), and any non-zero value requests landscape (0).
     */
    public void setVideoOrientation(int orientation) {
        this.videoOrientation = orientation;
        this.toggleFullScreen();
    }

    /**
     * Loads right away, so the option setters must be called before this.
     */
    public void setVideoSource(String videoSource) {
        this.videoSource = videoSource;
        this.loadSource();
    }
}
