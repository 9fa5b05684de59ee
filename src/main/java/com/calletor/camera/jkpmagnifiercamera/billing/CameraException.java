package com.calletor.camera.jkpmagnifiercamera.billing;

/**
 * Checked exception with an optional message and no code.
 */
public class CameraException extends Exception {
    public CameraException() {
    }

    public CameraException(String message) {
        super(message);
    }
}
