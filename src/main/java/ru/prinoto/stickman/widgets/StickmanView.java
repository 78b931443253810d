/*
 * Draws the current frame of a Scene and lets the user edit it by touch: onTouchEvent sends double
 * taps to the edit menu, two-pointer gestures to processMultitouch and the pinch detector, and
 * single-pointer gestures to touch-down, drag and release handling. The fields mActiveUnit,
 * mCaptured, mSelectedPoint and the pan anchor mLastX/mLastY are shared by every step of a
 * gesture: down fills them, move reads them, up consumes and clears them. selectUnit strips
 * handlers from every unit of the current frame and rebuilds them on the chosen unit's root
 * master, so at most one set is drawn by drawFrame. Apart from onDraw, the methods dereference
 * mScene without a check, so setScene must come before touches or selection calls.
 */
package ru.prinoto.stickman.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Cap;
import android.graphics.Paint.Style;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Path;
import android.graphics.Path.Direction;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.FloatMath;
import android.view.ContextMenu;
import android.view.GestureDetector;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import com.lansatro.commons.utils.ScrProps;

import ru.prinoto.stickman.IContextMenuCallback;
import ru.prinoto.stickman.MainActivity;
import ru.prinoto.stickman.R;
import ru.prinoto.stickman.StickmanApp;
import ru.prinoto.stickman.editor2.widget2.NavigableView;
import ru.prinoto.stickman.units.AbstractHandler;
import ru.prinoto.stickman.units.BackgroundData;
import ru.prinoto.stickman.units.Frame;
import ru.prinoto.stickman.units.Manifest;
import ru.prinoto.stickman.units.RotateHandler;
import ru.prinoto.stickman.units.Scene;
import ru.prinoto.stickman.units.SceneSize;
import ru.prinoto.stickman.units.UPoint;
import ru.prinoto.stickman.units.Unit;
import ru.prinoto.stickman.utils.Constants;
import ru.prinoto.stickman.utils.MathUtils;
import ru.prinoto.stickman.utils.MatrixUtils;

/**
 * Drawing happens through the NavigableView matrix mMatrix, and touches are mapped back into scene
 * coordinates before they are compared with points, handlers or CAPTURE_RAD.
 */
public class StickmanView extends NavigableView {
	
	/** Request code for editing an item **/
	public static final int REQUEST_EDIT_ITEM = 42;	

	/**
	 * Maximum distance, in scene coordinates after inverseTransform, between a touch-down and the
	 * nearest point for that point to be captured for dragging.
	 */
	public static final int CAPTURE_RAD = 50;

	// draw colors
	private static final int GRID_LIGHT_COLOR = Color.parseColor("#f0f0f0");
	private static final int GRID_DARK_COLOR = Color.parseColor("#dce5f1");
	private static final int PANE_COLOR = Color.parseColor("#eeeeee");
	private static final int BOUND_FRAME_COLOR = Color.parseColor("#919191");
	
	/**
	 * May hold a handler rather than a real unit; getActiveUnit resolves it to the unit the caller
	 * should act on.
	 */
	private Unit mActiveUnit;
	
	/**
	 * Both detectors are created in init only when the view is not a preview; in preview mode
	 * onTouchEvent returns before either is used.
	 */
	private GestureDetector mGestureDetector;
	private ExtScaleGestureDetector mScaleGestureDetector;
	/** Pointer with offset that points actual point **/
	private PointF mPointer = new PointF(50, 50);
	
	/** Point to touch down **/
	private float mLastX = -1.f;
	/**
	 * A value of -1 on both axes means there is no pan anchor; a single-finger move shifts the
	 * viewport only when an anchor exists and nothing is captured.
	 */
	private float mLastY = -1.f;
		
	/** For multitouch **/
	private UPoint mTouchPoint1 = new UPoint(0, 0);
	/**
	 * The two finger positions after mapping through mInvertMatrix, reused on every multitouch
	 * event to avoid allocation.
	 */
	private UPoint mTouchPoint2 = new UPoint(0, 0);
	/**
	 * True between a second finger going down and going up; it hides the touch marker in onDraw.
	 */
	private boolean mMultitouchAction = false;
		
	protected Scene mScene;
	
    private PaintFlagsDrawFilter mPaintFilter;
	/**
	 * Point dragged by the current gesture; set before selectUnit so attach points can be exposed.
	 * While it is non-null, moves drag the point instead of panning, and drawFrame hides the
	 * handlers.
	 */
	private UPoint mCaptured;
	/**
	 * Offset from the touch to the captured point, keeping the point from jumping to the finger: a
	 * touch at (110,205) on a point at (100,200) gives (10,5), so a move to (130,205) puts the
	 * point at (120,200).
	 */
	private float[] mTouchOffset = new float[]{0.f, 0.f};

	private Paint mPaint = new Paint();
	private Paint mColorPaint = new Paint(); // for background
	private RectF mPoolRectf = new RectF();
	private Path mViewportPath = new Path();

	public UPoint mSelectedPoint;
	
	private boolean mIsPreview = false;
	public boolean mIsItemPreview = false;
	/**
	 * Set when a pinch ends, so the single-finger moves that follow lifting one finger are ignored
	 * until ACTION_UP clears it.
	 */
	private boolean mStopMoving;
	
	public boolean mDrawBound = true;
	public boolean mDrawBoundFrame = true;
	private boolean mShowMarker = false;
	public boolean mDrawBackground = true;
	/**
	 * When true, onDraw clips drawing to the scene rectangle instead of filling the screen with
	 * the pane color.
	 */
	public boolean mClipMovieArea = false;
	
	/**
	 * Callbacks for the host; onSelected always receives the resolved unit from getActiveUnit, or
	 * null when the selection is cleared.
	 */
	public static interface OnItemsChangedListener {
		/** Unit is supposed to be gone (true) or returned back (false) **/
		void onUnitPresenceChanged(Unit u, boolean gone);
		/** Item was selected **/
		void onSelected(Unit unitToSel);
	}
	
	/**
	 * Only one listener is kept; a later setOnSelectedListener call replaces the earlier one.
	 */
	private OnItemsChangedListener mOnItemChangedListener;

	public StickmanView(Context ctx, AttributeSet attrs) {
        super(ctx, attrs);
        init();
    }

	
	public StickmanView(Context ctx) {
		super(ctx);
		init();
	}
	
