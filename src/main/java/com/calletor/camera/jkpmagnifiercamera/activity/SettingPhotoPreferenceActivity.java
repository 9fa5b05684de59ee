/*
 * Has no layout of its own: onCreate puts a PhotoSettingFragment in the window's content view. No
 * result is ever set, so the caller always receives RESULT_CANCELED.
 */
package com.calletor.camera.jkpmagnifiercamera.activity;

import android.app.Activity;
import android.os.Bundle;

/**
 * The photo settings screen (request 1025). PhotoSettingFragment stores every change itself, and
 * MainActivity reloads the photo settings when this screen returns.
 */
public class SettingPhotoPreferenceActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A framework PreferenceFragment, so the framework fragment manager hosts it.
        getFragmentManager().beginTransaction()
                .replace(android.R.id.content, new PhotoSettingFragment())
                .commit();
    }
}
