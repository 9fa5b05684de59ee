package com.calletor.camera.jkpmagnifiercamera.activity;

import static com.calletor.camera.jkpmagnifiercamera.activity.MainActivityScreensTest.menu;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.view.KeyEvent;

import com.calletor.camera.jkpmagnifiercamera.R;
import com.calletor.camera.jkpmagnifiercamera.TestHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/** The camera and photo settings screens, opened from the main screen's option menu. */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {
    static final String[] SWITCHES = {"pk_enable_timer", "pk_enable_timer_sound", "pk_enable_capture_sound",
            "pk_enable_pause_preview_sound", "pk_enable_pause_preview_show_button",
            "pk_enable_pause_preview_timer", "pk_enable_flashlight_at_start"};
    static final String[] LISTS = {"pk_count_down_time", "pk_volume_key", "pk_one_short_press",
            "pk_one_long_press", "pk_capture_picture", "pk_focus_mode"};

    MainActivity main;

    @Before
    public void start() {
        TestHost.setUp();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Opens the settings screen that the menu item starts and returns its fragment. */
    PreferenceFragment open(int itemId, int requestCode, Class<? extends Activity> screen) {
        menu(main, itemId);
        IntentForResult request = shadowOf(main).peekNextStartedActivityForResult();
        assertEquals(requestCode, request.requestCode);
        Activity activity = Robolectric.buildActivity(screen, request.intent).setup().get();
        return (PreferenceFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
    }

    void back(int resultCode) {
        IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        shadowOf(main).receiveResult(request.intent, resultCode, null);
    }

    static String summary(PreferenceFragment fragment, String key) {
        return fragment.findPreference(key).getSummary().toString();
    }

    @Test
    public void cameraSettingsAreShownStoredAndApplied() {
        PreferenceFragment fragment = open(R.id.menu_settings_camera, 1024, SettingCameraPreferenceActivity.class);
        for (String key : SWITCHES) {
            assertNotNull(key, fragment.findPreference(key).getSummary());
        }
        for (String key : LISTS) {
            assertNotNull(key, fragment.findPreference(key).getSummary());
        }

        // volume keys set the screen brightness from now on
        ((ListPreference) fragment.findPreference("pk_volume_key")).setValue("3");
        assertEquals(fragment.getString(R.string.pref_it_su_volume_key_panel_brightness), summary(fragment, "pk_volume_key"));
        back(Activity.RESULT_CANCELED);

        assertEquals("3", main.settings.volumeKey);
        int level = main.brightnessLevel;
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        assertEquals(level + 1, main.brightnessLevel);
        assertEquals((level + 3) / 10.0f, main.getWindow().getAttributes().screenBrightness, 1e-5f);
    }

    /** Stores each code as the preference would and checks the summary that follows it. */
    static void codes(PreferenceFragment fragment, String key, int first, int... summaries) {
        SharedPreferences prefs = fragment.getPreferenceScreen().getSharedPreferences();
        for (int i = summaries.length - 1; i >= 0; i--) {
            prefs.edit().putString(key, String.valueOf(first + i)).commit();
            assertEquals(key + i, fragment.getString(summaries[i]), summary(fragment, key));
        }
    }

    @Test
    public void everyCodeHasItsSummary() {
        PreferenceFragment fragment = open(R.id.menu_settings_camera, 1024, SettingCameraPreferenceActivity.class);
        codes(fragment, "pk_count_down_time", 1, R.string.pref_it_su_count_down_time_1sec,
                R.string.pref_it_su_count_down_time_2sec, R.string.pref_it_su_count_down_time_3sec,
                R.string.pref_it_su_count_down_time_4sec, R.string.pref_it_su_count_down_time_5sec,
                R.string.pref_it_su_count_down_time_6sec, R.string.pref_it_su_count_down_time_7sec,
                R.string.pref_it_su_count_down_time_8sec, R.string.pref_it_su_count_down_time_9sec);
        codes(fragment, "pk_volume_key", 0, R.string.pref_it_su_volume_key_off,
                R.string.pref_it_su_volume_key_capture, R.string.pref_it_su_volume_key_zoom,
                R.string.pref_it_su_volume_key_panel_brightness, R.string.pref_it_su_volume_key_camera_exposure,
                R.string.pref_it_su_volume_key_pause_screen, R.string.pref_it_su_volume_key_capture_and_pause_screen);
        codes(fragment, "pk_one_short_press", 0, R.string.pref_it_su_one_short_press_focus,
                R.string.pref_it_su_one_short_press_focus_then_capture_dont_care_timer,
                R.string.pref_it_su_one_short_press_focus_then_pause_dont_care_timer,
                R.string.pref_it_su_one_short_press_focus_then_capture_with_care_timer,
                R.string.pref_it_su_one_short_press_focus_then_pause_with_care_timer);
        codes(fragment, "pk_one_long_press", 0, R.string.pref_it_su_one_long_press_focus,
                R.string.pref_it_su_one_long_press_focus_then_capture_dont_care_timer,
                R.string.pref_it_su_one_long_press_focus_then_pause_dont_care_timer,
                R.string.pref_it_su_one_long_press_focus_then_capture_with_care_timer,
                R.string.pref_it_su_one_long_press_focus_then_pause_with_care_timer);
        codes(fragment, "pk_capture_picture", 0, R.string.pref_it_su_capture_picture_best_fit_preview,
                R.string.pref_it_su_capture_picture_best_picture_size);
        codes(fragment, "pk_focus_mode", 0, R.string.pref_it_su_focus_mode_micro, R.string.pref_it_su_focus_mode_auto);

        // each switch: on, then off
        int[][] onOff = {
                {R.string.pref_it_su_enable_timer_on, R.string.pref_it_su_enable_timer_off},
                {R.string.pref_it_su_enable_timer_sound_on, R.string.pref_it_su_enable_timer_sound_off},
                {R.string.pref_it_su_enable_capture_sound_on, R.string.pref_it_su_enable_capture_sound_off},
                {R.string.pref_it_su_enable_pause_preview_sound_on, R.string.pref_it_su_enable_pause_preview_sound_off},
                {R.string.pref_it_su_enable_pause_preview_show_button_on, R.string.pref_it_su_enable_pause_preview_show_button_off},
                {R.string.pref_it_su_enable_pause_preview_enable_timer_on, R.string.pref_it_su_enable_pause_preview_enable_timer_off},
                {R.string.pref_it_su_enable_flashlight_at_start_on, R.string.pref_it_su_enable_flashlight_at_start_off}};
        SharedPreferences prefs = fragment.getPreferenceScreen().getSharedPreferences();
        for (int i = 0; i < SWITCHES.length; i++) {
            for (int state = 0; state < 2; state++) {
                prefs.edit().putBoolean(SWITCHES[i], state == 0).commit();
                assertEquals(SWITCHES[i], fragment.getString(onOff[i][state]), summary(fragment, SWITCHES[i]));
            }
        }
    }

    @Test
    public void photoViewerSettingIsShownAndApplied() {
        // the menu item is hidden, the screen behind it still works
        PreferenceFragment fragment = open(R.id.menu_settings_photo, 1025, SettingPhotoPreferenceActivity.class);
        codes(fragment, "pk_photo_viewer", 0, R.string.pref_it_su_photo_viewer_internal_viewer,
                R.string.pref_it_su_photo_viewer_external_viewer, R.string.pref_it_su_photo_viewer_external_editor,
                R.string.pref_it_su_photo_viewer_all);
        ((ListPreference) fragment.findPreference("pk_photo_viewer")).setValue("2");
        back(Activity.RESULT_CANCELED);
        assertEquals("2", main.settings.photoViewer);
    }
}
