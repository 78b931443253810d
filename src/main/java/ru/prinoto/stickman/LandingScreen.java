/*
 * Shows the app's start screen and links it to the other screens, a paged chooser of new scenes
 * and a last-scene shortcut. Prev/next arrows follow the chooser's page, and the last-saved
 * thumbnail appears only when the "restoreScene" preference flag is set. onCreate also registers
 * the crash-log handler and asks the billing service whether in-app billing is supported. A
 * supported answer triggers a one-time restore of purchased items, which is repeated on later
 * launches until a RESULT_OK response stores the DB_INITIALIZED flag. The purchase observer is
 * registered in onCreate and onStart and unregistered in onStop, and the billing service is
 * unbound in onDestroy.
 */
package ru.prinoto.stickman;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;

import com.flurry.android.FlurryAgent;
import com.nullwire.trace.ExceptionHandler;

import greendroid.widget.PagedView;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import roboguice.activity.RoboActivity;
import roboguice.inject.InjectView;
import roboguice.util.Ln;

import ru.prinoto.stickman.bullying.BillingService;
import ru.prinoto.stickman.bullying.Consts;
import ru.prinoto.stickman.bullying.PurchaseObserver;
import ru.prinoto.stickman.bullying.ResponseHandler;
import com.lansatro.commons.utils.IOUtils;
import ru.prinoto.stickman.widgets.MovingGrid;
import ru.prinoto.stickman.widgets.NewSceneChooser;

public class LandingScreen extends RoboActivity implements View.OnClickListener {
	@InjectView(R.id.land_saved) 			private Button mSavedButton;
	@InjectView(R.id.land_last_saved)		private ImageButton mLastSavedButton;
	@InjectView(R.id.land_sett)				private ImageButton mSettingsButton;
	@InjectView(R.id.land_help)				private ImageButton mHelpButton;
	@InjectView(R.id.land_new)				private NewSceneChooser mNewButton;
	@InjectView(R.id.grid_bg)				private MovingGrid mGrid;
	@InjectView(R.id.prev_scene)			private ImageButton mPrevScene;
	@InjectView(R.id.next_scene)			private ImageButton mNextScene;
	
	
	/**
	 * Key in this activity's private preferences; it is set true only after a RESULT_OK restore
	 * response.
	 */
	private static final String DB_INITIALIZED = "db_initialized";

