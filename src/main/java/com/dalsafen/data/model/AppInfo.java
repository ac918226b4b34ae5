package com.dalsafen.data.model;

/**
 * One scanned item: the app or file name and the path of the file behind it.
 */
public class AppInfo {

    public String appName;
    public String sourceDir;
    public boolean isApk;
}
