/*
 * Waits for two device replies before the live view may continue. On entry it starts a spinning
 * animation on the loading view, registers two event handlers on the device monitor, and asks the
 * monitor to refresh session and device info. Each handler stores its data in the shared context
 * and sets one bit of loadedFlags, and once both bits are set the LoadedListener is called. onExit
 * unregisters the handlers and stops the spinner, while onPause and onStop only stop the spinner.
 */
package com.jaltatia.wearablecamera.ui.live;

import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.jaltatia.cardv.R;
import com.jaltatia.wearablecamera.core.DeviceEvents;
import com.jaltatia.wearablecamera.core.device.BatteryInfo;
import com.jaltatia.wearablecamera.core.device.DevSetting;
import com.jaltatia.wearablecamera.core.device.SettingCallback;
import com.jaltatia.wearablecamera.ui.view.TPModeLayout;

public class LoadingState extends LiveViewState {
    /**
     * Bitmask of the replies received so far: 1 and 2 are the two bits, 3 means both have arrived,
     * and onEnter resets it to 0.
     */
    private int loadedFlags;
    private int FLAG_NONE = 0;
    private int FLAG_CONFIG = 1;
    private int FLAG_STATUS = 2;
    private int ALL_FLAGS = FLAG_CONFIG | FLAG_STATUS;
    private Animation loadingAnimation;
    private LoadedListener loadedListener;

    public interface LoadedListener {
        void onLoaded();
    }

    private Object configEventHandler = new Object() {
        // Copies the three counts into the deviceState fields position, priority and retryCount,
        // replacing the -1 values PreviewState left there.
        public void onEventMainThread(DeviceEvents.StatisticEvent event) {
            context.deviceState.position = event.photoCount;
            context.deviceState.priority = event.videoCount;
            context.deviceState.retryCount = event.totalCount;
            loadedFlags |= FLAG_STATUS;
            checkAllLoaded();

        }
    };

    private Object captureEventHandler = new Object() {
        public void onEventMainThread(DeviceEvents.SessionSwitchEvent event) {
            BatteryInfo session = event.newSession;
            context.liveView.setCaptureState(session);
            loadedFlags |= FLAG_CONFIG;
            checkAllLoaded();
        }
    };

    private void startLoading() {
        // The null check makes a second call a no-op, so an animation that is already running is
        // not restarted.
        if (loadingAnimation == null) {
            loadingAnimation = AnimationUtils.loadAnimation(context.context, R.anim.round_loading);
            loadingAnimation.setDuration(1000L);
            context.liveView.getLoadingView().setVisibility(View.VISIBLE);
            context.liveView.getLoadingView().startAnimation(loadingAnimation);
        }
    }

    private void stopLoading() {
        context.liveView.getLoadingView().clearAnimation();
        context.liveView.getLoadingView().setVisibility(View.GONE);
        if (loadingAnimation != null) {
            loadingAnimation.cancel();
            loadingAnimation = null;
        }
    }

    /**
     * Fires on every handler call once the mask reaches 3, not only on the first one, so a
     * repeated event calls onLoaded again until onExit unregisters the handlers.
     */
    private void checkAllLoaded() {
        if (loadedFlags == ALL_FLAGS && loadedListener != null) {
            loadedListener.onLoaded();
        }
    }

    public LoadingState(StateContext ctx) {
        super(ctx);
    }

    @Override
    public void onEnter() {
        loadedFlags = FLAG_NONE;
        startLoading();
        // The handlers are registered before the refresh calls below, so the replies those calls
        // trigger can reach them.
        context.session.getDeviceMonitor().registerMainThread(configEventHandler);
        context.session.getDeviceMonitor().registerMainThread(captureEventHandler);
        // The result callback is empty, so the outcome of applying the pending mode is not checked
        // here.
        context.cameraInfo.getVideoOption().setOptionByValue(context.deviceState.mode, new SettingCallback() {
            @Override
            public void onResult(String s, int i, Object o) {

            }
        });
        context.session.getDeviceMonitor().refreshSession();
        context.session.getDeviceMonitor().refreshDeviceInfo();
        DevSetting setting = context.session.getSystemModule().getProfile().getTimelapseOption();
        // Only the exact values "off" and "on" change autoRetry; any other value, null included,
        // leaves it as it was.
        if ("off".equals(setting.getValue())) {
            this.context.deviceState.autoRetry = false;
        } else if ("on".equals(setting.getValue())) {
            this.context.deviceState.autoRetry = true;
        }
    }

    public void setLoadedListener(LoadedListener listener) {
        this.loadedListener = listener;
    }

    @Override
    public void onItemSelected(TPModeLayout modeLayout, int index, String s) {
    }

    @Override
    public void onItemChanged(TPModeLayout modeLayout, int index, String s, int i, String s2) {
    }

    @Override
    public void onExit() {
        context.session.getDeviceMonitor().unregisterMain(configEventHandler);
        context.session.getDeviceMonitor().unregisterMain(captureEventHandler);
        stopLoading();
    }

    @Override
    public void onPause() {
        stopLoading();
    }

    @Override
    public void onStop() {
        stopLoading();
    }

    @Override
    public void onLongPressStart() {
    }

    @Override
    public void onLongPressRepeat() {
    }

    @Override
    public void onLongPressEnd() {
    }

    @Override
    public void onClick(View v) {
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returning false leaves touches unconsumed while loading.
        return false;
    }

    @Override
    public String toString() {
        return LoadingState.class.getSimpleName();
    }
}
