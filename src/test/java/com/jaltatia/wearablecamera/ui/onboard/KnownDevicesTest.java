/*
 * Drives the onboarding activity's known-device list under Robolectric. A helper starts the app,
 * inserts a connected HTTP camera and an offline dock through DeviceManager, and waits until the
 * list adapter holds both rows. One test reads the rows and the intents that the three buttons
 * start. The other long-presses each row and confirms the delete dialog, then checks both the list
 * and the device table, read through the content resolver. tearDown resets static state that
 * outlives a test: the DeviceManager singleton, sticky EventBus events and HistoryDeviceFragment's
 * splash-played flag.
 */
package com.jaltatia.wearablecamera.ui.onboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.jaltatia.cardv.R;
import com.jaltatia.wearablecamera.core.device.DevInfo;
import com.jaltatia.wearablecamera.db.CardvContract;
import com.jaltatia.wearablecamera.device.DeviceManager;
import com.jaltatia.wearablecamera.testing.AppStart;
import com.jaltatia.wearablecamera.ui.album.AlbumActivity;
import com.jaltatia.wearablecamera.ui.onboard.fragment.HistoryDeviceFragment;
import com.jaltatia.wearablecamera.ui.settings.AppSettingActivity;
import com.jaltatia.wearablecamera.ui.view.AlertDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import de.greenrobot.event.EventBus;

/** The known-devices screen and deleting a known device. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"com.jaltatia.wearablecamera.ui", "com.jaltatia.wearablecamera.core"})
public class KnownDevicesTest {

    // Set by startWithTwoDevices, which every test calls first, so both fields are null until
    // then.
    private OnboardActivity activity;
    private ListView list;

    @After
    public void tearDown() {
        // All three are static and survive from one test to the next in the same JVM, so each is
        // reset here so the next test starts with no devices and the same fragment state.
        DeviceManager.getInstance().destroy();
        EventBus.getDefault().removeAllStickyEvents();
        HistoryDeviceFragment.setSplashPlayed(false);
    }

    /** Starts the app and saves a connected HTTP camera and an offline dock the way discovery does. */
    private void startWithTwoDevices() {
        activity = AppStart.start();
        // Both devices share one address and differ only by MAC. The dock is inserted first, so
        // the camera at row 0 must come from the connected-first ordering, not from insertion
        // order.
        DevInfo dock = new DevInfo(DevInfo.DevType.DEV_TYPE_SMART_CHARGER, "127.0.0.2", "AA:00:00:00:00:02", "", "DOCK-1");
        DevInfo camera = new DevInfo(DevInfo.DevType.DEV_TYPE_CAMERA_HTTP, "127.0.0.2", "AA:00:00:00:00:01", "", "CAM-1");
        camera.connected = true;
        DeviceManager.getInstance().insert(dock);
        DeviceManager.getInstance().insert(camera);
        list = (ListView) activity.findViewById(R.id.connect_device_list);
        // Waits up to 5000 ms for both insertions to reach the adapter, then lets the app run a
        // further 3500 ms before any test acts.
        assertTrue(AppStart.waitFor(() -> list.getAdapter().getCount() == 2, 5000));
        AppStart.runFor(3500);
    }

    private String rowText(int position, int id) {
        // A null convertView makes the adapter inflate a new row on each call, so the text
        // reflects the adapter's current data.
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void listsSavedDevicesConnectedFirstAndOpensTheOtherScreens() {
        startWithTwoDevices();
        assertEquals(2, count(CardvContract.DeviceTable.CONTENT_URI));
        assertEquals("CAM-1", rowText(0, R.id.item_list_content));
        assertEquals(activity.getString(R.string.main_connect_is_connect), rowText(0, R.id.isConnectTv));
        assertEquals("DOCK-1", rowText(1, R.id.item_list_content));
        // The offline dock's status text is empty rather than an offline label.
        assertEquals("", rowText(1, R.id.isConnectTv));

        activity.findViewById(R.id.app_setting).performClick();
        assertEquals(AppSettingActivity.class.getName(), next().getComponent().getClassName());
        activity.findViewById(R.id.offline_album).performClick();
        Intent album = next();
        assertEquals(AlbumActivity.class.getName(), album.getComponent().getClassName());
        assertTrue(album.getBooleanExtra("isOffline", false));
        activity.findViewById(R.id.connect_add_device).performClick();
        Intent wizard = next();
        assertEquals(WizardActivity.class.getName(), wizard.getComponent().getClassName());
        assertEquals("wifi_device", wizard.getStringExtra("key_action"));
    }

    @Test
    public void longPressAndConfirmDeletesTheDevice() {
        startWithTwoDevices();
        // the connected camera can't be deleted: no dialog
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        assertEquals(null, ShadowDialog.getLatestDialog());

        // Position 1 is the offline dock. The positive button of its dialog removes it from the
        // list and from the device table, and a confirmation toast follows; all three are checked
        // below.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getPositiveButton().performClick();
        assertTrue(AppStart.waitFor(() -> list.getAdapter().getCount() == 1, 5000));
        assertEquals("CAM-1", rowText(0, R.id.item_list_content));
        assertEquals(1, count(CardvContract.DeviceTable.CONTENT_URI));
        assertTrue(AppStart.waitFor(() -> ShadowToast.getLatestToast() != null, 5000));
        assertEquals(activity.getString(R.string.delete_sure),
                ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toast_tv)).getText().toString());
    }

    // Each call takes the next activity start recorded by the shadow, so the clicks above must be
    // checked in the order they were made.
    private Intent next() {
        return shadowOf(activity).getNextStartedActivity();
    }

    private int count(android.net.Uri uri) {
        // Counts every row of the table and closes the cursor before returning.
        Cursor c = activity.getContentResolver().query(uri, null, null, null, null);
        int n = c.getCount();
        c.close();
        return n;
    }
}
