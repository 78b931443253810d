/*
 * Button that fills its background with a repeating diagonal pattern of the tap-to-replay string
 * whenever it has no text of its own. The constructor renders the string once into a tile and
 * wraps the tile in a repeating shader rotated 45 degrees. It installs that shader on the same
 * paint onDraw uses.
 */
package ru.prinoto.stickman.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Shader;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.Button;

import ru.prinoto.stickman.R;

public class TapToReplayButton extends Button {

    private Bitmap mTile;
    private Shader mShader;
    private Paint mTilePaint = new Paint();

    public TapToReplayButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        String text = getContext().getString(R.string.tap_to_replay);
        // Measured before the text size is set, so the width uses the paint's default size; the
        // extra 100 pixels space the copies apart.
        int width = (int) (mTilePaint.measureText(text) + 100);
        int height = 80;
        mTile = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

        Canvas c = new Canvas(mTile);
        mTilePaint.setColor(Color.DKGRAY);
        mTilePaint.setFakeBoldText(true);
        mTilePaint.setTextSize(18);
        mTilePaint.setAntiAlias(true);
        c.setDrawFilter(new PaintFlagsDrawFilter(
                0, Paint.FILTER_BITMAP_FLAG));
        // A baseline at y 20 leaves the rest of the 80-pixel-high tile empty, which spaces the
        // rows.
        c.drawText(text, 0, 20, mTilePaint);

        mShader = new BitmapShader(mTile, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
        Matrix m = new Matrix();
        m.setRotate(45);
        mShader.setLocalMatrix(m);

        // Set only after the tile text is drawn, so that text was painted in plain dark gray
        // rather than through the shader.
        mTilePaint.setShader(mShader);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The pattern is painted before super.onDraw, and only when the button has no text.
        if (!isInEditMode() && TextUtils.isEmpty(getText())) {
            canvas.drawPaint(mTilePaint);
        }
        super.onDraw(canvas);
    }
}
