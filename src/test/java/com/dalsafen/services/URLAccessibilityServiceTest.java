/*
 * Checks the URL accessibility service under Robolectric. A URL is seeded into the malicious-links
 * table, and a text-selection event from a browser package carries it to the service. Such a URL
 * must open one RTPMsg warning that names it and a close button that finishes it. Unknown URLs,
 * text that is no URL, and any URL once safe browsing is off must start no activity.
 */
package com.dalsafen.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.view.accessibility.AccessibilityEvent;
import android.widget.TextView;

import com.dalsafen.UIHelper.RTPMsg;
import com.dalsafen.androidantimalware.R;
import com.dalsafen.androidantimalware.UILApplication;
import com.dalsafen.dataSaving.DatabaseHelper;
import com.dalsafen.dataSaving.PrefernceUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class URLAccessibilityServiceTest {

    private static final String MALICIOUS = "http://malware.example/login";
    private URLAccessibilityService service;

    @Before
    public void connect() {
        // Puts the malicious URL straight into the app's links table before the service is created
        // and connected, so the lookup the service makes can find it.
        ContentValues values = new ContentValues();
        values.put(DatabaseHelper.COLUMN_URL, MALICIOUS);
        UILApplication.getInstance().db.getWritableDatabase().insert(DatabaseHelper.TABLE_MALICIOUS_LINKS, null, values);
        service = Robolectric.setupService(URLAccessibilityService.class);
        service.onServiceConnected();
    }

    private Intent select(String text) {
        // Builds a selection-changed event as if the text were selected in Chrome, and returns the
        // next started activity, or null when the event started none.
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_VIEW_TEXT_SELECTION_CHANGED);
        event.setPackageName("com.android.chrome");
        event.getText().add(text);
        service.onAccessibilityEvent(event);
        return shadowOf(UILApplication.getInstance()).getNextStartedActivity();
    }

    @Test
    public void maliciousUrlOpensOneWarningThatNamesIt() {
        Intent intent = select(MALICIOUS);
        assertEquals(RTPMsg.class.getName(), intent.getComponent().getClassName());
        // The default of true means that only an extra explicitly set to false passes.
        assertFalse(intent.getBooleanExtra("isMessage", true));
        assertEquals(MALICIOUS, intent.getStringExtra("url"));

        RTPMsg msg = Robolectric.buildActivity(RTPMsg.class, intent).setup().get();
        assertTrue(((TextView) msg.findViewById(R.id.message)).getText().toString().contains(MALICIOUS));
        // While the application reports the alert as showing, a second selection of the same URL
        // must start nothing, so one URL gives one warning.
        assertTrue(UILApplication.getInstance().isShowingRTPMsgAlert());
        assertNull(select(MALICIOUS));

        msg.findViewById(R.id.close).performClick();
        assertTrue(msg.isFinishing());
    }

    @Test
    public void unknownUrlTextThatIsNoUrlAndSafeBrowsingOffStartNothing() {
        // Each of these cases must return null.
        assertNull(select("http://good.example/"));
        assertNull(select("not a link at all"));
        // After the preference is turned off, even the seeded URL is ignored.
        PrefernceUtil.safeBrowseEnable(false);
        assertNull(select(MALICIOUS));
    }
}
