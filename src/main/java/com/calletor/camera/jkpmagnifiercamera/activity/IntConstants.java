/*
 * Integer codes 0, 1 and 2 name three image-file filter choices.
 */
package com.calletor.camera.jkpmagnifiercamera.activity;

public class IntConstants {
    public static int FILTER_JPEG = 0;
    public static int FILTER_JPEG_PNG = 1;
    public static int FILTER_ALL_IMAGES = 2;
}
