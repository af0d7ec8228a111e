/*
 * Runs on a separate thread to make sure a user row exists and to install a UserContext in the
 * application. On first use it clears the first_time_use preference, inserts the default user and
 * reads back the returned uri; on later runs it reads the first row of the whole user table. If no
 * row is found it sets the flag back to true and recurses, so the next pass inserts again. A found
 * user is wrapped in a UserContext, stored on the application and posted as a sticky event, so
 * subscribers that register later still receive it.
 */
package com.jaltatia.wearablecamera.ui.onboard;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.jaltatia.wearablecamera.app.UserContext;
import com.jaltatia.wearablecamera.app.UserInfo;
import com.jaltatia.wearablecamera.app.WearableCameraApplication;
import com.jaltatia.wearablecamera.db.CardvContract;
import com.jaltatia.wearablecamera.network.Logger;

public class DataBootstrapThread extends Thread {
    private static final String TAG = DataBootstrapThread.class.getSimpleName();

    /**
     * Only type 0 is posted here, and it carries the new UserContext as its payload.
     */
    public static class DataBootstrapEvent {
        public int type;
        public Object payload;

        public DataBootstrapEvent() {
        }

        public DataBootstrapEvent(int type, Object payload) {
            this.type = type;
            this.payload = payload;
        }

        @Override
        public String toString() {
            return "DataBootstrapEvent [type=" + type + ", payload=" + payload + "]";
        }
    }

    /**
     * Returns the provider's uri for the new row, or null when the insert fails. The updated
     * column holds the insertion time in milliseconds.
     */
    private Uri insertUser(String userId, String userName) {
        Uri uri = null;
        ContentResolver cr = WearableCameraApplication.getInstance().getContentResolver();

        ContentValues values = new ContentValues();
        values.put("user_id", userId);
        values.put("user_name", userName);
        values.put("updated", System.currentTimeMillis());
        uri = cr.insert(CardvContract.UserTable.CONTENT_URI, values);

        return uri;
    }

    /**
     * A null userInfo is logged and yields null, without touching the application or the event
     * bus.
     */
    private UserContext activateUser(UserInfo userInfo) {
        UserContext userContext = null;
        if (userInfo == null) {
            Logger.error(TAG, "UserInfo is null");
        } else {
            userContext = new UserContext(userInfo);
            WearableCameraApplication.getInstance().setUserContext(userContext);

            de.greenrobot.event.EventBus.getDefault().postSticky(
                    new DataBootstrapEvent(0, userContext));
        }

        return userContext;
    }

    /**
     * A null uri selects the whole user table, so only its first row is used. An empty cursor
     * yields null. The cursor is closed in finally even if a column read throws.
     */
    private UserInfo queryUser(Uri uri) {
        UserInfo userInfo = null;

        Uri userInfoUri;
        if (uri == null) {
            userInfoUri = CardvContract.UserTable.CONTENT_URI;
        } else {
            // insert中返回的uri
            userInfoUri = uri;
        }

        ContentResolver cr = WearableCameraApplication.getInstance().getContentResolver();
        Cursor cursor = cr.query(userInfoUri, null, null, null, null);

        try {
            if (cursor.moveToFirst()) {
                String userId = cursor.getString(cursor.getColumnIndex("user_id"));
                String userName = cursor.getString(cursor.getColumnIndex("user_name"));
                long updated = cursor.getLong(cursor.getColumnIndex("updated"));

                userInfo = new UserInfo(userId, userName, updated);
            }
        } finally {
            cursor.close();
        }

        return userInfo;
    }

    /**
     * Skips the bootstrap when a user context is already set. OnboardActivity cleanUp nulls it,
     * which allows the bootstrap to run again.
     */
    public static void startIfNeeded() {
        if (WearableCameraApplication.getInstance().getUserContext() == null) {
            new DataBootstrapThread().start();
        }
    }

    public DataBootstrapThread() {
        // The thread is named after the class to make it easy to spot in logs.
        super(TAG);
    }

    private void performDataBootstrap() {
        Logger.debug(TAG, "performDataBootstrap");
        prepareUserContext();
    }

    private UserContext prepareUserContext() {
        Logger.debug(TAG, "prepareUserContext");

        UserContext userContext = null;

        SharedPreferences sPref = PreferenceManager.getDefaultSharedPreferences(WearableCameraApplication.getInstance());
        Uri uri = null;
        // The flag defaults to true, so a fresh install takes the insert path.
        if (sPref.getBoolean("first_time_use", true)) {
            sPref.edit().putBoolean("first_time_use", false).apply();

            uri = insertUser("user1", "root");
            // A failed insert ends the bootstrap with no retry, and the application keeps no user
            // context.
            if (uri == null) {
                Logger.error(TAG, "Failed to insert user");
                return userContext;
            }
        }

        UserInfo userInfo = queryUser(uri);
        if (userInfo == null) {
            Logger.warn(TAG, "No user in the database. Try to insert default user");

            // Reset "first_time_use" so the retry inserts the default user again instead of only querying.
            sPref.edit().putBoolean("first_time_use", true).commit();

            // Each pass inserts and queries again until a user row is found or an insert fails.
            userContext = prepareUserContext();
        } else {
            userContext = activateUser(userInfo);
        }

        return userContext;
    }

    @Override
    public void run() {
        Logger.debug(TAG, "run");
        performDataBootstrap();
    }
}
