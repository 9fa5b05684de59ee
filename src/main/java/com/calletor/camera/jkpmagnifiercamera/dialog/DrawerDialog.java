/*
 * Stores the MainActivity handed to attach; the field stays null until attach runs.
 */
package com.calletor.camera.jkpmagnifiercamera.dialog;

import com.calletor.camera.jkpmagnifiercamera.activity.MainActivity;

/**
 * Holds the main screen it was attached to; MainActivity attaches it in onCreate.
 */
public class DrawerDialog {
    MainActivity activity;

    public void attach(MainActivity activity) {
        this.activity = activity;
    }
}
