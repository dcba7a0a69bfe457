/*
 * Every call goes through format. When String.format rejects the pattern, format falls back to the
 * raw pattern plus the argument list, so a bad pattern never makes a log call throw.
 */
package com.weltania.android.utils;

import android.util.Log;

import java.util.Arrays;

/**
 * Logs under one tag. The text is formatted only when arguments are given, so a URL or server
 * message passed alone is logged as is.
 */
public class BRLogger {

    private static final String TAG = "WeltaNia";

    public static void d(String fmt, Object... args) {
        Log.d(TAG, format(fmt, args));
    }

    public static void w(Throwable t) {
        Log.w(TAG, t);
    }

    public static void w(Throwable t, String fmt, Object... args) {
        Log.w(TAG, format(fmt, args), t);
    }

    public static void e(Throwable t) {
        Log.e(TAG, String.valueOf(t), t);
    }

    public static void e(Throwable t, String fmt, Object... args) {
        Log.e(TAG, format(fmt, args), t);
    }

    private static String format(String fmt, Object... args) {
        if (args.length == 0) {
            // A null message with no arguments is logged as the text "null".
            return String.valueOf(fmt);
        }
        try {
            return String.format(fmt, args);
        } catch (Exception e) {
            // For example, "%d" with "x" throws IllegalFormatConversionException and is logged as
            // "%d [x]".
            return fmt + " " + Arrays.toString(args);
        }
    }
}
