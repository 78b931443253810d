/*
 * Builds the paint editor's tool bar from an inflated layout and routes each button press to the
 * FingerPaint object after updating which tool looks active. Brush, eraser and move are single
 * buttons. Fill, square, circle, cut and background sit in a LinearLayout strip that collapses to
 * the current shape tool and expands on a long press. rearrangeToolsString reorders that strip and
 * marks the current shape tool with a triangle. mFingerpaint must be assigned before init or any
 * click, since every click branch calls it.
 */
package ru.prinoto.stickman.editor2.fingerpaint;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.lansatro.commons.utils.Analytics;
import com.lansatro.commons.utils.EnvUtils;
import com.lansatro.commons.utils.PrefUtils;
import com.lansatro.commons.utils.ScrProps;
import com.lansatro.fingerpaint.R;

/**
 * The view listens to clicks on every button, but to long presses only on fill, circle and square;
 * setupViews wires all of these.
 */
public class ControlsWidget extends RelativeLayout implements View.OnLongClickListener, View.OnClickListener{

    private ImageButton mBrush;
    private ToolStringButton mCircle;
    private ToolStringButton mSquare;
    private ToolStringButton mFill;
    private ToolStringButton mCut;
    private ImageButton mDoCreate;
    private ImageButton mEraser;
    private ToolStringButton mBg;
    private ImageButton mMove;
    private ImageButton mUndo;
    
    /**
     * Holds the strip buttons; rearrangeToolsString rebuilds their order.
     */
    private LinearLayout mToolsString;
    
    /**
     * Receives every tool action. It is public so the owner can set it, and clicks fail with a
     * NullPointerException if it is left unset.
     */
    public FingerPaint mFingerpaint;
    
    /**
     * When true, the background button is never added to the strip and is never made visible on a
     * long press. A change takes effect at the next rearrangeToolsString or long press.
     */
    public boolean mHideBg = true;

    public ControlsWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(getContext()).inflate(R.layout.fingerpaint_controls, this);
        
        setupViews();
        
        // mBgPaint's initializer has already run here, because field initializers run right after
        // super and before the rest of the constructor.
        mBgPaint.setColor(Color.DKGRAY);
        
