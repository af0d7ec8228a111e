/*
 * Second wizard step, used for either a camera or a base depending on the is_camera argument. It
 * plays a hint video behind a placeholder mask, sets the texts for the chosen device, and then
 * moves on: to a device scan for camera types, or to wizard step 2 for the base. From API 17 the
 * mask starts opaque and fades out when the player reports the first rendered frame; on older
 * versions the mask is hidden at once. A problem icon opens a reusable hint dialog with failure
 * help. The video is paused in onPause, and onDestroy dismisses the dialog and stops playback.
 */
package com.jaltatia.wearablecamera.ui.onboard.fragment;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Fragment;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.jaltatia.cardv.R;
import com.jaltatia.wearablecamera.core.device.DevInfo;
import com.jaltatia.wearablecamera.network.Logger;
import com.jaltatia.wearablecamera.ui.FragmentAnimator;
import com.jaltatia.wearablecamera.ui.onboard.OnboardNavigator;
import com.jaltatia.wearablecamera.ui.onboard.view.ScaledVideoView;
import com.jaltatia.wearablecamera.ui.view.AlertDialog;

import java.util.EnumSet;

public class AddDeviceWizardFragment1 extends Fragment implements View.OnClickListener {
    public static final String TAG = AddDeviceWizardFragment1.class.getSimpleName();

    private View placeholderView;
    private ScaledVideoView videoView;
    /**
     * Set in initViews from the API level and read again in the prepared callback, so both places
     * agree on whether the rendering-start event is awaited.
     */
    private boolean videoSupported = false;

    /**
     * Created lazily on the first hint and then reused. dismissHint clears it when it was showing,
     * so the next hint builds a fresh dialog.
     */
    private AlertDialog hintDialog;

    private View rootView;
    private TextView detailText;
    private TextView titleText;
    private ImageView problemImage;
    private Button nextButton;
    /**
     * Stays false unless the arguments set it. It decides the texts, which failure hint appears
     * and where the next button leads.
     */
    private boolean isCamera;
    private ImageView backButton;

