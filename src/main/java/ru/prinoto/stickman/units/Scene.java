/*
 * Holds an animation as an ordered list of frames with a pointer to the current frame, along with
 * the unit assets, background, audio, faces and interframe count that all frames share. Navigation
 * looks up the current frame by its list position, so the current frame must be an element of
 * mFrames. New frames are either clones of the last frame or a single interpolated frame between
 * two neighbours. generateMovie builds a separate Scene by interpolating every neighbouring pair.
 * Before interpolating, edges are sorted by proximity, and afterwards they are sorted back by
 * layer. load parses the model, links units, selects the first frame, loads assets and then
 * refreshes bounding boxes. Static helpers split unit names of the form scene:item.
 */
package ru.prinoto.stickman.units;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;

import com.google.inject.Inject;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import roboguice.util.Ln;

import ru.prinoto.stickman.SceneManager;
import ru.prinoto.stickman.StickmanApp;
import ru.prinoto.stickman.audio.AudioData;
import ru.prinoto.stickman.interpolator.ConstantLengthInterpolator;
import ru.prinoto.stickman.utils.BitmapUtils;

public class Scene implements Cloneable{

	/**
	 * Sent once per frame pair during generateMovie, with arg1 set to the pair index and arg2 to
	 * the pair count.
	 */
	public static final int SIGNAL_FRAME_COMPLETED = 101;
	
	private StickmanApp mApp = StickmanApp.sInstance;
	private Frame mCurrentFrame;
	private UndoManager mUndoManager = new UndoManager(this);
	
	public List<Frame> mFrames = new ArrayList<Frame>();
	public SceneSize mSize;
	public AudioData mAudioData;
	public BackgroundData mBackground;
	private boolean mIsMovie = false;
	public String mLastSavedName;
	public int mInterframesNum; 
	private String mUnlockedUnitName;
	/**
	 * Set only on scenes built by generateMovie, pointing back at the scene they were generated
	 * from.
	 */
	public Scene mSource;
	public Set<Face> mFaces;
	public SceneMetadata mMetadata;
	private SoundsBundle mSounds = new SoundsBundle();
	
	// assets
	public UnitAssets mUnitsAssets;
	
	// state
	@Inject
	public SceneManager mSceneManager;
	
	public Scene(){
		mSize = SceneSize.getDefault();
		mAudioData = new AudioData();
		// The default interframe count is the second entry of the settings array.
		mInterframesNum = StickmanApp.getSettings().INTERFRAMES_NUMBER[1];
		mBackground = new BackgroundData(this, "#ffffff");
		mUnlockedUnitName = "";
		mFaces = new HashSet<Face>();
		mUnitsAssets = new UnitAssets(getContext());
		mMetadata = new SceneMetadata();
	}
	

	public Frame currentFrame() {
		return mCurrentFrame;
	}

	public void setCurrentFrame(Frame currentFrame) {
		mCurrentFrame = currentFrame;
	}
	
	public List<Frame> getFrames(){
		return mFrames;
	}
	
	public UndoManager getUndoManager(){
		return mUndoManager;
	}
	
	public boolean isMovie(){
		return mIsMovie;
	}
	
	/**
	 * The scene (pack) the figures come from, the scene part of their names; with figures from
	 * several packs, one of them; "" when no figure has one.
	 */
	public String getName(){
		for (String pack : getInvolvedPacks()) {
			if (!pack.isEmpty()) {
				return pack;
			}
		}
		return "";
	}
	
	public SoundsBundle getSounds(){
		return mSounds;
	}
	
	public BackgroundData getBg(){
		return mBackground;
	}
	
	public void setBackground(BackgroundData data){
		mBackground = data;
	}
	
	public void resetBackgroundMoves(){
		for (Frame fr : mFrames){
			fr.mBgMove.reset();
		}
	}
	
	/**
	 * When no asset matches the key, the lookup is retried without the flip. This clears the flag
	 * on the caller's key object itself.
	 */
	public UnitAssets.EdgeAsset getDrawable(UnitAssets.EdgeKey keyEdge) {
		UnitAssets.EdgeAsset asset = mUnitsAssets.getDrawable(keyEdge);
		if (asset == null){
			keyEdge.flipped = false;
			asset = mUnitsAssets.getDrawable(keyEdge);
		}
		
		return asset;
	}
	