	/**
	 * Created on the UI thread and handed to the purchase observer.
	 */
	private Handler mHandler;
	private RestorePurchaseObserver mBuyPurchaseObserver;
	private BillingService mBillingService;
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.landing);
        mPrevScene.setOnClickListener(this);
        mNextScene.setOnClickListener(this);
        mSavedButton.setOnClickListener(this);
        mSettingsButton.setOnClickListener(this);
        mHelpButton.setOnClickListener(this);
        mLastSavedButton.setOnClickListener(this);
        // Opens the editor with the chosen scene name in EXTRA_LOAD_NEW and logs the name.
        mNewButton.setOnItemClickListener(new NewSceneChooser.OnItemClickListener() {
			
			@Override
			public void onItemClicked(String name) {
				FlurryAgent.logEvent("opened:" + name);
				Intent i = new Intent(LandingScreen.this, MainActivity.class);
				i.putExtra(MainActivity.EXTRA_LOAD_NEW, name);
				startActivity(i);
			}
		});
        
        mNewButton.setOnPageChangeListener(new PagedView.OnPagedViewChangeListener() {
			
			@Override
			public void onStopTracking(PagedView pagedView) {}
			
			@Override
			public void onStartTracking(PagedView pagedView) {}
			
			@Override
			public void onPageChanged(PagedView pagedView, int previousPage,
					int newPage) {
				// Page 0 hides the back arrow and the last page hides the forward arrow; with
				// three pages, page 1 shows both.
				if (newPage == 0) {
					mPrevScene.setVisibility(View.GONE);
					mNextScene.setVisibility(View.VISIBLE);
				} else if (newPage == pagedView.getPageCount() - 1){
					mNextScene.setVisibility(View.GONE);
					mPrevScene.setVisibility(View.VISIBLE);
				} else {
					mNextScene.setVisibility(View.VISIBLE);
					mPrevScene.setVisibility(View.VISIBLE);
				}
			}
		});
        // The listener fires only on changes, so the start state for page 0 is set by hand.
        mPrevScene.setVisibility(View.GONE);
        // Gives the chooser the same mBgHandler object the grid holds.
        mNewButton.mBgHandler = mGrid.mBgHandler;
        
        /* for tracing app exceptions */
        handleExceptions();
        
        mHandler = new Handler();
        // The observer is registered before checkBillingSupported so that the answer, delivered to
        // onBillingSupported, has a receiver.
        mBuyPurchaseObserver = new RestorePurchaseObserver(mHandler);
        mBillingService = new BillingService();
        mBillingService.setContext(this);
        ResponseHandler.register(mBuyPurchaseObserver);
        mBillingService.checkBillingSupported();
    }
	
	
    
	@Override
	public void onClick(View v) {
		// One Intent serves every button; each case sets its target class, while the help and
		// arrow cases never use it.
		Intent i = new Intent();
		switch (v.getId()) {
		case R.id.land_saved:
			FlurryAgent.logEvent("savedChooserOpen");
			i.setClass(this, SavedChooser.class);
			startActivity(i);
			break;
		case R.id.land_last_saved:
			// Opens the editor with no EXTRA_LOAD_NEW, unlike the new-scene chooser.
			i.setClass(this, MainActivity.class);
			startActivity(i);			
			break;
		case R.id.land_sett:
			i.setClass(this, Settings.class);
			startActivity(i);
			break;
		case R.id.land_help:
			FlurryAgent.logEvent("about");
			final About about = new About(this);
			about.show();
			break;
		case R.id.prev_scene:
			mNewButton.smoothScrollToPrevious();
			break;
		case R.id.next_scene:
			mNewButton.smoothScrollToNext();
			break;
		}
	}
	
	/**
	 * Runs on every onStart. The flag is removed before the image is read, so the thumbnail shows
	 * only until the next start unless something sets "restoreScene" again.
	 */
	private void updateLastThumb() {
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        if (prefs.contains("restoreScene")) {
        	final SharedPreferences.Editor ed = prefs.edit();
        	ed.remove("restoreScene");
        	ed.commit();
        	
        	
        	Bitmap thumbBitmap;
        	try {
        		FileInputStream fis = new FileInputStream(StickmanApp.SAVED_DIR + "/" + "~last.png");
        		thumbBitmap = BitmapFactory.decodeStream(fis);
        		IOUtils.closeQuietly(fis);
        	} catch (FileNotFoundException e) {
        		Ln.e(e);
        		mLastSavedButton.setVisibility(View.GONE);
        		return;
        	} catch (IOException e) {
        		Ln.e(e);
        		return;
        	}
        	
        	final Bitmap undo = BitmapFactory.decodeResource(getResources(), R.drawable.undo_scene);
        	
        	
            // LayerDrawable paints layers in array order, so the undo icon is drawn over the scene
            // thumbnail.
            final Drawable thumb =  new LayerDrawable(new Drawable[] {
                    									new BitmapDrawable(thumbBitmap), 
                    									new BitmapDrawable(undo)});
            mLastSavedButton.setImageDrawable(thumb);
    		mLastSavedButton.setVisibility(View.VISIBLE);
        } else {
        	mLastSavedButton.setVisibility(View.GONE);
        }	
	}
	
	@Override
    protected void onStart() {
      super.onStart();
      updateLastThumb();
      FlurryAgent.onStartSession(this);
      // Registers again after each onStop unregistration so callbacks keep arriving while the
      // screen is visible.
      ResponseHandler.register(mBuyPurchaseObserver);	
    }

    @Override
    protected void onStop() {
       super.onStop();
       FlurryAgent.onEndSession(this);
       ResponseHandler.unregister(mBuyPurchaseObserver);
    }
    
    @Override
    protected void onDestroy() {
      super.onDestroy();
      // Unbinds the billing service set up in onCreate, once the activity is finally destroyed.
      mBillingService.unbind();
    }
    
    private void handleExceptions() {
        // When register returns true, the user is offered the stored logs; otherwise the stored
        // logs are deleted.
        if (ExceptionHandler.register(this)) {
        	ExceptionHandler.offerSendLogs(this);
        } else {
        	ExceptionHandler.deleteLogs();
        }
    }
    
    /**
     * Requests a restore of purchased items unless it has already succeeded once.
     */
    private void restoreDatabase() {
        // getPreferences uses a file private to this activity, separate from the default
        // preferences used by updateLastThumb.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        boolean initialized = prefs.getBoolean(DB_INITIALIZED, false);
        // Nothing persists a failed attempt, so the restore is requested again each time billing
        // support is confirmed until a RESULT_OK arrives.
        if (!initialized) {
            mBillingService.restoreTransactions();
            Ln.i("Restoring transactions");
        }
    }
    
    /**
     * Extends {PurchaseObserver} to listen for a {RestoreTransactions}
     * response from Android Market.
     * This is used to re-initialize a device that is running the application.
     * 
     */
    private class RestorePurchaseObserver extends PurchaseObserver {

        public RestorePurchaseObserver(Handler handler) {
			// Binds the observer to this activity and the UI-thread handler.
			super(LandingScreen.this, handler);
		}

		@Override
        public void onBillingSupported(boolean supported) {
            Ln.i("billing support: " + supported);
            if (supported) {
                restoreDatabase();
            }
        }

        @Override
        public void onPurchaseStateChange(Consts.PurchaseState purchaseState, String itemId,
                int quantity, long purchaseTime, String developerPayload) {
            Ln.i("Item was restored: " + itemId);
            // Each restored item refreshes the chooser so newly owned scenes appear.
            mNewButton.update();
        }

        @Override
        public void onRestoreTransactionsResponse(BillingService.RestoreTransactions request,
                Consts.ResponseCode responseCode) {
            // Only RESULT_OK stores the flag; any other code is logged, and a later launch asks
            // again.
            if (responseCode == Consts.ResponseCode.RESULT_OK) {
            	SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            	SharedPreferences.Editor edit = prefs.edit();
            	edit.putBoolean(DB_INITIALIZED, true);
                edit.commit();
            } else {
                Ln.i("RestoreTransactions error: " + responseCode);
            }
        }

		/**
		 * Left empty; this observer only handles restores, not new purchases.
		 */
		@Override
		public void onRequestPurchaseResponse(BillingService.RequestPurchase request,
				Consts.ResponseCode responseCode) {
		}
    }
}
