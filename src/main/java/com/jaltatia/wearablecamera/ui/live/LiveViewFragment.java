/*
 * Shows the camera's live preview and turns the presenter's record, burst, capture and elapsed
 * states into on-screen indicators, button images, sounds and countdowns. createContentView picks
 * a portrait or landscape layout, sets isPortrait, creates the LiveViewPresenter, binds views
 * (which also builds the SoundPool, sizes the preview and registers the presenter as every
 * listener), then attaches the presenter. The presenter calls back through the LiveViewCallback
 * methods, which toggle four indicators through boolean flag arrays and may start a
 * java.util.Timer. Timer ticks run on the Timer's own thread and send Messages to uiHandler, which
 * updates text and blinks redText on the handler's thread. The timer field, pendingInfo and the
 * counters on the passed LiveModeState are shared between those threads and these callbacks.
 */
package com.jaltatia.wearablecamera.ui.live;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jaltatia.cardv.R;
import com.jaltatia.wearablecamera.core.device.BatteryInfo;
import com.jaltatia.wearablecamera.network.Logger;
import com.jaltatia.wearablecamera.ui.DevConnSensitiveFragment;
import com.jaltatia.wearablecamera.ui.ToastHelper;
import com.jaltatia.wearablecamera.ui.view.LongPressButton;
import com.jaltatia.wearablecamera.ui.view.TPModeLayout;
import com.jaltatia.wearablecamera.ui.view.TPSettingCheckBox;
import com.jaltatia.wearablecamera.videoview.TPVideoView;

import java.util.Timer;
import java.util.TimerTask;

import de.greenrobot.event.EventBus;

/**
 * A {@link Fragment} for live view
 */
public class LiveViewFragment extends DevConnSensitiveFragment implements LiveViewCallback {
    /**
     * Logging tag used by the constructor and the lifecycle logs.
     */
    public static final String TAG = LiveViewFragment.class.getSimpleName();

    //////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // constants
    //////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    private static final int TIMER_MESSAGE = 0;
    /**
     * Message codes that uiHandler dispatches on in handleMessage; a RECORD_MESSAGE arrival leads
     * to no view change there.
     */
    private static final int RECORD_MESSAGE = 1;
    private static final int ELAPSED_MESSAGE = 2;
    private static final int SENSOR_MESSAGE = 3;
    /**
     * Mode strings compared in setCountdownText to pick which loaded sound to play.
     */
    private static final String MODE_BURST = "burst";
    private static final String MODE_SINGLE = "single";
    private static final String MODE_RECORD = "record";
    private static final String MODE_ELAPSED = "elapsed";
    /**
     * Minimum width of the landscape bottom panel in dp; adjustPreviewLayout multiplies it by
     * display density, e.g. 120 at density 3 gives 360 px.
     */
    private static final int SAFE_NOTE_TEXT_WIDTH_DP = 120;
    /**
     * Thirteen battery levels, index 0 lowest; setCaptureState picks the index from the percentage
     * as (percent + 4) / 8 - 1, or 0 below 12 percent.
     */
    private static final int[] batteryIcons = {
            R.drawable.icon_liveview_battery_0,
            R.drawable.icon_liveview_battery_1,
            R.drawable.icon_liveview_battery_2,
            R.drawable.icon_liveview_battery_3,
            R.drawable.icon_liveview_battery_4,
            R.drawable.icon_liveview_battery_5,
            R.drawable.icon_liveview_battery_6,
            R.drawable.icon_liveview_battery_7,
            R.drawable.icon_liveview_battery_8,
            R.drawable.icon_liveview_battery_9,
            R.drawable.icon_liveview_battery_10,
            R.drawable.icon_liveview_battery_11,
            R.drawable.icon_liveview_battery_12,
    };
    /**
     * Charging variants indexed the same way as batteryIcons, so both arrays must keep thirteen
     * entries in the same order.
     */
    private static final int[] batteryChargeIcons = {
            R.drawable.icon_liveview_battery_charge_0,
            R.drawable.icon_liveview_battery_charge_1,
            R.drawable.icon_liveview_battery_charge_2,
            R.drawable.icon_liveview_battery_charge_3,
            R.drawable.icon_liveview_battery_charge_4,
            R.drawable.icon_liveview_battery_charge_5,
            R.drawable.icon_liveview_battery_charge_6,
            R.drawable.icon_liveview_battery_charge_7,
            R.drawable.icon_liveview_battery_charge_8,
            R.drawable.icon_liveview_battery_charge_9,
            R.drawable.icon_liveview_battery_charge_10,
            R.drawable.icon_liveview_battery_charge_11,
            R.drawable.icon_liveview_battery_charge_12,
    };
    /**
     * Each array has four flags, read by applyVisibilityFlags in the order burstLayout, redText,
     * infoText, timingText; e.g. recordingVisibility shows only redText and infoText.
     */
    private static final boolean[] recordStartVisibility = {false, false, true, false};
    private static final boolean[] recordingVisibility = {false, true, true, false};
    private static final boolean[] captureVisibility = {false, false, true, false};
    private static final boolean[] burstStartVisibility = {true, false, false, false};
    private static final boolean[] idleVisibility = {false, false, false, false};
    private static final boolean[] elapsedRecordVisibility = {false, false, true, true};
    private static final boolean[] elapsedVisibility = {false, false, false, true};

