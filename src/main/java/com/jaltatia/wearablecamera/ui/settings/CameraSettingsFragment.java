/*
 * Shows the main camera settings page, choosing a page implementation from what the current device
 * session supports and letting that page drive navigation through the host callbacks. Sub-pages
 * replace this fragment in the shared content container and are pushed on the back stack under the
 * name "CameraSettingsFragment", so back returns here and the inflated view is reused. Messages
 * and progress requests are forwarded to the hosting activity. Several methods cast the host to
 * CameraSettingActivity, so it must be one.
 */
package com.jaltatia.wearablecamera.ui.settings;

import android.animation.Animator;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jaltatia.cardv.R;
import com.jaltatia.wearablecamera.core.Session;
import com.jaltatia.wearablecamera.core.device.DevSetting;
import com.jaltatia.wearablecamera.ui.DevConnSensitiveActivity;
import com.jaltatia.wearablecamera.ui.FragmentAnimator;
import com.jaltatia.wearablecamera.ui.settings.camera.BaseSettingPage;
import com.jaltatia.wearablecamera.ui.settings.camera.ChargerSettingPage;
import com.jaltatia.wearablecamera.ui.settings.camera.DefaultSettingItem;
import com.jaltatia.wearablecamera.ui.settings.camera.ResolutionSettingItem;
import com.jaltatia.wearablecamera.ui.settings.camera.SettingsDisplayBean;
import com.jaltatia.wearablecamera.ui.settings.upgrade.SettingUpgradeFragment;

import java.util.ArrayList;

public class CameraSettingsFragment extends Fragment implements SettingHost {
    /**
     * The view is inflated once and kept after the view is destroyed, so returning from a sub-page
     * reuses it.
     */
    private View view;

    /**
     * Set before the fragment is shown or before it resumes; onResume resets it to 0 after acting
     * on 4097.
     */
    private int startOption = 0;

    private Session session;

    private BaseSettingPage settingPage;

    /**
     * Called on each resume, since sub-pages share the same title bar. It shows back, hides
     * finish, and takes the title from the page when one exists.
     */
    private void refreshTitleBar() {
        ((CameraSettingActivity) getActivity()).setBackVisible(true);
        if (settingPage != null) {
            ((CameraSettingActivity) getActivity()).setTitleText(settingPage.getTitle());
        }
        ((CameraSettingActivity) getActivity()).setFinVisible(false);
    }

    @Override
    public DevConnSensitiveActivity getSettingActivity() {
        return (DevConnSensitiveActivity) getActivity();
    }

    public CameraSettingsFragment setStartOption(int startOption) {
        this.startOption = startOption;
        return this;
    }

    @Override
    public void showChooseSetting(DevSetting setting, String title, ArrayList<SettingsDisplayBean> list) {
        SettingChooseFragment fragment = new SettingChooseFragment();
        Bundle bundle = new Bundle();
        bundle.putString("title", title);
        bundle.putString("type", setting.type);
        // A null or empty list sends no options argument. A non-empty list must have one entry per
        // setting option, or a RuntimeException is thrown; for example, three beans for a setting
        // with four options fail.
        if (list != null && list.size() != 0) {
            if (list.size() != setting.getOptions().size()) {
                throw new RuntimeException();
            }
            bundle.putSerializable("options", list);
        }
        fragment.setArguments(bundle);
        getFragmentManager().beginTransaction().setCustomAnimations(1, 2, 4, 8)
                .replace(R.id.setting_content, fragment, "SettingChooseFragment")
                .addToBackStack("CameraSettingsFragment")
                .commit();
    }

    @Override
    public void setTitle(String title) {
        // Passes the text to the host's showMessage, which the camera settings activity shows as a
        // toast; nothing happens while detached.
        if (getActivity() != null) {
            ((SettingUiCallback) getActivity()).showMessage(title);
        }
    }

