/*
 * Runs a full-screen magnifier camera screen. It wires helper objects for ads, billing, settings,
 * folders and orientation, opens the camera through MySurfaceView on each resume, and turns
 * touches, pinches, volume keys and buttons into focus, zoom, exposure, brightness, torch, capture
 * and a frozen "paused screen". Capture and freeze both go through startCapture or toggleFreeze.
 * These lock the controls, may run the shared countdownRunnable, and then call capturePhoto or
 * pausePreview, while MessageHandler messages restore the preview, unlock controls and set up the
 * paused-screen bar. Shared flags (capturing, frozen, pausedScreenShown, frozenControlsEnabled,
 * controlsEnabled, longPressFocus, tapFocus) decide which input is accepted at any moment. Photos
 * go to a save folder watched by a FileObserver, refreshLastPhoto picks the newest matching image
 * for the thumbnail, and checkPendingSave reconciles files returned from an external editor.
 */
package com.calletor.camera.jkpmagnifiercamera.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.ExifInterface;
import android.media.MediaScannerConnection;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.FileObserver;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.ScaleGestureDetector;
import android.view.Surface;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewTreeObserver.OnPreDrawListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.calletor.camera.jkpmagnifiercamera.AppConfig;
import com.calletor.camera.jkpmagnifiercamera.R;
import com.calletor.camera.jkpmagnifiercamera.adapter.ColorStyleAdapter;
import com.calletor.camera.jkpmagnifiercamera.camera.CameraOption;
import com.calletor.camera.jkpmagnifiercamera.camera.MySurfaceView;
import com.calletor.camera.jkpmagnifiercamera.config.EditionType;
import com.calletor.camera.jkpmagnifiercamera.util.BitmapSampleUtils;
import com.calletor.camera.jkpmagnifiercamera.util.ColorMatrixUtils;
import com.calletor.camera.jkpmagnifiercamera.util.DensityUtil;
import com.calletor.camera.jkpmagnifiercamera.util.DialogUtil;
import com.calletor.camera.jkpmagnifiercamera.util.ExternalEditHelper;
import com.calletor.camera.jkpmagnifiercamera.util.GalleryUtil;
import com.calletor.camera.jkpmagnifiercamera.util.NetworkUtil;
import com.calletor.camera.jkpmagnifiercamera.util.ProUtil;
import com.calletor.camera.jkpmagnifiercamera.util.FileUtil;
import com.calletor.camera.jkpmagnifiercamera.util.ExternalEditInfo;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * Most fields below are shared by the lifecycle callbacks, the input handlers, the timers and
 * MessageHandler. Many are public, so the camera view and other helpers can read or set them.
 */
public class MainActivity extends AppCompatActivity {


    FrameLayout layoutMain;
    LinearLayout adLayout;
    RelativeLayout pausedScreenLayout;
    public TouchImageView pausedScreenView;
    LinearLayout pauseBottomBar;
    Button pausePreviewButton;
    Button resumePreviewButton;
    Button savePreviewButton;
    LinearLayout bottomBar2;
    Button showHideButton2;
    LinearLayout bottomBar;
    SeekBar panelSeekBar;
    public SeekBar exposureSeekBar;
    public SeekBar zoomSeekBar;
    public Button torchButton;
    FrameLayout photoButtonLayout;
    ImageView lastPhotoImage;
    Button photoCaptureButton;
    Button optionButton;
    Button showHideButton;
    LinearLayout exposureLayout;
    LinearLayout zoomLayout;
    ImageView panelIcon;
    ImageView exposureIcon;
    ImageView zoomIcon;
    FrameLayout progressCircleLayout;
    ImageView progressCircleView;
    ImageView timeNumView;

    public MySurfaceView cameraView;


    String deviceModel = android.os.Build.MODEL;
    String deviceManufacturer = Build.MANUFACTURER;

    /**
     * Cached platform level. It is compared with version codes to choose between setRotation,
     * setBackground and focus-area calls and their older fallbacks.
     */
    final int sdkInt = android.os.Build.VERSION.SDK_INT;
    final boolean primaryFlag = true;

    final boolean secondaryFlag = false;

    /**
     * Set only for request 105 in onActivityResult and consumed by the next onResume, which then
     * runs checkPendingSave instead of a plain thumbnail refresh.
     */
    Boolean resultPending = false;
    /**
     * Records whether the request 105 result was RESULT_OK. Before API 24, checkPendingSave moves
     * an edited file already in the save folder only when this is true.
     */
    Boolean saveResult = false;
    /**
     * Set by onPhotoTaken. The next onResume clears it and asks the ad manager for a fresh
     * interstitial.
     */
    Boolean reloadFlag = false;

    /**
     * Request codes handed to ActivityCompat.requestPermissions. onRequestPermissionsResult reacts
     * only to storagePermissionCode.
     */
    protected int cameraPermissionCode = 20;
    protected int storagePermissionCode = 21;


    /**
     * onBackPressed sets exitRequested true and exitFlag false, then calls adManager.handleExit().
     * The activity's own back handling runs only if exitFlag is true once that call returns.
     */
    public boolean exitRequested = false;
    public boolean exitFlag = false;

    /**
     * Overlay views built on the first initFocusOverlay call and resized by
     * updateFocusOverlayLayout on every resume.
     */
    FrameLayout focusLayout = null;
    ImageView focusRingView = null;
    ZoomRingView zoomRingView = null;

    /**
     * Records which of the two bottom bars the show/hide buttons last left visible.
     * hidePausedScreen restores that bar after a freeze ends.
     */
    boolean bottomBarVisible = true;

    /**
     * Brightness step from 0 to 8. It maps to window brightness (level + 2) / 10, so 0 gives 0.2,
     * 4 gives 0.6 and 8 gives 1.0.
     */
    int brightnessLevel = 0;
    /**
     * Seek-bar progress as an offset from minExposure. The camera always receives minExposure +
     * exposureLevel.
     */
    public int exposureLevel = 0;


    OrientationEventListener orientationListener;

    int focusRingWidth;
    int focusRingHeight;
    int zoomRingWidth;
    int zoomRingHeight;


    public DisplayMetrics displayMetrics;

    boolean pendingFlag = false;
    String pendingFilePath;

    /**
     * Display rotation in degrees, read once in initCameraSettings. computeRotation adds it to the
     * sensor orientation.
     */
    int displayRotation = 0;

    /**
     * In orientationMode 0, useBackCamera decides whether the listener reads CameraInfo for the
     * back or the front camera id.
     */
    public int cameraIndex = -1;
    public boolean useBackCamera = false;
    public boolean switchingCamera = false;
    /**
     * Seconds without input before idleRunnable finishes the activity; 600 is ten minutes.
     * resetIdleTimer and onResume reload the countdown from it.
     */
    static int idleTimeoutSeconds = 600;


    /**
     * While this is null, ACTION_DOWN never shows the focus ring or sets touchDown, so touches
     * neither focus nor trigger tap and long-press actions.
     */
    public List<String> supportedFocusModes = null;
    public boolean zoomSupported = false;
    public boolean exposureSupported = false;
    /**
     * setFocusArea does nothing while this is 0.
     */
    public int maxFocusAreas = 0;


    /**
     * zoomRatios holds one ratio per camera zoom index from 0 to maxZoomIndex, and zoomIndex is
     * the index last applied. zoomEnabled gates pinch zoom, volume-key zoom and the zoom bar.
     */
    public boolean zoomEnabled = false;
    public int zoomIndex = 0;
    public int maxZoomIndex = 0;
    public List<Float> zoomRatios = new ArrayList<Float>();
    /**
     * When both are 0, onResume hides the exposure controls and volume mode 4 passes keys on to
     * the system.
     */
    public int minExposure = 0;
    public int maxExposure = 0;
    /**
     * MessageHandler switches the torch off for the paused screen only when torchAvailable and
     * torchOn are both true.
     */
    public boolean torchAvailable = false;
    public boolean torchOn = false;
    /**
     * Full path for the next saved photo. generateFileName fills it, and capturePhoto and the
     * paused-screen save button use it.
     */
    public String pendingPhotoPath = null;
    /**
     * Besides locking capture, it stops ACTION_UP from starting a focus, blocks volume mode 5
     * freezing, and makes the autofocus callback hide the ring without acting.
     */
    boolean capturing = false;
    /**
     * Mode 0 rotates the preview from an OrientationEventListener. Mode 1 leaves rotation to
     * orientationProcessor and writes an EXIF orientation tag when the paused screen is saved.
     */
    public int orientationMode = 1;

    /**
     * frozen true with pausedScreenShown false means a freeze is starting; both true means the
     * paused screen is up. frozenControlsEnabled is false while the paused screen fades out, so a
     * new freeze cannot start until that animation ends.
     */
    public boolean frozen = false;
    public boolean pausedScreenShown = false;
    boolean frozenControlsEnabled = true;

    /**
     * Created on each resume, and only when cameraMode is not 1, because only then is the touch
     * listener installed.
     */
    ScaleGestureDetector scaleDetector = null;
    /**
     * Range the pinch handler clamps currentZoom to. currentZoom is snapped to the chosen zoom
     * ratio after every pinch step and bar move.
     */
    public float minZoom = 1.0f;
    public float maxZoom = 1.0f;
    public float currentZoom = 1.0f;

    /**
     * Overlay size in pixels, set in onResume from the camera view's swapped dimensions:
     * screenWidth takes viewHeight and screenHeight takes viewWidth.
     */
    private int screenWidth = 0;
    private int screenHeight = 0;

    /**
     * Lets initFocusOverlay build and attach the overlay only once per activity instance.
     */
    boolean focusOverlayReady = false;

    /**
     * Built in initCameraSettings and used only by ZoomRingView.onDraw, so they must exist before
     * the zoom ring first draws.
     */
    Paint strokePaint = null;
    Paint textPaint = null;

    /**
     * Lets the pre-draw listener read the bottom bar height just once.
     */
    Boolean heightMeasured = false;

    /**
     * Target edge in pixels for sampling the last-photo thumbnail. It is 64 until the first
     * pre-draw replaces it with the bottom bar's height.
     */
    public int thumbnailSize = 64;
    /**
     * initCameraSettings replaces maxMemory with the VM heap limit and picks memoryBudget in tiers
     * from it.
     */
    long maxMemory = 8 * 1024 * 1024;
    public long memoryBudget = 1 * 1024 * 1024;

    /**
     * Created lazily by loadSounds and released in onDestroy. soundIds maps "take_picture",
     * "pause_preview" and "beat_sound" to the ids SoundPool.load returns.
     */
    private SoundPool soundPool;
    private HashMap<String, Integer> soundIds = new HashMap<String, Integer>();

    /**
     * EXIF orientation passed to takePicture and requestPreviewFrame. computeRotation derives it,
     * and it also picks the countdown digit's rotation.
     */
    public int photoOrientation = ExifInterface.ORIENTATION_ROTATE_90;

    int lastOrientation = ExifInterface.ORIENTATION_ROTATE_90;

    /**
     * Set in onCreate only when the promo check and the network both pass. onBackPressed then
     * opens the rating or share screen instead of exiting, but only in the PRO_PROMO edition.
     */
    boolean playRatingAvailable = false;
    boolean shareAppAvailable = false;

    /**
     * touchDown is true from an accepted ACTION_DOWN until ACTION_UP. focusBusy is true from an
     * autoFocus request until its callback, and no new focus gesture starts while it is set.
     */
    boolean touchDown = false;
    boolean focusBusy = false;


    /**
     * Circle overlay shown only during a pinch. It shows the zoom ratio currently applied to the
     * camera.
     */
    public class ZoomRingView extends View {

        /**
         * Written by ScaleListener.onScale and reset to 1.0 by initFocusOverlay, and then shown as
         * "x" followed by the value.
         */
        public float zoomRatio = 1.0f;

        public ZoomRingView(Context context) {
            super(context);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // The ring fills the view; the ratio set by the pinch handler is drawn at its centre.
            float radius = Math.min(getWidth(), getHeight()) / 2.0f - strokePaint.getStrokeWidth();
            // Subtracting the stroke width from the radius keeps the 3-pixel stroke inside the
            // view's bounds.
            canvas.drawCircle(getWidth() / 2.0f, getHeight() / 2.0f, radius, strokePaint);
            String label = "x" + zoomRatio;
            // The text is centred horizontally by its measured width. The baseline sits at (height
            // - ascent - descent) / 2 with a negative ascent, so for height 300, ascent -30 and
            // descent 8 it lands at 161 and the glyphs straddle the centre.
            canvas.drawText(label, (getWidth() - textPaint.measureText(label)) / 2.0f,
                    (getHeight() - textPaint.ascent() - textPaint.descent()) / 2.0f, textPaint);
        }

    }

    /**
     * Turns a continuous pinch into the camera's discrete zoom steps and keeps the zoom bar and
     * zoom ring in step.
     */
    class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

