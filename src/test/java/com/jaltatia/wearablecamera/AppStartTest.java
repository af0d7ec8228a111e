package com.jaltatia.wearablecamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.widget.ListView;

import com.jaltatia.cardv.R;
import com.jaltatia.wearablecamera.db.CardvContract;
import com.jaltatia.wearablecamera.testing.AppStart;
import com.jaltatia.wearablecamera.ui.onboard.OnboardActivity;
import com.jaltatia.wearablecamera.ui.onboard.WizardActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The app's start as a new user sees it: the known-devices screen, bootstrap done, no devices. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"com.jaltatia.wearablecamera.ui", "com.jaltatia.wearablecamera.core"})
public class AppStartTest {

    @After
    public void tearDown() {
        AppStart.tearDown();
    }

    @Test
    public void newUserSeesEmptyKnownDevicesThenTheAddDeviceWizard() {
        OnboardActivity activity = AppStart.start();
        System.out.println(AppStart.describe(activity));

        // first-run bootstrap: the default user is stored and active
        assertEquals("user1", AppStart.app().getUserContext().getUserInfo().getUserId());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("first_time_use", true));
        Cursor users = activity.getContentResolver().query(CardvContract.UserTable.CONTENT_URI, null, null, null, null);
        assertEquals(1, users.getCount());
        users.close();

        // the known-devices list is empty
        ListView list = (ListView) activity.findViewById(R.id.connect_device_list);
        assertEquals(0, list.getAdapter() == null ? 0 : list.getAdapter().getCount());

        // after the splash, a user with no devices is taken to the add-device wizard
        AppStart.runFor(3500);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(WizardActivity.class.getName(), next.getComponent().getClassName());

        // back from the wizard: the known-devices screen, no devices yet
        AppStart.launcher().pause().stop().restart().resume();
        AppStart.runFor(500);
        System.out.println(AppStart.describe(activity));
        assertTrue(activity.findViewById(R.id.container).isShown());
        assertEquals(0, list.getAdapter() == null ? 0 : list.getAdapter().getCount());
    }

    /** Started with the phone held sideways, the known-devices screen asks for portrait. */
    @Test
    @Config(qualifiers = "land")
    public void startInLandscapeAsksForPortrait() {
        OnboardActivity activity = AppStart.start();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
    }
}
