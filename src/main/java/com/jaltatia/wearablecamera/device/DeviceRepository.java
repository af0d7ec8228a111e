/*
 * Keeps known devices in a map keyed by device id and mirrors changes to the device and
 * user-device tables through the ContentResolver wrappers. save writes the map first, then updates
 * the existing row or inserts a new device row plus a link row for the current user. loadAll fills
 * the map from the current user's rows without replacing entries already cached. update2 and
 * remove change both the map and the table.
 */
package com.jaltatia.wearablecamera.device;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.jaltatia.wearablecamera.app.UserContext;
import com.jaltatia.wearablecamera.app.WearableCameraApplication;
import com.jaltatia.wearablecamera.core.device.DevInfo;
import com.jaltatia.wearablecamera.db.CardvContract.DeviceTable;
import com.jaltatia.wearablecamera.db.CardvContract.UserTable;
import com.jaltatia.wearablecamera.network.Logger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A local devices in-memory cache backed by the content provider. It's not
 * thread safe.
 * 
 */
public class DeviceRepository {
    private static final String TAG = DeviceRepository.class.getSimpleName();

    /**
     * LinkedHashMap keeps insertion order, so loadAll returns cached devices first, then new rows
     * in the order the query returned them.
     */
    Map<String, DevInfo> devices = new LinkedHashMap<String, DevInfo>();

    public static class DeviceList {
        public List<DevInfo> devices;
    }

    /**
     * These four wrappers pass straight through to the application's ContentResolver, and its
     * results and exceptions reach the caller unchanged.
     */
    public final int update3(Uri uri, ContentValues values, String selection,
            String[] selectionArgs) {
        return WearableCameraApplication.getInstance().getContentResolver()
                .update(uri, values, selection, selectionArgs);
    }

    public final int delete2(Uri uri, String selection, String[] selectionArgs) {
        return WearableCameraApplication.getInstance().getContentResolver()
                .delete(uri, selection, selectionArgs);
    }

    public final Cursor query2(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        return WearableCameraApplication.getInstance().getContentResolver()
                .query(uri, projection, selection, selectionArgs, sortOrder);
    }

    public final Uri insert2(Uri url, ContentValues values) {
        return WearableCameraApplication.getInstance().getContentResolver().insert(url, values);
    }

    /**
     * The <tt>clearOnlineState</tt> method clears the online state of all
     * cached devices.
     */
    public void clearOnlineState() {
        // Only the cached objects change; nothing is written to the provider.
        Iterator<DevInfo> devs = devices.values().iterator();
        while (devs.hasNext()) {
            DevInfo info = devs.next();
            info.connected = false;
        }
    }

