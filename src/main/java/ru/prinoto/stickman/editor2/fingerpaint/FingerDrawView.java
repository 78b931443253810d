/*
 * Keeps a list of drawing commands (bitmaps, strokes, shapes, erasures) and replays them in order
 * onto one screen-sized working bitmap, which onDraw shows under the gesture in progress, the dim
 * frame, the edge line and the brush preview. Touch events build a live path in screen
 * coordinates; when the finger lifts, the path becomes a command that is added to the history and
 * drawn onto the working bitmap at once. Undo, move and the setters all erase the bitmap and
 * replay the whole history, so the history is the only lasting state. The result methods crop that
 * bitmap to the working area or to the joined bounds of all commands.
 */
package ru.prinoto.stickman.editor2.fingerpaint;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Shader.TileMode;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.lansatro.commons.utils.EnvUtils;
import com.lansatro.commons.utils.ScrProps;
import com.lansatro.fingerpaint.R;

import java.util.LinkedList;
import java.util.List;

import ru.prinoto.stickman.editor2.fingerpaint.FingerPaint.DRAW_MODE;
import ru.prinoto.stickman.editor2.fingerpaint.SaveTools.Bg;
import ru.prinoto.stickman.editor2.fingerpaint.SaveTools.Edge;
import ru.prinoto.stickman.editor2.skeleton.MathUtils;

public class FingerDrawView extends ImageView {

    /**
     * Ratio between edge bitmaps as stored and as shown: setEdgeInitialBitmap enlarges by it and
     * getEdgeResult shrinks by it.
     */
    public static float SCALE = 2F;
    
    private static final float TOUCH_TOLERANCE = 3;
    
    /**
     * Top-left corner of the working area inside the screen-sized working bitmap; set by
     * setupWorkingAreas and used to place full bitmaps and crop results.
     */
    int mBmX;
    int mBmY;
    
    /**
     * Tiles the checkers drawable in both directions; used only to paint the eraser preview so
     * that it reads as transparency.
     */
    private Shader mCheckersShader;
    
    /**
     * One replayable step of the drawing. Commands hold their own coordinates, and offset changes
     * them in place, so a MOVE gesture changes the stored history itself.
     */
    interface ICommand {
        /**
         * Screen coordinates.
         */
        RectF boundingBox();
        void draw(Canvas canvas);
        void offset(float dx, float dy);
        FingerPaint.DRAW_MODE mode();
    }
    
    private static class BitmapCommand implements ICommand {
        
        private Bitmap mBitmap;
        
        private float mX;
        private float mY;

        BitmapCommand(Bitmap bm, float x, float y) {
            mBitmap = bm;
            mX = x;
            mY = y;
        }

        @Override
        public RectF boundingBox() {
            // A null bitmap gives a zero-size box at the command's position, and RectF.union in
            // calculateJoinedBB skips empty boxes like it.
            float width = mBitmap == null ? 0 :  mBitmap.getWidth();
            float height = mBitmap == null ? 0 :  mBitmap.getHeight();
            return new RectF(mX, mY, mX + width, mY + height);
        }

        @Override
        public void draw(Canvas canvas) {
            if (mBitmap == null)
                return;
            canvas.drawBitmap(mBitmap, mX, mY, null);
        }

        @Override
        public void offset(float dx, float dy) {
            mX += dx;
            mY += dy;
        }

        @Override
        public DRAW_MODE mode() {
            return DRAW_MODE.BITMAP;
        }
        
    }

    /**
     * A stroke or shape made from a finished gesture. The color comes from mPaint and already
     * carries the brush opacity in its alpha.
     */
    private static class PathCommand implements ICommand {
        
        /**
         * Shared by every PathCommand. Each draw sets color, width and style before use, and
         * setColor also resets alpha, so one command's settings do not carry over to the next.
         */
        private static Paint sOpPaint = new Paint();
        static {
            sOpPaint.setAntiAlias(true);
            sOpPaint.setDither(true);
            sOpPaint.setStrokeJoin(Paint.Join.ROUND);
            sOpPaint.setStrokeCap(Paint.Cap.ROUND);
        }
        
        private static Paint sLayerOpPaint = new Paint();
        
        private Path mPath;
        private int mColor;
        private float mWidth;
        FingerPaint.DRAW_MODE mMode = DRAW_MODE.BRUSH;

