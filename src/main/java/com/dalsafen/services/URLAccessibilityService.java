/*
 * Watches accessibility events and checks any event text that is a whole web address against the
 * malicious-link table, opening an alert activity when the table reports a hit. onServiceConnected
 * subscribes to text-selection changes and turns safe browsing on. On window events,
 * onAccessibilityEvent walks the source's node tree; it then stops while safe browsing is off, and
 * otherwise passes a matching address through isMaliciousUrl to displayUninstaller.
 */
package com.dalsafen.services;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.content.Intent;
import android.util.Log;
import android.util.Patterns;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import com.dalsafen.UIHelper.RTPMsg;
import com.dalsafen.androidantimalware.UILApplication;
import com.dalsafen.data.model.Global;
import com.dalsafen.dataSaving.PrefernceUtil;

public class URLAccessibilityService extends AccessibilityService {

    static final String TAG = "Accessibility";
    /**
     * Holds the last text that passed the URL pattern; each new match overwrites it.
     */
    String url = "";

    /**
     * Joins every text fragment of the event with no separator, so fragments "a" and "b" give
     * "ab".
     */
    private String getEventText(AccessibilityEvent event) {
        StringBuilder sb = new StringBuilder();
        for (CharSequence s : event.getText()) {
            sb.append(s);
        }
        return sb.toString();
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {

        try {
            StringBuilder eventText = new StringBuilder();

            // The type is compared by its name string, so any type whose name contains WINDOW
            // starts the walk, and this happens before the safe-browsing check.
            if(AccessibilityEvent.eventTypeToString(event.getEventType()).contains("WINDOW")) {
                dfs(event.getSource());
            }

            if(!PrefernceUtil.isSafeBrowseEnable()){
                return;
            }

            eventText.append(getEventText(event));

            UILApplication.getInstance().PackageName.contains(event.getPackageName());

            // matches() requires the whole joined text to be an address, so text with other words
            // around a link is skipped.
            if (!eventText.toString().isEmpty() && Patterns.WEB_URL.matcher(eventText.toString()).matches()) {
                url = eventText.toString();
                // Check Here Malicious URLS Found
                isMaliciousUrl(url);
            }
        } catch (Exception e) {
            // A failure while handling one event is logged and swallowed, and the service goes on
            // receiving later events.
            Global.log(this.getClass().getSimpleName() + "  Exception "  + e.getMessage());
            e.printStackTrace();
        }
    }


    private void isMaliciousUrl(String url){
        if(url == null){
            return;
        }
        if(url.isEmpty()){
            return;
        }

        // Only a database hit leads to the alert; a miss does nothing.
        if(UILApplication.getInstance().db.getMaliciousLinkFound(url)){
            displayUninstaller(url);
        }

    }

    @Override
    public void onInterrupt() {
        Log.v(TAG, "onInterrupt");
    }

    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();

        AccessibilityServiceInfo info = new AccessibilityServiceInfo();

        info.flags = AccessibilityServiceInfo.DEFAULT;

        info.feedbackType = AccessibilityServiceInfo.FEEDBACK_GENERIC;

        // Only text-selection changes are requested, and setServiceInfo replaces the service's
        // configuration with this info object.
        info.eventTypes = AccessibilityEvent.TYPE_VIEW_TEXT_SELECTION_CHANGED;

        setServiceInfo(info);
        // Connecting the service is what switches the safe-browsing preference on.
        PrefernceUtil.safeBrowseEnable(true);

    }


    private void displayUninstaller(String url){
        // No new alert is launched while the application reports one showing, so hits in that
        // window are dropped.
        if(!UILApplication.getInstance().isShowingRTPMsgAlert()) {
            Intent intent = new Intent(this, RTPMsg.class);
            intent.putExtra("isMessage", false);
            intent.putExtra("url", url);
            // NEW_TASK is needed to start an activity from a service context; the extras carry the
            // address and isMessage=false.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(intent);

        }
    }
    /**
     * Depth-first walk that visits and recycles each child without reading anything from it; a
     * null node ends that branch.
     */
    public void dfs(AccessibilityNodeInfo info) {

        if(info == null)
            return;

        for (int i = 0; i < info.getChildCount(); i++) {

            AccessibilityNodeInfo child = info.getChild(i);

            dfs(child);
            if (child != null)
                child.recycle();
        }
    }

}
