/*
 * Tests the main screen's back key and the rating and share prompts it can start. Each test sets a
 * launch count in the main screen's preferences before building MainActivity, and the count
 * together with the stored choices decides which prompt is offered. back presses the key and
 * returns the screen that was started. prompt runs that screen, taps one button and returns it so
 * the test can read the stored flag or the started intent.
 */
package com.calletor.camera.jkpmagnifiercamera.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.KeyEvent;

import com.calletor.camera.jkpmagnifiercamera.R;
import com.calletor.camera.jkpmagnifiercamera.TestHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The back key of the main screen, and the rating and share prompts it offers in PRO_PROMO. */
@RunWith(RobolectricTestRunner.class)
public class PromptsTest {
    /**
     * The application from setUp, used to reach both preference files and the connectivity shadow.
     */
    Application app;

    @Before
    public void start() {
        app = TestHost.setUp();
    }

    /** Starts the main screen as its launch number count. */
    MainActivity launch(int count) {
        // The count is written with commit before the activity is built, so its startup reads the
        // new value.
        app.getSharedPreferences("JK.Fantasy_CEC_ForNotCamera_V1.1.1.ini", Context.MODE_PRIVATE).edit()
                .putInt("app_used_count", count).commit();
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Presses and releases back; returns the screen started, or null. */
    static Intent back(MainActivity main) {
        // Both halves of the key press are sent, as a real press does.
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // Takes the started intent off the shadow's queue, so a second call only sees screens
        // started later.
        return shadowOf(main).getNextStartedActivity();
    }

    int flag(String key) {
        // -1 means the flag was never written, which tells an untouched prompt from any stored
        // choice.
        return app.getSharedPreferences("JK.Fantasy_PlayRating", Context.MODE_PRIVATE).getInt(key, -1);
    }

    <T extends Activity> T prompt(Class<T> screen, Intent intent, int buttonId) {
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        // Every button tested closes its prompt, which the next line asserts.
        activity.findViewById(buttonId).performClick();
        assertTrue(activity.isFinishing());
        return activity;
    }

    @Test
    public void backLeavesAFreezeThenOffersThePrompts() {
        MainActivity main = launch(10);
        // These two fields put the screen into its frozen state directly, without using the
        // camera.
        main.frozen = true;
        main.pausedScreenShown = true;
        // The first back only leaves the freeze: nothing is started and the screen stays open.
        assertNull(back(main));
        assertFalse(main.frozen);
        assertFalse(main.isFinishing());

        // The second back, at launch 10, starts the rating prompt and finishes the main screen.
        assertEquals(PlayRatingActivity.class.getName(), back(main).getComponent().getClassName());
        assertTrue(main.isFinishing());

        main = launch(95);
        assertEquals(ShareAppActivity.class.getName(), back(main).getComponent().getClassName());
        assertTrue(main.isFinishing());

        // no prompt due: the ad manager lets the app leave
        main = launch(11);
        assertNull(back(main));
        assertTrue(main.isFinishing());
    }

    @Test
    public void launchCountsDecideThePrompt() {
        // launch count, rating offered, share offered
        int[][] cases = {{10, 1, 0}, {95, 0, 1}, {190, 1, 1}, {11, 0, 0}};
        for (int[] c : cases) {
            MainActivity main = launch(c[0]);
            assertEquals("rating at " + c[0], c[1] == 1, main.playRatingAvailable);
            assertEquals("share at " + c[0], c[2] == 1, main.shareAppAvailable);
        }
        // 190 is due for both: the rating prompt comes first
        assertEquals(PlayRatingActivity.class.getName(), back(launch(190)).getComponent().getClassName());

        // none without a network
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        MainActivity main = launch(190);
        assertFalse(main.playRatingAvailable);
        assertFalse(main.shareAppAvailable);
    }

    @Test
    public void ratingChoicesAreRecorded() {
        // The intent started at launch 10 is reused to open the prompt screen several times.
        Intent intent = back(launch(10));

        prompt(PlayRatingActivity.class, intent, R.id.btn_rate_decline);
        // Declining stores 2.
        assertEquals(2, flag("play_rating_flag"));

        // rate now: the store's web page without a store app, the store app when there is one
        Activity rating = prompt(PlayRatingActivity.class, intent, R.id.btn_rate_now);
        assertEquals(1, flag("play_rating_flag"));
        assertEquals("https://play.google.com/store/apps/details?id=com.calletor.camera.jkpmagnifiercamera",
                shadowOf(rating).getNextStartedActivity().getDataString());
        MainActivityScreensTest.installStore(app);
        // After installStore the same button starts the market: link instead.
        rating = prompt(PlayRatingActivity.class, intent, R.id.btn_rate_now);
        assertEquals("market://details?id=com.calletor.camera.jkpmagnifiercamera",
                shadowOf(rating).getNextStartedActivity().getDataString());

        // With a choice stored, launch 20 offers no rating and back starts nothing.
        MainActivity main = launch(20);
        assertFalse(main.playRatingAvailable);
        assertNull(back(main));
    }

    @Test
    public void shareChoicesAreRecorded() {
        Intent intent = back(launch(95));

        prompt(ShareAppActivity.class, intent, R.id.btn_share_it_next_time);
        // "Next time" writes no flag, so the value stays -1 and the prompt can come back.
        assertEquals(-1, flag("share_app_flag"));
        prompt(ShareAppActivity.class, intent, R.id.btn_dont_ask_me_again);
        // "Don't ask again" stores 3 and "already shared" stores 2.
        assertEquals(3, flag("share_app_flag"));
        prompt(ShareAppActivity.class, intent, R.id.btn_already_share);
        assertEquals(2, flag("share_app_flag"));
        Activity share = prompt(ShareAppActivity.class, intent, R.id.btn_share_now);
        assertEquals(1, flag("share_app_flag"));
        // Share now stores 1 and starts an ACTION_SEND intent.
        assertEquals(Intent.ACTION_SEND, shadowOf(share).getNextStartedActivity().getAction());

        MainActivity main = launch(95);
        // With a share choice stored, launch 95 no longer offers the prompt.
        assertFalse(main.shareAppAvailable);
        assertNull(back(main));
    }
}
