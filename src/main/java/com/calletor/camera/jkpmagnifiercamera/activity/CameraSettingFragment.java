/*
 * Shows the camera settings screen, whose values live in one named SharedPreferences file, and
 * keeps each entry's summary text matched to its stored value. onCreate binds the screen to that
 * file, inflates the entries, builds a change listener and fills every summary once. onResume
 * registers that listener and onPause removes it, so summaries react to changes only between those
 * two calls. Each update method reads one key with its own default and picks the string resource
 * for that key's entry. The listener sends each changed key to the update method for the same key.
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

public class CameraSettingFragment extends PreferenceFragment {
    /**
     * Assigned in onCreate from the preference screen, so it reads the same named file the entries
     * write to. Every update method reads through this field, so none of them may run before
     * onCreate assigns it.
     */
    SharedPreferences preferences;
    /**
     * Kept in a field so that the instance registered in onResume is the same one unregistered in
     * onPause.
     */
    SharedPreferences.OnSharedPreferenceChangeListener preferenceListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run before the entries are added, so they load and save their values in this named
        // file rather than the default preferences file.
        getPreferenceManager().setSharedPreferencesName("JK.Fantasy_SettingPreference");

        // The update methods call findPreference with the key strings used below, so entries with
        // those keys must exist in this resource.
        addPreferencesFromResource(R.layout.setting_camera_preference);


        // Taken after the entries are added, so this is the file chosen above.
        preferences = getPreferenceScreen().getSharedPreferences();
        // Ignores the prefs argument and reads through the field, which points at the same file.
        // The keys tested below are all different, so one change runs at most one update method.
        preferenceListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
                // A key with no branch here, such as one this screen does not show, triggers no
                // update.
                if (key.equals("pk_enable_timer")) {
                    updateTimerSummary();
                }
                if (key.equals("pk_count_down_time")) {
                    updateCountDownTimeSummary();
                }
                if (key.equals("pk_enable_timer_sound")) {
                    updateTimerSoundSummary();
                }
                if (key.equals("pk_enable_capture_sound")) {
                    updateCaptureSoundSummary();
                }
                if (key.equals("pk_enable_pause_preview_sound")) {
                    updatePauseSoundSummary();
                }
                if (key.equals("pk_volume_key")) {
                    updateVolumeKeySummary();
                }
                if (key.equals("pk_one_short_press")) {
                    updateOneShortPressSummary();
                }
                if (key.equals("pk_one_long_press")) {
                    updateOneLongPressSummary();
                }
                if (key.equals("pk_enable_pause_preview_show_button")) {
                    updatePauseShowButtonSummary();
                }
                if (key.equals("pk_enable_pause_preview_timer")) {
                    updatePauseTimerSummary();
                }
                if (key.equals("pk_capture_picture")) {
                    updateCapturePictureSummary();
                }
                if (key.equals("pk_enable_flashlight_at_start")) {
                    updateFlashlightAtStartSummary();
                }
                if (key.equals("pk_focus_mode")) {
                    updateFocusModeSummary();
                }
            }
        };

        // Fills every summary once at creation, because the listener only reacts to later changes
        // and is not registered until onResume.
        updateTimerSummary();
        updateCountDownTimeSummary();
        updateTimerSoundSummary();
        updateCaptureSoundSummary();
        updatePauseSoundSummary();
        updateVolumeKeySummary();
        updateOneShortPressSummary();
        updateOneLongPressSummary();
        updatePauseShowButtonSummary();
        updatePauseTimerSummary();
        updateCapturePictureSummary();
        updateFlashlightAtStartSummary();
        updateFocusModeSummary();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The superclass builds the list view; padding is applied only when it returned a view.
        View view = super.onCreateView(inflater, container, savedInstanceState);
        if (view != null) {
            ListView listView = view.findViewById(android.R.id.list);
            // setPadding takes raw pixels, so this spacing looks smaller on denser screens.
            listView.setPadding(20, 20, 20, 20);
        }
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registration is paired with removal in onPause, so the listener is never registered
        // twice for one fragment.
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(preferenceListener);
    }

    @Override
    public void onPause() {
        super.onPause();
        // After this, changes made to the file no longer update the summaries.
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(preferenceListener);
    }

    void updateTimerSummary() {
        // Default false, so an unset key shows the off text.
        boolean enabled = preferences.getBoolean("pk_enable_timer", false);

        if (enabled) {
            findPreference("pk_enable_timer").setSummary(R.string.pref_it_su_enable_timer_on);
        } else {
            findPreference("pk_enable_timer").setSummary(R.string.pref_it_su_enable_timer_off);
        }
    }

    void updateCountDownTimeSummary() {
        // The value is stored as a digit string, and default "3" is used when unset. For example,
        // "5" selects the 5-second text; a value outside "1" to "9" matches no branch and leaves
        // the summary as it was.
        String mode = preferences.getString("pk_count_down_time", "3");

        if (mode.equalsIgnoreCase("1")) {
            findPreference("pk_count_down_time").setSummary(R.string.pref_it_su_count_down_time_1sec);
        } else if (mode.equalsIgnoreCase("2")) {
            findPreference("pk_count_down_time").setSummary(R.string.pref_it_su_count_down_time_2sec);
        } else if (mode.equalsIgnoreCase("3")) {
            findPreference("pk_count_down_time").setSummary(R.string.pref_it_su_count_down_time_3sec);
        } else if (mode.equalsIgnoreCase("4")) {
            findPreference("pk_count_down_time").setSummary(R.string.pref_it_su_count_down_time_4sec);
        } else if (mode.equalsIgnoreCase("5")) {
            findPreference("pk_count_down_time").setSummary(R.string.pref_it_su_count_down_time_5sec);
        } else if (mode.equalsIgnoreCase("6")) {
            findPreference("pk_count_down_time").setSummary(R.string.pref_it_su_count_down_time_6sec);
        } else if (mode.equalsIgnoreCase("7")) {
            findPreference("pk_count_down_time").setSummary(R.string.pref_it_su_count_down_time_7sec);
        } else if (mode.equalsIgnoreCase("8")) {
            findPreference("pk_count_down_time").setSummary(R.string.pref_it_su_count_down_time_8sec);
        } else if (mode.equalsIgnoreCase("9")) {
            findPreference("pk_count_down_time").setSummary(R.string.pref_it_su_count_down_time_9sec);
        }
    }

    void updateTimerSoundSummary() {

        // Default true, unlike the timer switch above, so an unset key shows the on text.
        boolean enabled = preferences.getBoolean("pk_enable_timer_sound", true);

        if (enabled) {
            findPreference("pk_enable_timer_sound").setSummary(R.string.pref_it_su_enable_timer_sound_on);
        } else {
            findPreference("pk_enable_timer_sound").setSummary(R.string.pref_it_su_enable_timer_sound_off);
        }
    }

    void updateCaptureSoundSummary() {

        // Default true, so an unset key shows the on text.
        boolean enabled = preferences.getBoolean("pk_enable_capture_sound", true);

        if (enabled) {
            findPreference("pk_enable_capture_sound").setSummary(R.string.pref_it_su_enable_capture_sound_on);
        } else {
            findPreference("pk_enable_capture_sound").setSummary(R.string.pref_it_su_enable_capture_sound_off);
        }
    }

    void updatePauseSoundSummary() {

        // Default true, so an unset key shows the on text.
        boolean enabled = preferences.getBoolean("pk_enable_pause_preview_sound", true);

        if (enabled) {
            findPreference("pk_enable_pause_preview_sound").setSummary(R.string.pref_it_su_enable_pause_preview_sound_on);
        } else {
            findPreference("pk_enable_pause_preview_sound").setSummary(R.string.pref_it_su_enable_pause_preview_sound_off);
        }
    }

    void updateVolumeKeySummary() {
        // Codes "0" to "6" each select one summary string. Default "2" gives the zoom text when
        // unset, and any other code leaves the summary unchanged.
        String name = preferences.getString("pk_volume_key", "2");

        if (name.equalsIgnoreCase("0")) {
            findPreference("pk_volume_key").setSummary(R.string.pref_it_su_volume_key_off);
        } else if (name.equalsIgnoreCase("1")) {
            findPreference("pk_volume_key").setSummary(R.string.pref_it_su_volume_key_capture);
        } else if (name.equalsIgnoreCase("2")) {
            findPreference("pk_volume_key").setSummary(R.string.pref_it_su_volume_key_zoom);
        } else if (name.equalsIgnoreCase("3")) {
            findPreference("pk_volume_key").setSummary(R.string.pref_it_su_volume_key_panel_brightness);
        } else if (name.equalsIgnoreCase("4")) {
            findPreference("pk_volume_key").setSummary(R.string.pref_it_su_volume_key_camera_exposure);
        } else if (name.equalsIgnoreCase("5")) {
            findPreference("pk_volume_key").setSummary(R.string.pref_it_su_volume_key_pause_screen);
        } else if (name.equalsIgnoreCase("6")) {
            findPreference("pk_volume_key").setSummary(R.string.pref_it_su_volume_key_capture_and_pause_screen);
        }
    }

    void updateOneShortPressSummary() {
        // Codes "0" to "4" each select one summary string, and default "0" is used when unset. For
        // example, "3" picks the capture-with-timer text; any other code leaves the summary
        // unchanged.
        String name = preferences.getString("pk_one_short_press", "0");

        if (name.equalsIgnoreCase("0")) {
            findPreference("pk_one_short_press").setSummary(R.string.pref_it_su_one_short_press_focus);
        } else if (name.equalsIgnoreCase("1")) {
            findPreference("pk_one_short_press").setSummary(R.string.pref_it_su_one_short_press_focus_then_capture_dont_care_timer);
        } else if (name.equalsIgnoreCase("2")) {
            findPreference("pk_one_short_press").setSummary(R.string.pref_it_su_one_short_press_focus_then_pause_dont_care_timer);
        } else if (name.equalsIgnoreCase("3")) {
            findPreference("pk_one_short_press").setSummary(R.string.pref_it_su_one_short_press_focus_then_capture_with_care_timer);
        } else if (name.equalsIgnoreCase("4")) {
            findPreference("pk_one_short_press").setSummary(R.string.pref_it_su_one_short_press_focus_then_pause_with_care_timer);
        }
    }

    void updateOneLongPressSummary() {
        // Uses the same five codes and default as the short-press setting, mapped to the
        // long-press strings.
        String name = preferences.getString("pk_one_long_press", "0");

        if (name.equalsIgnoreCase("0")) {
            findPreference("pk_one_long_press").setSummary(R.string.pref_it_su_one_long_press_focus);
        } else if (name.equalsIgnoreCase("1")) {
            findPreference("pk_one_long_press").setSummary(R.string.pref_it_su_one_long_press_focus_then_capture_dont_care_timer);
        } else if (name.equalsIgnoreCase("2")) {
            findPreference("pk_one_long_press").setSummary(R.string.pref_it_su_one_long_press_focus_then_pause_dont_care_timer);
        } else if (name.equalsIgnoreCase("3")) {
            findPreference("pk_one_long_press").setSummary(R.string.pref_it_su_one_long_press_focus_then_capture_with_care_timer);
        } else if (name.equalsIgnoreCase("4")) {
            findPreference("pk_one_long_press").setSummary(R.string.pref_it_su_one_long_press_focus_then_pause_with_care_timer);
        }
    }

    void updatePauseShowButtonSummary() {
        // Default true, so an unset key shows the on text.
        boolean enabled = preferences.getBoolean("pk_enable_pause_preview_show_button", true);

        if (enabled) {
            findPreference("pk_enable_pause_preview_show_button").setSummary(R.string.pref_it_su_enable_pause_preview_show_button_on);
        } else {
            findPreference("pk_enable_pause_preview_show_button").setSummary(R.string.pref_it_su_enable_pause_preview_show_button_off);
        }
    }

    void updatePauseTimerSummary() {
        // Default true, so an unset key shows the on text.
        boolean enabled = preferences.getBoolean("pk_enable_pause_preview_timer", true);

        if (enabled) {
            findPreference("pk_enable_pause_preview_timer").setSummary(R.string.pref_it_su_enable_pause_preview_enable_timer_on);
        } else {
            findPreference("pk_enable_pause_preview_timer").setSummary(R.string.pref_it_su_enable_pause_preview_enable_timer_off);
        }
    }

    void updateCapturePictureSummary() {
        // Only "0" and "1" are recognised, and default "0" gives the best-fit-preview text when
        // unset.
        String name = preferences.getString("pk_capture_picture", "0");

        if (name.equalsIgnoreCase("0")) {
            findPreference("pk_capture_picture").setSummary(R.string.pref_it_su_capture_picture_best_fit_preview);
        } else if (name.equalsIgnoreCase("1")) {
            findPreference("pk_capture_picture").setSummary(R.string.pref_it_su_capture_picture_best_picture_size);
        }
    }

    void updateFlashlightAtStartSummary() {
        // Default true, so an unset key shows the on text.
        boolean enabled = preferences.getBoolean("pk_enable_flashlight_at_start", true);

        if (enabled) {
            findPreference("pk_enable_flashlight_at_start").setSummary(R.string.pref_it_su_enable_flashlight_at_start_on);
        } else {
            findPreference("pk_enable_flashlight_at_start").setSummary(R.string.pref_it_su_enable_flashlight_at_start_off);
        }
    }


    void updateFocusModeSummary() {
        // Two codes, "0" and "1", with default "0" when unset; any other value leaves the summary
        // unchanged.
        String name = preferences.getString("pk_focus_mode", "0");

        if (name.equalsIgnoreCase("0")) {
            findPreference("pk_focus_mode").setSummary(R.string.pref_it_su_focus_mode_micro);
        } else if (name.equalsIgnoreCase("1")) {
            findPreference("pk_focus_mode").setSummary(R.string.pref_it_su_focus_mode_auto);
        }
    }
}
