/*
 * Robolectric tests of purchase locks, ads, the rating prompt and promotional dialogs, each driven
 * through its screen with AsyncTasks run inline. A locked item is recognised by the christmas gift
 * reporting no full name. Store intents must point to a market: or web store details page for the
 * expected package. A purchase is added through the admin screen's add row, and AdsUtils then
 * hides ads while the gift stays locked. Helpers save from the menu, and show a dialog fragment,
 * tap its download button and return the intent that tap started.
 */
package ru.prinoto.stickman;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.Spinner;
import android.widget.VideoView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;

import ru.prinoto.stickman.units.Manifest;
import ru.prinoto.stickman.utils.AdsUtils;
import ru.prinoto.stickman.utils.DbUtils;

/** §6, J21, J22: purchases, ads, rating and promotions, with the purchase checks in force. */
@RunWith(RobolectricTestRunner.class)
public class PurchasesTest extends ScreenTestSetUp {

	@Before
	public void setUp() {
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	private static Manifest.Item gift() {
		// getFullName returning null is how these tests tell that the gift is locked.
		return Manifest.getInstance().getPack("christmas").findByFullName("christmas:gift");
	}

	private static void assertStore(String pkg, Intent i) {
		// Accepts both the market: scheme and the web store URL for the package's details page.
		assertTrue(i.getDataString(), i.getDataString().matches(
				"(market://|https://play.google.com/store/apps/)details\\?id=" + pkg));
	}

	@Test
	public void withoutAPurchaseItemsStayLockedAndAdsShow() {
		// prepareAll runs before the lock check.
		Manifest.getInstance().prepareAll();
		assertNull(gift().getFullName());
		assertTrue(DbUtils.getPurchases(RuntimeEnvironment.getApplication()).isEmpty());
		assertFalse(AdsUtils.hideAds());
		assertTrue(AdsUtils.shouldLoadInterstitial());
		// the interstitial waits 180 s after one was shown
		AdsUtils.onInterstitialShown(false);
		assertFalse(AdsUtils.shouldLoadInterstitial());
	}

	@Test
	public void lockedItemTappedInTheChooserOpensTheStoreAndStaysLocked() {
		mManager.setCurrentScene(FullPreviewTest.threeFrames(mManager));
		// Remembered so a cancelled purchase can be shown to add no figure.
		int units = mManager.getCurrentScene().currentFrame().getUnits().size();
		MainActivity main = start(MainActivity.class, new Intent().putExtra(MainActivity.EXTRA_PACKS, new String[] {"christmas"}));
		main.findViewById(R.id.insert_btn).performClick();
		// The chooser is started from the intent the insert button sent.
		ItemChooser chooser = start(ItemChooser.class, shadowOf(main).getNextStartedActivity());

		ViewGroup cont = (ViewGroup) chooser.findViewById(R.id.item_chooser_frag_cont);
		RecyclerView list = (RecyclerView) cont.getChildAt(0);
		ItemChooserFragment2.ItemsAdapter2 adapter = (ItemChooserFragment2.ItemsAdapter2) list.getAdapter();
		int pos = 0;
		while (adapter.getItem(pos) != gift()) pos++;
		// The row is created and bound by hand, so there is a row view to click without laying out
		// the list.
		RecyclerView.ViewHolder row = adapter.createViewHolder(list, adapter.getItemViewType(pos));
		adapter.bindViewHolder(row, pos);
		row.itemView.performClick();

		// A locked item opens the store for a result and names itself under item.
		Intent buy = shadowOf(chooser).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_VIEW, buy.getAction());
		assertStore("ru.prinoto.stickman", buy);
		assertEquals("christmas:gift", buy.getStringExtra("item"));
		// A cancelled purchase leaves the item locked and the frame's figure count unchanged.
		shadowOf(chooser).receiveResult(buy, Activity.RESULT_CANCELED, null);
		assertNull(gift().getFullName());
		assertFalse(adapter.isAvailable(gift()));
		assertEquals(units, mManager.getCurrentScene().currentFrame().getUnits().size());
	}

	@Test
	public void adminkaPurchaseRowHidesAdsWhileTheNativeCheckUnlocksNothing() {
		Adminka adminka = start(Adminka.class, new Intent());
		ListView list = adminka.getListView();
		assertEquals(1, list.getAdapter().getCount()); // the header only
		((Spinner) adminka.findViewById(R.id.adm_sel)).setSelection(1);
		shadowOf(Looper.getMainLooper()).idle();
		adminka.findViewById(R.id.adm_add).performClick();

		assertEquals("[christmas]", DbUtils.getPurchases(adminka).toString());
		assertTrue(AdsUtils.hideAds());
		assertFalse(AdsUtils.shouldLoadInterstitial());
		// The row affects ads only; the gift stays locked.
		assertNull(gift().getFullName());

		// opened again, the screen lists the row; its delete button removes it
		list = start(Adminka.class, new Intent()).getListView();
		// The header plus the one purchase row.
		assertEquals(2, list.getAdapter().getCount());
		// getView builds the row at position 1 outside any layout, and its delete button removes
		// the purchase.
		list.getAdapter().getView(1, null, list).findViewById(R.id.adm_del).performClick();
		assertTrue(DbUtils.getPurchases(adminka).isEmpty());
		assertFalse(AdsUtils.hideAds());
	}

