/*
 * Builds a hue rotation as a 4×5 colour matrix and folds it into an existing ColorMatrix.
 */
package com.calletor.camera.jkpmagnifiercamera.util;

import android.graphics.ColorMatrix;

public class ColorMatrixUtils {

    /**
     * Rotates the hue of cm by degrees around the grey axis, keeping luminance (weights 0.213,
     * 0.715, 0.072). 0 leaves colours as they are.
     */
    public static void setHueRotation(ColorMatrix cm, float degrees) {
        double radians = Math.toRadians(degrees);
        float cos = (float) Math.cos(radians);
        float sin = (float) Math.sin(radians);
        float lumR = 0.213f;
        float lumG = 0.715f;
        float lumB = 0.072f;
        // Rows give the output red, green, blue and alpha. At 0 degrees cos is 1 and sin is 0, so
        // the red row is lumR + (1 − lumR) = 1, 0, 0 and the whole matrix is the identity.
        float[] hue = new float[]{
                lumR + cos * (1 - lumR) + sin * (-lumR), lumG + cos * (-lumG) + sin * (-lumG), lumB + cos * (-lumB) + sin * (1 - lumB), 0, 0,
                lumR + cos * (-lumR) + sin * 0.143f, lumG + cos * (1 - lumG) + sin * 0.140f, lumB + cos * (-lumB) + sin * -0.283f, 0, 0,
                lumR + cos * (-lumR) + sin * (-(1 - lumR)), lumG + cos * (-lumG) + sin * lumG, lumB + cos * (1 - lumB) + sin * lumB, 0, 0,
                0, 0, 0, 1, 0,
        };
        // postConcat applies this rotation after whatever cm already does.
        cm.postConcat(new ColorMatrix(hue));
    }
}
