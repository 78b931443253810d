package com.lansatro.commons.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * File and file name helpers.
 */
public class FileUtils {

	/**
	 * Characters no file name may hold on the storages the app writes to.
	 */
	private static final String ILLEGAL_CHARS = "/\\:*?\"<>|";

	public static boolean exists(String path) {
		return path != null && new File(path).exists();
	}

	public static void copyFile(String src, String dst, boolean preserveFileDate) throws IOException {
		copyFile(new File(src), new File(dst), preserveFileDate);
	}

	/**
	 * Replaces dst if it exists. With preserveFileDate the copy gets the source's modification
	 * time.
	 */
	public static void copyFile(File src, File dst, boolean preserveFileDate) throws IOException {
		if (!src.isFile()) {
			throw new IOException("Source is not a file: " + src);
		}
		if (src.getCanonicalPath().equals(dst.getCanonicalPath())) {
			throw new IOException("Source and destination are the same: " + src);
		}
		File parent = dst.getParentFile();
		if (parent != null && !parent.exists() && !parent.mkdirs()) {
			throw new IOException("Cannot create " + parent);
		}
		InputStream in = new FileInputStream(src);
		OutputStream out = null;
		try {
			out = new FileOutputStream(dst);
			IOUtils.copyLarge(in, out);
		} finally {
			IOUtils.closeQuietly(in);
			IOUtils.closeQuietly(out);
		}
		if (dst.length() != src.length()) {
			throw new IOException("Failed to copy the whole of " + src + " to " + dst);
		}
		if (preserveFileDate) {
			dst.setLastModified(src.lastModified());
		}
	}

	public static void cleanDirectory(String dir) throws IOException {
		cleanDirectory(new File(dir));
	}

	/**
	 * Deletes everything inside the directory and keeps the directory itself.
	 */
	public static void cleanDirectory(File dir) throws IOException {
		if (!dir.isDirectory()) {
			throw new IOException("Not a directory: " + dir);
		}
		File[] files = dir.listFiles();
		if (files == null) {
			throw new IOException("Cannot list " + dir);
		}
		IOException failure = null;
		for (File f : files) {
			try {
				forceDelete(f);
			} catch (IOException e) {
				failure = e;
			}
		}
		if (failure != null) {
			throw failure;
		}
	}

	/**
	 * Deletes the directory with everything in it. A missing directory is left alone.
	 */
	public static void deleteDirectory(File dir) throws IOException {
		if (!dir.exists()) {
			return;
		}
		cleanDirectory(dir);
		if (!dir.delete()) {
			throw new IOException("Cannot delete " + dir);
		}
	}

	private static void forceDelete(File f) throws IOException {
		if (f.isDirectory()) {
			deleteDirectory(f);
		} else if (!f.delete() && f.exists()) {
			throw new IOException("Cannot delete " + f);
		}
	}

	/**
	 * A good name is not empty, is not "." or "..", and has none of the characters / \ : * ? " <
	 * > | nor control characters.
	 */
	public static boolean isGoodFileName(String name) {
		if (name == null || name.trim().length() == 0 || ".".equals(name) || "..".equals(name)) {
			return false;
		}
		for (int i = 0; i < name.length(); i++) {
			char c = name.charAt(i);
			if (c < 32 || ILLEGAL_CHARS.indexOf(c) != -1) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Replaces every character a file name may not hold with '_', e.g. "12:30 a/b" gives
	 * "12_30 a_b".
	 */
	public static String cleanFilename(String name) {
		StringBuilder b = new StringBuilder(name.length());
		for (int i = 0; i < name.length(); i++) {
			char c = name.charAt(i);
			b.append(c < 32 || ILLEGAL_CHARS.indexOf(c) != -1 ? '_' : c);
		}
		return b.toString();
	}
}
