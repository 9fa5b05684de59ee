/*
 * Prepares the Robolectric environment the way a device would before MainActivity starts; every
 * test and StartApp call setUp first. setUp clears static state that Robolectric and the support
 * library keep between tests, grants the permissions, mounts storage, registers one back camera
 * and installs MediaStoreProvider under authority "media". It returns the application so callers
 * can reach its shadow. enableZoomAndTorch is a separate step that adds zoom and flash values to
 * camera 0, the camera setUp registers.
 */
package com.calletor.camera.jkpmagnifiercamera;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.hardware.Camera;
import android.os.Environment;
import android.support.v4.content.FileProvider;

import com.android.providers.media.MediaStoreProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;

import java.lang.reflect.Field;
import java.util.Map;

/**
 * The host's part of a run, as a device would give it: permissions granted, external storage
 * mounted, one back camera, and the media-store stand-in serving authority "media".
 */
public class TestHost {

    public static Application setUp() {
        try {
            // FileProvider keeps its roots in a static cache across tests, each with its own temp dir.
            Field roots = FileProvider.class.getDeclaredField("sCache");
            // sCache is private to FileProvider, so reflection is the only way to empty it.
            roots.setAccessible(true);
            ((Map<?, ?>) roots.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            // A renamed or missing field fails the test here instead of leaving stale roots from
            // an earlier test.
            throw new IllegalStateException(e);
        }
        Application app = RuntimeEnvironment.getApplication();
        // These are the three permissions the tests rely on; a test can deny one later, as the
        // folder-picker test does with WRITE_EXTERNAL_STORAGE.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // On a device the public folders lie on external storage; Robolectric keeps them apart.
        ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES).getParentFile().toPath());
        // The shadow camera keeps its cameras and their parameters across tests.
        ShadowCamera.clearCameraInfo();
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // Sensor orientation 90 is the usual portrait mounting of a back camera, so rotation code
        // gets a realistic value.
        info.orientation = 90;
        ShadowCamera.addCameraInfo(0, info);
        // Queries on the "media" authority made by the app during the test reach
        // MediaStoreProvider.
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        return app;
    }

    /** Zoom ratios 1.0, 1.5, 2.0, 3.0 and a torch on the back camera. */
    public static Camera.Parameters enableZoomAndTorch() {
        Camera camera = Camera.open(0);
        Camera.Parameters params = camera.getParameters();
        params.set("zoom-supported", "true");
        // max-zoom is the highest index into zoom-ratios, so 3 selects the fourth entry, 300.
        params.set("max-zoom", "3");
        // Ratios are given in hundredths: 100, 150, 200 and 300 mean 1.0x, 1.5x, 2.0x and 3.0x.
        params.set("zoom-ratios", "100,150,200,300");
        shadowOf(params).setSupportedFlashModes("off", "torch");
        // The camera is released before returning so it is not left open while the app opens
        // camera 0 itself.
        camera.release();
        return params;
    }
}
