/*
 * Starts the app once under Robolectric and prints its state to standard output; nothing is
 * asserted. TestHost.setUp prepares the application, a bind to the billing package's component is
 * routed to a StandInBillingService instance, and MainActivity is then driven through create,
 * start, resume and visible. The main looper is drained before any field is read, so work posted
 * during startup has already run. Every printed value is read directly from MainActivity's fields
 * and views.
 */
package com.calletor.camera.jkpmagnifiercamera;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.hardware.Camera;
import android.os.Looper;
import android.view.View;

import com.android.vending.billing.StandInBillingService;
import com.calletor.camera.jkpmagnifiercamera.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: does the host's part (permissions, mounted storage, one back camera, the media-store
 * and billing stand-ins), then starts MainActivity through its real lifecycle and prints what the
 * screen shows. Run by the README's start command; its name keeps it out of `mvn test`.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        // The service is registered before the activity is built, so a bind issued during the
        // activity's startup already finds it.
        shadowOf(TestHost.setUp()).setComponentNameAndServiceForBindService(
                new ComponentName("com.android.vending", StandInBillingService.class.getName()),
                new StandInBillingService());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class)
                .create().start().resume().visible().get();
        // Runs the tasks queued on the main thread during the lifecycle calls, so the fields read
        // below reflect them.
        shadowOf(Looper.getMainLooper()).idle();

        Camera camera = activity.cameraView.camera;
        System.out.println("MainActivity running: " + !activity.isFinishing());
        System.out.println("camera open: " + (camera != null) + ", previewing: "
                + activity.cameraView.previewing);
        // minZoom and maxZoom are printed only when zoomEnabled is set, because otherwise they
        // carry no meaning.
        System.out.println("zoom: " + (activity.zoomEnabled ? activity.minZoom + "x to "
                + activity.maxZoom + "x" : "not supported"));
        System.out.println("exposure: " + activity.minExposure + " to " + activity.maxExposure);
        System.out.println("save folder: " + activity.folderStore.getSaveFolderPath());
        System.out.println("last-photo thumbnail: " + (activity.lastPhotoBitmap == null
                ? "none yet" : activity.lastPhotoBitmap.getWidth() + "x" + activity.lastPhotoBitmap.getHeight()));
        // billingState is printed as its raw int value, and the label marks 4 as the owned state.
        System.out.println("billing state: " + activity.purchaseManager.billingState + " (4 = owned)");
        System.out.println("bottom bar shown: " + (activity.findViewById(R.id.layout_bot_bar).getVisibility() == View.VISIBLE));
    }
}
