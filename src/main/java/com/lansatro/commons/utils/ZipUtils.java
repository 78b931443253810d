package com.lansatro.commons.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

/**
 * Reads single entries of zip archives (scenes, items, packs, backgrounds) and unpacks them.
 * Entry names are used as they are: callers that take archives from outside check the target
 * paths themselves.
 */
public class ZipUtils {

	public interface ICreator {
		Object create(InputStream is);
	}

	public static boolean hasFile(String zipPath, String entryName) throws IOException {
		ZipFile zip = new ZipFile(zipPath);
		try {
			return zip.getEntry(entryName) != null;
		} finally {
			zip.close();
		}
	}

	/**
	 * The entry's bytes; an empty stream when the archive has no such entry.
	 */
	public static ByteArrayOutputStream fetchFileAsByteArray(String zipPath, String entryName) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		ZipFile zip = new ZipFile(zipPath);
		try {
			ZipEntry e = zip.getEntry(entryName);
			if (e != null) {
				InputStream is = zip.getInputStream(e);
				try {
					IOUtils.copyLarge(is, bos);
				} finally {
					IOUtils.closeQuietly(is);
				}
			}
		} finally {
			zip.close();
		}
		return bos;
	}

	/**
	 * Names of all entries that end with the extension, e.g. ".name".
	 */
	public static Set<String> findWithExtension(String zipPath, String extension) throws IOException {
		Set<String> names = new HashSet<String>();
		ZipFile zip = new ZipFile(zipPath);
		try {
			for (Enumeration<? extends ZipEntry> entries = zip.entries(); entries.hasMoreElements();) {
				ZipEntry e = entries.nextElement();
				if (!e.isDirectory() && e.getName().endsWith(extension)) {
					names.add(e.getName());
				}
			}
		} finally {
			zip.close();
		}
		return names;
	}

	/**
	 * Hands the entry's stream to the creator and returns what it makes; null when the entry is
	 * missing.
	 */
	public static Object fromZip(File zipFile, String entryName, ICreator creator) throws IOException {
		ZipFile zip = new ZipFile(zipFile);
		try {
			ZipEntry e = zip.getEntry(entryName);
			if (e == null) {
				return null;
			}
			InputStream is = zip.getInputStream(e);
			try {
				return creator.create(is);
			} finally {
				IOUtils.closeQuietly(is);
			}
		} finally {
			zip.close();
		}
	}

	public static Bitmap getBitmap(File zipFile, String entryName) throws IOException {
		return getBitmap(zipFile.getAbsolutePath(), entryName, null);
	}

	public static Bitmap getBitmap(String zipPath, String entryName) throws IOException {
		return getBitmap(zipPath, entryName, null);
	}

	/**
	 * Decodes the image entry; null when the entry is missing or is not an image.
	 */
	public static Bitmap getBitmap(String zipPath, String entryName, BitmapFactory.Options opts) throws IOException {
		ZipFile zip = new ZipFile(zipPath);
		try {
			ZipEntry e = zip.getEntry(entryName);
			if (e == null) {
				return null;
			}
			InputStream is = zip.getInputStream(e);
			try {
				return BitmapFactory.decodeStream(is, null, opts);
			} finally {
				IOUtils.closeQuietly(is);
			}
		} finally {
			zip.close();
		}
	}

	/**
	 * Extracts one entry to targetDir/entryName, replacing a file there, and returns that file.
	 * Throws FileNotFoundException when the archive has no such entry.
	 */
	public static File unpack(String zipPath, String entryName, String targetDir) throws IOException {
		ZipFile zip = new ZipFile(zipPath);
		try {
			ZipEntry e = zip.getEntry(entryName);
			if (e == null) {
				throw new FileNotFoundException(entryName + " not in " + zipPath);
			}
			InputStream is = zip.getInputStream(e);
			try {
				return write(is, new File(targetDir, entryName));
			} finally {
				IOUtils.closeQuietly(is);
			}
		} finally {
			zip.close();
		}
	}

	/**
	 * Same as the path form, for an archive read from a stream (e.g. an asset). The stream is
	 * read up to the entry and closed.
	 */
	public static File unpack(InputStream zipStream, String entryName, String targetDir) throws IOException {
		ZipInputStream zis = new ZipInputStream(zipStream);
		try {
			ZipEntry e;
			while ((e = zis.getNextEntry()) != null) {
				if (entryName.equals(e.getName())) {
					return write(zis, new File(targetDir, entryName));
				}
			}
		} finally {
			IOUtils.closeQuietly(zis);
		}
		throw new FileNotFoundException(entryName + " not in the archive");
	}

	/**
	 * Extracts every entry under targetDir, keeping the folders of the archive.
	 */
	public static void unpackAll(String zipPath, String targetDir) throws IOException {
		ZipFile zip = new ZipFile(zipPath);
		try {
			for (Enumeration<? extends ZipEntry> entries = zip.entries(); entries.hasMoreElements();) {
				ZipEntry e = entries.nextElement();
				File target = new File(targetDir, e.getName());
				if (e.isDirectory()) {
					target.mkdirs();
					continue;
				}
				InputStream is = zip.getInputStream(e);
				try {
					write(is, target);
				} finally {
					IOUtils.closeQuietly(is);
				}
			}
		} finally {
			zip.close();
		}
	}

	private static File write(InputStream is, File target) throws IOException {
		File parent = target.getParentFile();
		if (parent != null && !parent.exists()) {
			parent.mkdirs();
		}
		FileOutputStream fos = new FileOutputStream(target);
		try {
			IOUtils.copyLarge(is, fos);
		} finally {
			IOUtils.closeQuietly(fos);
		}
		return target;
	}
}
