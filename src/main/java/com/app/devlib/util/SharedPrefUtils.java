/*
 * Stores and reads string values in one private SharedPreferences file that all callers share.
 */
package com.app.devlib.util;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPrefUtils {
    private static final String NAME = "devlib";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public static void saveData(Context context, String key, String value) {
        // apply writes to disk in the background, but a getData right after it already sees the
        // new value.
        prefs(context).edit().putString(key, value).apply();
    }

    public static String getData(Context context, String key) {
        // Returns null when the key was never saved, as for the token before any successful login.
        return prefs(context).getString(key, null);
    }
}