        /**
         * The path is copied because onTouchUp resets mPath straight after building the command.
         */
        PathCommand(Path path, int color, float width, FingerPaint.DRAW_MODE mode) {
            mPath = new Path(path);
            mColor = color;
            mWidth = width;
            mMode = mode;
        }
        
        @Override
        public String toString() {
            return "color " + Integer.toHexString(mColor)
                    + ", width " + mWidth
                    + ", mode " + mMode.name();
        }
        
        @Override
        public RectF boundingBox() {
            RectF rectF = new RectF();
            mPath.computeBounds(rectF, true);
            // Half the stroke width plus one pixel covers the stroke outside the geometric path;
            // for example width 30 gives a padding of 16 on each side.
            float padding = mWidth / 2F + 1;
            rectF.inset(-padding, -padding);
            return rectF;
        }

        @Override
        public void draw(Canvas canvas) {
            sOpPaint.setColor(mColor);
            sOpPaint.setStrokeWidth(mWidth);
            switch (mMode) {
            case CIRCLE:
                sOpPaint.setStyle(Paint.Style.FILL);
                canvas.drawPath(mPath, sOpPaint);
                break;
            case BRUSH:
                sOpPaint.setStyle(Paint.Style.STROKE);
                canvas.drawPath(mPath, sOpPaint);
                break;
            case SQUARE:
            case FILL:
                // Fill and stroke overlap along the outline, so drawing both at partial alpha
                // would darken that band. Both are drawn opaque into a layer, and the layer paint,
                // copied before alpha is forced to 255, composites the layer once at the command's
                // own alpha.
                sLayerOpPaint.set(sOpPaint);
                sOpPaint.setAlpha(255);
                canvas.saveLayer(boundingBox(), sLayerOpPaint, Canvas.HAS_ALPHA_LAYER_SAVE_FLAG);
                sOpPaint.setStyle(Paint.Style.FILL);
                canvas.drawPath(mPath, sOpPaint);
                sOpPaint.setStyle(Paint.Style.STROKE);
                canvas.drawPath(mPath, sOpPaint);
                canvas.restore();
                break;
            case MOVE:
            default:
                break;
            }
        }

        @Override
        public void offset(float dx, float dy) {
            mPath.offset(dx, dy);
        }

        @Override
        public DRAW_MODE mode() {
            return mMode;
        }
        
    }
    
    /**
     * Erasure draws its path with PorterDuff CLEAR, which sets the pixels under the stroke to
     * transparent on the working bitmap so that the background painted by onDraw shows through.
     */
    private static class EraseCommand implements ICommand {
        
        private static Paint sOpPaint = new Paint();
        static {
            sOpPaint.setAntiAlias(true);
            sOpPaint.setDither(true);
            sOpPaint.setStrokeJoin(Paint.Join.ROUND);
            sOpPaint.setStrokeCap(Paint.Cap.ROUND);
            sOpPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        }
        
        private Path mPath;
        private float mWidth;
        
        EraseCommand(Path path, float width) {
            mPath = new Path(path);
            mWidth = width;
        }

        @Override
        public RectF boundingBox() {
            RectF rectF = new RectF();
            mPath.computeBounds(rectF, true);
            return rectF;
        }

        @Override
        public void draw(Canvas canvas) {
            sOpPaint.setStrokeWidth(mWidth);
            sOpPaint.setStyle(Paint.Style.STROKE);
            canvas.drawPath(mPath, sOpPaint);
        }

        @Override
        public void offset(float dx, float dy) {
            mPath.offset(dx, dy);
        }

        @Override
        public DRAW_MODE mode() {
            return DRAW_MODE.ERASE;
        }
        
    }
    
    // drawing mode
    FingerPaint.DRAW_MODE mMode = FingerPaint.DRAW_MODE.BRUSH;
    
    /**
     * Holds every command drawn so far. Only clearWorkingBitmap creates it, so one of the setters
     * that calls it must run before onDraw or any result method.
     */
    private Bitmap mWorkingBitmap;
    private Canvas mWorkingBitmapCanvas;
    /**
     * The gesture in progress, in screen coordinates; it stays empty in MOVE mode and is reset
     * after each touch-up.
     */
    private Path mPath = new Path();
    /**
     * Closed copy of the live path that onDraw fills for FILL and SQUARE previews, so an open
     * freehand path still shows as a filled region while it is drawn.
     */
    private Path mHelpingPath = new Path();

