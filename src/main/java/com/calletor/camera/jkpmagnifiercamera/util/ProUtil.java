/*
 * An edition check that reads the static AppConfig.edition on every call, so a change to that
 * field counts from the next call.
 */
package com.calletor.camera.jkpmagnifiercamera.util;

import android.content.Context;

import com.calletor.camera.jkpmagnifiercamera.AppConfig;
import com.calletor.camera.jkpmagnifiercamera.config.EditionType;

public class ProUtil {

    /** The my-apps list and the rating and share prompts belong to the PRO_PROMO edition. */
    public static boolean isPromoAvailable(Context context) {
        return AppConfig.edition == EditionType.PRO_PROMO;
    }
}
