/*
 * Names the four angle bands in degrees, plus a state before any band.
 */
package com.calletor.camera.jkpmagnifiercamera.orientation;

    enum OrientationRegion {
        _NOT_IN_REGION,
        _329_to_30,
        _60_to_120,
        _150_to_210,
        _240_to_300,
    }
