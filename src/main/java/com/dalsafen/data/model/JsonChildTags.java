package com.dalsafen.data.model;

import java.io.Serializable;

/**
 * One release of the malware database: its version, the url of its zip and the zip's file name.
 */
public class JsonChildTags implements Serializable {

    private int sReleaseVersion;
    private String sDownloadUrl;
    private String sDBName;

    public int getsReleaseVersion() {
        return sReleaseVersion;
    }

    public String getsDownloadUrl() {
        return sDownloadUrl;
    }

    public String getsDBName() {
        return sDBName;
    }
}
