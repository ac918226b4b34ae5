/*
 * A plain mutable record for one promotable app: its display name, its package id (used for the
 * installed check and for the store link), and the drawable resource id shown as its icon.
 */
package com.dalsafen.systweakapppromotionlib.support;

public class DalsafenAppModel {
    private String AppName;
    private String AppPackages;
    private int appicon;


    public DalsafenAppModel(String appName, String appPackages, int appicon){
        this.AppName = appName;
        this.AppPackages = appPackages;
        this.appicon = appicon;
    }

    public String getAppName() {
        return AppName;
    }

    public void setAppName(String appName) {
        AppName = appName;
    }

    public String getAppPackages() {
        return AppPackages;
    }

    public void setAppPackages(String appPackages) {
        AppPackages = appPackages;
    }

    public int getAppicon() {
        return appicon;
    }

    public void setAppicon(int appicon) {
        this.appicon = appicon;
    }
}
