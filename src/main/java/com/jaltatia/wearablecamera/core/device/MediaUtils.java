/*
 * Static helpers for media uris shaped as date-type-time. The token before the first dash holds
 * year, month and day digits, the token between the first two dashes names the media type, and the
 * third token starts with the hour. parseTypeFlag turns the type token into a single bit of an int
 * flag, which the flag tests check, and the uri-taking checks chain the two. The rest build
 * display text, cache file names and path pieces from a MediaInfo or a path.
 */
package com.jaltatia.wearablecamera.core.device;

import android.content.Context;

import com.jaltatia.cardv.R;
import com.jaltatia.wearablecamera.core.download.DownloadPath;

import java.util.Locale;

public class MediaUtils {
    /**
     * Character offsets inside the date token: year spans 0 to 4, month 4 to 6 and day 6 to 8. The
     * hour takes the first two characters of the third token.
     */
    private static final int UI_DATE_YEAR_INDEX = 0;
    private static final int UI_DATE_MONTH_INDEX = 4;
    private static final int UI_DATE_DAY_INDEX = 6;
    private static final int UI_TIME_HOUR_INDEX = 0;

    /**
     * Exact length a base name must have, together with a -burst- token, for isBurst to accept it.
     */
    private static final int FULL_FILENAME_LENGTH = 23;

    /**
     * Selects the suffix that buildFileName writes after the media path.
     */
    private static final int SCREEN_TYPE_THUMB = 0x01;
    private static final int SCREEN_TYPE_SCREEN = 0x02;

    // media type flags parsed from the uri
    private static final int FLAG_IS_PHOTO = 0x1000;
    private static final int FLAG_IS_VIDEO = 0x2000;
    private static final int FLAG_IS_BURST = 0x4000;
    private static final int FLAG_IS_TIMELAPSE = 0x8000;
    private static final int FLAG_IS_LOOP = 0x10000;
    private static final int FLAG_IS_EMERGENCY = 0x20000;

    static public String screenName(MediaInfo media) {
        return String.format("%s-%s", media.uri, "screen");
    }

    /**
     * Produces "<full path>-<suffix> <size>", so path a/b, SCREEN_TYPE_THUMB and size 10 give
     * "a/b-thumb 10". An unknown type leaves the suffix empty. When the path has no spaces,
     * getFirstToken on the result returns everything before the size.
     */
    static public String buildFileName(MediaInfo media, int type) {
        String str = "";
        switch (type) {
            case SCREEN_TYPE_THUMB:
                str = "thumb";
                break;
            case SCREEN_TYPE_SCREEN:
                str = "screen";
                break;
        }
        return String.format(Locale.US, "%s-%s %d", MediaUtils.getFullPath(media), str, media.size);
    }

    static public String formatDate(Context context, MediaInfo media) {
        if (media == null) return "";

        if (media.uri == null) return "";

        // Expects the first dash-separated token to hold at least eight characters; a shorter one
        // makes substring throw.
        String date = media.uri.split("-")[0];
        StringBuilder sb = new StringBuilder();
        String year = date.substring(UI_DATE_YEAR_INDEX, UI_DATE_MONTH_INDEX);
        String month = date.substring(UI_DATE_MONTH_INDEX, UI_DATE_DAY_INDEX);
        String day = date.substring(UI_DATE_DAY_INDEX, UI_DATE_DAY_INDEX + 2);
        sb.append(year)
                .append(context.getResources().getString(R.string.date_year))
                .append(month)
                .append(context.getResources().getString(R.string.date_month)).append(day)
                .append(context.getResources().getString(R.string.date_day));

        return sb.toString();
    }

    static public boolean isBurstFlag(int itemType) {
        return (itemType & FLAG_IS_BURST) != 0;
    }

    /**
     * With baseName set, directories are stripped first, so the length check applies to the bare
     * name only.
     */
    static public boolean isBurst(String fullName, boolean baseName) {
        if (baseName) {
            fullName = getFileName(fullName);
        }
        return fullName.contains("-burst-") && fullName.length() == FULL_FILENAME_LENGTH;
    }

    static public boolean isImageFlag(int flag) {
        return (flag & FLAG_IS_PHOTO) != 0;
    }

    static public boolean isThumb(String uri) {
        return uri.contains("thumb");
    }

    static public class InvalidUriException extends Exception {
        public InvalidUriException(String message) {
            super(message);
        }
    }

