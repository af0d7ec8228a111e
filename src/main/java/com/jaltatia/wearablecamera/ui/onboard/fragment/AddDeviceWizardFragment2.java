/*
 * Wizard step for the base path. It reuses the hint-detail layout of step 1 with fixed texts and
 * the problem icon hidden, and plays the hint video behind a fading mask. The next button starts a
 * device scan limited to the smart-charger type. The mask logic matches step 1: from API 17 the
 * placeholder starts opaque and fades when the player reports the first rendered frame; on older
 * versions it is hidden. The root view is inflated once and reused, and the video is paused in
 * onPause and stopped in onDestroy.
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

import java.util.EnumSet;

public class AddDeviceWizardFragment2 extends Fragment implements View.OnClickListener {
    public static final String TAG = AddDeviceWizardFragment2.class.getSimpleName();

    private View placeholderView;

    private ScaledVideoView videoView;
    private boolean videoSupported = false;

    private TextView detailText;
    private Button nextButton;
    private View rootView;
    private ImageView backButton;

    private void initViews(View v){
        placeholderView = v.findViewById(R.id.placeholder);

        // Same API 17 gate as step 1, because the rendering-start event that lifts the mask exists
        // only from that level.
        videoSupported = Build.VERSION.SDK_INT > 16;
        if (videoSupported) {
            placeholderView.setVisibility(View.VISIBLE);
            // Reset to opaque because the cached root may still hold the alpha 0 left by an
            // earlier fade.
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
                    // Attached to the prepared player so that the fade is triggered by the first
                    // rendered frame, not by the prepare itself.
                    mediaPlayer.setOnInfoListener(new MediaPlayer.OnInfoListener() {

                        @Override
                        public boolean onInfo(MediaPlayer mediaPlayer, int what, int extra) {
                            Logger.log(TAG, "onInfo what=" + what + "#extra=" + extra);
                            if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
                                dismissMask();
                                return true;
                            }
                            return false;
                        }
                    });
                }
                // Starts playback right after prepare on every API level; on older levels the mask
                // is already gone.
                videoView.start();
            }
        });

        // The shared layout's problem icon is hidden here, and onClick has no case for it.
        v.findViewById(R.id.hint_detail_problem_imgvu).setVisibility(View.GONE);
        TextView titleText = (TextView) v.findViewById(R.id.hint_title_tv);
        titleText.setText(R.string.main_open_base_wifi);
        detailText = (TextView) v.findViewById(R.id.hint_detail_tv);
        detailText.setText(R.string.main_open_base_detail_next);
        // Wires the back arrow to this fragment's onClick, which hands it to the activity's back
        // handling.
        initBackButton(v, R.string.main_open_base_title_next);

        nextButton = (Button) v.findViewById(R.id.hint_next_btn);
        nextButton.setText(R.string.add_device_already_open_dock_wifi);
        nextButton.setOnClickListener(this);
    }

    private void initBackButton(View v, int title_id) {
        backButton = (ImageView) v.findViewById(R.id.back);
        backButton.setOnClickListener(this);
    }

    /**
     * Animates only alpha, from 1 to 0 over 220 ms; the placeholder stays VISIBLE.
     */
    private void dismissMask() {
        ObjectAnimator alphaAnimator = ObjectAnimator.ofFloat(placeholderView, "alpha", 1.0f, 0f);
        alphaAnimator.setDuration(220);
        alphaAnimator.start();
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        switch (viewId) {
            case R.id.hint_next_btn:
                // Scans only for the smart-charger type, whereas step 1's camera path scans for
                // two camera types.
                OnboardNavigator.showScanDevice(getFragmentManager(), R.id.container, EnumSet.of(DevInfo.DevType.DEV_TYPE_SMART_CHARGER), true);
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
        // Inflation happens only once. A reused tree is removed from its old parent first, because
        // a view with a parent cannot be added again.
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
        // The null check covers a fragment whose view was never created.
        super.onDestroy();
        if (videoView != null) {
            videoView.stopPlayback();
        }
    }


    @Override
    public void onPause() {
        super.onPause();
        if (videoView != null) {
            videoView.pause();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs on every view creation, so a reused root is bound again.
        if (view != null) {
            initViews(view);
        }
    }
}
