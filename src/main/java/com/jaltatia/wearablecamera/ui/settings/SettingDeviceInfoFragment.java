/*
 * Shows the connected device's WLAN MAC, name and description on a read-only page. The data comes
 * from the host activity's device config when the view is created, and the title bar is set each
 * time the page resumes.
 */
package com.jaltatia.wearablecamera.ui.settings;

import android.animation.Animator;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jaltatia.cardv.R;
import com.jaltatia.wearablecamera.core.device.DevInfo;
import com.jaltatia.wearablecamera.ui.FragmentAnimator;

public class SettingDeviceInfoFragment extends Fragment implements View.OnClickListener {
    public final static String TAG = SettingDeviceInfoFragment.class.getSimpleName();

    @Override
    public Animator onCreateAnimator(int transit, boolean enter, int nextAnim) {
        Animator animator =  FragmentAnimator.createAnimator(this, transit, enter, nextAnim);
        // Uses the shared animator when there is one, else the framework default.
        return animator != null ? animator : super.onCreateAnimator(transit, enter, nextAnim);
    }

    @Override
    public void onClick(View v) {
        // Only the back image id is acted on.
        switch(v.getId()) {
            case R.id.nvg_back_img:
                getActivity().onBackPressed();
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_setting_deviceinfo, container, false);
        TextView mac = (TextView) root.findViewById(R.id.device_mac_address_tv);
        TextView deviceType = (TextView) root.findViewById(R.id.device_product_type_tv);
        TextView deviceName = (TextView) root.findViewById(R.id.device_product_name_tv);
        // Read once per view creation, so changes in the config appear only after the view is
        // rebuilt.
        DevInfo devInfo = ((CameraSettingActivity) getActivity()).getDevContext().getConfig();
        mac.setText(devInfo.getWlanMac());
        // The name field fills the product-type view and the description fills the product-name
        // view.
        deviceType.setText(devInfo.name);
        deviceName.setText(devInfo.description);

        return root;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        setupTitleBar();
    }

    private void setupTitleBar() {
        ((CameraSettingActivity) getActivity()).setBackVisible(true);
        ((CameraSettingActivity) getActivity()).setTitleText(getString(R.string.setting_device_info));
        ((CameraSettingActivity) getActivity()).setFinVisible(false);
    }
}
