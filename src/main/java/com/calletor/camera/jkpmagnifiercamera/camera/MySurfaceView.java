/*
 * Drives one android.hardware.Camera for MainActivity and shows its preview in this SurfaceView.
 * The expected order is setMainActivity, detectCameras, openCamera, loadCameraParameters and then
 * init; init starts the preview, and surfaceCreated attaches the surface if it arrives later.
 * While the preview runs, setZoom, setExposure and setTorchOn each change one camera parameter,
 * and takePicture and requestPreviewFrame report back through messages on the activity's
 * uiHandler. The view writes what it finds into the activity's public fields (cameraIndex, zoom,
 * exposure, torch) and reads the activity's settings, so the two share that state. pause releases
 * the camera, so openCamera must run again before further use.
 */
package com.calletor.camera.jkpmagnifiercamera.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.media.ExifInterface;
import android.media.MediaScannerConnection;
import android.os.Message;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.calletor.camera.jkpmagnifiercamera.R;
import com.calletor.camera.jkpmagnifiercamera.activity.MainActivity;
import com.calletor.camera.jkpmagnifiercamera.util.ColorMatrixUtils;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The live camera preview of MainActivity (R.id.surface_camera). The activity lays the view out
 * sideways: the preview runs along viewWidth, the screen's height.
 */
public class MySurfaceView extends SurfaceView implements SurfaceHolder.Callback {

    /**
     * Must be set by setMainActivity before detectCameras, openCamera, loadCameraParameters or
     * init, since all of them read it.
     */
    MainActivity activity;

    /**
     * Null before openCamera, after a failed open and after pause. The setters return early on
     * null, but loadCameraParameters, init, getZoom, takePicture and requestPreviewFrame need an
     * open camera.
     */
    public Camera camera = null;
    /**
     * True between a startPreview and the next stop; resetPreview and restoreTorch decide from it
     * whether the preview must be stopped or started.
     */
    public boolean previewing = false;

    /**
     * The frozen frame from requestPreviewFrame, turned like the live preview.
     */
    public Bitmap previewBitmap = null;
    /**
     * The EXIF orientation the device had when the frame was frozen.
     */
    public int orientation = ExifInterface.ORIENTATION_ROTATE_90;

    /**
     * Camera ids of the front and back cameras, -1 when the device has none.
     */
    public int frontCameraId = -1;
    public int backCameraId = -1;

    /**
     * Both are 0 until loadCameraParameters computes them from the preview size and the screen.
     */
    public int viewWidth = 0;
    public int viewHeight = 0;

    /**
     * Set by surfaceCreated and cleared by surfaceDestroyed; init attaches the surface only while
     * this is true.
     */
    boolean surfaceReady = false;
    /**
     * Degrees the camera image is turned to stand upright on the portrait screen.
     */
    int displayOrientation = 90;

    public MySurfaceView(Context context) {
        super(context);
        getHolder().addCallback(this);
    }

