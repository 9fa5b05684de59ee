package com.calletor.camera.jkpmagnifiercamera.activity;

/**
 * These fields are static but not final. They can be reassigned and are not compile-time
 * constants.
 */
public class IntConstants {
    public static int OPTION_0 = 0;
    public static int OPTION_1 = 1;
    public static int OPTION_2 = 2;
}
