/*
 * Builds a playback bar at the bottom of an anchor view from the media_controller layout and keeps
 * it in step with a MediaPlayerControl and the player's VideoListener callbacks.
 * setMediaPlayerControl and setAnchorView must run before showController, because the panel is
 * inflated in setAnchorView and is added to the anchor only when shown. All timed work goes
 * through one PannelHandler: message 1 hides the panel, 2 refreshes the time labels and seek bar
 * once per playback second, 4 hides the volume bar and 5 snaps the display to the end. Dragging
 * the seek bar pauses the refresh loop and previews the target time in a popup; releasing it seeks
 * to a position clamped inside the clip.
 */
package com.jaltatia.wearablecamera.videoview;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.jaltatia.cardv.R;
import com.jaltatia.media.DecodeListener;
import com.jaltatia.media.player.RecordingPlayer;
import com.jaltatia.wearablecamera.network.AppUtils;
import com.jaltatia.wearablecamera.network.Logger;
import com.jaltatia.wearablecamera.ui.view.MediaTimePopupWindow;

import java.lang.ref.WeakReference;
import java.util.Formatter;
import java.util.Locale;

/**
 * A view containing controls for a media player: a play/pause button,
 * a progress slider with time labels and a volume slider. It takes care
 * of synchronizing the controls with the state of the player.
 * <p>
 * The way to use this controller:
 * - Instantiate the controller
 * - Call {@link #setMediaPlayerControl(MediaPlayerControl)}
 * - Call {@link #setAnchorView(ViewGroup)} to build the controls, then
 * {@link #showController(long)} to add the controller to the anchor view.
 */
