/*
 * Plays back a stickman scene full screen, with controls to replay, share and remove ads. onCreate
 * picks the scene, makes it the SceneManager's current scene, binds it to the PreviewWidget and
 * starts a background preparation. When that preparation succeeds, taps are enabled and playback
 * starts. The widget then reports back through a Handler on the main thread, and its
 * end-of-playback message either shows the share and ad controls or closes the screen. A banner
 * fragment and an optional Appnext interstitial are shown or hidden around this flow.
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

public class FullPreviewOld extends RoboFragmentActivity {

    public static final String ACTION_FULL_PATH = "ru.prinoto.stickman.PREVIEW_FULL_PATH";
    public static final String EXTRA_FULL_PATH = "full_path";
    public static final String EXTRA_PREVIEW_SAVED = "preview_saved";
    /**
     * When true, the banner is hidden and the activity finishes as soon as playback ends instead
     * of showing the controls.
     */
    public static final String EXTRA_AUTOEXIT = "autoexit";
    private static final String TAG = "FullPreview";

    @InjectView(R.id.scene_preview)
    protected PreviewWidget mPreviewWidget;

    @InjectView(R.id.tap_replay)
    private TextView mTap;

    @InjectView(R.id.preview_next_action)
    private Button mShare;

    @InjectView(R.id.tap_n_ad)
    private LinearLayout mTapNAd;

    @InjectView(R.id.preview_remove_ad)
    private Button mRemoveAd;

    /**
     * Set only when this activity loaded the scene itself, so that onDestroy clears the current
     * scene it installed and leaves a scene it found already current.
     */
    private boolean mPreviewSaved = false;

    private boolean mAutoExit = false;

    /**
     * Holds the most recent preparation task; onStart and onStop inspect its state to cancel and
     * restart it.
     */
    private AsyncTask<Void, Void, Boolean> mTask;
    @Inject
    protected SceneManager mSceneManager;

    private ShareFragment mShareFragment;

    private Appnext mAppnext;

    private AdmobFragment mAdFragment;

    @InjectView(R.id.admob_cont)
    private FrameLayout mAdmobCont;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ScrProps.initialize(this);
        UIUtils.basicWindowSetup(this);

        // readFromUri copies the content to a local file and stores that file's path under
        // EXTRA_FULL_PATH, so the path branch below loads it.
        if (getIntent().getData() != null) {
            Uri uri = getIntent().getData();
            readFromUri(uri);
        }

        Scene s;
        // If both extras are present, the saved-scene name wins over the full path.
        if (getIntent().getExtras() != null && getIntent().getExtras().containsKey(EXTRA_PREVIEW_SAVED)) {
            String sname = getIntent().getStringExtra(EXTRA_PREVIEW_SAVED);
            mSceneManager.setCurrentScene(mSceneManager.loadSavedScene(sname));
            mPreviewSaved = true;
        } else if (getIntent().getExtras() != null && getIntent().getExtras().containsKey(EXTRA_FULL_PATH)) {
            String fullPath = getIntent().getStringExtra(EXTRA_FULL_PATH);
            s = mSceneManager.loadFromPath(fullPath);
            if (s == null) {
                finish();
                return;
            }
            mSceneManager.setCurrentScene(s);
            mPreviewSaved = true;
        }
        // With neither extra present, whatever scene is already current in SceneManager is
        // previewed, and mPreviewSaved stays false.
        final Scene scene = mSceneManager.getCurrentScene();

        // check scene
        if (scene == null || scene.getFramesNumber() < 2) {
            finish();
            return;
        }

        // setContentView is what lets RoboGuice fill the @InjectView fields, so the views are null
        // before this point. A missing or wrongly typed ad fragment throws here, and the activity
        // closes.
        try {
            setContentView(R.layout.preview_old);
            mAdFragment = (AdmobFragment) getSupportFragmentManager().findFragmentById(R.id.ad_fragment);
            mAdFragment.setRetainInstance(true);
        } catch (Exception e) {
            e.printStackTrace();
            finish();
            return;
        }
        mTap.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // The tag is set only in onPostExecute, so taps are ignored until preparation has
                // succeeded.
                if (mTap.getTag() == null)
                    return;
                play();
            }
        });

        mShare.setVisibility(View.GONE);
        mRemoveAd.setVisibility(View.GONE);

        Handler.Callback cb = new Handler.Callback() {
            @Override
            public boolean handleMessage(Message message) {
                // Message codes from the widget: 0 is ignored, 1 means playback ended, 101 carries
                // progress as arg1 out of arg2, and 2 plays again.
                if (message.what == 0) {
                    return true;
                }
                if (message.what == 1) {
                    if (mAutoExit) {
                        finish();
                    } else {
                        mTapNAd.setVisibility(View.VISIBLE);
                        mShare.setVisibility(View.VISIBLE);
                        // The remove-ad button appears only while ads are not hidden.
                        mRemoveAd.setVisibility(AdsUtils.hideAds() ? View.GONE : View.VISIBLE);
                        if (mAppnext != null && mAppnext.isReady()) {
                            // A NullPointerException from showBubble is swallowed, and the
                            // interstitial is still recorded as shown.
                            try{
                                mAppnext.showBubble();
                            } catch (NullPointerException ignore) {}
                            AdsUtils.onInterstitialShown(true);
                        }
                    }
                } else if (message.what == 101) {
                    int progress = message.arg1;
                    // Multiplying before dividing keeps integer precision. For example, arg1 3 and
                    // arg2 12 give 300 / 12 = 25, which displays "25%".
                    int currentProgress = progress * 100 / message.arg2;
                    mTap.setText(getString(R.string.preparing) + " " + currentProgress + "%");
                } else if (message.what == 2) {
                    mPreviewWidget.playVideoAudio();
                }
                return true;
            }
        };
        // The Handler binds to the looper of the thread running onCreate, the main thread, so the
        // callback can touch views directly.
        mPreviewWidget.setHandler(new Handler(cb));
        mPreviewWidget.setScene(scene);
        mPreviewWidget.updateViewportProps();
        mPreviewWidget.fitSceneIntoScreen();

        // prepare the preview in the background
        preparePreviewAsync();

        mShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The share fragment is created once and reused for every later tap.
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
        
        // The handler callback reads mAutoExit only when playback ends, and playback starts from
        // onPostExecute, which cannot run before onCreate returns, so reading the flag here is
        // early enough.
        mAutoExit = getIntent().getBooleanExtra(EXTRA_AUTOEXIT, false);
        
        if (AdsUtils.hideAds() || mAutoExit) {
            hideAdmobModule();
        }

        // Once an interstitial loads, the banner container is hidden so both ads never show at
        // once.
        if (AdsUtils.shouldLoadInterstitial()) {
            // interstitial
            mAppnext = new Appnext(this);
            mAppnext.setAppID("YOUR_APPNEXT_APP_ID");
            mAppnext.setAdLoadInterface(new OnAdLoadInterface() {
                @Override
                public void adLoaded() {
                    hideAdmobModule();
                }
            });
            mAppnext.setNoAdsInterface(new NoAdsInterface() {
                @Override
                public void noAds() {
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

    /**
     * The stream is copied to a file with a random integer name in UTIL_DIR. The file is deleted
     * and recreated so it starts empty, so a name clash overwrites the older file. Any I/O failure
     * closes the activity, and no path extra is set.
     */
    private void readFromUri(Uri uri) {
        try (InputStream is = getContentResolver().openInputStream(uri)) {
            File f = new File(StickmanApp.UTIL_DIR, (new Random().nextInt()) + ".ats");
            f.delete();
            f.createNewFile();
            FileOutputStream os = new FileOutputStream(f);
            try {
                IOUtils.copyLarge(is, os);
            } finally {
                os.close();
            }
            getIntent().putExtra(FullPreviewOld.EXTRA_FULL_PATH, f.getAbsolutePath());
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

        if (mAdFragment != null && !AdsUtils.hideAds()) {
            // mLastLoaded is static, so the 60-second limit holds across instances. The quotient
            // must exceed 60, so 60999 ms gives 60 and no refresh, while 61000 ms gives 61 and a
            // refresh.
            if (((System.currentTimeMillis() - AdmobFragment.mLastLoaded) / 1000) > 60) {
                AdmobFragment.mLastLoaded = System.currentTimeMillis();
                mAdFragment.refresh();
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        Analytics.endSession(this);

        // Cancelling a running task means onPostExecute will not run, so a stopped screen does not
        // start playback; onStart prepares again.
        if (mTask != null && mTask.getStatus() == AsyncTask.Status.RUNNING) {
            mTask.cancel(true);
        }
    }

    /**
     * super is not called, so no view or fragment state is saved; after re-creation, onCreate
     * takes the scene from SceneManager again.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // we have the scene in SceneManager
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Playback stops whenever the activity leaves the foreground; it resumes only by a tap or
        // after a restarted preparation.
        mPreviewWidget.stop();
    }

    /**
     * Builds a new task on every call. doInBackground prepares non-movie scenes and reports
     * failure as false, which closes the screen. publishProgress switches the label to the audio
     * stage, and success enables taps, refits the viewport and starts playback.
     */
    private void preparePreviewAsync() {
        mTask = new AsyncTask<Void, Void, Boolean>() {
            protected Boolean doInBackground(Void... voids) {

                // Movie scenes skip preparePreview and go straight to the audio stage.
                if (!mPreviewWidget.getScene().isMovie()) {
                    Scene s = mPreviewWidget.preparePreview(null);
                    if (s == null) {
                        return false;
                    }
                }

                publishProgress((Void) null);
                return true;
            }

            protected void onPreExecute() {
                mTap.setText(R.string.preparing);
            }

            protected void onProgressUpdate(Void... v) {
                mTap.setText(R.string.preparing_audio);
            }

            protected void onPostExecute(Boolean success) {
                if (!success) {
                    finish();
                } else {
                    // Any non-null tag enables the tap listener set up in onCreate.
                    mTap.setTag(true);
                    mTap.setText(R.string.tap_to_replay);
                    mPreviewWidget.updateViewportProps();
                    mPreviewWidget.fitSceneIntoScreen();

                    play();
                }
            }
        };
        mTask.execute();
    }


    /**
     * Hides the controls before playing; the handler's end-of-playback message shows them again.
     */
    public void play() {
        mTapNAd.setVisibility(View.GONE);
        mShare.setVisibility(View.GONE);
        mRemoveAd.setVisibility(View.GONE);
        mPreviewWidget.playVideoAudio();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears only a scene that this activity set, so a scene that was current before it opened
        // stays in place.
        if (mPreviewSaved) {
            mSceneManager.setCurrentScene(null);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean action = false;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back first closes a visible interstitial bubble and consumes the key; otherwise the
            // default back handling runs.
            if (mAppnext != null && mAppnext.isBubbleVisible()) {
                mAppnext.hideBubble();
                action = true;
            }
        }
        if (!action)
            return super.onKeyDown(keyCode, event);

        return true;
    }

}