	public int getEdgeWeight(String unitName, int from, int to, boolean flipSaved){
		return mUnitsAssets.getEdgeWeight(unitName, from, to, flipSaved);
	}
	
	public void finishMove(UPoint captured) {
		// A null capture, or a point that belongs to no unit, is ignored.
		if (captured == null) return;
		if (captured.getHostUnit() != null){
			Unit capturedUnit = captured.getHostUnit();
			capturedUnit.onFinishMove();
		}
	}
	
	/**
	 * Adds frame after current
	 */
	public boolean addFrame(){
		boolean added = false;
		
		// Returns false and changes nothing once the frame limit is reached.
		if (getFramesNumber() < StickmanApp.getSettings().mMaxFrames){
			int ind = mFrames.indexOf(currentFrame());
			//adding an empty frame if no animation is loaded
			if (mFrames.isEmpty()) {
				// The first frame is added without setting the current frame. showNext then finds
				// index -1, which is less than size-1 = 0, so the new frame becomes current.
				mFrames.add(new Frame(this, 0));
			} else
			// case 1 - end, make a copy of current frame
			if (isEnd()) {
				try {
					// At the end of the list, the copy gets an id one above the highest existing
					// id and is inserted right after the current frame.
					Frame clone = (Frame) currentFrame().clone();
					clone.setId(generateFrameId());
					mFrames.add(ind+1, clone);
				} catch (CloneNotSupportedException e) {
					throw new RuntimeException(e);
				}
			// case 2 - in the middle, make an interpolation
			} else {
				Frame next = mFrames.get(getCurrentIndex() + 1);
				 
				// Interpolation runs with edges in proximity order, and layer order is restored
				// straight after. The 1 asks for a single intermediate frame between the current
				// frame and the next.
				sortEdgesByProximity();
				List<Frame> interm = new ConstantLengthInterpolator().interpolate(currentFrame(), next, 1);
				sortEdgesByLayer();
				
				Frame newFrame = interm.get(0);
				newFrame.setId(generateFrameId());
				currentFrame().copyState(newFrame);
				newFrame.updateUnits();
				mFrames.add(ind+1, newFrame);
			}
			
			// Every branch inserts at ind+1, so this moves the current pointer onto the new frame.
			showNext();
			added = true;
		}
		
		return added;	
	}
	
	/**
	 * Insert frame at position determined by "where"
	 * @param frame
	 * @param where
	 */
	public void insertFrame(Frame frame, int where){
		// Silently does nothing at the frame limit. where must lie between 0 and the frame count,
		// or the list throws.
		if (getFramesNumber() < StickmanApp.getSettings().mMaxFrames){
			mFrames.add(where, frame);
		}
	}
	
	/**
	 * Removes current frame
	 */
	public boolean removeCurrentFrame(){
		boolean success = false;
		
		// The only remaining frame is never removed.
		if (getFramesNumber() == 1) {
			success = false;
		} else {
			int ind = mFrames.indexOf(currentFrame());

			// The current pointer moves to a neighbour before removal, so it never refers to a
			// deleted frame. ind was captured first, so the undo entry gets the original position.
			if (ind == 0){
				showNext();
			} else {
				showPrevious(); 
			}
			getUndoManager().addUndoDeleteFrame(mFrames.get(ind), ind);
			mFrames.remove(ind);
			success = true;
		}
		
		return success;
	}
	
	/**
	 * Shows next frame
	 */
	public boolean showNext(){
		int index = mFrames.indexOf(currentFrame());
		boolean success = false;
	    
		// If the current frame is not in the list, index is -1 and the pointer moves to the first
		// frame.
		if (index < mFrames.size() - 1) {
			setCurrentFrame(mFrames.get(index+1));
			success = true;
		}
		
		return success;
	}
	
	/**
	 * Shows previous frame
	 */
	public boolean showPrevious(){
		int index = mFrames.indexOf(currentFrame());
		boolean success = false;
		
		if (index > 0) {
			setCurrentFrame(mFrames.get(index-1));
			success = true;
		}
		
		return success;
	}	
	
	public void ffToStart(){
		// Both jumps throw when the list is empty.
		setCurrentFrame(mFrames.get(0));
	}
	
	public void ffToEnd(){
		setCurrentFrame(mFrames.get(mFrames.size() - 1));
	}
	
