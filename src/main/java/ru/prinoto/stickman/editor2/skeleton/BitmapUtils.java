package ru.prinoto.stickman.editor2.skeleton;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.lansatro.commons.utils.IOUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import ru.prinoto.stickman.editor2.AppStatic;
import ru.prinoto.stickman.editor2.utils.Constants;

public class BitmapUtils {

	/**
	 * Folder for the files the editor screens hand to each other (bone pictures, backgrounds).
	 * Screens started with a temp dir extra replace it.
	 */
	public static File sUtilDir = AppStatic.UTIL_DIR == null ? null : new File(AppStatic.UTIL_DIR);

	/**
	 * Writes bitmap as PNG to dir/name and returns its absolute path, or null when it can't be
	 * written.
	 */
	public static String saveTo(Bitmap bitmap, File dir, String name) {
		dir.mkdirs();
		File file = new File(dir, name);
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(file);
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			return file.getAbsolutePath();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			IOUtils.closeQuietly(out);
		}
	}

	/**
	 * In debug builds keeps an intermediate bitmap as name.png in sUtilDir.
	 */
	public static void debugSave(Bitmap bitmap, String name) {
		if (Constants.DEBUG) {
			saveTo(bitmap, sUtilDir, name + ".png");
		}
	}

	/**
	 * Decodes the picture at uri, halving its size (inSampleSize) while it still covers width x
	 * height, and halving again as long as decoding runs out of memory. The result is mutable when
	 * asked. Returns null if the picture can't be read.
	 */
	public static Bitmap getSafeOptimizedBitmap(Activity act, Uri uri, int width, int height, boolean mutable) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		if (!decode(act, uri, opts)) {
			return null;
		}

		int sample = 1;
		while (opts.outWidth / (sample * 2) >= width && opts.outHeight / (sample * 2) >= height) {
			sample *= 2;
		}

		opts = new BitmapFactory.Options();
		opts.inMutable = mutable;
		opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
		while (sample <= 64) {
			opts.inSampleSize = sample;
			try {
				InputStream in = null;
				try {
					in = act.getContentResolver().openInputStream(uri);
					return BitmapFactory.decodeStream(in, null, opts);
				} finally {
					IOUtils.closeQuietly(in);
				}
			} catch (OutOfMemoryError e) {
				sample *= 2;
			} catch (IOException e) {
				e.printStackTrace();
				return null;
			}
		}
		return null;
	}

	private static boolean decode(Activity act, Uri uri, BitmapFactory.Options opts) {
		InputStream in = null;
		try {
			in = act.getContentResolver().openInputStream(uri);
			BitmapFactory.decodeStream(in, null, opts);
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally {
			IOUtils.closeQuietly(in);
		}
	}
}
