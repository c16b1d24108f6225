/*
 * Typed getters and setters over the app's default SharedPreferences, looked up from the
 * application context on every call.
 */
package com.brinedor.instapage.common;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.brinedor.instapage.InstaPageApplication;

public class SharedPreferencesUitl {

    private static SharedPreferences getPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(InstaPageApplication.getContext());
    }

    public static String getUserDefaultString(String key, String defaultValue) {
        return getPreferences().getString(key, defaultValue);
    }

    public static void setUserDefaultString(String key, String value) {
        // apply() updates the in-memory values at once and writes to disk in the background, so a
        // value can be read back right away.
        getPreferences().edit().putString(key, value).apply();
    }

    public static int getUserDefaultInteger(String key, int defaultValue) {
        // Reading a key stored with another type throws ClassCastException; the default is
        // returned only for a missing key.
        return getPreferences().getInt(key, defaultValue);
    }

    public static void setUserDefaultInteger(String key, int value) {
        getPreferences().edit().putInt(key, value).apply();
    }

    public static boolean getUserDefaultBool(String key, boolean defaultValue) {
        return getPreferences().getBoolean(key, defaultValue);
    }

    public static void setUserDefaultBool(String key, boolean value) {
        getPreferences().edit().putBoolean(key, value).apply();
    }
}
