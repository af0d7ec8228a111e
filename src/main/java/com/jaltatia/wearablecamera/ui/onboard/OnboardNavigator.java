/*
 * Static navigation helpers for onboarding. navigateToHome opens Wi-Fi setup when there is no
 * device session or its configured SSID is empty, and otherwise opens the main screen with type
 * "normal". The wizard and scan helpers build a fragment with its arguments and swap it into the
 * given container with the same custom animations. A flag decides whether the swap goes on the
 * back stack.
 */
package com.jaltatia.wearablecamera.ui.onboard;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.jaltatia.cardv.R;
import com.jaltatia.wearablecamera.app.WearableCameraApplication;
import com.jaltatia.wearablecamera.core.Session;
import com.jaltatia.wearablecamera.core.device.DevInfo;
import com.jaltatia.wearablecamera.ui.live.MainActivity;
import com.jaltatia.wearablecamera.ui.onboard.fragment.AddDeviceWizardFragment1;
import com.jaltatia.wearablecamera.ui.onboard.fragment.AddDeviceWizardFragment2;
import com.jaltatia.wearablecamera.ui.onboard.fragment.ScanDeviceFragment;

import java.util.EnumSet;

public class OnboardNavigator {
	public static void navigateToHome(Activity activity) {
		Intent intent;

		Session session = WearableCameraApplication.getInstance().getDevContext();
		// Short-circuiting means a null session never reaches the profile chain and counts as an
		// empty SSID.
		boolean isSsidEmpty = session == null
				|| TextUtils.isEmpty(session.getSystemModule().getProfile().getWifiSettings().ssid);

		if (isSsidEmpty) {
			intent = new Intent(activity, InitWifiActivity.class);
		} else {
			intent = new Intent(activity, MainActivity.class);

			Bundle bundle = new Bundle();
			bundle.putString("type", "normal");
			intent.putExtras(bundle);
		}

		activity.startActivity(intent);
		activity.overridePendingTransition(R.anim.activity_slide_left_enter, R.anim.activity_slide_left_exit);
	}

	/**
	 * The fragment must be attached, because navigation uses its host activity.
	 */
	public static void navigateToHome(Fragment fragment) {
		navigateToHome(fragment.getActivity());
	}

    /**
     * Step 2 is always put on the back stack, so back returns to the previous wizard screen.
     */
    public static final void showWizardStep2(FragmentManager fragmentManager, int containerViewId) {
        AddDeviceWizardFragment2 fragment = new AddDeviceWizardFragment2();
        // The four values fill the enter, exit, pop-enter and pop-exit animation slots of the
        // transaction.
        fragmentManager.beginTransaction().setCustomAnimations(1, 2, 4, 8)
                .replace(containerViewId, fragment, AddDeviceWizardFragment2.TAG).addToBackStack(null).commit();
    }

	public static final void showScanDevice(FragmentManager fragmentManager, int containerViewId,
			EnumSet<DevInfo.DevType> devTypes, boolean addToBackStack) {
		ScanDeviceFragment fragment = new ScanDeviceFragment();

		Bundle bundle = new Bundle();
		// The EnumSet is passed as a serializable argument, so the fragment can rebuild it after
		// recreation.
		bundle.putSerializable("key_to_connect_type", devTypes);
		fragment.setArguments(bundle);

		FragmentTransaction transaction = fragmentManager.beginTransaction();
		transaction.setCustomAnimations(1, 2, 4, 8)
				.replace(containerViewId, fragment, ScanDeviceFragment.TAG);
		// Without the back stack entry, back cannot undo the replace, which suits a screen shown
		// as the first step of an activity.
		if (addToBackStack) {
			transaction.addToBackStack(null);
		}

		transaction.commit();
	}

	public static final void showWizardStep1(FragmentManager fragmentManager,
                                             int containerViewId, boolean addToBackStack, boolean isCamera) {
		AddDeviceWizardFragment1 fragment = new AddDeviceWizardFragment1();

		Bundle bundle = new Bundle();
		// Stored as a fragment argument so the flag survives fragment recreation.
		bundle.putBoolean("is_camera", isCamera);
		fragment.setArguments(bundle);

		FragmentTransaction transaction = fragmentManager.beginTransaction();
		transaction.setCustomAnimations(1, 2, 4, 8)
				.replace(containerViewId, fragment, AddDeviceWizardFragment1.TAG);
		if (addToBackStack) {
			transaction.addToBackStack(null);
		}

		transaction.commit();
	}
}