        // ViewGroups skip onDraw by default; without this the dark strip would not be painted.
        setWillNotDraw(false);

    }

    private Paint mBgPaint = new Paint();
    
    @Override
    protected void onDraw(Canvas canvas) {
        // The strip is sized from the create button and the screen, not from this view. On tablets
        // or in landscape it is a column of that button's width along the right edge; otherwise it
        // is a row of its height across the top.
        int d;
        if (EnvUtils.isTablet() || EnvUtils.isLandscape()) {
            d = mDoCreate.getWidth();
            canvas.drawRect(ScrProps.screenWidth - d, 0, ScrProps.screenWidth, ScrProps.screenHeight, mBgPaint);
        } else {
            d = mDoCreate.getHeight();
            canvas.drawRect(0, 0, ScrProps.screenWidth, d, mBgPaint);
        }
    }

    public void init() {
        mFill.mShowTriangle = true;
        // Goes through onClick, so the brush becomes the active tool and FingerPaint is told;
        // mFingerpaint must already be set.
        mBrush.performClick();
        rearrangeToolsString(FingerPaint.DRAW_MODE.FILL);
    }

    /**
     * Both shape buttons are visible only after a long press, because each shape mode hides at
     * least one of them.
     */
    public boolean isOpen() {
        return mCircle.getVisibility() == View.VISIBLE && mSquare.getVisibility() == View.VISIBLE;
    }

    /**
     * Collapses the strip back to whichever button carries the triangle; if none does, nothing
     * changes.
     */
    public void close() {
        if (mFill.mShowTriangle) {
            setFillMode();
        } else if (mCircle.mShowTriangle) {
            setCircleMode();
        } else if (mSquare.mShowTriangle) {
            setSquareMode();
        }
    }

    /**
     * Active state is inverted: unselectAllButtons sets every tool to selected, and the chosen
     * tool is then set back to unselected.
     */
    public void setBrushMode() {
        unselectAllButtons();
        mBrush.setSelected(false);
    }

    public void setEraseMode() {
        unselectAllButtons();
        mEraser.setSelected(false);
    }

    public void setMoveMode() {
        unselectAllButtons();
        mMove.setSelected(false);
    }

    /**
     * Hides every other strip button but leaves fill's own visibility as it was, so fill stays
     * shown only if it already was.
     */
    public void setFillMode() {
        unselectAllButtons();
        mSquare.setVisibility(View.GONE);
        mCircle.setVisibility(View.GONE);
        mCut.setVisibility(View.GONE);
        mBg.setVisibility(View.GONE);
        mFill.setSelected(false);
    }

    public void setSquareMode() {
        unselectAllButtons();
        mFill.setVisibility(View.GONE);
        mCircle.setVisibility(View.GONE);
        mCut.setVisibility(View.GONE);
        mBg.setVisibility(View.GONE);
        mSquare.setSelected(false);
    }

    public void setCircleMode() {
        unselectAllButtons();
        mSquare.setVisibility(View.GONE);
        mFill.setVisibility(View.GONE);
        mCut.setVisibility(View.GONE);
        mBg.setVisibility(View.GONE);
        mCircle.setSelected(false);
    }

    /**
     * Undo, create, cut and background are not touched, so their selected state never changes
     * here.
     */
    private void unselectAllButtons() {
        mBrush.setSelected(true);
        mEraser.setSelected(true);
        mFill.setSelected(true);
        mSquare.setSelected(true);
        mCircle.setSelected(true);
        mMove.setSelected(true);
    }

    /**
     * Rebuilds the strip from scratch, so no button is added twice. A mode other than FILL, CIRCLE
     * or SQUARE leaves the strip empty. For CIRCLE on a portrait phone with mHideBg true, the
     * order is circle, fill, square, cut. Elsewhere it is cut, square, fill, circle, with
     * background first when shown.
     */
    private void rearrangeToolsString(FingerPaint.DRAW_MODE mode) {
        mToolsString.removeAllViews();
        
        if (mode == FingerPaint.DRAW_MODE.FILL) {
            if (EnvUtils.isPortPhone()) {
                mToolsString.addView(mFill);
                mToolsString.addView(mSquare);
                mToolsString.addView(mCircle);
                mToolsString.addView(mCut);
                if(!mHideBg) {
                    mToolsString.addView(mBg);
                }
            }  else {
                if(!mHideBg) {
                    mToolsString.addView(mBg);
                }
                mToolsString.addView(mCut);
                mToolsString.addView(mCircle);
                mToolsString.addView(mSquare);
                mToolsString.addView(mFill);
            }
            // Only the active shape tool shows the triangle, and close reads it to pick the mode
            // to collapse to.
            mFill.mShowTriangle = true;
            mSquare.mShowTriangle = false;
            mCircle.mShowTriangle = false;
        } else if (mode == FingerPaint.DRAW_MODE.CIRCLE) {
            if (EnvUtils.isPortPhone()) {
                mToolsString.addView(mCircle);
                mToolsString.addView(mFill);
                mToolsString.addView(mSquare);
                mToolsString.addView(mCut);
                if(!mHideBg) {
                    mToolsString.addView(mBg);
                }
            } else {
                if(!mHideBg) {
                    mToolsString.addView(mBg);
                }
                mToolsString.addView(mCut);
                mToolsString.addView(mSquare);
                mToolsString.addView(mFill);
                mToolsString.addView(mCircle);
            }
            mFill.mShowTriangle = false;
            mSquare.mShowTriangle = false;
            mCircle.mShowTriangle = true;
        } else if (mode == FingerPaint.DRAW_MODE.SQUARE) {
            if (EnvUtils.isPortPhone()) {
                mToolsString.addView(mSquare);
                mToolsString.addView(mCircle);
                mToolsString.addView(mFill);
                mToolsString.addView(mCut);
                if(!mHideBg) {
                    mToolsString.addView(mBg);
                }
            } else {
                if(!mHideBg) {
                    mToolsString.addView(mBg);
                }
                mToolsString.addView(mCut);
                mToolsString.addView(mFill);
                mToolsString.addView(mCircle);
                mToolsString.addView(mSquare);
            }
            mFill.mShowTriangle = false;
            mSquare.mShowTriangle = true;
            mCircle.mShowTriangle = false;
        } 
    }
    
    @Override
    public boolean onLongClick(View v) {
        Analytics.event("ui", "tool_string", "open");
        PrefUtils.cancel("fingerpaint.tools");
        
        // Expands the strip without changing the active tool or the order; close or a click on a
        // strip button collapses it again.
        mFill.setVisibility(View.VISIBLE);
        mCircle.setVisibility(View.VISIBLE);
        mSquare.setVisibility(View.VISIBLE);
        mCut.setVisibility(View.VISIBLE);
        if(!mHideBg) {
            mBg.setVisibility(View.VISIBLE);
        }
        // Returning true consumes the long press, so the same press does not also trigger onClick.
        return true;
    }
    
    private void setupViews() {
        mBrush = (ImageButton) findViewById(R.id.raster_brush);
        mBrush.setOnClickListener(this);

        // Cut and background get no long-press listener, so only fill, circle and square can
        // expand the strip.
        mFill = (ToolStringButton) findViewById(R.id.raster_fill);
        mFill.setOnClickListener(this);
        mFill.setOnLongClickListener(this);

        mCircle = (ToolStringButton) findViewById(R.id.raster_circle);
        mCircle.setOnClickListener(this);
        mCircle.setOnLongClickListener(this);

        mCut = (ToolStringButton) findViewById(R.id.raster_cut);
        mCut.setOnClickListener(this);

        mSquare = (ToolStringButton) findViewById(R.id.raster_square);
        mSquare.setOnClickListener(this);
        mSquare.setOnLongClickListener(this);

        mEraser = (ImageButton) findViewById(R.id.raster_erase);
        mEraser.setOnClickListener(this);

        mBg = (ToolStringButton) findViewById(R.id.raster_bg);
        mBg.setOnClickListener(this);
        
        mMove = (ImageButton) findViewById(R.id.raster_move);
        mMove.setOnClickListener(this);

        mUndo = (ImageButton) findViewById(R.id.raster_undo);
        mUndo.setOnClickListener(this);
        
        mDoCreate = (ImageButton) findViewById(R.id.do_create_item);
        mDoCreate.setOnClickListener(this);
        
        mToolsString = (LinearLayout) findViewById(R.id.tools_string);
    }

    /**
     * Each branch updates button state and strip layout before notifying FingerPaint.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.raster_bg) {
            // Background and cut both end with the brush active. setFillMode collapses the strip
            // to fill, then setBrushMode clears fill's active state and marks the brush.
            setFillMode();
            setBrushMode();
            rearrangeToolsString(FingerPaint.DRAW_MODE.FILL);
            mFingerpaint.onClickBg();
        } else if (v.getId() == R.id.raster_fill) {
            setFillMode();
            rearrangeToolsString(FingerPaint.DRAW_MODE.FILL);
            mFingerpaint.onClickFill();
        } else if (v.getId() == R.id.raster_brush) {
            setBrushMode();
            mFingerpaint.onClickBrush();
        } else if (v.getId() == R.id.raster_erase) {
            setEraseMode();
            mFingerpaint.onClickErase();
        } else if (v.getId() == R.id.raster_undo) {
            mFingerpaint.onClickUndo();
        } else if (v.getId() == R.id.do_create_item) {
            mFingerpaint.onClickApply();
        } else if (v.getId() == R.id.raster_circle) {
            Analytics.event("ui", "tool_string", "circle");
            // The strip is reordered with circle at its start on portrait phones and at its end
            // elsewhere. setCircleMode then hides the other strip buttons and marks circle active.
            rearrangeToolsString(FingerPaint.DRAW_MODE.CIRCLE);
            setCircleMode();
            mFingerpaint.onClickCircle();
        } else if (v.getId() == R.id.raster_square) {
            Analytics.event("ui", "tool_string", "square");
            rearrangeToolsString(FingerPaint.DRAW_MODE.SQUARE);
            setSquareMode();
            mFingerpaint.onClickSquare();
        } else if (v.getId() == R.id.raster_move) {
            setMoveMode();
            mFingerpaint.onClickMove();
        } else if (v.getId() == R.id.raster_cut) {
            Analytics.event("ui", "tool_string", "cut");
            setFillMode();
            setBrushMode();
            rearrangeToolsString(FingerPaint.DRAW_MODE.FILL);
            mFingerpaint.onClickCut();
        }
    }
    
    /**
     * Image button that can draw a triangle marker at its lower left; the strip tools use it.
     */
    public static class ToolStringButton extends ImageButton {

        public boolean mShowTriangle = false;
        
        private Bitmap mTriangle;
        
        public ToolStringButton(Context context, AttributeSet attrs) {
            super(context, attrs);
            // Each instance decodes its own triangle bitmap when it is constructed.
            mTriangle = BitmapFactory.decodeResource(context.getResources(), R.drawable.triangle);
        }
        
        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            
            // The flag is only read here, so a change shows at the button's next redraw.
            if (mShowTriangle) {
                int margin = 8;
                // Places the triangle 8 pixels from the left and bottom edges. For example, a
                // 96-pixel-high button with a 20-pixel triangle draws it at x 8, y 68.
                int h = getHeight() - mTriangle.getHeight() - margin;
                canvas.drawBitmap(mTriangle, margin, h, null);
            }
        }
    }

}
