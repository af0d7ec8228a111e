/*
 * Creates the local SQLite schema: a user table, a device table, a user_device link table, and two
 * triggers that drop links when either side is deleted. SQLiteOpenHelper calls onCreate when the
 * database is first created and onUpgrade when the stored version is older than DATABASE_VERSION.
 */
package com.jaltatia.wearablecamera.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.jaltatia.wearablecamera.network.Logger;

public class DatabaseHelper extends SQLiteOpenHelper {
    private static final String TAG = DatabaseHelper.class.getSimpleName();
    private static final String DATABASE_NAME = "wearablecamera.db";
    /**
     * Any raise of this number runs onUpgrade, which drops and rebuilds every table, so all stored
     * users, devices and links are lost.
     */
    public static final int DATABASE_VERSION = 303;

    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        Logger.info(TAG, "onCreate");
        // user_name replaces on conflict, so a second user with the same name overwrites the first
        // row, while user_id itself is not unique.
        db.execSQL("CREATE TABLE user ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "user_id TEXT NOT NULL, "
                + "user_name TEXT UNIQUE ON CONFLICT REPLACE, "
                + "updated INTEGER NOT NULL"
                + ")");

        // device_id and device_wlan_mac both replace on conflict: inserting a row that repeats
        // either value removes the existing row and stores the new one instead of failing.
        db.execSQL("CREATE TABLE device ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "device_id TEXT NOT NULL UNIQUE ON CONFLICT REPLACE, "
                + "device_type TEXT, "
                + "device_ssid TEXT NOT NULL, "
                + "device_wlan_mac TEXT UNIQUE ON CONFLICT REPLACE, "
                + "device_bt_addr TEXT , "
                + "device_hardware_id TEXT, "
                + "device_hardware_version TEXT, "
                + "device_software_version TEXT, "
                + "device_product_id INTEGER, "
                + "device_name TEXT, "
                + "device_description TEXT, "
                + "device_vendor_id INTEGER, "
                + "last_conn_time INTEGER, "
                + "updated INTEGER NOT NULL"
                + ")");

        // The UNIQUE pair with REPLACE means linking the same user and device twice leaves a
        // single row.
        db.execSQL("CREATE TABLE user_device ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "user_id TEXT NOT NULL REFERENCES user(user_id)"
                + ",device_id TEXT NOT NULL REFERENCES device(device_id)"
                + ",UNIQUE (user_id,device_id) ON CONFLICT REPLACE"
                + ")");

        // Remove the user/device links when a device or a user is deleted.
        db.execSQL("CREATE TRIGGER user_device_delete "
                + "AFTER DELETE ON device "
                + "BEGIN "
                + "DELETE FROM user_device "
                + " WHERE user_device.device_id=old.device_id;"
                + " END;");

        db.execSQL("CREATE TRIGGER device_user_delete "
                + "AFTER DELETE ON user "
                + "BEGIN "
                + "DELETE FROM user_device "
                + " WHERE user_device.user_id=old.user_id;"
                + " END;");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Logger.info(TAG, "onUpgrade oldVersion = " + oldVersion + "#newVersion=" + newVersion);
        // Triggers go first, then all three tables, and onCreate rebuilds everything; IF EXISTS
        // lets this run on a database that lacks any of them.
        db.execSQL("DROP TRIGGER IF EXISTS device_user_delete");
        db.execSQL("DROP TRIGGER IF EXISTS user_device_delete");
        db.execSQL("DROP TABLE IF EXISTS user");
        db.execSQL("DROP TABLE IF EXISTS device");
        db.execSQL("DROP TABLE IF EXISTS user_device");
        onCreate(db);
    }

}
