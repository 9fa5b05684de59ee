/*
 * Tests the camera and photo settings screens the main screen opens from its option menu. open
 * starts the screen through the menu and returns its PreferenceFragment; back then delivers the
 * result to the main screen, which reloads its settings. The tests check that every key shows a
 * summary, that each stored code gives the matching summary string, and that a changed value takes
 * effect on the main screen. Summary strings are looked up by name, so each code must have a
 * resource named after it.
 */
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
    /**
     * Keys of the boolean preferences on the camera settings screen.
     */
    static final String[] SWITCHES = {"pk_enable_timer", "pk_enable_timer_sound", "pk_enable_capture_sound",
            "pk_enable_pause_preview_sound", "pk_enable_pause_preview_show_button",
            "pk_enable_pause_preview_timer", "pk_enable_flashlight_at_start"};
    /**
     * Keys of the list preferences on the camera settings screen, whose values are stored as
     * numeric strings.
     */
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
        // The request is only peeked at, so back can still take it off the queue later.
        IntentForResult request = shadowOf(main).peekNextStartedActivityForResult();
        assertEquals(requestCode, request.requestCode);
        Activity activity = Robolectric.buildActivity(screen, request.intent).setup().get();
        // The preference activity places its fragment in android.R.id.content, where it is looked
        // up.
        return (PreferenceFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
    }

    void back(int resultCode) {
        IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        // A null result intent is enough; the main screen reloads its settings on return whatever
        // the result code.
        shadowOf(main).receiveResult(request.intent, resultCode, null);
    }

    static String summary(PreferenceFragment fragment, String key) {
        return fragment.findPreference(key).getSummary().toString();
    }

    @Test
    public void cameraSettingsAreShownStoredAndApplied() {
        // 1024 is the request code for the camera settings screen, and 1025 the one for the photo
        // settings screen.
        PreferenceFragment fragment = open(R.id.menu_settings_camera, 1024, SettingCameraPreferenceActivity.class);
        for (String[] keys : new String[][]{SWITCHES, LISTS}) {
            for (String key : keys) {
                assertNotNull(key, fragment.findPreference(key).getSummary());
            }
        }

        // volume keys set the screen brightness from now on
        ((ListPreference) fragment.findPreference("pk_volume_key")).setValue("3");
        assertEquals(fragment.getString(R.string.pref_it_su_volume_key_panel_brightness), summary(fragment, "pk_volume_key"));
        // RESULT_CANCELED is sent, and the new value is still applied.
        back(Activity.RESULT_CANCELED);

        assertEquals("3", main.settings.volumeKey);
        int level = main.brightnessLevel;
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        // One volume-up press raises the brightness level by one.
        assertEquals(level + 1, main.brightnessLevel);
        // The window brightness is the new level plus two, divided by ten; an old level of 4 gives
        // level 5 and brightness 0.7.
        assertEquals((level + 3) / 10.0f, main.getWindow().getAttributes().screenBrightness, 1e-5f);
    }

    /** The summary string named pref_it_su_ + name. */
    static String text(PreferenceFragment fragment, String name) {
        // Resolves the resource by name at run time, so a missing string makes getString throw.
        return fragment.getString(fragment.getResources().getIdentifier("pref_it_su_" + name, "string",
                fragment.getActivity().getPackageName()));
    }

    /** Stores each code as the preference would and checks the summary that follows it. */
    static void codes(PreferenceFragment fragment, String key, int first, String prefix, String... names) {
        SharedPreferences prefs = fragment.getPreferenceScreen().getSharedPreferences();
        // Codes are written from the last to the first, and each write must change the summary to
        // match the code just stored.
        for (int i = names.length - 1; i >= 0; i--) {
            // Codes start at first: for pk_count_down_time, index 8 stores "9", which must show
            // count_down_time_9sec.
            prefs.edit().putString(key, String.valueOf(first + i)).commit();
            assertEquals(key + i, text(fragment, prefix + names[i]), summary(fragment, key));
        }
    }

    @Test
    public void everyCodeHasItsSummary() {
        PreferenceFragment fragment = open(R.id.menu_settings_camera, 1024, SettingCameraPreferenceActivity.class);
        codes(fragment, "pk_count_down_time", 1, "count_down_time_",
                "1sec", "2sec", "3sec", "4sec", "5sec", "6sec", "7sec", "8sec", "9sec");
        codes(fragment, "pk_volume_key", 0, "volume_key_", "off", "capture", "zoom", "panel_brightness",
                "camera_exposure", "pause_screen", "capture_and_pause_screen");
        for (String press : new String[]{"short", "long"}) {
            // The first name is empty, so code 0 maps to one_short_press_focus or
            // one_long_press_focus without a suffix.
            codes(fragment, "pk_one_" + press + "_press", 0, "one_" + press + "_press_focus", "",
                    "_then_capture_dont_care_timer", "_then_pause_dont_care_timer",
                    "_then_capture_with_care_timer", "_then_pause_with_care_timer");
        }
        codes(fragment, "pk_capture_picture", 0, "capture_picture_best_", "fit_preview", "picture_size");
        codes(fragment, "pk_focus_mode", 0, "focus_mode_", "micro", "auto");

        // each switch on, then off; the summaries are named after the key, the pause timer's apart
        SharedPreferences prefs = fragment.getPreferenceScreen().getSharedPreferences();
        for (String key : SWITCHES) {
            // Drops the "pk_" prefix; only pk_enable_pause_preview_timer is renamed, to
            // enable_pause_preview_enable_timer.
            String name = key.substring(3).replace("preview_timer", "preview_enable_timer");
            // Each switch is set to true and then false, and both summaries are checked.
            prefs.edit().putBoolean(key, true).commit();
            assertEquals(key, text(fragment, name + "_on"), summary(fragment, key));
            prefs.edit().putBoolean(key, false).commit();
            assertEquals(key, text(fragment, name + "_off"), summary(fragment, key));
        }
    }

    @Test
    public void photoViewerSettingIsShownAndApplied() {
        // the menu item is hidden, the screen behind it still works
        PreferenceFragment fragment = open(R.id.menu_settings_photo, 1025, SettingPhotoPreferenceActivity.class);
        codes(fragment, "pk_photo_viewer", 0, "photo_viewer_",
                "internal_viewer", "external_viewer", "external_editor", "all");
        ((ListPreference) fragment.findPreference("pk_photo_viewer")).setValue("2");
        back(Activity.RESULT_CANCELED);
        assertEquals("2", main.settings.photoViewer);
    }
}