    private void initViews(View v) {
        placeholderView = v.findViewById(R.id.placeholder);

        // MEDIA_INFO_VIDEO_RENDERING_START exists only from API 17, so older devices cannot learn
        // when the first frame appears and get no mask at all.
        videoSupported = Build.VERSION.SDK_INT > 16;
        if (videoSupported) {
            placeholderView.setVisibility(View.VISIBLE);
            // Alpha is reset to 1 because the cached root may still carry alpha 0 from an earlier
            // fade.
            placeholderView.setAlpha(1.0f);
        } else {
            placeholderView.setVisibility(View.GONE);
        }

        videoView = (ScaledVideoView) v.findViewById(R.id.video);
        videoView.setVideoRatio(1.3333334f);
        videoView.setWidthPadding(0);
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                if (videoSupported) {
                    // The info listener is attached to the MediaPlayer passed to this callback,
                    // and only where the rendering-start event exists.
                    mediaPlayer.setOnInfoListener(new MediaPlayer.OnInfoListener() {

                        @Override
                        public boolean onInfo(MediaPlayer mediaPlayer, int what, int extra) {
                            Logger.log(TAG, "onInfo what=" + what + "#extra=" + extra);
                            if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
                                dismissMask();
                                // Returning true marks the event as handled; every other event
                                // returns false.
                                return true;
                            }
                            return false;
                        }
                    });
                }
                // Playback starts as soon as the media is prepared, whatever the API level.
                videoView.start();
            }
        });

        detailText = (TextView) v.findViewById(R.id.hint_detail_tv);
        titleText = (TextView) v.findViewById(R.id.hint_title_tv);
        problemImage = (ImageView) v.findViewById(R.id.hint_detail_problem_imgvu);
        nextButton = (Button) v.findViewById(R.id.hint_next_btn);
        Bundle args = getArguments();
        // Without arguments no texts are replaced and the back arrow gets no listener, while
        // isCamera stays false.
        if (args != null) {
            isCamera = args.getBoolean("is_camera");
            if (isCamera) {
                detailText.setText(R.string.main_open_camera_detail);
                titleText.setText(R.string.main_open_camera_title);
                nextButton.setText(R.string.main_open_camera_wifi_open);
                initBackButton(v, R.string.main_open_camera_title);
            } else {
                detailText.setText(R.string.main_open_base_detail);
                titleText.setText(R.string.main_open_base_title);
                nextButton.setText(R.string.add_device_already_open_dock);
                initBackButton(v, R.string.main_open_base_title);
            }
        }

        problemImage.setOnClickListener(this);
        nextButton.setOnClickListener(this);
    }

    private void initBackButton(View v, int title_id) {
        backButton = (ImageView) v.findViewById(R.id.back);
        backButton.setOnClickListener(this);
    }

    private void showHint(int msgResId, int subMsgResId) {
        if (hintDialog == null) {
            // Built once, with an OK button that only dismisses the dialog. The message and
            // sub-message are replaced on every call, so this one dialog serves every hint.
            hintDialog = new AlertDialog(getActivity(), 1, 0).setNegativeButtonText(R.string.okay).setNegativeButtonListener(new AlertDialog.OnButtonClickListener() {
                @Override
                public void onButtonClick(AlertDialog dlg, View v) {
                    dlg.dismiss();
                }
            });
        }
        hintDialog.setMessage(msgResId);
        hintDialog.setSubMessage(subMsgResId);
        // A dialog that is already showing just receives the new texts instead of being shown a
        // second time.
        if (!hintDialog.isShowing()) {
            hintDialog.show();
        }
    }

    private void showOpenFailure() {
        if (isCamera) {
            showHint(R.string.add_device_cannot_open_camera, R.string.main_open_camera_fail_msg);
        } else {
            showHint(R.string.add_device_cannot_open_dock, R.string.main_open_base_fail_msg);
        }
    }

    private void dismissHint() {
        // The reference is dropped only if the dialog was showing; a hidden dialog is kept for
        // reuse.
        if (hintDialog != null && hintDialog.isShowing()) {
            hintDialog.dismiss();
            hintDialog = null;
        }
    }

    private void dismissMask() {
        Logger.log(TAG, "dismissMask");
        // Fades the placeholder from 1 to 0 over 220 ms. Only alpha changes, and visibility stays
        // VISIBLE.
        ObjectAnimator alphaAnimator = ObjectAnimator.ofFloat(placeholderView, "alpha", 1.0f, 0f);
        alphaAnimator.setDuration(220);
        alphaAnimator.start();
    }

    private void goToNextStep() {
        if (isCamera) {
            // The camera path scans for both camera types listed in the set; the base path goes to
            // step 2 instead.
            OnboardNavigator.showScanDevice(getFragmentManager(), R.id.container, EnumSet.of(DevInfo.DevType.DEV_TYPE_CAMERA_HTTP, DevInfo.DevType.DEV_TYPE_CAMERA_TCP), true);
        } else {
            OnboardNavigator.showWizardStep2(getFragmentManager(), R.id.container);
        }
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        switch (viewId) {
            case R.id.hint_detail_problem_imgvu:
                showOpenFailure();
                break;
            case R.id.hint_next_btn:
                goToNextStep();
                break;
            case R.id.back:
                getActivity().onBackPressed();
                break;
            default:
                break;
        }
    }

    @Override
    public Animator onCreateAnimator(int transit, boolean enter, int nextAnim) {
        Animator animator = FragmentAnimator.createAnimator(this, transit, enter, nextAnim);
        if (animator != null) {
            return animator;
        }
        return super.onCreateAnimator(transit, enter, nextAnim);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_connect_hint_detail, container, false);
        } else {
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) {
                parent.removeView(rootView);
            }
        }
        return rootView;
    }

    @Override
    public void onDestroy() {
        // The hint dialog is dismissed first, so it does not stay on screen after the fragment is
        // gone.
        dismissHint();
        if (videoView != null) {
            videoView.stopPlayback();
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (videoView != null) {
            // Pauses the video while the fragment is in the background. onResume below does not
            // call start.
            videoView.pause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs on every view creation, including reuse of the cached root, so listeners and texts
        // are set again each time.
        if (view != null) {
            initViews(view);
        }
    }
}