    //////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // Live view elements
    //////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    private View rootView;
    private TPModeLayout modeList;
    private TPModeLayout modeItemList;
    private TextView hintText;
    private TextView infoText;
    private TextView timingText;
    private TextView burstText;
    private TextView redText;
    private TextView lowQualityTipsText;
    private TextView cameraNameText;
    private View modeControlPanel;
    private ImageView batteryImage;
    private ImageView albumImage;
    private ImageView cameraSettingsImage;
    private ImageView backImage;
    private ImageView blurImage;
    private ImageView progressImage;
    private TPVideoView mainVideoView;
    private LongPressButton mainButton;
    private AnimationDrawable elapsedAnimation;
    private View emergencyRecordingTag;
    private RelativeLayout previewLayout;
    private RelativeLayout statusLayout;
    private LinearLayout burstLayout;
    private LinearLayout bottomLayout;
    private TPSettingCheckBox soundRecordingCheckBox;

    private int screenWidth;
    private int screenHeight;
    /**
     * Set once in createContentView from the current configuration; bottomLayout and backImage are
     * only bound when this is false, so code touching them checks it first.
     */
    private boolean isPortrait;
    /**
     * The Timer driving the current countdown or blink, or null when none runs; hideProgress,
     * releaseTimerOnUi and onDevContextRelease clear it.
     */
    private Timer timer;
    private TimerTask timerTask;
    private SoundPool soundPool;
    /**
     * SoundPool IDs filled by loadSounds in the order capture, burst, record; setCountdownText
     * indexes them by that order.
     */
    private int[] soundIds;
    LiveViewPresenter presenter;
    Context context;
    /**
     * While infoText carries a tag this task reschedules itself every second; once the tag is gone
     * it writes pendingInfo, which pairs with setInfoText clearing the tag instead of writing.
     */
    private Runnable infoUpdater = new Runnable() {
        @Override
        public void run() {
            if(infoText.getTag() != null){
                infoText.postDelayed(this, 1000);
            }else if(pendingInfo != null){
                infoText.setText(pendingInfo);
            }
        }
    };
    /**
     * The no-argument Handler binds to the Looper of the thread that creates the fragment, so
     * Timer threads use it to get view updates run there.
     */
    @SuppressLint("HandlerLeak")
    Handler uiHandler = new Handler() {
        public void handleMessage(Message msg) {
            // Shows elapsed/remaining seconds, e.g. arg1 65 and arg2 3 give "00:01:05/00:00:03",
            // then fades redText from 0.2 to 1 and back in two 500 ms steps, one full blink per
            // one-second tick.
            if(msg.what == ELAPSED_MESSAGE){
                infoText.setText(formatTime(msg.arg1) + "/" + formatTime(msg.arg2));
                AnimatorSet infoAnimSet = new AnimatorSet();
                ObjectAnimator alphaImgAnim1 = ObjectAnimator.ofFloat(redText, "alpha", 0.2f, 1);
                alphaImgAnim1.setDuration(500);
                ObjectAnimator alphaImgAnim2 = ObjectAnimator.ofFloat(redText, "alpha", 1, 0.2f);
                alphaImgAnim2.setDuration(500);
                infoAnimSet.play(alphaImgAnim1).before(alphaImgAnim2);
                infoAnimSet.start();
            }
            else if(msg.what != RECORD_MESSAGE){
                // Burst ticks play the burst sound through setCountdownText and show the shot
                // count sent in arg1.
                if(msg.what == TIMER_MESSAGE){
                    setCountdownText(MODE_BURST);
                    burstText.setText(Integer.toString(msg.arg1));
                }
                else if (msg.what == SENSOR_MESSAGE){
                    AnimatorSet infoAnimSet = new AnimatorSet();
                    ObjectAnimator alphaImgAnim1 = ObjectAnimator.ofFloat(redText, "alpha", 0.2f, 1);
                    alphaImgAnim1.setDuration(500);
                    ObjectAnimator alphaImgAnim2 = ObjectAnimator.ofFloat(redText, "alpha", 1, 0.2f);
                    alphaImgAnim2.setDuration(500);
                    infoAnimSet.play(alphaImgAnim1).before(alphaImgAnim2);
                    infoAnimSet.start();
                }
            }
        }
    };

