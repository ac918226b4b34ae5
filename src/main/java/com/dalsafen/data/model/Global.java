/*
 * Static helpers shared across the app: debug logging under a fixed tag, a network check, the
 * download folder for database zips and removal of files that Serialized saved.
 */
package com.dalsafen.data.model;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.io.File;

public class Global {

    private static final String TAG = "AntiMalware";

    public enum DELETION_STATUS {
        SUCCESS, PERMISSION
    }

    public static void log(String message) {
        Log.d(TAG, message);
    }

    public static void log(String tag, String message) {
        Log.d(tag, message);
    }

    public static void DbLog(String message) {
        // Database messages use the tag with a DB suffix, which keeps them apart from the other
        // log lines.
        Log.d(TAG + "DB", message);
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // No active network gives null and counts as offline, and a network that exists but is
        // still connecting also counts as offline.
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * The folder the malware database zips are downloaded to.
     */
    public static String returnStorageRootPath(Context context) {
        File folder = new File(context.getFilesDir(), "download");
        // Created on each call so callers can write into it at once; an existing folder is left as
        // it is.
        folder.mkdirs();
        return folder.getAbsolutePath();
    }

    /**
     * Deletes what Serialized saved under that name.
     */
    public static void deleteSerializeFile(Context context, String fileName) {
        // Context.deleteFile works in the same private files folder that Serialized writes to
        // through openFileOutput, so the same name finds the same file.
        context.deleteFile(fileName);
    }
}
