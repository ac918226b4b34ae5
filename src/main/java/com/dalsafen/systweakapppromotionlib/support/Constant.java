/*
 * Holds static state shared across the library: the tracking suffix appended to store links and
 * the ordered list of apps that can be promoted.
 */
package com.dalsafen.systweakapppromotionlib.support;

import com.dalsafen.systweakapppromotionlib.R;

import java.util.ArrayList;
import java.util.List;

public class Constant {
    /**
     * Static and shared. The most recent DalsafenBottomAd constructor sets it, and every later
     * store link reads it.
     */
    public static String utmSource;
    /**
     * This stays null until fillAppList runs. Its order is the priority order DalsafenBottomAd
     * uses when choosing an app.
     */
    public static List<DalsafenAppModel> applist;

    public static void fillAppList(){
        // Each call assigns a fresh list, so constructing DalsafenBottomAd repeatedly never
        // duplicates entries.
        applist=new ArrayList<>();
        applist.add(new DalsafenAppModel("App Country Finder & Manager","com.dalsafen.countryapi", R.drawable.acf));
        applist.add(new DalsafenAppModel("Locker for Insta Social App","com.dalsafen.lockerforinstagram", R.drawable.loci));
        applist.add(new DalsafenAppModel("Duplicate Contacts Fixer and Remover","com.dalsafen.duplicatecontactfixer", R.drawable.dcf));
        applist.add(new DalsafenAppModel("Duplicate Files Fixer and Remover","com.duplicatefilefixer", R.drawable.dff));
        applist.add(new DalsafenAppModel("Duplicate Photos Fixer Pro - Free Up More Space","com.dalsafen.duplicatephotosfixer", R.drawable.dpf));
    }
}