    /**
     * Latest text requested through setInfoText, kept so infoUpdater can apply it later while
     * infoText is tagged.
     */
    private String pendingInfo = null;

    public LiveViewFragment() {
        Logger.info(TAG, "LiveViewFragment");
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // listeners
    //////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    private void bindListeners(){
        // The presenter is the single listener for every control, so it must already exist;
        // createContentView builds it before bindViews, which calls this method.
        albumImage.setOnClickListener(presenter);
        cameraSettingsImage.setOnClickListener(presenter);
        soundRecordingCheckBox.setOnClickListener(presenter);
        timingText.setOnClickListener(presenter);
        mainButton.setOnClickListener(presenter);
        mainButton.setLongPressListner(presenter);
        modeList.setOnItemChangedListener(presenter);
        modeItemList.setOnItemChangedListener(presenter);
        // backImage is only bound in landscape, so in portrait it is null and gets no listener.
        if(!isPortrait){
            backImage.setOnClickListener(presenter);
        }
        mainVideoView.setOnTouchListener(presenter);
    }

    private void hideModeControls() {
        modeList.setVisibility(View.GONE);
        albumImage.setVisibility(View.GONE);
        cameraSettingsImage.setVisibility(View.GONE);
    }

    private void showModeControls(){
        modeList.setVisibility(View.VISIBLE);
        albumImage.setVisibility(View.VISIBLE);
        cameraSettingsImage.setVisibility(View.VISIBLE);
    }

    /**
     * Casts the host to MainActivity; any other host activity throws ClassCastException here.
     */
    private void setActivityImmersive() {
        ((MainActivity)getActivity()).setFragmentShown(true);
    }

    /**
     * flags needs at least four entries; hidden views use GONE, so they free their layout space.
     */
    private void applyVisibilityFlags(boolean[] flags) {
        burstLayout.setVisibility(flags[0] ? View.VISIBLE : View.GONE);
        redText.setVisibility(flags[1] ? View.VISIBLE : View.GONE);
        infoText.setVisibility(flags[2] ? View.VISIBLE : View.GONE);
        timingText.setVisibility(flags[3] ? View.VISIBLE : View.GONE);
    }

    /**
     * @param _time in second
     * @return hour:minute:second
     */
    private static String formatTime(int _time) {
        // Each field is padded to two digits when below 10; e.g. 3725 gives hour 1 as "01", minute
        // 125 / 60 = 2 as "02" and second 125 % 60 = 5 as "05", so "01:02:05". Hours of 100 or
        // more print in full, e.g. "100:00:00".
        String hour;
        String minute;
        String second;
        if (_time / 3600 > 9){
            hour = _time / 3600 +"";
        }else{
            hour = "0"+ _time / 3600;
        }
        if (_time % 3600 / 60 > 9){
            minute = _time % 3600 / 60 +"";
        }else {
            minute = "0"+ _time % 3600 / 60;
        }
        if (_time % 3600 % 60 > 9){
            second = _time % 3600 % 60 +"";
        }else {
            second = "0" + _time % 3600 % 60;
        }
        return hour + ":" + minute + ":" + second;
    }

    /**
     * Ignores state and clears the info text through setInfoText, so a tagged infoText is handled
     * the same way as any other update.
     */
    private void resetInfoText(LiveModeState state){
        setInfoText("");
    }

    /**
     * Same effect as resetInfoText; the state argument is not read.
     */
    private void resetTimerDisplay(LiveModeState state){
        setInfoText("");
    }

    /**
     * soundPool must exist first; SoundPool loads asynchronously, so a play made right after
     * loading may be silent.
     */
    private void loadSounds(){
        soundIds = new int[3];
        soundIds[0] = soundPool.load(getActivity(), R.raw.sound_liveview_capture, 1);
        soundIds[1] = soundPool.load(getActivity(), R.raw.sound_liveview_burst, 1);
        soundIds[2] = soundPool.load(getActivity(), R.raw.sound_liveview_record, 1);
    }

