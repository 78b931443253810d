/*
 * Renders the frame a StickmanView currently shows into bitmaps through its makeBitmap. It can
 * make an icon that is scaled to the icon width and cropped around its vertical middle, or a
 * square thumbnail cut around a randomly chosen unit point. It can also save a PNG screenshot
 * under a random unused name, register it with the MediaStore and offer it to a share chooser.
 */
package ru.prinoto.stickman.widgets;

import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Random;

import roboguice.util.Ln;

import ru.prinoto.stickman.StickmanApp;
import ru.prinoto.stickman.units.Frame;
import ru.prinoto.stickman.units.UPoint;
import ru.prinoto.stickman.units.Unit;

public class StickmanViewUtils {
	
	public static Bitmap makeBigIcon(StickmanView v, int iconWidth, int iconHeight) {
		final Bitmap icon = Bitmap.createBitmap(iconWidth, iconHeight, Bitmap.Config.ARGB_8888);
		Bitmap scrShot = v.makeBitmap(v.getScene().currentFrame());
		
		// scale the shot to the icon width and center it vertically
		float ratio = (float)iconWidth / scrShot.getWidth();
		// Example: a 480x800 shot into a 120x100 icon gives ratio 0.25 and a scaled height of 200,
		// so the offset is 50 and rows 50 to 150 show.
		int y_offset = (int) ((scrShot.getHeight()*ratio - iconHeight) / 2.f);
		
		Matrix m = new Matrix();
		m.setScale(ratio, ratio);
		// Translating after scaling means the offset is counted in icon pixels.
		m.postTranslate(0, -y_offset);
		
		Canvas c = new Canvas(icon);
		c.drawBitmap(scrShot, m, null);
		
		return icon;
	}
	
	public static Bitmap makeThumb(StickmanView v, int thumbSide) {
		Frame currentFrame = v.getScene().currentFrame();
		Bitmap scrShot = v.makeBitmap(currentFrame);
		
		// random thumb
		UPoint rPoint = null;
		if (currentFrame.getUnits().size() > 0) {
			Random r = new Random();
			// The pre-decrement allows at most three random picks; a fourth pass ends the search
			// with no point.
			int count = 4;
			UPoint chosenPoint;
			do {
				if (--count == 0) {
					chosenPoint = null;
					break;
				}
				
				// Picks a random unit, then a random point of that unit.
				int rnd = r.nextInt(currentFrame.getUnits().size());
				Unit randomUnit = currentFrame.getUnits().get(rnd);
				
				rnd = r.nextInt(randomUnit.getPoints().size());
				chosenPoint = randomUnit.getPoints().get(rnd);
				
			} while (!(chosenPoint.x > thumbSide && chosenPoint.y > thumbSide &&
					   chosenPoint.x < scrShot.getWidth() - thumbSide &&
					   chosenPoint.y < scrShot.getHeight() - thumbSide));
			
			// The loop only accepts a point more than thumbSide from every edge, so a square of
			// thumbSide centred on it fits inside the shot.
			rPoint = chosenPoint;
		} 
		
		// if cannot find suitable point
		if (rPoint == null) {
			// Fallback centre used when the frame has no units or all three picks failed.
			rPoint = new UPoint(150, 150);
		}
		
		// Crops a thumbSide square centred on the chosen point; no matrix is passed, so nothing is
		// scaled.
		return Bitmap.createBitmap(scrShot, 
				 (int) (rPoint.x - thumbSide / 2),
				 (int) (rPoint.y - thumbSide / 2), thumbSide, thumbSide, 
				 null, true);
	}
	

	public static void screenshot(StickmanView v) {
		Context ctx = v.getContext();
		
		
		
		
		FileOutputStream fos = null;
		String fname;
		File f;
		Random rnd = new Random();
		
		
		// randomly name the screenshot
		do {
			int num = rnd.nextInt();
			// nextInt can be negative, so names such as scr-42.png occur; the loop repeats until
			// the name is not yet taken.
			fname = StickmanApp.SCREENSHOTS_DIR + "/scr" + num + ".png";
			f = new File(fname);
		} while (f.exists());
		
		try {
			fos = new FileOutputStream(f);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			// If the file cannot be opened, nothing is rendered, registered or shared.
			return;
		}
		
		Bitmap scr = v.makeBitmap(v.getScene().currentFrame());
		// PNG is lossless, so the quality value of 100 has no effect.
		scr.compress(Bitmap.CompressFormat.PNG, 100, fos);
		try {
			fos.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		/// =========== add to gallery
		ContentValues content = new ContentValues(6);
		content.put(MediaStore.Images.Media.TITLE, "Test");
		// MediaStore stores DATE_ADDED in seconds, hence the division by 1000.
		content.put(MediaStore.Images.Media.DATE_ADDED, System.currentTimeMillis() / 1000);
		
	    content.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
	    content.put(MediaStore.Images.Media.DISPLAY_NAME, "Animating Touch");
	    // Points the new MediaStore row at the saved file.
	    content.put(MediaStore.Images.Media.DATA, fname);
	    
	    
	    ContentResolver resolver = ctx.getContentResolver();
	    Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, content);
	    
	    ctx.sendBroadcast(new Intent(android.content.Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));
		
	    Ln.i("Sharing uri: "+uri);
	    
		// share it
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_SEND);
		intent.setType("image/png");
		// The MediaStore uri is shared, not the file path.
		intent.putExtra(Intent.EXTRA_STREAM, uri);

		// show chooser dialog
		try {
			ctx.startActivity(Intent.createChooser(intent,
					"Upload the image via:"));
		} catch (ActivityNotFoundException ex) {
			// Shown when no installed app can take the ACTION_SEND intent.
			Toast.makeText(ctx, "cannot share", Toast.LENGTH_SHORT).show();
		}
		
		
		
	}

}
