/*
 * View-side contract for the live-view screen. The presenter and the states in this package drive
 * the screen only through these setters and accessors. For example, LoadingState shows and
 * animates getLoadingView(), and PreviewState fills the layouts returned by getBurstModeLayout()
 * and getModeLayout(). The nested classes Placeholder and Marker are empty.
 */
package com.jaltatia.wearablecamera.ui.live;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import com.jaltatia.wearablecamera.core.device.BatteryInfo;
import com.jaltatia.wearablecamera.ui.view.LongPressButton;
import com.jaltatia.wearablecamera.ui.view.TPModeLayout;
import com.jaltatia.wearablecamera.ui.view.TPSettingCheckBox;
import com.jaltatia.wearablecamera.videoview.TPVideoView;

public interface LiveViewCallback {
    public class Placeholder {}
    public class Marker {}

    View getRootView();
    void setModeIndex(int index);
    void setCaptureState(BatteryInfo info);
    /**
     * PreviewState passes the smaller dimension first with isPortrait true, e.g. a 640x480 video
     * gives setPreviewSize(480, 640, true).
     */
    void setPreviewSize(int width, int height, boolean isPortrait);
    void setMuted(boolean muted);
    void setCountdownText(String text);
    void setOverlayVisible(boolean visible);
    void setPreviewBitmap(Bitmap bmp);
    void setPlaybackEnabled(boolean enabled);
    void setSceneName(String name);
    void setModeName(String name);
    void setStatusText(String text);
    void setLoading(boolean enabled);

    TPModeLayout getBurstModeLayout();
    LongPressButton getPressButton();
    TPModeLayout getModeLayout();
    ImageView getAlbumButton();
    ImageView getThumbnailView();

    TPVideoView getVideoView();
    void setModeController(LiveModeState controller);
    void addModeController(LiveModeState controller);
    void removeModeController(LiveModeState controller);
    void replaceModeController(LiveModeState controller);

    /**
     * PreviewState reads this to choose the list order, and to decide whether a mode list with
     * fewer than two entries hides the root view as GONE or INVISIBLE.
     */
    boolean isPreviewReady();

    void resetPreview();

    void onPreviewStopped();

    void pausePreview();

    void showProgress();

    void hideProgress();

    ImageView getLoadingView();

    void resumePreview();

    void onDestroyView2();

    void refreshPreview();

    TPSettingCheckBox getSettingCheckBox();

    View getDividerView();

    void ensureDialog();
}
