/*
 * Saves and restores user scenes and custom items through one zip archive in the app directory.
 * archiveBackup writes the top-level files of both directories as flat entries named by file name.
 * restoreFromBackup sends each entry back to a directory chosen by its extension, skipping entries
 * that would land outside that directory and files that already exist. Both methods report failure
 * by return value rather than by throwing.
 */
package ru.prinoto.stickman.utils;

import com.lansatro.commons.utils.IOUtils;
import com.lansatro.commons.utils.ZipUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import roboguice.util.Ln;

import ru.prinoto.stickman.StickmanApp;

public class Backup {

    private static final String TAG = "Stickman.Backup";

    public static final String BACKUP_SAVED_DIR = StickmanApp.APP_DIR + "/BACKUP";

    /**
     * Tests whether the backup file APP_DIR/BACKUP.ZIP exists
     */
    public static boolean checkBackupArchive() {
        File saveArch = new File(StickmanApp.APP_DIR, "BACKUP.ZIP");
        return saveArch.exists();
    }

    /**
     * Checks APP_DIR/BACKUP.ZIP and unzips its contents
     * into {@link StickmanApp#SAVED_DIR} and
     * {@link StickmanApp#CUSTOM_ITEMS_DIR}.
     *
     * @return true if unzipping went ok, false otherwise.
     */
    public static boolean restoreFromBackup() {
        File saveArch = new File(StickmanApp.APP_DIR, "BACKUP.ZIP");
        boolean allok = true;
        try {
            ZipFile zip = new ZipFile(saveArch);
            // Any exception stops the loop and makes the result false, but entries unpacked before
            // it stay on disk.
            for (Enumeration<? extends ZipEntry> entries = zip.entries(); entries
                    .hasMoreElements();) {
                ZipEntry e = entries.nextElement();
                // Entries matching neither extension are ignored, so an archived file of another
                // type is never restored.
                if (e.getName().endsWith(StickmanApp.EXT_SAVED)) {
                    File copy = new File(StickmanApp.SAVED_DIR, e.getName());
                    if (!isInsideDir(StickmanApp.SAVED_DIR, copy)) {
                        continue;
                    }
                    if (!copy.exists()) {
                        ZipUtils.unpack(saveArch.getAbsolutePath(), e.getName(),
                                StickmanApp.SAVED_DIR);
                    }
                } else if (e.getName().endsWith(StickmanApp.EXT_ITEM)) {
                    File copy = new File(StickmanApp.CUSTOM_ITEMS_DIR, e.getName());
                    if (!isInsideDir(StickmanApp.CUSTOM_ITEMS_DIR, copy)) {
                        continue;
                    }
                    if (!copy.exists()) {
                        ZipUtils.unpack(saveArch.getAbsolutePath(), e.getName(),
                                StickmanApp.CUSTOM_ITEMS_DIR);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            allok = false;
        }
        return allok;
    }

    /**
     * Compares canonical paths, so '..' segments and symbolic links are resolved first. The
     * trailing separator stops a sibling such as /app/saved2 from matching the base /app/saved. An
     * entry named ../x resolves outside and is skipped.
     */
    private static boolean isInsideDir(String dir, File file) throws IOException {
        String base = new File(dir).getCanonicalPath();
        if (!base.endsWith(File.separator)) {
            base = base + File.separator;
        }
        return file.getCanonicalPath().startsWith(base);
    }

    /**
     * Zips saved scenes from {@link StickmanApp#SAVED_DIR} and
     * {@link StickmanApp#CUSTOM_ITEMS_DIR} and places the archive into
     * {@link StickmanApp#APP_DIR}/BACKUP.ZIP
     *
     * @return the archive file, or null if archiving failed
     */
    public static File archiveBackup() {
        File saveArch = new File(StickmanApp.APP_DIR, "BACKUP.ZIP");
        // The previous archive is deleted before writing, so it is gone even if this run then
        // fails.
        if (saveArch.exists()) {
            Ln.d("Warning: overriding");
            saveArch.delete();
        }

        ZipOutputStream zipOut = null;
        try {
            zipOut = new ZipOutputStream(new FileOutputStream(saveArch));
            // scenes
            ZipEntry zipEntry;
            InputStream is;
            File savedDir = new File(StickmanApp.SAVED_DIR);
            File[] files = savedDir.listFiles();
            if (files != null) {
                // Only direct children are listed. Entry names carry no directory, so a scene and
                // an item with the same name would give a duplicate entry; ZipOutputStream rejects
                // that with a ZipException, and the method returns null.
                for (File f : files) {
                    zipEntry = new ZipEntry(f.getName());
                    zipOut.putNextEntry(zipEntry);
                    is = new FileInputStream(f);
                    // The inner finally closes each input file even when copying fails; the outer
                    // finally closes the zip stream on every path.
                    try {
                        IOUtils.copyLarge(is, zipOut);
                    } finally {
                        IOUtils.closeQuietly(is);
                    }
                    zipOut.closeEntry();
                }
            }

            // custom items
            File customItemsDir = new File(StickmanApp.CUSTOM_ITEMS_DIR);
            files = customItemsDir.listFiles();
            if (files != null) {
                for (File f : files) {
                    zipEntry = new ZipEntry(f.getName());
                    zipOut.putNextEntry(zipEntry);
                    is = new FileInputStream(f);
                    try {
                        IOUtils.copyLarge(is, zipOut);
                    } finally {
                        IOUtils.closeQuietly(is);
                    }
                    zipOut.closeEntry();
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            IOUtils.closeQuietly(zipOut);
        }
        return saveArch;
    }
}
