/*
 * Lazily created single wrapper over a private SharedPreferences file built on the application
 * context.
 */
package com.galbenex.naturewallpapers.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's settings; here the local count of downloads.
 */
public class PrefHelper {
    public static final String PREFS_NAME = "nature_wallpapers";
    public static final String DOWNLOAD_COUNT = "download_count";

    /**
     * Keeps the preferences of the first context; tests clear it so that a new one is built.
     */
    private static PrefHelper instance;
    private final SharedPreferences preferences;

    private PrefHelper(Context context) {
        preferences = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static synchronized PrefHelper getInstance(Context context) {
        if (instance == null) {
            instance = new PrefHelper(context);
        }
        return instance;
    }

    public void incrementDownloadCount() {
        // A missing key reads as 0, so the first download stores 1. apply writes in the
        // background.
        preferences.edit().putInt(DOWNLOAD_COUNT, preferences.getInt(DOWNLOAD_COUNT, 0) + 1).apply();
    }
}