	@Test
	public void unpaidUserSeesTheBannerAndTheRemoveAdsButton() throws Exception {
		mManager.setCurrentScene(FullPreviewTest.threeFrames(mManager));
		// Zeroed so that a positive value after start shows the banner loaded in this test.
		AdmobFragment.mLastLoaded = 0;
		FullPreview preview = start(FullPreview.class, new Intent());
		assertEquals(View.VISIBLE, preview.findViewById(R.id.admob_cont).getVisibility());
		assertTrue(AdmobFragment.mLastLoaded > 0);
		// The remove-ads button is checked only after playback has ended.
		FullPreviewTest.waitForPlayback(preview.mPreviewWidget);
		View removeAd = preview.findViewById(R.id.preview_remove_ad);
		assertEquals(View.VISIBLE, removeAd.getVisibility());
		removeAd.performClick();
		assertStore("ru.prinoto.stickman", shadowOf(preview).getNextStartedActivity());
	}

	private void saveFromMenu(MainActivity main) {
		shadowOf(main).clickMenuItem(R.id.save);
		// Confirms the save with the dialog's positive button and drains the looper so any dialog
		// the save triggers is shown.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void appRaterAsksOnTheThirdSaveAndOpensTheStoreOrMail() {
		mManager.setCurrentScene(FullPreviewTest.threeFrames(mManager));
		MainActivity main = start(MainActivity.class, new Intent());
		for (int i = 1; i <= 3; i++) {
			saveFromMenu(main);
			Dialog d = ShadowDialog.getLatestDialog();
			// The rating dialog must show on the third save and not before.
			assertEquals(i == 3, d != null && d.isShowing() && d.findViewById(R.id.ratingBar) != null);
		}
		((RatingBar) ShadowDialog.getLatestDialog().findViewById(R.id.ratingBar)).setRating(5);
		assertStore("ru.prinoto.stickman", shadowOf(main).getNextStartedActivity());
		// rated: saves 4 to 6 ask no more
		for (int i = 0; i < 3; i++) {
			saveFromMenu(main);
			assertFalse(ShadowDialog.getLatestDialog().findViewById(R.id.ratingBar) != null
					&& ShadowDialog.getLatestDialog().isShowing());
		}

		// a low rating writes a mail instead
		main.getSharedPreferences("apprater", 0).edit().clear().commit();
		// Clearing the apprater preferences starts the count over, so three more saves bring the
		// prompt back.
		for (int i = 0; i < 3; i++) saveFromMenu(main);
		((RatingBar) ShadowDialog.getLatestDialog().findViewById(R.id.ratingBar)).setRating(2);
		// A low rating starts a chooser that wraps a SENDTO mail intent under EXTRA_INTENT.
		Intent chooser = shadowOf(main).getNextStartedActivity();
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("feedback@mail.example", mail.getData().getSchemeSpecificPart());
	}

	@Test
	public void newVersionAdShowsOnceAfterOnboardingAndRemembersDoNotRemind() {
		start(NewLandingScreen2.class, new Intent());
		// idleFor lets the delayed check run; before any onboarding, no ad dialog appears.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		// the first preview onboards the user
		mManager.setCurrentScene(FullPreviewTest.threeFrames(mManager));
		// Tapping animate sets the onboarded preference, as FullPreviewTest checks, so the next
		// landing screen may show the ad.
		start(MainActivity.class, new Intent()).findViewById(R.id.animate).performClick();
		start(NewLandingScreen2.class, new Intent());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		AlertDialog ad = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(ad.isShowing());
		assertNotNull(ad.findViewById(R.id.new_version_pic));
		// The negative button stores DO_NOT_REMIND.
		ad.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(PreferenceManager.getDefaultSharedPreferences(mManager.getCurrentScene().getContext())
				.contains(NewVersionAd.DO_NOT_REMIND));

		// reset clears the latest dialog, so the last null check cannot see the earlier one.
		ShadowAlertDialog.reset();
		start(NewLandingScreen2.class, new Intent());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	private Intent tapDownload(FragmentActivity host, DialogFragment ad, int button) {
		// Shows the fragment and idles so its view exists before the button is looked up.
		ad.show(host.getSupportFragmentManager(), "ad");
		shadowOf(Looper.getMainLooper()).idle();
		ad.getView().findViewById(button).performClick();
		return shadowOf(host).getNextStartedActivity();
	}

	@Test
	public void pluginsRigidAndPodzalivkaOpenTheirStorePages() {
		Plugins plugins = start(Plugins.class, new Intent());
		// With the video plugin not installed, its installed section is hidden and the download
		// button opens the plugin's market page.
		assertEquals(View.GONE, plugins.findViewById(R.id.plugins_installed).getVisibility());
		plugins.findViewById(R.id.plugin_dl).performClick();
		assertEquals("market://details?id=ru.prinoto.stickman.vp", shadowOf(plugins).getNextStartedActivity().getDataString());

		mManager.setCurrentScene(FullPreviewTest.threeFrames(mManager));
		MainActivity host = start(MainActivity.class, new Intent());
		RigidAd rigid = new RigidAd();
		assertStore("com.lansatro.rigid", tapDownload(host, rigid, R.id.rigid_dl));
		VideoView video = (VideoView) rigid.getView().findViewById(R.id.rigid_vid);
		// The promo video is played from a resource id, and the next assert checks that this id is
		// a raw resource.
		assertEquals("android.resource://ru.prinoto.stickman/2131099650", shadowOf(video).getVideoURIString());
		assertEquals("raw", host.getResources().getResourceTypeName(2131099650));
		// The second promotion's download button opens its store page the same way.
		assertStore("com.lansatro.podzalivka", tapDownload(host, new PodzalivkaAd(), R.id.podzalivka_dl));
	}
}
