/*
 * Records uncaught exceptions before the process dies. install() replaces the default
 * uncaught-exception handler with a CrashHandler that remembers the previous one. On a crash it
 * logs the exception, appends a timestamped stack trace to crash.log under the app's files
 * directory, then hands the exception on to the previous handler, when there was one.
 */
package com.jaltatia.wearablecamera.crash;

import android.content.Context;

import com.jaltatia.wearablecamera.network.Logger;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * Writes an uncaught exception to crash.log in the app's files folder and to the log, then hands
 * it to the handler that was there before (which ends the process as usual).
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

    private static final String TAG = CrashHandler.class.getSimpleName();

    private final File logFile;
    private final Thread.UncaughtExceptionHandler previous;

    private CrashHandler(Context context, Thread.UncaughtExceptionHandler previous) {
        this.logFile = new File(context.getFilesDir(), "crash.log");
        this.previous = previous;
    }

    public static void install(Context context) {
        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        // Skipping an existing CrashHandler keeps repeated install() calls from chaining the
        // handler to itself, which would write every crash twice.
        if (!(current instanceof CrashHandler)) {
            Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(context, current));
        }
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        Logger.e(TAG, "Uncaught exception in " + thread.getName(), ex);
        PrintWriter out = null;
        try {
            // Opened in append mode, so earlier crashes stay in the file. Each entry is the epoch
            // milliseconds and the thread name, then the stack trace.
            out = new PrintWriter(new FileWriter(logFile, true));
            out.println(System.currentTimeMillis() + " " + thread.getName());
            ex.printStackTrace(out);
        } catch (IOException e) {
            Logger.e(TAG, "Cannot write " + logFile, e);
        } finally {
            if (out != null) {
                out.close();
            }
        }
        // With no previous handler, nothing further happens in this method.
        if (previous != null) {
            previous.uncaughtException(thread, ex);
        }
    }
}
