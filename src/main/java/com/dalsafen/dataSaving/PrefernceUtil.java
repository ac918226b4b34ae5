/*
 * Static getters and setters over one private SharedPreferences file, reached through the
 * UILApplication singleton, so they work only once that application object exists. Writes use
 * apply, which updates the in-memory values at once and saves them to disk in the background.
 */
package com.dalsafen.dataSaving;

import android.content.Context;
import android.content.SharedPreferences;

import com.dalsafen.androidantimalware.UILApplication;

/**
 * The app's settings, kept in its SharedPreferences.
 */
public class PrefernceUtil {

    private static final String PREFS_NAME = "AntiMalwarePrefs";
    private static final String DATE_TIME = "dateTime";
    private static final String INSTALLED_DB_VERSION = "installedDBVersion";
    private static final String SAFE_BROWSE = "safeBrowse";

    private static SharedPreferences getPreferences() {
        return UILApplication.getInstance().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static void setDateTime(String dateTime) {
        getPreferences().edit().putString(DATE_TIME, dateTime).apply();
    }

    public static String getDateTime() {
        // Empty until a date is stored; DateUtils.dateDifferenceInDays turns that into 0 days.
        return getPreferences().getString(DATE_TIME, "");
    }

    public static void setInstalledDBVersion(int version) {
        getPreferences().edit().putInt(INSTALLED_DB_VERSION, version).apply();
    }

    public static int getInstalledDBVersion() {
        // -1 means that no database version has been recorded yet.
        return getPreferences().getInt(INSTALLED_DB_VERSION, -1);
    }

    public static boolean isSafeBrowseEnable() {
        // Safe browsing stays off until it is enabled.
        return getPreferences().getBoolean(SAFE_BROWSE, false);
    }

    public static void safeBrowseEnable(boolean enable) {
        getPreferences().edit().putBoolean(SAFE_BROWSE, enable).apply();
    }
}
