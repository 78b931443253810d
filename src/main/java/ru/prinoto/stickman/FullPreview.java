/*
 * Plays a scene full-screen after preparing it in the background, then offers replay, sharing and
 * ad removal. The scene comes from a saved-scene name in EXTRA_PREVIEW_SAVED, otherwise from a
 * file path in EXTRA_FULL_PATH (also filled when a content Uri is copied to a temporary file),
 * otherwise from whatever scene SceneManager already holds. PreviewWidget reports back through a
 * Handler whose messages update the progress text, reveal the controls and ads, replay audio or
 * close an autoexit preview. Preparation runs in an AsyncTask that onStop cancels and onStart
 * restarts, and a scene loaded by this activity is cleared from SceneManager in onDestroy.
 */
package ru.prinoto.stickman;

import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.appnext.appnextsdk.Appnext;
import com.appnext.appnextsdk.NoAdsInterface;
import com.appnext.appnextsdk.OnAdLoadInterface;
import com.lansatro.commons.utils.Analytics;
import com.lansatro.commons.utils.IOUtils;
import com.lansatro.commons.utils.Market;
import com.lansatro.commons.utils.ScrProps;
import com.lansatro.commons.utils.UIUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.inject.Inject;

import roboguice.activity.RoboFragmentActivity;
import roboguice.inject.InjectView;

import ru.prinoto.stickman.share.ShareFragment;
import ru.prinoto.stickman.units.Scene;
import ru.prinoto.stickman.utils.AdsUtils;
import ru.prinoto.stickman.widgets.PreviewWidget;

public class FullPreview extends RoboFragmentActivity {
		
	/**
	 * Null until the layout loads, which onStart checks before refreshing the ad.
	 */
	private AdmobFragment mAdFragment;
	
    private static final String TAG = "FullPreview";
    
    public static final String ACTION_FULL_PATH = "ru.prinoto.stickman.PREVIEW_FULL_PATH";
    	
	public static final String EXTRA_FULL_PATH = "full_path";
	public static final String EXTRA_PREVIEW_SAVED = "preview_saved";
	public static final String EXTRA_AUTOEXIT = "autoexit";
		
	/**
	 * Set only when this activity loaded the scene itself, so onDestroy clears that scene and
	 * leaves a scene opened elsewhere current.
	 */
	private boolean mPreviewSaved = false;
	private boolean mAutoExit = false;			
			
    @InjectView(R.id.preview_next_action)
    private Button mShare;
    
    @InjectView(R.id.preview_remove_ad)
    private Button mRemoveAd;
    
    @InjectView(R.id.tap_replay)
    private TextView mTap; 
    
    @InjectView(R.id.tap_n_ad)
    private LinearLayout mTapNAd; 
        
    @Inject
    protected SceneManager mSceneManager;
    	
    @InjectView(R.id.scene_preview)
    protected PreviewWidget mPreviewWidget;

    @InjectView(R.id.admob_cont)
    private FrameLayout mAdmobCont;

    private ShareFragment mShareFragment;
        
