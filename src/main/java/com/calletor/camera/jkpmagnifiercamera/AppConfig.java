/*
 * Holds app-wide choices that other classes read when they run. The fields are mutable statics, so
 * any code may change them at run time, and every later reader sees the new value.
 */
package com.calletor.camera.jkpmagnifiercamera;

import com.calletor.camera.jkpmagnifiercamera.activity.IntConstants;
import com.calletor.camera.jkpmagnifiercamera.activity.PhotoFormat;
import com.calletor.camera.jkpmagnifiercamera.config.EditionType;

/**
 * Build settings. Like IntConstants, these fields are static but not final.
 */
public class AppConfig {
    public static EditionType edition = EditionType.PRO_PROMO;
    /** The app writes JPEG only, so the viewer lists JPEG photos. */
    public static PhotoFormat photoFormat = PhotoFormat.JPEG;
    /** FILTER_JPEG: the last-photo thumbnail looks at jpg and jpeg files only. */
    public static int fileFilter = IntConstants.FILTER_JPEG;
}
