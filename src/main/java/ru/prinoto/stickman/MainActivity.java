/*
 * Runs the main stickman editing screen. onCreate picks a scene from the launch intent's extras,
 * or the one mSceneManager already holds, and hands it to the StickmanView canvas and the
 * SeekFramesBar frame strip. The button and menu handlers then change that scene and call
 * updateWidgets to re-sync the views and button states. Up to three embedded panels ("items",
 * "unit", "scene") share mFragmentCont, and each show hides the others. Context menus on the
 * canvas are built by whichever IContextMenuCallback was last stored in mContextCallback, so each
 * menu action stores its callback before calling openContextMenu.
 */
package ru.prinoto.stickman;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.inject.Inject;
import com.google.inject.internal.Preconditions;
import com.quickaction.ActionItem;
import com.quickaction.QuickAction;
import com.lansatro.commons.utils.Analytics;
import com.lansatro.commons.utils.CommonDialog;
import com.lansatro.commons.utils.EnvUtils;
import com.lansatro.commons.utils.FileUtils;
import com.lansatro.commons.utils.UIUtils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import roboguice.activity.RoboFragmentActivity;
import roboguice.inject.InjectView;

import ru.prinoto.stickman.audio.AudioManager;
import ru.prinoto.stickman.audio.SoundMakerActivity;
import ru.prinoto.stickman.background.BgAnimatorActivity2;
import ru.prinoto.stickman.editor2.skeleton.SkeletonActivity;
import ru.prinoto.stickman.share.ShareFragment;
import ru.prinoto.stickman.units.Manifest;
import ru.prinoto.stickman.units.Scene;
import ru.prinoto.stickman.units.SceneSize;
import ru.prinoto.stickman.units.UPoint;
import ru.prinoto.stickman.units.UndoManager;
import ru.prinoto.stickman.units.Unit;
import ru.prinoto.stickman.utils.AppRater;
import ru.prinoto.stickman.utils.ManifestUtils;
import ru.prinoto.stickman.widgets.SeekFramesBar;
import ru.prinoto.stickman.widgets.StickmanView;
import ru.prinoto.stickman.widgets.StickmanViewUtils;

/**
 * Implements View.OnClickListener itself, so every toolbar button in setListeners shares the
 * single onClick switch below.
 */
public class MainActivity extends RoboFragmentActivity implements View.OnClickListener {
	
    /**
     * Assigned at the start of every onCreate, before any scene is loaded, so it also points at an
     * instance that finishes early; nothing in this class resets it.
     */
    public static MainActivity sInstance;

	/* This constants are used to communicate between different activities */
	public static String EXTRA_LOAD_SAVED = "saved";
	/**
	 * onCreate checks these in a fixed order: saved (which demo overrides, also turning on
	 * autoplay), then new, then path. The first non-null one decides which scene is loaded.
	 */
	public static String EXTRA_LOAD_PATH = "path";
	public static String EXTRA_LOAD_NEW = "scene";
	public static String EXTRA_LAUNCH_DEMO = "demo";
	/**
	 * String array of pack names merged into mUsedPacks; a null array under this key is ignored.
	 */
	public static String EXTRA_PACKS = "packs";
	public static String EXTRA_FROM_NOTIF = "from_notif";
	
	/**
	 * Registered under "unit". hideAllFragments calls onClose on it without a null check, so the
	 * layout must supply this fragment.
	 */
	private UnitPropertiesFragment2 mPropsFragment;
	
	@InjectView(R.id.controls) private LinearLayout mControls;

	/**
	 * The items, props and scene panels come from the layout by id, while the faces fragment is
	 * created in code, is not put in mFragments, and is shown separately by setFace.
	 */
	private ItemChooserFragment2 mItemsFragment;
    private SelectFaceFragment mFacesFragment;
    private PresentUnitsFragment mSceneFragment;
    
    @InjectView(R.id.scene_view) public StickmanView mStickmanView;
    
    @InjectView(R.id.frame_seekbar) private SeekFramesBar mSeekBar;

    @InjectView(R.id.seekbar_margin) private LinearLayout mSeekbarLayout;

    @InjectView(R.id.btn_fwd) private ImageButton mNextFrame;
    @InjectView(R.id.btn_back) private ImageButton mPrevFrame;
    @InjectView(R.id.btn_add) private ImageButton mAddFrame;
    @InjectView(R.id.btn_del) private ImageButton mDelFrame;
    @InjectView(R.id.undo_btn) private ImageButton mUndoBtn;
    @InjectView(R.id.insert_btn) private ImageButton mInsertBtn;
    @InjectView(R.id.animate) private ImageButton mAnimate;
    @InjectView(R.id.edit_btn) private ImageButton mEdit;
    @InjectView(R.id.more) private ImageButton mMore;
    
    /**
     * Its visibility is part of the panel state: getShownFragment reports nothing shown whenever
     * this container is GONE, whatever the fragments' own hidden flags say.
     */
    @InjectView (R.id.fragment_cont) public FrameLayout mFragmentCont;

    /**
     * Injected by RoboGuice; it holds the current scene, which onCreate reuses when the intent
     * carries no load extra.
     */
    @Inject private SceneManager mSceneManager;
    
    /**
     * Maps the tags "items", "unit" and "scene" to the layout fragments; the show and hide loops
     * skip null values, and getFragmentTag searches it by identity.
     */
    Map<String, Fragment> mFragments = new HashMap<String, Fragment>();
    