    public MySurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getHolder().addCallback(this);
    }

    public void setMainActivity(MainActivity activity) {
        this.activity = activity;
    }

    /**
     * Picks the back camera when there is one, otherwise the front camera, and records the choice
     * in the activity and in colorEffectSettings (cameraMode 1 means front camera only).
     */
    public void detectCameras() {
        frontCameraId = -1;
        backCameraId = -1;

        CameraInfo info = new CameraInfo();
        // Only the first camera of each facing is kept, because the < 0 tests fail once an id is
        // stored.
        for (int id = 0; id < Camera.getNumberOfCameras(); id++) {
            Camera.getCameraInfo(id, info);
            if (info.facing == CameraInfo.CAMERA_FACING_BACK && backCameraId < 0) {
                backCameraId = id;
            } else if (info.facing == CameraInfo.CAMERA_FACING_FRONT && frontCameraId < 0) {
                frontCameraId = id;
            }
        }

        // The back camera wins whenever one exists, even when a front camera has a lower id.
        if (backCameraId >= 0) {
            activity.cameraIndex = backCameraId;
            activity.useBackCamera = true;
            activity.settings.colorEffectSettings.cameraMode = 0;
            activity.settings.colorEffectSettings.backCameraFound = true;
        } else {
            // With no camera of either facing, cameraIndex becomes -1.
            activity.cameraIndex = frontCameraId;
            activity.useBackCamera = false;
            activity.settings.colorEffectSettings.cameraMode = 1;
            activity.settings.colorEffectSettings.backCameraFound = false;
        }
    }

    /**
     * Opens the camera chosen by detectCameras; reopen true first releases a camera still open. A
     * camera that cannot be opened leaves camera null.
     */
    public void openCamera(boolean reopen) {
        if (reopen) {
            // Releasing first keeps a second Camera.open from meeting the camera this view still
            // holds.
            pause();
        }

        try {
            camera = Camera.open(activity.cameraIndex);
        } catch (RuntimeException e) {
            // Another app holds the camera, or there is none.
            camera = null;
        }
    }

    public boolean isCameraReleased() {
        return camera == null;
    }

    /**
     * Copies what the camera supports into the activity's camera fields and sizes the view.
     */
    public void loadCameraParameters() {
        // Every activity field below is overwritten on each call, so values from a previous camera
        // do not linger.
        Camera.Parameters params = camera.getParameters();

        activity.supportedFocusModes = params.getSupportedFocusModes();
        activity.maxFocusAreas = params.getMaxNumFocusAreas();

        // Ratios come in hundredths (150 is x1.5) and are kept as factors.
        activity.zoomSupported = params.isZoomSupported();
        List<Float> ratios = new ArrayList<Float>();
        if (activity.zoomSupported) {
            for (Integer ratio : params.getZoomRatios()) {
                ratios.add(ratio / 100.0f);
            }
        }
        activity.zoomRatios = ratios;
        // A single ratio means no real zoom range. Example: ratios 100, 150 and 200 give factors
        // 1.0, 1.5 and 2.0, maxZoomIndex 2, minZoom 1.0 and maxZoom 2.0.
        if (ratios.size() > 1) {
            activity.zoomEnabled = true;
            activity.maxZoomIndex = ratios.size() - 1;
            activity.minZoom = ratios.get(0);
            activity.maxZoom = ratios.get(activity.maxZoomIndex);
        } else {
            activity.zoomEnabled = false;
            activity.maxZoomIndex = 0;
            activity.minZoom = 1.0f;
            activity.maxZoom = 1.0f;
        }

        activity.minExposure = params.getMinExposureCompensation();
        activity.maxExposure = params.getMaxExposureCompensation();
        // A range of 0..0 means the camera offers no exposure compensation.
        activity.exposureSupported = !(activity.minExposure == 0 && activity.maxExposure == 0);

        List<String> flashModes = params.getSupportedFlashModes();
        // The list can be null when the camera has no flash, so the null test comes first.
        activity.torchAvailable = flashModes != null &&
                flashModes.contains(Camera.Parameters.FLASH_MODE_TORCH);

        // The landscape preview is turned upright on the portrait screen, so its width runs along
        // the screen's height. It fills the screen's width and keeps its aspect ratio; a preview
        // too long for the screen fills the height instead. Example: 640 x 480 on 1080 x 1920
        // gives 1440 x 1080.
        Camera.Size previewSize = params.getPreviewSize();
        int screenShort = Math.min(activity.displayMetrics.widthPixels,
                activity.displayMetrics.heightPixels);
        int screenLong = Math.max(activity.displayMetrics.widthPixels,
                activity.displayMetrics.heightPixels);

        viewHeight = screenShort;
        // Integer division truncates the result.
        viewWidth = screenShort * previewSize.width / previewSize.height;
        // Example of the fallback: a 1920 x 800 preview on 1080 x 1920 first gives 2592, which
        // exceeds 1920, so the view becomes 1920 x 800.
        if (viewWidth > screenLong) {
            viewWidth = screenLong;
            viewHeight = screenLong * previewSize.height / previewSize.width;
        }
    }

    /**
     * True once the view's surface exists.
     */
    public boolean isAvailable() {
        return surfaceReady;
    }

    /**
     * Stops a running preview so that init can apply new settings and start it again.
     */
    public void resetPreview() {
        if (previewing) {
            // stopPreview must come before setParameters and startPreview in init can apply new
            // settings.
            camera.stopPreview();
            previewing = false;
        }
    }

    /**
     * Applies the focus mode, picture size and torch settings, turns the preview upright and starts
     * it. Without a surface yet the preview starts without one and surfaceCreated attaches it.
     */
    public void init() {
        Camera.Parameters params = camera.getParameters();

        // Focus mode "0" (micro) takes macro focus when the camera has it, else auto like "1".
        List<String> focusModes = params.getSupportedFocusModes();
        // Every setting other than "0" keeps auto.
        String focusMode = Camera.Parameters.FOCUS_MODE_AUTO;
        if (activity.settings.focusMode.equals("0") &&
                focusModes.contains(Camera.Parameters.FOCUS_MODE_MACRO)) {
            focusMode = Camera.Parameters.FOCUS_MODE_MACRO;
        }
        // Even auto is set only when the camera lists it, so unsupported modes are never passed to
        // setParameters.
        if (focusModes.contains(focusMode)) {
            params.setFocusMode(focusMode);
        }

        // Picture size "0" takes the largest size whose aspect ratio is closest to the preview's,
        // "1" the largest size of all.
        Camera.Size previewSize = params.getPreviewSize();
        float previewRatio = (float) previewSize.width / previewSize.height;
        List<Camera.Size> pictureSizes = params.getSupportedPictureSizes();
        float bestDiff = Float.MAX_VALUE;
        for (Camera.Size size : pictureSizes) {
            // The first pass finds the smallest ratio difference; the second pass keeps only sizes
            // within 0.01 of it, which absorbs rounding in float ratios.
            bestDiff = Math.min(bestDiff, Math.abs((float) size.width / size.height - previewRatio));
        }
        Camera.Size pictureSize = null;
        for (Camera.Size size : pictureSizes) {
            if (activity.settings.capturePicture.equals("0") &&
                    Math.abs((float) size.width / size.height - previewRatio) > bestDiff + 0.01f) {
                continue;
            }
            // The picture with the most pixels wins. Example with a 640 x 480 preview (1.333) and
            // sizes 4000 x 3000, 3264 x 2448 and 5120 x 2880: "0" drops 5120 x 2880 and takes 4000
            // x 3000, while "1" takes 5120 x 2880.
            if (pictureSize == null || size.width * size.height > pictureSize.width * pictureSize.height) {
                pictureSize = size;
            }
        }
        // pictureSize stays null only when the size list is empty, and then the camera keeps its
        // current size.
        if (pictureSize != null) {
            params.setPictureSize(pictureSize.width, pictureSize.height);
        }

        if (activity.torchAvailable) {
            if (activity.torchOn) {
                params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
            } else {
                params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
            }
        }

        // All the changes above go to the camera in one setParameters call.
        camera.setParameters(params);

        // The torch button shows the torch state and is hidden without a torch. A new background
        // does not carry the colour style filter, so it is applied again.
        if (activity.torchOn) {
            activity.torchButton.setBackgroundDrawable(getResources().
                    getDrawable(R.drawable.selector_btn_torch_on));
        } else {
            activity.torchButton.setBackgroundDrawable(getResources().
                    getDrawable(R.drawable.selector_btn_torch_off));
        }
        ColorMatrix cMatrix = new ColorMatrix();
        // Each colorStyle step turns the hue by 22.5 degrees; for example, colorStyle 4 gives 90
        // degrees.
        ColorMatrixUtils.setHueRotation(cMatrix, activity.settings.colorStyle * 22.5f);
        activity.torchButton.getBackground().setColorFilter(new ColorMatrixColorFilter(cMatrix));
        if (activity.torchAvailable) {
            activity.torchButton.setVisibility(View.VISIBLE);
        } else {
            activity.torchButton.setVisibility(View.GONE);
        }

        // A back camera is turned by its sensor orientation; a front camera also mirrors, so it is
        // turned the other way.
        CameraInfo info = new CameraInfo();
        Camera.getCameraInfo(activity.cameraIndex, info);
        if (info.facing == CameraInfo.CAMERA_FACING_FRONT) {
            // The % 360 maps sensor orientation 0 to 0 instead of 360. Example: a front sensor at
            // 270 gives (360 - 270) % 360 = 90.
            displayOrientation = (360 - info.orientation) % 360;
        } else {
            displayOrientation = info.orientation;
        }
        // requestPreviewFrame reuses displayOrientation, so a frozen frame is turned the same way
        // as the live preview.
        camera.setDisplayOrientation(displayOrientation);

        if (surfaceReady) {
            try {
                camera.setPreviewDisplay(getHolder());
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        camera.startPreview();
        // previewing is set without waiting for a surface; surfaceCreated attaches one later.
        previewing = true;
    }

    public void setZoom(int zoomIndex) {
        if (camera == null) return;

        Camera.Parameters params = camera.getParameters();
        params.setZoom(zoomIndex);
        camera.setParameters(params);
    }

    public int getZoom() {
        // Reads the current zoom index from the camera; the camera must be open.
        return camera.getParameters().getZoom();
    }

    /**
     * Sets the exposure compensation in the camera's steps, minExposure..maxExposure.
     */
    public void setExposure(int exposure) {
        if (camera == null) return;

        Camera.Parameters params = camera.getParameters();
        params.setExposureCompensation(exposure);
        camera.setParameters(params);
    }

    /**
     * Switches the torch without touching activity.torchOn; a camera without a torch is left
     * alone.
     */
    public void setTorchOn(boolean on) {
        // activity.torchAvailable is set by loadCameraParameters, so it reflects the camera opened
        // at that time.
        if (camera == null || activity.torchAvailable == false) return;

        Camera.Parameters params = camera.getParameters();
        if (on) {
            params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
        } else {
            params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
        }
        camera.setParameters(params);
    }

    /**
     * Back from a freeze: the preview that requestPreviewFrame stopped runs again and the torch
     * returns to activity.torchOn.
     */
    public void restoreTorch() {
        if (camera == null) return;

        if (previewing == false) {
            // The preview is restarted before the torch is set back to activity.torchOn.
            resumePreview();
        }
        setTorchOn(activity.torchOn);
    }

    /**
     * Takes a photo into activity.pendingPhotoPath with the given EXIF orientation, hands it to
     * the media scanner and sends message 770, which restarts the preview.
     */
    public void takePicture(final int orientation) {
        // Taking a picture stops the preview.
        previewing = false;
        // With only the third callback given, data holds the JPEG bytes, and they are written to
        // the file unchanged.
        camera.takePicture(null, null, new Camera.PictureCallback() {
            @Override
            public void onPictureTaken(byte[] data, Camera camera) {
                // The path is read when the picture arrives, not when takePicture is called.
                String path = activity.pendingPhotoPath;
                try {
                    BufferedOutputStream out =
                            new BufferedOutputStream(new FileOutputStream(path));
                    try {
                        out.write(data);
                        out.flush();
                    } finally {
                        // The finally closes the stream even when write or flush throws.
                        out.close();
                    }

                    // EXIF is written only after the stream is closed, so ExifInterface reads the
                    // complete file.
                    ExifInterface exif = new ExifInterface(path);
                    exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
                    exif.saveAttributes();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                // The media scan and message 770 are sent even after an IOException, so the
                // preview restarts whether or not the save succeeded.
                scanFiles(new String[]{path});

                Message msg = activity.uiHandler.obtainMessage();
                msg.what = 770;
                activity.uiHandler.sendMessage(msg);
            }
        });
    }

    /**
     * Freezes the next preview frame: it is turned like the live preview, shown in the paused
     * screen, the preview stops and message 773 sets up the paused screen's controls.
     */
    public void requestPreviewFrame(final int orientation) {
        // A one-shot callback gets only the next frame and then unregisters itself.
        camera.setOneShotPreviewCallback(new Camera.PreviewCallback() {
            @Override
            public void onPreviewFrame(byte[] data, Camera camera) {
                Camera.Size size = camera.getParameters().getPreviewSize();
                // The preview data is decoded as NV21, so the preview format is taken to be NV21.
                Bitmap frame = Bitmap.createBitmap(nv21ToArgb(data, size.width, size.height),
                        size.width, size.height, Bitmap.Config.ARGB_8888);

                Matrix matrix = new Matrix();
                matrix.postRotate(displayOrientation);
                previewBitmap = Bitmap.createBitmap(frame, 0, 0,
                        frame.getWidth(), frame.getHeight(), matrix, true);
                // MySurfaceView.this is needed because the parameter orientation shadows the
                // field.
                MySurfaceView.this.orientation = orientation;

                activity.pausedScreenView.setImageBitmap(previewBitmap);
                activity.pausedScreenView.reset();
                activity.findViewById(R.id.layout_paused_screen).setVisibility(View.VISIBLE);

                // The preview stops only after the frame is shown, so the paused screen already
                // holds the image.
                camera.stopPreview();
                previewing = false;

                Message msg = activity.uiHandler.obtainMessage();
                msg.what = 773;
                activity.uiHandler.sendMessage(msg);
            }
        });
    }

    /**
     * Converts an NV21 frame (a full Y plane, then interleaved V and U at half resolution) to ARGB
     * pixels with the BT.601 video-range formulas.
     */
    static int[] nv21ToArgb(byte[] data, int width, int height) {
        int[] pixels = new int[width * height];
        for (int row = 0; row < height; row++) {
            // Chroma starts after the width * height Y bytes, and each chroma row serves two pixel
            // rows. Example: for width 4 and height 2, both rows read chroma from index 8.
            int uvIndex = width * height + (row / 2) * width;
            for (int col = 0; col < width; col++) {
                // Video-range Y starts at 16; values below 16 are clamped to 0.
                int y = Math.max((data[row * width + col] & 0xff) - 16, 0);
                // Each V,U byte pair serves two adjacent columns, so columns 0 and 1 share the
                // pair at uvIndex.
                int v = (data[uvIndex + (col / 2) * 2] & 0xff) - 128;
                int u = (data[uvIndex + (col / 2) * 2 + 1] & 0xff) - 128;

                // The coefficients are fixed point, scaled by 1024 and undone by >> 10. Example: Y
                // 235 with neutral chroma gives 1192 * 219 >> 10 = 254 for each channel.
                int r = (1192 * y + 1634 * v) >> 10;
                int g = (1192 * y - 833 * v - 400 * u) >> 10;
                int b = (1192 * y + 2066 * u) >> 10;
                // Each channel is clamped to 0..255 before packing, with alpha always opaque.
                pixels[row * width + col] = 0xff000000 |
                        (Math.min(Math.max(r, 0), 255) << 16) |
                        (Math.min(Math.max(g, 0), 255) << 8) |
                        Math.min(Math.max(b, 0), 255);
            }
        }
        return pixels;
    }

    public void resumePreview() {
        if (camera == null) return;

        // Starts the existing camera again without reapplying parameters; a released camera is
        // left alone.
        camera.startPreview();
        previewing = true;
    }

    /**
     * Stops the preview and releases the camera, so other apps can use it while the activity is
     * paused.
     */
    public void pause() {
        if (camera == null) return;

        // The preview is stopped before release, and camera is set to null so the null checks
        // elsewhere see a released camera.
        camera.stopPreview();
        previewing = false;
        camera.release();
        camera = null;
    }

    public void scanFiles(String[] paths) {
        // Neither MIME types nor a completion callback are given.
        MediaScannerConnection.scanFile(getContext(), paths, null, null);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceReady = true;

        // A preview started before the surface existed runs without one until now.
        if (camera != null) {
            try {
                camera.setPreviewDisplay(holder);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // The size follows the layout set by MainActivity.updatePreviewLayout; the preview keeps
        // running on the same surface.
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Only the flag changes; the camera stays open until pause is called.
        surfaceReady = false;
    }
}
