/*
 * Provides an Android view for editing a skeleton unit that it reads each time from the shared
 * UnitDrawingScene singleton. It draws edge bitmaps, skeleton lines and nodes over a checkerboard.
 * Two-finger touches go to pinch zoom. Single-finger touches go to free-edge dragging and
 * attaching while the unit has any free edges, and to point dragging otherwise. Each gesture
 * follows the same pattern: touch down picks a target and records an offset, move applies the
 * inverse-transformed finger position, and up refreshes bounding boxes and clears the capture.
 * makeThumb reuses onDraw in preview mode to render the unit into a bitmap.
 */
package ru.prinoto.stickman.editor2.skeleton;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.util.FloatMath;
import android.view.ContextMenu;
import android.view.GestureDetector;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import com.lansatro.commons.utils.ScrProps;
import com.lansatro.fingerpaint.R;

import java.util.Set;

import ru.prinoto.stickman.editor2.widget2.NavigableView;

public class EditView extends NavigableView {

	/**
	 * These radii are screen pixels. The drawing code divides them by the matrix X scale, so the
	 * circles keep the same on-screen size at any zoom.
	 */
	private static final int EXPOSE_RADIUS = 30, NODE_RADIUS = 8, NODE_RADIUS_ACTIVE = 12; 
	private static final int COLOR_NODE_SLAVE = Color.parseColor("#ff2600");
	private static final int COLOR_NODE_MASTER = Color.parseColor("#88e20d");
	private static final int COLOR_NODE_COMMON = Color.parseColor("#00b2ff");
	private static final int COLOR_NODE_INVISIBLE = Color.parseColor("#999999");
	private static final int COLOR_NODE_ACTIVE = Color.parseColor("#ffaf3b");
	private static final int COLOR_UNEDITABLE_SKEL = Color.parseColor("#909090");
	/**
	 * Compared against inverse-transformed touch coordinates, so it is measured in scene units and
	 * the grab area grows on screen as the view zooms in: at scale 2 it covers 120 pixels.
	 */
	public static final int CAPTURE_RAD = 60;
	
	public static interface IContextMenuCallback {
		public void onContextItemSelected (MenuItem item); 	
		public void addMenuItems(ContextMenu menu);
	}

	/**
	 *  Window bottom right corner
	 */
	private float[] mBorderBottomRight;

	/**
	 * When true, onDraw circles every unit point; it is set while a free edge is dragged by its
	 * body and by toggleVacantPoints.
	 */
	private boolean mExposeVacantPoints = false;
	private boolean mPreviewMode = false;
	/**
	 * When set, touching a point still selects it, but it is not moved, no undo is written, and
	 * the skeleton is drawn gray.
	 */
	public boolean mEditBitmapsOnly = false;
	private boolean mClickAttachMode = false;
	
	/**
	 * Scene-coordinate position of a touch down that hit nothing, used as the pan origin; -1 in
	 * both means no pan is in progress.
	 */
	private float mLastX = -1, mLastY = -1;
	/**
	 * Touch position minus the grabbed point (or the free edge start) at touch down, so that the
	 * finger position minus this offset is where the grabbed point should now be, and it doesn't
	 * jump under the finger.
	 */
	private float[] mTouchOffset = new float[] {0, 0};
	/**
	 * mSelectedPoint outlives the gesture, while mCaptured is only set during a drag and is
	 * cleared on ACTION_UP.
	 */
	private EditPoint mSelectedPoint, mCaptured;
	/**
	 * Free edge being dragged in attaching mode; cleared on ACTION_UP after the attach attempt.
	 */
	private EditEdge mActiveFreeEdge;
	/**
	 * Highlighted unit edge, kept in step with unit().mActiveEdge by setActiveEdge.
	 */
	private EditEdge mActiveUnitEdge;
	/**
	 * Set when a pinch ends, so leftover single-finger moves are ignored until ACTION_UP clears
	 * it.
	 */
	private boolean mStopMoving;
	
	private ScaleGestureDetector mScaleGestureDetector;
	
	/**
	 * Set to true whenever a point is captured; nothing in this view resets it.
	 */
	public boolean mTweaked = false;
	
