/*
 * Kinds of malware database update; DatabaseHelper.attachDB empties the links table only for
 * COMPLETE_UPDATE and adds to it for the other two.
 */
package com.dalsafen.Utils;

public enum DB_UPDATE_TYPE {
    COMPLETE_UPDATE, MERGE_UPDATE, DAILY_UPDATE
}
