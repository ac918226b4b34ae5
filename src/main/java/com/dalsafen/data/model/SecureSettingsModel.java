package com.dalsafen.data.model;

import android.content.Intent;

/**
 * One entry of the secure settings list: its title string id, the intent of its settings screen,
 * its current state and an optional subheading.
 */
public class SecureSettingsModel {

    private int title;
    private Intent intent;
    private boolean enabled;
    private String subHeading;

    public SecureSettingsModel(int title, Intent intent, boolean enabled, String subHeading) {
        this.title = title;
        this.intent = intent;
        this.enabled = enabled;
        this.subHeading = subHeading;
    }

    public int getTitle() {
        return title;
    }

    public Intent getIntent() {
        return intent;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public String getSubHeading() {
        return subHeading;
    }
}
