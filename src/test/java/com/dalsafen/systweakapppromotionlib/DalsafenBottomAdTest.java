/*
 * Tests the bottom promotion view under Robolectric. With the shadow package manager it marks apps
 * as installed and checks which app the view offers, checking the name, icon and Play Store link
 * opened by the action button. The view should show the first listed app not yet installed, offer
 * the Instagram locker only once Instagram is installed, and give null once all are installed.
 */
package com.dalsafen.systweakapppromotionlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DalsafenBottomAdTest {

    /**
     * JUnit makes a new test instance for each test, so each test gets a fresh activity and no
     * packages installed by another test.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * Registers bare packages with the shadow package manager, so installed-app checks on this
     * activity see them.
     */
    private void install(String... packageNames) {
        for (String packageName : packageNames) {
            PackageInfo info = new PackageInfo();
            info.packageName = packageName;
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = packageName;
            shadowOf(activity.getPackageManager()).installPackage(info);
        }
    }

    private static String shownName(View adView) {
        return ((TextView) adView.findViewById(R.id.app_name)).getText().toString();
    }

    /**
     * Clicks the action button and returns the data of the ACTION_VIEW intent it started, failing
     * if none was started.
     */
    private String storeLinkAfterClick(View adView) {
        adView.findViewById(R.id.action).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        return intent.getDataString();
    }

    @Test
    public void showsTheFirstAppNotInstalledAndOpensItsStorePage() {
        // The second argument is appended to the store URL as it stands, as the expected link
        // below shows.
        View adView = new DalsafenBottomAd(activity, "&referrer=utm_source%3Dsecurity").GetAdView();
        activity.setContentView(adView);

        assertEquals("App Country Finder & Manager", shownName(adView));
        ImageView icon = adView.findViewById(R.id.app_icon);
        assertEquals(R.drawable.acf, shadowOf(icon.getDrawable()).getCreatedFromResId());
        assertEquals("http://play.google.com/store/apps/details?id=com.dalsafen.countryapi&referrer=utm_source%3Dsecurity",
                storeLinkAfterClick(adView));
    }

    @Test
    public void instagramLockerNeedsInstagramAndAllInstalledGivesNull() {
        install("com.dalsafen.countryapi");
        View adView = new DalsafenBottomAd(activity, null).GetAdView();
        // Once the country app is installed, the next app is the contacts fixer, and with a null
        // referrer the link ends at the package id.
        assertEquals("Duplicate Contacts Fixer and Remover", shownName(adView));
        assertEquals("http://play.google.com/store/apps/details?id=com.dalsafen.duplicatecontactfixer", storeLinkAfterClick(adView));

        // Installing Instagram makes the locker appear ahead of the contacts fixer, so the locker
        // comes earlier in the order but is skipped while Instagram is absent.
        install("com.instagram.android");
        assertEquals("Locker for Insta Social App", shownName(new DalsafenBottomAd(activity, null).GetAdView()));

        install("com.dalsafen.lockerforinstagram", "com.dalsafen.duplicatecontactfixer", "com.duplicatefilefixer",
                "com.dalsafen.duplicatephotosfixer");
        // With every promoted app installed, no view is returned.
        assertNull(new DalsafenBottomAd(activity, null).GetAdView());
    }
}