	public boolean isStart(){
		return mFrames.indexOf(currentFrame()) == 0;
	}
	
	public boolean isEnd(){
		return mFrames.indexOf(currentFrame()) == mFrames.size() - 1;
	}
	
	public Frame getPreviousFrame(){
		int index = mFrames.indexOf(currentFrame());
		
		// Returns null at the first frame, or when the current frame is not in the list.
		if (index > 0){
			return mFrames.get(index-1);
		} else {
			return null;
		}
	}
	
	public int getFramesNumber(){
		return mFrames.size();
	}
	
	public int getCurrentIndex(){
		return mFrames.indexOf(currentFrame());
	}
	
	public int getIndexOf(Frame frame){
		return mFrames.indexOf(frame);
	}
	
	public Frame getFrameByIndex(int index){
		return mFrames.get(index);
	}
	
	public void setFrame(int index){
		// Out-of-range indexes are ignored, not thrown.
		if (index < 0 || index >= mFrames.size()) return;
		
		setCurrentFrame(mFrames.get(index));
	}
	
	/**
	 * Generation of movie
	 */
	public Scene generateMovie(Handler callback){
		
		// A single frame cannot form a pair, so no movie is built. The new scene shares the asset,
		// background, size and audio objects by reference.
		if (mFrames.size() == 1) return null;
		
		Scene genScene = new Scene();
		
		genScene.mUnitsAssets = mUnitsAssets;
		genScene.mBackground = mBackground;
		genScene.mSize = mSize;
		genScene.mInterframesNum = mInterframesNum;
		genScene.mAudioData = mAudioData;
		
		genScene.mSource = this;
		
		sortEdgesByProximity();
		
		// For example, three frames give two pairs. Progress messages carry arg1 = 0 and then 1,
		// each with arg2 = 2, and each pair's interpolated frames are appended in order.
		for (int i = 0; i < mFrames.size() - 1; i++){
			
			if (callback != null) {
				Message msg = callback.obtainMessage(SIGNAL_FRAME_COMPLETED);
				msg.arg1 = i;
				msg.arg2 = mFrames.size() - 1;
				msg.sendToTarget();
			}
			
			Frame f1 = mFrames.get(i);
			Frame f2 = mFrames.get(i+1);
			List<Frame> frames = 
					new ConstantLengthInterpolator().interpolate(f1, f2, mInterframesNum);
			
			// An interrupted thread or a failed interpolation abandons the whole movie and returns
			// null, after this scene's layer order is restored.
			if (Thread.interrupted() || frames == null) {
				Ln.i("Interruped!");
				sortEdgesByLayer();
				return null;
			}
			
			genScene.mFrames.addAll(frames);
		}		
		
		sortEdgesByLayer();
		
		genScene.setCurrentFrame(genScene.mFrames.get(0));
		genScene.mIsMovie = true;
		genScene.sortEdgesByLayer();
		
		for (Frame frame: genScene.getFrames()){
			// Only frames reporting transparency get their bounding boxes refreshed.
			if (frame.hasTransparency()) frame.updateBoundingBoxes();
		}
		
		return genScene;
	}

	private void sortEdgesByProximity(){
		for (Frame f : getFrames()){
			for (Unit u : f.getUnits()){
				u.sortByProximity();
			}
		}
	}
	
	public void sortEdgesByLayer(){
		for (Frame f : getFrames()){
			for (Unit u : f.getUnits()){
				u.sortByLayer();
			}
		}
	}
	
	/**
	 * Returns the highest id plus one, or 1 when the list is empty. For ids 3 and 7 it returns 8.
	 */
	private int generateFrameId() {
		int id = 0;
		for (Frame f : mFrames){
			if (f.getId() > id){
				id = f.getId();
			}
		}
		return id+1;
	}


	public Context getContext() {
		return mApp;
	}
	
	public void writeUndo() {
		getUndoManager().addUndoFrame(currentFrame());
	}

