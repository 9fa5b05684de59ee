/*
 * Drives the real MainActivity under Robolectric with clicks, key events, synthetic touches and
 * accelerometer readings, then checks the shadow camera's parameters, view visibility, window
 * brightness and the files in the save folder. Each test starts from TestHost.setUp and
 * TestHost.enableZoomAndTorch, writes any settings before start, and moves the main looper on with
 * idle so that posted and delayed work runs. Captures go through JpegCamera, so each shot reaches
 * the activity as real JPEG bytes and ends up as a file that photos lists.
 */
package com.calletor.camera.jkpmagnifiercamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.ExifInterface;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.calletor.camera.jkpmagnifiercamera.activity.MainActivity;
import com.calletor.camera.jkpmagnifiercamera.config.EditionType;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.time.Duration;
import java.util.Arrays;

/**
 * The magnifier's jobs on MainActivity as the app starts it, with the shadow camera as the device
 * (zoom ratios 1, 1.5, 2, 3 and a torch).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityCameraTest.JpegCamera.class)
public class MainActivityCameraTest {

    /** A camera whose takePicture hands back a real JPEG, as a device does. */
    @Implements(Camera.class)
    public static class JpegCamera extends ShadowCamera {
        /**
         * Replaces only takePicture. The shutter and raw callbacks are never called, and the jpeg
         * callback runs at once with a blank 40×30 image at quality 90 and a null camera, so a
         * capture finishes within the click or key that triggered it.
         */
        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw,
                                   Camera.PictureCallback jpeg) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
            jpeg.onPictureTaken(out.toByteArray(), null);
        }
    }

    Application app;
    /**
     * Parameters kept for the shadow camera; the zoom test writes zoom 0 to it between pause and
     * resume.
     */
    Camera.Parameters device;

    @Before
    public void setUp() {
        app = TestHost.setUp();
        device = TestHost.enableZoomAndTorch();
    }

    /** Runs what is due now, then lets millis pass. */
    static void idle(long millis) {
        // idle runs only the tasks already due. idleFor then moves the looper clock on, running
        // everything posted with a delay up to millis, so idle(0) flushes pending posts without
        // moving time.
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Commits to the activity's settings file, so the value is stored before the next start reads
     * it. Booleans go in as booleans and everything else is cast to String, so list settings such
     * as pk_volume_key take string codes like "2".
     */
    void pref(String key, Object value) {
        android.content.SharedPreferences.Editor editor =
                app.getSharedPreferences("JK.Fantasy_SettingPreference", Context.MODE_PRIVATE).edit();
        if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else {
            editor.putString(key, (String) value);
        }
        editor.commit();
    }

    static MainActivity start() {
        // setup runs create, start, postCreate, resume and visible; idle(0) then runs the work the
        // activity posted during them.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle(0);
        return main;
    }

    static Camera.Parameters params(MainActivity main) {
        return main.cameraView.camera.getParameters();
    }

    static void key(MainActivity main, int keyCode) {
        // Both halves are sent, so the tests hold whether the activity acts on the press or on the
        // release.
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
    }

    static void click(MainActivity main, int id) {
        main.findViewById(id).performClick();
    }

    static boolean shown(MainActivity main, int id) {
        return main.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** One touch event on view: one finger at x 100 for each y, pointer ids 0, 1 in order. */
    static void touch(View view, int action, float... ys) {
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[ys.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[ys.length];
        // Every finger has x 100, so the distance between two fingers is just the difference of
        // their ys: 100 and 300 are 200 apart. Callers add the pointer index to
        // ACTION_POINTER_DOWN and ACTION_POINTER_UP themselves.
        for (int i = 0; i < ys.length; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = 100;
            coords[i].y = ys[i];
        }
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now. Meta and button state, device, edge flags, source
        // and flags are all 0, and the x and y precision are both 1.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, ys.length, props, coords,
                0, 0, 1, 1, 0, 0, 0, 0));
    }

    static File[] photos(MainActivity main) {
        File[] files = new File(main.folderStore.getSaveFolderPath()).listFiles();
        // Sorted by path, so later captures come last. The folder must already exist for listFiles
        // to return an array.
        Arrays.sort(files);
        return files;
    }

    @Test
    public void startPreviewsOrAsksCameraPermissionOrFinishesWithoutStorage() {
        MainActivity main = start();
        assertTrue(shadowOf(main.cameraView.camera).isPreviewing());
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());

        // Denying CAMERA leaves cameraView.camera null and makes the start request the permission.
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        main = start();
        assertEquals(null, main.cameraView.camera);
        assertTrue(Arrays.asList(shadowOf(main).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.CAMERA));
        // With a rationale due, the app's own dialog explains instead.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        main = start();
        TextView message = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_alert_message0);
        assertEquals(main.getString(R.string.RequestPermission_Camera_Msg0), message.getText().toString());

        // Unmounted storage makes create finish the activity with a toast. Only create runs,
        // through a controller kept so that it can be destroyed.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        SharedPreferences usage = app.getSharedPreferences("JK.Fantasy_CEC_ForNotCamera_V1.1.1.ini", Context.MODE_PRIVATE);
        usage.edit().putInt("app_used_count", 7).commit();
        ActivityController<MainActivity> noStorage = Robolectric.buildActivity(MainActivity.class).create();
        main = noStorage.get();
        assertTrue(main.isFinishing());
        assertEquals(main.getString(R.string.AlertMessageNoSD_ForCapture), ShadowToast.getTextOfLatestToast());
        // The stored settings that this start never loaded stay as they were.
        noStorage.destroy();
        assertEquals(7, usage.getInt("app_used_count", 0));
    }

    @Test
    public void zoomBySliderPinchAndVolumeKeys() {
        pref("pk_volume_key", "2");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        // Zoom index 2 is the x2 ratio among 1, 1.5, 2 and 3.
        assertEquals(2, params(main).getZoom());
        // A device's reopened camera starts at zoom 0; the shadow camera keeps its parameters.
        controller.pause();
        device.setZoom(0);
        // After resume the activity applies its own zoom of 2 again instead of keeping the 0
        // written to device.
        controller.resume();
        assertEquals(2, params(main).getZoom());

        main.zoomSeekBar.setProgress(0);
        assertEquals(0, params(main).getZoom());
        key(main, KeyEvent.KEYCODE_VOLUME_UP);
        // With pk_volume_key "2" each volume key press moves the zoom one index: 0 to 1 to 2, then
        // down to 1, and the slider follows.
        key(main, KeyEvent.KEYCODE_VOLUME_UP);
        assertEquals(2, params(main).getZoom());
        key(main, KeyEvent.KEYCODE_VOLUME_DOWN);
        assertEquals(1, params(main).getZoom());
        assertEquals(1, main.zoomSeekBar.getProgress());

        // Spreading two fingers from 250 to 400 apart takes x1.5 past x2 to the top ratio, x3,
        // which the zoom ring shows.
        touch(main.cameraView, MotionEvent.ACTION_DOWN, 100);
        touch(main.cameraView, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 300);
        touch(main.cameraView, MotionEvent.ACTION_MOVE, 75, 325);
        // 400 / 250 = 1.6, and x1.5 × 1.6 = 2.4, between x2 and x3; the asserted index 3 is x3.
        touch(main.cameraView, MotionEvent.ACTION_MOVE, 0, 400);
        assertEquals(3, params(main).getZoom());
        assertEquals(3, main.zoomSeekBar.getProgress());
        ViewGroup layout = (ViewGroup) main.findViewById(R.id.layout_main);
        // The ring is found by position, as the second child of the last child of layout_main, so
        // a change in that layout's child order breaks this lookup.
        MainActivity.ZoomRingView ring = (MainActivity.ZoomRingView)
                ((ViewGroup) layout.getChildAt(layout.getChildCount() - 1)).getChildAt(1);
        assertTrue(ring.getVisibility() == View.VISIBLE);
        assertEquals(3.0f, ring.zoomRatio, 0.001f);
        Canvas canvas = new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888));
        ring.draw(canvas);
        // One circle and one text, x3.0, are drawn for the ratio the ring holds.
        assertEquals(1, shadowOf(canvas).getCirclePaintHistoryCount());
        assertEquals("x3.0", shadowOf(canvas).getDrawnTextEvent(0).text);
    }

    @Test
    public void exposureBySliderAndVolumeKeys() {
        // Code "4" turns the volume keys to exposure.
        pref("pk_volume_key", "4");
        MainActivity main = start();
        SeekBar bar = main.exposureSeekBar;
        // Range -6..6: the bar runs 0..12 and starts at 6, compensation 0.
        assertEquals(12, bar.getMax());
        assertEquals(6, bar.getProgress());
        assertEquals(0, params(main).getExposureCompensation());

        bar.setProgress(1);
        // Compensation is progress minus 6, so progress 1 gives −5.
        assertEquals(-5, params(main).getExposureCompensation());
        key(main, KeyEvent.KEYCODE_VOLUME_DOWN);
        key(main, KeyEvent.KEYCODE_VOLUME_DOWN);
        // Two presses from −5 reach −6 and then stay there, and the bar follows to 0, its bottom.
        assertEquals(-6, params(main).getExposureCompensation());
        assertEquals(0, bar.getProgress());

        bar.setProgress(12);
        key(main, KeyEvent.KEYCODE_VOLUME_UP);
        // At the top the up key keeps compensation at its maximum of 6.
        assertEquals(6, params(main).getExposureCompensation());
    }

    @Test
    public void brightnessBySliderAndVolumeKeys() {
        // Code "3" turns the volume keys to screen brightness.
        pref("pk_volume_key", "3");
        MainActivity main = start();
        assertEquals(0.6f, main.getWindow().getAttributes().screenBrightness, 0.001f);

        ((SeekBar) main.findViewById(R.id.sb_panel)).setProgress(8);
        assertEquals(1.0f, main.getWindow().getAttributes().screenBrightness, 0.001f);
        key(main, KeyEvent.KEYCODE_VOLUME_UP);
        // Progress 8 is full brightness, 1.0. Up stays at 1.0, and one down step lowers it by 0.1
        // to 0.9.
        assertEquals(1.0f, main.getWindow().getAttributes().screenBrightness, 0.001f);
        key(main, KeyEvent.KEYCODE_VOLUME_DOWN);
        assertEquals(0.9f, main.getWindow().getAttributes().screenBrightness, 0.001f);
    }

    @Test
    public void torchButtonAndFlashlightAtStart() {
        MainActivity main = start();
        // With default settings the torch is on as soon as the activity starts, and its button is
        // visible.
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, params(main).getFlashMode());
        assertTrue(shown(main, R.id.btn_torch));

        click(main, R.id.btn_torch);
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, params(main).getFlashMode());
        click(main, R.id.btn_torch);
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, params(main).getFlashMode());

        pref("pk_enable_flashlight_at_start", false);
        main = start();
        assertFalse(main.torchOn);
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, params(main).getFlashMode());
    }

    @Test
    public void tapAndLongPressFocusThenTheirActions() throws Exception {
        // Short press code "1" captures and long press code "2" freezes, as the steps below show.
        pref("pk_one_short_press", "1");
        pref("pk_one_long_press", "2");
        MainActivity main = start();
        Camera camera = main.cameraView.camera;

        // A tap sets a focus area, focuses, and a failed focus does nothing more.
        touch(main.cameraView, MotionEvent.ACTION_DOWN, 100);
        touch(main.cameraView, MotionEvent.ACTION_UP, 100);
        // A tap sets exactly one focus area and requests autofocus; the action then waits for the
        // focus callback.
        assertEquals(1, params(main).getFocusAreas().size());
        assertTrue(shadowOf(camera).hasRequestedAutoFocus());
        shadowOf(camera).invokeAutoFocusCallback(false, camera);
        assertEquals(0, photos(main).length);

        // A tap that focuses captures (short press 1).
        touch(main.cameraView, MotionEvent.ACTION_DOWN, 100);
        touch(main.cameraView, MotionEvent.ACTION_UP, 100);
        shadowOf(camera).invokeAutoFocusCallback(true, camera);
        assertEquals(1, photos(main).length);
        // Waits the same 1100 ms that the capture test waits before the capture button is enabled
        // again.
        idle(1100);

        // A press held over 500 ms freezes (long press 2).
        touch(main.cameraView, MotionEvent.ACTION_DOWN, 100);
        Thread.sleep(600);
        touch(main.cameraView, MotionEvent.ACTION_UP, 100);
        shadowOf(camera).invokeAutoFocusCallback(true, camera);
        assertTrue(main.frozen);
        assertEquals(1, photos(main).length);
    }

    @Test
    public void captureByButtonCameraKeyAndVolumeModes() throws Exception {
        pref("pk_volume_key", "1");
        MainActivity main = start();

        click(main, R.id.btn_bot_bar_photocapture);
        // The button stays disabled until 1100 ms have passed, and afterwards the preview is
        // running again.
        assertFalse(main.findViewById(R.id.btn_bot_bar_photocapture).isEnabled());
        idle(1100);
        assertTrue(main.findViewById(R.id.btn_bot_bar_photocapture).isEnabled());
        assertTrue(shadowOf(main.cameraView.camera).isPreviewing());
        key(main, KeyEvent.KEYCODE_CAMERA);
        idle(1100);
        key(main, KeyEvent.KEYCODE_VOLUME_DOWN);
        idle(1100);
        // volumeKey is changed on the live settings object with no restart; code "6" also captures
        // on a volume key.
        main.settings.volumeKey = "6";
        key(main, KeyEvent.KEYCODE_VOLUME_UP);
        idle(1100);

        File[] files = photos(main);
        // Four captures: the button, the camera key, volume down under code "1" and volume up
        // under code "6".
        assertEquals(4, files.length);
        for (File file : files) {
            assertTrue(file.getName(), file.getName().matches("\\d{8}_\\d{6}-\\d\\.jpg"));
            // Live captures are tagged ROTATE_90, unlike the save from a frozen frame, which the
            // freeze test expects to be NORMAL.
            assertEquals(ExifInterface.ORIENTATION_ROTATE_90, new ExifInterface(file.getPath())
                    .getAttributeInt(ExifInterface.TAG_ORIENTATION, 0));
        }
        ImageView thumbnail = (ImageView) main.findViewById(R.id.iv_bot_bar_camera_photo);
        assertNotNull(((BitmapDrawable) thumbnail.getDrawable()).getBitmap());
        // The sort puts the newest file last, and the activity holds that file as
        // pendingPhotoPath.
        assertEquals(files[3].getPath(), main.pendingPhotoPath);
    }

    @Test
    public void selfTimerCountsDownBeforeCaptureAndFreeze() {
        // The timer is on with a count of 2, which the steps below show as two seconds.
        pref("pk_enable_timer", true);
        pref("pk_count_down_time", "2");
        MainActivity main = start();

        click(main, R.id.btn_bot_bar_photocapture);
        idle(0);
        assertTrue(shown(main, R.id.iv_time_num));
        idle(1000);
        assertEquals(0, photos(main).length);
        idle(1000);
        assertFalse(shown(main, R.id.iv_time_num));
        assertEquals(1, photos(main).length);
        idle(1100);

        // The pause-preview timer is on by default: the freeze waits for the count too.
        click(main, R.id.btn_bot_bar_pause_preview);
        idle(1000);
        // The byte count is one 640×480 frame at 12 bits per pixel, the size of an NV21 preview
        // frame. A frame that comes before the count ends does not freeze the screen.
        shadowOf(main.cameraView.camera).invokePreviewCallback(new byte[640 * 480 * 3 / 2]);
        assertFalse(shown(main, R.id.layout_paused_screen));
        idle(1000);
        shadowOf(main.cameraView.camera).invokePreviewCallback(new byte[640 * 480 * 3 / 2]);
        assertTrue(shown(main, R.id.layout_paused_screen));
    }

    @Test
    public void freezeShowsFrameTogglesBarResumesAndSaves() throws Exception {
        MainActivity main = start();
        Camera camera = main.cameraView.camera;

        click(main, R.id.btn_bot_bar_pause_preview);
        shadowOf(camera).invokePreviewCallback(new byte[640 * 480 * 3 / 2]);
        idle(0);
        assertTrue(shown(main, R.id.layout_paused_screen));
        assertFalse(shadowOf(camera).isPreviewing());
        // The landscape frame is turned upright like the live preview.
        assertEquals(480, main.cameraView.previewBitmap.getWidth());
        assertTrue(shown(main, R.id.layout_bot_bar_pause_screen));
        // The torch goes off while frozen and comes back on at resume below.
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, params(main).getFlashMode());

        // A pinch on the frame zooms it 1.6 times, a drag then moves it.
        View frame = main.pausedScreenView;
        float[] fit = new float[9];
        main.pausedScreenView.getImageMatrix().getValues(fit);
        touch(frame, MotionEvent.ACTION_DOWN, 100);
        touch(frame, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 300);
        touch(frame, MotionEvent.ACTION_MOVE, 75, 325);
        touch(frame, MotionEvent.ACTION_MOVE, 0, 400);
        // Lifting pointer 1 leaves pointer 0 at y 0, and the one-finger moves below carry id 0 to
        // y 30, a drag of 30.
        touch(frame, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 0, 400);
        touch(frame, MotionEvent.ACTION_MOVE, 30);
        touch(frame, MotionEvent.ACTION_UP, 30);
        float[] moved = new float[9];
        main.pausedScreenView.getImageMatrix().getValues(moved);
        assertEquals(fit[Matrix.MSCALE_X] * 1.6f, moved[Matrix.MSCALE_X], 0.001f);
        // The pinch centre stays at y 200, halfway between the fingers at every step, so the
        // scaled translation is 200 − 1.6 × (200 − fit's), and the drag adds 30 to that.
        assertEquals(30, moved[Matrix.MTRANS_Y] - (200 - 1.6f * (200 - fit[Matrix.MTRANS_Y])), 0.5f);

        // A tap on the frame hides its bar and the next one shows it again.
        touch(frame, MotionEvent.ACTION_DOWN, 100);
        touch(frame, MotionEvent.ACTION_UP, 100);
        idle(1000);
        assertFalse(shown(main, R.id.layout_bot_bar_pause_screen));
        touch(frame, MotionEvent.ACTION_DOWN, 100);
        touch(frame, MotionEvent.ACTION_UP, 100);
        idle(1000);
        assertTrue(shown(main, R.id.layout_bot_bar_pause_screen));

        // Saved while frozen upright (ROTATE_90): the frame as shown, tagged NORMAL.
        click(main, R.id.btn_bot_bar_save_preview);
        File[] files = photos(main);
        assertEquals(1, files.length);
        assertEquals(ExifInterface.ORIENTATION_NORMAL, new ExifInterface(files[0].getPath())
                .getAttributeInt(ExifInterface.TAG_ORIENTATION, 0));

        click(main, R.id.btn_bot_bar_resume_preview);
        idle(1000);
        assertFalse(shown(main, R.id.layout_paused_screen));
        assertTrue(shadowOf(camera).isPreviewing());
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, params(main).getFlashMode());
    }

    @Test
    public void hideAndShowBottomBar() {
        MainActivity main = start();
        // The two bars swap: hiding the main bar shows layout_bot_bar2, whose own button brings
        // the main bar back.
        click(main, R.id.btn_showhide);
        idle(1000);
        assertFalse(shown(main, R.id.layout_bot_bar));
        assertTrue(shown(main, R.id.layout_bot_bar2));

        click(main, R.id.btn_showhide2);
        idle(1000);
        assertTrue(shown(main, R.id.layout_bot_bar));
        assertFalse(shown(main, R.id.layout_bot_bar2));
    }

    @Test
    public void idleTimeoutFinishesAfter600Seconds() {
        MainActivity main = start();
        click(main, R.id.btn_bot_bar_pause_preview);
        shadowOf(main.cameraView.camera).invokePreviewCallback(new byte[640 * 480 * 3 / 2]);
        idle(599_000);
        // Panning the frozen frame counts as use.
        touch(main.pausedScreenView, MotionEvent.ACTION_DOWN, 100);
        touch(main.pausedScreenView, MotionEvent.ACTION_MOVE, 130);
        idle(599_000);
        // By now 1198 s have passed since the freeze, yet the activity is still open, so the limit
        // counts from the pan. Two more seconds make 601 s since the pan, and the activity
        // finishes.
        assertFalse(main.isFinishing());
        idle(2_000);
        assertTrue(main.isFinishing());
    }

    @Test
    public void turningTheDeviceTurnsTheButtons() {
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        ShadowSensorManager shadowSensors = shadowOf(sensors);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        // The accelerometer is added before start so that the activity finds it.
        shadowSensors.addSensor(accelerometer);
        MainActivity main = start();
        View capture = main.findViewById(R.id.btn_bot_bar_photocapture);

        // Gravity along -x, +y, +x, -y: the device turned 90, upright, 270, upside down.
        float[][] gravity = {{-9.8f, 0}, {0, 9.8f}, {9.8f, 0}, {0, -9.8f}, {-7, 7}};
        // The fifth reading, between −x and +y, leans 45 degrees and is expected to leave the
        // buttons at their last turn of 180.
        float[] turns = {270, 0, 90, 180, 180};
        for (int i = 0; i < gravity.length; i++) {
            shadowSensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer,
                    new float[]{gravity[i][0], gravity[i][1], 0}).setTimestamp(i + 1).build());
            // Read right after each event with no idle, so the turn is applied within the listener
            // call.
            assertEquals("reading " + i, turns[i], capture.getRotation(), 0.01f);
        }
    }

    @Test
    public void liteAltTurnsThePreviewByTheCameraInUse() {
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        // A front camera at id 1 with sensor orientation 270 gives the test a second camera with a
        // different mounting.
        front.orientation = 270;
        ShadowCamera.addCameraInfo(1, front);
        // AppConfig.edition is static and shared by all tests, so the old value is saved here and
        // restored in finally.
        EditionType edition = AppConfig.edition;
        AppConfig.edition = EditionType.LITE_ALT;
        try {
            MainActivity main = start();
            // Upright, the back camera's sensor at 90 turns the preview 90 (the front one's, 270).
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer,
                    new float[]{0, 9.8f, 0}).setTimestamp(1).build());
            assertEquals(90, main.cameraView.getRotation(), 0.01f);
        } finally {
            AppConfig.edition = edition;
        }
    }
}
