package ru.prinoto.stickman;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.facebook.android.Facebook;
import com.facebook.android.SessionStore;
import com.facebook.android.Utility;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Facebook (issue 13), the old path: ConvertingProgressDialog -> FbAuthActivity -> FbUploadVideo,
 * up to the failed POST (no network here).
 */
@RunWith(RobolectricTestRunner.class)
public class FacebookShareTest {
	private final Application mApp = RuntimeEnvironment.getApplication();

	@Test
	public void uploadRunsToTheFailedPost() throws Exception {
		File video = new File(StickmanApp.MOVIES_DIR, "Demo.mp4");
		FileOutputStream out = new FileOutputStream(video);
		out.write(new byte[4096]);
		out.close();
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		ConvertingProgressDialog converting = new ConvertingProgressDialog(host, null);
		converting.setInfo(3, video.getAbsolutePath());
		converting.findViewById(R.id.converted_fb).performClick();
		Intent auth = shadowOf(host).getNextStartedActivity();
		assertEquals(video.getAbsolutePath(), auth.getStringExtra(FbAuthActivity.EXTRA_UPLOAD));

		// no stored session: the login is asked for; it cannot end here, so the upload screen waits
		FbAuthActivity login = Robolectric.buildActivity(FbAuthActivity.class, auth).setup().get();
		assertNull(shadowOf(login).getNextStartedActivity());
		assertFalse(login.isFinishing());

		// a later start of the app (the client is made anew) with a session stored by an earlier
		// login goes straight to the upload screen
		Facebook earlier = new Facebook("YOUR_FACEBOOK_APP_ID");
		earlier.setAccessToken("token-of-an-earlier-login");
		earlier.setAccessExpires(System.currentTimeMillis() + 3600000);
		SessionStore.save(earlier, mApp);
		Utility.mFacebook = null;
		FbAuthActivity authorized = Robolectric.buildActivity(FbAuthActivity.class, auth).setup().get();
		Intent upload = shadowOf(authorized).getNextStartedActivity();
		assertEquals(FbUploadVideo.class.getName(), upload.getComponent().getClassName());
		assertTrue(authorized.isFinishing());

		// an empty title is sent as it is (the form has no check); the POST fails: network error
		PausedExecutorService background = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(background);
		FbUploadVideo form = Robolectric.buildActivity(FbUploadVideo.class, upload).setup().get();
		((EditText) form.findViewById(R.id.fb_descr)).setText("My cartoon");
		form.findViewById(R.id.fb_upload).performClick();
		background.runAll();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(mApp.getString(R.string.network_error),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		assertFalse(form.isFinishing());
	}
}
