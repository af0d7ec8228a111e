/*
 * Defines the content URIs and column names that the provider and the query code share: a root URI
 * under the com.jaltatia.cardv authority, one child URI per table, and helpers that build or parse
 * item URIs. The table names in TABLES and the URI shapes built here must stay in step with the
 * patterns the provider matches.
 */
package com.jaltatia.wearablecamera.db;

import android.net.Uri;
import android.provider.BaseColumns;

public class CardvContract {
    public static final Uri CONTENT_URI = Uri.parse("content://com.jaltatia.cardv");

    /**
     * The provider reads index 0 as the user table and index 1 as the device table, so reordering
     * this array changes which table each URI reaches.
     */
    public static final String[] TABLES = new String[] { "user",
            "device" };

    public static class UserTable implements BaseColumns {
        public static final Uri CONTENT_URI = CardvContract.CONTENT_URI.buildUpon()
                .appendPath("user").build();

        public static final String USER_ID = "user_id";
        public static final String UPDATED = "updated";

        public static Uri buildUserUri(String userId) {
            return CONTENT_URI.buildUpon().appendPath(userId).build();
        }

        public static String getUserId(Uri uri) {
            return uri.getPathSegments().get(1);
        }

        public static Uri buildUserDeviceUri(String userId) {
            return CONTENT_URI.buildUpon().appendPath(userId).appendPath("device").build();
        }
    }

    public static class DeviceTable implements BaseColumns {
        public static final Uri CONTENT_URI = CardvContract.CONTENT_URI.buildUpon()
                .appendPath("device").build();

        public static final String DEVICE_ID = "device_id";
        public static final String DEVICE_TYPE = "device_type";
        public static final String DEVICE_SSID = "device_ssid";
        public static final String DEVICE_WLAN_MAC = "device_wlan_mac";
        public static final String DEVICE_BT_ADDR = "device_bt_addr";
        public static final String DEVICE_HARDWARE_ID = "device_hardware_id";
        public static final String DEVICE_HARDWARE_VERSION = "device_hardware_version";
        public static final String DEVICE_SOFTWARE_VERSION = "device_software_version";
        public static final String DEVICE_PRODUCT_ID = "device_product_id";
        public static final String DEVICE_NAME = "device_name";
        public static final String DEVICE_DESCRIPTION = "device_description";
        public static final String UPDATED = "updated";

        /**
         * Uses the same segment rule as getUserId, for both device/<id> and device/<id>/user.
         */
        public static String getDeviceId(Uri uri) {
            return uri.getPathSegments().get(1);
        }

        public static Uri buildDeviceUri(String deviceId) {
            return CONTENT_URI.buildUpon().appendPath(deviceId).build();
        }

    }

}