    // area
    private Path mDimArea = new Path();
    
    private Paint mBitmapPaint = new Paint(Paint.DITHER_FLAG);
    Paint mPaint = new Paint();
    private Paint mDimPaint = new Paint();
    private Paint mEdgePaint = new Paint();
    private Paint mTextPaint = new Paint();
    private Paint mLayerAlphaPaint = new Paint();
    
    private float mX, mY, mStartX, mStartY;
    private int mAreaWidth, mAreaHeight;

    private boolean mFullScreen = false;
    
    /**
     * Default background color
     */
    private int mBgColor = Color.WHITE;

    // edge line
    int mEdgeLength;
    
    // mode attributes
    int mBrushColor = Color.RED;
    float mBrushWidth = 30f;
    int mBrushOpacity = 255;
    
    /**
     * Replayed from first to last, so later commands cover earlier ones; undo drops the newest
     * entry.
     */
    private LinkedList<ICommand> mHistory = new LinkedList<ICommand>();
    
    // brush preview
    private Path mBrushDemo = new Path();
    /**
     * Rectangle around the preview curve, filled white behind it so the sample stroke shows
     * against a plain card.
     */
    private Path mBrushDemoDim = new Path();
    public boolean mDrawDemoLine = false;
    boolean mBackground = false;
    
    public String mDemoText = "";

    private static final int DIM = Color.parseColor("#ff444444");
    
    public FingerDrawView(Context context) {
        super(context);
        init();
    }

    public FingerDrawView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * The 12 px stroke width and red color are only starting values for mPaint; onTouchUp records
     * whatever width and color mPaint holds when the finger lifts.
     */
    private void init() {
        mBitmapPaint = new Paint(Paint.DITHER_FLAG);

        mPaint.setAntiAlias(true);
        mPaint.setDither(true);
        mPaint.setColor(0xFFFF0000);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setStrokeWidth(12);
        
        mDimPaint.setColor(DIM);
        mDimPaint.setStyle(Style.FILL);
        
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.checkers);
        mCheckersShader = new BitmapShader(bitmap, TileMode.REPEAT, TileMode.REPEAT);
        
