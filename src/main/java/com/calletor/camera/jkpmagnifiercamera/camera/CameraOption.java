/*
 * Plain holder of public camera settings; detectCameras sets cameraMode and backCameraFound from
 * the cameras it finds.
 */
package com.calletor.camera.jkpmagnifiercamera.camera;

/**
 * The stored camera choice and what MySurfaceView.detectCameras found.
 */
public class CameraOption {
    public String cameraChoice;
    public boolean alertMessageShowed;
    /** 0 back camera, 1 front camera only. */
    public int cameraMode = 0;
    public boolean backCameraFound = false;
}
