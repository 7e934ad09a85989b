package com.melvolin.esiatalk.data;

import android.util.Log;

/**
 * Writes to the Android log. A tag that is not a String stands for its class's simple name.
 */
public class LogManager {

    private static String tag(Object object) {
        if (object instanceof String) {
            return (String) object;
        }
        return object == null ? "null" : object.getClass().getSimpleName();
    }

    public static void d(Object object, String message) {
        Log.d(tag(object), String.valueOf(message));
    }

    public static void i(Object object, String message) {
        Log.i(tag(object), String.valueOf(message));
    }

    public static void e(Object object, String message) {
        Log.e(tag(object), String.valueOf(message));
    }

    public static void exception(Object object, Exception exception) {
        Log.e(tag(object), String.valueOf(exception.getMessage()), exception);
    }
}
