/*
 * Shows the photo settings screen from its own named preferences file and keeps the viewer entry's
 * summary matched to its stored value. onCreate binds the file and inflates the entries, then
 * builds a listener that refreshes the summary when that key changes, and sets the summary once.
 * onResume registers the listener and onPause removes it.
 */
package com.calletor.camera.jkpmagnifiercamera.activity;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.calletor.camera.jkpmagnifiercamera.R;

public class PhotoSettingFragment extends PreferenceFragment {
    SharedPreferences preferences;
    SharedPreferences.OnSharedPreferenceChangeListener preferenceListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This file name differs from the camera screen's, so the two screens store their settings
        // separately. It must be set before the entries are added.
        getPreferenceManager().setSharedPreferencesName("JK.Fantasy_SettingPhotoPreference");

        addPreferencesFromResource(R.layout.setting_photo_preference);

        preferences = getPreferenceScreen().getSharedPreferences();
        preferenceListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
                // This is the only key the listener handles, so other changes in this file cause
                // no update.
                if (key.equals("pk_photo_viewer")) {
                    updatePhotoViewerSummary();
                }
            }
        };
        // Sets the first summary here, because the listener only sees later changes and is not
        // registered until onResume.
        updatePhotoViewerSummary();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        if (view != null) {
            ListView listView = view.findViewById(android.R.id.list);
            // setPadding takes raw pixels, so the spacing varies with screen density.
            listView.setPadding(20, 20, 20, 20);
        }
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with unregistering in onPause, so the listener is registered only while the
        // fragment is resumed.
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(preferenceListener);
    }

    @Override
    public void onPause() {
        super.onPause();
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(preferenceListener);
    }

    void updatePhotoViewerSummary() {
        // Codes "0" to "3" each select one of four summary strings, and default "0" gives the
        // internal-viewer text when unset. For example, "2" picks the external-editor text; any
        // other value leaves the summary as it was.
        String name = preferences.getString("pk_photo_viewer", "0");

        if (name.equalsIgnoreCase("0")) {
            findPreference("pk_photo_viewer").setSummary(R.string.pref_it_su_photo_viewer_internal_viewer);
        } else if (name.equalsIgnoreCase("1")) {
            findPreference("pk_photo_viewer").setSummary(R.string.pref_it_su_photo_viewer_external_viewer);
        } else if (name.equalsIgnoreCase("2")) {
            findPreference("pk_photo_viewer").setSummary(R.string.pref_it_su_photo_viewer_external_editor);
        } else if (name.equalsIgnoreCase("3")) {
            findPreference("pk_photo_viewer").setSummary(R.string.pref_it_su_photo_viewer_all);
        }
    }
}
