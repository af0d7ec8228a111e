/*
 * Hosts the main screen: a title bar with back and option buttons above one content area. The
 * content area shows either the live-view fragment or the collection chooser, chosen by
 * getDevContext().isFeatureEnabled(). Other screens adjust the title bar through the public
 * setters. The option button opens camera or app settings depending on cameraSettingsEnabled, and
 * back either restarts onboarding or finishes, depending on fragmentShown. Most lifecycle
 * callbacks only log.
 */
package com.jaltatia.wearablecamera.ui.live;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.jaltatia.cardv.R;
import com.jaltatia.wearablecamera.network.Logger;
import com.jaltatia.wearablecamera.ui.DevConnSensitiveActivity;
import com.jaltatia.wearablecamera.ui.collection.ChooseCollectionFragment;
import com.jaltatia.wearablecamera.ui.settings.AppSettingActivity;
import com.jaltatia.wearablecamera.ui.settings.CameraSettingActivity;

public class MainActivity extends DevConnSensitiveActivity implements View.OnClickListener {
    public static final String TAG5 = MainActivity.class.getSimpleName();
    private View titleLayout;
    private View dividerView;
    private ImageView backImage;
    private ImageView optImage;
    private TextView titleText;
    private String type;
    /**
     * Starts true and is set true whenever a page fragment is committed. Only setFragmentShown can
     * make it false, which switches back-press to finishing the activity.
     */
    private boolean fragmentShown = true;
    /**
     * True only when the launching intent's "type" extra equals "normal"; it is recomputed each
     * time a page fragment is created.
     */
    public boolean normalMode;
    private boolean cameraSettingsEnabled = false;
    /**
     * Set by onDelegateUnbound and cleared by onAlertsFlag.
     */
    private boolean paused = false;

    /**
     * Clears the back stack, then adds a LiveViewFragment only if none is already tagged. When one
     * exists, the begun transaction is never committed and nothing changes.
     */
    private void showLiveViewPage() {
        Logger.debug(TAG5, "showLiveViewPage");
        clearBackStack();
        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        Fragment fragment = fragmentManager.findFragmentByTag(LiveViewFragment.TAG);
        if (fragment == null) {
            // Calling equals on the literal keeps a null type from throwing; null gives false.
            if ("normal".equals(type)) {
                normalMode = true;
            } else {
                normalMode = false;
            }
            fragment = new LiveViewFragment();
            ft.replace(R.id.main_layout, fragment, LiveViewFragment.TAG);
            ft.commit();
            fragmentShown = true;
        }
    }

    /**
     * The flag travels as a Bundle nested under the "isConnect" extra, not as a direct boolean.
     * Both settings screens use request code 1, and onActivityResult here only logs it.
     */
    private void openAppSettings() {
        Bundle bundle = new Bundle();
        bundle.putBoolean("isConnect", false);
        Intent intent = new Intent(MainActivity.this, AppSettingActivity.class);
        intent.putExtra("isConnect", bundle);
        startActivityForResult(intent, 1);
        overridePendingTransition(R.anim.slide_in_left,0);
    }

    private void openCameraSettings() {
        startActivityForResult(new Intent(MainActivity.this, CameraSettingActivity.class), 1);
        overridePendingTransition(R.anim.activity_slide_left_enter, R.anim.activity_slide_left_exit);
    }

    private void showChooseCollectionPage() {
        clearBackStack();
        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        Fragment fragment = fragmentManager.findFragmentByTag(ChooseCollectionFragment.TAG);
        if (fragment == null) {
            if ("normal".equals(type)) {
                normalMode = true;
            } else {
                normalMode = false;
            }
            fragment = new ChooseCollectionFragment();
            ft.replace(R.id.main_layout, fragment, ChooseCollectionFragment.TAG);
            ft.commit();
            fragmentShown = true;
        }
    }

