/*
 * Lets the user add a colored border to a cropped bitmap and its outline path taken from
 * AppStatic, preview it, and send the result out as an edge bundle. onCreate reads
 * AppStatic.sResult and sResultBorder and finishes at once if either is null. The seek bar and the
 * color broadcasts write width and color straight into ItemPreview fields, then invalidate it. The
 * create button renders offscreen through getEdgeResult, packs the result with
 * SkeletonActivity.packEdgeData, broadcasts FingerPaint.ACTION_VECTOR_CUT locally and finishes.
 * The color receiver is registered only between onStart and onStop.
 */
package ru.prinoto.stickman.editor2;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import com.lansatro.commons.utils.Analytics;
import com.lansatro.commons.utils.ScrProps;
import com.lansatro.commons.utils.UIUtils;
import com.lansatro.fingerpaint.R;

import ru.prinoto.stickman.editor2.fingerpaint.FingerPaint;
import ru.prinoto.stickman.editor2.fingerpaint.SaveTools;
import ru.prinoto.stickman.editor2.holocolorpicker.PaletteFragment;
import ru.prinoto.stickman.editor2.holocolorpicker.PickerFragment;
import ru.prinoto.stickman.editor2.skeleton.SkeletonActivity;
import ru.prinoto.stickman.editor2.widget2.PictureMoverView;

public class CroppedSetupActivity extends Activity {

	/**
	 * Divides the result bitmap size and the pad offsets in getEdgeResult; at 1 they pass
	 * unchanged.
	 */
	private static float SCALE = 1f;
	private SeekBar mSeekBorder;
	private ImageButton mColor;
	public ItemPreview mPreview;
	public Bitmap mCropped;
	public Path mBorderPath;
	private ImageButton mDoCreate;
	private RelativeLayout mColorContainer;
	private boolean mColorFragUsed = false;
	private PickerFragment mPickerFragment;
	private PaletteFragment mPaletteFragment;
	/**
	 * Stays 0 unless processEditEdge reads it from the intent bundle, where a missing id gives -1;
	 * it is handed to packEdgeData as is.
	 */
	private int mEdgeId;
	
