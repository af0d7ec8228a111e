/*
 * Checks the provider's user-devices route. Reads on it join the link table with the device table.
 * Deleting a device also drops its link. Deleting through the route removes only the links and
 * leaves the device rows.
 */
package com.jaltatia.wearablecamera.db;

import static org.junit.Assert.assertEquals;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The provider's nested routes: reads join the link table, writes touch the links only. */
@RunWith(RobolectricTestRunner.class)
public class WearableCameraProviderTest {

    private final ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();

    /**
     * Inserts the device row first, then links it to "user1" through the user's device URI.
     */
    private void device(String id, String name) {
        ContentValues v = new ContentValues();
        v.put(CardvContract.DeviceTable.DEVICE_ID, id);
        v.put(CardvContract.DeviceTable.DEVICE_SSID, name);
        v.put(CardvContract.DeviceTable.DEVICE_NAME, name);
        v.put(CardvContract.DeviceTable.UPDATED, 1L);
        cr.insert(CardvContract.DeviceTable.CONTENT_URI, v);
        ContentValues link = new ContentValues();
        link.put("user_id", "user1");
        link.put("device_id", id);
        cr.insert(CardvContract.UserTable.buildUserDeviceUri("user1"), link);
    }

    private int count(Uri uri, String selection, String... args) {
        // Both projected columns exist in both joined tables, so the query fails unless the
        // provider takes them from the device table.
        Cursor c = cr.query(uri, new String[] {CardvContract.DeviceTable._ID, CardvContract.DeviceTable.DEVICE_ID},
                selection, args.length == 0 ? null : args, null);
        int n = c.getCount();
        c.close();
        return n;
    }

    @Test
    public void userDevicesJoinTheLinksAndUnlinkingKeepsTheDevices() {
        ContentValues user = new ContentValues();
        user.put("user_id", "user1");
        user.put("user_name", "root");
        user.put("updated", 1L);
        cr.insert(CardvContract.UserTable.CONTENT_URI, user);
        device("cam-1", "CAM-1");
        device("dock-1", "DOCK-1");
        Uri userDevices = CardvContract.UserTable.buildUserDeviceUri("user1");

        // _id and device_id are in both joined tables: they are read from the device table
        assertEquals(2, count(userDevices, null));
        assertEquals(1, count(userDevices, "device_name=?", "DOCK-1"));

        // deleting a device removes its link too (trigger); unlinking leaves the device rows
        cr.delete(CardvContract.DeviceTable.buildDeviceUri("dock-1"), null, null);
        // Only the dock's link disappears, through the trigger, which leaves the camera as the one
        // linked device.
        assertEquals(1, count(userDevices, null));
        cr.delete(userDevices, null, null);
        assertEquals(0, count(userDevices, null));
        // Unlinking left the camera's device row in place.
        assertEquals(1, count(CardvContract.DeviceTable.CONTENT_URI, null));
    }
}
