/*
 * Four edition constants, with no fields or behaviour of their own.
 */
package com.calletor.camera.jkpmagnifiercamera.config;

public enum EditionType {
    PRO,
    PRO_PROMO,
    LITE,
    LITE_ALT,
}