	/**
	 * Add unit on specified frame
	 * @param item item to be loaded
	 * @param where place it is instantiated on
	 * @param frame target frame
	 * @return created unit
	 */
	public Unit addUnitOnFrame(Manifest.Item item, UPoint where, Frame frame){
		try {			
			Unit unit;	
			// CUSTOM and EXTERNAL items are built in code. Any other type is parsed from assets,
			// and the common-assets flag is set only for COMMON.
			if (item.mType == Manifest.Item.TYPE.CUSTOM || item.mType == Manifest.Item.TYPE.EXTERNAL) {
				unit = loadCustomUnit(item, frame);
			} else {
				unit = loadNativeUnit(item, frame, item.mType == Manifest.Item.TYPE.COMMON);
			}
			
			frame.addUnit(unit, where);
			
			// Arranging one above the current top and then sorting the frame's units places the
			// new unit last in the frame's ordering. Any failure is rethrown unchecked.
			unit.setArrange(frame.getTopArrange() + 1);
			unit.scaleBy(item.mScale, true);

			unit.updateBoundingBox();
			Collections.sort(frame.getUnits());
			return unit;
		} catch (Exception e){
			e.printStackTrace();
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Add unit to all frames
	 * @param item
	 * @param where
	 */
	public Unit addUnitOnAll(Manifest.Item item, UPoint where){
		Unit added = null;
		// Adds a separate unit instance to each frame. The return value is the instance on the
		// frame reporting isCurrent, or null if none does.
		for (Frame frame: getFrames()){
			Unit u = addUnitOnFrame(item, where, frame);
			if (frame.isCurrent()){
				added = u;
			}
		}
		
		return added;
	}
	
	public Unit loadNativeUnit(Manifest.Item item, Frame hostFrame, boolean external) throws Exception {
		String fullPath = item.getFullPath() + "/model.xml";
		AssetManager man = getContext().getAssets();
		InputStream is = man.open(fullPath);
		Unit unit = SceneHelper.parseItemModel(is, hostFrame);
		int unitNumber = hostFrame.getNumberForInsertingItem(item);
		// The first instance keeps the bare name, and later ones get "#n". Assets load only for a
		// name without "#" that is not loaded yet, so a second copy named "x#1" reuses the first
		// copy's assets.
		String unitName = unit.getName() + (unitNumber == 0 ? "" : "#" + unitNumber);
		unit.setName(unitName);
		boolean alreadyOnFrame = unitName.contains("#");
		if (!alreadyOnFrame && !mUnitsAssets.isItemAssetsLoaded(unitName)){
			if (external){
				mUnitsAssets.loadCommonItemAssets(unitName);
			} else {
				mUnitsAssets.loadOwnItemAssets(unitName);
			}
		}
		
		unit.updateInternalState();
		return unit;
	}
	
	public Unit loadCustomUnit(Manifest.Item item, Frame hostFrame) throws Exception {
		// The instance number is taken before the unit is created, matching loadNativeUnit's
		// naming.
		int unitNumber = hostFrame.getNumberForInsertingItem(item);
		Unit unit = SceneHelper.instantiateCustomItem(hostFrame, item);
		unit.setName(item.mFullName + (unitNumber == 0 ? "" : "#" + unitNumber));
		unit.updateInternalState();
		
		return unit;
	}
	
	/**
	 * Serializes current scene and writes it to @file
	 * @param file
	 */
	public void writeSceneToXml(File file) throws Exception {
		// FileWriter replaces any previous contents of the file.
		if (!file.exists()){
			file.createNewFile();
		}

		StringWriter writer = SceneHelper.serialize(this);

		FileWriter fwr = new FileWriter(file);
		fwr.write(writer.toString());
		fwr.close();
	}
	
	/**
	 * Serializes current scene and writes it to @os
	 * @param os
	 */
	public void writeSceneToXml(OutputStream os) throws Exception {
		StringWriter writer = SceneHelper.serialize(this);

		// The stream is flushed but left open, so closing it is up to the caller.
		OutputStreamWriter oswriter = new OutputStreamWriter(os);
		oswriter.write(writer.toString());
		oswriter.flush();
	}
	
	public void load(InputStream is) throws Exception {
		// The model is parsed first because it yields the set of item names whose assets
		// loadResources then loads. Bounding boxes are updated last.
		Set<String> itemsToLoad = loadModel(is);
		loadResources(itemsToLoad);

		for (Frame f: mFrames){
			f.updateBoundingBoxes();
		}
	}
	
	private Set<String> loadModel(InputStream is) throws Exception {
		Set<String> itemsToLoad = SceneHelper.parseSceneModel(this, is);
		instantiateLinks();
		// Throws if the parsed model contains no frames.
		setCurrentFrame(mFrames.get(0));
		
		return itemsToLoad;
	}
	
	// no sharing units between frames, instantiate them
	private void instantiateLinks(){
		for (Frame frame: mFrames){
			for (Unit unit: frame.getUnits()){
				unit.updateInternalState();
			}
			frame.instantiateAttachments();
		}
	}
	
	private void loadResources(Set<String> unitResToLoad) throws IOException, Exception{
		mUnitsAssets = UnitAssets.loadAssets(this, unitResToLoad);
	}

	/**
	 * Returns name inside scene (without path)
	 * @param unitname
	 */
	public static String extractOwnName(String unitname){
		if (unitname.contains(":")){
			// For "pack:item" this returns "item". Only the second colon-separated part is kept,
			// so "a:b:c" gives "b".
			return unitname.split(":")[1];
		} else {
			return unitname;
		}
	}
	
	public static String extractSceneName(String unitname){
		// A null name gives the text "<null>", and a name without a colon gives "".
		if (unitname == null) return "<null>";
		
		if (unitname.contains(":")){
			return unitname.split(":")[0];
		} else {
			return "";
		}
	}
	
	public static boolean isItemCommon(String name){
		return !name.contains(":");
	}
	
	public static boolean isItemCustom(String name){
		return name.startsWith("@:");
	}
	
	// specified in the following format: <SCENE_NAME>:<ITEM_NAME>
	public static boolean isItemFromExternalPack(String name){
		// Requires a dot somewhere before a colon. "my.pack:item" matches, while "pack:item" and
		// "my.pack" do not.
		return name.matches(".+\\..+:.+");
	}
	
	public static boolean isSceneExternal(String sceneName){
		return sceneName.contains(".");
	}

	public void resetAssetsForUnit(String unitname){
		// Only the unit on the current frame is affected.
		currentFrame().findUnitByExactName(unitname).mFaceId = -1;
	}
	
	public void reloadAssetsForUnit(String unitname){
		// A load failure is printed and swallowed, leaving the previous assets in place.
		try {
			mUnitsAssets.loadCustomItemAssets(unitname);
		} catch (Exception e) {
			e.printStackTrace();
		}
	} 
	
	public Face findFaceById(int id){
		Face found = null;
		for (Face face: mFaces){
			if (face.mId == id){
				found = face;
				break;
			}
		}
		
		return found;
	}
	
	public Face addFace(Bitmap bm){
		// Pixel-identical bitmaps count as one face. A duplicate takes the existing id and is
		// returned without being stored or added to the assets.
		Face face = Face.makeFace(bm, this);

		boolean existed = false;
		for (Face eface : mFaces){
			if (BitmapUtils.same(eface.mBitmap, face.mBitmap)){
				face.mId = eface.mId;
				existed = true;
				break;
			}
		}
		
		if (!existed){
			mFaces.add(face);
			mUnitsAssets.addAssetWithFace(face);
		}
		return face;
	}
	
	public boolean isItemUsed(String fullname){
		boolean found = false;
		for (Frame f: mFrames){
			if (f.findInstancesOfUnitByName(fullname).size() != 0){
				found = true;
				break;
			}
		}
		return found;
	}
	
	public Set<String> getInvolvedPacks() {
		Set<String> packs = new HashSet<String>();
		for (Frame fr: getFrames()){
			for (Unit unit: fr.getUnits()){
				// Common units without a colon add "", and units without a name add "<null>".
				packs.add(extractSceneName(unit.getName()));
			}
		}
		
		return packs;
	}
	
    public static long playtimeInMs(Scene scene){
    	// Each frame gap counts as one 16 ms step in a movie, or interframes+1 steps otherwise.
    	// For example, 5 frames with 3 interframes give 4 × 4 = 16 steps, which is 256 ms.
    	int stepsPerGap = scene.isMovie() ? 1 : (scene.mInterframesNum+1); 
    	int spans = (scene.getFramesNumber() - 1) * stepsPerGap;
    	float span_time = 16;
    	return  (long)(spans * span_time);
    }
	
    public void setUnlockedUnitName(String name){
    	// A null name is stored as an empty string, so the getter never returns null.
    	mUnlockedUnitName = name == null ? "" : name; 
    }
    
    public String getUnlockedUnitName(){
    	return mUnlockedUnitName;
    }
  
}
