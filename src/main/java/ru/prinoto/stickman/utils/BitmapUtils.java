package ru.prinoto.stickman.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.net.Uri;

import com.lansatro.commons.utils.IOUtils;
import com.lansatro.commons.utils.SVGUtils;
import com.lansatro.commons.utils.StaticContextHolder;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/**
 * Decoding pictures at a size that fits memory, and comparing bitmaps.
 */
public class BitmapUtils {

	private interface StreamOpener {
		InputStream open() throws IOException;
	}

	/**
	 * A hash of the size and pixels; 0 for null. Equal pictures give equal sums.
	 */
	public static int checksum(Bitmap bm) {
		if (bm == null) {
			return 0;
		}
		int w = bm.getWidth();
		int h = bm.getHeight();
		int[] pixels = new int[w * h];
		bm.getPixels(pixels, 0, w, 0, 0, w, h);
		return 31 * (31 * w + h) + Arrays.hashCode(pixels);
	}

	/**
	 * True for the same object, or for two bitmaps of equal size, config and pixels.
	 */
	public static boolean same(Bitmap a, Bitmap b) {
		if (a == b) {
			return true;
		}
		if (a == null || b == null) {
			return false;
		}
		return a.sameAs(b);
	}

	/**
	 * The picture behind the URI, scaled and centre-cropped to exactly width x height. Null if it
	 * can't be read.
	 */
	public static Bitmap getReasonableBitmap(final Uri uri, int width, int height, Bitmap.Config config) {
		return reasonable(new StreamOpener() {
			@Override
			public InputStream open() throws IOException {
				return StaticContextHolder.mCtx.getContentResolver().openInputStream(uri);
			}
		}, width, height, config);
	}

	/**
	 * Same as getReasonableBitmap, for a picture in the assets.
	 */
	public static Bitmap getReasonableBitmapFromAssets(final String assetPath, int width, int height, Bitmap.Config config) {
		return reasonable(new StreamOpener() {
			@Override
			public InputStream open() throws IOException {
				return StaticContextHolder.mCtx.getAssets().open(assetPath);
			}
		}, width, height, config);
	}

	/**
	 * Rasterizes an SVG from the assets to cover width x height and crops it to exactly that size.
	 * Null if the SVG can't be read.
	 */
	public static Bitmap rasterizeSvgBg(String assetPath, int width, int height) {
		Bitmap b = SVGUtils.rasterSVG(width, height, assetPath, 0, 1f);
		return b == null ? null : cropToFill(b, width, height, Bitmap.Config.ARGB_8888);
	}

	private static Bitmap reasonable(StreamOpener opener, int width, int height, Bitmap.Config config) {
		Bitmap decoded = decodeSampled(opener, width, height, config);
		if (decoded == null) {
			return null;
		}
		Bitmap result = cropToFill(decoded, width, height, config);
		if (result != decoded) {
			decoded.recycle();
		}
		return result;
	}

	private static Bitmap decodeSampled(StreamOpener opener, int width, int height, Bitmap.Config config) {
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		InputStream is = null;
		try {
			is = opener.open();
			BitmapFactory.decodeStream(is, null, bounds);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			IOUtils.closeQuietly(is);
		}
		if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
			return null;
		}

		int sample = 1;
		while (bounds.outWidth / (sample * 2) >= width && bounds.outHeight / (sample * 2) >= height) {
			sample *= 2;
		}

		// Each failed attempt doubles the sample, up to a 1/64 of the picture's side.
		while (sample <= 64) {
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inSampleSize = sample;
			opts.inPreferredConfig = config;
			is = null;
			try {
				is = opener.open();
				return BitmapFactory.decodeStream(is, null, opts);
			} catch (OutOfMemoryError e) {
				sample *= 2;
			} catch (IOException e) {
				e.printStackTrace();
				return null;
			} finally {
				IOUtils.closeQuietly(is);
			}
		}
		return null;
	}

	/**
	 * Scales the bitmap to cover width x height and cuts the overflow evenly from both sides.
	 * Returns the bitmap itself when it already has that size.
	 */
	private static Bitmap cropToFill(Bitmap src, int width, int height, Bitmap.Config config) {
		if (src.getWidth() == width && src.getHeight() == height) {
			return src;
		}
		float scale = Math.max(width / (float) src.getWidth(), height / (float) src.getHeight());
		Matrix m = new Matrix();
		m.setScale(scale, scale);
		m.postTranslate((width - src.getWidth() * scale) / 2f, (height - src.getHeight() * scale) / 2f);
		Bitmap result = Bitmap.createBitmap(width, height, config);
		new Canvas(result).drawBitmap(src, m, new Paint(Paint.FILTER_BITMAP_FLAG));
		return result;
	}
}
