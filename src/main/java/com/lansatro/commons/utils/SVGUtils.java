package com.lansatro.commons.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.Log;

import com.caverock.androidsvg.SVG;
import com.caverock.androidsvg.SVGParseException;

import java.io.IOException;
import java.io.InputStream;

public class SVGUtils {

    /**
     * Bakes down the SVG asset at the given path to a bitmap, or returns null if it can't be loaded
     * or has no document width.
     */
    public static Bitmap rasterSVG(int width, int height, String assetName, int bgColor, float scale) {
        Bitmap b = null;
        SVG svg = null;

        try {
            // StaticContextHolder.mCtx must already be set. Parse or read errors are printed and
            // give null.
            svg = SVG.getFromAsset(StaticContextHolder.mCtx.getAssets(), assetName);
        } catch (SVGParseException e1) {
            e1.printStackTrace();
            return b;
        } catch (IOException e) {
            e.printStackTrace();
            return b;
        }

        // A document width of -1 means the SVG declares no width, so null is returned.
        if (svg.getDocumentWidth() != -1) {

            int svgW = (int) svg.getDocumentWidth();
            int svgH = (int) svg.getDocumentHeight();

            float factorX = width / (float) svgW;
            float factorY = height / (float) svgH;
            // The larger factor makes the bitmap cover both targets. For example, 100x50 into
            // 200x200 gives factors 2 and 4, so the bitmap is 400x200.
            float factor = Math.max(factorX, factorY);
            factor *= scale;

            // A non-positive scale gives a zero size here, which createBitmap rejects.
            b = render(svg, (int) (svgW * factor), (int) (svgH * factor), factor, bgColor, Bitmap.Config.ARGB_8888);

            Log.d("rasterSVG", b.getWidth() + " " + b.getHeight());
        }

        return b;
    }

    /**
     * Bakes down an SVG read from the stream into a width x height bitmap, drawn from the top left
     * at the given scale on a transparent ground (black with rgb565, which has no alpha). Returns
     * null if the SVG can't be parsed or has no document width.
     */
    public static Bitmap rasterize(int width, int height, InputStream is, float scale, boolean rgb565) {
        SVG svg;
        try {
            svg = SVG.getFromInputStream(is);
        } catch (SVGParseException e) {
            e.printStackTrace();
            return null;
        }
        if (svg.getDocumentWidth() == -1) {
            return null;
        }
        return render(svg, width, height, scale, 0,
                rgb565 ? Bitmap.Config.RGB_565 : Bitmap.Config.ARGB_8888);
    }

    private static Bitmap render(SVG svg, int bmWidth, int bmHeight, float factor, int bgColor, Bitmap.Config config) {
        int svgW = (int) svg.getDocumentWidth();
        int svgH = (int) svg.getDocumentHeight();
        Bitmap b = Bitmap.createBitmap(bmWidth, bmHeight, config);
        b.eraseColor(bgColor);
        Canvas c = new Canvas(b);

        svg.setDocumentViewBox(0, 0, svgW / factor, svgH / factor);
        svg.renderToCanvas(c);
        return b;
    }
}