	private BroadcastReceiver mFragmentsReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A color change falls back to red when the extra is missing. A pick request opens the
			// picker in its non-background mode.
			if (FingerPaint.ACTION_COLOR_CHANGED.equals(intent.getAction())) {
				int color = intent.getIntExtra(FingerPaint.EXTRA_COLOR_CHANGED, Color.RED);
				onColorChanged(color, Paint.Style.STROKE);
			} else if (FingerPaint.ACTION_PICK_NEW_COLOR.equals(intent.getAction())) {
				mPickerFragment.mBgMode = false;
				mPickerFragment.show(getFragmentManager(), "picker");
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ScrProps.initialize(this);
		UIUtils.basicWindowSetup(this);
		
		setContentView(R.layout.cut_item_setup);
		
		mPreview = (ItemPreview) findViewById(R.id.item_preview);
		mCropped = AppStatic.sResult;
		mBorderPath = AppStatic.sResultBorder;
		
		// Returning after finish keeps the view wiring below from ever seeing a null bitmap or
		// path.
		if (mCropped == null || mBorderPath == null) {
			finish();
			return;
		}
		
		mPreview.setData(mCropped, mBorderPath);
		mPickerFragment = new PickerFragment();
		mPaletteFragment = new PaletteFragment();
		// The palette lives in color_frag inside mColorContainer, which is hidden at the end of
		// onCreate and shown only by showPalette.
		getFragmentManager().beginTransaction().add(R.id.color_frag, mPaletteFragment).commit();
		
		mSeekBorder = (SeekBar) findViewById(R.id.seek_border_width);
		mSeekBorder.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			    onWidthChanged(progress);
			}
		});
		
		mColor = (ImageButton) findViewById(R.id.select_color);
		mColor.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showPalette();
				// On the first palette open only, the border width starts at 0, and doDraw skips a
				// zero-width border, so width is set to half the seek bar range and color to red
				// to make the border visible. For example, a max of 100 gives width 50.
				if (!mColorFragUsed) {
					int val = mSeekBorder.getMax() / 2;
					mSeekBorder.setProgress(val);
					onWidthChanged(val);
					onColorChanged(Color.RED, Paint.Style.STROKE);
				}
				mColorFragUsed = true;
			}
		});
		
		mDoCreate = (ImageButton) findViewById(R.id.do_create_item);
		mDoCreate.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				SaveTools.Edge edge = mPreview.getEdgeResult();
				Bundle extras = SkeletonActivity.packEdgeData(edge.mBitmap,
						edge.mXPad, edge.mYPad, mEdgeId, edge.mLength);
				
				Intent intent = new Intent(FingerPaint.ACTION_VECTOR_CUT);
				intent.putExtra(FingerPaint.EXTRA_EDGE_BUNDLE, extras);
				// Delivers the packed edge as a local broadcast instead of an activity result,
				// then closes.
				LocalBroadcastManager.getInstance(CroppedSetupActivity.this).sendBroadcast(intent);
				
				finish();
			}
		});
		
		mColorContainer = (RelativeLayout) findViewById(R.id.color_container);
		ImageButton btnClose = (ImageButton) findViewById(R.id.close_brush_sett);
		btnClose.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mColorContainer.setVisibility(View.GONE);
			}
		});
		// Seeds the palette with the preview's current border color, red unless changed.
		mPaletteFragment.setCurrentColor(mPreview.mBorderColor);
		
		// An intent carrying an edge bundle means an existing edge is being edited, so its length
		// and id are taken from it.
		if (getIntent().hasExtra(FingerPaint.EXTRA_EDGE_BUNDLE)) {
			processEditEdge();
		}
		
		mColorContainer.setVisibility(View.GONE);
		
		Analytics.screenView("croppedsetup");
	}

	@Override
	protected void onStart() {
		super.onStart();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(FingerPaint.ACTION_COLOR_CHANGED);
		intentFilter.addAction(FingerPaint.ACTION_PICK_NEW_COLOR);
		LocalBroadcastManager.getInstance(this).registerReceiver(mFragmentsReceiver, intentFilter);
	}

	@Override
	protected void onStop() {
		super.onStop();
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mFragmentsReceiver);
	}

	private void processEditEdge() {
		
		Bundle b = getIntent().getBundleExtra(FingerPaint.EXTRA_EDGE_BUNDLE);
		// Defaults to 100 when the length is missing, replacing the view's own default of 300.
		mPreview.mEdgeLength = b.getInt(FingerPaint.EXTRA_EDGE_LENGTH, 100);
		mEdgeId = b.getInt(FingerPaint.EXTRA_EDGE_ID, -1);
	}
	
	public void showPalette() {
		mColorContainer.setVisibility(View.VISIBLE);
	}

	@Override
	public void onBackPressed() {
		// Back closes an open palette first and leaves the activity only when it is already
		// hidden.
		if (mColorContainer.getVisibility() == View.VISIBLE) {
			mColorContainer.setVisibility(View.GONE);
		} else {
			super.onBackPressed();
		}
	}
	
	/**
	 * Empty and without a super call, so nothing is written to the state bundle here.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
	}
	
	/**
	 * The seek bar progress is used directly as the stroke width in pixels.
	 */
	public void onWidthChanged(int width) {
		mPreview.mBorderWidth = width;
		mPreview.invalidate();
	}
	
	public void onColorChanged(int newColor, Paint.Style style) {
		mPreview.mBorderColor = newColor;
		mPreview.invalidate();
	}
	
	/**
	 * Draws the cropped bitmap and its border through a matrix that centers the bitmap and applies
	 * PictureMoverView's mMatrix. It also draws a horizontal edge line and dims everything outside
	 * a square of 7/8 of the smaller screen side.
	 */
	public static class ItemPreview extends PictureMoverView {
		
		private Bitmap mCropped;
		private Path mBorderPath;
		private Matrix mOpMatrix = new Matrix();
		
		private Paint mPaint = new Paint();
		private Paint mEdgePaint = new Paint();
		private Paint mBgPaint = new Paint();
		
		private int mBorderWidth = 0;
		private int mBorderColor = Color.RED;
		private int mEdgeLength = 300;
		
		private Path mDimArea = new Path();
		private Paint mDimPaint = new Paint();
		
		private float[] mInitialOffset = new float[] {0, 0};
		
		private int mBmWidth;
		private int mBmHeight;
		int mBmX;
		int mBmY;
		
		public ItemPreview(Context context, AttributeSet attrs) {
			super(context, attrs);
			mPaint.setStyle(Paint.Style.STROKE);
			mPaint.setStrokeJoin(Paint.Join.ROUND);
			mPaint.setAntiAlias(true);
			
			// On a 1080x1920 screen the square is 945 pixels, with mBmX = (1080-945)/2 = 67 and
			// mBmY = (1920-945)/2 = 487, using integer division.
			mBmWidth = ScrProps.minDim() * 7 / 8;
			mBmHeight = ScrProps.minDim() * 7 / 8;
			mBmX = (ScrProps.screenWidth - mBmWidth) / 2;
			mBmY = (ScrProps.screenHeight - mBmHeight) / 2;
			
			// Dimming for area that will be excluded
			mDimArea.addRect(0, 0, ScrProps.screenWidth, mBmY, Path.Direction.CCW);
			// The four strips overlap at the corners. They share one direction, so a fill paints
			// the overlaps once.
			mDimArea.addRect(0, 0, mBmX, ScrProps.screenHeight, Path.Direction.CCW);
			mDimArea.addRect(0, mBmY + mBmHeight, ScrProps.screenWidth, ScrProps.screenHeight, Path.Direction.CCW);
			mDimArea.addRect(mBmX + mBmWidth, 0, ScrProps.screenWidth, ScrProps.screenHeight, Path.Direction.CCW);
			mDimPaint.setColor(Color.parseColor("#ff444444"));
			mDimPaint.setStyle(Paint.Style.FILL);
			
			Bitmap bg = BitmapFactory.decodeResource(getResources(),
					R.drawable.checkers_weak);
			mBgPaint.setShader(new BitmapShader(bg, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT));
		}
		
		public void setData(Bitmap source, Path border) {
			mCropped = source;
			mBorderPath = border;
			
			// Centers the bitmap on the screen. A 400-pixel-wide bitmap on a 1080-wide screen gets
			// x offset 540-200 = 340.
			mInitialOffset[0] = ScrProps.screenWidth / 2 - mCropped.getWidth() / 2;
			mInitialOffset[1] = ScrProps.screenHeight / 2 - mCropped.getHeight() / 2;
		}

		@Override
		public void commit() {
			
		}
		
		@Override
		public void onDraw(Canvas canvas) {
			// In the layout editor only the white background is drawn, since no data is set there.
			canvas.drawColor(Color.WHITE);
			if (isInEditMode()) {
				return;
			}
			canvas.drawPaint(mBgPaint);
			doDraw(canvas, matrix(), true);

			// Drawn last so the dim covers everything outside the allowed square, including parts
			// of the edge line.
			canvas.drawPath(mDimArea, mDimPaint);
		}
		
		/**
		 * preConcat applies mMatrix first in bitmap coordinates, then the centering translate. The
		 * single mOpMatrix is reused, so each call overwrites what earlier calls returned.
		 */
		private Matrix matrix() {
			mOpMatrix.reset();
			mOpMatrix.setTranslate(mInitialOffset[0], mInitialOffset[1]);
			mOpMatrix.preConcat(mMatrix);
			return mOpMatrix;
		}

		private SaveTools.Edge getEdgeResult() {
			SaveTools.Edge edge = new SaveTools.Edge();
			
			// A screen-sized transparent canvas is used, drawn without background or edge line, so
			// only border and bitmap pixels are opaque.
			Bitmap fullBm = Bitmap.createBitmap(ScrProps.screenWidth, ScrProps.screenHeight, Bitmap.Config.ARGB_8888);
					
			Canvas c = new Canvas(fullBm);
			doDraw(c, matrix(), false);
			
			RectF bb = getResultBB();
			// Crops to the bounding box, with each float coordinate truncated to int.
			Bitmap res = Bitmap.createBitmap(fullBm,
					(int) bb.left, (int) bb.top, (int) bb.width(), (int) bb.height());
			
			res = Bitmap.createScaledBitmap(res, (int) (res.getWidth() / SCALE),
					(int) (res.getHeight() / SCALE), true);
			
			// coords relative to the top-left of the result bitmap
			RectF combinedBB = getResultBB();
			// Pads locate the edge line start relative to the crop's top-left. With edgeStart.x
			// 390 and box left 67, mXPad is 323.
			Point edgeStart = calcEdgeLineStart();
			edge.mBitmap = res;
			edge.mXPad = (int) ((edgeStart.x - combinedBB.left) / SCALE);
			edge.mYPad = (int) ((edgeStart.y - combinedBB.top) / SCALE);
			edge.mLength = mEdgeLength;
			return edge;
		}
		
		private Bitmap getItemBitmap() {
			Bitmap fullBm = Bitmap.createBitmap(ScrProps.screenWidth, ScrProps.screenHeight, Bitmap.Config.ARGB_8888);
			return Bitmap.createBitmap(fullBm,
					mBmX, mBmY, mBmX + mBmWidth, mBmY + mBmHeight);
		}
		
		private RectF getResultBB() {
			RectF cropped = new RectF(0, 0, mCropped.getWidth(), mCropped.getHeight());
			// Grows the bitmap rectangle by the border width on every side so the stroke around
			// the outline is kept.
			cropped.inset(-mBorderWidth, -mBorderWidth);
			
			matrix().mapRect(cropped);
			
			Point edgeStart = calcEdgeLineStart();
			// Using y+1 gives the box at least one pixel row at the edge line's height, so the
			// line's start and end both fall inside.
			cropped.union(edgeStart.x, edgeStart.y + 1);
			cropped.union(edgeStart.x + mEdgeLength, edgeStart.y + 1);
			
			RectF allowedArea = new RectF(mBmX, mBmY, mBmX + mBmWidth,
					mBmY + mBmHeight);
			cropped.intersect(allowedArea);
			return cropped;
		}
		
		/**
		 * The border is stroked before the bitmap, so the bitmap's opaque pixels cover the inner
		 * half of the stroke.
		 */
		private void doDraw(Canvas canvas, Matrix resultMatrix, boolean edgeLine) {
			mPaint.setColor(mBorderColor);
			mPaint.setStrokeWidth(mBorderWidth);
			mPaint.setStyle(Paint.Style.STROKE);
			
			// Works on a copy so closing and transforming leave mBorderPath, shared with the
			// activity and AppStatic, untouched.
			Path p = new Path(mBorderPath);
			p.close();
			p.transform(resultMatrix);
			
			// Android treats stroke width 0 as a hairline, so the border is skipped entirely
			// rather than drawn one pixel thin.
			if (mBorderWidth != 0) {
				canvas.drawPath(p, mPaint);
			}
			
			canvas.drawBitmap(mCropped, resultMatrix, null);
			
			// edge
			if (edgeLine && mEdgeLength != 0) {
				mEdgePaint.setColor(Color.BLACK);
				mEdgePaint.setStyle(Paint.Style.STROKE);
				mEdgePaint.setStrokeWidth(10);
				Point ptStart = calcEdgeLineStart();
				canvas.drawLine(ptStart.x, ptStart.y, ptStart.x + mEdgeLength, ptStart.y, mEdgePaint);
			}
		}
		
		/**
		 * Centers the line horizontally at the view's vertical middle. For a view 1080 wide and
		 * length 300, x = 540-150 = 390. This uses view size, while the dim square uses screen
		 * size.
		 */
		private Point calcEdgeLineStart() {
			int x = getWidth() / 2 - mEdgeLength / 2;
			int y = getHeight() / 2;
			return new Point(x, y);
		}

	}
	
}
