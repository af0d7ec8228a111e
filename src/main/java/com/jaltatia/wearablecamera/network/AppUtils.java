/*
 * Stateless static helpers shared across the app, grouped by topic: screen orientation and sizes,
 * network state, the package's version, storage paths, Wi-Fi name and password checks, Base64 and
 * hex encodings with a file's MD5, and date, duration and size formatting. The path helpers create
 * their folders on demand and fall back to internal storage when external app storage is
 * unavailable. The validators return small negative codes, and the order of their checks decides
 * which code comes back when a text breaks several rules.
 */
package com.jaltatia.wearablecamera.network;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.IBinder;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.inputmethod.InputMethodManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * App-wide helpers: screen, network, version, file paths, text checks, encodings and formats.
 */
public class AppUtils {

    private static final String TAG = AppUtils.class.getSimpleName();

    private static final Charset UTF8 = Charset.forName("UTF-8");

    /** Allowed characters of an SSID or password (an SSID also takes CJK characters). */
    private static final String WIFI_CHARS = "0123456789ABCDEFabcdefGHIJKLMNOPQRSTUVWXYZghijklmnopqrstuvwxyz`~!@#$%^&*()-=_+[]{};:\\|/?.<> ";

    private static final int SSID_MAX_BYTES = 32;
    private static final int PWD_MIN_LENGTH = 8;
    private static final int PWD_MAX_LENGTH = 63;

    // ============================ Screen ============================

    public static int getOrientation(Context context) {
        return context.getResources().getConfiguration().orientation;
    }

    public static boolean isPortrait(Context context) {
        // Any orientation other than landscape, including an undefined one, counts as portrait.
        return getOrientation(context) != Configuration.ORIENTATION_LANDSCAPE;
    }

