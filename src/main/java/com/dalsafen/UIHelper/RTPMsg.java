/*
 * Shows the real-time protection alert for the url passed in the "url" extra, keeping
 * UILApplication's showing flag true from onCreate until onDestroy so the flag follows this
 * screen's lifetime. The close button only finishes the activity, which leads to onDestroy and
 * clears the flag.
 */
package com.dalsafen.UIHelper;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.dalsafen.androidantimalware.R;
import com.dalsafen.androidantimalware.UILApplication;

/**
 * The real-time protection alert: names the malicious url it was started with.
 */
public class RTPMsg extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rtp_msg);
        UILApplication.getInstance().setShowingRTPMsgAlert(true);
        ((TextView) findViewById(R.id.message)).setText(getString(R.string.malicious_url_found, getIntent().getStringExtra("url")));
        findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cleared here and not in the close handler, so leaving by back or by the system also
        // resets the flag.
        UILApplication.getInstance().setShowingRTPMsgAlert(false);
    }
}
