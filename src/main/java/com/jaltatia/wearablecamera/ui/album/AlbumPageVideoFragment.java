/*
 * Plays one album video inside AlbumPageActivity. onActivityCreated reads the source URI, duration
 * and audio flag from the fragment arguments, picks the player backend and starts playback.
 * TPVideoView reports playback events through videoListener, and those events switch the error
 * overlay, the loading spinner and the playback controls shared with the host activity through
 * updateControllerState. bufferHandler is shared by a delayed spinner in onPlay and a 10 ms
 * position poll in startPositionCheck, and one removeCallbacksAndMessages call cancels both. The
 * nested VideoControlView supplies the on-screen panel, inflating a portrait or landscape layout
 * to match the orientation.
 */
package com.jaltatia.wearablecamera.ui.album;

import android.animation.Animator;
import android.app.Fragment;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.jaltatia.cardv.R;
import com.jaltatia.media.DecodeListener;
import com.jaltatia.media.player.RecordingPlayer;
import com.jaltatia.wearablecamera.app.WearableCameraApplication;
import com.jaltatia.wearablecamera.core.device.MediaInfo;
import com.jaltatia.wearablecamera.core.download.MediaStore;
import com.jaltatia.wearablecamera.core.media.LocalDataService;
import com.jaltatia.wearablecamera.core.media.MediaFileUtils;
import com.jaltatia.wearablecamera.network.AppUtils;
import com.jaltatia.wearablecamera.network.Logger;
import com.jaltatia.wearablecamera.ui.FragmentAnimator;
import com.jaltatia.wearablecamera.ui.album.AlbumPageActivity.SelectionListener;
import com.jaltatia.wearablecamera.ui.view.AlertDialog;
import com.jaltatia.wearablecamera.ui.view.AlertDialog.OnButtonClickListener;
import com.jaltatia.wearablecamera.ui.view.AltPopupWindow;
import com.jaltatia.wearablecamera.ui.view.BasePopupWindow;
import com.jaltatia.wearablecamera.ui.view.ProgressDialog;
import com.jaltatia.wearablecamera.videoview.TPVideoView;
import com.jaltatia.wearablecamera.videoview.TPVideoView.VideoListener;
import com.jaltatia.wearablecamera.videoview.VerticalSeekBar;
import com.jaltatia.wearablecamera.videoview.VideoControlPannel;
import com.jaltatia.wearablecamera.videoview.VideoControlPannel.ControlPannelShowListener;
import com.jaltatia.wearablecamera.videoview.VolumeSwipeController;

import java.util.Formatter;
import java.util.HashMap;
import java.util.Locale;