    /**
     * Set by editScene, editSceneSpeed, editSceneSize or setContextMenuCallback; the next context
     * menu on mStickmanView gets its items and selections from it, and it stays set after the menu
     * closes.
     */
    private IContextMenuCallback mContextCallback;

    /**
     * Copied from mSceneManager in onCreate; every handler below uses it without a null check,
     * which holds because onCreate finishes the activity when it is null.
     */
    private Scene mCurrentScene;
    /**
     * A single instance is reused: scheduleUpdateControls adds it, and it removes itself after the
     * next global layout.
     */
    private GlobalLayoutListener mListener;
    
    /**
     * Union of the packs passed in EXTRA_PACKS and those the loaded scene reports as involved;
     * being a set, repeated pack names are kept once.
     */
    public Set<String> mUsedPacks = new HashSet<String>();
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window setup happens before setContentView, which is called further down only if a scene
        // is available.
        UIUtils.basicWindowSetup(this);
        sInstance = this;
        
        if (getIntent().hasExtra(EXTRA_PACKS)) {
        	String[] packs = getIntent().getStringArrayExtra(EXTRA_PACKS);
        	// The extra can exist under the key and still hold a null array, so the array is
        	// checked before adding.
        	if (packs != null) {
        		mUsedPacks.addAll(Arrays.asList(packs));	
        	}
            
        }
        
        String loadSaved = getIntent().getStringExtra(EXTRA_LOAD_SAVED);
        String loadNew = getIntent().getStringExtra(EXTRA_LOAD_NEW);
        String loadPath = getIntent().getStringExtra(EXTRA_LOAD_PATH);
        
        boolean autoplay = false;
        // The demo extra replaces whatever the saved extra held, so a demo launch wins over a
        // saved-scene launch and also starts playback.
        if (getIntent().hasExtra(EXTRA_LAUNCH_DEMO)) {
        	loadSaved = getIntent().getStringExtra(EXTRA_LAUNCH_DEMO);
        	autoplay = true;
        }
        
        // if we have a scene, nothing else matters
		if (loadSaved != null) {
			// A blank or whitespace-only saved name ends the activity without touching the scene
			// manager.
			if (TextUtils.isEmpty(loadSaved.trim())) {
				finish();
				return;
			}				
			Scene scene = mSceneManager.loadSavedScene(loadSaved);
			mSceneManager.setCurrentScene(scene);
			// The audio manager singleton gets the scene's audio data so the sound matches the
			// scene being edited.
			AudioManager.getInstance().setData(scene.mAudioData);
		} else if (loadNew != null) {
			Scene newScene = mSceneManager.createScene();
			mSceneManager.setCurrentScene(newScene);
			AudioManager.getInstance().setData(newScene.mAudioData);
			
			// The runnable runs only after onCreate returns, by which point mItemsFragment has
			// been assigned from the layout; on tablets this opens the item chooser for a fresh
			// scene.
			new Handler().postDelayed(new Runnable() {
				
				@Override
				public void run() {
					if (EnvUtils.isTablet()) {
						showEmbeddedFragment(mItemsFragment, true);
					}
				}
			}, 500);
			
		} else if (loadPath != null) {
			Scene scene = mSceneManager.loadFromPath(loadPath);
			
			// A path that fails to load gives null here, and the activity finishes without setting
			// a current scene.
			if (scene == null) {
				finish();
				return;
			}
			
			mSceneManager.setCurrentScene(scene);
			AudioManager.getInstance().setData(scene.mAudioData);
		} 

