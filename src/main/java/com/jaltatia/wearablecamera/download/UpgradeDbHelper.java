/*
 * Opens the local SQLite database for update records and creates its single table on first open.
 * The version is 1 and onUpgrade is empty, so raising DATABASE_VERSION would leave the existing
 * table's columns unchanged.
 */
package com.jaltatia.wearablecamera.download;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Upgrade Database Helper.
 */
public class UpgradeDbHelper extends SQLiteOpenHelper {

    private static String DATABASE_NAME = "mydb.db";

    private static int DATABASE_VERSION = 1;

    /**
     * Public so other classes can name the table in their queries.
     */
    public static String TABLE_NAME = "upgrade";

    /**
     * Constructor
     */
    public UpgradeDbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Creates the upgrade table.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // Only upgradeId is constrained (an autoincrement primary key). The schema therefore
        // allows several rows with the same hwId.
        db.execSQL("create table " + TABLE_NAME + " "
                + "(upgradeId integer primary key autoincrement, hwId TEXT, updateType TEXT, "
                + "downloaded_file_path TEXT, errorCode integer, size TEXT, "
                + "last_version TEXT, download_md5 TEXT, "
                + "appUrl TEXT, updateDate TEXT, versionLog TEXT, "
                + "taskid TEXT, download_type TEXT, "
                + "download_version_name TEXT, "
                + "versionCode integer, versionName TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int arg1, int arg2) {
    }
}