public class AlbumPageVideoFragment extends Fragment implements OnClickListener,
        OnTouchListener,
        SelectionListener,
        AlbumPageListener,
        ControlPannelShowListener {
    public static final String TAG = AlbumPageVideoFragment.class.getSimpleName();
    private VolumeSwipeController videoHelper;
    private ProgressDialog loadingDialog;
    private AlertDialog highQualityDialog;
    private BasePopupWindow infoDialog;
    private AltPopupWindow moreDialog;
    private TPVideoView videoView;
    private String videoUri;
    private int videoDuration;
    private Context context;

    private MediaStore albumHelper;

    private RelativeLayout videoContainer;
    private TextView errorText;
    private ImageView errorMask;
    private ImageView progressView;
    private Animation loadingAnimation;

    private View rootView;
    private VideoControlView controlPanel;
    private AlbumPageActivity activity;

    private final int STATE_PLAY = 1;
    private final int STATE_PAUSE = 2;
    private final int STATE_STOP = 3;
    /**
     * Position sampled by startPositionCheck; the next poll compares against it to tell a stalled
     * stream from one that is advancing.
     */
    private long lastPosition = 0l;
    /**
     * Main-thread handler keyed by the STATE_ codes: STATE_PLAY dismisses the popups, releases and
     * drops videoView and leaves the page through finishActivity, while STATE_PAUSE and STATE_STOP
     * only dismiss the popups.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == STATE_PLAY) {
                dismissDialogs();
                if (videoView != null) {
                    videoView.release();
                    videoView = null;
                }
                finishActivity();
            }
            if (msg.what == STATE_PAUSE) {
                dismissDialogs();
            }
            if (msg.what == STATE_STOP) {
                dismissDialogs();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    /**
     * Uses the shared FragmentAnimator transition when it returns one, otherwise falls back to the
     * platform default.
     */
    @Override
    public Animator onCreateAnimator(int transit, boolean enter, int nextAnim) {
        Animator anim = FragmentAnimator.createAnimator(this, transit, enter, nextAnim);
        if (anim != null) {
            return anim;
        } else {
            return super.onCreateAnimator(transit, enter, nextAnim);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_albums_viewpager_video, container, false);
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }

    /**
     * Restores the activity controls hidden in onActivityCreated and tears playback down. Nulling
     * bufferHandler after clearing it makes startPositionCheck return at once, so a stream that
     * reports ready later cannot restart the poll.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        activity.setControlsVisible(true);
        if (videoView != null) {
            videoView.release();
        }
        if (bufferHandler != null) {
            bufferHandler.removeCallbacksAndMessages(null);
            bufferHandler = null;
        }
        hideLoading();
        dismissLoadingDialog();
        dismissUnsupportedDialog();
        videoView = null;
        albumHelper = null;
        setErrorVisible(false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        this.context = getActivity();
        this.activity = (AlbumPageActivity) context;
        // Recreated here because onDestroyView nulls it, and a view rebuilt for this fragment
        // needs a live handler again before playback starts.
        bufferHandler = new Handler();
        activity.setControlsVisible(false);
        albumHelper = activity.getDevContext().getStorageModule().getDownloadStore();
        videoUri = getArguments().getString("video_uri");
        videoContainer = (RelativeLayout) rootView.findViewById(R.id.video_container);
        videoView = (TPVideoView) rootView.findViewById(R.id.video_view);
        errorText = (TextView) rootView.findViewById(R.id.video_error_text);
        errorMask = (ImageView) rootView.findViewById(R.id.video_error_mask);
        progressView = (ImageView) rootView.findViewById(R.id.video_progress_dialog_view);
        // The error overlay doubles as a retry button. controlPanel is read only at click time, so
        // it is already assigned further down by then.
        OnClickListener errorClickListener = new OnClickListener() {
            @Override
            public void onClick(View view) {
                controlPanel.startPlayback();
            }
        };
        errorText.setOnClickListener(errorClickListener);
        errorMask.setOnClickListener(errorClickListener);
        videoContainer.setOnClickListener(this);
        videoContainer.setOnTouchListener(this);

        videoHelper = new VolumeSwipeController(getActivity());
        videoDuration = getArguments().getInt("video_duration");
        videoView.setHttpPlaybackDuration(videoDuration);
        videoView.setVideoListener(videoListener);
        boolean mAudioFlag = getArguments().getBoolean("enable_audio_flag");
        if (mAudioFlag) {
            videoView.setRealtime(false);
        } else {
            videoView.setRealtime(true);
        }
        videoView.setLooping(true);
        String filePath = activity.ensureDialog().getDisplayName();
        // outside a session, anything but an http mp4 stream goes through the TP media player
        if (activity.isSessionActive() || (".mp4".equalsIgnoreCase(filePath.substring(filePath.lastIndexOf(".")))
                && Uri.parse(videoUri).getScheme().equalsIgnoreCase("http"))) {
            videoView.setUseTPMediaPlayer(false);
        } else {
            videoView.setUseTPMediaPlayer(true);
        }
        videoView.setVideoSource(videoUri);
        // The panel is bound to videoView in both directions before start(), so controlPanel is
        // set by the time listener callbacks use it through updateControllerState.
        controlPanel = new VideoControlView(context);

        controlPanel.setMediaPlayerControl(videoView);
        controlPanel.setOnControlPannelShowListener(this);
        videoView.setControlPannel(controlPanel);
        videoView.start();
    }

    @Override
    public void onClick(View view) {
        // Cancels any pending auto-hide first, so a timer scheduled by an earlier show cannot undo
        // this tap's toggle.
        switch (view.getId()) {
            case R.id.video_container:
                controlPanel.cancelScheduledHide();
                if (!controlPanel.isShowing()) {
                    controlPanel.showDefault();
                } else {
                    controlPanel.hide();
                }
                break;
            default:
                break;
        }
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Re-derives control state for the new orientation: the controls are enabled only when
        // paused, the panel is re-anchored to the video's parent, and the panel and top bar follow
        // the activity's hidden top-bar state. The bottom navigator stays hidden in both
        // orientations.
        updateControllerState(!videoView.isPlaying());
        updateAnchorView();
        if (activity.isTopBarHidden()) {
            controlPanel.hide();
            activity.setTopBarVisibleNow(false);
        } else {
            controlPanel.showDefault();
            activity.setTopBarVisibleNow(true);
        }
        activity.setBottomNavigatorVisibleNow(false);
    }

    @Override
    public void onPageShown() {
    }

    Handler bufferHandler = new Handler();
    private VideoListener videoListener = new VideoListener() {
        @Override
        public void onPlay() {
            AlbumPageVideoFragment.this.setErrorVisible(false);
            updateControllerState(false);
            // The spinner shows after 1 s unless startPositionCheck sees the position move first,
            // because its removeCallbacksAndMessages(null) also drops this pending runnable.
            bufferHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    showLoading();
                }
            }, 1000L);
        }

        @Override
        public void onStreamInfo(RecordingPlayer player, DecodeListener.ErrorCode errCode) {
            // Every stream error shows the retry overlay. Only during a session, and only when the
            // resolution's second value is at least 1080, does a dialog follow: at once for
            // UNSUPPORT, and for other codes only when no thumbnail can be read from the file. A
            // null resolution skips the dialog.
            setErrorVisible(true);

            if (activity.isSessionActive()) {
                int[] resolution = activity.ensureDialog().getResolution();
                if (null != resolution && resolution[1] >= 1080) {
                    if (errCode == DecodeListener.ErrorCode.UNSUPPORT) { // unsupport
                        showUnsupportedDialog();
                    } else {
                        Bitmap bitmap = MediaFileUtils.getVideoThumbnail(activity.ensureDialog().filePath);
                        if (null == bitmap) {
                            showUnsupportedDialog();
                        }
                    }
                }
            }
        }

        @Override
        public void onSizeChanged(RecordingPlayer player, int width, int height) {
            videoView.setVideoSize(height, width);
        }

        // Pause, stop and completion all re-enable the controls the same way, so the user can
        // restart from any of these states.
        @Override
        public void onPause2() {
            updateControllerState(true);
        }

        @Override
        public void onStop() {
            updateControllerState(true);
        }

        @Override
        public void onComplete() {
            updateControllerState(true);
        }

        @Override
        public void onFrameCaptured(Bitmap arg) {

        }

        @Override
        public void onStreamReady(final RecordingPlayer player) {
            startPositionCheck(player);
        }
    };

    // polls the playback position and shows the loading indicator until it advances
    private void startPositionCheck(final RecordingPlayer player) {
        if (bufferHandler == null) {
            return;
        }
        lastPosition = player.getCurrentPosition();
        bufferHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (player.getCurrentPosition() == lastPosition) {//loading
                    showLoading();
                    startPositionCheck(player);
                } else {
                    if (bufferHandler != null) {
                        bufferHandler.removeCallbacksAndMessages(null);
                    }
                    hideLoading();
                }
            }
        }, 10);
    }

    /**
     * Showing the error also hides the spinner, so the overlay and the loading animation never
     * show together.
     */
    private void setErrorVisible(boolean visible) {
        if (visible) {
            hideLoading();
            errorText.setVisibility(View.VISIBLE);
            errorMask.setVisibility(View.VISIBLE);
        } else {
            errorText.setVisibility(View.GONE);
            errorMask.setVisibility(View.GONE);
        }
    }

    /**
     * Passing false hides both the panel volume control and the activity's playback controls.
     * Passing true enables just one of them: the volume control in portrait, or the activity's
     * playback controls in landscape.
     */
    private void updateControllerState(boolean controllerEnable) {
        if (!controllerEnable) {
            controlPanel.setVolumeVisible(false);
            activity.setPlaybackControls(false);
        } else {
            if (AppUtils.isPortrait(activity)) {
                controlPanel.setVolumeVisible(true);
            } else {
                activity.setPlaybackControls(true);
            }
        }
    }

    /**
     * The null check keeps the 10 ms poll from restarting the animation on every pass. hideLoading
     * clears the field, so the next call starts a fresh animation.
     */
    private void showLoading() {
        if (loadingAnimation == null) {
            loadingAnimation = AnimationUtils.loadAnimation(context, R.anim.round_loading);
            loadingAnimation.setDuration(1000);
            progressView.setVisibility(View.VISIBLE);
            progressView.startAnimation(loadingAnimation);
        }

    }

    /**
     * Safe to call repeatedly; the animation is cleared from the view and cancelled before the
     * reference is dropped.
     */
    private void hideLoading() {
        progressView.clearAnimation();
        progressView.setVisibility(View.GONE);
        if (loadingAnimation != null) {
            loadingAnimation.cancel();
            loadingAnimation = null;
        }
    }

    /**
     * The dialog is built once and reused. It cannot be cancelled, so its button, which backs out
     * of the page, is the only way to close it.
     */
    private void showUnsupportedDialog() {
        if (highQualityDialog == null) {
            highQualityDialog = new AlertDialog(activity, 0, 0);
            highQualityDialog.setCancelable(false);
            highQualityDialog.setMessage(R.string.albums_high_quality_unsupport_tips);
            highQualityDialog.setNegativeButtonText(R.string.confirm);
            highQualityDialog.setNegativeButtonListener(new OnButtonClickListener() {
                @Override
                public void onButtonClick(AlertDialog dialog, View v) {
                    activity.onBackPressed();
                }
            });
        }
        highQualityDialog.show();
    }

    private void dismissUnsupportedDialog() {
        if (highQualityDialog != null && highQualityDialog.isShowing()) {
            highQualityDialog.dismiss();
        }
    }

    /**
     * Closes only the info and more popups; the unsupported and loading dialogs have their own
     * dismiss methods.
     */
    private void dismissDialogs() {
        if (infoDialog != null && infoDialog.isShowing()) {
            infoDialog.dismiss();
        }
        if (moreDialog != null && moreDialog.isShowing()) {
            moreDialog.dismiss();
        }
    }

    /**
     * Called after a configuration change, when the video's parent layout may differ, so the panel
     * attaches to the current container.
     */
    private void updateAnchorView() {
        if (controlPanel != null && videoView != null) {
            controlPanel.setAnchorView((ViewGroup) videoView.getParent());
        }
    }

    /**
     * The activity's top bar follows the panel's visibility, and hiding the panel also closes any
     * open popup.
     */
    @Override
    public void onVisibilityChanged(boolean visible) {
        if (visible) {
            activity.setTopBarVisible(true);
        } else {
            activity.setTopBarVisible(false);
            dismissDialogs();
        }
    }

    @Override
    public void onDeleteRequested() {
        Logger.d(TAG, "The delete func is in AlbumPageFragment,if you see this log,something is wrong!");
    }

    @Override
    public void onEditRequested() {
        activity.toggleSelectionMode();

    }

    /**
     * Sends a one-entry map keyed by the current item's uri. The first argument is true when the
     * image's tag equals the btn_album_lock_black drawable id. A null item, view or tag sends
     * nothing, and a tag that is not an Integer makes the cast throw.
     */
    @Override
    public void onLockClick(View view) {
        HashMap<String, MediaInfo> selectedItems = new HashMap<String, MediaInfo>();
        ImageView imageView = (ImageView) view;
        MediaInfo item = activity.ensureDialog();
        if (item != null && imageView != null && imageView.getTag() != null) {
            selectedItems.put(item.uri, item);
            albumHelper.startLock(((int) imageView.getTag()) == R.drawable.btn_album_lock_black,
                    selectedItems);
        }
    }

    /**
     * Selection mode disables the back button until onSelectionEnd turns it back on, so both must
     * be called in pairs.
     */
    @Override
    public void onSelectionStart() {
        videoView.enterSelectionMode();
        ((AlbumPageActivity) context).setBackButtonEnabled(false);
    }

    @Override
    public void onSelectionEnd() {
        videoView.exitSelectionMode();
        ((AlbumPageActivity) context).setBackButtonEnabled(true);
    }

    public void stopVideo() {
        if (videoView != null) {
            videoView.stop();
        }
    }

    public void dismissLoadingDialog() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }


    /**
     * Registers as the selection listener only while resumed, and onPause clears it, so selection
     * events reach only the page that is on screen.
     */
    @Override
    public void onResume() {
        super.onResume();
        activity.setSelectionListener(this);
        videoView.onResume();
        activity.setNetworkBarsVisible(false);
        activity.openVideoControls(AppUtils.getOrientation(activity));
    }

    /**
     * Clears the listener and pauses playback, so a page left in the background holds no listener
     * and plays nothing.
     */
    @Override
    public void onPause() {
        super.onPause();
        activity.setSelectionListener(null);
        videoView.onPause();
        videoView.pause();
    }

    /**
     * Returning false lets the event go on to the click listener, so one tap both reaches the
     * volume swipe handler and toggles the panel through onClick.
     */
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        videoHelper.handleTouch(event);
        return false;
    }

    public void finishActivity() {
        activity.onBackPressed();
    }

    /**
     * Works only during a session; otherwise it shows just a failure toast. Example: a panel
     * position of 12345 ms reads the frame at 12345000 µs, while the saved file name is built from
     * the millisecond value 12345. The bitmap is saved through the secondary device context's
     * storage module.
     */
    public void takeScreenshot() {
        MediaInfo mediaItem = activity.ensureDialog();
        long currentPosition = controlPanel.getCurrentPosition();
        if (activity.isSessionActive()) {
            // The panel's position is in milliseconds, the frame time in microseconds.
            Bitmap screenShot = MediaFileUtils.getVideoFrame(mediaItem.fileName, currentPosition * 1000);
            String filePath = MediaFileUtils.createFrameFileName(mediaItem.fileName, currentPosition);
            ((LocalDataService) WearableCameraApplication.getInstance().getSecondaryDevContext().getStorageModule()).saveImageAs(screenShot, filePath);
            Toast.makeText(activity, "截图成功！文件保存在" + filePath, Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(activity, "截图失败！请联系support@mail.example", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Panel subclass that keeps one inflated controller layout per orientation and rebinds its
     * widgets each time a controller is created.
     */
    private class VideoControlView extends VideoControlPannel implements OnClickListener {
        private View landscapeView;
        private View portraitView;

        public VideoControlView(Context context) {
            super(context);
        }

        /**
         * Both seek bars run on a 0 to 1000 scale. The pause button icon is set from videoView's
         * playing state at bind time, so a rebind after rotation shows the right icon. Each bind
         * replaces the time formatter and its buffer.
         */
        @Override
        protected void bindViews(View view) {
            playController = (ViewGroup) view.findViewById(R.id.play_controller);
            if (playController != null) {
                playController.setOnClickListener(this);
            }
            volumeSeekBar = (VerticalSeekBar) view.findViewById(R.id.custom_media_vol_progress);
            volumeLayout = (LinearLayout) view.findViewById(R.id.vol_lin);
            if (volumeSeekBar != null) {
                volumeSeekBar.setMax(1000);
                volumeSeekBar.setOnSeekBarChangeListener(volumeBarListener);
            }

            pauseButton = (ImageButton) view.findViewById(R.id.pause);
            if (pauseButton != null) {
                pauseButton.requestFocus();
                pauseButton.setOnClickListener(playPauseListener);
                int buttonImgID;
                if (videoView != null && videoView.isPlaying()) {
                    buttonImgID = R.drawable.icon_album_media_controller_pause;
                } else {
                    buttonImgID = R.drawable.icon_album_media_controller_play;
                }
                pauseButton.setImageResource(buttonImgID);
            }

            progressSeekBar = (SeekBar) view.findViewById(R.id.mediacontroller_progress);
            if (progressSeekBar != null) {
                if (progressSeekBar instanceof SeekBar) {
                    SeekBar seeker = (SeekBar) progressSeekBar;
                    seeker.setOnSeekBarChangeListener(seekBarListener);
                }
                progressSeekBar.setMax(1000);
            }

            durationText = (TextView) view.findViewById(R.id.time);
            currentTimeText = (TextView) view.findViewById(R.id.time_current);
            formatBuilder = new StringBuilder();
            formatter = new Formatter(formatBuilder, Locale.getDefault());
        }

        /**
         * Each orientation's layout is inflated at most once and cached. bindViews then runs on
         * whichever layout is chosen, so listeners and seek-bar limits are set again after every
         * switch.
         */
        @Override
        protected View createController() {
            final LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (AppUtils.isPortrait(activity)) {
                if (portraitView == null) {
                    portraitView = inflater.inflate(R.layout.custom_media_controller, null);
                }
                contentView = portraitView;
            } else {
                if (landscapeView == null) {
                    landscapeView = inflater.inflate(R.layout.custom_media_controller_horizontal,
                            null);
                }
                contentView = landscapeView;
            }
            bindViews(contentView);
            return contentView;
        }

        public void setVolumeVisible(boolean isVisible) {
        }

        @Override
        public void onClick(View v) {
        }

    }

}