    /**
     * begin and i are the first and second dashes, and the substring keeps both. For "A-loop-B",
     * begin is 1, i is 6 and item is "-loop-". Fewer than two dashes throw. An unrecognised type
     * token returns 0 instead, so every flag test is then false.
     */
    static public int parseTypeFlag(String name) throws InvalidUriException {
        int flag = 0;
        int begin = name.indexOf('-', 0);
        int i = name.indexOf('-', begin + 1);
        if (i < 0 || begin < 0) {
            throw new InvalidUriException("Invalid uri:" + name);
        }
        String item = name.substring(begin, i + 1);
        if (item.equals("-image-")) {
            flag = FLAG_IS_PHOTO;
        } else if (item.equals("-burst-")) {
            flag = FLAG_IS_BURST;
        } else if (item.equals("-elapsed-")) {
            flag = FLAG_IS_TIMELAPSE;
        } else if (item.equals("-video-")) {
            flag = FLAG_IS_VIDEO;
        } else if (item.equals("-loop-")) {
            flag = FLAG_IS_LOOP;
        } else if (item.equals("-emergency-")) {
            flag = FLAG_IS_EMERGENCY;
        }
        return flag;
    }

    static public boolean isVideoOrLoop(String uri) throws InvalidUriException {
        return isVideoOrLoopFlag(parseTypeFlag(uri));
    }

    public static boolean isElapsedFlag(int flag) {
        return (flag & FLAG_IS_TIMELAPSE) != 0;
    }

    /**
     * Each parsed type sets one bit, so this check accepts two of the types.
     */
    public static boolean isVideoOrLoopFlag(int flag) {
        return (flag & FLAG_IS_VIDEO) != 0 || (flag & FLAG_IS_LOOP) != 0;
    }

    public static boolean isVideoLoopOrEmergency(int flag) {
        return (flag & FLAG_IS_VIDEO) != 0 || (flag & FLAG_IS_LOOP) != 0
                || (flag & FLAG_IS_EMERGENCY) != 0 ;
    }

    public static boolean isEmergencyFlag(int flag) {
        return (flag & FLAG_IS_EMERGENCY) != 0;
    }

    public static boolean isEmergency(String uri) throws InvalidUriException {
        return isEmergencyFlag(parseTypeFlag(uri));
    }

    public static boolean isElapsed(String uri) throws InvalidUriException {
        return isElapsedFlag(parseTypeFlag(uri));
    }

    /**
     * Joins the date token with the first two characters of the third token, giving a per-hour key
     * that MediaCache compares to keep whole hours together when paging. Needs at least three
     * dash-separated tokens.
     */
    public static String getDateHourKey(String str) {
        return str.split("-")[0] + str.split("-")[2].substring(0,2);
    }

    /**
     * Prefixes the collection only when it has a value and the uri has no slash, so a uri that
     * already carries a directory comes back unchanged.
     */
    public static String getFullPath(MediaInfo media) {
        if (media.collection.hasValue() && !media.uri.contains("/"))
        return media.collection.toString() + "/" + media.uri;
        else return media.uri;
    }

    public static String getFirstToken(String str) {
        return str.split(" ")[0];
    }

    /**
     * For "a/b/c.jpg" the last slash is at 3 and the parent is "a/b"; a path with no slash yields
     * an empty DownloadPath.
     */
    public static DownloadPath getParentDir(String filePath) {
        int firstIndexOfLastSlash = filePath.lastIndexOf("/");
        String parentDirPath = (firstIndexOfLastSlash != -1) ? filePath.substring(0, firstIndexOfLastSlash) : "";

        return new DownloadPath(parentDirPath);
    }

    /**
     * String.split drops trailing empty strings, so "a/b/" yields "b" rather than an empty name.
     */
    public static String getFileName(String path) {
        String[] items = path.split("/");
        return items[items.length - 1];
    }

    /**
     * Builds the same date text as formatDate, then appends the two-digit hour from the third
     * token with the localized hour suffix.
     */
    public static String formatDateTime(Context context, MediaInfo media) {
        if (media == null) return "";

        if (media.uri == null) return "";

        StringBuilder sb = new StringBuilder();
        String date = media.uri.split("-")[0];
        String year = date.substring(UI_DATE_YEAR_INDEX, UI_DATE_MONTH_INDEX);
        String month = date.substring(UI_DATE_MONTH_INDEX, UI_DATE_DAY_INDEX);
        String day = date.substring(UI_DATE_DAY_INDEX, UI_DATE_DAY_INDEX + 2);
        sb.append(year)
                .append(context.getResources().getString(R.string.date_year))
                .append(month)
                .append(context.getResources().getString(R.string.date_month)).append(day)
                .append(context.getResources().getString(R.string.date_day));

        String time = media.uri.split("-")[2];
        String hour = time.substring(UI_TIME_HOUR_INDEX, UI_TIME_HOUR_INDEX + "HH".length());
        sb.append(" ").append(hour).append(context.getResources().getString(R.string.date_hour));

        return sb.toString();
    }
}