        mTextPaint.setTextSize(EnvUtils.isTablet() ? 50 : 30);
        mTextPaint.setColor(Color.parseColor("#444444"));
        mTextPaint.setAntiAlias(true);
        mTextPaint.setTypeface(Typeface.DEFAULT_BOLD);
    }

    /**
     * The bitmap is enlarged by SCALE and placed at the edge line start plus offsets also
     * multiplied by SCALE. With SCALE 2, a 100x40 bitmap and xoffset -50 become 200x80 drawn at
     * start.x - 100. clearWorkingBitmap keeps the history, so the bitmap is added after any
     * existing commands.
     */
    public void setEdgeInitialBitmap(Bitmap bm, int xoffset, int yoffset) {
        clearWorkingBitmap();
        
        Point start = calcEdgeLineStart();

        Bitmap bitmap = Bitmap.createScaledBitmap(bm, 
                (int)(bm.getWidth() * SCALE), 
                (int)(bm.getHeight() * SCALE), 
                true);
        
        BitmapCommand bmComm = new BitmapCommand(bitmap, 
                start.x + xoffset * SCALE,
                start.y + yoffset * SCALE);
        mHistory.add(bmComm);
        
        drawCommands(mWorkingBitmapCanvas);
    }

    /**
     * A null bitmap only clears and replays the existing history; otherwise the bitmap goes at the
     * working area's corner, unscaled.
     */
    public void setFullInitialBitmap(Bitmap bm) {
        clearWorkingBitmap();
        
        if (bm != null) {
            BitmapCommand bmComm = new BitmapCommand(bm, mBmX, mBmY);
            mHistory.add(bmComm);
        }
        
        drawCommands(mWorkingBitmapCanvas);
    }
    
    /**
     * The bitmap is created once at screen size and erased on later calls. Area geometry is
     * recomputed each time because mBmX and mBmY may change with mBackground.
     */
    void clearWorkingBitmap() {
        if (mWorkingBitmap == null) {
            mWorkingBitmap = Bitmap.createBitmap(ScrProps.screenWidth, ScrProps.screenHeight, Bitmap.Config.ARGB_8888);
        } else {
            mWorkingBitmap.eraseColor(Color.TRANSPARENT);
        }
        setupWorkingAreas();
        mWorkingBitmapCanvas = new Canvas(mWorkingBitmap);
    }
    
    /**
     * Works out the working area, the dim frame of four rectangles around it, and the brush
     * preview. With the values here, both branches give the full screen with its corner at (0,0),
     * so every dim rectangle has zero width or height.
     */
    public void setupWorkingAreas() {
        mDimArea.reset();
        
        if (mBackground) {
            
            
            final float scrRatio = (float)ScrProps.screenWidth / (float)ScrProps.screenHeight;
            final float spaceXPx = 0;
            // The vertical margin keeps the screen's aspect ratio: a horizontal margin of 0 gives
            // 0 here as well.
            final float spaceYPx = spaceXPx / scrRatio;

            mAreaWidth = (int) (ScrProps.screenWidth - 2 *  spaceXPx);
            mAreaHeight = (int) (ScrProps.screenHeight - 2 * spaceYPx);
            
            // top
            mDimArea.addRect(0, 
                    0,
                    ScrProps.screenWidth,
                    spaceYPx,
                    Path.Direction.CCW);
            // left
            mDimArea.addRect(0, 
                    0,
                    spaceXPx,
                    ScrProps.screenHeight,
                    Path.Direction.CCW);
            // bottom
            mDimArea.addRect(0, 
                    spaceYPx + mAreaHeight,
                    ScrProps.screenWidth,
                    ScrProps.screenHeight,
                    Path.Direction.CCW);
            // right
            mDimArea.addRect(spaceXPx + mAreaWidth, 
                    0,
                    ScrProps.screenWidth,
                    ScrProps.screenHeight,
                    Path.Direction.CCW);        
            
            mBmX = (int)spaceXPx;
            mBmY = (int)spaceYPx;
            System.err.println(mBmX+" "+mBmY);
        }
        else {
            mAreaWidth = ScrProps.screenWidth;
            mAreaHeight = ScrProps.screenHeight;

            mBmX = 0;
            // The area height equals the screen height, so this centering works out to 0.
            mBmY = (ScrProps.screenHeight - mAreaHeight) / 2;

            // top
            mDimArea.addRect(0, 
                    0,
                    ScrProps.screenWidth,
                    mBmY,
                    Path.Direction.CCW);
            // left
            mDimArea.addRect(0, 
                    0,
                    mBmX,
                    ScrProps.screenHeight,
                    Path.Direction.CCW);
            // bottom
            mDimArea.addRect(0, 
                    mBmY + mAreaHeight,
                    ScrProps.screenWidth,
                    ScrProps.screenHeight,
                    Path.Direction.CCW);
            // right
            mDimArea.addRect(mBmX + mAreaWidth, 
                    0,
                    ScrProps.screenWidth,
                    ScrProps.screenHeight,
                    Path.Direction.CCW);        
        }
        
        // brush preview
        mBrushDemo.reset();
        float demoSize = EnvUtils.isTablet() ? 150 : 75;
        // An S-shaped cubic from (0,0) to (3d,0) with control points at (d,-d) and (2d,d); on a
        // phone d is 75, so the curve is 225 px wide.
        mBrushDemo.cubicTo(demoSize, -demoSize, demoSize * 2, demoSize, demoSize * 3, 0);
        Matrix transf = new Matrix();
        // Moves the curve so that its middle sits at the screen center, for example x = W/2 -
        // 112.5 on a phone.
        transf.setTranslate(ScrProps.screenWidth / 2 - 3 * demoSize / 2, ScrProps.screenHeight / 2);
        mBrushDemo.transform(transf);

        RectF bb = new RectF();
        // With exact set to false the bounds include the control points, so the box spans -d to d
        // vertically before the 50 px padding is added.
        mBrushDemo.computeBounds(bb, false);
        int padding = 50;      
        bb.left -= padding; bb.top -= padding;
        bb.right += padding; bb.bottom += padding;

        mBrushDemoDim.reset();
        mBrushDemoDim.addRect(bb, Path.Direction.CCW);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        setupWorkingAreas();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (isInEditMode()) return;

        // Only the working bitmap holds drawing; the background color is painted under it each
        // frame, which is why CLEAR erasure shows that color.
        canvas.drawColor(mBackground ? mBgColor : Color.WHITE);
        canvas.drawBitmap(mWorkingBitmap, 0, 0, mBitmapPaint);

        // draw current brush
        if (mMode == DRAW_MODE.ERASE) {
            // The eraser preview is painted opaque in the background color so the stroke seems to
            // uncover the background; the EraseCommand built on touch-up clears pixels instead.
            mPaint.setColor(mBgColor);
            mPaint.setAlpha(255);
        }
        else {
            mPaint.setColor(mBrushColor);
            mPaint.setAlpha(mBrushOpacity);
        }
        
        switch (mMode) {
        case CIRCLE:
            mPaint.setStyle(Paint.Style.FILL);
            canvas.drawPath(mPath, mPaint);
            break;
        case BRUSH:
        case ERASE:
            mPaint.setStyle(Paint.Style.STROKE);
            canvas.drawPath(mPath, mPaint);
            break;
        case SQUARE:
            // SQUARE copies its rectangle into the helper path and then falls through into the
            // FILL drawing code.
            mHelpingPath.set(mPath);
        case FILL:
            // At full opacity, fill and stroke can be drawn straight onto the canvas because
            // overlapping them changes nothing.
            if (mBrushOpacity == 255) {
                mPaint.setStyle(Paint.Style.FILL);
                canvas.drawPath(mHelpingPath, mPaint);
                mPaint.setStyle(Paint.Style.STROKE);
                canvas.drawPath(mHelpingPath, mPaint);
            }
            else {
                // The same layer method as PathCommand.draw: opaque fill and stroke drawn into a
                // layer, composited at the brush opacity.
                mPaint.setAlpha(255);
                mLayerAlphaPaint.set(mPaint);
                mLayerAlphaPaint.setAlpha(mBrushOpacity);
                mHelpingPath.computeBounds(mOpsRectF, false);
                // Inset by the full stroke width so the layer never clips the outline, since the
                // stroke reaches half the width outside the path.
                mOpsRectF.inset(-mPaint.getStrokeWidth(), -mPaint.getStrokeWidth());
                canvas.saveLayer(mOpsRectF, mLayerAlphaPaint, Canvas.HAS_ALPHA_LAYER_SAVE_FLAG);
                mPaint.setStyle(Paint.Style.FILL);
                canvas.drawPath(mHelpingPath, mPaint);
                mPaint.setStyle(Paint.Style.STROKE);
                canvas.drawPath(mHelpingPath, mPaint);
                canvas.restore();
                // Restores the brush opacity so that the color onTouchUp reads from mPaint keeps
                // its alpha.
                mPaint.setAlpha(mBrushOpacity);
            }
            break;
        case MOVE:
            break;
        }
        
        if (!mFullScreen) {
            canvas.drawPath(mDimArea, mDimPaint);
        }
        
        // draw line if any
        if (mEdgeLength != 0) {
            mEdgePaint.setColor(Color.BLACK);
            mEdgePaint.setStyle(Paint.Style.STROKE);
            mEdgePaint.setStrokeWidth(10);
        
            // A 10 px black horizontal line centered in the area; with a 720x1280 area at (0,0)
            // and a length of 200 it runs from (260,640) to (460,640).
            Point lineStart = calcEdgeLineStart();
            canvas.drawLine(lineStart.x, lineStart.y, lineStart.x + mEdgeLength, lineStart.y, mEdgePaint);
        }

        // draw brush demo
        if (mDrawDemoLine) {
            // The dim paint is turned white only to fill the preview card and is set back to DIM
            // at once, because the dim frame uses the same paint in the next frame.
            mDimPaint.setColor(Color.WHITE);
            canvas.drawPath(mBrushDemoDim, mDimPaint);
            
            mDimPaint.setColor(DIM);
            if (mMode == DRAW_MODE.ERASE) {
                mPaint.setShader(mCheckersShader);
            }
            mPaint.setStyle(Paint.Style.STROKE);
            canvas.drawPath(mBrushDemo, mPaint);
            // The shader is cleared so that live strokes in later frames are drawn in plain color.
            mPaint.setShader(null);
            
            mBrushDemo.computeBounds(mOpsRectF, true);

            // The text is centered on the curve's exact bounds, with its baseline 10 px below
            // their top, so it sits mostly above the curve.
            canvas.drawText(mDemoText, 
                    mOpsRectF.left + (mOpsRectF.width() - mTextPaint.measureText(mDemoText)) / 2F, 
                    mOpsRectF.top + 10F, 
                    mTextPaint);
        }
    }
    
    /**
     * Scratch rectangle shared by onDraw's layer bounds and text placement, which saves an
     * allocation each frame.
     */
    private static RectF mOpsRectF = new RectF();

    /**
     * Integer division centers the line: x = mBmX + width/2 - length/2, and y is the vertical
     * middle of the area.
     */
    public Point calcEdgeLineStart() {
        int x = mBmX + mAreaWidth / 2 - mEdgeLength / 2;
        int y = mBmY + mAreaHeight / 2;
        return new Point(x, y);
    }

    private void onTouchDown(float x, float y) {
        mPath.reset();
        mHelpingPath.reset();
        // In MOVE mode the paths stay empty, and only the coordinates are kept to measure drag
        // deltas.
        if (mMode != DRAW_MODE.MOVE) {
            mPath.moveTo(x, y);
            mHelpingPath.set(mPath);
        }
        mX = x;
        mY = y;
        mStartX = mX;
        mStartY = mY;
    }

    private void onTouchMove(float x, float y) {
        float dx = x - mX;
        float dy = y - mY;
        // Moves smaller than 3 px on both axes are ignored and mX and mY keep their old values, so
        // small moves add up until one passes the threshold.
        if (Math.abs(dx) >= TOUCH_TOLERANCE || Math.abs(dy) >= TOUCH_TOLERANCE) {
            switch (mMode) {
            case SQUARE:
                mPath.reset();
                mPath.addRect(mStartX, mStartY, x, y, Path.Direction.CCW);
                mPath.close();
                break;
            case CIRCLE: 
                mPath.reset();
                // The radius is the horizontal distance alone: a start of (100,100) and a finger
                // at (140,300) give radius 40.
                mPath.addCircle(mStartX, mStartY, Math.abs(mStartX - x), Path.Direction.CCW);
                mPath.close();
                break;
            case FILL:
            case BRUSH:
            case ERASE:
                // The previous point becomes the control point and the midpoint the end, which
                // smooths the curve; from (10,10) to (20,14) this adds quadTo(10,10,15,12).
                mPath.quadTo(mX, mY, (x + mX) / 2, (y + mY) / 2);
                break;
            case MOVE:
                // Commands are shifted by the same filtered deltas, and updating mX and mY below
                // makes each delta count once.
                moveEverything(dx, dy);
                break;
            }
            mX = x;
            mY = y;
        }
        // Runs on every move event, including ones under the threshold, so the closed preview
        // always matches mPath.
        if (mMode == DRAW_MODE.FILL) {
            mHelpingPath.set(mPath);
            mHelpingPath.close();
        }
    }

    private void onTouchUp(float x, float y) {
        ICommand command = null;
        
        // A command is built only when MathUtils.getLength of the down and up points exceeds 0.1;
        // taps and MOVE gestures add nothing.
        if (MathUtils.getLength(mStartX, mStartY, x, y) > 0.1)
        switch (mMode) {
        case BRUSH:
        case CIRCLE:
        case SQUARE:
            command = new PathCommand(mPath, mPaint.getColor(), mPaint.getStrokeWidth(), mMode);
            break;
        case FILL:
            // The quadratic segments end at midpoints, so a straight line to the last accepted
            // point finishes the stroke before it is closed.
            mPath.lineTo(mX, mY);
            mPath.close();
            command = new PathCommand(mPath, mPaint.getColor(), mPaint.getStrokeWidth(), mMode);
            break;
        case ERASE:
            mPath.lineTo(mX, mY); 
            command = new EraseCommand(mPath, mPaint.getStrokeWidth());
            break;
        default:
        }
        // Only the new command is drawn onto the working bitmap; a full replay is not needed
        // because it belongs on top.
        if (command != null) {
            mHistory.add(command);
            command.draw(mWorkingBitmapCanvas);
        }
        
        // Both paths are reset because the command now holds its own copy, and onDraw would
        // otherwise paint the live preview again.
        mHelpingPath.reset();
        mPath.reset();        
    }

    // shifts all commands
    private void moveEverything(float dx, float dy) {
        // Every command, including initial bitmaps, is shifted, and the bitmap is rebuilt from the
        // shifted history.
        for (ICommand bc : mHistory) {
            bc.offset(dx, dy);
        }

        clearWorkingBitmap();
        drawCommands(mWorkingBitmapCanvas);
        
        invalidate();
    }
    
    void updateBrushColor(int color) {
        mBrushColor = color;
    }
    
    void updateBgColor(int color) {
        mBgColor = color;
        invalidate();
    }
    
    public boolean undo() {
        boolean removed = false;
        if (mHistory.size() != 0) {
            mHistory.pollLast();
            clearWorkingBitmap();
            drawCommands(mWorkingBitmapCanvas);
            invalidate();
            // Returns true only if commands remain after the removal, so it is false both when
            // history was empty and when the last command was just removed.
            removed = mHistory.size() == 0 ? false : true;
        }
        return removed;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Multi-touch events are consumed and ignored so that a second finger does not disturb the
        // live path.
        if (event.getPointerCount() > 1) {
            return true;
        }
        float x = event.getX();
        float y = event.getY();

        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            onTouchDown(x, y);
            invalidate();
            break;
        case MotionEvent.ACTION_MOVE:
            onTouchMove(x, y);
            invalidate();
            break;
        case MotionEvent.ACTION_UP:
            onTouchUp(x, y);
            invalidate();
            break;
        }
        return true;
    }
    
    public Bitmap getBitmapResult() {
        boolean noDrawings = mHistory == null || mHistory.size() == 0;
        Bitmap bitmap = null;
        // Returns null when there is no background and no history; otherwise the composite is
        // cropped to the working area.
        if (mBackground || !noDrawings) {
            Bitmap res = fullScreenResult(Bitmap.Config.ARGB_8888);
            bitmap = Bitmap.createBitmap(res, mBmX, mBmY, mAreaWidth, mAreaHeight);
        } 
        return bitmap;
    }

    private Bitmap fullScreenResult(Bitmap.Config cfg) {
        Bitmap res = Bitmap.createBitmap(mWorkingBitmap.getWidth(), mWorkingBitmap.getHeight(),
                cfg);

        // Negative corners are raised to 0 and written back to the fields, so the crop in
        // getBitmapResult starts inside the bitmap.
        mBmX = mBmX > 0 ? mBmX : 0;
        mBmY = mBmY > 0 ? mBmY : 0;

        Canvas c = new Canvas(res);
        if (mBackground) {
        c.drawColor(mBgColor);
        }
        c.drawBitmap(mWorkingBitmap, 0, 0, mBitmapPaint);
        return res;
    }
    
    public Bg getBgResult() {
        Bg bg = new Bg();
        bg.mBitmap = getBitmapResult();
        
        // The shorter side is scaled to the thumbnail width; for a 720x1280 bitmap the scale is
        // THUMB_SIZE[0]/720. Anything past THUMB_SIZE[1] or to the right is cut off, since the
        // image is anchored at the top-left.
        final float scale = (float)Bg.THUMB_SIZE[0] / (float)Math.min(bg.mBitmap.getWidth(), bg.mBitmap.getHeight()); // cropping
        final Matrix m = new Matrix();
        m.setScale(scale, scale);
        bg.mThumb = Bitmap.createBitmap(Bg.THUMB_SIZE[0], Bg.THUMB_SIZE[1], Bitmap.Config.ARGB_8888);
        final Canvas c = new Canvas(bg.mThumb);
        // Adds bitmap filtering to every draw on this canvas, so the downscaled thumbnail is
        // smoothed.
        c.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.FILTER_BITMAP_FLAG));
        c.drawBitmap(bg.mBitmap, m, null);
        return bg;
    }
    
    public Edge getEdgeResult() {
        Edge edge = new Edge();

        RectF combinedBB = calculateJoinedBB();
        
        Point edgeStart = calcEdgeLineStart();
        // Pads are the distance from the edge line start to the crop's top-left, in unscaled
        // pixels; with SCALE 2, a start at (300,600) and a box at (200,500) give pads of 50 and
        // 50. The length is kept in screen pixels.
        edge.mXPad = (int) ((edgeStart.x - combinedBB.left) / SCALE);
        edge.mYPad = (int) ((edgeStart.y - combinedBB.top) / SCALE);
        edge.mLength = mEdgeLength;
     
        Bitmap full = fullScreenResult(Bitmap.Config.ARGB_8888);
        edge.mBitmap = Bitmap.createBitmap(full, (int)combinedBB.left, (int)combinedBB.top, (int)combinedBB.width(), (int)combinedBB.height());
        // Shrinking is skipped when either side would truncate to 0, since a scaled bitmap cannot
        // have zero size.
        int scaledWidth = (int) (edge.mBitmap.getWidth() / SCALE);
        int scaledHeight = (int) (edge.mBitmap.getHeight() / SCALE);
        if (scaledWidth > 0 && scaledHeight > 0) {
            edge.mBitmap = Bitmap.createScaledBitmap(edge.mBitmap, 
                    (int) (edge.mBitmap.getWidth() / SCALE), 
                    (int) (edge.mBitmap.getHeight() / SCALE), 
                    true);
        }
        
        return edge;        
    }
    
    /**
     * Screen coordinates
     */
    private RectF calculateJoinedBB() {
        // The edge line counts as a box 1 px tall so that it always shapes the crop even with no
        // commands; a zero or negative length adds nothing.
        List<RectF> boxes = new LinkedList<RectF>();
        
        if (mEdgeLength != 0) {
            Point edgeStart = calcEdgeLineStart();
            boxes.add(new RectF(edgeStart.x, edgeStart.y, edgeStart.x + mEdgeLength, edgeStart.y + 1));
        }
        
        for (ICommand bc : mHistory) {
            RectF bb = bc.boundingBox();
            if (bb != null) {
                boxes.add(bc.boundingBox());
            }
        }
        
        // img size
        RectF resultBB = new RectF();
        // RectF.union ignores empty rectangles and replaces an empty target, so the starting empty
        // box does not stretch the result to the origin.
        for (RectF bb : boxes) {
            resultBB.union(bb);
        }
        
        // intersect with working area
        final RectF screenBB = new RectF(mBmX, mBmY, mBmX + mAreaWidth, mBmY + mAreaHeight);
        // When the boxes lie wholly outside the area, or there are none, a one-pixel box at the
        // edge line start stands in, so the crop stays inside the picture.
        if (!resultBB.intersect(screenBB) || (int) resultBB.width() < 1 || (int) resultBB.height() < 1) {
            // The int checks use the same truncation as the crop in getEdgeResult, so a box 0.6 px
            // wide counts as empty.
            Point edgeStart = calcEdgeLineStart();
            resultBB.set(edgeStart.x, edgeStart.y, edgeStart.x + 1, edgeStart.y + 1);
        }
        
        return resultBB;
    }
    
    private void drawCommands(Bitmap targetBm) {
        Canvas canvas = new Canvas(targetBm);
        drawCommands(canvas);
    }
    
    /**
     * Plays the commands in history order on the given canvas without clearing it; callers erase
     * the bitmap first when they replay.
     */
    private void drawCommands(Canvas canvas) {
        for (ICommand command : mHistory) {
            command.draw(canvas);
        }
    }
    
    /**
     * Unlike setEdgeInitialBitmap, the bitmap and offsets are used in screen pixels without SCALE,
     * and the view is not invalidated here.
     */
    public void addBitmapCommand(Bitmap bm, int xoffset, int yoffset) {
        Point start = calcEdgeLineStart();
        
        BitmapCommand bmComm = new BitmapCommand(bm, 
                start.x + xoffset,
                start.y + yoffset);
        mHistory.add(bmComm);

        clearWorkingBitmap();
        drawCommands(mWorkingBitmapCanvas);
    }
    
    /**
     * Keeps the given list itself, not a copy, so later gestures, moves and undos change the
     * caller's list.
     */
    public void setHistory(LinkedList<ICommand> list) {
        mHistory = list;
        clearWorkingBitmap();
        drawCommands(mWorkingBitmapCanvas);
        invalidate();
    }
    
    /**
     * Returns the live list; MOVE gestures change its commands' coordinates in place.
     */
    public List<ICommand> getHistory() {
        return mHistory;
    }
    
}
