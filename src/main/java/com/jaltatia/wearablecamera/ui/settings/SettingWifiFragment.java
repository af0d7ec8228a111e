/*
 * Reuses the onboarding Wi-Fi setup fragment inside settings. It sets the inherited needConfirm
 * flag on attach, inflates a wrapper layout and, on each resume, configures the
 * CameraSettingActivity title bar: back visible, a Wi-Fi title, and a finish button whose clicks
 * go to this fragment.
 */
package com.jaltatia.wearablecamera.ui.settings;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jaltatia.cardv.R;
import com.jaltatia.wearablecamera.ui.onboard.fragment.SetWifiBaseFragment;

public class SettingWifiFragment extends SetWifiBaseFragment {
    public final static String TAG = SettingWifiFragment.class.getSimpleName();

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Set on attach, before any view is created, so the base class sees it from the start.
        needConfirm = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // With a null parent, attachToRoot has no effect and the inflated root is returned as is.
        View root = inflater.inflate(R.layout.fragment_setting_wifi_wrapper, null, true);
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        dismissConnectFailDialog();
    }

    private void dismissConnectFailDialog() {
        // Despite its name, this sets up the title bar, and the host must be a
        // CameraSettingActivity.
        CameraSettingActivity activity = (CameraSettingActivity) getActivity();
        activity.setBackVisible(true);
        activity.setTitleText(activity.getDevContext().getString(activity, R.string.setting_title_wifi));
        activity.setFinText(getString(R.string.setting_fin_wifi), this);
        activity.setFinVisible(true);
    }
}
