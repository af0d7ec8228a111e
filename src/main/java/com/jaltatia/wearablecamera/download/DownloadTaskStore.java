/*
 * Persists DownloadTaskInfo records in one SQLite table reached through UpgradeDbHelper, keyed for
 * saving by hwId. Each public method is synchronized on the store and calls one private helper
 * (saveTask calls two), and each helper opens a writable database and closes it, with its cursor,
 * in finally. Lookups read every row and compare in Java, stopping at the first match. A lookup
 * with no match, or one that throws midway, returns a DownloadTaskInfo that is new or only partly
 * filled, never null, and write errors are swallowed.
 */
package com.jaltatia.wearablecamera.download;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class DownloadTaskStore {

    /**
     * Supplies the database and the table name; each helper gets a fresh writable database from
     * it.
     */
    private UpgradeDbHelper dbHelper;

    public DownloadTaskStore(Context context) {
        this.dbHelper = new UpgradeDbHelper(context);
    }

    /**
     * Reads all rows and copies the first one whose taskid text parses to taskId. A failure while
     * copying, such as versionCode text that is not an integer, is caught after localPath through
     * releaseNote were set, so the later fields keep their defaults.
     */
    private DownloadTaskInfo queryTaskById(long taskId) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // Passing null for the column list, selection and order reads every column of every row.
        Cursor cursor = db.query(UpgradeDbHelper.TABLE_NAME, null, null, null, null, null, null);
        // Created before the scan so that an empty table or no match yields an empty object rather
        // than null.
        DownloadTaskInfo info = new DownloadTaskInfo();
        try {
            if (cursor.moveToFirst()) {
                for (int i = 0; i < cursor.getCount(); i++) {
                    cursor.moveToPosition(i);
                    if (Long.parseLong(cursor.getString(cursor.getColumnIndex("taskid"))) == taskId) {
                        info.localPath = cursor.getString(cursor.getColumnIndex("downloaded_file_path"));
                        info.errorCode = cursor.getInt(cursor.getColumnIndex("errorCode"));
                        info.sizeText = cursor.getString(cursor.getColumnIndex("size"));
                        info.version = cursor.getString(cursor.getColumnIndex("last_version"));
                        info.hwId = cursor.getString(cursor.getColumnIndex("hwId"));
                        info.type = cursor.getString(cursor.getColumnIndex("updateType"));
                        info.url = cursor.getString(cursor.getColumnIndex("appUrl"));
                        info.date = cursor.getString(cursor.getColumnIndex("updateDate"));
                        info.releaseNote = cursor.getString(cursor.getColumnIndex("versionLog"));
                        info.versionCode = Integer.parseInt(cursor.getString(cursor.getColumnIndex("versionCode")));
                        info.versionName = cursor.getString(cursor.getColumnIndex("versionName"));
                        info.downloadId = Long.parseLong(cursor.getString(cursor.getColumnIndex("taskid")));
                        info.localVersion = cursor.getString(cursor.getColumnIndex("download_version_name"));
                        info.md5 = cursor.getString(cursor.getColumnIndex("download_md5"));
                        break;
                    }
                }
            }
        } catch (Exception e) {
            // return whatever was read so far
        } finally {
            // The database is closed after every call, so the next call opens it again through
            // getWritableDatabase.
            cursor.close();
            db.close();
        }
        return info;
    }

    /**
     * Writes a new row with taskid as decimal text, so a downloadId of -1 is stored as "-1"; the
     * row id returned by insert is not used, and any exception is swallowed.
     */
    private void insertTask(DownloadTaskInfo info) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        try {
            ContentValues values = new ContentValues();
            values.put("hwId", info.hwId);
            values.put("updateType", info.type);
            values.put("downloaded_file_path", info.localPath);
            values.put("errorCode", info.errorCode);
            values.put("size", info.sizeText);
            values.put("last_version", info.version);
            values.put("appUrl", info.url);
            values.put("updateDate", info.date);
            values.put("versionLog", info.releaseNote);
            values.put("versionCode", info.versionCode);
            values.put("versionName", info.versionName);
            values.put("taskid", Long.toString(info.downloadId));
            values.put("download_md5", info.md5);
            values.put("download_version_name", info.localVersion);
            db.insert(UpgradeDbHelper.TABLE_NAME, null, values);
        } catch (Exception e) {
            // write failures are ignored
        } finally {
            db.close();
        }
    }

    /**
     * Returns true on the first row whose hwId equals the argument. A null hwId gives false: with
     * no rows the loop never runs, and otherwise hwId.equals throws and the catch leaves result
     * false.
     */
    private boolean hasTask(String hwId) {
        boolean result = false;
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        Cursor cursor = db.query(UpgradeDbHelper.TABLE_NAME, null, null, null, null, null, null);
        try {
            if (cursor.moveToFirst()) {
                // The loop starts at position 0 again after moveToFirst, so every row is checked
                // in order.
                for (int i = 0; i < cursor.getCount(); i++) {
                    cursor.moveToPosition(i);
                    if (hwId.equals(cursor.getString(cursor.getColumnIndex("hwId")))) {
                        result = true;
                        break;
                    }
                }
            }
        } catch (Exception e) {
            // treated as not found
        } finally {
            cursor.close();
            db.close();
        }
        return result;
    }

    /**
     * Same scan and copy as queryTaskById but matches on hwId; a null hwId on a non-empty table
     * throws inside the try, so an empty object is returned.
     */
    private DownloadTaskInfo queryTaskByHwId(String hwId) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        Cursor cursor = db.query(UpgradeDbHelper.TABLE_NAME, null, null, null, null, null, null);
        DownloadTaskInfo info = new DownloadTaskInfo();
        try {
            if (cursor.moveToFirst()) {
                for (int i = 0; i < cursor.getCount(); i++) {
                    cursor.moveToPosition(i);
                    if (hwId.equals(cursor.getString(cursor.getColumnIndex("hwId")))) {
                        info.localPath = cursor.getString(cursor.getColumnIndex("downloaded_file_path"));
                        info.errorCode = cursor.getInt(cursor.getColumnIndex("errorCode"));
                        info.sizeText = cursor.getString(cursor.getColumnIndex("size"));
                        info.version = cursor.getString(cursor.getColumnIndex("last_version"));
                        info.hwId = cursor.getString(cursor.getColumnIndex("hwId"));
                        info.type = cursor.getString(cursor.getColumnIndex("updateType"));
                        info.url = cursor.getString(cursor.getColumnIndex("appUrl"));
                        info.date = cursor.getString(cursor.getColumnIndex("updateDate"));
                        info.releaseNote = cursor.getString(cursor.getColumnIndex("versionLog"));
                        info.versionCode = Integer.parseInt(cursor.getString(cursor.getColumnIndex("versionCode")));
                        info.versionName = cursor.getString(cursor.getColumnIndex("versionName"));
                        info.downloadId = Long.parseLong(cursor.getString(cursor.getColumnIndex("taskid")));
                        info.localVersion = cursor.getString(cursor.getColumnIndex("download_version_name"));
                        info.md5 = cursor.getString(cursor.getColumnIndex("download_md5"));
                        break;
                    }
                }
            }
        } catch (Exception e) {
            // return whatever was read so far
        } finally {
            cursor.close();
            db.close();
        }
        return info;
    }

    /**
     * Rewrites every column, taskid included, of each row whose hwId equals info.hwId.
     */
    private void updateTask(DownloadTaskInfo info) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        try {
            ContentValues values = new ContentValues();
            values.put("hwId", info.hwId);
            values.put("updateType", info.type);
            values.put("downloaded_file_path", info.localPath);
            values.put("errorCode", info.errorCode);
            values.put("size", info.sizeText);
            values.put("last_version", info.version);
            values.put("appUrl", info.url);
            values.put("updateDate", info.date);
            values.put("versionLog", info.releaseNote);
            values.put("versionCode", info.versionCode);
            values.put("versionName", info.versionName);
            // Unlike insertTask this puts taskid as a long; the readers take it through getString
            // and Long.parseLong, which accept its decimal text either way.
            values.put("taskid", info.downloadId);
            values.put("download_version_name", info.localVersion);
            values.put("download_md5", info.md5);
            // String.valueOf turns a null info.hwId into the text "null", so in that case only rows
            // whose hwId is literally "null" are updated.
            String[] args = {String.valueOf(info.hwId)};
            db.update(UpgradeDbHelper.TABLE_NAME, values, "hwId=?", args);
        } catch (Exception e) {
            // write failures are ignored
        } finally {
            db.close();
        }
    }

    /**
     * Synchronized, like the other public methods, so a read never runs between saveTask's check
     * and write on this store.
     */
    public synchronized DownloadTaskInfo getTaskById(long id) {
        return queryTaskById(id);
    }

    public synchronized DownloadTaskInfo getTaskByHwId(String hwId) {
        return queryTaskByHwId(hwId);
    }

    /**
     * Upsert keyed on info.hwId: update if a row has that hwId, insert otherwise. Both the check and
     * the write run under this instance's lock, so two saves through one store cannot both insert.
     */
    public synchronized void saveTask(DownloadTaskInfo info) {
        // Example: with a null info.hwId, hasTask returns false in every case, so each such save
        // inserts another row instead of updating one.
        if (hasTask(info.hwId)) {
            updateTask(info);
        } else {
            insertTask(info);
        }
    }
}
