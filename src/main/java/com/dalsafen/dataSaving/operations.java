package com.dalsafen.dataSaving;

import android.content.Context;

public class operations {

    /**
     * The version of the malware database last attached by UpdateService.
     */
    public int getInstalledDBVersion(Context context, String dbName) {
        return PrefernceUtil.getInstalledDBVersion();
    }
}
