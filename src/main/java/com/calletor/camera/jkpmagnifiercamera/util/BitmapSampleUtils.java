/*
 * Picks a power-of-two decode sample size from image bounds already read.
 */
package com.calletor.camera.jkpmagnifiercamera.util;

import android.graphics.BitmapFactory;

public class BitmapSampleUtils {

    /**
     * The largest power of two that keeps both sides of the decoded image at or above the
     * requested size. options must hold the bounds from an inJustDecodeBounds pass.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int inSampleSize = 1;
        int halfHeight = options.outHeight / 2;
        int halfWidth = options.outWidth / 2;
        // Example: a 4000×3000 image asked for at 1000×750 halves to 2000×1500. The checks at 1
        // and 2 pass, doubling to 4, where 500 < 1000 ends the loop, so 4 decodes to exactly
        // 1000×750.
        while (reqWidth > 0 && reqHeight > 0
                && halfHeight / inSampleSize >= reqHeight && halfWidth / inSampleSize >= reqWidth) {
            inSampleSize *= 2;
        }
        return inSampleSize;
    }
}