	public StickmanView(Context ctx, boolean isPreview) {
		super(ctx);
		mIsPreview = isPreview;
		init();
	}
	
	public void setOnSelectedListener(OnItemsChangedListener listener) {
		mOnItemChangedListener = listener;
	}
	
	/**
	 * Forwards a unit's appearance or removal to the listener; nothing happens when none is set.
	 */
	public void onItemPresenceChanged(Unit u, boolean gone) {
		if (mOnItemChangedListener != null) {
			mOnItemChangedListener.onUnitPresenceChanged(u, gone);
		}
	}
	
	/**
	 * Paint and detector setup is skipped in the layout editor, where isInEditMode is true.
	 */
	protected void init() {
		super.init();
		if (isInEditMode()) {
			return;
		}

		mPaintFilter = new PaintFlagsDrawFilter(0, Paint. FILTER_BITMAP_FLAG);
		mPaint.setAntiAlias(true);

		if (!mIsPreview) {
			mGestureDetector = new GestureDetector(new SceneGestureListener());		
			mScaleGestureDetector = new ExtScaleGestureDetector(
					getContext(), new SceneScaleGestureListener());
		}
		
		mColorPaint.setColor(PANE_COLOR);
		
		// Stores the current scale multiplier in a static field shared by all handlers; ACTION_UP
		// refreshes it after pans and zooms.
		AbstractHandler.sSceneMatrixMult = MatrixUtils.getMatrixMultiplier(mMatrix);
    }
	
	public void setDrawBound(boolean draw) {
		mDrawBound = draw;
	}
	
	/**
	 * Changing the flag used by drawing functions
	 */
	public void setPreviewMode(boolean p) {
		// resetViewport is called right away, so a change of mode takes effect on the viewport at
		// once.
		mIsPreview = p;
		resetViewport();
	}

	/**
	 * mScene is replaced before updateViewportProps, which reads its size to recompute the offsets
	 * and viewport.
	 */
	public void setScene(Scene scene) {
		mScene = scene;
		updateViewportProps();
	}
	
	public Scene getScene() {
		return mScene;
	}
	
	/**Recalculate the dimensions of viewport (important for previews)*/
	public void updateViewportProps() {
		// calculate paddings by scene size
		mConstantXOffset = (int)((ScrProps.screenWidth - (mScene.mSize.w*mDefaultMultiplier))/2);
		// Each offset is half the unused screen space on its axis, centering the scene: a
		// 1080-pixel-wide screen, a scene 800 wide and a multiplier of 1 give (1080-800)/2 = 140.
		// A scene larger than the screen yields a negative offset.
		mConstantYOffset = (int)((ScrProps.screenHeight - (mScene.mSize.h*mDefaultMultiplier))/2);
		
		mViewport = new float[] {mScene.mSize.w, mScene.mSize.h};
		resetViewport();
	}
	
	protected SceneSize getSceneSize() {
		return mScene.mSize;
	}
	
	/**
	 * Adjusting scale to fit scene into current canvas. Maximum scaling is allowed
	 */
	public void fitSceneIntoScreen() {
		// if the scene is bigger then the canvas
		if (mConstantXOffset < 0 || mConstantYOffset < 0) {
			// Scales by the larger of the two ratios so that both axes fit. A 1600x900 scene on a
			// 1080x1920 screen gives ratios 1.48 and 0.47, so setScale(1/1.48) is about 0.675.
			float xScale = (float)mScene.mSize.w/ScrProps.screenWidth;
			float yScale = (float)mScene.mSize.h/ScrProps.screenHeight;
			float maxScale = Math.max(xScale, yScale);
			setScale(1/maxScale);
		}		
	}
		
	/**
	 * Returns the owner of an active handler, the slave of the selected point,
	 * or the active unit itself
	 */
	public Unit getActiveUnit() {
		// The handler check comes first, so a dragged handler resolves to its owner even when the
		// selected point has a slave.
		if (mActiveUnit == null) {
			return null;
		} else if (mActiveUnit instanceof AbstractHandler) {
			return ((AbstractHandler)mActiveUnit).getOwner();
		} else if (mSelectedPoint != null && mSelectedPoint.hasSlave()) {
			return mSelectedPoint.getSlave();
		} else {
			return mActiveUnit;
		}
	}
	
	/**
	 * draw the current frame and the touch marker
	 */
	@Override
	public void onDraw(Canvas canvas) {
		// Without a scene nothing is drawn at all, not even the pane background.
		if (mScene !=  null) {
			
			canvas.setDrawFilter(mPaintFilter);
	        canvas.setMatrix(mMatrix);
	        	       
	        // Clipping and filling are exclusive: with clipping on, the pane fill is skipped, and
	        // previews are never filled.
	        if (mClipMovieArea) {
	        	mPoolRectf.set(0, 0, mViewport[0], mViewport[1]);
	        	canvas.clipRect(mPoolRectf);
	        } else if (!mIsPreview) {
	        	canvas.drawPaint(mColorPaint); // fill the whole screen
	        }
	        
			boolean show_all = false;
			
			if (show_all) {
				for (Frame frame : mScene.getFrames()) {
		        	drawSkeletons(canvas, frame, true);
		        }				
			} else {
				
				// draw current frame
				drawFrame(mScene.currentFrame(), canvas);
				
			}
			
			// The marker only shows during a single-finger drag, since ACTION_MOVE turns it on and
			// ACTION_UP turns it off.
			if (!mIsPreview && mShowMarker && !mMultitouchAction) {
				
				// Sizes are divided by the scale multiplier so the marker keeps a fixed size on
				// screen: at multiplier 2, the stroke of 2 scene units draws 4 pixels wide.
				float mult = MatrixUtils.getMatrixMultiplier(mMatrix);
				
				mPaint.setColor(Color.BLUE);						
				mPaint.setStyle(Style.STROKE);
				mPaint.setStrokeWidth((4f/mult));
				canvas.drawCircle(mPointer.x, mPointer.y, 10f/mult, mPaint);	
				mPaint.setStyle(Style.FILL_AND_STROKE);
				mPaint.setStrokeWidth(1f);
			}
		}
	}
	