        /**
         * Swaps the focus ring for the zoom ring. Clearing touchDown means the lifting finger at
         * the end of the pinch does not start a focus or a tap action.
         */
        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            focusRingView.setVisibility(View.INVISIBLE);
            zoomRingView.setVisibility(View.VISIBLE);
            touchDown = false;
            return true;
        }

        /**
         * The detector's factor is relative to the last event, so it is multiplied into
         * currentZoom, which carries the running ratio between events.
         */
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            float scaleFactor = detector.getScaleFactor();
            float previousZoom = currentZoom;
            currentZoom *= scaleFactor;

            // clamp to the supported range and keep the effective factor in step
            if (currentZoom > maxZoom) {
                currentZoom = maxZoom;
                scaleFactor = maxZoom / previousZoom;
            } else if (currentZoom < minZoom) {
                currentZoom = minZoom;
                scaleFactor = minZoom / previousZoom;
            }

            // The direction of the pinch picks the search. Zooming in takes the first ratio at or
            // above the target, and zooming out takes the last ratio at or below it. With ratios
            // [1.0, 1.5, 2.0], currentZoom 1.0 and factor 1.2, the target 1.2 picks index 1. A
            // factor of exactly 1.0 keeps the index.
            float targetZoom = currentZoom;
            if (scaleFactor > 1.0f) {
                for (int index = 0; index <= maxZoomIndex; index++) {
                    if (targetZoom <= zoomRatios.get(index)) {
                        zoomIndex = index;
                        break;
                    }
                }
            } else if (scaleFactor < 1.0f) {
                // If no ratio is at or below the target, the loop ends without a match and
                // zoomIndex keeps its old value; the same holds above when no ratio reaches the
                // target.
                for (int index = maxZoomIndex; index >= 0; index--) {
                    if (targetZoom >= zoomRatios.get(index)) {
                        zoomIndex = index;
                        break;
                    }
                }
            }

            // After the camera and bar are set, currentZoom snaps to the chosen ratio, so the next
            // event multiplies from a real step. In the example above the next event starts from
            // 1.5, not 1.2.
            cameraView.setZoom(zoomIndex);
            // When the progress changes, the bar's own listener also applies the same index and
            // ratio.
            zoomSeekBar.setProgress(zoomIndex);
            currentZoom = zoomRatios.get(zoomIndex);

            // The label reads the index back from the camera view rather than using zoomIndex, so
            // it shows what the camera reports.
            zoomRingView.zoomRatio = zoomRatios.get(cameraView.getZoom());
            zoomRingView.invalidate();
            return true;
        }

        /**
         * The focus ring is re-centred and reset to white but left hidden, ready for the next
         * ACTION_DOWN.
         */
        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            zoomRingView.setVisibility(View.INVISIBLE);
            moveFocusRing(screenWidth / 2, screenHeight / 2);
            focusRingView.setImageDrawable(getResources().
                    getDrawable(R.drawable.focus_rect_white));
            focusRingView.setVisibility(View.INVISIBLE);
            super.onScaleEnd(detector);
        }
    }

    /**
     * Helper objects created with the activity. onCreate hands each of them this activity before
     * any of them is used.
     */
    public com.calletor.camera.jkpmagnifiercamera.manager.AdManager adManager = new com.calletor.camera.jkpmagnifiercamera.manager.AdManager();
    public com.calletor.camera.jkpmagnifiercamera.manager.BillingManager purchaseManager = new com.calletor.camera.jkpmagnifiercamera.manager.BillingManager();
    public com.calletor.camera.jkpmagnifiercamera.dialog.DrawerDialog drawerDialog = new com.calletor.camera.jkpmagnifiercamera.dialog.DrawerDialog();
    public com.calletor.camera.jkpmagnifiercamera.orientation.OrientationProcessor orientationProcessor = new com.calletor.camera.jkpmagnifiercamera.orientation.OrientationProcessor();
    public com.calletor.camera.jkpmagnifiercamera.storage.PreferenceStore settings = new com.calletor.camera.jkpmagnifiercamera.storage.PreferenceStore();
    public com.calletor.camera.jkpmagnifiercamera.storage.SaveFolderManager folderStore = new com.calletor.camera.jkpmagnifiercamera.storage.SaveFolderManager();
    com.calletor.camera.jkpmagnifiercamera.storage.SharedFileManager fileStore = new com.calletor.camera.jkpmagnifiercamera.storage.SharedFileManager();


    /**
     * Set to this in onCreate. The FileObserver callback uses it to post work back to the UI
     * thread.
     */
    MainActivity parentActivity;
    boolean busyFlag = false;
    boolean promoAvailable = false;
    /** Whether onCreate loaded the usage, ad and save-folder settings that onDestroy writes back. */
    boolean settingsLoaded = false;

    /**
     * Handler on the thread that builds the activity. It drives only the capture spinner.
     */
    Handler handler = new Handler();

    /**
     * waitBitmap is decoded in initCameraSettings and rotated per frame. Twelve frames give 30
     * degrees per 200 ms tick, one turn every 2.4 seconds.
     */
    Bitmap waitBitmap = null;
    int spinnerFrames = 12;
    int spinnerFrameIndex = 0;

    /**
     * Reposts itself every 200 ms only while capturing is true. Once message 771 clears capturing,
     * the loop ends on its next tick without a removeCallbacks call.
     */
    Runnable spinnerRunnable = new Runnable() {
        public void run() {
            if (capturing) {
                advanceSpinner();
                handler.postDelayed(spinnerRunnable, 200);
            }
        }
    };

    /**
     * True from the end of onPause until the end of onResume.
     */
    Boolean pausedState = false;


    /**
     * Draws spinner frame 0 unrotated, with the same hue rotation as the rest of the interface.
     */
    void resetSpinnerFrame() {

        spinnerFrameIndex = 0;

        Matrix matrix = new Matrix();
        matrix.postRotate(0);

        Bitmap waitRotated = Bitmap.createBitmap(waitBitmap, 0, 0,
                waitBitmap.getWidth(), waitBitmap.getHeight(), matrix, true);
        Drawable waitDrawable = new BitmapDrawable(waitRotated);
        ColorMatrix cMatrix = new ColorMatrix();
        // Each colour style index turns the hue by 22.5 degrees, so style 8 gives 180 degrees.
        ColorMatrixUtils.setHueRotation(cMatrix, settings.colorStyle * 22.5f);
        waitDrawable.setColorFilter(new ColorMatrixColorFilter(cMatrix));
        progressCircleView.setBackgroundDrawable(waitDrawable);
    }


    /**
     * Draws the next spinner frame, rotated by its frame number times 360 / spinnerFrames.
     */
    void advanceSpinner() {

        spinnerFrameIndex++;

        Matrix matrix = new Matrix();
        // Integer arithmetic: frame 5 gives 5 * 360 / 12 = 150 degrees. Frame 12 gives 360, which
        // looks the same as frame 0.
        matrix.postRotate(spinnerFrameIndex * 360 / spinnerFrames);

        Bitmap waitRotated = Bitmap.createBitmap(waitBitmap, 0, 0,
                waitBitmap.getWidth(), waitBitmap.getHeight(), matrix, true);
        Drawable waitDrawable = new BitmapDrawable(waitRotated);
        ColorMatrix cMatrix = new ColorMatrix();
        ColorMatrixUtils.setHueRotation(cMatrix, settings.colorStyle * 22.5f);
        waitDrawable.setColorFilter(new ColorMatrixColorFilter(cMatrix));
        progressCircleView.setBackgroundDrawable(waitDrawable);

        // Wrapping after frame 12 is drawn makes the next tick start again at 30 degrees.
        if (spinnerFrameIndex >= spinnerFrames) {
            spinnerFrameIndex = 0;
        }
    }


    /**
     * Without mounted external storage the activity only shows a toast and finishes. Calling
     * finish() inside onCreate sends the activity straight to onDestroy without onStart, onResume
     * or onPause.
     */
    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        parentActivity = this;

        // Decides whether the promotion item, rating screen and share screen can appear at all.
        promoAvailable = ProUtil.isPromoAvailable(this);

        // Each helper gets the activity before any settings load, because later calls in this
        // method go through them.
        adManager.chooseAdNetwork(this);
        purchaseManager.setActivity(this);
        drawerDialog.attach(this);
        orientationProcessor.setActivity(this);
        settings.setActivity(this);
        folderStore.setActivity(this);
        fileStore.setActivity(this);


        boolean sdCardExist = Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED);
        settingsLoaded = sdCardExist;
        if (sdCardExist) {

            // Settings load before folderStore.ensureDirectories so it works on the saved folder
            // choice.
            settings.loadAdSettings();

            settings.loadExEditorTime();
            settings.loadSaveFolder();
            folderStore.ensureDirectories();

            // Prepares the paints, the spinner bitmap, the display rotation and
            // colorEffectSettings, all of which later steps and onResume read.
            initCameraSettings();

            displayMetrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);


            // Window features must be requested before setContentView, or the framework throws.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);

            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.hide();
            }


            // All findViewById calls, here and in initViews, depend on this layout being set
            // first.
            setContentView(R.layout.activity_main);

            // Keeps the display on while this window is visible.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            cameraView = findViewById(R.id.surface_camera);
            cameraView.setMainActivity(this);
            orientationProcessor.createListener();

            // Only the LITE_ALT edition uses the sensor listener (mode 0). All others use
            // orientationProcessor (mode 1).
            if (AppConfig.edition == EditionType.LITE_ALT) {
                orientationMode = 0;
            } else {
                orientationMode = 1;
            }


            // The listener exists only in mode 0, which is why onPause and onResume check
            // orientationMode before touching it.
            if (orientationMode == 0) {
                orientationListener = new OrientationEventListener(
                        this,
                        SensorManager.SENSOR_DELAY_NORMAL) {

                    @Override
                    public void onOrientationChanged(int theRotation) {

                        if (theRotation == ORIENTATION_UNKNOWN) return;

                        // Sensor events can arrive before the camera is open or after it is
                        // released, and those are ignored.
                        if (cameraView.camera == null) return;

                        CameraInfo info =
                                new CameraInfo();


                        if (useBackCamera) {
                            Camera.getCameraInfo(cameraView.backCameraId, info);
                        } else {
                            Camera.getCameraInfo(cameraView.frontCameraId, info);
                        }

                        // Rounds the sensor angle to the nearest multiple of 90: 44 gives 0, 100
                        // gives 90, 350 gives 360. The modulo below folds 360 back to 0.
                        int rotation = (theRotation + 45) / 90 * 90;

                        int displayOrientation;

                        // A front camera's orientation is subtracted and a back camera's is added.
                        // With a sensor orientation of 270 and a rotation of 90, the front camera
                        // gives (270 - 90 + 360) % 360 = 180 and the back camera gives 0.
                        if (info.facing == CameraInfo.CAMERA_FACING_FRONT) {
                            displayOrientation =
                                    (info.orientation - rotation + 360) % 360;
                        } else {
                            displayOrientation = (info.orientation + rotation) % 360;
                        }

                        cameraView.setRotation(displayOrientation);
                    }

                };
            }

            // The sound pool is built early; capturePhoto, pausePreview and the countdown call
            // loadSounds again, and it does nothing when the pool exists.
            loadSounds();

            settings.loadMainSettings();
            settings.loadPhotoSettings();

            // The torch state is seeded from the "flashlight at start" setting, so it must be read
            // after loadMainSettings.
            torchOn = settings.enableFlashlightAtStart;

            // Usage and rating settings must be loaded before the two checks below read
            // appUsedCount and the rating and share flags.
            settings.loadRatingSettings();
            settings.loadUsageSettings();

            boolean networkAvailable = NetworkUtil.isNetworkAvailable(this);

            if (promoAvailable && networkAvailable) {
                // Counts that are multiples of 10 offer rating, and multiples of 95 offer sharing,
                // while the matching flag is still 0. A count of 190 meets both, and onBackPressed
                // then tries rating first.
                if (settings.appUsedCount % 10 == 0 && settings.playRatingFlag == 0) {
                    playRatingAvailable = true;
                }
            }

            if (promoAvailable && networkAvailable) {
                if (settings.appUsedCount % 95 == 0 && settings.shareAppFlag == 0) {

                    shareAppAvailable = true;
                }
            }

            // initViews needs the settings loaded above, because applyColorStyle reads colorStyle.
            initViews();

            // Stored so onPause can restore it. The window's default is BRIGHTNESS_OVERRIDE_NONE
            // (-1), which onPause raises to 0.2.
            originalBrightness = getWindow().getAttributes().screenBrightness;
        } else {
            Toast.makeText(this,
                    getString(R.string.AlertMessageNoSD_ForCapture),
                    Toast.LENGTH_LONG).show();
            finish();
        }
    }


    /**
     * Disposes the billing helper and nulls it so no later call reaches a disposed helper.
     */
    @Override
    protected void onDestroy() {
        if (purchaseManager.iabHelper != null) {
            purchaseManager.iabHelper.dispose();
            purchaseManager.iabHelper = null;
        }


        // Without external storage onCreate loaded none of these, so their defaults are not
        // written over the stored values.
        if (settingsLoaded) {
            settings.saveUsageSettings();
            settings.saveSaveFolder();
            settings.saveAdSettings();
        }
        // Releasing the pool frees its loaded sounds. Nulling it makes any later loadSounds build
        // a new one.
        if (soundPool != null) {
            soundPool.release();
            soundPool = null;
        }
        // Ad teardown comes before super.onDestroy.
        adManager.reset();
        super.onDestroy();
    }


    /**
     * The camera view is paused only when camera permission exists. Without it, onResume never
     * opened the camera.
     */
    @SuppressLint("NewApi")
    @Override
    protected void onPause() {

        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            cameraView.pause();
        }

        adManager.pauseAds();


        // Hands back the brightness saved in onCreate while this screen is not in front. Values
        // under 0.2 become 0.2, so leaving never sets a darker screen than that.
        WindowManager.LayoutParams layout = getWindow().getAttributes();
        if (originalBrightness < 0.2f) {
            layout.screenBrightness = 0.2f;
        } else {
            layout.screenBrightness = originalBrightness;
        }
        getWindow().setAttributes(layout);

        if (orientationMode == 0) {
            if (orientationListener.canDetectOrientation()) {
                orientationListener.disable();
            }
        }

        orientationProcessor.stop();

        // Both timers stop here, and onResume clears capturing and calls enableControls, so a
        // countdown cut off by leaving does not leave the controls locked.
        countdownHandler.removeCallbacks(countdownRunnable);
        idleHandler.removeCallbacks(idleRunnable);

        // onResume starts a new watcher on the save folder.
        if (fileObserver != null) {
            fileObserver.stopWatching();
        }

        pausedState = true;
        super.onPause();
    }

    /**
     * Everything that needs the camera runs only with camera permission. The ad, control, timer
     * and thumbnail steps after that block run on every resume.
     */
    @Override
    protected void onResume() {
        super.onResume();

        boolean cameraPermissionFlag = false;

        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            cameraPermissionFlag = true;
        } else {
            // Without permission the camera block is skipped this time. The system dialog or the
            // rationale dialog takes over, and a later resume tries again.
            requestCameraPermission();
        }


        if (cameraPermissionFlag) {

            // Cameras are detected before the colour-effect settings are loaded and written back,
            // and before openCamera.
            cameraView.detectCameras();

            settings.loadColorEffect();
            settings.saveColorEffect();


            // If the camera could not be taken, for example because another app holds it, the
            // screen says so and finishes instead of running without a camera.
            cameraView.openCamera(false);
            if (cameraView.isCameraReleased()) {
                Toast.makeText(this, getString(R.string.camera_used_by_other_app), Toast.LENGTH_LONG).show();
                finish();
                return;
            }

            // Parameters must be loaded before viewWidth and viewHeight are read just below.
            cameraView.loadCameraParameters();

            // The view's dimensions are swapped because the preview is handled as rotated by 90
            // degrees. The same swap appears in updatePreviewLayout and setFocusArea.
            screenWidth = cameraView.viewHeight;
            screenHeight = cameraView.viewWidth;

            // The overlay needs screenWidth and screenHeight, so it must come after the two
            // assignments above.
            initFocusOverlay();

            updateFocusOverlayLayout();


            // In cameraMode 1 no touch listener is installed, so there is no tap focus and no
            // pinch zoom; only a missing back camera is reported.
            if (settings.colorEffectSettings.cameraMode == 1) {
                if (settings.colorEffectSettings.backCameraFound == false) {
                    showMessage(getString(R.string.back_camera_cannot_find));
                }
            } else {
                scaleDetector = new ScaleGestureDetector(this, new ScaleListener());
                cameraView.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {

                        resetIdleTimer();

                        // The scale detector sees each event before handleTouch, so onScaleBegin
                        // can clear touchDown before the final ACTION_UP. Returning true consumes
                        // the gesture, so MOVE and UP events keep arriving.
                        if (zoomEnabled) {
                            scaleDetector.onTouchEvent(event);
                        }
                        handleTouch(v, event);
                        return true;
                    }
                });
            }


            // A surface that is already available has its preview reset before init; a new surface
            // goes straight to init.
            if (cameraView.isAvailable()) {
                cameraView.resetPreview();
                cameraView.init();
            } else {
                cameraView.init();
            }


            // The bar runs from 0 to the width of the range and starts in the middle. With a range
            // of -12 to 12 the maximum is 24 and the start is 12, which the bar listener turns
            // into compensation 0.
            if (minExposure == 0 && maxExposure == 0) {
                exposureLayout.setVisibility(View.GONE);
            } else {
                exposureSeekBar.setMax(maxExposure - minExposure);
                exposureLevel = (maxExposure - minExposure) / 2;
                exposureSeekBar.setProgress(exposureLevel);
            }


            // The bar's maximum is the last zoom index, and the start is the middle index: with 31
            // ratios that is index 15.
            if (zoomEnabled) {
                zoomSeekBar.setMax(zoomRatios.size() - 1);
                zoomSeekBar.setProgress(zoomRatios.size() / 2);
                zoomIndex = zoomRatios.size() / 2;
                // The reopened camera starts at zoom 0, and the listener does not fire when the bar
                // already stands at this index.
                cameraView.setZoom(zoomIndex);
                currentZoom = zoomRatios.get(zoomIndex);
            } else {
                zoomLayout.setVisibility(View.GONE);
            }
        }

        if (cameraPermissionFlag) {
            boolean storagePermissionFlag = false;

            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                storagePermissionFlag = true;
            } else if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        storagePermissionCode);
            }

            if (storagePermissionFlag) {
                // With storage permission, the folders are checked first and then a new watcher
                // starts on the resulting save folder.
                folderStore.ensureDirectories();
                checkSaveFolder();


                fileObserver = createFileObserver(folderStore.getSaveFolderPath());
                if (fileObserver != null) {
                    fileObserver.startWatching();
                }
            }
        }

        adManager.resumeAds();

        // Set by onPhotoTaken, so a fresh interstitial is loaded only on the first resume after
        // the photo viewer opened.
        if (reloadFlag == true) {
            reloadFlag = false;

            adManager.loadInterstitial();
        }

        // Clears any capture lock left from before the pause, together with enableControls on the
        // next line.
        capturing = false;
        enableControls();

        // Hides a countdown digit that onPause may have left on screen.
        timeNumView.setVisibility(View.GONE);

        // A freeze that began but whose paused screen never appeared (pausedScreenShown still
        // false) is dropped, so controls are not left locked after returning.
        if (frozen && pausedScreenShown == false) {
            frozen = false;
            pausedScreenShown = false;
            frozenControlsEnabled = true;
        }

        // With displayRotation 0 this sets photoOrientation to ORIENTATION_ROTATE_90, matching
        // lastOrientation's start value.
        computeRotation(ExifInterface.ORIENTATION_ROTATE_90);

        computeRotation(ExifInterface.ORIENTATION_ROTATE_90);


        // Returning from the request 105 activity runs checkPendingSave and then clears the shared
        // files. Any other resume just reloads the newest photo and its thumbnail.
        if (resultPending == true) {
            resultPending = false;

            settings.loadExEditorTime();
            checkPendingSave();
            fileStore.clearSharedFiles();
        } else {
            refreshLastPhoto();
            updateThumbnail();
        }
        // Restarts the idle countdown from its full value. The first tick comes one second later,
        // and onPause removes it again.
        idleCountdown = idleTimeoutSeconds;
        idleHandler.postDelayed(idleRunnable, 1000);

        orientationProcessor.start();

        if (orientationMode == 0) {
            if (orientationListener.canDetectOrientation()) {
                orientationListener.enable();
            }

        }

        // Re-applies the brightness step, since onPause handed the original brightness back. Step
        // 4 gives 0.6.
        panelSeekBar.setProgress(brightnessLevel);
        WindowManager.LayoutParams layout = getWindow().getAttributes();
        layout.screenBrightness = (float) (brightnessLevel + 2) / 10.0f;
        getWindow().setAttributes(layout);

        // Runs after the camera block, so the camera view's dimensions are known.
        updatePreviewLayout();

        pausedState = false;
    }

    @Override
    protected void onStart() {
        super.onStart();

        adManager.startAds();
    }

    @Override
    protected void onStop() {
        super.onStop();

        adManager.stopAds();
    }


    /**
     * The hardware camera key captures when the camera is open and controls are unlocked. When the
     * camera is open the key is consumed even if controls are locked, so it never reaches the
     * system.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = true;

        if (event.getKeyCode() == KeyEvent.KEYCODE_CAMERA) {


            resetIdleTimer();

            boolean available = (cameraView != null && cameraView.camera != null);

            if (available == true) {

                // controlsEnabled is false during capture and freeze, so a second press cannot
                // start another capture.
                if (controlsEnabled) {

                    resetIdleTimer();

                    longPressFocus = false;
                    tapFocus = false;
                    startCapture();
                }
                return handled;
            }
        }

        // All other keys, and the camera key without an open camera, get the default handling.
        handled = super.onKeyDown(keyCode, event);

        return handled;
    }


    // Volume key mode: 0 default, 1 capture, 2 zoom, 3 brightness, 4 exposure, 5 pause preview, 6 up captures / down pauses
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean handled = true;

        Integer volumeKeyMode = Integer.valueOf(settings.volumeKey);


        // In mode 6 each volume key is remapped to a mode. Any other key keeps mode 6 and reaches
        // the final else, which passes it to the system.
        if (volumeKeyMode == 6) {

            int keyCode = event.getKeyCode();

            if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
                volumeKeyMode = 1;
            } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
                volumeKeyMode = 5;
            }
        }

        // Mode 0 leaves all keys, volume included, to the system.
        if (volumeKeyMode == 0) {
            handled = super.dispatchKeyEvent(event);
        } else if (volumeKeyMode == 1) {


            // In mode 1 both volume keys capture on ACTION_DOWN. Their ACTION_UP, and presses
            // while frozen or without a camera, are consumed with no action, so the system volume
            // never changes in this mode.
            int keyActionType = event.getAction();

            int keyCode = event.getKeyCode();

            switch (keyCode) {
                case KeyEvent.KEYCODE_VOLUME_DOWN:
                case KeyEvent.KEYCODE_VOLUME_UP:


                    resetIdleTimer();

                    boolean available =
                            (frozen == false &&
                                    cameraView != null && cameraView.camera != null);

                    if (available == true) {
                        if (keyActionType == KeyEvent.ACTION_DOWN) {

                            if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {

                                if (controlsEnabled) {

                                    resetIdleTimer();

                                    longPressFocus = false;
                                    tapFocus = false;
                                    startCapture();
                                }
                            } else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {

                                if (controlsEnabled) {

                                    resetIdleTimer();

                                    longPressFocus = false;
                                    tapFocus = false;
                                    startCapture();

                                }
                            }
                        }
                    }
                    break;
                default:
                    handled = super.dispatchKeyEvent(event);
                    break;
            }
        } else if (volumeKeyMode == 2) {


            // In mode 2 each press moves one zoom index, clamped to the bar's range. When zoom is
            // not available the key goes to the system and changes volume instead.
            int keyActionType = event.getAction();

            int keyCode = event.getKeyCode();

            switch (keyCode) {
                case KeyEvent.KEYCODE_VOLUME_DOWN:
                case KeyEvent.KEYCODE_VOLUME_UP:
                    resetIdleTimer();

                    boolean available = (zoomEnabled &&
                            cameraView != null && cameraView.camera != null);

                    if (available == true) {


                        if (keyActionType == KeyEvent.ACTION_DOWN) {


                            if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
                                // Setting the bar's progress also fires its listener, which
                                // updates currentZoom to the new ratio.
                                if (controlsEnabled) {
                                    zoomIndex--;
                                    if (zoomIndex < 0) zoomIndex = 0;
                                    zoomSeekBar.setProgress(zoomIndex);
                                    cameraView.setZoom(zoomIndex);
                                }
                            } else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
                                if (controlsEnabled) {
                                    zoomIndex++;
                                    if (zoomIndex > zoomSeekBar.getMax()) {
                                        zoomIndex = zoomSeekBar.getMax();
                                    }
                                    zoomSeekBar.setProgress(zoomIndex);
                                    cameraView.setZoom(zoomIndex);
                                }
                            }
                        }
                    } else {
                        handled = super.dispatchKeyEvent(event);
                    }
                    break;
                default:
                    handled = super.dispatchKeyEvent(event);
                    break;
            }
        } else if (volumeKeyMode == 3) {

            // In mode 3 the keys step brightness between 0 and 8, using the same (level + 2) / 10
            // mapping as the brightness bar.
            int keyActionType = event.getAction();

            int keyCode = event.getKeyCode();

            switch (keyCode) {
                case KeyEvent.KEYCODE_VOLUME_DOWN:
                case KeyEvent.KEYCODE_VOLUME_UP:
                    resetIdleTimer();

                    boolean available = (cameraView != null && cameraView.camera != null);

                    if (available == true) {

                        if (keyActionType == KeyEvent.ACTION_DOWN) {


                            if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {


                                if (controlsEnabled) {
                                    brightnessLevel--;
                                    if (brightnessLevel < 0) {
                                        brightnessLevel = 0;
                                    }
                                    panelSeekBar.setProgress(brightnessLevel);
                                    WindowManager.LayoutParams layout = getWindow().getAttributes();
                                    layout.screenBrightness = (float) (brightnessLevel + 2) / 10.0f;
                                    getWindow().setAttributes(layout);
                                }
                            } else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
                                if (controlsEnabled) {
                                    brightnessLevel++;
                                    if (brightnessLevel > 8) {
                                        brightnessLevel = 8;
                                    }
                                    panelSeekBar.setProgress(brightnessLevel);
                                    WindowManager.LayoutParams layout = getWindow().getAttributes();
                                    layout.screenBrightness = (float) (brightnessLevel + 2) / 10.0f;
                                    getWindow().setAttributes(layout);
                                }
                            }
                        }
                    } else {
                        handled = super.dispatchKeyEvent(event);
                    }
                    break;
                default:
                    handled = super.dispatchKeyEvent(event);
                    break;
            }
        } else if (volumeKeyMode == 4) {

            // In mode 4 the keys step exposure within the range from onResume. The range counts as
            // available when either bound is non-zero.
            int keyActionType = event.getAction();

            int keyCode = event.getKeyCode();

            switch (keyCode) {
                case KeyEvent.KEYCODE_VOLUME_DOWN:
                case KeyEvent.KEYCODE_VOLUME_UP:
                    resetIdleTimer();

                    boolean available = (minExposure != 0 || maxExposure != 0) && cameraView != null && cameraView.camera != null;

                    if (available == true) {

                        if (keyActionType == KeyEvent.ACTION_DOWN) {


                            if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {


                                if (controlsEnabled) {
                                    exposureLevel--;
                                    if (exposureLevel < 0) {
                                        exposureLevel = 0;
                                    }
                                    exposureSeekBar.setProgress(exposureLevel);
                                    // The camera gets the absolute value: with minExposure -3 and
                                    // exposureLevel 0 it receives -3.
                                    cameraView.setExposure(minExposure + exposureLevel);
                                }
                            } else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
                                if (controlsEnabled) {
                                    exposureLevel++;
                                    if (exposureLevel > (maxExposure - minExposure)) {
                                        exposureLevel = (maxExposure - minExposure);
                                    }
                                    exposureSeekBar.setProgress(exposureLevel);
                                    cameraView.setExposure(minExposure + exposureLevel);
                                }
                            }
                        }
                    } else {
                        handled = super.dispatchKeyEvent(event);
                    }
                    break;
                default:
                    handled = super.dispatchKeyEvent(event);
                    break;
            }
        } else if (volumeKeyMode == 5) {


            // In mode 5 both keys toggle freeze. Keys are consumed but ignored while a capture is
            // running, so a freeze cannot start in the middle of one.
            int keyActionType = event.getAction();

            int keyCode = event.getKeyCode();

            switch (keyCode) {
                case KeyEvent.KEYCODE_VOLUME_DOWN:
                case KeyEvent.KEYCODE_VOLUME_UP:
                    resetIdleTimer();

                    boolean available =
                            (capturing == false &&
                                    cameraView != null && cameraView.camera != null);

                    if (available == true) {
                        if (keyActionType == KeyEvent.ACTION_DOWN) {

                            if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {


                                // Freezing is allowed when not frozen and no fade-out is running.
                                // Unfreezing is allowed once the paused screen is fully up.
                                if (frozen == false && frozenControlsEnabled ||
                                        frozen && pausedScreenShown) {

                                    resetIdleTimer();

                                    longPressFocus = false;
                                    tapFocus = false;
                                    toggleFreeze();
                                }
                            } else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {

                                if (frozen == false && frozenControlsEnabled ||
                                        frozen && pausedScreenShown) {

                                    resetIdleTimer();

                                    longPressFocus = false;
                                    tapFocus = false;
                                    toggleFreeze();
                                }
                            }
                        }
                    }
                    break;
                default:
                    handled = super.dispatchKeyEvent(event);
                    break;
            }
        } else {
            // Unknown mode values leave all keys to the system.
            handled = super.dispatchKeyEvent(event);
        }

        return handled;
    }


    /**
     * Back is handled in this order: leave the paused screen, then offer rating, then offer
     * sharing, then exit through the ad manager.
     */
    @Override
    public void onBackPressed() {
        if (frozen && pausedScreenShown) {

            longPressFocus = false;
            tapFocus = false;
            toggleFreeze();
            return;
        }

        // The rating and share screens replace the main screen: this activity finishes right after
        // starting them.
        if (playRatingAvailable && AppConfig.edition == EditionType.PRO_PROMO) {
            Intent intent = new Intent(this, PlayRatingActivity.class);
            startActivity(intent);

            this.finish();
            return;
        }

        if (shareAppAvailable && AppConfig.edition == EditionType.PRO_PROMO) {


            Intent intent = new Intent(this, ShareAppActivity.class);
            startActivity(intent);

            this.finish();
            return;
        }

        // The torch goes off before any exit handling.
        cameraView.setTorchOn(false);

        // exitFlag is reset here, so the default back behaviour (finishing) runs only if
        // handleExit sets it to true.
        exitRequested = true;
        exitFlag = false;
        adManager.handleExit();

        if (exitFlag) {
            super.onBackPressed();
        }
    }

    /**
     * Request codes match the launches in this class: 104 is the folder picker, 106 the photo
     * viewer, 103 the purchase screen, and 1024 and 1025 the two settings screens. Result 105
     * feeds checkPendingSave through resultPending.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled folder picker or photo viewer can report that storage was denied, and
        // storage is then requested again.
        if (requestCode == 104) {

            if (resultCode == RESULT_CANCELED && data != null) {
                Bundle extras = data.getExtras();
                if (extras != null) {
                    boolean storagePermissionDenied = extras.getBoolean("WriteStoragePermissionDeny");

                    if (storagePermissionDenied) {

                        requestStoragePermission();
                    }
                }
            }

        }

        if (requestCode == 104) {

            if (resultCode == RESULT_OK && data != null) {
                Bundle extras = data.getExtras();
                if (extras != null) {
                    // The picked path is saved before the check. checkSaveFolder returns true only
                    // when a custom folder is missing and was reset to a default.
                    settings.saveFolderPath = extras.getString("folder_path");
                    settings.saveSaveFolder();

                    // Both branches restart the watcher on the folder now in effect.
                    // createFileObserver stops the old watcher first.
                    if (checkSaveFolder()) {
                        fileObserver = createFileObserver(folderStore.getSaveFolderPath());
                        if (fileObserver != null) {
                            fileObserver.startWatching();
                        }
                    } else {

                        DialogUtil.showDialog(this,
                                getString(R.string.save_folder_path_equal) + settings.saveFolderPath);


                        fileObserver = createFileObserver(folderStore.getSaveFolderPath());
                        if (fileObserver != null) {
                            fileObserver.startWatching();
                        }
                    }
                }
            }

        }

        if (requestCode == 106) {

            if (resultCode == RESULT_CANCELED && data != null) {
                Bundle extras = data.getExtras();
                if (extras != null) {
                    boolean storagePermissionDenied = extras.getBoolean("WriteStoragePermissionDeny");

                    if (storagePermissionDenied) {

                        requestStoragePermission();
                    }
                }
            }

        }


        // Either result marks a pending return. Only saveResult records whether it was RESULT_OK.
        if (requestCode == 105) {
            if (resultCode == RESULT_OK) {
                resultPending = true;
                saveResult = true;
            } else {
                resultPending = true;
                saveResult = false;
            }
        }

        // A known purchase is marked as restored before the purchases are queried again.
        if (requestCode == 103) {
            if (purchaseManager.purchaseKnown)
                purchaseManager.restored = true;

            purchaseManager.queryPurchases();
        }

        // Each settings screen reloads only its own group of settings on return.
        if (requestCode == 1024) {

            settings.loadMainSettings();
        }

        if (requestCode == 1025) {

            settings.loadPhotoSettings();
        }
    }


    /**
     * Any denied storage permission leads to the same settings dialog, whether or not a rationale
     * would be shown.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] results) {

        if (requestCode == storagePermissionCode) {

            for (int i = 0, len = permissions.length; i < len; i++) {
                String permission = permissions[i];

                if (results[i] == PackageManager.PERMISSION_DENIED) {

                    if (!ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {


                        showStoragePermissionDialog();
                    } else if (Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permission)) {

                        showStoragePermissionDialog();
                    }
                }
            }
        }
    }

    /**
     * When a rationale is due, the custom dialog is shown instead of the system prompt. Its OK
     * button sends the user to this app's system settings page.
     */
    void requestCameraPermission() {

        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {

            showCameraPermissionDialog();
        } else {

            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.CAMERA},
                    cameraPermissionCode);
        }
    }


    void requestStoragePermission() {

        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

            showStoragePermissionDialog();
        } else {

            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    storagePermissionCode);
        }
    }


    /**
     * The dialog cannot be dismissed from outside its buttons. OK opens this package's
     * application-details settings, and Cancel closes the activity, because the screen is useless
     * without the camera.
     */
    void showCameraPermissionDialog() {

        final Dialog dialog = new Dialog(MainActivity.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_request_permission_rationale);
        dialog.setCancelable(false);

        TextView tv1 = dialog.findViewById(R.id.tv_alert_message0);
        TextView tv2 = dialog.findViewById(R.id.tv_alert_message1);
        final Button okButton = dialog.findViewById(R.id.bt_alert_yes);
        final Button cancelButton = dialog.findViewById(R.id.bt_alert_no);

        tv1.setText(getString(R.string.RequestPermission_Camera_Msg0));
        tv2.setText(getString(R.string.RequestPermission_Camera_Msg1));

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();

                Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                Uri uri = Uri.fromParts("package", getPackageName(), null);
                intent.setData(uri);
                startActivity(intent);
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();

                finish();
            }
        });

        dialog.setCancelable(false);
        dialog.show();
    }


    /**
     * Same dialog as for the camera, but Cancel only dismisses it, so the camera keeps working
     * without storage.
     */
    void showStoragePermissionDialog() {

        final Dialog dialog = new Dialog(MainActivity.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_request_permission_rationale);
        dialog.setCancelable(false);

        TextView tv1 = dialog.findViewById(R.id.tv_alert_message0);
        TextView tv2 = dialog.findViewById(R.id.tv_alert_message1);
        final Button okButton = dialog.findViewById(R.id.bt_alert_yes);
        final Button cancelButton = dialog.findViewById(R.id.bt_alert_no);

        tv1.setText(getString(R.string.RequestPermission_WritePermission_Msg0));
        tv2.setText(getString(R.string.RequestPermission_WritePermission_Msg1));

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();

                Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                Uri uri = Uri.fromParts("package", getPackageName(), null);
                intent.setData(uri);
                startActivity(intent);
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.setCancelable(false);
        dialog.show();
    }


    /**
     * Called when the photo viewer opens. It bumps both ad click counters, lets the ad manager
     * decide on an interstitial now, and flags a reload for the next resume.
     */
    void onPhotoTaken() {
        reloadFlag = true;

        settings.adRsmBtnClickCnt++;
        settings.adRsmBtnClickTotCnt++;

        adManager.checkInterstitial();
    }

    /**
     * Touch state shared by handleTouch, autoFocus, startCapture and toggleFreeze. longPressFocus
     * and tapFocus tell the autofocus callback and the action methods how the gesture was
     * classified.
     */
    long touchDownTime;
    int touchDownX;
    int touchDownY;

    boolean touchMoved;
    boolean longPressFocus;
    boolean tapFocus;


    /**
     * ACTION_DOWN places the ring, ACTION_MOVE drags it and records movement, and ACTION_UP
     * classifies the gesture, then sets the focus area and runs autofocus. The autofocus callback
     * later acts on the classification.
     */
    public boolean handleTouch(View view, MotionEvent event) {

        switch (event.getAction()) {


            case MotionEvent.ACTION_DOWN:

                // A focus already pending blocks a new gesture, so each touch maps to at most one
                // focus request.
                if (supportedFocusModes != null && focusBusy == false) {

                    focusRingView.setVisibility(View.VISIBLE);

                    focusRingView.setImageDrawable(getResources().
                            getDrawable(R.drawable.focus_rect_white));

                    moveFocusRing((int) event.getX(), (int) event.getY());

                    touchDown = true;


                    touchDownX = (int) event.getX();
                    touchDownY = (int) event.getY();
                    touchMoved = false;
                    longPressFocus = false;
                    tapFocus = false;
                    // Wall-clock time of the press, compared on ACTION_UP to tell a long press
                    // from a tap.
                    touchDownTime = System.currentTimeMillis();
                }
                break;

            case MotionEvent.ACTION_UP:

                if (touchDown) {
                    // A running capture or a pending focus makes the lift do nothing, but
                    // touchDown is still cleared below.
                    if (capturing == false && focusBusy == false) {
                        int upX = (int) event.getX();
                        int upY = (int) event.getY();

                        int xDelta = Math.abs(touchDownX - upX);
                        int yDelta = Math.abs(touchDownY - upY);

                        int MOVE_THRESHOLD_DP = 64;
                        // The slop is 64 dp turned into pixels, so on a density-3 screen a finger
                        // may drift 192 px on each axis and still count as still.
                        int MOVE_THRESHOLD_PX = DensityUtil.dpToPx(MainActivity.this, MOVE_THRESHOLD_DP);

                        if (xDelta <= MOVE_THRESHOLD_PX && yDelta <= MOVE_THRESHOLD_PX) {

                        } else {
                            touchMoved = true;
                        }

                        if (touchMoved) {
                            longPressFocus = false;
                            longPressFocus = false;
                        } else {
                            // A still press over 500 ms counts as a long press, and anything
                            // shorter as a tap. A moved gesture sets neither, so it still focuses
                            // but triggers no action.
                            long touchUpTime = System.currentTimeMillis();

                            if (touchUpTime - touchDownTime > 500L) {
                                longPressFocus = true;
                            }

                            if (longPressFocus == false) {
                                tapFocus = true;
                            }
                        }


                        // Focus uses the lift point, which after a drag may differ from where the
                        // finger went down.
                        setFocusArea((int) event.getX(), (int) event.getY());
                        autoFocus();
                    }
                    touchDown = false;
                }
                break;

            // Once the drag passes the slop, touchMoved stays true even if the finger returns near
            // its start.
            case MotionEvent.ACTION_MOVE:
                if (touchDown) {
                    if (focusBusy == false) {
                        moveFocusRing((int) event.getX(), (int) event.getY());


                        int moveX = (int) event.getX();
                        int moveY = (int) event.getY();

                        int xDelta = Math.abs(touchDownX - moveX);
                        int yDelta = Math.abs(touchDownY - moveY);

                        int MOVE_THRESHOLD_DP = 64;
                        int MOVE_THRESHOLD_PX = DensityUtil.dpToPx(MainActivity.this, MOVE_THRESHOLD_DP);

                        if (xDelta <= MOVE_THRESHOLD_PX && yDelta <= MOVE_THRESHOLD_PX) {

                        } else {
                            touchMoved = true;
                        }
                    }
                }
                break;

        }

        // The touch listener returns true itself, so this return value is never used.
        return false;
    }


    /**
     * Runs only while the camera view reports a live preview. focusBusy stays true until the
     * camera's callback clears it.
     */
    public void autoFocus() {
        if (cameraView != null &&
                cameraView.previewing == true) {

            focusBusy = true;
            if (cameraView.camera != null) {
                cameraView.camera.autoFocus(new Camera.AutoFocusCallback() {


                    @Override
                    public void onAutoFocus(boolean success, Camera camera) {

                        focusBusy = false;

                        // A focus that finishes during a capture or freeze only hides the ring.
                        // The gesture flags are left for startCapture or toggleFreeze, which
                        // already read them.
                        if (capturing || frozen) {

                            focusRingView.setVisibility(View.INVISIBLE);
                        } else {

                            // On success the ring turns green and fades. Codes 1 or 3 start a
                            // capture and 2 or 4 a freeze, and startCapture or toggleFreeze then
                            // tells the immediate code from the timed one.
                            if (success) {

                                focusRingView.setImageDrawable(getResources().
                                        getDrawable(R.drawable.focus_rect_green));

                                Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.alpha_down);
                                animation.setAnimationListener(new AnimationListener() {

                                    @Override
                                    public void onAnimationStart(Animation animation) {
                                    }

                                    @Override
                                    public void onAnimationRepeat(Animation animation) {
                                    }

                                    @Override
                                    public void onAnimationEnd(Animation animation) {
                                        focusRingView.setVisibility(View.INVISIBLE);
                                    }
                                });
                                focusRingView.startAnimation(animation);


                                if (longPressFocus) {

                                    Integer longPressAction =
                                            Integer.valueOf(settings.longPressAction);
                                    if (longPressAction == 1 ||
                                            longPressAction == 3) {
                                        startCapture();
                                    } else if (longPressAction == 2 ||
                                            longPressAction == 4) {
                                        toggleFreeze();
                                    }

                                } else if (tapFocus) {

                                    Integer tapAction = Integer.valueOf(settings.onePressAction);
                                    if (tapAction == 1 ||
                                            tapAction == 3) {
                                        startCapture();
                                    } else if (tapAction == 2 ||
                                            tapAction == 4) {
                                        toggleFreeze();
                                    }
                                }

                                longPressFocus = false;
                                tapFocus = false;
                            } else {

                                // A failed focus turns the ring red and fades it. No action
                                // follows, and both gesture flags are cleared.
                                focusRingView.setImageDrawable(getResources().
                                        getDrawable(R.drawable.focus_rect_red));

                                Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.alpha_down);
                                animation.setAnimationListener(new AnimationListener() {

                                    @Override
                                    public void onAnimationStart(Animation animation) {
                                    }

                                    @Override
                                    public void onAnimationRepeat(Animation animation) {
                                    }

                                    @Override
                                    public void onAnimationEnd(Animation animation) {
                                        focusRingView.setVisibility(View.INVISIBLE);
                                    }
                                });
                                focusRingView.startAnimation(animation);

                                longPressFocus = false;
                                tapFocus = false;
                            }
                        }
                    }
                });
            }
        }
    }


    // Maps a touch on the rotated preview to the camera's -1000..1000 focus area space
    @SuppressLint("NewApi")
    public void setFocusArea(int x, int y) {


        if (maxFocusAreas > 0) {
            // Half the side of the focus square in camera area units, so the square is 800 units
            // wide.
            final int FOCUS_AREA_SIZE = 400;

            List<Camera.Area> areaList =
                    new ArrayList<Camera.Area>();


            // The touch's x is mirrored against viewHeight, the view's on-screen width after the
            // swap, so it can serve as the camera's vertical axis. The touch's y supplies the
            // camera's horizontal axis.
            int rotatedY = cameraView.viewHeight - x;


            int viewWidth = cameraView.viewWidth;
            int viewHeight = cameraView.viewHeight;

            // Example on a 1920 x 1080 view: a touch at x = 540, y = 960 gives rotatedY 540 and
            // centre (0, 0). A touch at y = 0 gives centerX = -960 * 2000 / 1920 = -1000.
            int centerX = (y - viewWidth / 2) * 2000 / cameraView.viewWidth;
            int centerY = (rotatedY - viewHeight / 2) * 2000 / cameraView.viewHeight;


            // Clamping the centre to -600..600 keeps the 800-wide square inside the camera's
            // -1000..1000 area space. At centre -1000 it moves to -600 and spans -1000..-200.
            if (centerX < -1000 + FOCUS_AREA_SIZE) {
                centerX = -1000 + FOCUS_AREA_SIZE;
            } else if (centerX > 1000 - FOCUS_AREA_SIZE) {
                centerX = 1000 - FOCUS_AREA_SIZE;
            }

            if (centerY < -1000 + FOCUS_AREA_SIZE) {
                centerY = -1000 + FOCUS_AREA_SIZE;
            } else if (centerY > 1000 - FOCUS_AREA_SIZE) {
                centerY = 1000 - FOCUS_AREA_SIZE;
            }

            Rect rect = new Rect();
            rect.left = centerX - FOCUS_AREA_SIZE;
            rect.top = centerY - FOCUS_AREA_SIZE;
            rect.right = centerX + FOCUS_AREA_SIZE;
            rect.bottom = centerY + FOCUS_AREA_SIZE;
            // Camera.Area weights run from 1 to 1000, and with a single area the weight of 100 has
            // nothing to compete with.
            if (sdkInt >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                areaList.add(new Camera.Area(rect, 100));

                if (cameraView.camera != null) {
                    // Parameters are read, changed and written back as a whole, so every other
                    // camera setting is kept.
                    Camera.Parameters cameraParameters =
                            cameraView.camera.getParameters();


                    cameraParameters.setFocusAreas(areaList);


                    cameraView.camera.setParameters(cameraParameters);
                }
            }
        }
    }


    /**
     * Runs once in onCreate before the views exist. It sets up everything that needs only
     * resources and the display.
     */
    void initCameraSettings() {


        maxMemory = Runtime.getRuntime().maxMemory();

        // Tiers by heap limit: a 48 MB heap falls into the 32 MB tier and gets a 9 MB budget, and
        // anything under 16 MB gets 3 MB.
        if (maxMemory >= 64 * 1024 * 1024) {
            memoryBudget = 17 * 1024 * 1024;
        } else if (maxMemory >= 32 * 1024 * 1024) {
            memoryBudget = 9 * 1024 * 1024;
        } else if (maxMemory >= 16 * 1024 * 1024) {
            memoryBudget = 5 * 1024 * 1024;
        } else {
            memoryBudget = 3 * 1024 * 1024;
        }

        waitBitmap = BitmapFactory.decodeResource(getResources(),
                R.drawable.wait);

        // The zoom ring's stroke: 3 px wide, white, antialiased and unfilled, so only the outline
        // is drawn.
        strokePaint = new Paint();
        strokePaint.setAntiAlias(true);
        strokePaint.setStrokeWidth(3);
        strokePaint.setColor(Color.WHITE);
        strokePaint.setStyle(Paint.Style.STROKE);


        // Left-aligned text; ZoomRingView centres it itself using measureText.
        textPaint = new Paint();
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.LEFT);
        textPaint.setTextSize(getResources().
                getDimensionPixelSize(R.dimen.font_size));
        textPaint.setAntiAlias(true);


        // A fresh CameraOption is in place before onResume loads into it.
        settings.colorEffectSettings = new CameraOption();

        // Converts the Surface rotation constant to degrees. An unexpected value leaves
        // displayRotation at 0.
        int rotation = getWindowManager().getDefaultDisplay().getRotation();
        switch (rotation) {
            case Surface.ROTATION_0:
                displayRotation = 0;
                break;
            case Surface.ROTATION_90:
                displayRotation = 90;
                break;
            case Surface.ROTATION_180:
                displayRotation = 180;
                break;
            case Surface.ROTATION_270:
                displayRotation = 270;
                break;
        }
    }


    /**
     * Adds displayRotation to the given EXIF orientation in 90-degree steps. ROTATE_270 at display
     * 90 gives NORMAL (270 + 90 = 360), and ROTATE_180 at display 90 gives ROTATE_270.
     * Orientations outside these four, and display angles outside the four steps, leave
     * photoOrientation unchanged.
     */
    public void computeRotation(int exifOrientation) {


        if (exifOrientation == ExifInterface.ORIENTATION_NORMAL) {

            if (displayRotation == 0) {
                photoOrientation = ExifInterface.ORIENTATION_NORMAL;
            } else if (displayRotation == 90) {

                photoOrientation = ExifInterface.ORIENTATION_ROTATE_90;
            } else if (displayRotation == 180) {

                photoOrientation = ExifInterface.ORIENTATION_ROTATE_180;
            } else if (displayRotation == 270) {

                photoOrientation = ExifInterface.ORIENTATION_ROTATE_270;
            }
        } else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_270) {

            // The 270 row also wraps: 270 plus display 180 is 450, which is ROTATE_90.
            if (displayRotation == 0) {

                photoOrientation = ExifInterface.ORIENTATION_ROTATE_270;
            } else if (displayRotation == 90) {

                photoOrientation = ExifInterface.ORIENTATION_NORMAL;
            } else if (displayRotation == 180) {

                photoOrientation = ExifInterface.ORIENTATION_ROTATE_90;
            } else if (displayRotation == 270) {

                photoOrientation = ExifInterface.ORIENTATION_ROTATE_180;
            }
        } else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_180) {

            if (displayRotation == 0) {
                photoOrientation = ExifInterface.ORIENTATION_ROTATE_180;
            } else if (displayRotation == 90) {

                photoOrientation = ExifInterface.ORIENTATION_ROTATE_270;
            } else if (displayRotation == 180) {

                photoOrientation = ExifInterface.ORIENTATION_NORMAL;
            } else if (displayRotation == 270) {

                photoOrientation = ExifInterface.ORIENTATION_ROTATE_90;
            }
        } else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_90) {


            if (displayRotation == 0) {
                photoOrientation = ExifInterface.ORIENTATION_ROTATE_90;
            } else if (displayRotation == 90) {

                photoOrientation = ExifInterface.ORIENTATION_ROTATE_180;
            } else if (displayRotation == 180) {

                photoOrientation = ExifInterface.ORIENTATION_ROTATE_270;
            } else if (displayRotation == 270) {

                photoOrientation = ExifInterface.ORIENTATION_NORMAL;
            }
        }
    }


    /**
     * Works out photoOrientation from the device's EXIF orientation and passes it on to
     * rotateButtons.
     */
    public void applyRotation(int currentOrientation) {
        computeRotation(currentOrientation);

        // Buttons are rotated only when the orientation changes. lastOrientation and
        // photoOrientation both start at ORIENTATION_ROTATE_90, so nothing rotates until the
        // orientation first differs.
        if (photoOrientation != lastOrientation) {
            rotateButtons(photoOrientation);
        }
        lastOrientation = photoOrientation;
    }


    /**
     * Turns the capture controls upright for the given orientation. The view rotation is 90 minus
     * the EXIF angle: NORMAL gives 90, ROTATE_270 gives 180, ROTATE_180 gives 270 and ROTATE_90
     * gives 0. MessageHandler and the countdown digit use the same table.
     */
    @SuppressLint("NewApi")
    public void rotateButtons(int newOrientation) {

        // View.setRotation exists only from API 11, so older devices keep the controls unrotated.
        if (sdkInt >= Build.VERSION_CODES.HONEYCOMB) {

            if (newOrientation == ExifInterface.ORIENTATION_NORMAL) {

                photoButtonLayout.setRotation(90.0f);
                photoCaptureButton.setRotation(90.0f);
                pausePreviewButton.setRotation(90.0f);
            } else if (newOrientation == ExifInterface.ORIENTATION_ROTATE_270) {

                photoButtonLayout.setRotation(180.0f);
                photoCaptureButton.setRotation(180.0f);
                pausePreviewButton.setRotation(180.0f);
            } else if (newOrientation == ExifInterface.ORIENTATION_ROTATE_180) {

                photoButtonLayout.setRotation(270.0f);
                photoCaptureButton.setRotation(270.0f);
                pausePreviewButton.setRotation(270.0f);
            } else if (newOrientation == ExifInterface.ORIENTATION_ROTATE_90) {

                photoButtonLayout.setRotation(0.0f);
                photoCaptureButton.setRotation(0.0f);
                pausePreviewButton.setRotation(0.0f);
            }
        }
    }


    /**
     * Finds every control, starts billing for the PRO editions or ads for the LITE editions,
     * applies the colour style and attaches all click and seek listeners.
     */
    private void initViews() {


        adLayout = findViewById(R.id.layout_ad);

        if (AppConfig.edition == EditionType.PRO ||
                AppConfig.edition == EditionType.PRO_PROMO) {
            purchaseManager.checkBillingService();
        } else if (AppConfig.edition == EditionType.LITE) {
            adManager.reset();
            adManager.onResume();
        } else if (AppConfig.edition == EditionType.LITE_ALT) {
            adManager.reset();
            adManager.onResume();
        }

        layoutMain = findViewById(R.id.layout_main);

        pausedScreenLayout = findViewById(R.id.layout_paused_screen);
        pausedScreenView = findViewById(R.id.tiv_paused_screen);
        pausedScreenView.setMainActivity(this);
        pauseBottomBar = findViewById(R.id.layout_bot_bar_pause_screen);
        pausePreviewButton = findViewById(R.id.btn_bot_bar_pause_preview);
        resumePreviewButton = findViewById(R.id.btn_bot_bar_resume_preview);
        savePreviewButton = findViewById(R.id.btn_bot_bar_save_preview);


        bottomBar2 = findViewById(R.id.layout_bot_bar2);
        showHideButton2 = findViewById(R.id.btn_showhide2);

        bottomBar = findViewById(R.id.layout_bot_bar);
        panelSeekBar = findViewById(R.id.sb_panel);

        exposureSeekBar = findViewById(R.id.sb_exposure);
        zoomSeekBar = findViewById(R.id.sb_zoom);
        torchButton = findViewById(R.id.btn_torch);
        photoButtonLayout = findViewById(R.id.layout_botbar_camera_photo);
        lastPhotoImage = findViewById(R.id.iv_bot_bar_camera_photo);
        photoCaptureButton = findViewById(R.id.btn_bot_bar_photocapture);
        optionButton = findViewById(R.id.btn_option);
        showHideButton = findViewById(R.id.btn_showhide);
        exposureLayout = findViewById(R.id.ll_exposure);
        zoomLayout = findViewById(R.id.ll_zoom);
        panelIcon = findViewById(R.id.iv_panel);
        exposureIcon = findViewById(R.id.iv_exposure);
        zoomIcon = findViewById(R.id.iv_zoom);
        progressCircleLayout = findViewById(R.id.layout_progress_circle);
        progressCircleView = findViewById(R.id.iv_progress_circle);

        timeNumView = findViewById(R.id.iv_time_num);


        // Every view it filters must already be found, so it comes after all the findViewById
        // calls.
        applyColorStyle();

        // The bar is set before its listener is attached, so no brightness change happens here;
        // onResume applies the level.
        brightnessLevel = 4;
        panelSeekBar.setProgress(brightnessLevel);

        // Toggles the torch. The new background drawable has no hue filter, so the colour-style
        // matrix is applied again after each swap.
        torchButton.setOnClickListener(new OnClickListener() {
            @SuppressLint("NewApi")
            @Override
            public void onClick(View v) {
                resetIdleTimer();

                // setBackground exists only from API 16; older levels use setBackgroundDrawable.
                if (torchOn) {

                    if (sdkInt >= Build.VERSION_CODES.JELLY_BEAN) {
                        torchButton.setBackground(getResources().
                                getDrawable(R.drawable.selector_btn_torch_off));
                    } else {
                        torchButton.setBackgroundDrawable(getResources().
                                getDrawable(R.drawable.selector_btn_torch_off));
                    }

                    ColorMatrix cMatrix = new ColorMatrix();
                    ColorMatrixUtils.setHueRotation(cMatrix, settings.colorStyle * 22.5f);
                    torchButton.getBackground().setColorFilter(new ColorMatrixColorFilter(cMatrix));

                    cameraView.setTorchOn(false);
                    torchOn = false;
                } else {

                    if (sdkInt >= Build.VERSION_CODES.JELLY_BEAN) {
                        torchButton.setBackground(getResources().
                                getDrawable(R.drawable.selector_btn_torch_on));
                    } else {
                        torchButton.setBackgroundDrawable(getResources().
                                getDrawable(R.drawable.selector_btn_torch_on));
                    }

                    ColorMatrix cMatrix = new ColorMatrix();
                    ColorMatrixUtils.setHueRotation(cMatrix, settings.colorStyle * 22.5f);
                    torchButton.getBackground().setColorFilter(new ColorMatrixColorFilter(cMatrix));

                    cameraView.setTorchOn(true);
                    torchOn = true;
                }
            }
        });

        // Brings back the main bar: it slides up and becomes visible as its animation starts,
        // while the small bar slides down and is removed when its animation ends.
        showHideButton2.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                resetIdleTimer();

                Animation anim1 = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_up);
                anim1.setAnimationListener(new AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        bottomBar.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                    }
                });
                bottomBar.startAnimation(anim1);

                Animation anim2 = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_down);
                anim2.setAnimationListener(new AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        bottomBar2.setVisibility(View.GONE);
                    }
                });
                bottomBar2.startAnimation(anim2);

                bottomBarVisible = true;
            }
        });

        // The reverse of showHideButton2: the main bar slides away and is removed at the end, and
        // the small bar appears as it slides in.
        showHideButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                resetIdleTimer();

                Animation anim1 = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_down);
                anim1.setAnimationListener(new AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        bottomBar.setVisibility(View.GONE);
                    }
                });
                bottomBar.startAnimation(anim1);

                Animation anim2 = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_up);
                anim2.setAnimationListener(new AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        bottomBar2.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                    }
                });
                bottomBar2.startAnimation(anim2);

                bottomBarVisible = false;
            }
        });

        // Builds the options popup each time it is opened, so item visibility follows the current
        // edition, purchase state and promo flag.
        optionButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View v) {
                resetIdleTimer();

                PopupMenu popupMenu = new PopupMenu(MainActivity.this, v);
                Menu menu = popupMenu.getMenu();
                popupMenu.getMenuInflater().inflate(R.menu.option_main_menu,
                        menu);


                // force the popup menu to show item icons
                try {
                    // Looks for the popup's private "mPopup" field by reflection and calls its
                    // setForceShowIcon(true). Any failure is printed, and the menu then shows
                    // without icons.
                    Field[] fields = popupMenu.getClass().getDeclaredFields();
                    for (Field field : fields) {
                        if ("mPopup".equals(field.getName())) {
                            field.setAccessible(true);
                            Object menuPopupHelper = field.get(popupMenu);
                            Class<?> classPopupHelper = Class.forName(menuPopupHelper
                                    .getClass().getName());
                            Method setForceIcons = classPopupHelper.getMethod(
                                    "setForceShowIcon", boolean.class);
                            setForceIcons.invoke(menuPopupHelper, true);
                            break;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }


                // In the PRO editions the purchase item is hidden when billingState is 4 and shown
                // otherwise. The LITE editions never show it.
                if (AppConfig.edition == EditionType.PRO ||
                        AppConfig.edition == EditionType.PRO_PROMO) {
                    if (purchaseManager.billingState == 4) {
                        menu.findItem(R.id.menu_purchase).setVisible(false);
                    } else {
                        menu.findItem(R.id.menu_purchase).setVisible(true);
                    }
                } else if (AppConfig.edition == EditionType.LITE) {
                    menu.findItem(R.id.menu_purchase).setVisible(false);
                } else if (AppConfig.edition == EditionType.LITE_ALT) {
                    menu.findItem(R.id.menu_purchase).setVisible(false);
                }


                // The promotion item shows only outside the LITE edition and only when
                // promoAvailable is set.
                if (AppConfig.edition == EditionType.LITE) {
                    menu.findItem(R.id.menu_my_app_category).setVisible(false);
                } else {

                    if (promoAvailable == false) {
                        menu.findItem(R.id.menu_my_app_category).setVisible(false);
                    } else {
                        menu.findItem(R.id.menu_my_app_category).setVisible(true);
                    }
                }

                // The photo-settings item is always hidden from this menu.
                menu.findItem(R.id.menu_settings_photo).setVisible(false);

                // Each span covers the whole title, colouring the folder, style and purchase items
                // with fixed opaque ARGB colours.
                SpannableString s1 = new SpannableString(getString(R.string.option_folder_path));
                s1.setSpan(new ForegroundColorSpan(0xFFEEC595), 0, s1.length(), 0);
                menu.findItem(R.id.menu_folder_path).setTitle(s1);

                SpannableString s2 = new SpannableString(getString(R.string.option_color_style));
                s2.setSpan(new ForegroundColorSpan(0xFF00FFFF), 0, s2.length(), 0);
                menu.findItem(R.id.menu_color_style).setTitle(s2);

                SpannableString s3 = new SpannableString(getString(R.string.option_menu_purchase));
                s3.setSpan(new ForegroundColorSpan(0xFFFF00FF), 0, s3.length(), 0);
                menu.findItem(R.id.menu_purchase).setTitle(s3);

                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        switch (item.getItemId()) {

                            // Choosing a folder needs storage permission. Without it, the
                            // permission request is started and the picker is not opened.
                            case R.id.menu_folder_path:

                                boolean readyFlag = true;
                                boolean storagePermissionFlag = false;

                                if (ActivityCompat.checkSelfPermission(MainActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                                    storagePermissionFlag = true;
                                } else {

                                    requestStoragePermission();

                                    readyFlag = false;
                                }

                                if (readyFlag) {
                                    if (storagePermissionFlag) {
                                        Intent intent = new Intent();
                                        intent.setClass(MainActivity.this, FolderSelectActivity.class);

                                        Bundle bundle = new Bundle();
                                        bundle.putString("folder_path", folderStore.getSaveFolderPath());
                                        intent.putExtras(bundle);
                                        startActivityForResult(intent, 104);
                                    }
                                }
                                break;

                            // On return with request 1024, onActivityResult reloads the main
                            // settings.
                            case R.id.menu_settings_camera:

                                Intent intent1 = new Intent();
                                intent1.setClass(MainActivity.this, SettingCameraPreferenceActivity.class);
                                startActivityForResult(intent1, 1024);
                                break;

                            case R.id.menu_settings_photo:
                                Intent intent2 = new Intent();
                                intent2.setClass(MainActivity.this, SettingPhotoPreferenceActivity.class);
                                startActivityForResult(intent2, 1025);
                                break;

                            // The style grid applies a tapped style at once, through
                            // applyColorStyle, and refreshes the adapter so the grid shows the new
                            // choice. On show, the grid selects the style currently in use.
                            case R.id.menu_color_style:
                                final Dialog dialog = new Dialog(MainActivity.this);
                                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                dialog.setContentView(R.layout.dialog_color_16styles);
                                dialog.setCancelable(true);

                                final GridView colorStyleGrid = dialog.findViewById(R.id.gv_color_style);
                                final ColorStyleAdapter colorStyleAdapter = new ColorStyleAdapter(MainActivity.this);
                                colorStyleGrid.setAdapter(colorStyleAdapter);
                                colorStyleGrid.setOnItemClickListener(new OnItemClickListener() {
                                    @Override
                                    public void onItemClick(AdapterView<?> av, View view, int index, long id) {

                                        settings.colorStyle = index;

                                        applyColorStyle();
                                        colorStyleAdapter.notifyDataSetChanged();
                                    }
                                });
                                dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                                    @Override
                                    public void onShow(DialogInterface dialog) {
                                        colorStyleGrid.requestFocusFromTouch();
                                        colorStyleGrid.setSelection(settings.colorStyle);
                                    }
                                });
                                dialog.show();

                                break;

                            // Purchasing needs a network. Without one a message is shown and the
                            // purchase screen is not opened.
                            case R.id.menu_purchase:

                                if (NetworkUtil.isNetworkAvailable(MainActivity.this) == false) {
                                    showMessage(getString(R.string.purchase_networkNeedEnable));
                                    break;
                                }

                                Intent intent3 = new Intent();
                                intent3.setClass(MainActivity.this, PurchaseActivity.class);
                                startActivityForResult(intent3, 103);

                                break;

                            // The promotion screen is started without a result, so returning from
                            // it triggers only onResume.
                            case R.id.menu_my_app_category:
                                Intent intent4 = new Intent();
                                intent4.setClass(MainActivity.this, PromoteActivity.class);
                                startActivity(intent4);
                                break;

                            case R.id.menu_about:
                                final Dialog aboutDialog = new Dialog(MainActivity.this);
                                aboutDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                aboutDialog.setContentView(R.layout.about_dialog);
                                aboutDialog.setCancelable(true);
                                aboutDialog.show();

                                break;
                        }

                        return true;
                    }
                });

                popupMenu.show();
            }

        });

        // Opens the photo viewer only with storage permission, a known last photo, and that file
        // still on disk.
        photoButtonLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                resetIdleTimer();

                boolean readyFlag = true;

                if (ActivityCompat.checkSelfPermission(MainActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

                    requestStoragePermission();

                    readyFlag = false;
                }

                if (readyFlag) {

                    if (lastPhotoPath == "")
                        return;

                    File file = new File(lastPhotoPath);
                    if (file.exists()) {
                        openPhotoViewer();
                    }
                }
            }
        });

        // Clearing both gesture flags makes startCapture take the plain route: countdown if the
        // timer is enabled, otherwise capture at once.
        photoCaptureButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                resetIdleTimer();

                boolean readyFlag = true;

                boolean storagePermissionFlag = false;

                if (ActivityCompat.checkSelfPermission(MainActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    storagePermissionFlag = true;
                } else {

                    requestStoragePermission();

                    readyFlag = false;
                }


                if (readyFlag) {
                    if (storagePermissionFlag) {

                        longPressFocus = false;
                        tapFocus = false;
                        startCapture();
                    }
                }
            }
        });

        // A freeze starts only when none is active and no paused-screen fade-out is running.
        pausePreviewButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                resetIdleTimer();

                if (frozen == false && frozenControlsEnabled) {

                    longPressFocus = false;
                    tapFocus = false;
                    toggleFreeze();
                }
            }
        });

        // Resume works only once the paused screen is fully set up.
        resumePreviewButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                resetIdleTimer();

                if (frozen && pausedScreenShown) {

                    longPressFocus = false;
                    tapFocus = false;
                    toggleFreeze();
                }
            }
        });


        // Saves the paused screen as it is shown, including any pan or zoom of the image view, not
        // the raw camera frame.
        savePreviewButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                resetIdleTimer();


                boolean readyFlag = true;

                boolean storagePermissionFlag = false;

                if (ActivityCompat.checkSelfPermission(MainActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    storagePermissionFlag = true;
                } else {

                    requestStoragePermission();

                    readyFlag = false;
                }

                if (readyFlag) {
                    if (storagePermissionFlag) {

                        pausedScreenView.setDrawingCacheEnabled(true);
                        pausedScreenView.buildDrawingCache();
                        // The drawing cache is copied into a new bitmap so the image survives the
                        // cache being turned off on the next line.
                        Bitmap bitmap = Bitmap.createBitmap(pausedScreenView.getDrawingCache(true));
                        pausedScreenView.setDrawingCacheEnabled(false);

                        if (bitmap != null) {
                            // Picks a free file name and leaves the full path in pendingPhotoPath.
                            generateFileName();

                            boolean saved = false;

                            File destFile = new File(pendingPhotoPath);
                            try {
                                BufferedOutputStream out =
                                        new BufferedOutputStream(new FileOutputStream(destFile));
                                try {
                                    // JPEG at quality 100. The stream is closed in finally even if
                                    // compress or flush throws.
                                    bitmap.compress(CompressFormat.JPEG, 100, out);
                                    out.flush();
                                } finally {
                                    out.close();
                                }

                                // saved becomes true once the image is written, so a failed EXIF
                                // update below still counts as saved.
                                saved = true;

                                if (orientationMode == 1) {
                                    try {
                                        ExifInterface exif = new ExifInterface(pendingPhotoPath);


                                        int orientation = cameraView.orientation;


                                        // Moves the tag one step back from the camera view's
                                        // orientation, 90 degrees less: NORMAL becomes ROTATE_270,
                                        // ROTATE_270 becomes ROTATE_180, ROTATE_180 becomes
                                        // ROTATE_90 and ROTATE_90 becomes NORMAL. Any other value
                                        // is written unchanged.
                                        int tagOrientation = orientation;
                                        if (orientation == ExifInterface.ORIENTATION_NORMAL) {
                                            tagOrientation = ExifInterface.ORIENTATION_ROTATE_270;
                                        } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                                            tagOrientation = ExifInterface.ORIENTATION_ROTATE_180;
                                        } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                                            tagOrientation = ExifInterface.ORIENTATION_ROTATE_90;
                                        } else if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                                            tagOrientation = ExifInterface.ORIENTATION_NORMAL;
                                        }

                                        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(tagOrientation));
                                        exif.saveAttributes();
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                }

                            } catch (IOException e) {
                            } catch (Exception e) {

                            }

                            // After a successful write the file is scanned, the thumbnail reloaded
                            // and "Saved" shown. After a failed write nothing is reported.
                            if (saved) {
                                if (pendingPhotoPath != null) {
                                    cameraView.scanFiles(new String[]{pendingPhotoPath});
                                }

                                refreshLastPhoto();
                                updateThumbnail();

                                Toast toast = Toast.makeText(MainActivity.this, getString(R.string.Saved),
                                        Toast.LENGTH_SHORT);
                                toast.setGravity(Gravity.CENTER, 0, 0);
                                toast.show();
                            }
                        }
                    }
                }
            }
        });


        // Each move, by finger or by setProgress, applies (progress + 2) / 10 to the window, so
        // the bar's range 0 to 8 gives 0.2 to 1.0.
        panelSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
                resetIdleTimer();

                brightnessLevel = progress;

                WindowManager.LayoutParams layout = getWindow().getAttributes();
                layout.screenBrightness = (float) (progress + 2) / 10.0f;
                getWindow().setAttributes(layout);
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });


        // Progress is an offset from minExposure, so the camera gets minExposure + progress.
        exposureSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
                resetIdleTimer();

                exposureLevel = progress;

                cameraView.setExposure(minExposure + progress);
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });


        // Progress is a zoom index. currentZoom follows the ratio at that index, so a later pinch
        // starts from the value the bar set.
        zoomSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
                resetIdleTimer();

                zoomIndex = progress;

                cameraView.setZoom(zoomIndex);

                currentZoom = zoomRatios.get(zoomIndex);
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });




        // Stays registered for the life of the view tree. Returning true lets each frame draw, and
        // only the first pass measures.
        layoutMain.getViewTreeObserver().addOnPreDrawListener(new OnPreDrawListener() {
            @SuppressLint("NewApi")
            @Override
            public boolean onPreDraw() {
                // thumbnailSize becomes the bottom bar's height on the first frame. Thumbnails
                // loaded before that use the default of 64.
                if (heightMeasured == false) {
                    thumbnailSize = bottomBar.getHeight();

                    heightMeasured = true;
                }

                return true;
            }
        });
    }

    /**
     * Builds one hue-rotation matrix from the colour style and gives each tinted control its own
     * filter from it. Style 4 turns every hue by 90 degrees.
     */
    void applyColorStyle() {

        ColorMatrix cMatrix = new ColorMatrix();
        ColorMatrixUtils.setHueRotation(cMatrix, settings.colorStyle * 22.5f);


        pausePreviewButton.getBackground().setColorFilter(new ColorMatrixColorFilter(cMatrix));
        resumePreviewButton.getBackground().setColorFilter(new ColorMatrixColorFilter(cMatrix));
        savePreviewButton.getBackground().setColorFilter(new ColorMatrixColorFilter(cMatrix));


        panelIcon.setColorFilter(new ColorMatrixColorFilter(cMatrix));
        exposureIcon.setColorFilter(new ColorMatrixColorFilter(cMatrix));
        zoomIcon.setColorFilter(new ColorMatrixColorFilter(cMatrix));
        panelSeekBar.getProgressDrawable().setColorFilter(new ColorMatrixColorFilter(cMatrix));
        exposureSeekBar.getProgressDrawable().setColorFilter(new ColorMatrixColorFilter(cMatrix));
        zoomSeekBar.getProgressDrawable().setColorFilter(new ColorMatrixColorFilter(cMatrix));


        torchButton.getBackground().setColorFilter(new ColorMatrixColorFilter(cMatrix));
        photoButtonLayout.getBackground().setColorFilter(new ColorMatrixColorFilter(cMatrix));
        photoCaptureButton.getBackground().setColorFilter(new ColorMatrixColorFilter(cMatrix));
        optionButton.getBackground().setColorFilter(new ColorMatrixColorFilter(cMatrix));
        showHideButton.getBackground().setColorFilter(new ColorMatrixColorFilter(cMatrix));
        showHideButton2.getBackground().setColorFilter(new ColorMatrixColorFilter(cMatrix));
    }

    /**
     * Static, holding only a weak reference, so queued messages do not keep a finished activity
     * alive; a message that arrives after the activity is gone is dropped.
     */
    public static class MessageHandler extends Handler {

        private WeakReference<MainActivity> activityRef;

        /**
         * Private: the only instance is the uiHandler field, created with the activity on the main
         * thread and so bound to the main looper.
         */
        private MessageHandler(MainActivity activity) {

            this.activityRef = new WeakReference<MainActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {

            final MainActivity activity = this.activityRef.get();
            if (activity == null)
                return;

            // Message 769 has no effect.
            if (msg.what == 769) {
            }

            // 770 restarts the live preview. Message 771 then follows a second later to unlock
            // controls, clear capturing and hide the spinner. Clearing capturing also ends
            // spinnerRunnable's loop.
            if (msg.what == 770) {

                // The newest photo and its thumbnail are reloaded before the preview restarts.
                activity.refreshLastPhoto();
                activity.updateThumbnail();

                activity.cameraView.resumePreview();
                Message newMsg = activity.uiHandler.obtainMessage();
                newMsg.what = 771;
                newMsg.arg1 = 0;
                newMsg.arg2 = 0;
                activity.uiHandler.sendMessageDelayed(newMsg, 1000);
            }

            if (msg.what == 771) {
                activity.enableControls();

                activity.capturing = false;

                activity.progressCircleLayout.setVisibility(View.GONE);
            }

            // Message 772 starts an autofocus.
            if (msg.what == 772) {
                activity.autoFocus();
            }

            // 773 sets up the paused-screen state. Setting pausedScreenShown = true is what lets the
            // resume button, back and volume keys unfreeze.
            if (msg.what == 773) {
                // Both normal bars are hidden. The pause bar and its buttons become active only
                // when the pause-preview button setting is on.
                activity.bottomBar.setVisibility(View.GONE);
                activity.bottomBar2.setVisibility(View.GONE);


                if (activity.settings.enablePausePreviewButton) {
                    activity.pauseBottomBar.setVisibility(View.VISIBLE);
                    activity.enableSaveButtons();
                } else {
                    activity.pauseBottomBar.setVisibility(View.GONE);
                    activity.disableSaveButtons();
                }
                activity.pausedScreenView.setEnabled(true);


                // Rotates the resume and save buttons to the camera view's orientation, using the
                // rotateButtons table.
                if (activity.sdkInt >= Build.VERSION_CODES.HONEYCOMB) {
                    int orientation = activity.cameraView.orientation;
                    if (orientation == ExifInterface.ORIENTATION_NORMAL) {

                        activity.resumePreviewButton.setRotation(90.0f);
                        activity.savePreviewButton.setRotation(90.0f);
                    } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {

                        activity.resumePreviewButton.setRotation(180.0f);
                        activity.savePreviewButton.setRotation(180.0f);
                    } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {

                        activity.resumePreviewButton.setRotation(270.0f);
                        activity.savePreviewButton.setRotation(270.0f);
                    } else if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {

                        activity.resumePreviewButton.setRotation(0.0f);
                        activity.savePreviewButton.setRotation(0.0f);
                    }
                }

                // The torch is switched off while frozen. hidePausedScreen calls restoreTorch when
                // the freeze ends.
                if (activity.torchAvailable) {
                    if (activity.torchOn) {
                        activity.cameraView.setTorchOn(false);
                    }
                }

                activity.pausedScreenShown = true;
            }

            // Message 774 toggles the pause bar with a 300 ms fade. Its buttons are disabled
            // before fading out and enabled only after fading in, so they accept clicks only while
            // the bar is fully shown.
            if (msg.what == 774) {
                if (activity.pauseBottomBar.getVisibility() == View.VISIBLE) {
                    activity.disableSaveButtons();

                    Animation anim = AnimationUtils.loadAnimation(activity.getApplicationContext(), R.anim.alpha_down_300);
                    anim.setAnimationListener(new AnimationListener() {

                        @Override
                        public void onAnimationStart(Animation animation) {
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            activity.pauseBottomBar.setVisibility(View.GONE);
                        }
                    });
                    activity.pauseBottomBar.startAnimation(anim);
                } else {
                    Animation anim = AnimationUtils.loadAnimation(activity.getApplicationContext(), R.anim.alpha_up_300);
                    anim.setAnimationListener(new AnimationListener() {

                        @Override
                        public void onAnimationStart(Animation animation) {
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            activity.pauseBottomBar.setVisibility(View.VISIBLE);
                            activity.enableSaveButtons();
                        }
                    });
                    activity.pauseBottomBar.startAnimation(anim);
                }
            }

            super.handleMessage(msg);
        }
    }


    /**
     * The handler other classes reach through the public field to post messages 769 to 774.
     */
    public final MessageHandler uiHandler = new MessageHandler(this);

    /**
     * Decides between an immediate capture and a countdown. A tap or long press uses its
     * configured action code: 1 is immediate, and 3 uses the timer when it is enabled. A button or
     * key press uses the timer setting alone.
     */
    void startCapture() {

        // capturing is the capture lock. It is set before any work and cleared only by
        // message 771, so repeated triggers during a capture are ignored.
        if (capturing) return;

        capturing = true;

        // Controls are locked before any branch, and only message 771 or the next onResume unlocks
        // them.
        disableControls();

        if (longPressFocus) {

            Integer longPressAction =
                    Integer.valueOf(settings.longPressAction);
            if (longPressAction == 1) {

                capturePhoto();
            } else if (longPressAction == 3) {

                if (settings.enableTimer) {

                    startTimerCapture();
                } else {

                    capturePhoto();
                }
            }

        } else if (tapFocus) {

            Integer tapAction =
                    Integer.valueOf(settings.onePressAction);
            if (tapAction == 1) {

                capturePhoto();
            } else if (tapAction == 3) {

                if (settings.enableTimer) {

                    startTimerCapture();
                } else {

                    capturePhoto();
                }
            }
        } else if (settings.enableTimer) {

            startTimerCapture();
        } else {

            capturePhoto();
        }
    }

    /**
     * Loads the countdown length from settings and runs the first tick at once. Because capturing
     * is already true, countdownRunnable ends in capturePhoto.
     */
    void startTimerCapture() {

        countdownValue = Integer.valueOf(settings.countDownTime);
        countdownHandler.postDelayed(countdownRunnable, 0);
    }


    /**
     * Starts the spinner, plays the shutter sound if enabled, checks the save folder, names the
     * file, and asks the camera view to take the picture at photoOrientation.
     */
    void capturePhoto() {

        // The spinner's first tick is queued before resetSpinnerFrame draws frame 0, and the
        // spinner keeps running while capturing stays true.
        handler.postDelayed(spinnerRunnable, 200);

        resetSpinnerFrame();

        progressCircleLayout.setVisibility(View.VISIBLE);

        // GONE rather than INVISIBLE, so the ring also leaves layout until the next touch sets it
        // visible again.
        focusRingView.setVisibility(View.GONE);

        if (settings.enableCaptureSound) {

            loadSounds();
            if (soundPool != null) {
                float left = 1.0f;
                float right = 1.0f;

                soundPool.play(soundIds.get("take_picture"), left, right, 0, 0, 1.0f);
            }
        }

        // If the save folder was missing and reset to a default, the watcher moves to the new
        // folder before the file name is built.
        if (checkSaveFolder()) {
            fileObserver = createFileObserver(folderStore.getSaveFolderPath());
            if (fileObserver != null) {
                fileObserver.startWatching();
            }
        }


        // The name is built right before takePicture, so pendingPhotoPath belongs to this capture.
        generateFileName();


        cameraView.takePicture(photoOrientation);
    }


    /**
     * With no freeze active it starts one, choosing an immediate or timed freeze by the gesture's
     * action code (2 immediate, 4 timed) or, for buttons and keys, by the settings. With a freeze
     * active it ends it.
     */
    void toggleFreeze() {

        // Freezing mirrors startCapture with action codes 2 and 4. Unlike capture, it does not set
        // capturing.
        if (frozen == false) {

            // pausedScreenShown stays false until message 773 finishes setting up the paused
            // screen.
            frozen = true;
            pausedScreenShown = false;

            disableControls();

            if (longPressFocus) {

                Integer longPressAction =
                        Integer.valueOf(settings.longPressAction);
                if (longPressAction == 2) {


                    pausePreview();
                } else if (longPressAction == 4) {

                    // A timed freeze needs both the pause-preview timer setting and the general
                    // timer setting; otherwise it freezes at once.
                    if (settings.enablePausePreviewTimer) {

                        if (settings.enableTimer) {

                            startFreezeTimer();
                        } else {

                            pausePreview();
                        }
                    } else {

                        pausePreview();
                    }
                }

            } else if (tapFocus) {

                Integer tapAction =
                        Integer.valueOf(settings.onePressAction);
                if (tapAction == 2) {

                    pausePreview();
                } else if (tapAction == 4) {

                    if (settings.enablePausePreviewTimer) {

                        if (settings.enableTimer) {

                            startFreezeTimer();
                        } else {

                            pausePreview();
                        }
                    } else {

                        pausePreview();
                    }
                }
            } else if (settings.enablePausePreviewTimer) {

                if (settings.enableTimer) {

                    startFreezeTimer();
                } else {

                    pausePreview();
                }
            } else {

                pausePreview();
            }
        } else {

            // Ending a freeze: frozenControlsEnabled stays false until hidePausedScreen's fade-out
            // ends, which blocks a new freeze during the animation. The main controls unlock at
            // once.
            frozen = false;


            frozenControlsEnabled = false;


            disableSaveButtons();

            pausedScreenView.setEnabled(false);

            hidePausedScreen();

            enableControls();
        }
    }

    /**
     * Same as startTimerCapture. capturing is false here, so countdownRunnable ends in
     * pausePreview.
     */
    void startFreezeTimer() {

        countdownValue = Integer.valueOf(settings.countDownTime);
        countdownHandler.postDelayed(countdownRunnable, 0);
    }

    /**
     * Clearing focusBusy lets touches start a focus again. A focus callback that still arrives
     * sees frozen and only hides the ring.
     */
    void pausePreview() {

        focusBusy = false;

        focusRingView.setVisibility(View.GONE);

        // The pause sound plays only when its own setting is on.
        if (settings.enablePausePreviewSound) {

            loadSounds();
            if (soundPool != null) {
                float left = 1.0f;
                float right = 1.0f;

                soundPool.play(soundIds.get("pause_preview"), left, right, 0, 0, 1.0f);
            }
        }


        if (checkSaveFolder()) {

            fileObserver = createFileObserver(folderStore.getSaveFolderPath());
            fileObserver.startWatching();
        }


        // Asks the camera view for one frame at photoOrientation.
        cameraView.requestPreviewFrame(photoOrientation);
    }

    /**
     * Restores the torch, hides the pause bar at once and fades the paused image out. The
     * remaining cleanup waits for the animation to end.
     */
    void hidePausedScreen() {

        cameraView.restoreTorch();


        pauseBottomBar.setVisibility(View.GONE);

        Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.alpha_down_300);
        anim.setAnimationListener(new AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {

                // Only now may a new freeze start, because the paused image has finished fading.
                frozenControlsEnabled = true;

                pausedScreenLayout.setVisibility(View.GONE);

                // Releases the frozen image from the view and from the camera view so the bitmap
                // can be collected.
                pausedScreenView.reset();
                pausedScreenView.setImageBitmap(null);
                cameraView.previewBitmap = null;

                // Brings back whichever bottom bar the user last chose.
                if (bottomBarVisible) {
                    bottomBar.setVisibility(View.VISIBLE);
                    bottomBar2.setVisibility(View.GONE);
                } else {
                    bottomBar.setVisibility(View.GONE);
                    bottomBar2.setVisibility(View.VISIBLE);
                }
            }
        });
        pausedScreenView.startAnimation(anim);
    }

    /**
     * controlsEnabled is what the key handlers check; the views below are disabled so taps are
     * ignored too. The resume and save buttons have their own pair of methods.
     */
    public void disableControls() {
        controlsEnabled = false;
        cameraView.setEnabled(false);
        panelSeekBar.setEnabled(false);
        exposureSeekBar.setEnabled(false);
        zoomSeekBar.setEnabled(false);
        torchButton.setEnabled(false);
        photoButtonLayout.setEnabled(false);
        photoCaptureButton.setEnabled(false);
        pausePreviewButton.setEnabled(false);
        optionButton.setEnabled(false);
    }

    public void enableControls() {
        controlsEnabled = true;
        cameraView.setEnabled(true);
        panelSeekBar.setEnabled(true);
        exposureSeekBar.setEnabled(true);
        zoomSeekBar.setEnabled(true);
        torchButton.setEnabled(true);
        photoButtonLayout.setEnabled(true);
        photoCaptureButton.setEnabled(true);
        pausePreviewButton.setEnabled(true);
        optionButton.setEnabled(true);
    }

    public void disableSaveButtons() {
        saveEnabled = false;
        resumePreviewButton.setEnabled(false);
        savePreviewButton.setEnabled(false);
    }

    public void enableSaveButtons() {
        saveEnabled = true;
        resumePreviewButton.setEnabled(true);
        savePreviewButton.setEnabled(true);
    }

    /**
     * Flags read by the key handlers and kept in step by enableControls/disableControls and
     * enableSaveButtons/disableSaveButtons.
     */
    boolean controlsEnabled = true;
    boolean saveEnabled = true;


    /**
     * Tests for a name inside the current save folder.
     */
    public boolean photoExists(String fileName) {

        File file = new File(folderStore.getSaveFolderPath() + "/" + fileName);
        return file.exists();
    }

    /**
     * Names files as date, time and a counter, such as "<yyyyMMdd>_090507-0.jpg". In DateFormat,
     * "kk" is the 1 to 24 hour, and a second photo in the same second gets "-1". If all 100 names
     * exist, pendingPhotoPath keeps the "-99" name.
     */
    void generateFileName() {

        Date date = new Date(System.currentTimeMillis());
        CharSequence dateString = android.text.format.DateFormat.format("yyyyMMdd", date.getTime());

        CharSequence timeString = android.text.format.DateFormat.format("kkmmss", date.getTime());

        for (int index = 0; index < 100; index++) {
            String fileName = dateString + "_" + timeString + "-" + String.valueOf(index) + ".jpg";
            pendingPhotoPath = folderStore.getSaveFolderPath() + "/" + fileName;
            if (!photoExists(fileName)) {
                break;
            }
        }
    }

    /**
     * An empty lastPhotoPath means no usable photo. lastPhotoBitmap holds the thumbnail, or null
     * when there is none.
     */
    String lastPhotoPath = "";
    public Bitmap lastPhotoBitmap = null;

    /**
     * Finds the newest image in the save folder and decodes a small, rotated thumbnail of it.
     * Without storage permission, or with no match, both fields are cleared.
     */
    public void refreshLastPhoto() {

        boolean storagePermissionFlag = false;
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            storagePermissionFlag = true;
        }

        if (storagePermissionFlag) {

            File photoFolder = new File(folderStore.getSaveFolderPath());
            File[] files = photoFolder.listFiles();

            // listFiles returns null when the folder is missing or cannot be read.
            if (files == null) {
                lastPhotoPath = "";
                lastPhotoBitmap = null;
                return;
            }

            if (files.length == 0) {
                lastPhotoPath = "";
                lastPhotoBitmap = null;
                return;
            }

            File lastFile = null;

            // The first matching file seeds lastFile. A later file replaces it only if it is newer
            // and also matches, so the result is the newest matching file.
            for (int index = 0; index < files.length; index++) {

                if (files[index].isDirectory()) {
                    continue;
                }

                if (lastFile == null) {

                    String fileName = files[index].getName();
                    // A name without a dot makes lastIndexOf return -1, so the whole name is
                    // tested as the extension.
                    String extension = fileName.substring(fileName.lastIndexOf(".") + 1);

                    // FILTER_ALL_IMAGES accepts jpg, jpeg, gif, png, bmp and, on API 14 and later,
                    // webp. FILTER_JPEG_PNG accepts jpg, jpeg and png, and anything else accepts jpg
                    // and jpeg only. Matching ignores case.
                    if (AppConfig.fileFilter == IntConstants.FILTER_ALL_IMAGES) {

                        if (extension.equalsIgnoreCase("jpg")) {
                            lastFile = files[index];
                        }
                        if (extension.equalsIgnoreCase("jpeg")) {
                            lastFile = files[index];
                        }

                        if (extension.equalsIgnoreCase("gif")) {
                            lastFile = files[index];
                        }

                        if (extension.equalsIgnoreCase("png")) {
                            lastFile = files[index];
                        }
                        if (extension.equalsIgnoreCase("bmp")) {
                            lastFile = files[index];
                        }

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                            if (extension.equalsIgnoreCase("webp")) {
                                lastFile = files[index];
                            }
                        }

                    } else if (AppConfig.fileFilter == IntConstants.FILTER_JPEG_PNG) {
                        if (extension.equalsIgnoreCase("jpg")) {
                            lastFile = files[index];
                        }
                        if (extension.equalsIgnoreCase("jpeg")) {
                            lastFile = files[index];
                        }
                        if (extension.equalsIgnoreCase("png")) {
                            lastFile = files[index];
                        }
                    } else {
                        if (extension.equalsIgnoreCase("jpg")) {
                            lastFile = files[index];
                        }
                        if (extension.equalsIgnoreCase("jpeg")) {
                            lastFile = files[index];
                        }
                    }

                } else {
                    if (lastFile.lastModified() < files[index].lastModified()) {


                        String fileName = files[index].getName();
                        String extension = fileName.substring(fileName.lastIndexOf(".") + 1);


                        if (AppConfig.fileFilter == IntConstants.FILTER_ALL_IMAGES) {

                            if (extension.equalsIgnoreCase("jpg")) {
                                lastFile = files[index];
                            }
                            if (extension.equalsIgnoreCase("jpeg")) {
                                lastFile = files[index];
                            }

                            if (extension.equalsIgnoreCase("gif")) {
                                lastFile = files[index];
                            }
                            if (extension.equalsIgnoreCase("png")) {
                                lastFile = files[index];
                            }
                            if (extension.equalsIgnoreCase("bmp")) {
                                lastFile = files[index];
                            }

                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                                if (extension.equalsIgnoreCase("webp")) {
                                    lastFile = files[index];
                                }
                            }

                        } else if (AppConfig.fileFilter == IntConstants.FILTER_JPEG_PNG) {
                            if (extension.equalsIgnoreCase("jpg")) {
                                lastFile = files[index];
                            }
                            if (extension.equalsIgnoreCase("jpeg")) {
                                lastFile = files[index];
                            }
                            if (extension.equalsIgnoreCase("png")) {
                                lastFile = files[index];
                            }
                        } else {
                            if (extension.equalsIgnoreCase("jpg")) {
                                lastFile = files[index];
                            }
                            if (extension.equalsIgnoreCase("jpeg")) {
                                lastFile = files[index];
                            }
                        }
                    }
                }
            }

            if (lastFile == null) {
                lastPhotoPath = "";
                lastPhotoBitmap = null;
            } else {
                lastPhotoPath = lastFile.getAbsolutePath();

                // The first decode reads only the bounds. The sample size then shrinks the image
                // to about thumbnailSize on each side, and RGB_565 uses half the memory of
                // ARGB_8888.
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inPreferredConfig = Bitmap.Config.RGB_565;
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(lastFile.getAbsolutePath(), options);

                options.inSampleSize = BitmapSampleUtils.calculateInSampleSize(options, thumbnailSize, thumbnailSize);
                options.inJustDecodeBounds = false;
                lastPhotoBitmap = BitmapFactory.decodeFile(lastFile.getAbsolutePath(), options);

                if (lastPhotoBitmap != null) {


                    // With no orientation tag the thumbnail stays unrotated. Tag values other than
                    // the four rotations, such as mirrored ones, also add no rotation.
                    int orientation = ExifInterface.ORIENTATION_NORMAL;
                    try {
                        ExifInterface exif = new ExifInterface(lastFile.getAbsolutePath());
                        if (exif != null) {

                            String orientationValue = exif.getAttribute(ExifInterface.TAG_ORIENTATION);
                            if (orientationValue != null) {
                                orientation = Integer.valueOf(orientationValue);
                            }

                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }


                    Matrix matrix = new Matrix();
                    if (orientation == ExifInterface.ORIENTATION_NORMAL) {
                        matrix.postRotate(0);
                    } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                        matrix.postRotate(270);
                    } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                        matrix.postRotate(180);
                    } else if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                        matrix.postRotate(90);
                    }

                    // Replaces the sampled bitmap with a rotated copy so the thumbnail matches the
                    // photo's EXIF orientation.
                    lastPhotoBitmap = Bitmap.createBitmap(lastPhotoBitmap, 0, 0,
                            lastPhotoBitmap.getWidth(), lastPhotoBitmap.getHeight(), matrix, true);
                } else {

                    // A file that matched but could not be decoded gets the placeholder image.
                    lastPhotoBitmap = BitmapFactory.decodeResource(getResources(),
                            R.drawable.empty_photo);
                }
            }
        } else {
            lastPhotoPath = "";
            lastPhotoBitmap = null;
        }
    }

    /**
     * A gray background sits behind a real thumbnail; with no photo the slot stays transparent.
     */
    public void updateThumbnail() {

        if (lastPhotoBitmap == null) {
            lastPhotoImage.setImageBitmap(null);
            lastPhotoImage.setBackgroundColor(Color.TRANSPARENT);
        } else {
            lastPhotoImage.setImageBitmap(lastPhotoBitmap);
            lastPhotoImage.setBackgroundColor(Color.GRAY);
        }
    }


    /**
     * The first call builds the overlay and adds it to layoutMain: a focus ring one sixth of the
     * screen width square and a zoom ring four sixths, both centred. On a 1080 x 1920 overlay that
     * is a 180 px ring at margins 450, 870 and a 720 px ring. Later calls only reset the ring
     * image and the zoom label.
     */
    public void initFocusOverlay() {

        if (focusOverlayReady == false) {


            focusLayout = new FrameLayout(this);
            FrameLayout.LayoutParams params =
                    new FrameLayout.LayoutParams(screenWidth, screenHeight);
            params.gravity = Gravity.CENTER;
            focusLayout.setLayoutParams(params);


            focusRingView = new ImageView(this);

            focusRingWidth = screenWidth / 6;
            focusRingHeight = screenWidth / 6;

            FrameLayout.LayoutParams params2 =
                    new FrameLayout.LayoutParams(focusRingWidth, focusRingHeight);
            params2.leftMargin = (screenWidth - focusRingWidth) / 2;
            params2.topMargin = (screenHeight - focusRingHeight) / 2;
            params2.gravity = Gravity.TOP;
            focusRingView.setLayoutParams(params2);

            focusRingView.setImageDrawable(getResources().
                    getDrawable(R.drawable.focus_rect_white));

            zoomRingView = new ZoomRingView(this);
            zoomRingWidth = screenWidth * 4 / 6;
            zoomRingHeight = screenWidth * 4 / 6;

            FrameLayout.LayoutParams params3 =
                    new FrameLayout.LayoutParams(zoomRingWidth, zoomRingHeight);
            params3.leftMargin = (screenWidth - zoomRingWidth) / 2;
            params3.topMargin = (screenHeight - zoomRingHeight) / 2;
            params3.gravity = Gravity.TOP;
            zoomRingView.setLayoutParams(params3);
            zoomRingView.setVisibility(View.INVISIBLE);


            focusLayout.addView(focusRingView);

            focusLayout.addView(zoomRingView);


            // The overlay is added once, on top of the main layout.
            layoutMain.addView(focusLayout);


            focusRingView.setVisibility(View.INVISIBLE);

            focusOverlayReady = true;
        } else {

            focusRingView.setImageDrawable(getResources().
                    getDrawable(R.drawable.focus_rect_white));

            focusRingView.setVisibility(View.INVISIBLE);


            // The zoom display restarts at 1.0 on each resume. onResume then sets currentZoom from
            // the middle zoom index when zoom is enabled.
            currentZoom = 1.0f;
            zoomRingView.zoomRatio = 1.0f;
        }
    }


    /**
     * Resizes the existing overlay to the current screenWidth and screenHeight and re-centres both
     * rings with the same proportions initFocusOverlay uses.
     */
    public void updateFocusOverlayLayout() {

        FrameLayout.LayoutParams params =
                (FrameLayout.LayoutParams) focusLayout.getLayoutParams();
        params.width = screenWidth;
        params.height = screenHeight;
        params.gravity = Gravity.CENTER;
        focusLayout.setLayoutParams(params);


        focusRingWidth = screenWidth / 6;
        focusRingHeight = screenWidth / 6;

        FrameLayout.LayoutParams params2 =
                (FrameLayout.LayoutParams) focusRingView.getLayoutParams();
        params2.width = focusRingWidth;
        params2.height = focusRingHeight;
        params2.leftMargin = (screenWidth - focusRingWidth) / 2;
        params2.topMargin = (screenHeight - focusRingHeight) / 2;
        focusRingView.setLayoutParams(params2);

        zoomRingWidth = screenWidth * 4 / 6;
        zoomRingHeight = screenWidth * 4 / 6;


        FrameLayout.LayoutParams params3 =
                (FrameLayout.LayoutParams) zoomRingView.getLayoutParams();
        params3.width = zoomRingWidth;
        params3.height = zoomRingHeight;
        params3.leftMargin = (screenWidth - zoomRingWidth) / 2;
        params3.topMargin = (screenHeight - zoomRingHeight) / 2;
        zoomRingView.setLayoutParams(params3);
    }


    /**
     * Centres the focus ring on the point and clamps it to stay inside the overlay. On a 1080 px
     * wide overlay with a 180 px ring, x 30 gives a left margin of -60, which is clamped to 0.
     */
    public void moveFocusRing(int centerX, int centerY) {

        int leftMargin = centerX - focusRingWidth / 2;
        int topMargin = centerY - focusRingHeight / 2;


        if (leftMargin < 0) {
            leftMargin = 0;
        } else if (leftMargin > screenWidth - focusRingWidth) {
            leftMargin = screenWidth - focusRingWidth;
        }

        if (topMargin < 0) {
            topMargin = 0;
        } else if (topMargin > screenHeight - focusRingHeight) {
            topMargin = screenHeight - focusRingHeight;
        }


        final FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) focusRingView.getLayoutParams();
        lp.leftMargin = leftMargin;
        lp.topMargin = topMargin;
        lp.gravity = Gravity.TOP;
        focusRingView.setLayoutParams(lp);
    }


    /**
     * A plain dialog with a single OK button that only closes it.
     */
    void showMessage(String msg) {

        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
        alertBuilder.setMessage(msg);
        alertBuilder.setNeutralButton("OK", null);
        AlertDialog alertDialog = alertBuilder.create();
        alertDialog.show();
    }

    /**
     * Sizes the camera view and the paused-screen layout to the camera view's swapped dimensions,
     * so the frozen image covers the preview exactly.
     */
    @SuppressLint("NewApi")
    void updatePreviewLayout() {

        RelativeLayout.LayoutParams lp1 = (RelativeLayout.LayoutParams) cameraView.getLayoutParams();
        lp1.width = cameraView.viewHeight;
        lp1.height = cameraView.viewWidth;
        cameraView.setLayoutParams(lp1);

        RelativeLayout.LayoutParams lp2 = (RelativeLayout.LayoutParams) pausedScreenLayout.getLayoutParams();
        lp2.width = cameraView.viewHeight;
        lp2.height = cameraView.viewWidth;
        pausedScreenLayout.setLayoutParams(lp2);
    }


    /**
     * Builds the pool and loads the three sounds only once; later calls do nothing. SoundPool
     * loads asynchronously, so a sound played right after the first load may not sound.
     */
    void loadSounds() {

        if (soundPool == null) {
            soundPool = new SoundPool(3, AudioManager.STREAM_MUSIC, 0);
            soundIds.put("take_picture", soundPool.load(this, R.raw.take_picture,
                    1));
            soundIds.put("pause_preview", soundPool.load(this, R.raw.pause_preview,
                    1));
            soundIds.put("beat_sound", soundPool.load(this, R.raw.beat_sound, 1));
        }
    }

    /**
     * Ticks once a second. When the countdown reaches 0 the activity finishes; otherwise it
     * reposts itself. Any input through resetIdleTimer puts the countdown back to the full
     * timeout.
     */
    protected Runnable idleRunnable = new Runnable() {
        public void run() {
            idleCountdown--;
            if (idleCountdown <= 0) {
                MainActivity.this.finish();
            } else {
                idleHandler.postDelayed(idleRunnable, 1000);
            }
        }
    };


    protected Handler idleHandler = new Handler();
    /**
     * onResume overwrites this starting value with idleTimeoutSeconds before the first tick.
     */
    int idleCountdown = 86400;


    void resetIdleTimer() {
        idleCountdown = idleTimeoutSeconds;
    }


    /**
     * Replaced in onCreate with the window's own brightness, which onPause restores.
     */
    float originalBrightness = 0.2f;

    private Runnable countdownRunnable = new Runnable() {
        public void run() {

            // The same runnable ends both timers. capturing is set only by startCapture, so
            // capturing true means capture and false means freeze.
            if (countdownValue <= 0) {
                timeNumView.setVisibility(View.GONE);
                countdownHandler.removeCallbacks(countdownRunnable);

                if (capturing) {
                    capturePhoto();
                } else {
                    pausePreview();
                }
            } else {
                // Images exist only for 1 to 9. For 3 seconds the ticks show 3, 2 and 1 at 0, 1
                // and 2 seconds, and the action runs at 3 seconds.
                Integer timeResId = 0;
                if (countdownValue == 9) {
                    timeResId = R.drawable.num_9_128x128;
                } else if (countdownValue == 8) {
                    timeResId = R.drawable.num_8_128x128;
                } else if (countdownValue == 7) {
                    timeResId = R.drawable.num_7_128x128;
                } else if (countdownValue == 6) {
                    timeResId = R.drawable.num_6_128x128;
                } else if (countdownValue == 5) {
                    timeResId = R.drawable.num_5_128x128;
                } else if (countdownValue == 4) {
                    timeResId = R.drawable.num_4_128x128;
                } else if (countdownValue == 3) {
                    timeResId = R.drawable.num_3_128x128;
                } else if (countdownValue == 2) {
                    timeResId = R.drawable.num_2_128x128;
                } else if (countdownValue == 1) {
                    timeResId = R.drawable.num_1_128x128;
                }

                Bitmap digitBitmap = BitmapFactory.decodeResource(getResources(),
                        timeResId);
                Matrix matrix = new Matrix();

                // The digit is rotated with the rotateButtons table so it reads upright at
                // photoOrientation.
                if (sdkInt >= Build.VERSION_CODES.HONEYCOMB) {

                    if (photoOrientation == ExifInterface.ORIENTATION_NORMAL) {

                        matrix.postRotate(90.0f);
                    } else if (photoOrientation == ExifInterface.ORIENTATION_ROTATE_270) {

                        matrix.postRotate(180.0f);
                    } else if (photoOrientation == ExifInterface.ORIENTATION_ROTATE_180) {

                        matrix.postRotate(270.0f);
                    } else if (photoOrientation == ExifInterface.ORIENTATION_ROTATE_90) {

                        matrix.postRotate(0.0f);
                    }
                }

                digitBitmap = Bitmap.createBitmap(digitBitmap, 0, 0,
                        digitBitmap.getWidth(), digitBitmap.getHeight(), matrix, true);

                Drawable digitDrawable = new BitmapDrawable(digitBitmap);
                ColorMatrix cMatrix = new ColorMatrix();
                ColorMatrixUtils.setHueRotation(cMatrix, settings.colorStyle * 22.5f);
                digitDrawable.setColorFilter(new ColorMatrixColorFilter(cMatrix));


                timeNumView.setBackgroundDrawable(digitDrawable);
                timeNumView.setVisibility(View.VISIBLE);

                // Each visible digit plays the beat sound when the timer sound is enabled.
                if (settings.enableTimerSound) {

                    loadSounds();
                    if (soundPool != null) {
                        float left = 1.0f;
                        float right = 1.0f;

                        soundPool.play(soundIds.get("beat_sound"), left, right, 0, 0, 1.0f);
                    }
                }

                // The next tick is posted before the value drops, so the tick that finds 0 is the
                // one that runs the action.
                countdownHandler.postDelayed(countdownRunnable, 1000);

                countdownValue--;
            }
        }
    };

    /**
     * One handler and one count serve both the capture timer and the freeze timer. onPause removes
     * any pending tick.
     */
    Handler countdownHandler = new Handler();
    int countdownValue = 9;



    private FileObserver fileObserver;

    /**
     * Only a custom folder path is checked. If that folder no longer exists, the setting falls
     * back to "default_new" when the folder store reports it empty and to "default_old" otherwise.
     * The choice is saved, the thumbnail reloaded and the user told. Returns true only in that
     * case.
     */
    boolean checkSaveFolder() {

        boolean folderReset = false;

        boolean storagePermissionFlag = false;
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            storagePermissionFlag = true;
        }

        if (storagePermissionFlag == true) {

            boolean isDefaultNew =
                    settings.saveFolderPath.equals("default_new");
            boolean isDefaultOld =
                    settings.saveFolderPath.equals("default_old");
            if (isDefaultNew == false && isDefaultOld == false) {

                if (FileUtil.isExistingFolder(settings.saveFolderPath) == false) {

                    String oldSaveFolderPath = settings.saveFolderPath;

                    // The folder store decides which default the missing folder falls back to.
                    if (folderStore.isFolderEmpty()) {

                        settings.saveFolderPath = "default_new";
                    } else {

                        settings.saveFolderPath = "default_old";
                    }


                    settings.saveSaveFolder();


                    refreshLastPhoto();
                    updateThumbnail();

                    folderReset = true;

                    DialogUtil.showDialog(this,
                            getString(R.string.save_folder_notfound) + " (" + oldSaveFolderPath + ")\n" + getString(R.string.save_folder_switch_to_default));
                }
            }
        }

        return folderReset;
    }

    /**
     * Watches the folder for its own deletion. FileObserver events arrive on a background thread,
     * so the check runs on the UI thread and then watches whatever folder is in effect afterwards.
     */
    private FileObserver createFileObserver(String path) {

        // The watcher that the new one replaces stops first.
        if (fileObserver != null) {
            fileObserver.stopWatching();
        }
        return new FileObserver(path, FileObserver.DELETE_SELF) {

            @Override
            public void onEvent(int event, String path) {

                boolean storagePermissionFlag = false;
                if (ActivityCompat.checkSelfPermission(MainActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    storagePermissionFlag = true;
                }

                if (storagePermissionFlag == true) {
                    if (parentActivity != null) {
                        parentActivity.runOnUiThread(new Runnable() {
                            public void run() {
                                if (checkSaveFolder()) {
                                    fileObserver = createFileObserver(folderStore.getSaveFolderPath());
                                    if (fileObserver != null) {
                                        fileObserver.startWatching();
                                    }
                                }
                            }
                        });
                    }
                }
            }
        };
    }


    /**
     * Copies the pending file into the destination under a unique name and deletes the source. It
     * then asks the media scanner to drop the old path and to add the new file.
     */
    void moveFileToFolder(String destFolderPath) {

        String destFilePath = FileUtil.getUniqueFilePath(destFolderPath + "/" + FileUtil.getFileName(pendingFilePath));

        File sourceFile = new File(pendingFilePath);
        File destFile = new File(destFilePath);

        try {
            FileUtil.copyFile(sourceFile, destFile);
        } catch (IOException e) {
            e.printStackTrace();
            // The source stays when the copy failed.
            refreshLastPhoto();
            updateThumbnail();
            return;
        }

        File file = new File(pendingFilePath);
        if (file.delete()) {

            // The scan of the deleted path lets the media store remove its entry.
            sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                    Uri.fromFile(new File(pendingFilePath))));
        }

        scanMedia(new String[]{destFilePath});

        refreshLastPhoto();
        updateThumbnail();
    }


    /**
     * Asks what to do with a file an external editor saved outside the save folder. Copy is always
     * offered; Move is offered only while the editor's folder still exists. Every choice reloads
     * the thumbnail and closes the dialog.
     */
    void showSaveDialog(final String destFolderPath, final String editedFolderPath,
                        final ExternalEditInfo exInfo) {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.photo_external_edit_return_dialog);
        dialog.setCancelable(false);

        final TextView tv = dialog.findViewById(R.id.tv_desciption);
        final Button copyButton = dialog.findViewById(R.id.btn_copy);
        final Button moveButton = dialog.findViewById(R.id.btn_move);
        final Button cancelButton = dialog.findViewById(R.id.btn_cancel);

        if (FileUtil.isExistingFolder(editedFolderPath)) {
            tv.setText(getString(R.string.photo_editor_save_file_to) + " " + exInfo.path + ".\n\n" + getString(R.string.do_you_want_to_copy_move));
        } else {
            tv.setText(getString(R.string.photo_editor_save_file_to) + " " + exInfo.path + ".\n\n" + getString(R.string.do_you_want_to_copy));

            moveButton.setVisibility(View.GONE);
        }

        copyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String filename = FileUtil.getFileName(exInfo.path);
                String destFilePath = FileUtil.getUniqueFilePath(destFolderPath + "/" + filename);

                File sourceFile = new File(exInfo.path);
                File destFile = new File(destFilePath);
                // A failed copy is reported by a toast, but the scan and thumbnail refresh still
                // run.
                try {
                    FileUtil.copyFile(sourceFile, destFile);
                } catch (IOException e) {
                    e.printStackTrace();
                    Toast.makeText(MainActivity.this, R.string.photo_copy_failed, Toast.LENGTH_LONG).show();
                }

                scanMedia(new String[]{destFilePath});
                try {
                    // Waits 300 ms on the UI thread to give the media scan a head start before the
                    // folder is listed again.
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                refreshLastPhoto();
                updateThumbnail();

                dialog.dismiss();
            }
        });
        moveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String filename = FileUtil.getFileName(exInfo.path);
                String destFilePath = FileUtil.getUniqueFilePath(destFolderPath + "/" + filename);

                File sourceFile = new File(exInfo.path);
                File destFile = new File(destFilePath);

                FileUtil.moveFile(sourceFile, destFile);

                // The media store row for the old location is deleted by its id, since the file
                // has moved.
                getContentResolver().
                        delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStore.Images.Media._ID + "=" + exInfo.id, null);

                scanMedia(new String[]{destFilePath});
                try {
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                refreshLastPhoto();
                updateThumbnail();

                dialog.dismiss();
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                refreshLastPhoto();
                updateThumbnail();

                dialog.dismiss();
            }
        });

        dialog.show();
    }


    /**
     * Moves a file into the folder under a unique name, then reloads the thumbnail.
     */
    void relocateFile(String destFolderPath, String currentFilePath) {
        String filename = FileUtil.getFileName(currentFilePath);
        String newFilePath = FileUtil.getUniqueFilePath(destFolderPath + "/" + filename);

        File sourceFile = new File(currentFilePath);
        File destFile = new File(newFilePath);

        FileUtil.moveFile(sourceFile, destFile);

        refreshLastPhoto();
        updateThumbnail();
    }

    /**
     * Decides how to take back a file after the external editor returns. Both exEditorLaunchTime
     * and the values compared with it are in seconds.
     */
    void checkPendingSave() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {

            // From API 24 the shared copy's modification time is checked first. With a launch time
            // of 1000 s, a copy modified at 1005000 ms gives 1005, which is later, so the edited
            // copy is moved into the save folder.
            Long currentFileModifiedInSeconds = Long.valueOf(fileStore.getLastModified() / 1000);

            if (currentFileModifiedInSeconds > settings.exEditorLaunchTime) {
                relocateFile(folderStore.getSaveFolderPath(), fileStore.getLastCopyPath());
            } else {

                ExternalEditInfo exInfo = new ExternalEditInfo();
                ExternalEditHelper.loadLastEdited(this, exInfo);

                if (exInfo.found == true) {

                    String editedFolderPath = FileUtil.getParentPath(exInfo.path);
                    String destFolderPath = folderStore.getSaveFolderPath();


                    // An edit not newer than the editor's launch is treated as unchanged, and only
                    // the thumbnail is reloaded.
                    if (settings.exEditorLaunchTime >= exInfo.dateModified) {
                        refreshLastPhoto();
                        updateThumbnail();
                    } else {

                        showSaveDialog(destFolderPath, editedFolderPath, exInfo);
                    }
                } else {

                    refreshLastPhoto();
                    updateThumbnail();
                }
            }
        } else {

            ExternalEditInfo exInfo = new ExternalEditInfo();
            ExternalEditHelper.loadLastEdited(this, exInfo);

            if (exInfo.found == true) {

                String editedFolderPath = FileUtil.getParentPath(exInfo.path);
                String destFolderPath = folderStore.getSaveFolderPath();

                // Before API 24, an edited file already in the save folder is moved there again
                // under a unique name, but only when the editor returned RESULT_OK.
                if (editedFolderPath.equals(destFolderPath)) {

                    if (saveResult == false) {

                        refreshLastPhoto();
                        updateThumbnail();
                    } else {

                        pendingFilePath = exInfo.path;
                        moveFileToFolder(destFolderPath);
                    }
                } else {

                    // An edited file in another folder is offered for copy or move only if it
                    // changed after the editor was launched.
                    if (settings.exEditorLaunchTime >= exInfo.dateModified) {
                        refreshLastPhoto();
                        updateThumbnail();
                    } else {

                        showSaveDialog(destFolderPath, editedFolderPath, exInfo);
                    }
                }
            } else {

                refreshLastPhoto();
                updateThumbnail();
            }
        }
    }

    /**
     * Asks the media scanner to index the paths and ignores the completion callback.
     */
    private void scanMedia(String[] filePaths) {
        MediaScannerConnection.scanFile(this, filePaths, null,
                new MediaScannerConnection.OnScanCompletedListener() {
                    public void onScanCompleted(String path, Uri uri) {
                    }
                });
    }

    /**
     * Opens the viewer on the save folder with request 106, which onActivityResult watches for a
     * storage-denied result. onPhotoTaken then updates the ad counters.
     */
    public void openPhotoViewer() {
        GalleryUtil.prepare();

        Intent intent = new Intent();
        intent.setClass(this, PhotoViewerActivity.class);

        Bundle bundle = new Bundle();
        bundle.putString("folder_path", folderStore.getSaveFolderPath());
        intent.putExtras(bundle);
        startActivityForResult(intent, 106);

        onPhotoTaken();
    }
}
