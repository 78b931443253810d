package ru.prinoto.stickman.editor2;

import android.graphics.Bitmap;
import android.graphics.Path;

/**
 * Process-wide values shared by the editor screens. The directories are copied in by the
 * application on start; the crop result is handed from VectorCropActivity to
 * CroppedSetupActivity here, because a Bitmap is too large for intent extras.
 */
public class AppStatic {

	public static String APP_DIR;
	public static String UTIL_DIR;
	public static String TEMPLATES_DIR;
	public static String CUSTOM_ITEMS_DIR;
	public static String CUSTOM_ITEMS_DIR_RO;

	/**
	 * The picture cut out by the last vector crop, sized to the outline's bounding box.
	 */
	public static Bitmap sResult;

	/**
	 * The outline of the last vector crop, in the coordinates of sResult.
	 */
	public static Path sResultBorder;
}
