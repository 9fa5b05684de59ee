/*
 * STAND-IN for the ad network, which this build does not include: it shows no ads, and on exit it
 * lets the app leave at once.
 */
package com.calletor.camera.jkpmagnifiercamera.manager;

import com.calletor.camera.jkpmagnifiercamera.activity.MainActivity;

/**
 * Only chooseAdNetwork and handleExit change anything; every other method is empty and can be
 * called in any order.
 */
public class AdManager {
    /**
     * Set by chooseAdNetwork, which must run before handleExit reads it.
     */
    MainActivity activity;

    public void chooseAdNetwork(MainActivity activity) {
        // No network to choose between; only the activity is kept for handleExit.
        this.activity = activity;
    }

    /** No exit ad is due, so back may leave at once. */
    public void handleExit() {
        // Every call sets the flag to true, and nothing in this class ever sets it back to false.
        activity.exitFlag = true;
    }

    public void reset() {
        // No ad views or counters to clear without a network.
    }

    public void onResume() {
        // No ad view to resume without a network.
    }

    public void pauseAds() {
        // No ads are shown, so none to pause.
    }

    public void resumeAds() {
        // No ads are shown, so none to resume.
    }

    public void startAds() {
        // No ad network to start.
    }

    public void stopAds() {
        // No ad network to stop.
    }

    public void loadInterstitial() {
        // No interstitial to load without a network.
    }

    public void checkInterstitial() {
        // No interstitial is ever loaded, so none is due.
    }
}