        // When none of the three extras is present (for example after onDestroy has removed
        // them), the activity reuses whatever scene mSceneManager already holds; with none, it
        // finishes and skips all view setup.
        mCurrentScene = mSceneManager.getCurrentScene();
		if (mCurrentScene == null) {
			finish();
		} else {
			// Packs the scene already uses are added after the intent's packs, so mUsedPacks
			// covers both.
			mUsedPacks.addAll(mCurrentScene.getInvolvedPacks());

			// Edges are sorted by layer before the scene is given to either view.
			mCurrentScene.sortEdgesByLayer();
			// RoboGuice fills the @InjectView fields when the content view is set, so mSeekBar,
			// mStickmanView and the buttons are usable only after this line.
			setContentView(R.layout.main_ui_doodle);

			mSeekBar.setScene(mCurrentScene);
			mStickmanView.setScene(mCurrentScene);

			// Must follow the view and scene setup because it registers a callback on
			// mCurrentScene's undo manager.
			setListeners();

			// Needed for the openContextMenu(mStickmanView) calls in editScene, editSceneSpeed and
			// editSceneSize to produce a menu.
			registerForContextMenu(mStickmanView);

			// init fragments
			Fragment f = getSupportFragmentManager().findFragmentById(R.id.items_fragment);
			// Each lookup may return null on a layout that lacks that panel, leaving the field
			// null.
			if (f != null) {
				mItemsFragment = (ItemChooserFragment2) f;	
			}
			
			f = getSupportFragmentManager().findFragmentById(R.id.props_fragment);
			if (f != null) {
				mPropsFragment = (UnitPropertiesFragment2) f;	
			}
			
			f = getSupportFragmentManager().findFragmentById(R.id.scene_fragment);
			if (f != null) {
				mSceneFragment = (PresentUnitsFragment) f;	
			}
			
			// A new faces fragment is made on each onCreate; only setFace shows it.
			mFacesFragment = new SelectFaceFragment();

			mFragments.put("items", mItemsFragment);
			mFragments.put("unit", mPropsFragment);
			mFragments.put("scene", mSceneFragment);

			// The listener must exist before scheduleUpdateControls registers it; hideAllFragments
			// below schedules it again.
			mListener = new GlobalLayoutListener();
			scheduleUpdateControls();
			
			for (String s : mFragments.keySet()) {
				// Retained instances keep the same fragment objects across configuration changes.
				mFragments.get(s).setRetainInstance(true);	
			}
			
			// Starts with every panel hidden and the container GONE, so getShownFragment returns
			// null at this point.
			hideAllFragments();
			
			if (savedInstanceState != null) {
				updateShownFragments();
			}
			
			mCurrentScene.ffToEnd();
			
			// Only a demo launch passes true, which FullPreview receives as its auto-exit flag.
			if (autoplay)
				startPlay(true);
			
			// On a landscape tablet the items panel opens at start; since nothing is shown yet,
			// the toggle shows it.
			if (EnvUtils.isTablet() && EnvUtils.isLandscape()) {
				toggleEmbeddedFragment(getFragment("items"));
			}
			
			// The string is #AARRGGBB; alpha aa is 170 of 255, so the seek bar strip is partly
			// see-through over the scene.
			mSeekbarLayout.setBackgroundColor(Color.parseColor("#aaeeeeee"));
		}
    }

    /**
     * On layout is changed, it is time to check the dimensions
     * and move controls if necessary
     */
    private void scheduleUpdateControls() {
        View root = findViewById(android.R.id.content);
        ViewTreeObserver vto = root.getViewTreeObserver();
        // The listener is added only while the observer is alive; because it removes itself, each
        // call causes one layout adjustment after the next layout pass.
        if (vto.isAlive()) {
            vto.addOnGlobalLayoutListener(mListener);
        }
	}
    
    private void giveAwayDailyItems(final String packName) {
    	new Handler().postDelayed(new Runnable() {
    		
    		@Override
    		public void run() {
    			if (isFinishing()) {
					return;
				}
    			
    			List<Manifest.Item> rewarded = ManifestUtils.checkRandomRewards(MainActivity.this, packName);
        		
        			int gap = EnvUtils.isTablet() ? 100 : 80;
        			UPoint insertPoint = new UPoint(gap, gap);
        			for (Manifest.Item item : rewarded) {
        				insertPoint.x += gap;
        				insertPoint.y += gap;
        				mCurrentScene.addUnitOnFrame(item, insertPoint, mCurrentScene.currentFrame());		
        			}
        			
        			mStickmanView.invalidate();
        		
    		}
    	}, 1500);
    }
    
	/**
	 * Called from onStart as well as on recreation, so returning to this screen always starts with
	 * every panel closed.
	 */
	private void updateShownFragments() {
		hideAllFragments();
	}

	public Fragment getFragment(String name) {
		// Throws IllegalStateException for any name other than the three registered tags; the
		// returned fragment can still be null.
		Preconditions.checkState(mFragments.containsKey(name));
		return mFragments.get(name);
	}
	
	/**
	 * Return tag for fragment. "" if fragment is null or not found in list
	 * @param frag
	 * @return
	 */
	private String getFragmentTag(Fragment frag) {
		// Matching is by reference, so an unregistered fragment such as the faces one also gives
		// "".
		if (frag != null) {
			for (String s : mFragments.keySet()) {
				if (mFragments.get(s) == frag)
					return s;
			}	
		}
		
		return "";
	}

    @Override
    protected void onStop() {
        super.onStop();
        Analytics.endSession(this);
    }
    
    @Override
    protected void onStart() {
    	// onStart runs again on return from the activities started here, so the frame strip, the
    	// panels and the canvas selection are re-synced from the scene each time.
    	super.onStart();
        mSeekBar.updateFrames();
        updateShownFragments();
        mStickmanView.selectUnit(mCurrentScene.currentFrame().getSelected());
        Analytics.startSession(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Button states and the canvas are refreshed on every resume.
        updateWidgets();
    }

    
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // With no callback set, the menu gets no items from this class.
        if (mContextCallback != null)
            mContextCallback.addMenuItems(menu);
    }
    
    public void setContextMenuCallback(IContextMenuCallback cb) {
        mContextCallback = cb;
    }
    
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // True is returned even when no callback handles the item; widgets refresh only when one
        // does.
        if (mContextCallback != null) {
            mContextCallback.onContextItemSelected(item);
            updateWidgets();
        }
        return true;
    }
    
    /**
     * Redraws the canvas and frame strip and sets button states from the scene: with exactly 1
     * frame, delete and animate are disabled; with 2 or more, both are enabled. Undo follows the
     * undo manager.
     */
    void updateWidgets() {
        mStickmanView.update();
        mSeekBar.refresh();
        mSeekBar.invalidate();
        
        UIUtils.setButtonEnabled(mUndoBtn, mCurrentScene.getUndoManager().isUndoAvailable());
        UIUtils.setButtonEnabled(mDelFrame, mCurrentScene.getFramesNumber() != 1);
        UIUtils.setButtonEnabled(mAnimate, mCurrentScene.getFramesNumber() != 1);
        
        // Focus goes back to the canvas after every refresh.
        mStickmanView.requestFocus();
    }
    
    private void setListeners() {
        mNextFrame.setOnClickListener(this);
        mPrevFrame.setOnClickListener(this);
        mAddFrame.setOnClickListener(this);
        mDelFrame.setOnClickListener(this);
        mUndoBtn.setOnClickListener(this);
        mInsertBtn.setOnClickListener(this);
        mAnimate.setOnClickListener(this);
        mEdit.setOnClickListener(this);
        mMore.setOnClickListener(this);

        mSeekBar.setOnSeekListener(new SeekFramesBar.OnSeekBarChangeListener() {
            
            @Override
            public void onProgressChanged(SeekFramesBar seekBar, int newIndex, boolean fromTouch) {
                // Only user drags move the scene; calls with fromTouch false are ignored here. The
                // view gets both the old and new index, e.g. dragging from frame 2 to 5 calls
                // onFrameChanged(2, 5).
                if (fromTouch) {
                    int oldIndex = mCurrentScene.getCurrentIndex();
                    mCurrentScene.setFrame(newIndex);
                    mStickmanView.onFrameChanged(oldIndex, newIndex);
                    updateWidgets();
                }
            }
        });
        
        mStickmanView.setOnSelectedListener(new StickmanView.OnItemsChangedListener() {
            
            @Override
            public void onUnitPresenceChanged(Unit unit, boolean attached) {}
            
			@Override
			public void onSelected(Unit activeUnit) {
				updateWidgets();
				
				// If fragment with props or scene is already shown, shown updated
				String tag = getFragmentTag(getShownFragment());
				// An open properties or scene panel is swapped for the one that fits the new
				// selection: showProps picks the scene panel when no unit is active.
				if ("unit".equals(tag) || "scene".equals(tag)) {
					showProps();
				}
			}
        });
        
        // Frame additions and clean events from the undo manager re-read the frame list into the
        // seek bar and refresh the buttons.
        mCurrentScene.getUndoManager().setCallback(new UndoManager.Callback() {
            
            @Override
            public void onFrameAdded() {
                mSeekBar.updateFrames();
                updateWidgets();
            }
            
            @Override
            public void onClean() {
                mSeekBar.updateFrames();
                updateWidgets();
            }
        });
    }
    
    /**
     * Shown when addFrame refuses another frame; the positive button opens Settings.
     */
    private void framesWarning() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.infinite_frames_warn);
        builder.setPositiveButton(R.string.settings, new DialogInterface.OnClickListener() {
            
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent i = new Intent(MainActivity.this, Settings.class);
                startActivity(i);
            }
        });
        builder.create().show();
    }
    
    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
        case R.id.btn_back:
            int oldFrameBack = mCurrentScene.getCurrentIndex();
            // The view is told about a move only when showPrevious reports one, so pressing back
            // on the first frame does not notify it.
            if (mCurrentScene.showPrevious())
                mStickmanView.onFrameChanged(oldFrameBack, mCurrentScene.getCurrentIndex());
            break;
            
        case R.id.btn_fwd:
            // On the last frame, forward appends a frame instead of moving: if addFrame leaves the
            // current index at 5, the view is told 4 to 5. When addFrame fails, the settings
            // warning appears.
            if (mCurrentScene.isEnd()) {
                if (mCurrentScene.addFrame()) {
                    mSeekBar.updateFrames();
                    int index = mCurrentScene.getCurrentIndex();
                    mStickmanView.onFrameChanged(index-1, index);
                } else {
                    framesWarning();
                }
            } else {
                int oldFrameNext = mCurrentScene.getCurrentIndex();
                mCurrentScene.showNext();
                mStickmanView.onFrameChanged(oldFrameNext, mCurrentScene.getCurrentIndex());
            }
            break;
            
        case R.id.btn_add:
            // After a successful add the view gets (index, index-1); with the current index at 3
            // that is onFrameChanged(3, 2).
            if (mCurrentScene.addFrame()) {
                mSeekBar.updateFrames();
                int index = mCurrentScene.getCurrentIndex();
                mStickmanView.onFrameChanged(index, index-1);
                Analytics.event("ui4", "main_buttons", "add");
            } else {
                framesWarning();
            }
            break;
            
        case R.id.btn_del:
            // Nothing happens if removal is refused. After a removal that leaves index 2 current,
            // the view gets onFrameChanged(2, 3).
            if (mCurrentScene.removeCurrentFrame()) {
                mSeekBar.updateFrames();
                
                int index = mCurrentScene.getCurrentIndex();
                mStickmanView.onFrameChanged(index, index + 1);
                Analytics.event("ui4", "main_buttons", "del");
            }
            break;
            
        case R.id.undo_btn:
            // The selection is captured before undo and restored by name, not by object reference.
            Unit selected = mCurrentScene.currentFrame().getSelected();
            mCurrentScene.getUndoManager().undo();
            // The props panel reloads its UI only when it is the panel on screen.
            if (getShownFragment() == mPropsFragment)
                mPropsFragment.updateUI();
            
            if (selected != null)
                mStickmanView.selectByName(selected.getName());
            Analytics.event("ui4", "main_buttons", "undo");
            break;
        case R.id.insert_btn:
             insertItem();
             break;
        case R.id.edit_btn:
        	String tag = getFragmentTag(getShownFragment());
        	// Edit toggles the panels: if neither the unit nor the scene panel is shown, the
        	// matching one opens; otherwise all panels close.
        	if (!"unit".equals(tag) && !"scene".equals(tag)) {
        		showProps();
        	} else {
        		hideAllFragments();
        	}
        	mSeekBar.updateFrames();
			
            Analytics.event("ui4", "main_buttons", "edit");
            break;
            
        case R.id.animate:
            animate();
            break;
            
        case R.id.more:
            showMoreMenu();
            Analytics.event("ui4", "main_buttons", "menu");
            break;
        }
        
        // Every button, including ones that opened menus or dialogs, ends with a widget refresh.
        updateWidgets();
    }
    
    /**
     * Action ids shared by the two QuickAction menus: showMoreMenu adds SAVE, EDIT_SCENE, VIDEO
     * and SETTINGS, and showSceneMenu adds BG, SIZE, SPEED and AUDIO.
     */
    private static final int MORE_SAVE = 0;
    private static final int MORE_VIDEO = 1;
    private static final int MORE_SCREENSHOT = 2;
    private static final int MORE_SETTINGS = 3;
    private static final int MORE_EDIT_SCENE = 4;
    private static final int MORE_BG = 5;
    private static final int MORE_AUDIO = 6;
    private static final int MORE_SIZE= 7;
    private static final int MORE_SPEED = 8;
    
    private void showMoreMenu() {
        // Anchored at the more button; the hardware MENU key opens the same popup.
        final QuickAction quickAction = new QuickAction(this);
        quickAction.addActionItem(new ActionItem(MORE_SAVE, getString(R.string.save), null));
        quickAction.addActionItem(new ActionItem(MORE_EDIT_SCENE, getString(R.string.edit_scene), null));
        quickAction.addActionItem(new ActionItem(MORE_VIDEO, getString(R.string.export_video), null));
        quickAction.addActionItem(new ActionItem(MORE_SETTINGS, getString(R.string.settings), null));
        
        quickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
            
            @Override
            public void onItemClick(QuickAction source, int pos, int actionId) {
                switch (actionId) {
                case MORE_SAVE:
                    // A null name makes save offer the last saved name, or a generated one for a
                    // scene never saved.
                    save(null);
                    break;
                    
                case MORE_EDIT_SCENE:
                    showSceneMenu();
                    break;
                    
                case MORE_SCREENSHOT:
                    StickmanViewUtils.screenshot(mStickmanView);
                    break;
                    
                case MORE_SETTINGS:
                    Intent i = new Intent(MainActivity.this, Settings.class);
                    startActivity(i);
                    break;
                    
                case MORE_VIDEO:
                    share();
                    break;
                }
            }
        });
        
        quickAction.show(mMore);
    }
    
    private void showSceneMenu() {
        final QuickAction quickAction = new QuickAction(this);
        quickAction.addActionItem(new ActionItem(MORE_BG, getString(R.string.background), null));
        quickAction.addActionItem(new ActionItem(MORE_SIZE, getString(R.string.scene_size), null));
        quickAction.addActionItem(new ActionItem(MORE_SPEED, getString(R.string.scene_sp), null));
        quickAction.addActionItem(new ActionItem(MORE_AUDIO, getString(R.string.add_audio), null));
        
        quickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
            
            @Override
            public void onItemClick(QuickAction source, int pos, int actionId) {
                switch (actionId) {
                case MORE_BG:
                    // The unlocked unit name is cleared before leaving for the background or audio
                    // editors.
                    mCurrentScene.setUnlockedUnitName(null);
                    Intent bgIntent = new Intent(MainActivity.this, BgAnimatorActivity2.class);
                    startActivity(bgIntent);
                    break;
                    
                case MORE_AUDIO:
                	// Audio needs at least 2 frames; with fewer, only the animation toast appears.
                	if (mCurrentScene.getFramesNumber() < 2) {
                        showAnimationWarning();
                    } else {
                        mCurrentScene.setUnlockedUnitName(null);
                        Intent soundIntent = new Intent(MainActivity.this, SoundMakerActivity.class);
                        startActivity(soundIntent);
                    }
                    break;
                    
                case MORE_SPEED:
                    // Any context menu is closed before editSceneSpeed installs its callback and
                    // opens a new one.
                    closeContextMenu();
                    editSceneSpeed();
                	break;
                	
                case MORE_SIZE:
                    closeContextMenu();
                    editSceneSize();
                    break;
                }
            }
        });
        
        quickAction.show(mMore);
	}

	public void showProps() {
		// With no active unit the scene panel opens; otherwise the unit properties panel opens for
		// that unit.
		if (mStickmanView.getActiveUnit() == null) {
    		showEmbeddedFragment(mSceneFragment, true);
		} else {
    		showEmbeddedFragment(mPropsFragment, true);
		}

	}

	private void showEmbeddedFragment(Fragment fragment, boolean show) {
		// Hiding acts only when this fragment is the one on screen, so hiding an already hidden
		// panel leaves any other panel open.
		if (!show) {
			if (getShownFragment() == fragment)
				hideAllFragments();
			
		} else {
			showSingleFragment(fragment);
			// The fragment is initialised with current data each time it is shown, after the show
			// transaction is committed.
			initFragment(fragment);
			mFragmentCont.setVisibility(View.VISIBLE);	
		}
	}

	private void initFragment(Fragment fragment) {
	    if (fragment instanceof ItemChooserFragment2) {
	        // The centre is half the scene width and height, e.g. an 800 by 480 scene gives 400,
	        // 240.
	        UPoint center = new UPoint(mCurrentScene.mSize.w / 2, mCurrentScene.mSize.h / 2);
	        ((ItemChooserFragment2)fragment).init(center);
	    } else if (fragment instanceof UnitPropertiesFragment2) {
	    	((UnitPropertiesFragment2)fragment).init(mStickmanView, mStickmanView.getActiveUnit());
	    } else if (fragment instanceof PresentUnitsFragment) {
	    	((PresentUnitsFragment)fragment).init(mStickmanView, mCurrentScene);
	    } else if (fragment instanceof SelectFaceFragment) {
	    	((SelectFaceFragment)fragment).init(mCurrentScene, mCurrentScene.currentFrame().getSelected());
	    } 
	}

	public void insertItem() {
	    // Landscape tablets toggle the embedded chooser; other devices open ItemChooser as an
	    // activity and pass the same centre as x and y extras.
	    if (EnvUtils.isTablet() && EnvUtils.isLandscape()) {
	        toggleEmbeddedFragment(getFragment("items"));
            
	    } else {
	        Intent i = new Intent(this, ItemChooser.class);
	        i.putExtra("x", mCurrentScene.mSize.w / 2);
	        i.putExtra("y", mCurrentScene.mSize.h / 2);
	        startActivity(i);
	    }
	}

	/**
	 * Toggle visibility of the given fragment
	 * @return true if fragment is shown now
	 */
	boolean toggleEmbeddedFragment(Fragment fragment) {
		// Shows the fragment unless it is already the shown one: with items open, toggling items
		// closes all panels and returns false.
		boolean show = getShownFragment() != fragment ;
		showEmbeddedFragment(fragment, show);
		return show;
	}

	public void hideAllFragments() {
		// The container is hidden first, so getShownFragment returns null right away even though
		// the hide transaction is committed asynchronously.
		mFragmentCont.setVisibility(View.GONE);
		
		FragmentTransaction tr = getSupportFragmentManager().beginTransaction();
		
		for (String fn : mFragments.keySet()) {
			Fragment f = mFragments.get(fn);
			if (f != null) {
				tr.hide(f);		
			}
		}
		
		tr.commit();
		
		// The props fragment's onClose runs on every hide-all, whether or not it was the panel on
		// screen.
		mPropsFragment.onClose();
		scheduleUpdateControls();
	}

	/**
	 * Returns currently shown fragment which is one of
	 * the registered fragments
	 * @return null if nothing is shown
	 */
	Fragment getShownFragment() {
		// The first registered fragment that is not hidden wins, in the HashMap's iteration order;
		// a GONE container always gives null.
		if (mFragmentCont.getVisibility() != View.GONE) {
			for (String fn : mFragments.keySet()) {
				Fragment fragment = mFragments.get(fn);
				if (fragment != null && !fragment.isHidden()) {
					return fragment;
				}
			}
		}
			
		return null;
	}

	void showSingleFragment(Fragment fragToShow) {
		mFragmentCont.setVisibility(View.VISIBLE);
		
		FragmentTransaction tr = getSupportFragmentManager().beginTransaction();
		
		for (String fn : mFragments.keySet()) {
			Fragment f = mFragments.get(fn);
			// Hiding the others and showing the target happen in one transaction; the target need
			// not be in mFragments.
			if (f != null && f != fragToShow) {
				tr.hide(f);
			}
		}
		tr.show(fragToShow);
		
		tr.commit();
		scheduleUpdateControls();
	}

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        
        getMenuInflater().inflate(R.menu.scene_menu, menu);
        return true;
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
    	// The edit item is both enabled and visible only while the canvas has an active unit.
    	menu.findItem(R.id.edit_item).setEnabled(mStickmanView.hasActiveUnit());
    	menu.findItem(R.id.edit_item).setVisible(mStickmanView.hasActiveUnit());
    	return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case R.id.edit_item:
            mStickmanView.editActiveItem();
            break;
            
        case R.id.edit_scene:
            editScene();
            break;
            
        case R.id.preview:
            animate();
            break;

        case R.id.save:
            save(null);
            break;
        
        case R.id.settings:
            Intent i = new Intent(this, Settings.class);
            startActivity(i);
            break;
            
        case R.id.convert:
            share();
            break;
            
        case R.id.screenshot:
            StickmanViewUtils.screenshot(mStickmanView);
            break;
        }
        // The superclass result is returned even for items handled here.
        return super.onOptionsItemSelected(item);
    }

    private void editScene() {
        // The callback is installed before openContextMenu, which then builds the menu from
        // edit_scene_menu; this depends on the canvas being registered for context menus in
        // onCreate.
        mContextCallback = new IContextMenuCallback() {
            
            @Override
            public void onContextItemSelected(MenuItem mi) {
                switch (mi.getItemId()) {
                case R.id.background:
                    Intent bgIntent = new Intent(MainActivity.this, BgAnimatorActivity2.class);
                    startActivity(bgIntent);                        
                    break;
                    
                case R.id.insert_item:
                    closeContextMenu();
                    insertItem();
                    break;                        
                    
                case R.id.add_audio:
                    // As in the scene QuickAction, audio editing needs at least 2 frames.
                    if (mCurrentScene.getFramesNumber() < 2) {
                        showAnimationWarning();
                    } else {
                        Intent soundIntent = new Intent(MainActivity.this, SoundMakerActivity.class);
                        startActivity(soundIntent);
                    }
                    break;
                    
                case R.id.set_scene_size:
                    closeContextMenu();
                    editSceneSize();
                    break;
                    
                case R.id.set_scene_sp:
                    closeContextMenu();
                    editSceneSpeed();
                    break;

                }
            }
            
            @Override
            public void addMenuItems(ContextMenu menu) {
                getMenuInflater().inflate(R.menu.edit_scene_menu, menu);
            }
        };
        
        openContextMenu(mStickmanView);
    }

    private void animate() {
        if (mCurrentScene.getFramesNumber() < 2) {
            showAnimationWarning();            
        } else {
            startPlay(false);
        }
    }

    void editSceneSpeed() {
        // Menu item ids are indexes into INTERFRAMES_NUMBER: picking item 2 stores
        // INTERFRAMES_NUMBER[2] in mInterframesNum.
        mContextCallback = new IContextMenuCallback() {
            
            @Override
            public void onContextItemSelected(MenuItem mi) {
                mCurrentScene.mInterframesNum = StickmanApp.getSettings().INTERFRAMES_NUMBER[mi.getItemId()];
            }
            
            @Override
            public void addMenuItems(ContextMenu menu) {
                for (int i=0; i<StickmanApp.getSettings().INTERFRAMES_NUMBER.length; i++) {
                    MenuItem item = menu.add(0, i, 0, StickmanApp.getSettings().mSpeedNames[i]);
                    // The item whose value equals the scene's current count is checked, and the
                    // group is exclusive, so it shows as a single-choice list.
                    if (StickmanApp.getSettings().INTERFRAMES_NUMBER[i] == mCurrentScene.mInterframesNum) {
                        item.setChecked(true);
                    }
                }
                menu.setGroupCheckable(0, true, true);
            }
        };
        openContextMenu(mStickmanView);
    }

    void editSceneSize() {
        // Each menu item's id is the SceneSize id, and findById maps the chosen id back to the
        // size stored on the scene.
        final List<SceneSize> sizes = SceneSize.getSizes();
        
        mContextCallback = new IContextMenuCallback() {
            
            @Override
            public void onContextItemSelected(MenuItem mi) {
                mCurrentScene.mSize = SceneSize.findById(mi.getItemId());
                // The canvas recomputes its viewport after the size changes, before the widgets
                // refresh.
                mStickmanView.updateViewportProps();
                updateWidgets();
            }
            
            @Override
            public void addMenuItems(ContextMenu menu) {
                boolean checked = false;
                for (SceneSize size : sizes) {
                    MenuItem item = menu.add(0, size.id, 0, size.mName);
                    // Only the first size matching both width and height is checked, so sizes with
                    // equal dimensions never produce two checks.
                    if (!checked && size.w == mCurrentScene.mSize.w && size.h == mCurrentScene.mSize.h) {
                        item.setChecked(true);
                        checked = true;
                    }
                }
                menu.setGroupCheckable(0, true, true);
                menu.setHeaderTitle(R.string.size_title);
            }
        };
        openContextMenu(mStickmanView);
    }
    
    protected boolean save(String proposedName) {
        String savedName = null;
        // With no proposed name, the scene's last saved name is suggested, or a name generated by
        // the manager for a scene never saved.
        if (proposedName == null) {
            savedName = mCurrentScene.mLastSavedName;
            if (savedName == null) {
                savedName = mSceneManager.generateSaveName();
            }
        } else {
            if (!FileUtils.isGoodFileName(proposedName)) {
                savedName = mSceneManager.generateSaveName();
            }
        }
        
        // The dialog pre-fills savedName, and perform runs only once a name is confirmed; save
        // itself returns true at once, before any file is written.
        CommonDialog.askForInput(savedName, new CommonDialog.PromptDialogCallback() {
            
            @Override
            public void perform(String fname) {
                // On any exception a toast is shown and perform returns, so mLastSavedName, the
                // preference and the broadcast change only after doSave succeeds.
                try {
                    mSceneManager.doSave(fname, mStickmanView);
                    
                    mCurrentScene.mLastSavedName = fname;
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(MainActivity.this, "Cannot save a file", Toast.LENGTH_SHORT).show();
                    return;
                }
                
                Toast.makeText(MainActivity.this,  getString(R.string.scene_was_saved_as) + "  " + fname, Toast.LENGTH_SHORT).show();
                
                // The confirmed name is stored under "lastSaved" in default preferences, and
                // ACTION_SAVED is broadcast locally for receivers in this process.
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                SharedPreferences.Editor edit = prefs.edit();
                edit.putString("lastSaved", fname);
                edit.commit();
                
                Intent intent = new Intent(SavedChooserFragment.ACTION_SAVED);
                LocalBroadcastManager.getInstance(getApplication()).sendBroadcast(intent);
                
                // The rating prompt is offered only after a successful save.
                AppRater.offer(MainActivity.this);
            }
            
            @Override
            public boolean hasWarning(String s) {
                // A warning is shown when a save archive with that name already exists; doSave
                // writes spaces as underscores, so the same name is looked up here.
                return FileUtils.exists(StickmanApp.getSaveArchiveName(s.replace(' ', '_')));
            }
        }, this, getString(R.string.savingfile), true);
        
        return true;
    }

    void showAnimationWarning() {
        Toast.makeText(MainActivity.this, R.string.animation_first, Toast.LENGTH_SHORT).show();
    }

    private void startPlay(boolean autoExit) {
        // Starting playback records "onboarded" as true; apply writes it asynchronously.
        SharedPreferences last = PreferenceManager.getDefaultSharedPreferences(StickmanApp.sInstance);
        last.edit().putBoolean("onboarded", true).apply();
        
        Intent i = new Intent(this, FullPreview.class);
        i.putExtra(FullPreview.EXTRA_AUTOEXIT, autoExit);
        startActivity(i);
    }

    public void setFace() {
        // already opened?
        if (mStickmanView.hasActiveUnit()) {
            if (getSupportFragmentManager().findFragmentByTag("faces") == null) {
                mFacesFragment.show(getSupportFragmentManager(), "faces");
                mFacesFragment.init(mCurrentScene, mStickmanView.getActiveUnit());    
            }
        }
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is handled in order: the shown items or props panel may consume it, any other shown
        // panel closes, and a scene with more than 3 frames, such as 4, asks before closing. If no
        // confirmation dialog is shown, the default back handling runs.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if ((mItemsFragment == getShownFragment() && mItemsFragment.onKeyDown(keyCode, event)) || 
                    (mPropsFragment == getShownFragment() && mPropsFragment.onBackPressed())) {
                // nothing
            } else if (getShownFragment() != null) {
                hideAllFragments();
            } else if (mCurrentScene.getFramesNumber() > 3) {
                boolean asked = CommonDialog.askClosingConfirmation(this, "askCloseMain");
                if (!asked) {
                    return super.onKeyDown(keyCode, event);
                }
            } else {
            	return super.onKeyDown(keyCode, event);
            }
            return true;
        }
        
        // The MENU key opens the more menu and still falls through to the superclass.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
        	showMoreMenu();
        }
        
        return super.onKeyDown(keyCode, event);
    }
    
	@Override
    protected void onSaveInstanceState(Bundle outState) {
    }

    @Override
    protected void onDestroy() {
        // sometimes activity can be destroyed by system
        if (!isFinishing()) {
            // don't restore it from intent on recreation
            getIntent().removeExtra(EXTRA_LOAD_NEW);
            getIntent().removeExtra("load");
            getIntent().removeExtra(EXTRA_LOAD_SAVED);
            getIntent().removeExtra(EXTRA_LOAD_PATH);
            getIntent().removeExtra(EXTRA_LAUNCH_DEMO);
        }
        
        super.onDestroy();
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
            Intent data) {
        if (resultCode == RESULT_OK) {
            // REQUEST_EDIT_ITEM is the request code used by editCustomItem; the result carries the
            // unit name under "load". Results other than RESULT_OK are ignored.
            if (requestCode == StickmanView.REQUEST_EDIT_ITEM) {
                // texture changed
                String name = data.getStringExtra("load");
                // Assets of the unit named in the result are reloaded, then the canvas redraws
                // with the new textures.
                mCurrentScene.reloadAssetsForUnit(name);
                mStickmanView.invalidate();
            } else {
                super.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    public void editCustomItem(Unit unit) {
        // Opens the skeleton editor in bitmaps-only mode on the manifest path of the unit's item;
        // the result comes back through onActivityResult under REQUEST_EDIT_ITEM.
        Intent i = new Intent(this, SkeletonActivity.class);
        i.setAction(SkeletonActivity.ACTION_LOAD);
        i.putExtra(SkeletonActivity.EXTRA_EDIT_BITMAPS_ONLY, true);
        i.putExtra(SkeletonActivity.EXTRA_LOAD_PATH, Manifest.getInstance().findByFullName(unit.getName()).getFullPath());
        startActivityForResult(i, StickmanView.REQUEST_EDIT_ITEM);
    }
    
    public void share() {
        // With exactly 1 frame nothing happens; otherwise the manager's converting intent starts a
        // service and the video hint is shown.
        if (mCurrentScene.getFramesNumber() != 1) {
            Analytics.event("share", "video_convert_from_main", "share");
            Intent i = mSceneManager.getConvertingIntent();
            startService(i);
            ShareFragment.showVideoHint(this, null);    
        }
    }
    
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Full-screen mode is reapplied on every focus change while the setting is on.
        if (StickmanApp.getSettings().mFullScreen) {
            UIUtils.makeFullScreen(hasFocus, this);
        }
    }
    
    /**
     * Runs once per scheduleUpdateControls call; on non-tablet portrait screens it fits
     * mFragmentCont between the top controls and the seek bar, and other screens keep the layout's
     * own parameters.
     */
    private class GlobalLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

        @Override
        public void onGlobalLayout() {
            View root = findViewById(android.R.id.content);
            
            // Removing itself first means later layouts do not re-apply the margins until the
            // listener is scheduled again.
            root.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            
            if (!EnvUtils.isTablet() && !EnvUtils.isLandscape()) {
                RelativeLayout.LayoutParams pars = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                
                // The margins use measured heights plus 10: controls 96 high and a seek bar 60
                // high give a top margin of 106 and a bottom margin of 70.
                pars.setMargins(0, mControls.getHeight() + 10, 0, mSeekBar.getHeight() + 10);            
                pars.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                
                mFragmentCont.setLayoutParams(pars);
            }
        }
        
    }

}