public class VideoControlPannel extends FrameLayout implements
        TPVideoView.VideoListener {
    /**
     * Static, so every panel shares it: when true, each progress tick stops the player once it is
     * within 1000 ms of the duration and pins the display at the end.
     */
    protected static boolean completeAtEnd = false;

    /**
     * Range of the progress seek bar; a position maps to it as 1000 * position / duration, so
     * 30000 ms of a 120000 ms clip is 250.
     */
    protected final int maxProgress = 1000;
    protected final String timeFormat = "%02d:%02d";
    protected final String hourTimeFormat = "%d:%02d:%02d";
    /**
     * Last position and duration read from the player by updateProgress; the seek listener
     * previews drag times against this cached duration.
     */
    protected long currentPosition = 0;
    protected long duration = 0;
    protected Context context;
    protected MediaPlayerControl mediaPlayer;
    // the parent the controller is added to when shown
    protected ViewGroup anchorView;
    protected ViewGroup playController;
    protected View contentView;
    // builtin views of the view
    protected ImageButton pauseButton;
    protected VerticalSeekBar volumeSeekBar;
    protected LinearLayout volumeLayout;
    protected SeekBar progressSeekBar;
    protected TextView durationText;
    protected StringBuilder formatBuilder;
    protected Formatter formatter;
    protected TextView currentTimeText;
    /**
     * True while this panel is a child of anchorView; showController checks it so the view is not
     * added twice.
     */
    protected boolean attached = false;

    protected int seekOffset = 0;
    protected int lastSeekPosition = 0;
    protected boolean controllerEnabled = true;

    /**
     * Indicate whether the progress is being updated periodically.
     * It is not changed when seek.
     */
    protected boolean progressUpdating = false;

    public VideoControlPannel(Context context) {
        super(context);
        this.context = context;
    }

    public VideoControlPannel(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    /**
     * Every delayed hide, progress tick and end snap is posted here, on the thread that creates
     * the panel.
     */
    protected Handler handler = new PannelHandler(this);

    // Message what: 1 hide, 2 update progress, 4 hide volume bar, 5 show the end position
    private static class PannelHandler extends Handler {
        /**
         * Held weakly so a queued delayed message does not keep a discarded panel alive; messages
         * that arrive after it is collected are dropped.
         */
        private final WeakReference<VideoControlPannel> pannelRef;
        /**
         * Position returned by the latest tick, used for the near-end test and to time the next
         * tick.
         */
        private long lastPosition;

        PannelHandler(VideoControlPannel pannel) {
            pannelRef = new WeakReference<VideoControlPannel>(pannel);
        }

        private boolean isNearEnd(VideoControlPannel pannel) {
            // True when less than one second remains, for example with duration 60000 and position
            // 59200.
            return pannel.mediaPlayer.getDuration() - lastPosition < 1000;
        }

        @Override
        public void handleMessage(Message msg) {
            VideoControlPannel pannel = pannelRef.get();
            // Messages can arrive after the panel is gone or before a player is set, and every
            // case needs both.
            if (pannel == null || pannel.mediaPlayer == null)
                return;
            switch (msg.what) {
                case 1: {
                    pannel.hide();
                }
                break;
                case 2: {
                    lastPosition = pannel.updateProgress();
                    // Stop playback when close to the end.
                    if (completeAtEnd && isNearEnd(pannel)) {
                        pannel.mediaPlayer.stop();
                        pannel.currentTimeText.setText(AppUtils.formatDuration(pannel.duration));
                        pannel.progressSeekBar.setProgress(pannel.progressSeekBar.getMax());
                    }
                    if (pannel.isProgressUpdating()) {
                        msg = obtainMessage(2);
                        // Times the next tick for the next whole second of playback: at position
                        // 12345 the delay is 655 ms. The loop ends once stopProgressUpdates clears
                        // the flag.
                        sendMessageDelayed(msg, 1000 - (lastPosition % 1000));
                    }
                }
                break;
                case 5: {
                    // Shows the full duration and a full bar, so the display reads as finished
                    // whatever the last polled position was.
                    pannel.currentTimeText.setText(AppUtils.formatDuration(pannel.duration));
                    pannel.progressSeekBar.setProgress(pannel.progressSeekBar.getMax());
                }
                break;
                case 4: {
                    pannel.hideVolumeLayout();
                }
            }
        }
    }

    private String formatTime(int timeMs) {
        // Splits milliseconds into fields: 3725000 gives 1:02:05 through hourTimeFormat, while
        // 65000 gives 01:05. The Formatter appends to formatBuilder, so the builder is cleared
        // first; both are created in bindViews, which must have run.
        int totalSeconds = timeMs / 1000;
        int seconds = totalSeconds % 60;
        int minutes = (totalSeconds / 60) % 60;
        int hours = totalSeconds / 3600;

        formatBuilder.setLength(0);
        return hours > 0 ? formatter.format(
                hourTimeFormat, hours, minutes, seconds).toString()
                : formatter.format(timeFormat, minutes, seconds).toString();
    }

    private void seekTo(long position) {
        // Clamps the target inside the clip: with duration 60000 a request for 60000 becomes
        // 59500, and anything at or below zero becomes 1, including the first clamp's result when
        // the duration is 500 ms or less.
        if (position >= mediaPlayer.getDuration()) {
            position = mediaPlayer.getDuration() - 500;
        }

        if (position <= 0) {
            position = 1;
        }
        mediaPlayer.seekTo(position);
    }

    protected OnClickListener playPauseListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            if (mediaPlayer.isPlaying()) {
                pausePlayback();
            } else {
                startPlayback();
            }
            // Restarts the five-second auto-hide after each tap.
            showDefault();
        }
    };

    protected OnClickListener fullScreenListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            toggleFullScreen();
            showController(5000);
        }
    };

    protected SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
        long seekPosition;
        int seekProgress;

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromuser) {

            // Uses the duration cached by updateProgress; progress changes made in code stop here
            // and only refresh this value.
            seekPosition = duration * progress / 1000L;
            if (!fromuser) {
                return;
            }

            if (previewPopup == null) {
                previewPopup = new MediaTimePopupWindow(context);
            }

            // Places the time preview popup over the dragged point of the bar.
            seekProgress = progressToX(progress);
            previewPopup.showAbove(playController, seekProgress);
            previewPopup.update(seekProgress, previewPopup.calcAnchorY(playController), -1, -1);
            previewPopup.setTime(formatTime((int) seekPosition));
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            // Cancels the pending hide and the tick loop so neither hides the panel nor moves the
            // thumb mid-drag; progressUpdating stays set so release can resume the loop.
            handler.removeMessages(1);
            handler.removeMessages(2);
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            if (previewPopup != null) {
                previewPopup.dismiss();
            }

            // Recomputes from the player's current duration rather than the cached one; for
            // example, duration 90000 and progress 500 seek to 45000.
            seekPosition = mediaPlayer.getDuration() * seekBar.getProgress() / 1000;
            seekTo(seekPosition);
            if (progressUpdating) {
                startProgressUpdates();
            }
            showDefault();
        }
    };

    public MediaTimePopupWindow previewPopup;
    protected ControlPannelShowListener showListener;

    protected VerticalSeekBar.TrackingListener volumeBarListener = new VerticalSeekBar.TrackingListener() {
        @Override
        public void onStartTracking(VerticalSeekBar seekBar) {
            handler.removeMessages(1);
        }

        @Override
        public void onStopTracking(VerticalSeekBar seekBar) {
            showDefault();
        }
    };

    public int progressToX(int progress) {
        // Adds the current-time label's width to the progress share of the bar's width: with a 100
        // px label, an 800 px bar and progress 250 the result is 300. Multiplying before dividing
        // keeps integer precision.
        return this.currentTimeText.getWidth() + (progress * progressSeekBar.getWidth() / progressSeekBar.getMax());
    }

    protected void bindViews(View controller) {
        // A lookup returns null if the layout lacks that view, so each one is checked before it is
        // wired.
        playController = (LinearLayout) controller.findViewById(R.id.play_controller);
        volumeSeekBar = (VerticalSeekBar) controller.findViewById(R.id.media_vol_progress);
        volumeLayout = (LinearLayout) controller.findViewById(R.id.vol_lin);
        if (volumeSeekBar != null) {
            volumeSeekBar.setMax(1000);
            volumeSeekBar.setOnSeekBarChangeListener(volumeBarListener);
        }

        pauseButton = (ImageButton) controller.findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.requestFocus();
            pauseButton.setOnClickListener(playPauseListener);
        }

        progressSeekBar = (SeekBar) controller.findViewById(R.id.mediacontroller_progress);
        if (progressSeekBar != null) {
            if (progressSeekBar instanceof SeekBar) {
                SeekBar seeker = (SeekBar) progressSeekBar;
                seeker.setOnSeekBarChangeListener(seekBarListener);
            }
            progressSeekBar.setMax(maxProgress);
        }

        durationText = (TextView) controller.findViewById(R.id.time);
        currentTimeText = (TextView) controller.findViewById(R.id.time_current);
        formatBuilder = new StringBuilder();
        // Shared by formatTime; it exists only once a controller has been bound.
        formatter = new Formatter(formatBuilder, Locale.getDefault());
    }

    @Override
    public void onPlay() {
        pauseButton.setImageResource(R.drawable.icon_album_media_controller_pause);
    }

    @Override
    public void onComplete() {
        // Stops the tick loop before posting message 5, so a queued tick cannot overwrite the end
        // display.
        pauseButton.setImageResource(R.drawable.icon_album_media_controller_play);
        stopProgressUpdates();
        refreshDisplay();
    }

    @Override
    public void onFrameCaptured(Bitmap bitmap) {
    }

    @Override
    public void onPause2() {
        pauseButton.setImageResource(R.drawable.icon_album_media_controller_play);
        stopProgressUpdates();
    }

    @Override
    public void onSizeChanged(RecordingPlayer player, int w, int h) {
    }

    @Override
    public void onStop() {
        pauseButton.setImageResource(R.drawable.icon_album_media_controller_play);
        stopProgressUpdates();
        refreshDisplay();
    }

    @Override
    public void onStreamInfo(RecordingPlayer player, DecodeListener.ErrorCode errorCode) {
        // Stops the player whatever error code is reported.
        mediaPlayer.stop();
    }

    @Override
    public void onStreamReady(RecordingPlayer player) {
        // Starts the once-per-second refresh as soon as the stream can play.
        startProgressUpdates();
        pauseButton.setImageResource(R.drawable.icon_album_media_controller_pause);
    }

    protected View createController() {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent; setAnchorView adds it to this panel. contentView also gates
        // startPlayback and pausePlayback, which do nothing until a controller exists.
        View controller = inflater.inflate(R.layout.media_controller, null);
        contentView = controller;
        bindViews(controller);
        return controller;
    }

    public void startPlayback() {
        if (contentView != null && pauseButton != null && mediaPlayer != null) {
            mediaPlayer.start();
        }
    }

    private void pausePlayback() {
        if (contentView != null && pauseButton != null && mediaPlayer != null) {
            mediaPlayer.pause();
        }
    }

    public boolean isProgressUpdating() {
        return progressUpdating;
    }

    public long getCurrentPosition() {
        return currentPosition;
    }

    public void startProgressUpdates() {
        // Clearing any queued tick first keeps a single tick chain running; the first tick is sent
        // at once.
        stopProgressUpdates();
        progressUpdating = true;
        handler.sendEmptyMessage(2);
    }

    public void stopProgressUpdates() {
        progressUpdating = false;
        handler.removeMessages(2);
    }

    protected void refreshDisplay() {
        handler.sendEmptyMessage(5);
    }

    public void showDefault() {
        showController(5000);
    }

    public boolean isShowing() {
        return attached;
    }

    public void showController(long timeout) {
        // Adds the panel once, full width at the bottom of the anchor; it cannot be shown before
        // setAnchorView has run.
        if (!attached && anchorView != null) {
            if (pauseButton != null) {
                pauseButton.requestFocus();
            }
            FrameLayout.LayoutParams tmpLayoutParams = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
            anchorView.addView(this, tmpLayoutParams);
            attached = true;
        }

        if (showListener != null) {
            showListener.onVisibilityChanged(true);
        }

        handler.sendEmptyMessage(3);

        Message msg = handler.obtainMessage(1);
        // A zero timeout leaves the panel up until hide is called; otherwise any earlier pending
        // hide is replaced, so the panel stays for the full new timeout.
        if (timeout != 0) {
            handler.removeMessages(1);
            handler.sendMessageDelayed(msg, timeout);
        }
    }

    public void hideVolumeLayout() {
        // Run by message 4; volumeLayout must have been found in the layout.
        controllerEnabled = false;
        volumeLayout.setVisibility(View.GONE);
    }

    public void hide() {
        // Does nothing when not shown, so repeated hide messages are harmless.
        if (anchorView == null || !attached) {
            return;
        }

        try {
            if (showListener != null) {
                showListener.onVisibilityChanged(false);
            }
            anchorView.removeView(this);
            handler.removeMessages(3);
        } catch (IllegalArgumentException ex) {
            Logger.log("VideoControlPannel", "already removed");
        }

        // Cleared even when removal threw, so the next showController adds the panel again.
        attached = false;
    }

    public long updateProgress() {
        // Without a player nothing is read and 0 is returned, which the tick loop treats as
        // position 0.
        if (mediaPlayer == null) {
            return 0;
        }

        currentPosition = mediaPlayer.getCurrentPosition();
        duration = mediaPlayer.getDuration();
        // Skipped while the duration is 0, which avoids dividing by zero; the 1000L factor keeps
        // the product in long arithmetic.
        if (progressSeekBar != null && duration > 0) {
            long pos = 1000L * currentPosition / duration;
            progressSeekBar.setProgress((int) pos);
        }
        String durationString = AppUtils.formatDuration(duration);

        if (durationText != null) {
            durationText.setText(durationString);
        }
        if (currentTimeText != null) {
            // Once the position reaches the duration, the label shows the same text as the
            // duration label.
            currentTimeText.setText((currentPosition < duration) ? formatTime((int) currentPosition) : durationString);
        }
        return currentPosition;
    }

    @Override
    public void onFinishInflate() {
        // Rebinds only when a controller was already inflated; before setAnchorView there are no
        // views to bind.
        if (contentView != null) {
            bindViews(contentView);
        }
    }

    @Override
    public boolean onTrackballEvent(MotionEvent ev) {
        // Returning false leaves the event unconsumed while still showing the panel for five
        // seconds.
        showController(5000);
        return false;
    }

    public void toggleFullScreen() {
        if (mediaPlayer != null) {
            this.mediaPlayer.toggleFullScreen();
        }
    }

    public void cancelScheduledHide() {
        handler.removeMessages(3);
        handler.removeMessages(1);
    }

    public void setAnchorView(ViewGroup view) {
        anchorView = view;
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);

        // Replaces any earlier controller, then reads the player once so the labels and bar are
        // filled before the first show; with no player set, that read returns early.
        removeAllViews();
        View v = createController();
        addView(v, params);
        v.requestFocus();
        updateProgress();
    }

    /**
     * Set the view's state to enabled or disabled.
     * All of the children will be enabled or disabled.
     *
     * @param enabled true to enable, false to disable
     */
    @Override
    public void setEnabled(boolean enabled) {
        if (playController != null) {
            playController.setEnabled(enabled);
        }
        if (pauseButton != null) {
            pauseButton.setEnabled(enabled);
        }
        if (volumeSeekBar != null) {
            volumeSeekBar.setEnabled(enabled);
        }
        if (volumeLayout != null) {
            volumeLayout.setEnabled(enabled);
        }
        if (progressSeekBar != null) {
            progressSeekBar.setEnabled(enabled);
        }
        if (durationText != null) {
            durationText.setEnabled(enabled);
        }
        if (currentTimeText != null) {
            currentTimeText.setEnabled(enabled);
        }
        super.setEnabled(enabled);
    }

    public void setMediaPlayerControl(MediaPlayerControl mediaPlayer) {
        this.mediaPlayer = mediaPlayer;
    }

    public void setOnControlPannelShowListener(ControlPannelShowListener showListener) {
        this.showListener = showListener;
    }

    /**
     * Receives true on every showController call, not only when the panel first appears, and false
     * in hide just before the panel is removed.
     */
    public interface ControlPannelShowListener {
        void onVisibilityChanged(boolean shown);
    }

}
