/*
 * AppConfig.photoFormat holds the value in use, which the build sets to JPEG.
 */
package com.calletor.camera.jkpmagnifiercamera.activity;

/**
 * Which mime types the photo viewer lists.
 */
public enum PhotoFormat {
    ALL,
    JPEG_PNG,
    JPEG,
}
