/*
 * Wraps android.util.Log in static methods so callers can pass any object as the message. Each
 * level has one short-named method (d, i, w, e) that calls Log. The longer-named aliases only
 * forward to these, so changing a level's output means changing its short method. Messages go
 * through String.valueOf, so a null message is logged as the text "null" instead of failing.
 */
package com.jaltatia.wearablecamera.network;

import android.util.Log;

/**
 * The app's log: every level under the names its callers use, written to the Android log.
 */
public final class Logger {

    /**
     * Private so the class is only used through its static methods.
     */
    private Logger() {
    }

    public static void verbose(String tag, Object msg) {
        Log.v(tag, String.valueOf(msg));
    }

    public static void d(String tag, Object msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void d(String tag, Object msg, Throwable t) {
        Log.d(tag, String.valueOf(msg), t);
    }

    public static void debug(String tag, Object msg) {
        d(tag, msg);
    }

    public static void debug(String tag, Object msg, Throwable t) {
        d(tag, msg, t);
    }

    /**
     * Logs at debug level, the same as d.
     */
    public static void log(String tag, Object msg) {
        d(tag, msg);
    }

    public static void i(String tag, Object msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public static void i(String tag, Object msg, Throwable t) {
        Log.i(tag, String.valueOf(msg), t);
    }

    public static void info(String tag, Object msg) {
        i(tag, msg);
    }

    public static void w(String tag, Object msg) {
        Log.w(tag, String.valueOf(msg));
    }

    public static void w(String tag, Object msg, Throwable t) {
        Log.w(tag, String.valueOf(msg), t);
    }

    public static void warn(String tag, Object msg) {
        w(tag, msg);
    }

    public static void warn(String tag, Object msg, Throwable t) {
        w(tag, msg, t);
    }

    public static void warning(String tag, Object msg) {
        w(tag, msg);
    }

    /**
     * Always uses the tag "Logger", so the caller's own tag is lost.
     */
    public static void logWarning(Object msg) {
        w("Logger", msg);
    }

    public static void e(String tag, Object msg) {
        Log.e(tag, String.valueOf(msg));
    }

    public static void e(String tag, Object msg, Throwable t) {
        Log.e(tag, String.valueOf(msg), t);
    }

    public static void error(String tag, Object msg) {
        e(tag, msg);
    }

    public static void error(String tag, Object msg, Throwable t) {
        e(tag, msg, t);
    }

    /**
     * t must not be null. A throwable with no message is logged as "null", followed by its stack
     * trace.
     */
    public static void logError(Throwable t) {
        e("Logger", t.getMessage(), t);
    }

    /**
     * Does not throw. A false condition logs a warning with a fresh IllegalStateException, whose
     * stack trace shows where check was called.
     */
    public static void check(boolean condition) {
        if (!condition) {
            w("Logger", "check failed", new IllegalStateException());
        }
    }
}
