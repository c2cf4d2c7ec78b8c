/*
 * Writes at info level through android.util.Log, passing the tag and message through unchanged.
 */
package com.velvatra.core.util;

import android.util.Log;

/**
 * Log of the calls made into the SDK's public API.
 */
public class ApiLog {

    public static void log(String tag, String msg) {
        Log.i(tag, msg);
    }
}
