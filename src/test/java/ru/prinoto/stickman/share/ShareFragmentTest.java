package ru.prinoto.stickman.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Bundle;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;

import com.google.android.gms.common.GooglePlayServicesUtil;
import com.lansatro.commons.utils.CountryPolicy;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;

import ru.prinoto.stickman.FullPreview;
import ru.prinoto.stickman.R;
import ru.prinoto.stickman.StickmanApp;
import ru.prinoto.stickman.VideoPlayer;

/**
 * Sharing (issue 13): FullPreview's share -> ShareFragment -> Google account, token, ... ->
 * ShareService. No network here, and Play services' sign-in cannot be reached: each path ends at
 * its first failed call.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareFragmentTest {
	private final Application mApp = RuntimeEnvironment.getApplication();
	private final PausedExecutorService mBackground = new PausedExecutorService();
	private ActivityController<FullPreview> mStarted;
	private FullPreview mPreview;

	@Before
	public void setUp() throws Exception {
		// Play services and the Play Store installed as Google signs them (the certificate is the
		// library's own copy), so the library finds Play services available
		Object[] google = ReflectionHelpers.getStaticField(Class.forName("com.google.android.gms.common.zzd$zzd"), "zzafK");
		Signature signature = new Signature((byte[]) ReflectionHelpers.callInstanceMethod(google[0], "getBytes"));
		for (String name : new String[] {"com.google.android.gms", "com.android.vending"}) {
			PackageInfo p = new PackageInfo();
			p.packageName = name;
			p.versionCode = GooglePlayServicesUtil.GOOGLE_PLAY_SERVICES_VERSION_CODE;
			p.signatures = new Signature[] {signature};
			p.applicationInfo = new ApplicationInfo();
			p.applicationInfo.packageName = name;
			p.applicationInfo.enabled = true;
			shadowOf(mApp.getPackageManager()).installPackage(p);
		}
		ShadowPausedAsyncTask.overrideExecutor(mBackground);
		// but its services (upload token, advertising id) cannot be reached
		shadowOf(mApp).declareComponentUnbindable(
				new ComponentName("com.google.android.gms", "com.google.android.gms.auth.GetToken"));
		shadowOf(mApp).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
		ReflectionHelpers.setStaticField(CountryPolicy.class, "sCountry", null);
	}

	@Test
	public void youTubeRunsToTheFailedCalls() throws Exception {
		shadowOf(AccountManager.get(mApp)).addAccount(new Account("anna@example.com", "com.google"));
		click(openShare(), R.id.post_prod_yt);
		// the only account is taken without a chooser; getting its upload token fails
		assertNull(shadowOf(mPreview).getNextStartedActivity());
		assertDialog(R.string.youtube_cannot_io);

		// the upload, with what the form and the export hand to ShareService
		File video = new File(StickmanApp.MOVIES_DIR, "Demo.mp4");
		new FileOutputStream(video).close();
		Bundle data = new Bundle();
		data.putString(ShareService.SHARE_DESTINATION, ShareFragment.YOUTUBE);
		data.putString(ShareService.SHARE_YT_AUTH_TOKEN, "token");
		data.putString(ShareService.SHARE_TITLE, "My cartoon");
		data.putString(ShareService.SHARE_DESCRIPTION, "Made with Stickman");
		Robolectric.buildService(ShareService.class, new Intent(mApp, ShareService.class)
				.putExtra("share_data", data).putExtra(ShareService.EXTRA_FILE_PATH, video.getPath()))
				.create().startCommand(0, 1);
		for (Looper l : ShadowLooper.getAllLoopers()) shadowOf(l).idle();
		shadowOf(Looper.getMainLooper()).idle();
		NotificationManager nm = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification failed = shadowOf(nm).getAllNotifications().get(0);
		assertEquals(mApp.getString(R.string.upload_error) + ": " + mApp.getString(R.string.connection_failure),
				failed.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		Intent open = shadowOf(failed.contentIntent).getSavedIntent();
		assertEquals(VideoPlayer.class.getName(), open.getComponent().getClassName());
		assertEquals(video.getPath(), open.getStringExtra("play"));
		// the video that was not uploaded is kept for it
		assertTrue(video.exists());
	}

	@Test
	public void vkIsOfferedInRussiaAndNeedsTheYouTubeUploadFirst() {
		ShareFragment share = openShare();
		assertEquals(View.GONE, share.getView().findViewById(R.id.post_prod_vk).getVisibility());
		share.dismiss();
		shadowOf(Looper.getMainLooper()).idle();

		ReflectionHelpers.setStaticField(CountryPolicy.class, "sCountry", null);
		shadowOf((TelephonyManager) mApp.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkCountryIso("ru");
		shadowOf(AccountManager.get(mApp)).addAccount(new Account("anna@example.com", "com.google"));
		share = openShare();
		assertEquals(View.VISIBLE, share.getView().findViewById(R.id.post_prod_vk).getVisibility());
		// the VK post carries the YouTube link: it starts with the same Google token, which fails
		click(share, R.id.post_prod_vk);
		assertDialog(R.string.youtube_cannot_io);
	}

	@Test
	public void withoutASingleAccountTheChooserAsks() {
		// no account: the chooser asks; cancelling it closes the share dialog
		ShareFragment share = openShare();
		click(share, R.id.post_prod_yt);
		Intent chooser = shadowOf(mPreview).getNextStartedActivity();
		assertEquals("com.google.android.gms.common.account.CHOOSE_ACCOUNT", chooser.getAction());
		shadowOf(mPreview).receiveResult(chooser, Activity.RESULT_CANCELED, null);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(share.isAdded());

		// two accounts: the chooser asks; the picked one is kept and its token asked for, which
		// fails, and the account is forgotten
		shadowOf(AccountManager.get(mApp)).addAccount(new Account("anna@example.com", "com.google"));
		shadowOf(AccountManager.get(mApp)).addAccount(new Account("boris@example.com", "com.google"));
		click(openShare(), R.id.post_prod_yt);
		chooser = shadowOf(mPreview).getNextStartedActivity();
		shadowOf(mPreview).receiveResult(chooser, Activity.RESULT_OK,
				new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "anna@example.com"));
		mBackground.runAll();
		shadowOf(Looper.getMainLooper()).idle();
		assertDialog(R.string.youtube_cannot_io);
		assertNull(mPreview.getSharedPreferences("share", 0).getString("account_name", null));
	}

	@After
	public void tearDown() {
		// the ad banner is one view shared by all previews: it leaves with them
		mStarted.pause().stop().destroy();
	}

	/** FullPreview of the demo (started once), its share button. */
	private ShareFragment openShare() {
		if (mPreview == null) {
			mStarted = Robolectric.buildActivity(FullPreview.class,
					new Intent(mApp, FullPreview.class).putExtra(FullPreview.EXTRA_PREVIEW_SAVED, "Demo"));
			mPreview = mStarted.setup().get();
		}
		mPreview.findViewById(R.id.preview_next_action).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return (ShareFragment) mPreview.getSupportFragmentManager().findFragmentByTag("share");
	}

	private void click(ShareFragment share, int button) {
		share.getView().findViewById(button).performClick();
		mBackground.runAll();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void assertDialog(int title) {
		assertEquals(mApp.getString(title),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
	}
}
