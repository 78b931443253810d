package com.lansatro.commons.utils;

import android.content.res.AssetManager;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stream helpers. Copies never close the streams they are given, except copyFromAssets, which
 * opens and closes its own.
 */
public class IOUtils {

	private static final int BUFFER_SIZE = 8192;

	/**
	 * Closes without throwing; null is ignored.
	 */
	public static void closeQuietly(Closeable c) {
		if (c == null) {
			return;
		}
		try {
			c.close();
		} catch (IOException e) {
			// ignored
		}
	}

	/**
	 * Copies everything and returns the byte count, or -1 when it does not fit an int.
	 */
	public static int copy(InputStream in, OutputStream out) throws IOException {
		long count = copyLarge(in, out);
		return count > Integer.MAX_VALUE ? -1 : (int) count;
	}

	public static long copyLarge(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[BUFFER_SIZE];
		long count = 0;
		int n;
		while ((n = in.read(buffer)) != -1) {
			out.write(buffer, 0, n);
			count += n;
		}
		out.flush();
		return count;
	}

	/**
	 * Writes the asset to the target path, replacing any file there.
	 */
	public static void copyFromAssets(AssetManager assets, String assetPath, String targetPath) throws IOException {
		InputStream in = null;
		OutputStream out = null;
		try {
			in = assets.open(assetPath);
			out = new FileOutputStream(targetPath);
			copyLarge(in, out);
		} finally {
			closeQuietly(in);
			closeQuietly(out);
		}
	}

	/**
	 * The whole file decoded as UTF-8; null when there is no such file.
	 */
	public static String getFileAsString(String path) throws IOException {
		if (!new java.io.File(path).exists()) return null;
		InputStream in = new FileInputStream(path);
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			copyLarge(in, bos);
			return bos.toString("UTF-8");
		} finally {
			closeQuietly(in);
		}
	}
}
