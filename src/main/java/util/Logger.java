/*
 * Static wrappers over android.util.Log: log writes under the fixed tag, info and warn prefix the
 * message with the calling thread's name through format, and print passes text through unchanged.
 */
package util;

import android.util.Log;

/**
 * The SDK's log.
 */
public final class Logger {
    private static final String TAG = "ggsdk";

    private Logger() {
    }

    public static String format(String msg) {
        return "[" + Thread.currentThread().getName() + "] " + msg;
    }

    public static void print(String tag, String msg) {
        Log.i(tag, msg);
    }

    /**
     * A Throwable is logged at warning level with its stack trace; anything else, null included,
     * becomes text through String.valueOf and is logged at info level.
     */
    public static void log(Object msg) {
        if (msg instanceof Throwable) {
            Log.w(TAG, (Throwable) msg);
        } else {
            Log.i(TAG, String.valueOf(msg));
        }
    }

    public static void info(String tag, String msg) {
        Log.i(tag, format(msg));
    }

    public static void info(String tag, String msg, Throwable e) {
        Log.i(tag, format(msg), e);
    }

    public static void warn(String tag, String msg) {
        Log.w(tag, format(msg));
    }
}