    @Override
    public void showPrimaryPage() {
        SettingDeviceInfoFragment fragment = new SettingDeviceInfoFragment();
        getFragmentManager().beginTransaction().setCustomAnimations(1, 2, 4, 8)
                .replace(R.id.setting_content, fragment, SettingDeviceInfoFragment.TAG)
                .addToBackStack("CameraSettingsFragment")
                .commit();
    }

    @Override
    public void showPage(int upgradeType) {
        SettingUpgradeFragment fragment = new SettingUpgradeFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("updateType", upgradeType);
        bundle.putString("type", "camerasetting");
        fragment.setArguments(bundle);
        getFragmentManager().beginTransaction().setCustomAnimations(1, 2, 4, 8)
                .replace(R.id.setting_content, fragment, SettingUpgradeFragment.TAG)
                .addToBackStack("CameraSettingsFragment")
                .commit();
    }

    @Override
    public void showStoragePage() {
        SettingStorageFragment fragment = new SettingStorageFragment();
        getFragmentManager().beginTransaction().setCustomAnimations(1, 2, 4, 8)
                .replace(R.id.setting_content, fragment, "SettingStorageFragment")
                .addToBackStack("CameraSettingsFragment")
                .commit();
    }

    @Override
    public void showWifiPage() {
        SettingWifiFragment fragment = new SettingWifiFragment();
        getFragmentManager().beginTransaction().setCustomAnimations(1, 2, 4, 8)
                .replace(R.id.setting_content, fragment, SettingWifiFragment.TAG)
                .addToBackStack("CameraSettingsFragment")
                .commit();
    }

    @Override
    public void showDeviceInfoPage() {
        // Goes through the host's back handling, which pops the top back-stack entry or, if there
        // is none, leaves for the main screen.
        getActivity().onBackPressed();
    }

    @Override
    public void showFormatPage() {
        ((SettingUiCallback) getActivity()).showProgress();
    }

    @Override
    public void showChoosePage() {
        if (getActivity() != null) {
            ((SettingUiCallback) getActivity()).hideProgress();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public Animator onCreateAnimator(int transit, boolean enter, int nextAnim) {
        // FragmentAnimator gets the first say on the transition animation; the default is used
        // only when it returns null.
        Animator animator = FragmentAnimator.createAnimator(this, transit, enter, nextAnim);
        if (animator != null) {
            return animator;
        }
        return super.onCreateAnimator(transit, enter, nextAnim);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The page is chosen in a fixed priority order: canUseWifi, then canUseBle, then
        // isFeatureEnabled. With no session, any page from an earlier view creation is kept; with
        // no page at all, the default view from super is returned.
        session = ((CameraSettingActivity) getActivity()).getDevContext();
        if (session != null) {
            if (session.canUseWifi()) {
                settingPage = new DefaultSettingItem();
            } else if (session.canUseBle()) {
                settingPage = new ResolutionSettingItem();
            } else if (session.isFeatureEnabled()) {
                settingPage = new ChargerSettingPage();
            }
        }
        if (settingPage == null) {
            return super.onCreateView(inflater, container, savedInstanceState);
        }
        // The page is attached to this host before it binds the view, which may be the reused one.
        settingPage.attach(this);
        if (view == null) {
            view = inflater.inflate(settingPage.getLayoutResId(), container, false);
        }
        settingPage.bindViews(view);
        return view;
    }

    @Override
    public void onDestroyView() {
        // The page is detached before the view goes away. The cached view is then pulled from its
        // parent so it can be added to a new container when the view is created again.
        if (settingPage != null) {
            settingPage.onDetach();
        }
        super.onDestroyView();
        ViewGroup parent = view != null ? (ViewGroup) view.getParent() : null;
        if (parent != null) {
            parent.removeView(view);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshTitleBar();
        if (settingPage != null) {
            settingPage.onResume();
        }
        // 4097 takes effect only once: the option is cleared before the format dialog opens, so
        // later resumes only refresh.
        if (startOption == 4097 && settingPage != null) {
            startOption = 0;
            settingPage.showFormatDialog();
        }
    }
}
