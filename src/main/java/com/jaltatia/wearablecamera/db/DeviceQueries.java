/*
 * Reads the devices linked to the current user through the content provider and turns each cursor
 * row into a DevInfo. queryDevices asks for the user's user/<id>/device URI sorted newest-updated
 * first, and pickDevices walks that list to choose one dock and one camera.
 */
package com.jaltatia.wearablecamera.db;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

import com.jaltatia.wearablecamera.app.UserContext;
import com.jaltatia.wearablecamera.app.UserInfo;
import com.jaltatia.wearablecamera.app.WearableCameraApplication;
import com.jaltatia.wearablecamera.core.device.DevInfo;
import com.jaltatia.wearablecamera.core.device.LatestDevInfo;

import java.util.ArrayList;
import java.util.List;

public class DeviceQueries {

    private static final String TAG = DeviceQueries.class.getSimpleName();

    /**
     * The list is ordered by updated descending, so the first smart charger and the first TCP or
     * HTTP camera seen are the most recently updated of each kind. The loop stops once both are
     * set, and either stays null if none is found.
     */
    public static LatestDevInfo pickDevices(UserContext userContext) {
        LatestDevInfo retVal = new LatestDevInfo();

        for (DevInfo device : queryDevices(userContext)) {
            if (device.isSmartCharger() && null == retVal.dock) {
                retVal.dock = device;
            } else if ((device.isCameraTcp() || device.isCameraHttp()) && null == retVal.camera) {
                retVal.camera = device;
            }
            if (null != retVal.camera && null != retVal.dock) {
                break;
            }
        }

        return retVal;
    }

    public static List<DevInfo> queryDevices(UserContext userContext) {
        List<DevInfo> retVal = new ArrayList<DevInfo>();
        // A null context yields an empty list and no query is made.
        if (null == userContext) {
            return retVal;
        }
        UserInfo userInfo = userContext.getUserInfo();
        ContentResolver cr = WearableCameraApplication.getInstance().getContentResolver();
        Uri uri = CardvContract.UserTable.buildUserDeviceUri(userInfo.getUserId());
        // A null projection returns every column of the joined user_device and device rows. Only
        // device has an "updated" column, so the sort is by device update time.
        Cursor cursor = cr.query(uri, null, null, null, CardvContract.UserTable.UPDATED + " desc ");
        try {
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    DevInfo device = new DevInfo();
                    device.ssid = cursor.getString(cursor.getColumnIndex(CardvContract.DeviceTable.DEVICE_SSID));
                    device.deviceId = cursor.getString(cursor.getColumnIndex(CardvContract.DeviceTable.DEVICE_ID));
                    device.btMac = cursor.getString(cursor.getColumnIndex(CardvContract.DeviceTable.DEVICE_BT_ADDR));
                    // device_type must hold an exact DevType constant name. A row with no
                    // device_type (a user_device link whose device row is gone) is skipped.
                    String typeName = cursor.getString(cursor.getColumnIndex(CardvContract.DeviceTable.DEVICE_TYPE));
                    if (null == typeName) {
                        // Inside a do-while, continue jumps to the moveToNext test, so a skipped
                        // row does not end the loop.
                        continue;
                    }
                    // valueOf throws IllegalArgumentException for a name that matches no constant,
                    // and the finally block still closes the cursor.
                    device.type = DevInfo.DevType.valueOf(typeName);
                    device.setWlanMac(cursor.getString(cursor.getColumnIndex(CardvContract.DeviceTable.DEVICE_WLAN_MAC)));
                    device.updatedTime = cursor.getLong(cursor.getColumnIndex(CardvContract.DeviceTable.UPDATED));
                    device.swVersion = cursor.getString(cursor.getColumnIndex(CardvContract.DeviceTable.DEVICE_SOFTWARE_VERSION));
                    device.name = cursor.getString(cursor.getColumnIndex(CardvContract.DeviceTable.DEVICE_NAME));
                    device.description = cursor.getString(cursor.getColumnIndex(CardvContract.DeviceTable.DEVICE_DESCRIPTION));
                    device.productId = cursor.getInt(cursor.getColumnIndex(CardvContract.DeviceTable.DEVICE_PRODUCT_ID));
                    device.hwId = cursor.getString(cursor.getColumnIndex(CardvContract.DeviceTable.DEVICE_HARDWARE_ID));
                    device.hwVersion = cursor.getString(cursor.getColumnIndex(CardvContract.DeviceTable.DEVICE_HARDWARE_VERSION));
                    retVal.add(device);
                } while (cursor.moveToNext());
            }
        } finally {
            // Runs on normal exit and on exceptions, so the cursor is not leaked. A null cursor
            // from the resolver just returns the empty list.
            if (null != cursor && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return retVal;
    }
}
