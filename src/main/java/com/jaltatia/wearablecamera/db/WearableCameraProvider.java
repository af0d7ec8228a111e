/*
 * Exposes the user, device and user_device tables through content URIs under the contract's
 * authority. Each call maps its URI to a code with URI_MATCHER and then builds a QueryBuilder.
 * buildQuery serves reads, where the nested user/<id>/device and device/<id>/user URIs join
 * user_device with the other table. buildQueryForUri serves updates and deletes, where those same
 * URIs touch only user_device. Writes notify observers of the URI they used, and query registers
 * that URI on the returned cursor so the cursor learns of later changes.
 */
package com.jaltatia.wearablecamera.db;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.text.TextUtils;

import com.jaltatia.wearablecamera.network.Logger;

import java.util.Arrays;

public class WearableCameraProvider extends ContentProvider {
    private static final String TAG = WearableCameraProvider.class.getSimpleName();

    /**
     * Codes in the 100s are user URIs and codes in the 200s are device URIs. Each has one pattern
     * in buildUriMatcher and one case in buildQuery, buildQueryForUri and getType.
     */
    private static final int USERS = 100;
    private static final int USERS_ID = 101;
    private static final int USER_DEVICES = 102;

    private static final int DEVICES = 200;
    private static final int DEVICES_ID = 201;
    private static final int DEVICE_USERS = 202;

    private static final UriMatcher URI_MATCHER = buildUriMatcher();
    private SQLiteOpenHelper dbHelper;

    private static UriMatcher buildUriMatcher() {
        final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
        final String authority = CardvContract.CONTENT_URI.getAuthority();

        matcher.addURI(authority, "user", USERS);
        // * matches exactly one path segment of any text, so user/42 is USERS_ID and
        // user/42/device is USER_DEVICES.
        matcher.addURI(authority, "user/*", USERS_ID);
        matcher.addURI(authority, "user/*/device", USER_DEVICES);

        matcher.addURI(authority, "device", DEVICES);
        matcher.addURI(authority, "device/*", DEVICES_ID);
        matcher.addURI(authority, "device/*/user", DEVICE_USERS);

        return matcher;
    }

    // Builder for reads: the nested URIs join user_device with the other table.
    private QueryBuilder buildQuery(Uri uri, int match) {
        final QueryBuilder builder = new QueryBuilder();
        switch (match) {
            case USERS: {
                return builder.table(CardvContract.TABLES[0]);
            }
            case USERS_ID: {
                final String userId = CardvContract.UserTable.getUserId(uri);
                return builder.table(CardvContract.TABLES[0]).where(CardvContract.UserTable.USER_ID + "=?", new String[]{userId});
            }
            case USER_DEVICES: {
                final String userId = CardvContract.UserTable.getUserId(uri);
                // LEFT OUTER JOIN keeps a link row even when its device row is missing, and the
                // device columns are then null. _id and device_id appear in both tables, so they
                // are mapped to the device side.
                return builder.table("user_device LEFT OUTER JOIN device ON user_device.device_id=device.device_id")
                        .mapColumn(CardvContract.DeviceTable._ID, "device")
                        .mapColumn(CardvContract.DeviceTable.DEVICE_ID, "device")
                        .where("user_device.user_id=?", new String[]{userId});
            }
            case DEVICES: {
                return builder.table(CardvContract.TABLES[1]);
            }
            case DEVICES_ID: {
                final String deviceId = CardvContract.DeviceTable.getDeviceId(uri);
                return builder.table(CardvContract.TABLES[1]).where(CardvContract.DeviceTable.DEVICE_ID + "=?", new String[]{deviceId});
            }
            case DEVICE_USERS: {
                final String deviceId = CardvContract.DeviceTable.getDeviceId(uri);
                // Mirrors USER_DEVICES: it lists the users linked to one device, with _id and
                // user_id mapped to the user table.
                return builder.table("user_device LEFT OUTER JOIN user ON user_device.user_id=user.user_id")
                        .mapColumn(CardvContract.UserTable._ID, "user")
                        .mapColumn(CardvContract.UserTable.USER_ID, "user")
                        .where("user_device.device_id=?", new String[]{deviceId});
            }
            default: {
                throw new UnsupportedOperationException("Unknown uri: " + uri);
            }
        }
    }

    // Builder for writes: the nested URIs act on the user_device table only.
    private QueryBuilder buildQueryForUri(Uri uri) {
        final QueryBuilder builder = new QueryBuilder();
        final int match = URI_MATCHER.match(uri);
        switch (match) {
            case USERS: {
                return builder.table(CardvContract.TABLES[0]);
            }
            case USERS_ID: {
                final String userId = CardvContract.UserTable.getUserId(uri);
                return builder.table(CardvContract.TABLES[0]).where(CardvContract.UserTable.USER_ID + "=?", new String[]{userId});
            }
            case USER_DEVICES: {
                final String userId = CardvContract.UserTable.getUserId(uri);
                // Deleting or updating through a user's device URI changes only the link rows,
                // never the device rows themselves.
                return builder.table("user_device").where("user_id=?", new String[]{userId});
            }
            case DEVICES: {
                return builder.table(CardvContract.TABLES[1]);
            }
            case DEVICES_ID: {
                final String deviceId = CardvContract.DeviceTable.getDeviceId(uri);
                return builder.table(CardvContract.TABLES[1]).where(CardvContract.DeviceTable.DEVICE_ID + "=?", new String[]{deviceId});
            }
            case DEVICE_USERS: {
                final String deviceId = CardvContract.DeviceTable.getDeviceId(uri);
                return builder.table("user_device").where("device_id=?", new String[]{deviceId});
            }
            default: {
                throw new UnsupportedOperationException("Unknown uri for " + match + ": " + uri);
            }
        }
    }

