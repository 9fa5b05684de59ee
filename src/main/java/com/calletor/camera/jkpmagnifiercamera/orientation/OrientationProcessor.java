/*
 * Turns raw device angles from an OrientationEventListener into four coarse regions and calls the
 * activity's applyRotation only when the region changes. setActivity must run before
 * createListener, because the listener is built with the stored context and calls back into the
 * stored activity. createListener must run before start or stop, which enable and disable that
 * listener. start resets the two region fields, so the first banded reading after each start
 * always triggers a rotation.
 */
package com.calletor.camera.jkpmagnifiercamera.orientation;

import android.content.Context;
import android.hardware.SensorManager;
import android.media.ExifInterface;
import android.view.OrientationEventListener;

import com.calletor.camera.jkpmagnifiercamera.activity.MainActivity;

public class OrientationProcessor {
    final String tag = "OrientationProcessor";
    MainActivity activity;
    Context context;
    OrientationRegion previousRegion = OrientationRegion._NOT_IN_REGION;
    OrientationRegion currentRegion = OrientationRegion._NOT_IN_REGION;

    private OrientationEventListener orientationListener;

    public OrientationProcessor() {
    }

    public void setActivity(MainActivity activity) {
        this.activity = activity;
        context = activity;
    }

    public void createListener() {
        orientationListener = new OrientationEventListener(context, SensorManager.SENSOR_DELAY_UI) {
            @Override
            public void onOrientationChanged(int orientation) {
                // Angles in the gaps (31–59, 121–149, 211–239 and 301–328) and the platform's
                // unknown value -1 match no branch, so currentRegion keeps its last value. For
                // example, moving from 30 to 45 stays in _329_to_30.
                if((orientation >= 0 && orientation <= 30) || (orientation <= 359 && orientation >= 329)) {
                    currentRegion = OrientationRegion._329_to_30;
                } else if(orientation >= 60 && orientation <= 120) {
                    currentRegion = OrientationRegion._60_to_120;
                } else if(orientation >= 150 && orientation <= 210) {
                    currentRegion = OrientationRegion._150_to_210;
                } else if(orientation >= 240 && orientation <= 300) {
                    currentRegion = OrientationRegion._240_to_300;
                }

                // Only notify the activity when the device enters a different region
                if(currentRegion != previousRegion) {
                    // The mapping runs one quarter-turn ahead: the 0° band gives ROTATE_90, 90°
                    // gives ROTATE_180, 180° gives ROTATE_270 and 270° gives NORMAL.
                    if(currentRegion == OrientationRegion._329_to_30) {
                        activity.applyRotation(ExifInterface.ORIENTATION_ROTATE_90);
                    } else if(currentRegion == OrientationRegion._60_to_120) {
                        activity.applyRotation(ExifInterface.ORIENTATION_ROTATE_180);
                    } else if(currentRegion == OrientationRegion._150_to_210) {
                        activity.applyRotation(ExifInterface.ORIENTATION_ROTATE_270);
                    } else if(currentRegion == OrientationRegion._240_to_300) {
                        activity.applyRotation(ExifInterface.ORIENTATION_NORMAL);
                    }
                }
                // This runs on every callback, but a gap reading leaves currentRegion unchanged,
                // so it cannot cause a second notification.
                previousRegion = currentRegion;
            }
        };
    }

    public void start() {
        // The reset makes the first banded reading fire applyRotation even when it matches the
        // region held before the last stop.
        previousRegion = OrientationRegion._NOT_IN_REGION;
        currentRegion = OrientationRegion._NOT_IN_REGION;
        orientationListener.enable();
    }

    public void stop() {
        orientationListener.disable();
    }
}