	/**
	 * Dims everything outside the scene rectangle with the translucent pane color, then may
	 * outline the rectangle.
	 */
	private void drawBound(Canvas canvas) {
		// paint around the viewport
		mPaint.setColor(PANE_COLOR);
        mPaint.setAlpha(220);
        mPaint.setStyle(Style.FILL);
        mViewportPath.reset();
        // The four rectangles reach 4086 scene units out from the origin, covering above, right
        // of, left of and below the scene without overlapping it.
        float inf = 4086;
        mViewportPath.addRect(-inf, -inf,  inf, 0, Direction.CW);
        mViewportPath.addRect(mViewport[0], 0,  inf, inf, Direction.CW);
        mViewportPath.addRect(-inf, 0, 0, inf, Direction.CW);
        mViewportPath.addRect(0, mViewport[1], mViewport[0],  inf, Direction.CW);
        
        canvas.drawPath(mViewportPath, mPaint);
        // restore alpha value
        mPaint.setAlpha(255);
        
        // Evaluates to mDrawBoundFrame, or to not-preview with a solid background; a preview with
        // a non-solid background gets no outline unless mDrawBoundFrame is set.
        boolean mark_frame = mDrawBoundFrame || !(mIsPreview || !mScene.getBg().isSolid());
        if (mark_frame) {
        	 mPaint.setColor(BOUND_FRAME_COLOR);
             mPaint.setStrokeWidth(1f);
             mPaint.setStrokeCap(Cap.SQUARE);
             mPaint.setStyle(Style.STROKE);
             canvas.drawLine(0, 0,  mViewport[0], 0, mPaint);
             canvas.drawLine(mViewport[0], 0,  mViewport[0], mViewport[1], mPaint);
             canvas.drawLine(mViewport[0], mViewport[1],  0, mViewport[1], mPaint);
             canvas.drawLine(0, mViewport[1],  0, 0, mPaint);
        }     
             
        
	}
	
	/**
	 * Draws 19 vertical lines at one twentieth of the scene width and horizontal lines at that
	 * same step, so cells are square; every fifth line is dark. A 800x600 scene gives a 40-unit
	 * step and 15 horizontal lines.
	 */
	private void drawGrid(Canvas canvas) {
		int grid_quant_x = (int)(mViewport[0]/20);
        int quant_y_count = (int)(mViewport[1]/grid_quant_x);
        for (int i=1; i<20; i++) {
        	mPaint.setColor(i%5==0 ? GRID_DARK_COLOR : GRID_LIGHT_COLOR);
        	canvas.drawLine(grid_quant_x*i, 0, grid_quant_x*i, mViewport[1], mPaint);
        }
        for (int i=1; i<=quant_y_count; i++) {
        	mPaint.setColor(i%5==0 ? GRID_DARK_COLOR : GRID_LIGHT_COLOR);
        	canvas.drawLine(0, grid_quant_x*i, mViewport[0], grid_quant_x*i, mPaint);
        }		
        mPaint.setAlpha(255);
	}
	
	
	/**
	 * Layers are painted back to front: background, dimmed border, the previous frame's skeletons,
	 * the units, the watermark, the current skeletons, then the handlers on top.
	 */
	private void drawFrame(Frame frame, Canvas canvas) {
		
		// draw the background
		if (StickmanApp.getSettings().mShowBg && mDrawBackground) {
			BackgroundData.BgDrawer.draw(mScene.getBg(), canvas, mPaint, frame.mBgMove, mScene, mIsPreview);
		}
        
        // Drawn after the background so the dimming covers background parts that lie outside the
        // scene.
        if (mDrawBound) {
        	drawBound(canvas);
        }
        
        if (!mIsPreview) {
        	// Onion skin: the previous frame's skeletons show behind the current units unless this
        	// is the first frame or the setting is off.
        	if (!mScene.isStart() && StickmanApp.getSettings().mShowPrevFrame) {
                drawSkeletons(canvas, mScene.getPreviousFrame(), true);
            }	
        }   	        
     
    	for (final Unit unit : frame.getUnits()) {
    		unit.getDrawer().draw(canvas, mPaint, mMatrix, mIsPreview);
        }
    	
    	// The watermark set by the exporter sits in the bottom right corner of the scene.
    	if (mWatermark != null) {
    		canvas.drawBitmap(mWatermark, mViewport[0] - mWatermark.getWidth(), mViewport[1] - mWatermark.getHeight(), null);
    	}
    	
    	// Clears any color filter left on the shared paint by the unit drawers before the
    	// skeletons use it.
    	mPaint.setColorFilter(null);
    	
    	if (!mIsPreview) {
    		drawSkeletons(canvas, frame, false);
    	}
    	
    	// Handlers hang off the root master, so the active unit is resolved to its root before the
    	// check.
    	Unit root = getActiveUnit() != null ? getActiveUnit().getRootMaster() : null;
    	
    	// Handlers are hidden while a point is being dragged.
    	if (root != null && root.hasHandlers() && mCaptured == null) {
    		root.getScaleHandler().getDrawer().draw(canvas, mPaint, mMatrix, mIsPreview);
    		root.getMoveHandler().getDrawer().draw(canvas, mPaint, mMatrix, mIsPreview);
    		root.getRotateHandler().getDrawer().draw(canvas, mPaint, mMatrix, mIsPreview);
    	}
	}
	
	/**
	 * isPrev tells the drawer whether these skeletons belong to the previous frame; this view is
	 * passed along to the drawer.
	 */
	private void drawSkeletons(Canvas canvas, Frame frame, boolean isPrev) {
		for (final Unit sk_unit : frame.getUnits()) {
    		sk_unit.getDrawer().drawSkeleton(canvas, mPaint, isPrev, this);
    	}
	}

    /**
     * Outlines only the active unit, in dark gray; nothing is drawn without one.
     */
    private void drawBoundingBox(Canvas canvas, Frame frame) {
    	mPaint.setColor(Color.DKGRAY);
    	if (mActiveUnit != null) {
    		mActiveUnit.getDrawer().drawBoundingBox(canvas, mPaint);
    	}
    }
    

