/*
 * Opens one onboarding wizard screen chosen by the "key_action" extra: "wizard_0", "wizard_1" or
 * "wifi_device". Any other value leaves the container empty. When no user context is set, it
 * restarts to onboarding instead of building any UI. Finishing adds a slide-right transition.
 */
package com.jaltatia.wearablecamera.ui.onboard;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.jaltatia.cardv.R;
import com.jaltatia.wearablecamera.app.UserContext;
import com.jaltatia.wearablecamera.app.WearableCameraApplication;
import com.jaltatia.wearablecamera.core.device.DevInfo;
import com.jaltatia.wearablecamera.ui.onboard.fragment.AddDeviceWizardFragment0;

import java.util.EnumSet;

public class WizardActivity extends Activity {
    private static final String TAG = WizardActivity.class.getSimpleName();

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.activity_slide_right_enter, R.anim.activity_slide_right_exit);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        UserContext userContext = WearableCameraApplication.getInstance().getUserContext();
        // A null context means the bootstrap has not run or was cleared, so this activity cannot
        // continue.
        if (userContext == null) {
            WearableCameraApplication.restartToOnboarding(this);
        } else {
            setContentView(R.layout.activity_onboard);

            // Screens are added only on a fresh creation; a recreated activity gets its fragments
            // back from the fragment manager.
            if (savedInstanceState == null) {
                Intent intent = getIntent();
                String action = intent.getStringExtra("key_action");

                if ("wizard_0".equals(action)) {
                    // 添加设备向导第0步
                    AddDeviceWizardFragment0 fragment = new AddDeviceWizardFragment0();

                    getFragmentManager()
                            .beginTransaction().setCustomAnimations(1, 2, 4, 8)
                            .replace(R.id.container, fragment, AddDeviceWizardFragment0.TAG).commit();
                } else if ("wizard_1".equals(action)) {
                    // 添加设备向导第一步
                    boolean isCamera = intent.getBooleanExtra("key_is_camera", true);
                    // Passing false keeps the first step off the back stack, so back finishes the
                    // activity.
                    OnboardNavigator.showWizardStep1(getFragmentManager(), R.id.container,
                            false, isCamera);
                } else if ("wifi_device".equals(action)) {
                    // 扫描设备
                    boolean isCamera = intent.getBooleanExtra("key_is_camera", true);
                    EnumSet<DevInfo.DevType> devTypes;
                    // A camera scan looks for both HTTP and TCP camera types; otherwise it looks
                    // only for smart chargers.
                    if (isCamera) {
                        devTypes = EnumSet.of(
                                DevInfo.DevType.DEV_TYPE_CAMERA_HTTP,
                                DevInfo.DevType.DEV_TYPE_CAMERA_TCP);
                    } else {
                        devTypes = EnumSet.of(DevInfo.DevType.DEV_TYPE_SMART_CHARGER);
                    }

                    OnboardNavigator.showScanDevice(getFragmentManager(), R.id.container, devTypes, false);
                }
            }
        }
    }
}