    /**
     * Skipped when no context is attached. Otherwise observers registered on this URI, such as
     * cursors returned by query, are told that the data changed.
     */
    void notifyChange2(Uri uri) {
        Context context = getContext();
        if (context != null) {
            context.getContentResolver().notifyChange(uri, null);
        }
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        final SQLiteDatabase db = dbHelper.getWritableDatabase();
        final QueryBuilder builder = buildQueryForUri(uri);
        // The caller's selection and arguments are added through where after the URI's own filter.
        // Deleting a device or user row fires the schema trigger that also removes its user_device
        // links.
        int retVal = builder.where(selection, selectionArgs).delete(db);
        notifyChange2(uri);
        return retVal;
    }

    @Override
    public String getType(Uri uri) {
        // The MIME type follows the rows returned: a user's device URI yields device rows and a
        // device's user URI yields user rows.
        final int match = URI_MATCHER.match(uri);
        switch (match) {
            case USERS: {
                return "vnd.android.cursor.dir/user";
            }
            case USERS_ID: {
                return "vnd.android.cursor.item/user";
            }
            case USER_DEVICES: {
                return "vnd.android.cursor.dir/device";
            }
            case DEVICES: {
                return "vnd.android.cursor.dir/device";
            }
            case DEVICES_ID: {
                return "vnd.android.cursor.item/device";
            }
            case DEVICE_USERS: {
                return "vnd.android.cursor.dir/user";
            }
            default: {
                throw new UnsupportedOperationException("Unknown uri: " + uri);
            }
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Logger.debug(TAG, "insert(uri=" + uri + ", values=" + values.toString());
        final SQLiteDatabase db = dbHelper.getWritableDatabase();
        // Only the three collection URIs accept inserts, and item URIs such as device/abc throw. A
        // duplicate in a unique column replaces the old row instead of making insertOrThrow fail.
        final int match = URI_MATCHER.match(uri);
        switch (match) {
            case USERS: {
                db.insertOrThrow(CardvContract.TABLES[0], null, values);
                notifyChange2(uri);
                // The returned URI is built from the user_id in values, not from the new row id.
                return CardvContract.UserTable.buildUserUri(values.getAsString("user_id"));
            }
            case USER_DEVICES: {
                // The user id in the URI is not used here, so values must carry both user_id and
                // device_id. The returned URI names the linked device.
                db.insertOrThrow("user_device", null, values);
                notifyChange2(uri);
                return CardvContract.DeviceTable.buildDeviceUri(values.getAsString("device_id"));
            }
            case DEVICES: {
                db.insertOrThrow(CardvContract.TABLES[1], null, values);
                notifyChange2(uri);
                return CardvContract.DeviceTable.buildDeviceUri(values.getAsString("device_id"));
            }
            default: {
                throw new UnsupportedOperationException("Unknown insert uri: " + uri);
            }
        }
    }

    @Override
    public boolean onCreate() {
        // Only the helper is built here; SQLiteOpenHelper opens or creates the database file on
        // the first getReadableDatabase or getWritableDatabase call.
        dbHelper = new DatabaseHelper(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        final SQLiteDatabase db = dbHelper.getReadableDatabase();
        final int match = URI_MATCHER.match(uri);
        Logger.debug(TAG, "uri=" + uri + " match=" + match + " proj=" + Arrays.toString(projection) + " selection=" + selection
                + " args=" + Arrays.toString(selectionArgs) + ")");

        final QueryBuilder builder = buildQuery(uri, match);
        // Any non-empty distinct query parameter, for example device?distinct=1, makes the query
        // return distinct rows.
        final boolean distinct = !TextUtils.isEmpty(uri.getQueryParameter("distinct"));
        final Cursor cursor = builder.where(selection, selectionArgs).query(db, distinct, projection, sortOrder, null);

        Context context = getContext();
        if (context != null) {
            ContentResolver contentResolver = context.getContentResolver();
            // Registers the request URI so this cursor is notified when insert, update or delete
            // later report a change on it.
            cursor.setNotificationUri(contentResolver, uri);
        }
        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        Logger.debug(TAG, "update(uri=" + uri + ", values=" + values.toString());
        final SQLiteDatabase db = dbHelper.getWritableDatabase();
        final QueryBuilder builder = buildQueryForUri(uri);
        // Uses the same URI-to-table rules as delete, so an update through user/<id>/device
        // changes only user_device rows.
        int retVal = builder.where(selection, selectionArgs).update(db, values);
        notifyChange2(uri);
        return retVal;
    }
}
