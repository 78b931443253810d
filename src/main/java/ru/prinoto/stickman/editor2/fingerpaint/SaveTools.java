/*
 * Saves editor images in three ways. It packs a background and its thumbnail into a zip,
 * broadcasts a bone picture saved as a PNG together with its padding and length, writes a PNG that
 * the user names under the shared Pictures folder, and zips a single static item image. Each
 * method works on its own, with no shared state beyond the utility directory and external storage
 * paths it writes into.
 */
package ru.prinoto.stickman.editor2.fingerpaint;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import com.lansatro.commons.utils.Analytics;
import com.lansatro.commons.utils.EnvUtils;
import com.lansatro.commons.utils.IOUtils;
import com.lansatro.commons.utils.StaticContextHolder;
import com.lansatro.fingerpaint.R;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import ru.prinoto.stickman.editor2.skeleton.BitmapUtils;
import ru.prinoto.stickman.editor2.utils.SaveDialog;

public class SaveTools {

  /**
   * Writes both bitmaps as separate PNG entries of one zip named after the background, then
   * returns the archive's absolute path; any IOException reaches the caller, and the stream is
   * closed quietly either way.
   */
  public static String saveStickmanBg(Bg bg) throws IOException {
    ZipOutputStream zos = null;
    try {
      File archive = new File(BitmapUtils.sUtilDir, bg.mName + ".zip");
      // Removing an older archive of the same name keeps a re-save from mixing with stale content.
      if (archive.exists()) {
        archive.delete();
      }
      archive.createNewFile();

      zos = new ZipOutputStream(new FileOutputStream(archive));

      ZipEntry entry = new ZipEntry("bg.png");
      zos.putNextEntry(entry);
      // PNG is lossless, so the quality argument of 100 has no effect on the output.
      bg.mBitmap.compress(Bitmap.CompressFormat.PNG, 100, zos);
      zos.closeEntry();

      entry = new ZipEntry("thumb.png");
      zos.putNextEntry(entry);
      bg.mThumb.compress(Bitmap.CompressFormat.PNG, 100, zos);
      zos.closeEntry();

      return archive.getAbsolutePath();
    } finally {
      IOUtils.closeQuietly(zos);
    }
  }

  /**
   * Stores the edge bitmap as edge.png and sends its saved path, paddings and length in a local
   * "bonepic" broadcast.
   */
  public static void saveStickmanEdge(Edge edge) {
    Intent data = new Intent("bonepic");
    Bundle xtrs = new Bundle();
    xtrs.putString("path", BitmapUtils.saveTo(edge.mBitmap, BitmapUtils.sUtilDir, "edge.png"));
    xtrs.putInt("xpad", edge.mXPad);
    xtrs.putInt("ypad", edge.mYPad);
    xtrs.putInt("edge_length", edge.mLength);
    // An id of 0 means no edge, so the extra is left out, and receivers must treat a missing
    // edge_id as "none".
    if (edge.mEdgeId != 0) {
      xtrs.putInt("edge_id", edge.mEdgeId);
    }
    data.putExtra("edge_bundle", xtrs);
    LocalBroadcastManager.getInstance(StaticContextHolder.mCtx).sendBroadcast(data);
  }

  public static class Edge {
    public Bitmap mBitmap;
    public int mXPad, mYPad;
    public int mEdgeId;
    public int mLength;

    @Override
    public String toString() {
      return "xpad: " + mXPad + " ypad: " + mYPad + " len: " + mLength;
    }
  }

  public static class Bg {
    public String mName;
    public Bitmap mBitmap;
    public Bitmap mThumb;

    public static final int THUMB_SIZE[] = new int[]{196, 196};

    public Bg() {
      // The name defaults to the current time in milliseconds, which is also the zip's base name,
      // so two backgrounds created in the same millisecond would share one archive.
      mName = ""+System.currentTimeMillis();
    }
  }

  public static void savePlain(final Context ctx, final Bitmap result) throws IOException {
    Analytics.event("io", "save", "plain");

    // mkdirs is harmless when the folder already exists; the dialog lists or fills this same
    // folder.
    File dir = new File(Environment.getExternalStorageDirectory(), "Pictures/lansatro");
    dir.mkdirs();

    SaveDialog.show(ctx, dir, new SaveDialog.OnNameSelected() {
      @Override
      public void onNameSelected(String name, int slotNumber) {
        String nameOnSd = "Pictures/lansatro/" + name + ".png";
        File file = new File(Environment.getExternalStorageDirectory(), nameOnSd);
        try {
          // createNewFile just returns false for an existing name, and the stream below then
          // truncates it, so picking a taken name overwrites that picture.
          file.createNewFile();
          try (FileOutputStream out = new FileOutputStream(file)) {
            result.compress(Bitmap.CompressFormat.PNG, 100, out);
          }

          Toast.makeText(ctx, ctx.getString(R.string.item_saved) + " " + nameOnSd, Toast.LENGTH_LONG).show();
          // The media scan makes the new picture visible to gallery apps.
          EnvUtils.mediascan(file.getAbsolutePath());
        } catch (IOException e) {
          e.printStackTrace();
          Toast.makeText(ctx, ctx.getString(R.string.save_error), Toast.LENGTH_SHORT).show();
        }
      }
    }, "picture_" + System.currentTimeMillis() % 1000, -1);
  }

  /**
   * Returns null for a null bitmap; otherwise always writes the same file at the storage root,
   * replacing the previous item.
   */
  public static String saveRigidItem(Bitmap result) throws IOException {
    if (result == null) {
      return null;
    }

    File save = new File(Environment.getExternalStorageDirectory(), "static_item.zip");
    save.createNewFile();

    ZipOutputStream zos = null;
    try {
      zos = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(save), 32768));

      ZipEntry entry = new ZipEntry("src.png");
      zos.putNextEntry(entry);
      result.compress(Bitmap.CompressFormat.PNG, 100, zos);
      zos.closeEntry();

    } finally {
      IOUtils.closeQuietly(zos);
    }

    // The path is returned only after the finally block has closed the zip, so the file is
    // complete when the caller reads it.
    return save.getAbsolutePath();
  }
}
