/*
 * Has no layout of its own: onCreate puts a CameraSettingFragment in the window's content view. No
 * result is ever set, so the caller always receives RESULT_CANCELED.
 */
package com.calletor.camera.jkpmagnifiercamera.activity;

import android.app.Activity;
import android.os.Bundle;

/**
 * The camera settings screen (request 1024). CameraSettingFragment stores every change itself, and
 * MainActivity reloads the settings when this screen returns, whatever its result.
 */
public class SettingCameraPreferenceActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A framework PreferenceFragment, so the framework fragment manager hosts it.
        getFragmentManager().beginTransaction()
                .replace(android.R.id.content, new CameraSettingFragment())
                .commit();
    }
}
