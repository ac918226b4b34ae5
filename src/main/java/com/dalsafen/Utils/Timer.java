package com.dalsafen.Utils;

import java.util.Locale;

public class Timer {

    /**
     * The span between two System.nanoTime values, in seconds.
     */
    public static String printTimeDifference(long startTime, long endTime) {
        return String.format(Locale.US, "%.3f s", (endTime - startTime) / 1e9);
    }
}
