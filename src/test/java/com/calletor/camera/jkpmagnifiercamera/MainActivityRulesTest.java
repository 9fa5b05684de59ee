/*
 * Checks MainActivity's pinch zoom and capture locking through Robolectric, starting the activity
 * and sending touches, clicks and keys with helpers shared from MainActivityCameraTest. Every
 * assertion reads the activity's own fields (zoomIndex, cameraView zoom, zoomSeekBar, frozen) and
 * the saved photos. Each test relies on the host preparation in setUp, and the main looper only
 * advances when idle is called.
 */
package com.calletor.camera.jkpmagnifiercamera;

import static com.calletor.camera.jkpmagnifiercamera.MainActivityCameraTest.click;
import static com.calletor.camera.jkpmagnifiercamera.MainActivityCameraTest.idle;
import static com.calletor.camera.jkpmagnifiercamera.MainActivityCameraTest.key;
import static com.calletor.camera.jkpmagnifiercamera.MainActivityCameraTest.photos;
import static com.calletor.camera.jkpmagnifiercamera.MainActivityCameraTest.start;
import static com.calletor.camera.jkpmagnifiercamera.MainActivityCameraTest.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.view.MotionEvent;

import com.calletor.camera.jkpmagnifiercamera.activity.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The rules the magnifier's jobs rest on, each group through MainActivity as the app starts it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityCameraTest.JpegCamera.class)
public class MainActivityRulesTest {

    @Before
    public void setUp() {
        // Runs before every test, so each one starts MainActivity from the same host state with
        // zoom and torch enabled.
        TestHost.setUp();
        TestHost.enableZoomAndTorch();
    }

    /** Each move of a pinch steps one ratio from where the zoom stands, within x1..x3. */
    @Test
    public void pinchStepsOneRatioPerMoveAndStopsAtTheEnds() {
        MainActivity main = start();
        assertEquals(2, main.zoomIndex);

        // Fingers 200 apart, then 250 (the pinch begins), then the spans below one move each.
        float[] spans = {250, 255, 250, 255, 300, 250, 180, 175};
        // zoom is paired by position with spans: a wider move raises the expected index by one and
        // a narrower move lowers it. At index 3 (span 300) or 0 (span 175) the index stays put,
        // which shows both ends hold.
        int[] zoom = {2, 3, 2, 3, 3, 2, 0, 0};
        touch(main.cameraView, MotionEvent.ACTION_DOWN, 100);
        // Second finger down, as pointer 1 encoded into the action's index bits. The fingers at
        // 100 and 300 give the starting span of 200.
        touch(main.cameraView, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 300);
        for (int i = 0; i < spans.length; i++) {
            // Both fingers sit symmetrically about x = 200, so their distance is exactly spans[i];
            // for 250 that is 75 and 325.
            touch(main.cameraView, MotionEvent.ACTION_MOVE, 200 - spans[i] / 2, 200 + spans[i] / 2);
            assertEquals("span " + spans[i], zoom[i], main.cameraView.getZoom());
            // The seek bar is checked as well, so the slider must follow every pinch step.
            assertEquals(zoom[i], main.zoomSeekBar.getProgress());
        }
    }

    /** A capture locks capturing until message 771; a freeze keeps the capture keys from acting. */
    @Test
    public void captureLockedWhileCapturingAndFrozen() {
        MainActivity main = start();

        click(main, R.id.btn_bot_bar_photocapture);
        click(main, R.id.btn_bot_bar_photocapture);
        key(main, KeyEvent.KEYCODE_CAMERA);
        key(main, KeyEvent.KEYCODE_VOLUME_UP);
        // Four capture requests before any idle give one photo, so the first capture locks out the
        // other three.
        assertEquals(1, photos(main).length);
        // Advancing the main looper a second lets the pending unlock work run before the next key
        // is tried.
        idle(1000);
        key(main, KeyEvent.KEYCODE_CAMERA);
        assertEquals(2, photos(main).length);
        idle(1000);

        // Volume mode 6: down freezes, then up (capture) and the camera key do nothing.
        key(main, KeyEvent.KEYCODE_VOLUME_DOWN);
        // Delivers one preview frame sized for 640x480 YUV 4:2:0 (640*480*3/2 = 460800 bytes), and
        // idle(0) runs what the frame posts. The freeze only takes hold after both.
        shadowOf(main.cameraView.camera).invokePreviewCallback(new byte[640 * 480 * 3 / 2]);
        idle(0);
        assertTrue(main.frozen);
        key(main, KeyEvent.KEYCODE_VOLUME_UP);
        key(main, KeyEvent.KEYCODE_CAMERA);
        // The count stays at 2 because a frozen screen ignores both capture keys.
        assertEquals(2, photos(main).length);
    }
}