    /** Keeps the screen in the orientation it has now (for the length of an upgrade or a capture). */
    public static void adjustOrientation(Activity activity) {
        activity.setRequestedOrientation(isPortrait(activity)
                ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    }

    public static void setPortrait(Activity activity) {
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    public static int dipToPx(DisplayMetrics metrics, float dip) {
        // Adding 0.5 before the cast rounds positive sizes to the nearest pixel. For example, 3dp
        // at density 1.5 is 4.5, which becomes 5.
        return (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, metrics) + 0.5f);
    }

    public static int dipToPxApp(float dip) {
        return dipToPx(Resources.getSystem().getDisplayMetrics(), dip);
    }

    /** The size of a source scaled to fit inside a container, aspect kept: right = width, bottom = height. */
    public static Rect fitRect(int sourceWidth, int sourceHeight, int containerWidth, int containerHeight) {
        // The smaller of the two ratios keeps the whole source inside the container. A 1920x1080
        // source in a 1080x1920 container scales by 0.5625 to 1080x608, with 607.5 rounded up.
        float scale = Math.min((float) containerWidth / sourceWidth, (float) containerHeight / sourceHeight);
        return new Rect(0, 0, Math.round(sourceWidth * scale), Math.round(sourceHeight * scale));
    }

    public static void hideKeyboard(Context context, IBinder windowToken) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null && windowToken != null) {
            imm.hideSoftInputFromWindow(windowToken, 0);
        }
    }

    // ============================ Network ============================

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean isWifiConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        // True only when the active network is Wi-Fi. A connected Wi-Fi that is not the active
        // network reads as false.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    // ============================ Version ============================

    private static PackageInfo getPackageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            Logger.e(TAG, "package info", e);
            return null;
        }
    }

    public static int getVersionCode(Context context) {
        PackageInfo info = getPackageInfo(context);
        // When the package lookup fails, this returns 0, and getVersionName returns an empty
        // string.
        return info == null ? 0 : info.versionCode;
    }

    public static String getVersionName(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info == null ? "" : info.versionName;
    }

    // ============================ Paths ============================

    private static File getAppDir(Context context, String type) {
        // getExternalFilesDir returns null when shared storage is unavailable. Such paths then
        // resolve under the internal files directory.
        File dir = context.getExternalFilesDir(type);
        if (dir == null) {
            dir = new File(context.getFilesDir(), type == null ? "files" : type);
        }
        dir.mkdirs();
        return dir;
    }

    /** Folder of the media taken from the camera, with a trailing slash. */
    public static String getMediaDirPath(Context context) {
        return getAppDir(context, Environment.DIRECTORY_DCIM).getAbsolutePath() + "/";
    }

    /** The file a downloaded app update is kept in. */
    public static String getStoragePath(Context context) {
        return new File(getAppDir(context, Environment.DIRECTORY_DOWNLOADS), "app_update.apk").getAbsolutePath();
    }

    /** The file a firmware is kept in: the name its address ends with, in the firmware folder. */
    public static String getFirmwarePath(Context context, String url) {
        // The name is the text after the last slash, cut at any query. An address ending in
        // "/cam.bin?k=1" gives "cam.bin", and one ending in "/" falls back to "firmware.bin".
        String name = url.substring(url.lastIndexOf('/') + 1);
        int query = name.indexOf('?');
        if (query >= 0) {
            name = name.substring(0, query);
        }
        if (name.isEmpty()) {
            name = "firmware.bin";
        }
        return new File(getAppDir(context, "firmware"), name).getAbsolutePath();
    }

    public static String getTempPicturePath(Context context) {
        return new File(context.getCacheDir(), "snapshot.jpg").getAbsolutePath();
    }

    // ============================ Text checks ============================

    public static boolean containsChar(String chars, char c) {
        return chars.indexOf(c) >= 0;
    }

    /**
     * Checks an SSID: 0 valid, -1 empty, -2 blank, -4 a character not allowed, -5 longer than 32 bytes.
     */
    public static int validateText(String text) {
        if (text == null || text.length() == 0) {
            return -1;
        }
        if (text.trim().length() == 0) {
            return -2;
        }
        // The limit is counted in UTF-8 bytes, not characters. A CJK character takes 3 bytes, so
        // at most 10 fit. Because this check runs before the character check, an overlong text
        // with a disallowed character returns -5.
        if (text.getBytes(UTF8).length > SSID_MAX_BYTES) {
            return -5;
        }
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // A character passes if it is in WIFI_CHARS or in the CJK Unified Ideographs block.
            // Other scripts, including other CJK blocks, return -4.
            if (!containsChar(WIFI_CHARS, c) && Character.UnicodeBlock.of(c) != Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS) {
                return -4;
            }
        }
        return 0;
    }

    /**
     * Checks a Wi-Fi password: 0 valid, -1 empty, -2 blank, -3 shorter than 8, -4 a character not
     * allowed, -5 longer than 63. A partial text (being typed or pasted) skips the minimum length.
     */
    public static int validatePassword(String pwd, boolean partial) {
        if (pwd == null || pwd.length() == 0) {
            // An empty partial text is accepted, so a field being typed into shows no error yet.
            return partial ? 0 : -1;
        }
        if (pwd.trim().length() == 0) {
            return -2;
        }
        // This length is counted in characters; every allowed password character is a single UTF-8
        // byte.
        if (pwd.length() > PWD_MAX_LENGTH) {
            return -5;
        }
        for (int i = 0; i < pwd.length(); i++) {
            if (!containsChar(WIFI_CHARS, pwd.charAt(i))) {
                return -4;
            }
        }
        // The minimum length is checked last, so a short password with a disallowed character
        // returns -4 rather than -3.
        if (!partial && pwd.length() < PWD_MIN_LENGTH) {
            return -3;
        }
        return 0;
    }

    // ============================ Encodings ============================

    public static String base64Encode(String text) {
        if (text == null) {
            return "";
        }
        // NO_WRAP keeps the output on one line, with no line breaks inserted.
        return Base64.encodeToString(text.getBytes(UTF8), Base64.NO_WRAP);
    }

    public static String base64Decode(String text) {
        if (text == null) {
            return "";
        }
        try {
            return new String(Base64.decode(text, Base64.DEFAULT), UTF8);
        } catch (IllegalArgumentException e) {
            // Input that is not valid Base64 is returned unchanged rather than raising an error.
            return text;
        }
    }

    /** A 32-bit value the device sent as a signed int, read back as unsigned. */
    public static long toUnsignedLong(long value) {
        // Only the low 32 bits are kept for negative values, so -1 becomes 4294967295;
        // non-negative values pass through unchanged.
        return value < 0 ? value & 0xFFFFFFFFL : value;
    }

    public static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // Masking with 0xFF stops sign extension, so byte -1 prints as "ff" and not
            // "ffffffff".
            sb.append(String.format(Locale.US, "%02x", b & 0xFF));
        }
        return sb.toString();
    }

    public static boolean isHexMatch(String hex, byte[] digest) {
        // Trims the hex and ignores its case before comparing with the lower-case digest text.
        return hex != null && digest != null && hex.trim().equalsIgnoreCase(toHex(digest));
    }

    /** The MD5 of a file in lower-case hex, or null when it can't be read. */
    public static String computeMd5(File file) {
        InputStream in = null;
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            in = new FileInputStream(file);
            byte[] buffer = new byte[8192];
            int n;
            // Reads in 8 KB blocks until read() returns -1 at end of file. An unreadable file or a
            // missing algorithm yields null.
            while ((n = in.read(buffer)) > 0) {
                md.update(buffer, 0, n);
            }
            return toHex(md.digest());
        } catch (IOException | NoSuchAlgorithmException e) {
            Logger.e(TAG, "md5 of " + file, e);
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    // ============================ Formats ============================

    /** The phone's offset from GMT, such as "GMT+08:00". */
    public static String getGmtOffset() {
        // The offset includes daylight saving time in effect now. For example, -330 minutes
        // formats as "GMT-05:30".
        int minutes = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 60000;
        return String.format(Locale.US, "GMT%c%02d:%02d", minutes < 0 ? '-' : '+',
                Math.abs(minutes) / 60, Math.abs(minutes) % 60);
    }

    public static String formatDate(long timeMillis, String pattern) {
        // A new formatter per call means no formatter state is shared between threads. Locale.US
        // keeps the digits ASCII whatever the phone's language. The phone's default time zone
        // applies.
        return new SimpleDateFormat(pattern, Locale.US).format(new Date(timeMillis));
    }

    public static long parseTimeMillis(String text, String pattern) throws ParseException {
        return new SimpleDateFormat(pattern, Locale.US).parse(text).getTime();
    }

    public static String formatTimestamp(long timeMillis) {
        return formatDate(timeMillis, "yyyy-MM-dd HH:mm:ss");
    }

    /** A play time in milliseconds as m:ss, or h:mm:ss from one hour on. */
    public static String formatDuration(long millis) {
        long seconds = millis / 1000;
        if (seconds >= 3600) {
            // 3725000 ms is 3725 s and formats as "1:02:05". Below an hour, 65000 ms formats as
            // "01:05", with the minutes padded to two digits.
            return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
        }
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }

    /** A size in kilobytes as KB, MB or GB. */
    public static String formatSize(long kb) {
        // 1023 stays "1023KB", 1536 becomes "1.50MB", and 1048576 becomes "1.00GB".
        if (kb < 1024) {
            return kb + "KB";
        }
        if (kb < 1024 * 1024) {
            return String.format(Locale.US, "%.2fMB", kb / 1024f);
        }
        return String.format(Locale.US, "%.2fGB", kb / (1024f * 1024f));
    }

    public static void reverseList(List<?> list) {
        Collections.reverse(list);
    }

    public <T> T[] reverseArray(T[] array) {
        // Fills a reversed copy; the array passed in is left unchanged.
        T[] copy = array.clone();
        for (int i = 0; i < copy.length; i++) {
            copy[i] = array[array.length - 1 - i];
        }
        return copy;
    }
}
