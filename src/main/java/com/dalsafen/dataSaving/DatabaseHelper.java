/*
 * Owns the app's SQLite database of two single-column tables, white-listed app names and known
 * malicious urls, through SQLiteOpenHelper. Lookups and white-list removals bind their values as
 * parameters. attachDB merges a downloaded SQLite file: it attaches the file under the schema name
 * update_db, copies that file's malicious_links rows inside one transaction, detaches it and then
 * deletes the file whatever the outcome.
 */
package com.dalsafen.dataSaving;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.dalsafen.Utils.DB_UPDATE_TYPE;
import com.dalsafen.data.model.Global;

import java.io.File;

/**
 * The app's database: the white list and the malicious links. Downloaded updates are SQLite files
 * with the same links table.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    private static final String DB_NAME = "antimalware.db";
    private static final int DB_VERSION = 1;
    public static final String TABLE_WHITE_LIST = "white_list";
    public static final String TABLE_MALICIOUS_LINKS = "malicious_links";
    public static final String COLUMN_APP_NAME = "app_name";
    public static final String COLUMN_URL = "url";

    public DatabaseHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE_WHITE_LIST + " (" + COLUMN_APP_NAME + " TEXT)");
        db.execSQL("CREATE TABLE " + TABLE_MALICIOUS_LINKS + " (" + COLUMN_URL + " TEXT)");
    }

    /**
     * Left empty, so raising DB_VERSION without filling this in keeps the existing tables
     * unchanged.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public void updateWhiteList(String appName) {
        // Removes every row with that name, duplicates included; a name that is not listed changes
        // nothing.
        getWritableDatabase().delete(TABLE_WHITE_LIST, COLUMN_APP_NAME + " = ?", new String[]{appName});
    }

    public boolean getMaliciousLinkFound(String url) {
        Cursor cursor = getReadableDatabase().rawQuery(
                "SELECT 1 FROM " + TABLE_MALICIOUS_LINKS + " WHERE " + COLUMN_URL + " = ?", new String[]{url});
        try {
            // moveToFirst is true only when at least one row matched, and the = comparison on TEXT
            // is exact and case-sensitive.
            return cursor.moveToFirst();
        } finally {
            cursor.close();
        }
    }

    /**
     * Copies the links of a downloaded database file into the app's table: a complete update
     * replaces them, the others add to them. The file is deleted afterwards.
     */
    public boolean attachDB(File dbFile, DB_UPDATE_TYPE db_update_type) {
        SQLiteDatabase db = getWritableDatabase();
        try {
            // ATTACH runs before beginTransaction because SQLite refuses to attach a database
            // inside an open transaction.
            db.execSQL("ATTACH DATABASE ? AS update_db", new Object[]{dbFile.getAbsolutePath()});
            try {
                db.beginTransaction();
                try {
                    if (db_update_type == DB_UPDATE_TYPE.COMPLETE_UPDATE) {
                        // A complete update empties the table first, and the delete and the insert
                        // share one transaction, so a failed copy rolls back and the old links
                        // stay.
                        db.delete(TABLE_MALICIOUS_LINKS, null, null);
                    }
                    // Rows are appended with no duplicate check, so a url in both tables is stored
                    // twice after a merge or daily update; lookups still find it.
                    db.execSQL("INSERT INTO " + TABLE_MALICIOUS_LINKS + " (" + COLUMN_URL + ") SELECT "
                            + COLUMN_URL + " FROM update_db." + TABLE_MALICIOUS_LINKS);
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
            } finally {
                // Runs after endTransaction and inside finally, so the attachment is dropped even
                // when the copy fails.
                db.execSQL("DETACH DATABASE update_db");
            }
            return true;
        } catch (Exception e) {
            Global.DbLog("attachDB  Exception " + e.getMessage());
            e.printStackTrace();
            return false;
        } finally {
            // The downloaded file is deleted on success and on failure alike, so a failed update
            // has to be downloaded again.
            dbFile.delete();
        }
    }
}