    public final boolean save(DevInfo mDevInfo) {
        boolean success = true;
        // The cache is updated before the user check, so the device stays cached even when save
        // returns false.
        devices.put(mDevInfo.deviceId, mDevInfo);
        UserContext userCtx = WearableCameraApplication.getInstance().getUserContext();
        if (null == userCtx) {
            Logger.error(TAG, "userContext == null");
            return false;
        }

        String selection = "device_id=?";
        // A row with this device id means the device is already known. In that case the result is
        // whether update2 changed at least one row.
        Cursor cursor = query2(DeviceTable.CONTENT_URI, null, selection,
                new String[] {
                    mDevInfo.deviceId
                }, null);
        try {
            if (cursor != null && cursor.moveToFirst()) {
                return update2(mDevInfo) > 0;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        // Insert failures are caught and turned into false. Failures in the query or update above
        // are not caught here.
        try {
            // create a new device
            Uri uri = DeviceTable.CONTENT_URI;
            ContentValues deviceValues = new ContentValues();
            deviceValues.put("device_id", mDevInfo.deviceId);
            deviceValues.put("device_type", mDevInfo.type.name());
            deviceValues.put("device_ssid", mDevInfo.ssid);
            deviceValues.put("device_wlan_mac", mDevInfo.getWlanMac());
            deviceValues.put("device_bt_addr", mDevInfo.btMac);

            // New rows get the same timestamp for last connection and last update.
            long ms = System.currentTimeMillis();
            deviceValues.put("last_conn_time", ms);
            deviceValues.put("updated", ms);
            insert2(uri, deviceValues);

            // link the new device to the current user
            ContentValues userDeviceValues = new ContentValues();
            String userId = userCtx.getUserInfo().getUserId();

            userDeviceValues.put("user_id", userId);
            userDeviceValues.put("device_id", mDevInfo.deviceId);
            insert2(UserTable.buildUserDeviceUri(userId), userDeviceValues);
        } catch (Exception e) {
            success = false;
            Logger.error(TAG, "exception while adding device", e);
        }
        return success;
    }

    /**
     * Returns the number of rows the provider deleted, or 0 if no row had this device id. The
     * cache entry is dropped either way.
     */
    public int remove(DevInfo db) {
        if (devices.containsKey(db.deviceId)) {
            devices.remove(db.deviceId);
        }
        String selection = "device_id=?";
        return delete2(DeviceTable.CONTENT_URI, selection, new String[] {
            db.deviceId
        });
    }

    /**
     * Loads the current user's devices into the cache.
     * 
     * @return all cached devices
     */
    public List<DevInfo> loadAll() {
        UserContext userCtx = WearableCameraApplication.getInstance().getUserContext();
        // Without a user, the cached devices are returned as they are. The result is always a new
        // list, so callers may change it without touching the cache.
        if (null == userCtx) {
            Logger.error(TAG, "userContext == null");
            return new ArrayList<DevInfo>(devices.values());
        }
        Uri uri = UserTable.buildUserDeviceUri(userCtx.getUserInfo().getUserId());
        // Newest connection comes first, and rows not yet cached enter the map in that order.
        Cursor cursor = query2(uri, null, null, null, "last_conn_time desc ");
        try {
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    DevInfo di = new DevInfo();
                    di.ssid = cursor.getString(cursor.getColumnIndex("device_ssid"));
                    di.deviceId = cursor.getString(cursor.getColumnIndex("device_id"));
                    di.btMac = cursor.getString(cursor.getColumnIndex("device_bt_addr"));
                    String typeName = cursor.getString(cursor.getColumnIndex("device_type"));
                    // Inside a do-while, continue jumps to the moveToNext condition, so a row
                    // without a device type is skipped and the loop still advances.
                    if (null == typeName) {
                        continue;
                    }
                    // valueOf throws IllegalArgumentException for a stored name that matches no
                    // DevType. The exception propagates out of loadAll after the finally closes
                    // the cursor.
                    di.type = DevInfo.DevType.valueOf(typeName);

                    di.setWlanMac(cursor.getString(cursor
                            .getColumnIndex("device_wlan_mac")));
                    di.updatedTime = cursor.getLong(cursor.getColumnIndex("updated"));

                    di.swVersion = cursor.getString(cursor
                            .getColumnIndex("device_software_version"));
                    di.name = cursor.getString(cursor.getColumnIndex("device_name"));
                    di.description = cursor.getString(cursor
                            .getColumnIndex("device_description"));
                    di.productId = cursor.getInt(cursor.getColumnIndex("device_product_id"));
                    di.hwId = cursor.getString(cursor.getColumnIndex("device_hardware_id"));

                    // An already cached device is kept, so state held only in memory, such as
                    // connected, survives a reload.
                    if (!devices.containsKey(di.deviceId)) {
                        devices.put(di.deviceId, di);
                    }
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return new ArrayList<DevInfo>(devices.values());
    }

    public int update2(DevInfo di) {
        Logger.debug(TAG, "update " + di);
        // The cache is refreshed only for known ids; update2 never adds a device to the map.
        if (devices.containsKey(di.deviceId)) {
            devices.put(di.deviceId, di);
        }
        ContentValues values = new ContentValues();
        values.put("device_type", di.type.name());
        values.put("device_wlan_mac", di.getWlanMac());

        values.put("device_bt_addr", di.btMac);
        values.put("device_ssid", di.ssid);

        // Optional fields are sent only when set, so an empty name or a zero product id leaves the
        // stored value as it was instead of blanking it.
        if (!TextUtils.isEmpty(di.name)) {
            values.put("device_name", di.name);
        }
        if (!TextUtils.isEmpty(di.description)) {
            values.put("device_description", di.description);
        }

        if (0 != di.productId) {
            values.put("device_product_id", di.productId);
        }

        if (0 != di.vendorId) {
            values.put("device_vendor_id", di.vendorId);
        }

        if (!TextUtils.isEmpty(di.hwId)) {
            values.put("device_hardware_id", di.hwId);
        }
        if (!TextUtils.isEmpty(di.hwVersion)) {
            values.put("device_hardware_version", di.hwVersion);
        }
        if (!TextUtils.isEmpty(di.swVersion)) {
            values.put("device_software_version", di.swVersion);
        }
        // Every update also counts as a connection. last_conn_time and updated are set to now,
        // which moves the device up in loadAll's query ordering.
        long ms = System.currentTimeMillis();
        values.put("last_conn_time", ms);
        values.put("updated", ms);

        String selection = "device_id=?";
        return update3(DeviceTable.CONTENT_URI, values, selection, new String[] {
            di.deviceId
        });
    }
}
