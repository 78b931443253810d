// Stand-in for the SnackBar library's com.snackbar.SnackBar (not served by Maven Central): a bar
// at the bottom of the activity with a message and an action button. It hides itself after the
// given duration; a tap on the action calls the click listener and hides the bar.
package com.snackbar;

import android.app.Activity;
import android.graphics.Color;
import android.os.Parcelable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Builds a bar with the message and an optional action button, adds it at the bottom of the
 * activity's content frame, and removes it on an action tap or after the duration (3500 ms when
 * none is given). Each bar stands alone in this stub, so onShow always gets 1 and onHide always
 * gets 0, unlike the library, which queues messages and reports the real queue size.
 */
public class SnackBar {

	public enum Style {
		CONFIRM
	}

	public interface OnMessageClickListener {
		void onMessageClick(Parcelable token);
	}

	public interface OnVisibilityChangeListener {
		void onShow(int stackSize);

		void onHide(int stackSize);
	}

	private static final short DEFAULT_DURATION = 3500;

	private Activity mActivity;
	private LinearLayout mBar;
	private OnVisibilityChangeListener mVisibilityListener;
	private boolean mShown;

	private SnackBar(Activity activity) {
		mActivity = activity;
	}

	private void show(String message, String actionMessage, int backgroundColorId, short duration,
			final OnMessageClickListener clickListener, Style style) {
		mBar = new LinearLayout(mActivity);
		mBar.setOrientation(LinearLayout.HORIZONTAL);
		mBar.setGravity(Gravity.CENTER_VERTICAL);
		int pad = dp(12);
		mBar.setPadding(dp(16), pad, dp(8), pad);
		mBar.setBackgroundColor(backgroundColorId != 0
				? mActivity.getResources().getColor(backgroundColorId)
				: Color.rgb(0x32, 0x32, 0x32));

		TextView text = new TextView(mActivity);
		text.setText(message);
		text.setTextColor(Color.WHITE);
		text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		mBar.addView(text, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

		if (actionMessage != null) {
			Button action = new Button(mActivity);
			action.setText(actionMessage);
			action.setBackgroundColor(Color.TRANSPARENT);
			// The confirm style shows the action in a bright accent colour.
			action.setTextColor(style == Style.CONFIRM ? Color.rgb(0x66, 0xBB, 0xFF) : Color.WHITE);
			action.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (clickListener != null) {
						// This stub keeps no token, so the listener always receives null.
						clickListener.onMessageClick(null);
					}
					hide();
				}
			});
			mBar.addView(action, new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		}

		FrameLayout content = (FrameLayout) mActivity.findViewById(android.R.id.content);
		content.addView(mBar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
		mShown = true;
		if (mVisibilityListener != null) {
			mVisibilityListener.onShow(1);
		}

		mBar.postDelayed(new Runnable() {
			@Override
			public void run() {
				hide();
			}
		}, duration > 0 ? duration : DEFAULT_DURATION);
	}

	private void hide() {
		if (!mShown) {
			return;
		}
		mShown = false;
		ViewGroup parent = (ViewGroup) mBar.getParent();
		if (parent != null) {
			parent.removeView(mBar);
		}
		if (mVisibilityListener != null) {
			mVisibilityListener.onHide(0);
		}
	}

	private int dp(int value) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
				mActivity.getResources().getDisplayMetrics());
	}

	public static class Builder {
		private Activity mActivity;
		private String mMessage;
		private String mActionMessage;
		private int mBackgroundColorId;
		private short mDuration;
		private OnMessageClickListener mClickListener;
		private OnVisibilityChangeListener mVisibilityListener;
		private Style mStyle;

		public Builder(Activity activity) {
			mActivity = activity;
		}

		public Builder withMessage(String message) {
			mMessage = message;
			return this;
		}

		public Builder withActionMessage(String actionMessage) {
			mActionMessage = actionMessage;
			return this;
		}

		public Builder withBackgroundColorId(int colorId) {
			mBackgroundColorId = colorId;
			return this;
		}

		/**
		 * @param duration how long the bar stays, in milliseconds
		 */
		public Builder withDuration(short duration) {
			mDuration = duration;
			return this;
		}

		public Builder withOnClickListener(OnMessageClickListener listener) {
			mClickListener = listener;
			return this;
		}

		public Builder withVisibilityChangeListener(OnVisibilityChangeListener listener) {
			mVisibilityListener = listener;
			return this;
		}

		public Builder withStyle(Style style) {
			mStyle = style;
			return this;
		}

		public void show() {
			SnackBar bar = new SnackBar(mActivity);
			bar.mVisibilityListener = mVisibilityListener;
			bar.show(mMessage, mActionMessage, mBackgroundColorId, mDuration, mClickListener, mStyle);
		}
	}
}
