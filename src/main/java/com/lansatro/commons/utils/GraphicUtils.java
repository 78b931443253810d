/*
 * Builds once, at class load, a shared color filter that desaturates colors and pales them toward
 * white.
 */
package com.lansatro.commons.utils;

import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;

public class GraphicUtils {
    public static ColorMatrixColorFilter sPaleFilter;

    static{
        final float p = 0.4f;
        float[] darken = {p,0,0,0,0,
                0,p,0,0,0,
                0,0,p,0,0,
                0,0,0,1,0};
        // The offset is 153, so after darkening by 0.4 each gray level g becomes 0.4g+153: black
        // maps to 153 and white to 255.
        final float o = (1 - p) * 255;
        float[] lift = {1,0,0,0,o,
                0,1,0,0,o,
                0,0,1,0,o,
                0,0,0,1,0};
        ColorMatrix cm = new ColorMatrix();
        cm.setSaturation(0f);
        cm.postConcat(new ColorMatrix(darken));
        cm.postConcat(new ColorMatrix(lift));

        sPaleFilter = new ColorMatrixColorFilter(cm);
    }
}