    private Appnext mAppnext;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {    	
        super.onCreate(savedInstanceState);
                
        ScrProps.initialize(this);
        UIUtils.basicWindowSetup(this);
                
        // The copied file's path is stored as EXTRA_FULL_PATH for the path branch below; a
        // saved-scene name in the extras still takes precedence.
        if (getIntent().getData() != null) {
        	Uri uri = getIntent().getData();
        	readFromUri(uri);
        }
        
        Scene scene = null;
        
        if (getIntent().getExtras() != null && getIntent().getExtras().containsKey(EXTRA_PREVIEW_SAVED)) {        	
	       	String name = getIntent().getStringExtra(EXTRA_PREVIEW_SAVED);
	       	// If loadSavedScene returns null, the current scene becomes null and the check below
	       	// closes the activity.
	       	mSceneManager.setCurrentScene(mSceneManager.loadSavedScene(name));
	       	mPreviewSaved = true;
        } else if (getIntent().getExtras() != null && getIntent().getExtras().containsKey(EXTRA_FULL_PATH)) {
        	String path = getIntent().getStringExtra(EXTRA_FULL_PATH);
        	scene = mSceneManager.loadFromPath(path);
        	if (scene == null) {
        		finish();
        		return;
        	}
        	mSceneManager.setCurrentScene(scene);
        	mPreviewSaved = true;
        } 
        
        // Read again after every branch, so without extras the preview shows the scene already
        // current in SceneManager.
        scene = mSceneManager.getCurrentScene();
        
    	
    	// A preview needs at least two frames; with one frame, none or no scene at all, the
    	// activity closes.
    	if (scene == null || scene.getFramesNumber() < 2) {
    		finish();
    		return;
    	}
    	                                          	    	
        try {
        	setContentView(R.layout.preview_old);                        
                                    
            mAdFragment = (AdmobFragment)getSupportFragmentManager().findFragmentById(R.id.ad_fragment);
            mAdFragment.setRetainInstance(true);
            
        } catch (Exception ex) {
            ex.printStackTrace();
            finish();
            return;
        }        
        
        mTap.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The tag is set only after preparation succeeds, so taps during preparation do
				// nothing.
				if (mTap.getTag() != null) {
					play();	
				}
			}
		});
        
        mShare.setVisibility(View.GONE);
        mRemoveAd.setVisibility(View.GONE);

    	Handler h = new Handler(new Handler.Callback() {			
			@Override
			public boolean handleMessage(Message msg) {
				if (msg.what == 0) {
        		} else if (msg.what == 1) {
        			// With EXTRA_AUTOEXIT the screen closes here; otherwise the replay hint and
        			// share button appear, and the remove-ad button appears unless ads are hidden.
        			if (mAutoExit) {
        				finish();
        			} else {
            			mTapNAd.setVisibility(View.VISIBLE);
            			mShare.setVisibility(View.VISIBLE);
            			mRemoveAd.setVisibility(AdsUtils.hideAds() ? View.GONE : View.VISIBLE);
            			
            			// The bubble is shown only once its ad is cached; a NullPointerException
            			// from showBubble is swallowed, and the shown call still runs.
            			if (mAppnext != null && mAppnext.isReady()) {
            				try {
            					mAppnext.showBubble();
            				} catch (NullPointerException e) {
            					// ignored
            				}
            				AdsUtils.onInterstitialShown(true);
            			}        			
        			}
        		} else if (msg.what == 101) {
        			// Integer percentage of arg1 out of arg2; for example, 3 of 8 shows 37%.
        			int percent = msg.arg1 * 100 / msg.arg2;
        			mTap.setText(getString(R.string.preparing) + " " + percent + "%");
        		} else if (msg.what == 2) {
	    			mPreviewWidget.playVideoAudio();        			
        		}
				
				return true;
			}
		});    	    	
    	mPreviewWidget.setHandler(h);
        mPreviewWidget.setScene(scene);
    	
        // Fitted now for the initial display and again in onPostExecute once preparation is done.
        mPreviewWidget.updateViewportProps();
        mPreviewWidget.fitSceneIntoScreen();                
    	
    	preparePreviewAsync();
              
        mShare.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {				
				if (mShareFragment == null) {
					mShareFragment = new ShareFragment();
				}
				mShareFragment.show(getSupportFragmentManager(), "share");
			}
		});
        
        mRemoveAd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				startActivity(Market.startBuyActivity(""));
			}
		});
    	
    	mAutoExit = getIntent().getBooleanExtra(EXTRA_AUTOEXIT, false);
    	
    	// Autoexit previews and ad-free users never see the banner container.
    	if (AdsUtils.hideAds() || mAutoExit) {
    		hideAdmobModule();
    	}
    	
    	if (AdsUtils.shouldLoadInterstitial()) {
    		mAppnext = new Appnext(this);
    		mAppnext.setAppID("YOUR_APPNEXT_APP_ID");
            // Once an interstitial is cached, the banner container is hidden, so the two ads never
            // show together.
            mAppnext.setAdLoadInterface(new OnAdLoadInterface() {
                public void adLoaded() { 
                	hideAdmobModule();
                }
            });
            mAppnext.setNoAdsInterface(new NoAdsInterface() {	
				@Override
				public void noAds() {
					// nothing
				}
			});
            mAppnext.cacheAd();    		
    	} else {
    		mAppnext = null;
    	}
         
    }
    
    private void hideAdmobModule() {
    	mAdmobCont.setVisibility(View.GONE);
    }
    
    private void readFromUri(Uri uri) {
		try (InputStream is = getContentResolver().openInputStream(uri)) {
			// A random int names the temporary file, and deleting then creating it leaves an empty
			// file even when the name already exists.
			File tempFile = new File(StickmanApp.UTIL_DIR, new Random().nextInt() + ".ats");
			tempFile.delete();
			tempFile.createNewFile();
			try (FileOutputStream os = new FileOutputStream(tempFile)) {
				IOUtils.copyLarge(is, os);
			}
			getIntent().putExtra(EXTRA_FULL_PATH, tempFile.getAbsolutePath());
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			finish();
		} catch (IOException e) {
			e.printStackTrace();
			finish();
		}	
    }

	@Override
	protected void onStart() {		
		super.onStart();
		Analytics.startSession(this);
		// A preparation cancelled at stop starts again; it waits for the cancelled one on the
		// serial executor and skips the work that one has done.
		if (mTask != null && mTask.isCancelled()) {
			preparePreviewAsync();
		}
		if (mAdFragment != null && !AdsUtils.hideAds()){
			
			// mLastLoaded is static, so the minute is shared by every preview; with integer
			// seconds, 61 s since the last load triggers a refresh and 60.9 s does not.
			if ((System.currentTimeMillis() - AdmobFragment.mLastLoaded) / 1000 > 60) {
				// refresh the ad at most once a minute
				AdmobFragment.mLastLoaded = System.currentTimeMillis();
				mAdFragment.refresh();				
			}
		}		
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		Analytics.endSession(this);
		// A cancelled AsyncTask does not call onPostExecute, so play() and finish() are not
		// triggered after stop; onStart prepares again.
		if (mTask != null && mTask.getStatus() == AsyncTask.Status.RUNNING) {
			mTask.cancel(true);
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Playback stops whenever the activity pauses and starts again only on a tap or after a
		// fresh preparation.
		mPreviewWidget.stop();		
	}
	
	private AsyncTask<Void, Void, Boolean> mTask;
	
	private void preparePreviewAsync() {
		mTask = new AsyncTask<Void, Void, Boolean>() {
    		
    		@Override
			protected Boolean doInBackground(Void... params) {
    			// Movie scenes skip preparePreview; for other scenes a null result returns false,
    			// and onPostExecute then finishes.
    			if (!mPreviewWidget.getScene().isMovie()) {
    				Scene scene = mPreviewWidget.preparePreview(null);
        			if (scene == null) {
        				return false;
        			}
    			}
    			// Switches the hint to the audio-preparation text just before the task returns.
    			publishProgress((Void)null);
    			return true;
			}
    		
    		@Override
			protected void onPreExecute() {
				mTap.setText(R.string.preparing);
			}
    		
    		@Override
			protected void onPostExecute(Boolean result) {
    			if (!result) {
        			finish();
        			return;
    			}
    			
				mTap.setTag(true);
	    		mTap.setText(R.string.tap_to_replay);
	    		
	            mPreviewWidget.updateViewportProps();
	            mPreviewWidget.fitSceneIntoScreen();
	            	                        
	    		play();
			}
    		
    		protected void onProgressUpdate(Void... values) {
    			mTap.setText(R.string.preparing_audio);
    		};
    	};
    	mTask.execute((Void)null);
	}
	
	public void play() {
		// The controls shown at the end of playback are hidden again before each replay.
		mTapNAd.setVisibility(View.GONE);
		mShare.setVisibility(View.GONE);
		mRemoveAd.setVisibility(View.GONE);
		mPreviewWidget.playVideoAudio();
	}
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	// Back is consumed to close a visible bubble first and otherwise behaves normally.
    	if (keyCode == KeyEvent.KEYCODE_BACK && mAppnext != null && mAppnext.isBubbleVisible()) {
            mAppnext.hideBubble();
            return true;
        } else {
    	    return super.onKeyDown(keyCode, event);
    	}
    }
    
    @Override
	protected void onDestroy() {
    	super.onDestroy();
    	if (mPreviewSaved) {
    		mSceneManager.setCurrentScene(null);
    	}
	}

	/**
	 * Because super is not called, no view or fragment state is saved, so a recreated activity
	 * rebuilds everything from its intent.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// instance state is not saved
	}
}
