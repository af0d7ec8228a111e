/*
 * Hosts the Wi-Fi setup screen. It adds InitWifiFragment only on a fresh start, because a restored
 * activity gets its fragment back from saved state. Pressing back finishes the activity with a
 * slide-right transition.
 */
package com.jaltatia.wearablecamera.ui.onboard;

import android.os.Bundle;

import com.jaltatia.cardv.R;
import com.jaltatia.wearablecamera.network.Logger;
import com.jaltatia.wearablecamera.ui.DevConnSensitiveActivity;
import com.jaltatia.wearablecamera.ui.onboard.fragment.InitWifiFragment;

public class InitWifiActivity extends DevConnSensitiveActivity {
    private static final String TAG = InitWifiActivity.class.getSimpleName();

    @Override
    protected void onDelegateReady(Bundle savedInstanceState) {
        super.onDelegateReady(savedInstanceState);
        setContentView(R.layout.activity_init_wifi);
        if (savedInstanceState == null) {
            InitWifiFragment fragment = new InitWifiFragment();
            getFragmentManager().beginTransaction().add(R.id.container, fragment).commit();
        } else {
            Logger.debug(TAG, "savedInstanceState != null. Recovery from Bundle");
        }
    }

    @Override
    public void onBackPressed() {
        // The transition is overridden right after finish so it replaces the default exit
        // animation.
        finish();
        overridePendingTransition(R.anim.activity_slide_right_enter, R.anim.activity_slide_right_exit);
    }
}
