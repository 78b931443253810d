package ru.prinoto.stickman;

import android.content.Context;

import com.google.inject.AbstractModule;
import com.google.inject.Provides;
import com.google.inject.Singleton;

import ru.prinoto.stickman.interpolator.ConstantLengthInterpolator;
import ru.prinoto.stickman.interpolator.IInterpolator;

/**
 * RoboGuice bindings (listed in res/values/roboguice.xml): the application instance, one
 * SceneManager for the whole app, and the frame interpolator.
 */
public class StickmanModule extends AbstractModule {

	private final StickmanApp mApp;

	public StickmanModule(Context ctx) {
		mApp = (StickmanApp) ctx.getApplicationContext();
	}

	@Override
	protected void configure() {
		bind(SceneManager.class).in(Singleton.class);
		bind(IInterpolator.class).to(ConstantLengthInterpolator.class);
	}

	@Provides
	StickmanApp provideApp() {
		return mApp;
	}
}
