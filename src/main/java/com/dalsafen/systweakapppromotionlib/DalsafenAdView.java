/*
 * Builds a horizontal promotion row for one app. It inflates the dalsafen_bottom_ad_view layout,
 * fills in the given icon and name, and makes its action button open that app's store page with
 * the shared tracking suffix appended.
 */
package com.dalsafen.systweakapppromotionlib;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalsafen.systweakapppromotionlib.support.Constant;

/**
 * The only constructor takes app details instead of an AttributeSet, so this view can be created
 * in code but not declared in XML layouts.
 */
@SuppressLint("ViewConstructor")
public class DalsafenAdView extends LinearLayout {

    public DalsafenAdView(final Context context, String appName, final String appPackage, int appIcon) {
        super(context);
        setOrientation(LinearLayout.HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        View view = LayoutInflater.from(getContext()).inflate(R.layout.dalsafen_bottom_ad_view,null);
        ((ImageView) view.findViewById(R.id.app_icon)).setImageResource(appIcon);
        ((TextView) view.findViewById(R.id.app_name)).setText(appName);

        ((Button) view.findViewById(R.id.action)).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Constant.utmSource is read when the button is clicked, not when the view is
                // built, so a later DalsafenBottomAd constructor also changes the links of views
                // already created.
                context.startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("http://play.google.com/store/apps/details?id=" + appPackage + Constant.utmSource)));
            }
        });

        addView(view);
    }
}
