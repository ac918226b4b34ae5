/*
 * Writes and reads the app's date-time stamp in one fixed US-locale pattern, so a value made by
 * returnCurrentFormattedDateTime and stored through PrefernceUtil parses back in
 * dateDifferenceInDays.
 */
package com.dalsafen.Utils;

import android.content.Context;

import com.dalsafen.dataSaving.PrefernceUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class DateUtils {

    private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    public static String returnCurrentFormattedDateTime() {
        return new SimpleDateFormat(DATE_FORMAT, Locale.US).format(new Date());
    }

    /**
     * Days since the date stored with PrefernceUtil.setDateTime; 0 when none is stored.
     */
    public static long dateDifferenceInDays(Context context) {
        try {
            Date stored = new SimpleDateFormat(DATE_FORMAT, Locale.US).parse(PrefernceUtil.getDateTime());
            // toDays truncates, so a stamp 47 hours old gives 1.
            return TimeUnit.MILLISECONDS.toDays(System.currentTimeMillis() - stored.getTime());
        } catch (Exception e) {
            // Also covers the empty default of PrefernceUtil.getDateTime, which does not parse, so
            // having no stored date counts as 0 days.
            return 0;
        }
    }
}