	/**
	 * Clears no flags and sets FILTER_BITMAP_FLAG, so scaled bitmaps are filtered wherever this
	 * filter is installed.
	 */
	private PaintFlagsDrawFilter mPaintFilter;
	private Paint mPaint = new Paint();
	private GestureDetector mGestureDetector;
	
	private SelectedCallback mSelectedCallback;
	private Canvas mCanvas = new Canvas();
	
	private Paint mBgPaint = new Paint();
	private Paint mGrayscalePaint = new Paint();
	private Shader mBG;
	
	/**
	 * onSelected fires only for a non-null, non-base point; selecting the base point or null
	 * reports onUnselected.
	 */
	public static interface SelectedCallback {
		public void onSelected (EditPoint p);
		public void onUnselected ();
	}
	
    public EditView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }
    
    public EditView(Context context) {
    	super(context);
    	init();
    }
    
	public void setOnSelectedCallback (SelectedCallback cb) {
		mSelectedCallback = cb;
	}
    
    public void updateSettings() {
    }
    
    /**
     * Takes the square root of the parent multiplier to damp it, e.g. 4 becomes 2; the same value
     * sizes the canvas border, the screen centre and the thumbnail scale.
     */
    @Override
    protected float getMultiplier() {
    	return FloatMath.sqrt(super.getMultiplier());
    }
    
    @Override
    protected void init() {
    	// super.init must run first, and mDefaultMultiplier must be set before the border and the
    	// screen centre are computed from it.
    	super.init();

    	mDefaultMultiplier = getMultiplier();
        mPaint.setAntiAlias(true);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(3);
        mPaint.setColor(0xFFFF0000);
        
        mGrayscalePaint.setAntiAlias(true);
        mGrayscalePaint.setStyle(Paint.Style.STROKE);
        mGrayscalePaint.setStrokeWidth(3);
        mGrayscalePaint.setColor(0xFFFF0000);
        
        // A saturation of 0 turns the colour filter into a grayscale conversion.
        ColorMatrix m = new ColorMatrix();
        m.setSaturation(0);
        ColorMatrixColorFilter filter = new ColorMatrixColorFilter(m);
        mGrayscalePaint.setColorFilter(filter);
        
    	mScaleGestureDetector = new ScaleGestureDetector(getContext(), new SceneScaleGestureListener());   	
    	   	
    	// Screen size in scene units at the default zoom plus a 5-unit margin, e.g. 1080x1920 at
    	// multiplier 2 gives 545x965; onDraw fills this rectangle with the checkerboard.
    	float h = ScrProps.screenHeight / mDefaultMultiplier + 5;
    	float w = ScrProps.screenWidth / mDefaultMultiplier + 5;
    	mBorderBottomRight = new float[] {w, h};
		
    	mPaintFilter = new PaintFlagsDrawFilter(0, Paint.FILTER_BITMAP_FLAG);  
    	
    	mGestureDetector = new GestureDetector(new EditorGestureListener());
    	
    	updateSettings();
    	
    	Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.checkers_weak);

    	// REPEAT on both axes tiles the checker bitmap across the whole border rectangle.
    	mBgPaint.setShader(new BitmapShader(bitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT));
    }
    
    /**
     * Pinch zoom that applies the square root of the detector factor, halving sensitivity in log
     * terms (1.21 becomes 1.1). Zoom is allowed inside the open MIN_ZOOM..MAX_ZOOM range, or
     * outside it when the step moves back toward the range.
     */
    class SceneScaleGestureListener implements ScaleGestureDetector.OnScaleGestureListener {

    	float[] mCenter;
    	private Matrix mStartScaleMatrix;
		
		@Override
		public boolean onScale(ScaleGestureDetector detector) {
	    	float s = FloatMath.sqrt(detector.getScaleFactor());
	    	boolean scaling_ok =  (mScaleKoeff < MAX_ZOOM && mScaleKoeff > MIN_ZOOM) ||
	    			(mScaleKoeff < MIN_ZOOM && s > 1) ||
	    			(mScaleKoeff > MAX_ZOOM && s < 1);
	    	if (scaling_ok) { 
	    		// The focus is normally fixed in onScaleBegin, so the whole pinch scales around
	    		// where it started, relative to the matrix saved then.
	    		if (mCenter == null) {
	    			mCenter = new float[] {detector.getFocusX(), detector.getFocusY()};
	    		}
	    		simpleScale(mScaleKoeff * s, mCenter, mStartScaleMatrix);
	    		
	    	}
	    	return true;
		}

		@Override
		public boolean onScaleBegin(ScaleGestureDetector detector) {
			mStartScaleMatrix = new Matrix(mMatrix);
			mCenter = new float[] {detector.getFocusX(), detector.getFocusY()};
			return true;
		}

		@Override
		public void onScaleEnd(ScaleGestureDetector detector) {
	    	// Blocks the single-finger moves that may follow a pinch from dragging points or
	    	// panning.
	    	mStopMoving = true;
	    	mCenter = null;
	    	mStartScaleMatrix = null;
		}
    }
    
    public EditUnit unit () {
    	// Fetched from the singleton on every call, so all editing follows whichever unit the
    	// scene currently holds.
    	return UnitDrawingScene.getInstance().unit();
    }
    
    /**
     * Creates a horizontal edge 100 scene units long starting at (x, y). Adding it makes
     * isAttachingMode true, so later touches are routed to free-edge handling.
     */
    public FreeEdge addFreeEdge (int x, int y) {
    	FreeEdge edge = new FreeEdge();
    	EditPoint start = new EditPoint(x, y);
    	EditPoint end = new EditPoint(x + 100, y);
    	edge.setPoints(start, end);
    	unit().mFreeEdges.add(edge);
    	invalidate();
    	return edge;
    }
    
    public boolean isAttachingMode () {
    	return unit().mFreeEdges.size() != 0;
    }
    
    public void moveUnitToCenter () {
    	float[] center = screenCenter();
    	// First moves the base point to the origin, then by the screen centre, which leaves the
    	// base point at the centre.
    	unit().moveWhole(-unit().getBasePoint().x, -unit().getBasePoint().y);
    	unit().moveWhole(center[0], center[1]);
    	unit().updateAssets();
    	invalidate();
    }
    
    class EditorGestureListener extends GestureDetector.SimpleOnGestureListener {
    	
        /**
         * Returning true makes the detector report the second tap of a double tap as handled, so
         * onTouchEvent returns before that event reaches the editing code.
         */
        @Override
        public boolean onDoubleTap(MotionEvent e) {
        	return true;        	
        }

        @Override
        public void onLongPress(MotionEvent e) {
        	return;
        }
        
    }
    
    private void processPointEditingTouch (MotionEvent event) {    	
    	// The touch is mapped into scene coordinates so that it can be compared with point
    	// positions.
    	float[] etxy = new float[] {event.getX(), event.getY()};
    	inverseTransform (etxy);
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN: {
        	handleCommonTouchDown(etxy);
            break;
        }
        case MotionEvent.ACTION_MOVE: {
        	// after a scale gesture, ignore moves until the finger is lifted
        	if (mStopMoving) return;

        	if (mCaptured != null && !mEditBitmapsOnly) {
        		float dx = etxy[0] - mTouchOffset[0];
        		float dy = etxy[1] - mTouchOffset[1];
        		// Если коснулись точки на экраны
        		moveSelected(dx, dy);
        		updateRelativeEdges(mCaptured, false);
        	} else if (mLastX != -1 || mLastY != -1) {
        		// Pans by the distance from the touch-down position.
        		shift (etxy[0] - mLastX, etxy[1] - mLastY);
        	}
        	break;
        }
        // The capture is refreshed through onUpAction before it is cleared.
        case MotionEvent.ACTION_UP: {
        	mStopMoving = false;
        	onUpAction();
        	mCaptured = null;
        	mTouchOffset[0] = 0;
        	mTouchOffset[1] = 0;
        	break;
        }
        }
        invalidate();
    }
    
    
    private void moveFreeEdgeByPoint (float dx, float dy) {
    }
    
    /**
     * The gesture detector gets first pick. Two or more pointers go only to the scale detector,
     * and an IllegalArgumentException it throws is swallowed. A single pointer is routed by
     * isAttachingMode. Every path returns true.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
    	    	
    	if (mGestureDetector.onTouchEvent(event)) {
    		return true;    		
    	}
    	    	 
    	if (event.getPointerCount() >= 2) {
			try {
				mScaleGestureDetector.onTouchEvent(event);
			} catch (IllegalArgumentException e) {
			}
			return true;
    	} else if (event.getPointerCount() <= 2) {
    	    if (isAttachingMode()) {
    	    	processFreeEdgeTouch(event);
    	    } else 
    	    	processPointEditingTouch(event);
    		return true;
    	}
    	
    	
		return true;

    }
    
    private void processFreeEdgeTouch (MotionEvent event) {
    	float[] etxy = new float[] {event.getX(), event.getY()};
    	inverseTransform (etxy);
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN: {
        	handleFreeEdgeTouchDown(etxy);
            break;
        }
        case MotionEvent.ACTION_MOVE: {
        	// after a scale gesture, ignore moves until the finger is lifted
        	if (mStopMoving) return;

        	float dx = etxy[0] - mTouchOffset[0];
        	float dy = etxy[1] - mTouchOffset[1];
        	
        	// A captured end point follows the finger directly. Otherwise the whole edge moves,
        	// with dx, dy being the new start position derived from the offset.
        	if (mActiveFreeEdge != null) {
	        	if (mCaptured != null) {
	        		mActiveFreeEdge.moveEndPoint (etxy[0], etxy[1]);
	        	} else {
	        		mActiveFreeEdge.move(dx, dy);
	        	}
        		mActiveFreeEdge.updateBb();
        	} else if (mLastX != -1 || mLastY != -1) {
        		shift (etxy[0] - mLastX, etxy[1] - mLastY);
        	}
        	
        	break;
        }
        case MotionEvent.ACTION_UP: {
        	mStopMoving = false;
        	mExposeVacantPoints = false;

        	// mCaptured is only set together with mActiveFreeEdge in handleFreeEdgeTouchDown, so
        	// the edge is non-null here.
        	if (mCaptured != null) {
        		mActiveFreeEdge.updateBb();
        		mCaptured = null;
        	}
        	mTouchOffset[0] = 0;
        	mTouchOffset[1] = 0;
        	
        	if (mActiveFreeEdge != null) {
	        	// The edge leaves the free list only if tryAttach succeeds; otherwise it stays
	        	// free where it was dropped.
	        	int indx = unit().mFreeEdges.indexOf(mActiveFreeEdge);
        		if (unit().tryAttach(mActiveFreeEdge)) {
        			unit().mFreeEdges.remove(indx);
        		}
	        	      
	        	mActiveFreeEdge.updateBb();
	        	mActiveFreeEdge = null;
        	}
        	
        	break;
        }
        }
        invalidate();
    }
    
    
    /**
     * Priority order: an end point of any free edge within CAPTURE_RAD, then any free edge whose
     * bounding box contains the touch, then a start point within CAPTURE_RAD, and otherwise start
     * a pan. Grabbing an end writes undo and captures it; grabbing a start or body moves the whole
     * edge.
     */
    private void handleFreeEdgeTouchDown (float[] etxy) {
    	// Search in captures
    	for (EditEdge freeEdge : unit().mFreeEdges) {
    		if (freeEdge.mEnd.distance(etxy[0], etxy[1]) < CAPTURE_RAD) {
    			writeUndo();
    			mActiveFreeEdge = freeEdge;
    			mCaptured = freeEdge.mEnd;
    			mLastX = -1;
    			mLastY = -1;
    			
    			mTouchOffset[0] = etxy[0] - mActiveFreeEdge.mStart.x;
    			mTouchOffset[1] = etxy[1] - mActiveFreeEdge.mStart.y;
    			return;
    		}
    	}
    	
    	EditEdge found = findFreeEdgeInPoint(etxy);
    	if (found == null) {
    		for (EditEdge freeEdge : unit().mFreeEdges) {
        		if (freeEdge.mStart.distance(etxy[0], etxy[1]) < CAPTURE_RAD) {
        			writeUndo();
        			mActiveFreeEdge = freeEdge;
        			mLastX = -1;
        			mLastY = -1;
        			
        			mTouchOffset[0] = etxy[0] - mActiveFreeEdge.mStart.x;
        			mTouchOffset[1] = etxy[1] - mActiveFreeEdge.mStart.y;
        			return;
        		}
        	}
    		mActiveFreeEdge = null;
        	mLastX = etxy[0];
		    mLastY = etxy[1];
		    return;
    	}
    	
    	// Only free edges are searched, so the cast holds for what findFreeEdgeInPoint returns.
    	grabFreeEdge((FreeEdge) found);
		
		mTouchOffset[0] = etxy[0] - mActiveFreeEdge.mStart.x;
		mTouchOffset[1] = etxy[1] - mActiveFreeEdge.mStart.y;
		
		// Vacant points are shown only when the edge is grabbed by its body, not by an end or
		// start point.
		mExposeVacantPoints = true;
		
    }
    
    /**
     * Writes undo before the edge can change, and cancels any pan.
     */
    public void grabFreeEdge (FreeEdge edge) {
    	writeUndo();
		
		mActiveFreeEdge = edge;
    	mLastX = -1;
		mLastY = -1;
    }

    
    
    /**
     * Takes the nearest point overall and captures it only if it lies within CAPTURE_RAD. A miss
     * clears the selection and the active edge and starts a pan. With no points at all, nothing
     * changes.
     */
    private void handleCommonTouchDown (float[] etxy) {
    	EditPoint nearest = findNearestPoint(etxy[0], etxy[1]);
    	if (nearest == null) {
    		return;
    	}
		if (MathUtils.getLength(etxy[0], etxy[1],nearest.x, nearest.y) < CAPTURE_RAD) // global rad
		{
		    mTweaked = true;
		    mLastX = -1;
		    mLastY = -1;
		    mTouchOffset[0] = etxy[0] - nearest.x;
		    mTouchOffset[1] = etxy[1] - nearest.y;
		    mCaptured = nearest;
		    if (!mEditBitmapsOnly) {
			    writeUndo();
		    }
		    selectPoint(mCaptured);
		} else {
			setActiveEdge(null);
			mCaptured = null;
			selectPoint(null);
		    mLastX = etxy[0];
		    mLastY = etxy[1];
		}
    }
    
    private void onUpAction () {
    	if (mCaptured != null) {
    		updateRelativeEdges(mCaptured, true);
    	}
    }
    
    private void updateRelativeEdges (EditPoint captured, boolean rescaleBms) {
    	// Refreshes the bounding boxes of every edge hanging below the point and of the edge above
    	// it, so bitmap placement and hit tests follow the move.
    	Set<EditEdge> rels = unit().getAllBottomEdgesOf(captured);
    	
		for (EditEdge rel : rels) {
			rel.updateBb();
		}
		
		EditEdge up = unit().getUpperEdgeOf(captured);
		if (up != null) {
			up.updateBb();
		}
    }
    
    public void moveSelected (float x, float y) {
    	if (mSelectedPoint != null) {
    		// Moves mCaptured, the point grabbed at touch down, to x, y through its owning unit.
    		mCaptured.getOwnUnit().move(mCaptured, x, y);
    	}
    }
    
    /**
     * Linear scan. Because the comparison is strict, the earlier point wins a tie. Returns null
     * when the unit has no points.
     */
    private EditPoint findNearestPoint (float x, float y) {
    	EditPoint near = null;
    	for (EditPoint p : unit().mPoints) {
    		if (near == null) {
    			near = p;
    			continue;
    		} else {
    			if (Math.hypot(p.x - x, p.y - y) < Math.hypot(near.x - x, near.y - y)) {
    				near = p;
    			}
    		}
    	}
    	return near;
    }
    
    /**
     * Returns the first free edge, in list order, whose bounding box contains the point.
     */
    private EditEdge findFreeEdgeInPoint (float[] pXY) {
    	RectF rf;
    	for (EditEdge edge : unit().mFreeEdges) {
    		rf = edge.getBoundingBox();
    		if (rf.contains(pXY[0], pXY[1])) {
    			return edge;
    		}
    	}
    	return null;
    }
   
        
    @Override
    protected void onDraw(Canvas canvas) {
    	// In the layout editor the view draws nothing, since the scene singleton and the resources
    	// may be unavailable there.
    	if (isInEditMode()) {
    		return;
    	}
    	
    	canvas.setDrawFilter(mPaintFilter);    	
    	canvas.setMatrix(mMatrix);
    	
    	// Preview mode skips the background and all overlays, so a thumbnail contains only the
    	// edge bitmaps.
    	if (!mPreviewMode) {
	    	canvas.drawColor(Color.parseColor("#f2f2f2"));
	    	canvas.drawRect(0, 0, mBorderBottomRight[0], mBorderBottomRight[1], mBgPaint);
    	}
    	
    	drawUnit(canvas);
    	
    	if (!mPreviewMode) {
    		drawUnitSkeleton(canvas);
    		drawFreeEdges(canvas);
    		
    		if (mExposeVacantPoints)
    			drawVacantPoints (canvas);
    	}
    }
    

    
    public void toggleVacantPoints (boolean view) {
    	mExposeVacantPoints = view;
    	invalidate();
    }
    
    
    /**
     * Click-attach mode and the vacant-point overlay are switched together.
     */
    public void setOnClickAttachMode (boolean b) {
    	mClickAttachMode = b;
    	toggleVacantPoints(mClickAttachMode);
    }
    
    /**
     * Leaves mPaint filled, green and at alpha 196; later drawing code resets the fields it needs.
     */
    private void drawVacantPoints (Canvas c) {
    	mPaint.setStyle(Paint.Style.FILL);
    	mPaint.setColor(Color.parseColor("#51be00"));
    	mPaint.setAlpha(196);
    	for (EditPoint p : unit().mPoints) {
    		c.drawCircle(p.x, p.y, EXPOSE_RADIUS / getMatrixMultiplier(mMatrix), mPaint);
    	}
    }
        
    private void drawUnit(Canvas canvas) {
    	// Restores full opacity, because drawVacantPoints leaves alpha 196 at the end of the
    	// previous frame.
    	mPaint.setAlpha(255);
    	
    	for (EditEdge sk_edge : unit().mEdges) {
    		if (sk_edge.mPicture.mBitmap == null) {
    			continue;
    		}
    		
    		canvas.drawBitmap(sk_edge.mPicture.mBitmap, sk_edge.mBitmapMatrix, mPaint);
    	}  			
    }
    
    private void drawFreeEdges (Canvas canvas) {
    	for (EditEdge sk_edge : unit().mFreeEdges) {
    		drawFreeEdge (canvas, mPaint, sk_edge);
    	}
    }
    
    /**
     * Draws with the caller's paint as the earlier drawing left it; an edge counts as active when
     * it is the active unit edge.
     */
    private void drawFreeEdge (Canvas canvas, Paint paint, EditEdge free_edge) {
    	if (free_edge.mPicture.mBitmap != null) {
			canvas.drawBitmap(free_edge.mPicture.mBitmap, free_edge.mBitmapMatrix, mPaint);
		}
		
		boolean active = free_edge == mActiveUnitEdge;
		canvas.drawLine(free_edge.mStart.x, free_edge.mStart.y, 
					free_edge.mEnd.x, free_edge.mEnd.y, paint);
		drawPoint (canvas, paint, free_edge.mStart, active);
		drawPoint (canvas, paint, free_edge.mEnd, active);
    }
    
    /**
     * Cycles the active edge by delta with wrap-around. With 5 edges: from index 0 with delta -1
     * it goes to -1, then 4; from index 4 with +1 it goes to 5 % 5 = 0. A negative result always
     * lands on the last edge, so from 0 with -2 it goes to 4.
     */
    public void moveSelection (int delta) {
    	if (unit().mEdges.size() == 0) {
    		return;
    	}
    	
    	int i = 0;
    	if (mActiveUnitEdge != null) {
    		i = unit().mEdges.indexOf(mActiveUnitEdge);
    	}
    	
    	i += delta;
    	
    	if (i < 0) {
    		i = unit().mEdges.size() - 1;
    	}
    	
    	i = i % unit().mEdges.size();
    	
    	setActiveEdge(unit().mEdges.get(i));
    	mActiveUnitEdge.updateBb();
    	invalidate();
    }
    
    /**
     * 	
     * @param canvas canvas to draw on
     */
    public void drawUnitSkeleton(Canvas canvas) {

    	for (EditEdge sk_edge : unit().mEdges) {
			mPaint.setColor(  mEditBitmapsOnly ? COLOR_UNEDITABLE_SKEL : COLOR_NODE_COMMON);
			mPaint.setStrokeWidth(6 / getMatrixMultiplier(mMatrix));
			mPaint.setStyle(Paint.Style.STROKE);
	
			canvas.drawLine(sk_edge.mStart.x, sk_edge.mStart.y, 
					sk_edge.mEnd.x, sk_edge.mEnd.y, mPaint);   		
    	}
    	
    	for (EditPoint point : unit().mPoints) {
    		boolean active = point == mSelectedPoint;
    		// Node colour priority: bitmaps-only gray, then the active colour, then fixed gray,
    		// then the colour for the attachable kind.
    		if (mEditBitmapsOnly) {
    			mPaint.setColor(COLOR_UNEDITABLE_SKEL);
    		} else if (active) {
    			mPaint.setColor(COLOR_NODE_ACTIVE);
    		} else if (point.mFixed) {
    			mPaint.setColor(COLOR_NODE_INVISIBLE);
    		} else {
    			// attachable kind: 0 common, 1 master, 2 slave
    			switch (point.mAttachable) {
				case 0: {
					mPaint.setColor(COLOR_NODE_COMMON);
					break;
				}
				case 1: {
					mPaint.setColor(COLOR_NODE_MASTER);
					break;
				}
				case 2: {
					mPaint.setColor(COLOR_NODE_SLAVE);
					break;
				}
    			}
    		}
			
    		mPaint.setStyle(Paint.Style.FILL);
    		canvas.drawCircle(point.x, point.y, 
    				(active ? NODE_RADIUS_ACTIVE : NODE_RADIUS ) / getMatrixMultiplier(mMatrix), mPaint);
    		
    		// The base point also gets a 17-pixel outline ring.
    		if (point.isBase()) {
    			mPaint.setStyle(Paint.Style.STROKE); 
    			mPaint.setStrokeWidth(4 / getMatrixMultiplier(mMatrix));
        		canvas.drawCircle(point.x, point.y, 17 / getMatrixMultiplier(mMatrix), mPaint);
    		}
    	}
    }
    
    private void drawPoint (Canvas c, Paint paint, EditPoint point, boolean active) {
    }
    
    /**
     * The base point and null are never deleted; undo is written before the deletion, and the
     * selection is then cleared.
     */
    public void deleteSelected () {
    	if (isPointDeletable(mSelectedPoint)) {
    		writeUndo();
    		unit().deletePoint(mSelectedPoint);
    		resetSelection();
    	}
    }
    
    private boolean isPointDeletable (EditPoint p) {
    	return p != null && !p.isBase();
    }
    
    public EditPoint getSelectedPoint () {
    	return mSelectedPoint;
    }
    
    public void selectPoint (EditPoint p) {
    	mSelectedPoint = p;
    	if (mSelectedCallback != null) {
    		if (p != null && !p.isBase()) {
    			mSelectedCallback.onSelected(mSelectedPoint);
    		} else {
        		mSelectedCallback.onUnselected();
    		}
    	}
    	// Makes the edge above the newly selected point the active edge.
    	setActiveEdge(unit().getUpperEdgeOf(p));
    }
    
    public EditEdge getActiveEdge () {
    	return mActiveUnitEdge;
    }
    
    /**
     * Also mirrors the edge into the unit, so the unit's own active edge stays in step with this
     * view.
     */
    public void setActiveEdge (EditEdge e) {
    	mActiveUnitEdge = e;
    	unit().mActiveEdge = e;
    }
    
    /**
     * Centre of the screen in scene units at the default zoom.
     */
    private float[] screenCenter () {
    	return new float[] {
				ScrProps.screenWidth / (2 * mDefaultMultiplier), 
				ScrProps.screenHeight / (2 * mDefaultMultiplier)
			};
    }
    
    /**
     * 
     * @param size A max side size (any side will also have this value).
     * @return square thumbnail of the unit
     */
    @SuppressLint("WrongCall")
	public Bitmap makeThumb (int size) {
    	RectF bb = new RectF();
    	int x = (int) unit().getBasePoint().x, y = (int) unit().getBasePoint().y;
    	//start from base point, make bounding box zero sized
    	bb.set(x, y, x, y);
    	// The box starts as a zero-size rectangle at the base point, then grows to cover every
    	// edge's bounding box.
    	for (EditEdge edge : unit().mEdges) {
    		bb.union(edge.getBoundingBox());
    	}
    	
    	Matrix m = new Matrix();
    	// Converts the scene box to pixels at the default multiplier, then clips it to the screen.
    	m.setScale(getMultiplier(), getMultiplier());
    	m.mapRect(bb);
    	
    	bb.intersect(0, 0, ScrProps.screenWidth, ScrProps.screenHeight);
    	
        Bitmap ops = Bitmap.createBitmap((int)bb.width(), (int)bb.height(), Bitmap.Config.ARGB_8888);
        ops.eraseColor(Color.WHITE);
        Canvas c = new Canvas(ops);
        c.setDrawFilter(mPaintFilter);
        // The translate is applied after setPreviewMode(true), which calls resetViewport, and
        // setPreviewMode(false) calls resetViewport again afterwards.
        setPreviewMode(true);
        mMatrix.postTranslate(-bb.left, -bb.top);
        
        onDraw(c);
        
        setPreviewMode(false);
        
    	BitmapUtils.debugSave(ops, "ops");
                
        // Only kx is used, for both axes, so aspect is kept and the width fills size. E.g. a
        // 200x100 render at size 100 scales by 0.5 to 100x50 at the top of the white square.
        float kx = (float) size / ops.getWidth();
        float ky = (float) size / ops.getHeight();
        Matrix m2 = new Matrix();
        m2.setScale(kx, kx);
        
    	Bitmap b = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
    	b.eraseColor(Color.WHITE);
        Canvas canvas = new Canvas(b);
    	
        canvas.drawBitmap(ops, m2, null);
        
        return b;
    }
    
    private void setPreviewMode (boolean mode) {
    	mPreviewMode = mode;
    	resetViewport();
    }
    
    /**
     * Reads only the X scale entry, which is used as the zoom factor for sizing strokes and
     * circles.
     */
    private static float getMatrixMultiplier (Matrix matr) {
    	float[] m = new float[9];
    	matr.getValues(m);
    	return m[Matrix.MSCALE_X];
    }

	public boolean hasSelected() {
		return mSelectedPoint != null || mActiveUnitEdge != null;
	}

	public void editSelectedPoint() {
		if (mSelectedPoint != null) {
			new EditPointDialog(getContext(), mSelectedPoint).show();
		}
	}
	
	/**
	 * Requires an active edge: it is added to the free edges, detached from the unit, and its box
	 * is refreshed.
	 */
	private void detachActive () {
		EditEdge active = getActiveEdge();
		unit().mFreeEdges.add(active);
		unit().detach(active);
		active.updateBb();
	}
    
	/////////////// 
	////////////  Undo Redo 
	///////////////////////////////////////

	public void writeUndo() {
		UnitDrawingScene.getInstance().writeUndo();
	}
	
	/**
	 * Resets the scene, then clears selection and pan state so no references to the old unit
	 * remain.
	 */
	public void reset () {
		UnitDrawingScene.getInstance().reset();
    	resetSelection();
    	
		mLastX = -1;
		mLastY = -1;
		invalidate();

	}

	/**
	 * Unlike selectPoint(null), this clears the view's fields directly and leaves
	 * unit().mActiveEdge untouched.
	 */
	public void resetSelection() {
		mCaptured = null;
		mSelectedPoint = null;
		mActiveUnitEdge = null;
		mActiveFreeEdge = null;
		if (mSelectedCallback != null) {
			mSelectedCallback.onUnselected();
		}
		invalidate();
	}

}