    /**
     * A null name with POP_BACK_STACK_INCLUSIVE pops every back-stack entry. The pop is queued
     * rather than run immediately.
     */
    private void clearBackStack() {
        Logger.debug(TAG5, "clearBackStack");
        getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    public void setBackIcon(int id) {
        backImage.setImageResource(id);
    }

    /**
     * Each flag maps to VISIBLE or GONE, so hidden items take no space in the bar.
     */
    public void updateTitleBar(boolean showLeftBtn, String title, boolean showRightBtn, boolean showDivider) {
        titleText.setText(title);
        backImage.setVisibility(showLeftBtn ? View.VISIBLE : View.GONE);
        optImage.setVisibility(showRightBtn ? View.VISIBLE : View.GONE);
        dividerView.setVisibility(showDivider ? View.VISIBLE : View.GONE);
    }

    public void setOptIcon(int id) {
        optImage.setImageResource(id);
    }

    /**
     * Binds the title bar views and their click handler, hides the finish text and reads the
     * "type" extra. The launching intent must carry extras, since getExtras() is dereferenced
     * without a check.
     */
    @Override
    protected void onDelegateReady(Bundle savedInstanceState) {
        setReady(false);
        setSecondaryMode(true);

        Logger.debug(TAG5, "onCreate");
        setContentView(R.layout.activity_main);
        titleLayout = findViewById(R.id.main_title_layout);
        titleText = (TextView) findViewById(R.id.nvg_title_tv);
        backImage = (ImageView) findViewById(R.id.nvg_back_img);
        optImage = (ImageView) findViewById(R.id.nvg_opt_img);
        dividerView = findViewById(R.id.nvg_divider);
        findViewById(R.id.nvg_fin_tv).setVisibility(View.GONE);
        optImage.setOnClickListener(this);
        backImage.setOnClickListener(this);

        Bundle extras = getIntent().getExtras();
        type = extras.getString("type");
        getWindow().setFormat(PixelFormat.TRANSLUCENT);
        // Only a fresh start picks the page; on re-creation the fragment manager restores the
        // fragments that were already added.
        if (savedInstanceState == null) {
            ensureDialog();
        }
    }

    public void setTitleTextColor(int color) {
        titleText.setTextColor(color);
    }

    public void setTitleBarColor(int color) {
        // titleLayout is only assigned in onDelegateReady, so while it is null the call logs a
        // warning and does nothing.
        if (titleLayout == null) {
            Logger.warn(TAG5, "TitleLayout is null. Activity was destroyed by system?");
            return;
        }
        titleLayout.setBackgroundColor(color);
    }

    /**
     * Logged as onResume; it clears the paused flag that onDelegateUnbound sets.
     */
    @Override
    protected void onAlertsFlag(boolean flag) {
        Logger.debug(TAG5, "onResume");
        if (paused) {
            paused = false;
        }
    }

    public void setFragmentShown(boolean flag) {
        fragmentShown = flag;
    }

    @Override
    public void finish() {
        Logger.debug(TAG5, "finish");
        super.finish();
    }

    @Override
    protected void onDelegateStarted() {
        Logger.debug(TAG5, "onStart");
    }

    @Override
    protected void onDelegateUnbound() {
        Logger.debug(TAG5, "onPause");
        paused = true;
    }

    @Override
    protected void onDelegateStopped() {
        Logger.debug(TAG5, "onStop");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Logger.debug(TAG5, "onActivityResult " + requestCode + "#" + resultCode);
    }

    @Override
    public void onBackPressed() {
        Logger.debug(TAG5, "onBackPressed");
        // fragmentShown is true after either page is shown, so back restarts onboarding; only
        // after setFragmentShown(false) does back finish with the slide-right animation.
        if (fragmentShown) {
            restartToOnboard();
        } else {
            finish();
            overridePendingTransition(R.anim.activity_slide_right_enter, R.anim.activity_slide_right_exit);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.nvg_opt_img:
                // enableCameraSettings sets this for the rest of the activity's life; until then
                // the app settings screen opens.
                if (cameraSettingsEnabled) {
                    openCameraSettings();
                } else {
                    openAppSettings();
                }
                break;
            case R.id.nvg_back_img:
                onBackPressed();
                break;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Logger.debug(TAG5, "onConfigurationChanged " + newConfig);
        // Acts only when the feature flag is off and a live-view fragment exists. That fragment is
        // then removed and replaced by a new instance in one transaction, so the live view is
        // rebuilt for the new configuration; the collection chooser is left alone.
        if (!getDevContext().isFeatureEnabled()) {
            FragmentManager fragmentManager = getFragmentManager();
            FragmentTransaction ft = fragmentManager.beginTransaction();
            Fragment fragment = fragmentManager.findFragmentByTag(LiveViewFragment.TAG);
            if (fragment != null) {
                ft.remove(fragment);
                if ("normal".equals(type)) {
                    normalMode = true;
                } else {
                    normalMode = false;
                }
                fragment = new LiveViewFragment();
                ft.replace(R.id.main_layout, fragment, LiveViewFragment.TAG);
                ft.commit();
                fragmentShown = true;
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Logger.debug(TAG5, "onSaveInstanceState");
    }

    @Override
    protected void onDelegateDestroyed() {
        Logger.debug(TAG5, "onDestroy");
    }

    /**
     * Logs under the name showDeviceDetailPage. It picks the collection chooser when the feature
     * flag is on, and the live view otherwise.
     */
    protected void ensureDialog() {
        Logger.debug(TAG5, "showDeviceDetailPage");
        if (getDevContext().isFeatureEnabled()) {
            showChooseCollectionPage();
        } else {
            showLiveViewPage();
        }
    }

    public void enableCameraSettings() {
        cameraSettingsEnabled = true;
    }

    /**
     * Needs onDelegateReady to have run first, since titleLayout is used here without a null
     * check.
     */
    public void hideTitleLayout() {
        titleLayout.setVisibility(View.GONE);
    }

}
