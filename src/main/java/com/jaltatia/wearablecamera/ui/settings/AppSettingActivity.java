/*
 * Hosts the app-level settings screen and picks its first page from the launching intent's action.
 * Three update actions open an upgrade page with a type code and device info, and any other action
 * opens the general settings page. Fragments can call back to set the title text or show the
 * delete icon, and leaving the screen plays a slide-left transition.
 */
package com.jaltatia.wearablecamera.ui.settings;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.jaltatia.cardv.R;
import com.jaltatia.wearablecamera.core.device.DevInfo;
import com.jaltatia.wearablecamera.core.device.LatestDevInfo;
import com.jaltatia.wearablecamera.ui.settings.upgrade.SettingUpgradeFragment;

public class AppSettingActivity extends Activity implements View.OnClickListener {

    private ImageView backView;

    private ImageView deleteView;

    private TextView titleView;

    private String action;

    private LatestDevInfo latestDevInfo;

    /**
     * Opens the upgrade page in the shared content container only when no fragment with its tag is
     * already attached, so repeated calls keep the existing one. Its arguments carry the update
     * type, the host kind "appsetting" and the device info, which is null for an app update.
     */
    public void showUpgrade(int upgradeType, DevInfo devInfo) {
        SettingUpgradeFragment fragment =
                (SettingUpgradeFragment) getFragmentManager()
                        .findFragmentByTag(SettingUpgradeFragment.TAG);
        if (fragment == null) {
            fragment = new SettingUpgradeFragment();
            Bundle bundle = new Bundle();
            bundle.putInt("updateType", upgradeType);
            bundle.putString("type", "appsetting");
            bundle.putSerializable("devinfo", devInfo);
            fragment.setArguments(bundle);
            getFragmentManager().beginTransaction().setCustomAnimations(1, 2, 4, 8)
                    .replace(R.id.setting_content, fragment, SettingUpgradeFragment.TAG)
                    .commit();
        }
    }

    public void setTitleText(String titleText) {
        titleView.setText(titleText);
    }

    public void setDeleteVisible(boolean visible) {
        deleteView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public void finish() {
        // The transition override follows super.finish() so the slide-left pair replaces the
        // default exit animation.
        super.finish();
        overridePendingTransition(R.anim.activity_slide_left_enter, R.anim.activity_slide_left_exit);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.appsetting_back_imgvu:
                onBackPressed();
                break;

            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_setting_wrapper);
        titleView = (TextView) findViewById(R.id.appsetting_title_tv);
        backView = (ImageView) findViewById(R.id.appsetting_back_imgvu);
        backView.setOnClickListener(this);
        deleteView = (ImageView) findViewById(R.id.appsetting_delete_imgvu);
        // This is a fallback that the intent's action overwrites. A null action still reaches the
        // default branch in onStart, because each comparison calls equals on the literal.
        action = "default";
        Intent intent = getIntent();
        if(intent != null) {
            action = intent.getAction();
            latestDevInfo = (LatestDevInfo) getIntent().getSerializableExtra("key_latest_dev_info");
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // This runs on every start, so each branch relies on the tag checks to avoid stacking
        // duplicate pages. For example, "action_camera_update" opens type 2 with the camera entry
        // of the latest device info.
        if ("action_camera_update".equals(action)) {
            showUpgrade(2, latestDevInfo.camera);
        } else if ("action_app_update".equals(action)) {
            showUpgrade(1, null);
        } else if("action_dock_update".equals(action)) {
            showUpgrade(3, latestDevInfo.dock);
        } else {
            FragmentManager fm = getFragmentManager();
            if (fm.findFragmentByTag(SettingAppFragment.TAG) == null) {
                SettingAppFragment settingFragment = new SettingAppFragment();
                fm.beginTransaction().add(R.id.setting_content, settingFragment, SettingAppFragment.TAG).commit();
            }
        }
    }

}
