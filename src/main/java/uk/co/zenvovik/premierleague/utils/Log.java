/*
 * Static wrappers, one per log level plus an error overload taking a Throwable, so the rest of the
 * app logs with a tag and message through one class.
 */
package uk.co.zenvovik.premierleague.utils;

/**
 * The app's logging entry point; every call goes straight to android.util.Log.
 */
public class Log {

    public static void i(String tag, String msg) {
        android.util.Log.i(tag, msg);
    }

    public static void d(String tag, String msg) {
        android.util.Log.d(tag, msg);
    }

    public static void w(String tag, String msg) {
        android.util.Log.w(tag, msg);
    }

    public static void e(String tag, String msg) {
        android.util.Log.e(tag, msg);
    }

    /**
     * The throwable is passed on, so its stack trace goes into the error entry.
     */
    public static void e(String tag, String msg, Throwable tr) {
        android.util.Log.e(tag, msg, tr);
    }
}
