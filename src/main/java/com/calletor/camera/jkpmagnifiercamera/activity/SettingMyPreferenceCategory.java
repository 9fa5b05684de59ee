/*
 * Draws a preference category header as black text on a white background; the three constructors
 * just forward to PreferenceCategory so it can be built in code or inflated from preference XML
 * with attributes and a style.
 */
package com.calletor.camera.jkpmagnifiercamera.activity;

import android.content.Context;
import android.graphics.Color;
import android.preference.PreferenceCategory;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

/**
 * Simple PreferenceCategory replacement class, to stylize it.
 */
public class SettingMyPreferenceCategory extends PreferenceCategory {

    public SettingMyPreferenceCategory(Context context) {
        super(context);
    }

    public SettingMyPreferenceCategory(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SettingMyPreferenceCategory(Context context, AttributeSet attrs,
                                       int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onBindView(View view) {
        // Stylize the title.
        super.onBindView(view);
        // Runs after super.onBindView so the platform's own title binding is applied first and
        // then overridden.
        TextView title = view.findViewById(android.R.id.title);
        title.setBackgroundColor(Color.WHITE);
        title.setTextColor(Color.BLACK);
    }

}
