package ru.prinoto.stickman;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import roboguice.RoboGuice;

/** The set-up FullPreviewTest, PurchasesTest and OldScreensTest share: the scene manager, and the screens a test starts; drawn() serves other tests too. */
public abstract class ScreenTestSetUp {

	protected final SceneManager mManager = RoboGuice.getInjector(RuntimeEnvironment.getApplication()).getInstance(SceneManager.class);
	protected final List<ActivityController<?>> mStarted = new ArrayList<>();

	@After
	public void tearDown() {
		// the banner view is shared by all previews: let it leave the screens of this test
		for (ActivityController<?> c : mStarted) c.pause().stop().destroy();
	}

	protected <T extends Activity> T start(Class<T> c, Intent i) {
		ActivityController<T> ctl = Robolectric.buildActivity(c, i).setup();
		mStarted.add(ctl);
		shadowOf(Looper.getMainLooper()).idle();
		return ctl.get();
	}

	/** A private field's value. */
	protected static Object field(Object o, Class<?> c, String name) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	/** What the view shows as laid out. */
	public static Bitmap drawn(View v) {
		Bitmap bm = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(bm));
		return bm;
	}
}
