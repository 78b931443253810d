/*
 * Hosts the scene chooser fragment and keeps it current: a local broadcast with the UPDATE_SCENES
 * action makes the receiver call update on the fragment. When Market.isPaid() is false and
 * Market.isGplay() is true, it builds a billing processor. Once billing reports it is initialized,
 * every owned product SKU is unlocked in the local database and the manifest items are prepared
 * again. onDestroy releases the processor and unregisters the receiver that onCreate registered,
 * so the two calls must stay paired. For an onboarded user who has not opted out, the new-version
 * offer dialog is scheduled shortly after creation.
 */
package ru.prinoto.stickman;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;

import com.parse.ParseACL;
import com.parse.ParseUser;
import com.lansatro.commons.utils.Analytics;
import com.lansatro.commons.utils.EnvUtils;
import com.lansatro.commons.utils.Market;
import com.lansatro.commons.utils.UIUtils;

import roboguice.activity.RoboFragmentActivity;

import ru.prinoto.stickman.billing3.BillingProcessor;
import ru.prinoto.stickman.billing3.TransactionDetails;
import ru.prinoto.stickman.units.Manifest;
import ru.prinoto.stickman.utils.DbUtils;

/**
 * Тут находится виджет со списком сцен.
 */
public class NewLandingScreen2 extends RoboFragmentActivity {
	
	/**
	 * findFragmentById returns null if the layout has no fragment with that id, so the check keeps
	 * a broadcast from failing in that case.
	 */
	private BroadcastReceiver mMsgReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (mChooserFragment != null){
				mChooserFragment.update();
			}
		}
	};
	
	/**
	 * Action that the receiver is registered for; a local broadcast carrying it refreshes the
	 * chooser.
	 */
	public final static String UPDATE_SCENES = "update_scenes";
	
	private static final String TAG = "stickman:NewLandingScreen2";

	/**
	 * Becomes true only in onBillingInitialized.
	 */
	private boolean mReadyToPurchase = false;
	/**
	 * Stays null unless the billing branch in onCreate runs, which is why each use checks it for
	 * null first.
	 */
	private BillingProcessor mBillingProcessor;
	private SceneChooserFragment mChooserFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		UIUtils.basicWindowSetup(this);
		setContentView(R.layout.landing_new);
		
		// The fragment is declared in the layout, so it can be looked up as soon as setContentView
		// returns.
		mChooserFragment = (SceneChooserFragment)getSupportFragmentManager().findFragmentById(R.id.fragment_new_scene);

        // Google Play Market
		if (!Market.isPaid() && Market.isGplay()) {
			mBillingProcessor = new BillingProcessor(this, "YOUR_BASE64_LICENSE_KEY",
					new BillingProcessor.IBillingHandler() {

						@Override
						public void onProductPurchased(String productId, TransactionDetails details) {

						}

						@Override
						public void onBillingError(int errorCode, Throwable error) {
							Log.e("!!!" ,"billing error ");
						}

						@Override
						public void onBillingInitialized() {
							Log.e("TAG", "billing init ");
							// Purchases are restored only here, because the owned-product list has
							// to come from an initialized processor.
							mReadyToPurchase = true;
							restorePurchases();
						}

						@Override
						public void onPurchaseHistoryRestored() {

						}

					});
		}
		
		// Registered here and unregistered in onDestroy; leaving out either call would leave the
		// receiver attached to a destroyed activity.
		LocalBroadcastManager.getInstance(this).registerReceiver(mMsgReceiver, new IntentFilter(UPDATE_SCENES));
        ParseUser.enableAutomaticUser();
        new ParseACL();

        //что-то вроде онбординга
        SharedPreferences last = PreferenceManager.getDefaultSharedPreferences(StickmanApp.sInstance);
        // A missing key reads as false, so a user who has never been onboarded does not get the
        // offer.
        boolean onboarded = last.getBoolean("onboarded", false);
        // NewVersionAd writes DO_NOT_REMIND from both of its buttons, and only the key's presence
        // is tested here, not its value.
        if (onboarded && !last.contains(NewVersionAd.DO_NOT_REMIND)){
            showNewAd();
        }
	}
	
	private void showNewAd(){
        // onCreate runs on the main thread, so this Handler posts to the main looper; the dialog
        // appears 500 ms later, after onCreate has returned.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                NewVersionAd.showIfNeeded(NewLandingScreen2.this);
            }
        }, 500);
	}
	
    private void restorePurchases(){
        if (mBillingProcessor != null){
            // Each owned SKU is unlocked in turn, and prepareAll then runs once after all of the
            // unlocks.
            for (String sku: mBillingProcessor.listOwnedProducts()){
                DbUtils.unlock(this, sku);
            }
            
            Manifest.getInstance().prepareAll();
        }
    }
    
    @Override
    protected void onStart() {
        super.onStart();
        Analytics.startSession(this);
    }
    
    @Override
    protected void onStop() {
    	super.onStop();
    	Analytics.endSession(this);
    }
    
    @Override
    public void onDestroy() {
        // The processor is null when the billing branch was skipped, and then there is nothing to
        // release.
        if (mBillingProcessor != null){
            mBillingProcessor.release();
        }
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMsgReceiver);
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
            Intent data) {

        // The billing processor gets the first chance at the result; the default handling runs
        // only when there is no processor or the processor returns false.
        if (mBillingProcessor == null ||
                !mBillingProcessor.handleActivityResult(requestCode, resultCode, data))
            super.onActivityResult(requestCode, resultCode, data);

    }
    
    
    /**
     * Shows the install offer only when combo_rigid is unlocked, the add-on is not installed, and
     * the user has not chosen not to be reminded.
     */
    private void offerRigid(){
        boolean rigidUnlocked = DbUtils.isUnlocked(this, "combo_rigid");
        if (!rigidUnlocked){
            return;
        }
        
        boolean rigidInstalled = EnvUtils.isRigidInstalled();
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Only the presence of not_remind_rigid matters; any stored value suppresses the dialog.
        if (rigidInstalled || prefs.contains("not_remind_rigid")){
            return;
        }
    
        AlertDialog.Builder b = new AlertDialog.Builder(this);
        View v = LayoutInflater.from(this).inflate(R.layout.rigid_install_dialog, null);
        b.setView(v);
        b.setPositiveButton(R.string.install_rigid, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                EnvUtils.installRigid(NewLandingScreen2.this);
                dialogInterface.dismiss();
            }
        });
        b.setNegativeButton(R.string.do_not_remind, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                SharedPreferences.Editor ed = prefs.edit();
                ed.putBoolean("not_remind_rigid", true);
                // commit writes synchronously, so the preference is on disk before the dialog
                // closes.
                ed.commit();
                dialogInterface.dismiss();
            }
        });
        
        AlertDialog dialog = b.create();
        dialog.show();
    }

}
