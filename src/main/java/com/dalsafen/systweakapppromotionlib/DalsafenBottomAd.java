/*
 * Chooses which app to promote and wraps it in a view. The constructor stores the tracking suffix
 * and rebuilds the shared app list in Constant. GetAdView then walks that list in order and
 * returns a DalsafenAdView for the first app not installed on the device.
 */
package com.dalsafen.systweakapppromotionlib;

import android.content.Context;
import android.content.pm.PackageManager;
import android.view.View;

import com.dalsafen.systweakapppromotionlib.support.Constant;
import com.dalsafen.systweakapppromotionlib.support.DalsafenAppModel;

public class DalsafenBottomAd {

    Context context;

    public DalsafenBottomAd(Context context, String utmSource) {
        this.context=context;
        // A null suffix becomes empty, so store links end at the package id.
        if(utmSource!=null) {
            Constant.utmSource = utmSource;
        }else {
            Constant.utmSource = "";
        }
        Constant.fillAppList();
    }

    public View GetAdView(){
        DalsafenAppModel model = getAdPackage();
        // This is null when every listed app is installed or skipped, so callers must handle a
        // missing view.
        if(model == null){
            return null;
        }
        return new DalsafenAdView(context,model.getAppName(),model.getAppPackages(),model.getAppicon());
    }


    private DalsafenAppModel getAdPackage(){
        PackageManager packageManager = context.getPackageManager();
        // The first match wins. For example, if the country finder is installed and Instagram is
        // absent, the locker is skipped and the contacts fixer is returned.
        for(DalsafenAppModel model : Constant.applist) {
            // The Instagram locker is only promoted when Instagram itself is installed
            if("com.dalsafen.lockerforinstagram".equals(model.getAppPackages())){
                if(!isPackageInstalled("com.instagram.android", packageManager)){
                    continue;
                }
            }

            if(!isPackageInstalled(model.getAppPackages(), packageManager)){
                return model;
            }
        }
        return null;
    }

    private boolean isPackageInstalled(String packagename, PackageManager packageManager) {
        try {
            // Flag 0 requests no extra package details. Only the NameNotFoundException matters,
            // because it means the package is absent.
            packageManager.getPackageInfo(packagename, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