    /**
     * Portrait makes the preview full width at a 4:3 ratio plus one pixel, e.g. width 1080 gives
     * height 811. Landscape leaves the preview to setPreviewSize and instead sizes the bottom
     * panel to the width left beside a 4:3 preview.
     */
    private void adjustPreviewLayout(){
        screenWidth = getActivity().getResources().getDisplayMetrics().widthPixels;
        screenHeight = getActivity().getResources().getDisplayMetrics().heightPixels;
        float density = getActivity().getResources().getDisplayMetrics().density;
        if (isPortrait) {
            int layoutWidth = screenWidth;
            int layoutHeight = (int) (screenWidth * 0.75f) + 1;

            RelativeLayout.LayoutParams layoutParams =
                    (RelativeLayout.LayoutParams) previewLayout.getLayoutParams();
            layoutParams.width = layoutWidth;
            layoutParams.height = layoutHeight;
        } else {
            int layoutHeight = screenHeight;
            // Example: height 1080 gives width 1441; on a 1920 px wide screen 479 px remain, which
            // beats 360 px at density 3, so the panel is 479 wide.
            int layoutWidth = (int) (layoutHeight / 0.75f) + 1;

            int bottomLayoutWidth;
            int safeNoteTextWidth = (int) (SAFE_NOTE_TEXT_WIDTH_DP * density);
            Logger.debug(TAG, "===" + (screenWidth - layoutWidth) + " / " + safeNoteTextWidth);
            // When the 4:3 preview leaves less room than the minimum width, the panel keeps the
            // minimum width.
            if(screenWidth - layoutWidth < safeNoteTextWidth) {
                bottomLayoutWidth = safeNoteTextWidth;
            } else {
                bottomLayoutWidth = screenWidth - layoutWidth;
            }

            RelativeLayout.LayoutParams layoutParams =
                    (RelativeLayout.LayoutParams) bottomLayout.getLayoutParams();
            layoutParams.width = bottomLayoutWidth;
            layoutParams.height = layoutHeight;
        }
    }


    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Lets the user's rotation choice drive the layout and keeps the screen on while live view
        // is shown.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
        getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // The layout and isPortrait are settled before bindViews, because bindViews,
        // adjustPreviewLayout and bindListeners all branch on isPortrait.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            rootView = inflater.inflate(R.layout.fragment_liveview_vertical, container, false);
            MainActivity activity = (MainActivity) getActivity();
            activity.updateTitleBar(true, "", false, false);
            activity.setBackIcon(R.drawable.btn_all_back_white);
            activity.setTitleBarColor(getResources().getColor(R.color.black));
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            isPortrait = true;
        } else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            ((MainActivity) getActivity()).hideTitleLayout();
            getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            rootView = inflater.inflate(R.layout.fragment_liveview_horizontal, container, false);
            isPortrait = false;
        }
        setActivityImmersive();
        context = getActivity();
        // The presenter is created before bindViews because bindListeners registers it, and it is
        // attached after binding so its callbacks find the view fields set.
        presenter = new LiveViewPresenter();
        bindViews(rootView);
        presenter.attach(context, getDevContext(), savedInstanceState, this);

        setNotifyEnabled(false);

        return rootView;
    }

    @Override
    public void setModeIndex(int modeIndex) {
        // Values above 100 are read as milliseconds, e.g. 1500 shows "1.5s"; values from 1 to 100
        // as seconds, e.g. 5 shows "5s"; zero or negative leaves the text unchanged.
        if (modeIndex > 100) {
            timingText.setText(modeIndex / 1000f + "s");
        } else if (modeIndex > 0) {
            timingText.setText(modeIndex + "s");
        }
    }

    @Override
    public void setPreviewSize(int height, int width, boolean isSdcardError) {
        // Arguments come as height then width. In landscape the preview fills the screen height
        // and is narrowed to the video ratio only when the screen is wider than it, e.g. 640x480
        // on 1920x1080 gives 1080 * 640 / 480 = 1440.
        if (!isPortrait) {
            blurImage.setImageBitmap(null);

            int layoutWidth = screenWidth;
            if(screenWidth * height > screenHeight * width) {
                layoutWidth = screenHeight * width / height;
            }
            int layoutHeight = screenHeight;

            RelativeLayout.LayoutParams layoutParams =
                    (RelativeLayout.LayoutParams) previewLayout.getLayoutParams();
            layoutParams.width = layoutWidth;
            layoutParams.height = layoutHeight;
        } else if (statusLayout != null) {
            // Portrait layouts may lack statusLayout. An sdcard error hides it; otherwise it is
            // placed at the video's bottom edge, e.g. preview 1080x811 and video 640x360 give
            // videoHeight 607 and margin (811 - 607) / 2 = 102.
            if (isSdcardError) {
                statusLayout.setVisibility(View.GONE);
            } else if (width > 0 && height > 0) {
                RelativeLayout.LayoutParams layoutParams =
                        (RelativeLayout.LayoutParams) previewLayout.getLayoutParams();
                int layoutWidth = layoutParams.width;
                int layoutHeight = layoutParams.height;
                int videoWidth = layoutWidth;
                int videoHeight = videoWidth * height / width;

                int bottomMargin;
                if (videoHeight < layoutHeight) {
                    bottomMargin = (layoutHeight - videoHeight) / 2;
                } else {
                    bottomMargin = 0;
                }

                RelativeLayout.LayoutParams statusLayoutParams =
                        (RelativeLayout.LayoutParams) statusLayout.getLayoutParams();
                statusLayoutParams.bottomMargin = bottomMargin;

                statusLayout.setVisibility(View.VISIBLE);
            }
        }
    }


    @Override
    public void setPreviewBitmap(Bitmap bmp) {
        blurImage.setVisibility(View.VISIBLE);
        blurImage.setImageBitmap(bmp);
    }

    /**
     * Views are looked up before adjustPreviewLayout and bindListeners, which dereference them;
     * isPortrait must already be set.
     */
    public void bindViews(View view) {
        hintText = (TextView) view.findViewById(R.id.liveview_hint_tv);
        infoText = (TextView) view.findViewById(R.id.liveview_info_tv);
        timingText = (TextView) view.findViewById(R.id.liveview_timing_tv);
        burstText = (TextView) view.findViewById(R.id.liveview_burst_tv);
        redText = (TextView) view.findViewById(R.id.liveview_red_tv);
        lowQualityTipsText = (TextView) view.findViewById(R.id.liveview_lowquality_preview_tips_tv);
        soundRecordingCheckBox = (TPSettingCheckBox) view.findViewById(R.id.liveview_sound_recording_cb);
        soundRecordingCheckBox.setImages(R.drawable.btn_sound_recording_off, R.drawable.btn_sound_recording_on);
        batteryImage = (ImageView) view.findViewById(R.id.liveview_battery_imgvu);
        cameraNameText = (TextView) view.findViewById(R.id.liveview_cameraName_tv);
        albumImage = (ImageView) view.findViewById(R.id.liveview_album_imgvu);
        cameraSettingsImage =
                (ImageView) view.findViewById(R.id.liveview_camera_settings_imgvu);
        mainButton = (LongPressButton) view.findViewById(R.id.liveview_main_imgvu);
        blurImage = (ImageView) view.findViewById(R.id.liveview_blur_imgvu);
        emergencyRecordingTag = view.findViewById(R.id.liveview_emergency_recording_tag);
        modeControlPanel = view.findViewById(R.id.liveview_mode_control_panel);
        modeList = (TPModeLayout) view.findViewById(R.id.liveview_mode_list);
        modeItemList = (TPModeLayout) view.findViewById(R.id.liveview_mode_item_list);
        mainVideoView = (TPVideoView) view.findViewById(R.id.liveview_main_videovu);
        burstLayout = (LinearLayout) view.findViewById(R.id.liveview_burst_layout);
        previewLayout = (RelativeLayout) view.findViewById(R.id.liveview_preview_layout);
        statusLayout = (RelativeLayout) view.findViewById(R.id.liveview_status_layout);
        mainVideoView.setRealtime(true);

        progressImage = (ImageView) view.findViewById(R.id.liveview_progress_imgvu);

        // Landscape-only views; in portrait these fields stay null.
        if(!isPortrait){
            bottomLayout = (LinearLayout) view.findViewById(R.id.liveview_bottom_layout);
            backImage = (ImageView) view.findViewById(R.id.liveview_back);
        }

        // A SoundPool from an earlier bind is released before replacing it; the new pool plays up
        // to five streams on the system stream.
        if (soundPool != null) {
            soundPool.release();
        }
        soundPool = new SoundPool(5, AudioManager.STREAM_SYSTEM, 1);
        loadSounds();
        adjustPreviewLayout();
        bindListeners();
    }

    @Override
    public void setCaptureState(BatteryInfo result) {
        // Unsupported batteries hide the icon but keep its space with INVISIBLE.
        if (result.isSupport()) {
            batteryImage.setVisibility(View.VISIBLE);
            if (result.isCharging()) {
                if (result.getPercent() < 12) {
                    batteryImage.setImageResource(batteryChargeIcons[0]);
                } else {
                    // Example: 50 percent gives (50 + 4) / 8 - 1 = 5; 12 percent gives 1; 100
                    // percent gives 12, the last icon.
                    batteryImage.setImageResource(batteryChargeIcons[(result.getPercent() + 4) / 8 - 1]);
                }
            } else {
                if (result.getPercent() < 12) {
                    batteryImage.setImageResource(batteryIcons[0]);
                } else {
                    batteryImage.setImageResource(batteryIcons[(result.getPercent() + 4) / 8 - 1]);
                }
            }
        } else {
            batteryImage.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void setModeController(final LiveModeState state) {
        if(state.isIdle()) {
            if(!isPortrait){
                showModeControls();
            }
            applyVisibilityFlags(recordStartVisibility);
            resetInfoText(state);
            mainButton.setBackgroundResource(R.drawable.selector_liveview_record);
            hideProgress();
        } else if(state.isConnecting()) {
            if(!isPortrait){
                showModeControls();
            }
            hideProgress();
        } else if(state.isWaiting()) {
            applyVisibilityFlags(recordingVisibility);
            mainButton.setBackgroundResource(R.drawable.selector_liveview_recording);
            // showProgress only hides and clears the blur image; the timer is handled below.
            showProgress();
            if (!isPortrait) {
                hideModeControls();
            }
            if(state.getAutoRetry()) {
                infoText.setText(R.string.liveview_dialog_loop_recording);
                // A timer is only started when none runs, so repeated waiting callbacks do not
                // stack blink timers.
                if (timer == null) {
                    timer = new Timer();
                    timerTask = new TimerTask() {
                        @Override
                        public void run() {
                            Message msg = uiHandler.obtainMessage();
                            msg.what = SENSOR_MESSAGE;
                            uiHandler.sendMessage(msg);
                        }
                    };
                    timer.schedule(timerTask, 0, 1000);
                }
            } else if (state.priority == -1){
                infoText.setText(formatTime(state.session.duration) + "/" + formatTime(0));
            } else {
                resetInfoText(state);
                // A zero priority means nothing is left to count, so any timer is cancelled and a
                // Marker is posted at once.
                if(state.priority == 0) {
                    hideProgress();
                    EventBus.getDefault().post(new Marker());
                }else if (timer == null) {
                    timer = new Timer();
                    // Counts down state.priority once per second on the Timer thread. Each tick
                    // sends the elapsed and remaining seconds to uiHandler, which updates the view
                    // on its own thread. For example, with action 3 the ticks show 3, 2 and 1 as
                    // remaining. After the third tick action reaches 0, so the timer is cancelled
                    // and a Marker is posted.
                    timerTask = new TimerTask() {
                        // Elapsed time continues from the session duration, e.g. duration 10 with
                        // priority 3 shows 00:00:10/00:00:03, then 00:00:11/00:00:02, then
                        // 00:00:12/00:00:01.
                        int elapsed = state.session.duration;
                        // Captures this task's own Timer so releaseTimerOnUi can tell whether the
                        // field still refers to it.
                        Timer owner = timer;
                        @Override
                        public void run() {
                            Message msg = uiHandler.obtainMessage();
                            msg.what = ELAPSED_MESSAGE;
                            msg.arg1 = elapsed++;
                            // This decrements the shared state.priority, so the state object itself
                            // records how many seconds remain.
                            msg.arg2 = state.priority--;
                            uiHandler.sendMessage(msg);
                            if(state.priority <= 0) {
                                // Cancelling from inside the running task is allowed by Timer; the
                                // field is cleared later on the handler thread.
                                releaseTimerOnUi(owner);
                                EventBus.getDefault().post(new Marker());
                            }
                        }
                    };
                    timer.schedule(timerTask, 0, 1000);
                }
            }
        }
    }

    @Override
    public void setModeName(String name) {
        cameraNameText.setText(name);
    }

    @Override
    protected void onSessionChanged(boolean connected) {
        // Forwards the connection flag to the presenter.
        presenter.setActive(connected);
    }

    @Override
    public boolean isPreviewReady() {
        // Reports the orientation flag as preview readiness.
        return isPortrait;
    }

    @Override
    public void setLoading(boolean isLoading) {
        // While loading, the checkbox is locked, the other controls are disabled and the preview
        // touch listener is removed; clearing the flag re-registers the presenter.
        soundRecordingCheckBox.setLocked(isLoading);
        boolean isEnabled = !isLoading;
        albumImage.setEnabled(isEnabled);
        cameraSettingsImage.setEnabled(isEnabled);
        timingText.setEnabled(isEnabled);
        modeList.setEnabled(isEnabled);
        modeItemList.setEnabled(isEnabled);
        mainVideoView.setOnTouchListener(isLoading ? null : presenter);
    }

    @Override
    public void removeModeController(final LiveModeState state) {
        mainButton.setBackgroundResource(R.drawable.selector_liveview_capture);
        if(state.isIdle()) {
            addModeController(state);
            hideProgress();
        } else if(state.isConnecting()) {
            hideProgress();
        } else if(state.isWaiting()) {
            showProgress();
            if(state.getConnected()) {
                applyVisibilityFlags(burstStartVisibility);
                // pendingFlags counts the ticks of this burst, so it restarts from zero before the
                // timer is created.
                state.pendingFlags = 0;
                // Cancels any running timer so that the new one becomes the only one referenced by
                // the field.
                hideProgress();
                timer = new Timer();
                timerTask = new TimerTask() {
                    // Each tick sends the next shot number, counts the tick in pendingFlags and
                    // adds state.offset milliseconds to elapsed.
                    int count = 1;
                    int elapsed = 0;
                    @Override
                    public void run() {
                        Message msg = uiHandler.obtainMessage();
                        msg.what = TIMER_MESSAGE;
                        msg.arg1 = count++;
                        uiHandler.sendMessage(msg);
                        state.pendingFlags++;
                        elapsed += state.offset;
                        // With maxRetries 0 the burst stops after lastError ticks. With a positive
                        // maxRetries it also stops when the summed period reaches it, e.g. offset
                        // 200, lastError 10 and maxRetries 1000 stop after the fifth tick.
                        if(state.maxRetries == 0 && state.pendingFlags >= state.lastError){
                            hideProgress();
                            EventBus.getDefault().post(new Placeholder());
                        } else if(state.maxRetries > 0 && (state.pendingFlags >= state.lastError || elapsed >= state.maxRetries)){
                            hideProgress();
                            EventBus.getDefault().post(new Placeholder());
                        }
                    }
                };
                // state.offset is the tick period in milliseconds and must be positive, since
                // Timer.schedule rejects a period of zero or less.
                timer.schedule(timerTask, 0, state.offset);
            } else {
                applyVisibilityFlags(idleVisibility);
            }
        }
    }

    @Override
    public void setSceneName(String name) {
        // Shows the scene name as a toast instead of in the layout.
        ToastHelper.showText(name);
    }

    @Override
    public void addModeController(LiveModeState state) {
        applyVisibilityFlags(captureVisibility);
        burstText.setText("");
        resetTimerDisplay(state);
        mainButton.setBackgroundResource(R.drawable.selector_liveview_capture);
    }

    @Override
    public void setStatusText(String status) {
        hintText.setVisibility(View.VISIBLE);
        hintText.setText(status);
        mainVideoView.setBackgroundColor(Color.BLACK);
    }

    @Override
    public void setMuted(boolean isMuted) {
        setLoading(isMuted);
        setOverlayVisible(isMuted);
    }

    @Override
    public void replaceModeController(final LiveModeState state) {
        if(state.isIdle()){
            applyVisibilityFlags(elapsedVisibility);
            if(elapsedAnimation != null) {
                if(elapsedAnimation.isRunning()){
                    elapsedAnimation.stop();
                }
            }
            mainButton.setBackgroundResource(R.drawable.selector_liveview_elapsed);
        }else if(state.isConnecting()){
            if(elapsedAnimation != null) {
                if(elapsedAnimation.isRunning()){
                    elapsedAnimation.stop();
                }
            }
        }else if(state.isWaiting()){
            showProgress();
            applyVisibilityFlags(elapsedRecordVisibility);
            mainButton.setBackgroundResource(R.drawable.animation_liveview_elapsed);
            // The cast holds only while the animation_liveview_elapsed resource is an
            // AnimationDrawable; the reference is kept so later idle or connecting calls can stop
            // it.
            elapsedAnimation = (AnimationDrawable) mainButton.getBackground();
            if(!elapsedAnimation.isRunning()){
                elapsedAnimation.start();
            }
        }
    }

    @Override
    public void setCountdownText(String mode) {
        if(MODE_SINGLE.equals(mode)){
            soundPool.play(soundIds[0], 1f, 1f, 0, 0, 1f);
        }else if(MODE_BURST.equals(mode)){
            soundPool.play(soundIds[1], 1f, 1f, 0, 0, 1f);
        }else if(MODE_RECORD.equals(mode) || MODE_ELAPSED.equals(mode)){
            soundPool.play(soundIds[2], 1f, 1f, 0, 0, 1f);
        }
    }

    @Override
    public void setOverlayVisible(boolean isOverlay) {
        boolean isButtonEnable = !isOverlay;
        mainButton.setEnabled(isButtonEnable);
    }

    /**
     * While infoText has a tag the text is only stored and the tag is cleared, so infoUpdater
     * writes pendingInfo on its next run instead of now.
     */
    public void setInfoText(String text) {
        pendingInfo = text;
        if(infoText.getTag() != null){
            infoText.setTag(null);
        }else{
            infoText.setText(pendingInfo);
        }
    }

    @Override
    public void setPlaybackEnabled(boolean enable) {
        // Only some layouts contain the tips view, so a missing one is skipped.
        if (lowQualityTipsText != null) {
            lowQualityTipsText.setVisibility(enable ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public View getRootView() {
        // Returns the mode control panel, not the inflated root view.
        return modeControlPanel;
    }

    @Override
    public TPModeLayout getModeLayout() {
        return modeItemList;
    }

    @Override
    public void showProgress() {
        // Dropping the bitmap releases the blur preview along with hiding it.
        blurImage.setVisibility(View.GONE);
        blurImage.setImageBitmap(null);
    }

    @Override
    protected void onDelegateUnbound() {
        presenter.deactivate();
    }

    @Override
    public void hideProgress() {
        if(timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Cancels the timer at once on the calling thread, but clears the field on the handler thread
     * and only if it still holds this timer, so a newer timer started meanwhile is kept.
     */
    private void releaseTimerOnUi(final Timer owner) {
        owner.cancel();
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                if (timer == owner) {
                    timer = null;
                }
            }
        });
    }

    @Override
    public TPModeLayout getBurstModeLayout() {
        return modeList;
    }

    @Override
    public void resetPreview() {
        if(getActivity() != null) {
            mainVideoView.setBackgroundColor(getActivity().getResources().getColor(R.color.liveview_layout_lucency));
        }
    }

    @Override
    public TPVideoView getVideoView() {
        return mainVideoView;
    }

    @Override
    public void onPreviewStopped() {
        modeList.setVisibility(View.GONE);
        modeItemList.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onDevContextRelease() {
        presenter.switchToPreviewState();
        if (timer != null) {
            uiHandler.removeCallbacks(timerTask);
            timer.cancel();
            timer = null;
        }
    }

    @Override
    public void pausePreview() {
        modeList.setVisibility(View.VISIBLE);
        modeItemList.setVisibility(View.GONE);
    }

    @Override
    protected void onDisconnected() {
        presenter.pauseState();
    }

    @Override
    public void resumePreview() {
        setMuted(true);
    }

    @Override
    public void onDestroyView2() {
        hintText.setVisibility(View.GONE);
        hintText.setText("");
    }

    @Override
    public void onSessionInvalid() {
        presenter.releaseState();
    }

    @Override
    public void onPause() {
        super.onPause();
        Logger.info(TAG, "onPause");
    }

    @Override
    public void onStart() {
        super.onStart();
        // presenter is null if no content view was created, so both start and stop check it.
        if(presenter != null){
            presenter.onDetach();
        }
    }

    @Override
    public void onStop() {
        Logger.info(TAG, "onStop");

        // Notifies the presenter before the base class stops.
        if(presenter != null){
            presenter.onReady();
        }
        super.onStop();
    }

    @Override
    public void refreshPreview() {
        setMuted(true);
    }

    @Override
    public void ensureDialog() {
        setMuted(true);
    }

    @Override
    public ImageView getLoadingView() {
        return progressImage;
    }

    @Override
    public LongPressButton getPressButton() {
        return mainButton;
    }

    @Override
    public TPSettingCheckBox getSettingCheckBox() {
        return soundRecordingCheckBox;
    }

    @Override
    public ImageView getAlbumButton() {
        return cameraSettingsImage;
    }

    @Override
    public ImageView getThumbnailView() {
        return albumImage;
    }

    @Override
    public View getDividerView() {
        return emergencyRecordingTag;
    }
}
