/*
 * Holds a scene's background as a solid color, an SVG asset rasterized to the scene size, or a
 * custom bitmap, and draws it. The string form in mStringBg is the saved state: init parses it
 * into type, color and bitmap, and toString returns it unchanged.
 */
package ru.prinoto.stickman.units;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextUtils;

import java.io.IOException;
import java.io.InputStream;

import roboguice.util.Ln;

import com.lansatro.commons.utils.SVGUtils;

public class Background {

	public static final int BG_EMBEDDED = 1;
	public static final int BG_SOLID = 2;
	public static final int BG_CUSTOM = 3;

	// Size the vector backgrounds are designed for
	private static final int DEFAULT_VECTOR_BG_HEIGHT = 640;
	private static final int DEFAULT_VECTOR_BG_WIDTH = 480;
	
	private int mBgType = BG_SOLID;
	private Bitmap mBm;
	private int mColor = Color.WHITE;
	/** To transmit data on startup */
	public String mStringBg = mColor + "";
	
	private Scene mHostScene;

	/** Default ctor */
	Background(Scene host) {
		mHostScene = host;
	}
	
	public Background(Scene host, String bg) {
		mStringBg = bg;
		mHostScene = host;
		init();
	}
	
	private void init() {
		// Restore the background from its string form
		if (!TextUtils.isEmpty(mStringBg)) {
			// A colon marks an asset name, optionally qualified by a scene name, which selects the
			// scene's own BGS folder rather than the shared bgs folder.
			if (mStringBg.contains(":")) {
				String bgName = Scene.extractOwnName(mStringBg); 
				String sceneName = Scene.extractSceneName(mStringBg);
				if (!TextUtils.isEmpty(sceneName)) {
					loadBgFromAssets("scenes/" + sceneName + "/BGS/" + bgName + "/bg.svg");
				} else {
					loadBgFromAssets("bgs/" + bgName + "/bg.svg");
				}
				mBgType = BG_EMBEDDED;
			} else if (mStringBg.startsWith("?")) {
				mBgType = BG_CUSTOM;
			} else {
				// Any other string is parsed as a packed color int, for example "-1" for white.
				mColor = Integer.parseInt(mStringBg);
				mBm = null;
				mBgType = BG_SOLID;
			}
		}
	}
	
	public int getSolid() {
		return mColor;
	}
	
	public void setSolid(int color) {
		mColor = color;
		mBm = null;
		mBgType = BG_SOLID;
	}
	
	public void setCustom(Bitmap bm) {
		mBm = bm;
		mBgType = BG_CUSTOM;
	}
	
	/**
	 * Depends only on the bitmap, so an embedded or custom background with a bitmap counts as not
	 * solid.
	 */
	public boolean isSolid() {
		return mBm == null;
	}
	
	/** May be null */
	public Bitmap getBm() {
		return mBm;
	}
	
	public int getType() {
		return mBgType;
	}
	
	public void update() {
		init();
	}

	private void loadBgFromAssets(String path) {
		try {
			InputStream is = mHostScene.getContext().getAssets().open(path);
			SceneSize scSize = mHostScene.mSize;
			// The larger factor is used so the vector image fills both sides: for a 720x1280
			// scene, 1280/640 = 2 and 720/480 = 1.5, giving 2.
			float scaleH = scSize.h / (float) DEFAULT_VECTOR_BG_HEIGHT;
			float scaleW = scSize.w / (float) DEFAULT_VECTOR_BG_WIDTH;
			mBm = SVGUtils.rasterize(scSize.w, scSize.h, is, Math.max(scaleH, scaleW), false);
		} catch (IOException e) {
			Ln.e(e);
		}
	}

	public void draw(Canvas canvas, Paint paint, UPoint[] viewport) {
		// The viewport is filled with mColor first, and any bitmap is then drawn over it at the
		// origin.
		paint.setColor(mColor);
		if (mBm == null) {
			canvas.drawRect(viewport[0].x, viewport[0].y, 
					viewport[1].x, viewport[1].y, paint);
		} else {
			canvas.drawRect(viewport[0].x, viewport[0].y, 
					viewport[1].x, viewport[1].y, paint);
			canvas.drawBitmap(mBm, 0, 0, paint);
		}
	}
	

	public void set(String bg) {
		mStringBg = bg;
		init();
	}
	
	@Override
	public String toString() {
		return mStringBg;
	}

}