    /**
     * Handles one two-pointer event: POINTER_DOWN sets up a rotate or shift, POINTER_UP ends it,
     * and every other action continues it. Each event is then passed to the pinch detector as
     * well.
     */
    private void processMultitouch(MotionEvent event) {
    	try {
    		mTouchPoint1.x = event.getX(0);
    		mTouchPoint1.y = event.getY(0);
    		mTouchPoint2.x = event.getX(1);
    		mTouchPoint2.y = event.getY(1);  	
    		// Maps the screen positions into scene coordinates, so the shift distances and the 200
    		// threshold in onShift are measured in scene units.
    		MatrixUtils.translatePoint(mInvertMatrix, mTouchPoint1);
    		MatrixUtils.translatePoint(mInvertMatrix, mTouchPoint2);
    		
    		// Masking strips the pointer index from the action, so either finger going up or down
    		// is recognized.
    		boolean fin = (event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_POINTER_UP;
    		boolean init = (event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_POINTER_DOWN;
    		
    		// Refreshes the bounding box of the unit owning the selected point, since a
    		// single-finger drag may just have changed it.
    		if (init) {
    			
    			if (mSelectedPoint != null) {
    				mSelectedPoint.getHostUnit().updateBoundingBox();
    			}
    			
    			mScaleGestureDetector.mUnitToZoom = null;

    			// With this flag true, mUnitToZoom stays null, so every two-finger gesture shifts
    			// the viewport and the rotate path is not taken.
    			boolean noUnitScaling = true;
    			// two-finger scaling of units is switched off
    			if (noUnitScaling) {
    				mScaleGestureDetector.mUnitToZoom = null;
    			} else {
    				// check if we shift or rotate a unit
        			Frame frame = mScene.currentFrame();
        			Unit u1 = frame.findUnitContainingPoint(mTouchPoint1, null, false);
        			if (u1 != null &&  u1.isEnslaved()) {
        				u1 = u1.getRootMaster();
        			}
        			Unit u2 = frame.findUnitContainingPoint(mTouchPoint2, null, false);
        			if (u2 != null &&  u2.isEnslaved()) {
        				u2 = u2.getRootMaster();
        			}
        			
                    // By precedence this reads (u1 set and u2 null) or u1 == u2: both fingers on
                    // the same unit pick that unit, and both on empty space leave the target null.
                    if (u1 != null && u2 == null || u1 == u2) {
                        mScaleGestureDetector.mUnitToZoom = u1;
                        
                        selectUnit(u1);
            			if (mActiveUnit != null) {
            				mActiveUnit.onStartMove();
            			}
            			
                    } else if (u2 != null && u1 == null){
                        mScaleGestureDetector.mUnitToZoom = u2;
                        
                        selectUnit(u2);
            			if (mActiveUnit != null) {
            				mActiveUnit.onStartMove();
            			}
                    } else {
                    	mScaleGestureDetector.mUnitToZoom = null;
                    }
    			}
    			
    			// The starting angle between the two fingers is recorded so later events rotate by
    			// the difference; an undo step is written first so the rotation can be reverted.
    			if (mScaleGestureDetector.mUnitToZoom != null) {
    				double angle = MathUtils.getAngle(mTouchPoint1.x, mTouchPoint1.y, mTouchPoint2.x, mTouchPoint2.y);
    				mScaleGestureDetector.onStartRotate((float)Math.toDegrees(angle));
    				mScene.writeUndo();
    			} else {
    				mScaleGestureDetector.onStartShift(mTouchPoint1.x, mTouchPoint1.y, 
    						mTouchPoint2.x, mTouchPoint2.y);
    			}    			
    			
    			mMultitouchAction = true;
    		} else if (fin) {
    			// Closes the move started at touch-down or at the second finger going down.
    			if (mActiveUnit != null) {
        			mActiveUnit.onFinishMove();
        		}
    			mScaleGestureDetector.mUnitToZoom = null;
    			mMultitouchAction = false;
    		} else {
    			// Rotate when a unit is targeted, otherwise shift the viewport when both fingers
    			// move the same way.
    			if (mScaleGestureDetector.mUnitToZoom != null) {
    				double angle = MathUtils.getAngle(mTouchPoint1.x, mTouchPoint1.y, mTouchPoint2.x, mTouchPoint2.y);
    				mScaleGestureDetector.onRotate((float)Math.toDegrees(angle));
    			} else {
    				mScaleGestureDetector.onShift(mTouchPoint1.x, mTouchPoint1.y,
    						mTouchPoint2.x, mTouchPoint2.y);
    			}
    		}
    		
    		// Runs after the custom handling, so a pinch zooms through SceneScaleGestureListener
    		// while the shift logic runs on the same events.
    		mScaleGestureDetector.onTouchEvent(event);
    		
    	} catch (IllegalArgumentException e) {
    		// An IllegalArgumentException thrown by the event or detector is logged and this event
    		// is dropped; the next event proceeds normally.
    		e.printStackTrace();
    	}
    	
	}
	
    /**
     * Single-finger flow: ACTION_DOWN picks a point, a handler or nothing; ACTION_MOVE drags the
     * capture or pans from the anchor; ACTION_UP ends the move and tries to attach.
     */
    @Override
	public boolean onTouchEvent(MotionEvent event) {
    	// Returning false lets previews pass touches to their parent.
    	if (mIsPreview) {
    		return false;
    	}
    	
    	// An event consumed here, such as a double tap, skips all further handling.
    	if (mGestureDetector.onTouchEvent(event)) {
    		// process double click
			return true;
		}
 
		// Events with two pointers go to processMultitouch; events with more are consumed and
		// ignored.
		if (event.getPointerCount()==2) {
			// multitouch
			processMultitouch(event);
			return true;
		} else if (event.getPointerCount() > 2) {
			return true;
		}
        
		// All following comparisons and moves use scene coordinates, not screen pixels.
		float[] sceneTouch = {event.getX(), event.getY()};
		inverseTransform(sceneTouch);
        
        boolean redrawAll = true;
        
        // The raw action is used here; with only one pointer it equals the masked value.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            	// Cleared so the touch-down search starts with no selection; handleCommonTouchDown
            	// selects again via selectUnit.
            	mActiveUnit = null;
            	handleCommonTouchDown(sceneTouch);
                break;
            case MotionEvent.ACTION_UP:
            	// The pinch lock is lifted only when the last finger leaves.
            	mStopMoving = false;
            	// Must run before mCaptured is cleared, since finishing the move and the attach
            	// attempt read it.
            	onUpAction();
            	mCaptured = null;
            	mTouchOffset[0] = 0.f;
            	mTouchOffset[1] = 0.f;
            	if (mActiveUnit != null) {
            		mActiveUnit.onFinishMove();
            	}
            	
            	// Stores the lift position in scene coordinates for getPointer.
            	mPointer.set(sceneTouch[0], sceneTouch[1]);
            	mShowMarker = false;            	
            	// A pan or zoom during the gesture may have changed the matrix, so the shared
            	// multiplier is refreshed here.
            	AbstractHandler.sSceneMatrixMult = MatrixUtils.getMatrixMultiplier(mMatrix);
            	break;
            case MotionEvent.ACTION_MOVE:
            	// After a pinch, the remaining finger neither pans nor drags.
            	if (mStopMoving) {
            		return true;
            	}
            	
            
            	mPointer.x = sceneTouch[0];
            	mPointer.y = sceneTouch[1];
            	
            	// A captured point follows the finger minus the touch offset; move invalidates by
            	// itself, so the final full redraw is skipped.
            	if (mCaptured != null) {
            		move(sceneTouch[0] - mTouchOffset[0],
            		 sceneTouch[1] - mTouchOffset[1]);
            		redrawAll = false;
            	} else {
	            	// Panning is by the distance from the anchor set at touch-down.
	            	if (mLastX != -1 || mLastY != -1) {
	            		shift(sceneTouch[0]-mLastX, sceneTouch[1]-mLastY);
	            	} 
            	}

            	
            	mShowMarker = true;
            	break;
            default:
                break;
        }
        

        
        if (redrawAll) {
        	invalidate();
        }
        
        return true;
    }
    
    /**
     * Cycles through the current frame's units starting from the active one; whatever the frame
     * returns, including null, is selected.
     */
    public void selectNext() {
    	Frame f = mScene.currentFrame();
    	Unit next = f.getNextUnit(mActiveUnit);
    	selectUnit(next);
    	invalidate();
    }
    
    /**
     * Mirror of selectNext, stepping backward from the active unit.
     */
    public void selectPrev() {
    	Frame f = mScene.currentFrame();
    	Unit prev = f.getPrevUnit(mActiveUnit);
    	selectUnit(prev);
    	invalidate();
    }
    
    /**
     * Select another unit or none at all
     */
    public void selectAnother() {
    	// Tries forward first and falls back to backward; if both yield null, nothing stays
    	// selected.
    	selectNext();
    	if (mActiveUnit == null) {
    		selectPrev();
    	}    	
    }
    
    /**
     * Drops handlers from every unit of the current frame, so a new selection never leaves old
     * handlers behind.
     */
    private void removeAllHandlers() {
    	for (Unit u : mScene.currentFrame().getUnits()) {
    		u.removeHandlers();
    	}
    }
    
    /**
     * Three tries in order: the nearest point within CAPTURE_RAD, then a handler hit on a free
     * unit, then empty space, which clears selection and sets the pan anchor.
     */
    private void handleCommonTouchDown(float[] sceneTouch) {
    	
    	UPoint touchPoint = new UPoint(sceneTouch[0], sceneTouch[1]);
    	
    	// When the frame has no nearest point at all, the touch is handled as empty space and
    	// returns at once.
    	UPoint sel = mScene.currentFrame().findNearestPoint(sceneTouch[0], sceneTouch[1]);
    	if (sel == null) {
    		mScene.currentFrame().selectPoint(null);
    		mSelectedPoint = null;
        	mCaptured = null;
        	mLastX = sceneTouch[0];
	        mLastY = sceneTouch[1];

	        selectUnit(null);
	        return;
    	} else {
	        // Set only while lockOnUnit is active; otherwise the lookup yields null and any unit's
	        // points can be captured.
	        Unit singleUnit = mScene.currentFrame().findUnitByExactName(mScene.getUnlockedUnitName());
	        
	        boolean lengthOkay = MathUtils.getLength(sceneTouch[0], sceneTouch[1], sel.x, sel.y) < CAPTURE_RAD;
	        // Under a lock, only points of the locked root master and handler points qualify.
	        boolean belongOkay = singleUnit == null || 
	        		sel.getHostUnit().getRootMaster() == singleUnit ||
	        		sel.getHostUnit() instanceof AbstractHandler;
	        
	        // On capture, the pan anchor is cleared and mCaptured is set before selectUnit, which
	        // needs it to decide whether to expose attach points.
	        if (lengthOkay && belongOkay) {
	        	mLastX = -1.f;
	        	mLastY = -1.f;	        	
	        	mTouchOffset[0] = sceneTouch[0] - sel.x;
	        	mTouchOffset[1] = sceneTouch[1] - sel.y;
	        	
        		mScene.currentFrame().selectPoint(sel);
        		mCaptured = sel;
        		mSelectedPoint = mCaptured;
        		selectUnit(mCaptured.getHostUnit());
        		mActiveUnit.onStartMove();
	            return;
	        }
    	}
        

        // Only units that own handlers and are not enslaved are tested, and the move, scale,
        // rotate order decides which handler wins when they overlap.
        for (final Unit unit : mScene.currentFrame().getUnits()) {
        	if (unit.hasHandlers() && !unit.isEnslaved()) {
        		if (unit.getMoveHandler().isPointInside(touchPoint)) {
        			mCaptured = unit.getMoveHandler().getBasePoint();
        			selectUnit(unit.getMoveHandler());
        			mActiveUnit.onStartMove();
        			mLastX = sceneTouch[0];
        	    	mLastY = sceneTouch[1];
        			return;
        		} else if (unit.getScaleHandler().isPointInside(touchPoint)) {
        			mCaptured = unit.getScaleHandler().getBasePoint();
        			selectUnit(unit.getScaleHandler());
        			mActiveUnit.onStartMove();
        			mLastX = sceneTouch[0];
        	    	mLastY = sceneTouch[1];
        			return;
        		} else if (unit.getRotateHandler().isPointInside(touchPoint)) {
        			mCaptured = unit.getRotateHandler().getBasePoint();
        			selectUnit(unit.getRotateHandler());
        			mActiveUnit.onStartMove();
        			mLastX = sceneTouch[0];
        	    	mLastY = sceneTouch[1];
        			return;
        		}
        	}
        }
    	
        mScene.currentFrame().
        			findUnitContainingPoint(touchPoint, mActiveUnit, false);
        
        // Nothing was hit: selection, selected point and capture are all cleared, and the touch
        // becomes the pan anchor.
        selectUnit(null);
        
        mLastX = sceneTouch[0];
    	mLastY = sceneTouch[1];
    	
    	mSelectedPoint = null;
    	mCaptured = null;
    	mScene.currentFrame().selectPoint(null);
    }
    
    /**
     * Picks the first unit of the current frame whose name matches; with no match, the selection
     * is cleared.
     */
    public void selectByName(String name) {
    	Unit toSel = null;
    	for (Unit u : mScene.currentFrame().getUnits()) {
    		if (name.equals(u.getName())) {
    			toSel = u;
    			break;
    		}
    	}
    	selectUnit(toSel);
    }
    
    /**
     * Sole place where the active unit changes: it rebuilds handlers, may expose attach points and
     * notifies the listener.
     */
    public void selectUnit(Unit unit) {
    	removeAllHandlers();
    	
    	mActiveUnit = unit;
    	if (mActiveUnit != null) {
			mActiveUnit.select();
			
			// expose attach points while a straying unit is dragged
			if (mCaptured != null) {
				// Attach points are exposed when a straying unit is dragged by its base point, or
				// when a handler of a straying unit is dragged; onUpAction hides them again.
				boolean exposeCond1 = mActiveUnit.isStraying() &&
						mCaptured.isBase();
				boolean exposeCond2 = mActiveUnit.isHandler() &&
						mActiveUnit.getControlled().isStraying();
				if (exposeCond1 || exposeCond2) {
					mScene.currentFrame().exposeMPoints(true);
					mActiveUnit.exposeSlavePoint(true);
				}
			}
			
			// An enslaved unit gets its handlers on the root master, so the whole figure is moved,
			// scaled or rotated together.
			if (mActiveUnit.isEnslaved()) {
				mActiveUnit.getRootMaster().createHandler();
			} else {
				mActiveUnit.createHandler();
			}
			
			if (mOnItemChangedListener != null) {
				mOnItemChangedListener.onSelected(getActiveUnit());
			}
				
		} else {
			// mark nothing
			mCaptured =  null;
			// Clearing also drops the capture and unselects every unit in the frame.
			mScene.currentFrame().unselectAll();
			if (mOnItemChangedListener != null) {
				mOnItemChangedListener.onSelected(null);
			}
		}
    }
    
    

    /**
     * The frame decides how the captured point moves; the pointer then follows the point's
     * resulting position, which may differ from the finger.
     */
    private void move(float x, float y) {
    	mScene.currentFrame().move(mCaptured, x, y);
    	mPointer.set(mCaptured.x, mCaptured.y);
    	invalidate();
    }
    
    private void onUpAction() {

    	// Closes the drag on the scene, then hides the attach points exposed by selectUnit.
    	mScene.finishMove(mCaptured);
    	
    	// hide special points
    	mScene.currentFrame().exposeMPoints(false);
    	mScene.currentFrame().exposeSPoint(false);
    	
    	// tryAttach runs only for straying units because of short-circuiting; the first test
    	// covers a dragged unit, the second a unit dragged by its handler.
    	boolean attach = mActiveUnit != null ? (mActiveUnit.isStraying() && mActiveUnit.tryAttach()) : false;
    	boolean attachControlled = mActiveUnit != null ? (mActiveUnit.isHandler() && mActiveUnit.getControlled().isStraying() &&
    			(mActiveUnit.getControlled().tryAttach())) : false;
    			
    	
    	// After a successful attach, the lock is lifted and the whole figure is selected through
    	// its root master, with a short vibration if enabled.
    	if (attach) {
    		if (StickmanApp.getSettings().mVibrate) {
    			StickmanApp.vibrate(30);
    		}
    		mScene.setUnlockedUnitName(null);  
    		selectUnit(mActiveUnit.getRootMaster());    		
    	} else if (attachControlled) {
    		if (StickmanApp.getSettings().mVibrate) {
    			StickmanApp.vibrate(30);
    		}
    		mScene.setUnlockedUnitName(null);  
    		selectUnit(mActiveUnit.getControlled().getRootMaster());
    	}    	
    }

    /** Get "the beam" coordinates **/
    public PointF getPointer() {
    	return mPointer;
    }
    
    /**
     * Renders one frame into a bitmap of the scene's size, with one bitmap pixel per scene unit.
     */
    public Bitmap makeBitmap(Frame frame) {
    	Bitmap bitmap = Bitmap.createBitmap(mScene.mSize.w, mScene.mSize.h, 
        		Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.setDrawFilter(mPaintFilter);
        
        // Preview mode keeps drawFrame from painting skeletons and the previous frame; after the
        // call the view is out of preview mode regardless of its earlier state.
        setPreviewMode(true);
        // Removes the centering offset so the scene origin lands at the bitmap's top-left corner.
        mMatrix.postTranslate(-mConstantXOffset, -mConstantYOffset);
        // one scene unit per bitmap pixel, whatever the view's multiplier
        mMatrix.postScale(1 / mDefaultMultiplier, 1 / mDefaultMultiplier);
        canvas.setMatrix(mMatrix);
        drawFrame(frame, canvas);
        
        // Matrix changes and the preview switch bracket drawFrame; the setPreviewMode call below
        // resets the viewport again.
        mMatrix.postTranslate(mConstantXOffset, mConstantYOffset);
        setPreviewMode(false);
        return bitmap;
    }
    
    public void update() {
    	if (mActiveUnit != null) {
    		Frame ownFrame = mActiveUnit.getOwnFrame();
    		// A selection from another frame, such as after switching frames, is dropped before
    		// redrawing.
    		if (ownFrame != mScene.currentFrame()) {    			
    			selectUnit(null);
    			mCaptured = null;
    		}
    	}
    	invalidate();
    }
    
    /** Checks whether there is an active unit selected */
    public boolean hasActiveUnit() {
    	return mActiveUnit != null;
    }
    
    /**
     * Carries the selection across a frame change by name: the same unit and the point with the
     * same host name and id are looked up in the new frame.
     */
    public void onFrameChanged(int oldFrame, int newFrame) {
    	// unselect current
    	Unit lastSelUnit = mScene.getFrameByIndex(oldFrame).getSelected();
    	// Without a selection in the old frame, the new frame starts with nothing selected.
    	if (lastSelUnit != null) {
    		// drop the handlers of the previously selected unit
    		lastSelUnit.removeHandlers();
    		// in case if item was added to the new frame, let's do select it
    		Unit toSelect = mScene.currentFrame().findUnitByExactName(lastSelUnit.getName());
    		if (mSelectedPoint != null) {
    			mSelectedPoint = mScene.currentFrame().findPoint(mSelectedPoint.getHostUnit().getName(), mSelectedPoint.getId());
    		}
    		// selectUnit may expose attach points when a capture remains, so they are hidden
    		// straight after.
    		selectUnit(toSelect);
    		mScene.currentFrame().exposeMPoints(false);
    		mScene.currentFrame().exposeSPoint(false);
    	} else {
    		selectUnit(null);
    		mSelectedPoint = null;
    	}
    	
    	// Bounding boxes are refreshed so hit tests in the new frame use current geometry.
    	mScene.currentFrame().updateBoundingBoxes();
    	
		invalidate();
    }
    
    /**
     * If the selected point's host is enslaved it is detached; otherwise a slave hanging from the
     * point is released. Each case vibrates briefly.
     */
    public void detachActiveSlave() {
    	if (mSelectedPoint != null) {
    		if (mSelectedPoint.getHostUnit().isEnslaved()) {
    			mSelectedPoint.getHostUnit().detach();
    			StickmanApp.vibrate(20);
    		} else if (mSelectedPoint.hasSlave()){
    			mSelectedPoint.releaseSlave();
    			StickmanApp.vibrate(20);
    		}
    	}
    }
    
    public void rearrangeActiveItem() {
    	if (hasActiveUnit()) {
    		// A rotate handler is swapped for its owner so the layer change applies to the unit
    		// itself.
    		if (mActiveUnit instanceof RotateHandler) {
				// find owner;
				selectUnit(((RotateHandler)mActiveUnit).getOwner());				
			}
    		// The context is cast to MainActivity, so this view must live in that activity.
    		MainActivity act = (MainActivity)getContext();
    		act.setContextMenuCallback(new IContextMenuCallback() {	
				
				@Override
				public void onContextItemSelected(MenuItem mi) {
					if (mActiveUnit != null) {
						switch (mi.getItemId()) {
						case R.id.menu_layer_up:
							mActiveUnit.getOwnFrame().rearrange(mActiveUnit, true);
							break;
						case R.id.menu_layer_down:
							mActiveUnit.getOwnFrame().rearrange(mActiveUnit, false);
							break;						
						}
						invalidate();
					}
				}
				
				@Override
				public void addMenuItems(ContextMenu menu) {
				  // Each entry is enabled only when the frame allows moving the unit in that
				  // direction.
				  menu.add(0, R.id.menu_layer_up, 0, R.string.rearr_up).setEnabled(mActiveUnit.getOwnFrame().
						  canRearrange(mActiveUnit, true));
				  menu.add(0, R.id.menu_layer_down, 0, R.string.rearr_down).setEnabled(mActiveUnit.getOwnFrame().
						  canRearrange(mActiveUnit, false));
				}
			});
    		act.openContextMenu(this);
    	}
    }
    
    public void editActiveItem() {
    	// Item previews never open the edit menu.
    	if (hasActiveUnit() && !mIsItemPreview) {
    		// Only rotate handlers are swapped for their owner; other handler types stay active as
    		// they are.
    		if (mActiveUnit instanceof RotateHandler) {
				// find owner;
				selectUnit(((RotateHandler)mActiveUnit).getOwner());				
			}
    		final MainActivity act = (MainActivity)getContext();
    		act.setContextMenuCallback(new IContextMenuCallback() {	
				
				@Override
				public void onContextItemSelected(MenuItem mi) {
					if (mActiveUnit != null) {
						switch (mi.getItemId()) {
						case R.id.menu_flip:
							mActiveUnit.flip(mActiveUnit.getBasePoint());
							break;      
						case R.id.menu_edit:
							mActiveUnit.edit(StickmanView.this);
							break;
						case R.id.menu_detach:
							mActiveUnit.detach();
							break;    
						case R.id.menu_detach_slave:
							mActiveUnit.detachSlaveFromPoint(mSelectedPoint);
							break;  
						// The deleted unit is deselected right away so its handlers are not drawn.
						case R.id.menu_delete:
							mActiveUnit.deleteItself();							
							selectUnit(null);
							break;
						case R.id.menu_set_face:
							act.setFace();
							break;
						// Closes this menu before opening the rearrange menu, which installs its
						// own callback.
						case Constants.CTX_REARRANGE:
							act.closeContextMenu();
							rearrangeActiveItem();
							break;	
						case R.id.menu_remask:
							act.editCustomItem(getActiveUnit());							
							break;	
						case R.id.menu_body_part:
							act.showProps();						
							break;
						default:
							break;
						}
						invalidate();
					}
				}
				
				@Override
				public void addMenuItems(ContextMenu menu) {
					// The active unit fills in its own entries; the header shows the manifest's
					// human name when the unit's name is listed.
					Constants.MenuType type = Constants.MenuType.EDIT;
					mActiveUnit.addMenuItems(act, menu, type, mSelectedPoint);
					Manifest.Item item = Manifest.getInstance().findByFullName(mActiveUnit.getName());
					if (item != null) {
						menu.setHeaderTitle(item.mHumanName + "");
					}
				}
			});
    		act.openContextMenu(this);
    	}
    	
    }
    
    /**
     * Restricts touch capturing to the root master of the given unit
     */
    public void lockOnUnit(String unitname) {
    	// The lock is kept on the root master's name, which handleCommonTouchDown compares
    	// against.
    	Unit unit = mScene.currentFrame().findUnitByExactName(unitname);
    	if (unit != null) {
    		mScene.setUnlockedUnitName(unit.getRootMaster().getName());    			    		


    		selectByName(unit.getRootMaster().getName());
    	} else {
    		// An unknown name lifts the lock.
    		mScene.setUnlockedUnitName(null);
    	}
    	invalidate();
    }
    
    /**
     * Replaces the detector, discarding any pending zoom target, rotation angle and shift anchors.
     */
    public void resetScaleGestureDetector() {
    	mScaleGestureDetector = 
				new ExtScaleGestureDetector(getContext(), new SceneScaleGestureListener());
    }
    
    /**
     * Pinch zoom: either scales the viewport around the fingers' focus or, when a unit is
     * targeted, scales that unit.
     */
    private class SceneScaleGestureListener implements ScaleGestureDetector.OnScaleGestureListener {
    	
    	Unit mUnitToZoom; // unit to stretch out instead of the viewport
    	float[] mCenter;
    	Matrix mStartScaleMatrix; // state which coord system is the same during 2 touch
    	
    	@Override
    	public boolean onScale(ScaleGestureDetector detector) {
    		
    		// The square root damps the zoom: a factor of 1.21 becomes 1.1.
    		float scale = FloatMath.sqrt(detector.getScaleFactor());
    		
    		if (mUnitToZoom == null) {
	        	// Zoom is allowed inside the limits, or outside them only in the direction that
	        	// moves back toward the range.
	        	boolean canZoomDown = mScaleKoeff < MAX_ZOOM && mScaleKoeff > MIN_ZOOM;
	        	boolean boundUp = mScaleKoeff < MIN_ZOOM && scale > 1;
	        	boolean boundDown = mScaleKoeff > MAX_ZOOM && scale < 1;
	        	if ((canZoomDown || boundUp || boundDown)) {
	            	
	            	if (mCenter == null) {
	            		mCenter = new float[]{0, 0};
	            	}   
	            	// The focus is taken anew on each event and mapped into scene coordinates, so
	            	// zoom centers on the fingers.
	            	mCenter[0] = detector.getFocusX();
	            	mCenter[1] = detector.getFocusY();
	            	// evaluate the center in current coordinates
	            	mInvertMatrix.mapPoints(mCenter);
	            	
	            	// Scaling starts from the matrix saved at pinch start.
	            	simpleScale(mScaleKoeff*scale, mCenter, mStartScaleMatrix);
	            }    			
    		} else {
    			mUnitToZoom.scaleBy(scale, true);
    			invalidate();
    		}
    		
    		return true;
    	}
    	
    	@Override
    	public boolean onScaleBegin(ScaleGestureDetector detector) {
    		// The target is copied from the detector, where processMultitouch stored it at
    		// POINTER_DOWN.
    		mUnitToZoom = ((ExtScaleGestureDetector)detector).mUnitToZoom;
    		// A copy, so later changes to mMatrix leave the starting state intact.
    		mStartScaleMatrix = new Matrix(mMatrix);
    		mCenter = new float[]{detector.getFocusX(), detector.getFocusY()};
    		return true;
    	}
    	
    	@Override
    	public void onScaleEnd(ScaleGestureDetector detector) {
    		// Blocks single-finger moves until ACTION_UP and clears the pinch state; bounding
    		// boxes are refreshed since units may have been scaled.
    		mStopMoving = true;
    		 mCenter = null;
    		 mStartScaleMatrix = null;
    		 ((ExtScaleGestureDetector)detector).mUnitToZoom = null;
    		 mUnitToZoom = null;
    		 
    		 mScene.currentFrame().updateBoundingBoxes();
    	}

    };
    
    /**
     * Carries the two-finger state between processMultitouch events: the rotation target and last
     * angle, and the shift anchors.
     */
    private class ExtScaleGestureDetector extends ScaleGestureDetector {

    	Unit mUnitToZoom;
    	/**
    	 * Finger positions at the last applied shift, in scene coordinates.
    	 */
    	float mStartX1, mStartX2, mStartY1, mStartY2;
    	float mCurrAngle = 0;
    	
		public ExtScaleGestureDetector(Context context,
				OnScaleGestureListener listener) {
			super(context, listener);
		}
    	
    	/**
    	 * Called externally when start rotating the body part
    	 * @param newAngle
    	 */
    	public void onStartRotate(float newAngle) {
    		// Must precede onRotate so the first rotation step is relative to this angle.
    		mCurrAngle = newAngle;
    	}
    	
    	void onRotate(float newAngle) {
    		// Rotates around the unit's center by the change since the last event: from 30 to 45
    		// degrees rotates by 15, and 45 becomes the new reference.
    		UPoint base = mUnitToZoom.getCenter();
			mUnitToZoom.rotateUnit(newAngle - mCurrAngle, base.x, base.y);
			mCurrAngle = newAngle;
			invalidate();
    	}
    	
    	/**
    	 * Shifts the viewport when both pointers move far enough in the same direction
    	 */
    	public boolean onShift(float x1, float y1, float x2, float y2) {
    		// Displacement of each finger since the last applied shift.
    		float vect1[] = new float[] {x1 - mStartX1, y1 - mStartY1};
    		float vect2[] = new float[] {x2 - mStartX2, y2 - mStartY2};
    		// Fingers moving the same way give a large positive dot product; a pinch gives
    		// opposite vectors and a negative one.
    		float dot = vect1[0]*vect2[0] + vect1[1]*vect2[1];
    		final int MIN_DOT_PRODUCT = 200;
    		// Below the threshold the anchors are kept, so small moves add up until they pass it.
    		if (dot < MIN_DOT_PRODUCT) {
    			return false;
    		}
    		// Shifts by 1.5 times the first finger's displacement: both fingers moving by (15,10)
    		// give a dot of 325, so the shift is (22.5,15).
    		shift(vect1[0]*1.5f, vect1[1]*1.5f);
    		mStartX1 = x1;
    		mStartX2 = x2;
    		mStartY1 = y1;
    		mStartY2 = y2;
    		return true;		
    	}
    	
    	/**
    	 * Must run at POINTER_DOWN so the first onShift measures from the fingers' starting
    	 * positions.
    	 */
    	public void onStartShift(float x1, float y1, float x2, float y2) {
    		mStartX1 = x1;
    		mStartX2 = x2;
    		mStartY1 = y1;
    		mStartY2 = y2;
    	}
    }

    class SceneGestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onDoubleTap(MotionEvent e) {
        	// A double tap opens the edit menu only when the setting is on and the active unit is
        	// not a handler.
        	if (StickmanApp.getSettings().mUseDoubleClick && hasActiveUnit() && 
            		!(mActiveUnit instanceof AbstractHandler)) {
            	editActiveItem();
            }
            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {
        }


    }

}
