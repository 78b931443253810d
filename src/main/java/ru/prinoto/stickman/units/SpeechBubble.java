package ru.prinoto.stickman.units;

import android.graphics.Color;
import android.graphics.Paint;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import com.lansatro.commons.utils.ScrProps;

import ru.prinoto.stickman.StickmanApp;
import ru.prinoto.stickman.units.drawers.AbstractDrawer;
import ru.prinoto.stickman.units.drawers.SpeechBubbleDrawer;

/**
 * A unit whose edge image is a nine-patch bubble stretched around a text. Text and colour are kept
 * in the unit's metadata, which SceneHelper writes into the "meta" attribute of model.xml.
 */
public class SpeechBubble extends Unit {

	/** Value of the "type" attribute of a bubble's unit tag in model.xml */
	public static final String TYPE_NAME = "speech_bubble";

	private static final float TEXT_SIZE = 16f;
	private static final int MAX_TEXT_WIDTH = 200;
	/** Text inset on the left and right, as SpeechBubbleDrawer draws the text 15 units in */
	private static final int TEXT_INSET_X = 15;
	/** Room under the text for the bubble's tail */
	private static final int TAIL_HEIGHT = 20;

	/** Size of the bubble image, before the unit's scale */
	public int mWidth;
	public int mHeight;
	public StaticLayout mTextLayout;

	private String mText = "...";
	private int mColor = Color.BLACK;

	public SpeechBubble(Frame frame) {
		super(frame);
		mType = UnitsFactory.TYPE.SPEECH_BUBBLE;
		mMeta = new BubbleMeta();
	}

	public String getText() {
		return mText;
	}

	public void setText(String text) {
		mText = text;
		update();
	}

	/** Text colour */
	public int getColor() {
		return mColor;
	}

	public void setColor(int color) {
		mColor = color;
		update();
	}

	/**
	 * Lays the text out again and sizes the bubble around it.
	 */
	public void update() {
		TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(mColor);
		paint.setTextSize(TEXT_SIZE);
		int width = (int) Math.ceil(Math.min(Layout.getDesiredWidth(mText, paint), MAX_TEXT_WIDTH));
		mTextLayout = new StaticLayout(mText, paint, Math.max(width, 1),
				Layout.Alignment.ALIGN_NORMAL, 1f, 0f, false);
		mWidth = mTextLayout.getWidth() + 2 * TEXT_INSET_X;
		mHeight = mTextLayout.getHeight() + 2 * ScrProps.scale(7) + TAIL_HEIGHT;
	}

	@Override
	public void setMetadata(String metaString) {
		mMeta.readFromString(metaString);
	}

	@Override
	public Unit createInstance() {
		SpeechBubble newUnit = new SpeechBubble(mFrame);
		newUnit.setName(mName);
		newUnit.mFlipped = mFlipped;
		newUnit.mScale = mScale;
		newUnit.mAlpha = mAlpha;
		newUnit.mArrange = mArrange;
		newUnit.mFaceId = mFaceId;
		newUnit.mText = mText;
		newUnit.mColor = mColor;
		return newUnit;
	}

	@Override
	public String getType() {
		return TYPE_NAME;
	}

	@Override
	public AbstractDrawer getDrawer() {
		if (mUnitDrawer == null) {
			mUnitDrawer = new SpeechBubbleDrawer(this);
		}
		return mUnitDrawer;
	}

	/** Form of the metadata: {"text":"...","color":-16777216} */
	private static class MetaData {
		String text;
		int color;
	}

	class BubbleMeta extends AbstractMeta {

		@Override
		void readFromString(String str) {
			MetaData data = StickmanApp.sGson.fromJson(str, MetaData.class);
			if (data.text != null) {
				mText = data.text;
			}
			mColor = data.color;
			// laid out again on the next draw
			mTextLayout = null;
		}

		@Override
		public String toString() {
			MetaData data = new MetaData();
			data.text = mText;
			data.color = mColor;
			return StickmanApp.sGson.toJson(data);
		}
	}
}
