/*
 * Hosts the camera settings pages inside a device-connection-aware activity, with a title bar
 * whose back and finish controls fragments can show, hide and relabel. Once the connection
 * delegate is ready it lays out the screen, and onAlertsFlag chooses the first page from the
 * intent's type and opt extras. It also serves as the settings callback, showing toast messages
 * and a shared blocking progress dialog. Pressing back with an empty fragment back stack opens the
 * main screen instead of simply closing.
 */
package com.jaltatia.wearablecamera.ui.settings;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.jaltatia.cardv.R;
import com.jaltatia.wearablecamera.network.Logger;
import com.jaltatia.wearablecamera.ui.DevConnSensitiveActivity;
import com.jaltatia.wearablecamera.ui.ToastHelper;
import com.jaltatia.wearablecamera.ui.live.MainActivity;
import com.jaltatia.wearablecamera.ui.settings.upgrade.SettingUpgradeFragment;
import com.jaltatia.wearablecamera.ui.view.ProgressDialog;

public class CameraSettingActivity extends DevConnSensitiveActivity implements View.OnClickListener, SettingUiCallback {
    private final static String TAG = CameraSettingActivity.class.getSimpleName();

    private TextView titleView;

    private ImageView backView;

    private TextView finView;

    private ProgressDialog progressDialog;

    /**
     * Set by setFinText and run from onClick when the finish label is tapped. Until a fragment
     * supplies one, taps on the label do nothing.
     */
    private View.OnClickListener finClickListener;

    private void initViews() {
        titleView = (TextView) findViewById(R.id.nvg_title_tv);
        finView = (TextView) findViewById(R.id.nvg_fin_tv);
        backView = (ImageView) findViewById(R.id.nvg_back_img);
        backView.setImageResource(R.drawable.btn_all_back_black);
        backView.setOnClickListener(this);
        finView.setOnClickListener(this);
    }

    public void setTitleText(String titleText) {
        titleView.setText(titleText);
    }

    public void setFinText(String finText, View.OnClickListener onFinClickListener) {
        finClickListener = onFinClickListener;
        finView.setText(finText);
    }

    @Override
    protected void onDelegateReady(Bundle savedInstanceState) {
        super.onDelegateReady(savedInstanceState);
        // Full-screen mode is set before the content view is inflated, and only in landscape.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        setContentView(R.layout.fragment_camera_setting);
        initViews();
    }

    @Override
    public void showMessage(String message) {
        // A null message falls back to the generic failure string, so callers can report an error
        // without their own text.
        if (message == null)
            message = getString(R.string.setting_dialog_title_failed);
        ToastHelper.showText(message);
    }

    @Override
    protected void onAlertsFlag(boolean flag) {
        super.onAlertsFlag(flag);

        // These are the defaults when the intent has no extras: type -1 and opt 0 lead to the
        // plain settings page with no start option.
        int type = -1;
        int opt = 0;
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            type = extras.getInt("type", -1);
            opt = extras.getInt("opt", 0);
        }
        // Types 2 and 3 open the upgrade page with that same update type and no device info. Any
        // other type opens the settings page with opt as its start option, so an opt of 4097 would
        // open the format dialog on resume. Each branch checks the tag first, so a page that is
        // already present is not replaced.
        if (type == 2) {
            FragmentManager fm = getFragmentManager();
            if (fm.findFragmentByTag(SettingUpgradeFragment.TAG) == null) {
                SettingUpgradeFragment fragment = new SettingUpgradeFragment();
                Bundle bundle = new Bundle();
                bundle.putInt("updateType", 2);
                bundle.putString("type", "camerasetting");
                fragment.setArguments(bundle);
                fm.beginTransaction().replace(R.id.setting_content, fragment, SettingUpgradeFragment.TAG).commit();
            }
        } else if(type == 3) {
            FragmentManager fm = getFragmentManager();
            if (fm.findFragmentByTag(SettingUpgradeFragment.TAG) == null) {
                SettingUpgradeFragment fragment = new SettingUpgradeFragment();
                Bundle bundle = new Bundle();
                bundle.putInt("updateType", 3);
                bundle.putString("type", "camerasetting");
                fragment.setArguments(bundle);
                fm.beginTransaction().replace(R.id.setting_content, fragment, SettingUpgradeFragment.TAG).commit();
            }
        } else {
            FragmentManager fm = getFragmentManager();
            if (fm.findFragmentByTag("CameraSettingsFragment") == null) {
                CameraSettingsFragment fragment = new CameraSettingsFragment().setStartOption(opt);
                fm.beginTransaction().replace(R.id.setting_content, fragment, "CameraSettingsFragment").commit();
            }
        }
    }

    public void setBackVisible(boolean visible) {
        backView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    public void setFinVisible(boolean visible) {
        finView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public void onBackPressed() {
        Logger.debug(TAG, "onBackPressed");
        FragmentManager fragmentManager = getFragmentManager();
        // With nothing on the back stack the settings page itself is showing. In that case back
        // opens the main screen with type "setting" and closes this one with a slide-right
        // transition; otherwise the last pushed page is popped.
        if (fragmentManager.getBackStackEntryCount() == 0) {
            Intent intent = new Intent(CameraSettingActivity.this, MainActivity.class);
            Bundle bundle = new Bundle();
            bundle.putString("type", "setting");
            intent.putExtras(bundle);
            startActivity(intent);
            CameraSettingActivity.this.finish();
            overridePendingTransition(R.anim.activity_slide_right_enter, R.anim.activity_slide_right_exit);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.nvg_back_img:
                onBackPressed();
                break;
            case R.id.nvg_fin_tv:
                if (finClickListener != null) {
                    finClickListener.onClick(v);
                }
                break;
        }
    }

    public void showCameraSettingsPage() {
        FragmentManager fm = getFragmentManager();
        Fragment f = fm.findFragmentByTag("CameraSettingsFragment");
        // start option 4097 makes the settings page open the format dialog on resume
        if (f == null) {
            CameraSettingsFragment fragment = new CameraSettingsFragment().setStartOption(4097);
            fm.beginTransaction().replace(R.id.setting_content, fragment, "CameraSettingsFragment").commit();
        } else {
            // The existing page gets the option before the pop so it sees it when it resumes. Its
            // sub-pages are pushed under the name "CameraSettingsFragment", and the inclusive pop
            // consumes each matching entry, bringing the settings page back to the top.
            CameraSettingsFragment fragment = (CameraSettingsFragment) f;
            fragment.setStartOption(4097);
            fm.popBackStackImmediate("CameraSettingsFragment", FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    @Override
    protected void onDelegateDestroyed() {
        super.onDelegateDestroyed();
        // Dismisses the progress dialog when the connection delegate is torn down; hideProgress
        // does nothing if the dialog was never created.
        hideProgress();
    }

    @Override
    public void showProgress() {
        // The dialog is created lazily once and then reused. The user cannot cancel it, so it
        // stays until hideProgress dismisses it.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setCancelable(false);
        }
        progressDialog.show();
    }

    @Override
    public void hideProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }
}
