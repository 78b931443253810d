// Stand-in for the QuickAction popup library (not served by Maven Central): a popup list of
// actions shown next to an anchor view. A tap on an entry calls the listener with the entry's
// position and action id, then closes the popup.
package com.quickaction;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class QuickAction {

	public interface OnActionItemClickListener {
		void onItemClick(QuickAction source, int pos, int actionId);
	}

	private Context mContext;
	private PopupWindow mWindow;
	private LinearLayout mTrack;
	private List<ActionItem> mItems = new ArrayList<ActionItem>();
	private OnActionItemClickListener mListener;
	private int mAnimStyle;

	public QuickAction(Context context) {
		mContext = context;
		mTrack = new LinearLayout(context);
		mTrack.setOrientation(LinearLayout.VERTICAL);
		mTrack.setBackgroundColor(Color.rgb(0x30, 0x30, 0x30));
		int pad = dp(4);
		mTrack.setPadding(pad, pad, pad, pad);

		mWindow = new PopupWindow(mTrack, ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, true);
		// A background lets a touch outside the popup close it.
		mWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		mWindow.setOutsideTouchable(true);
	}

	public void addActionItem(ActionItem item) {
		final int pos = mItems.size();
		final int actionId = item.getActionId();
		mItems.add(item);

		TextView row = new TextView(mContext);
		row.setText(item.getTitle());
		row.setTextColor(Color.WHITE);
		row.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		row.setGravity(Gravity.CENTER_VERTICAL);
		row.setMinHeight(dp(44));
		row.setPadding(dp(16), 0, dp(16), 0);
		if (item.getIcon() != null) {
			row.setCompoundDrawablesWithIntrinsicBounds(item.getIcon(), null, null, null);
			row.setCompoundDrawablePadding(dp(8));
		}
		row.setClickable(true);
		row.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mListener != null) {
					mListener.onItemClick(QuickAction.this, pos, actionId);
				}
				mWindow.dismiss();
			}
		});
		mTrack.addView(row, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	}

	public void setOnActionItemClickListener(OnActionItemClickListener listener) {
		mListener = listener;
	}

	/**
	 * Kept for the callers; the popup uses the platform's default window animation whatever the
	 * style number is.
	 */
	public void setAnimStyle(int animStyle) {
		mAnimStyle = animStyle;
	}

	/**
	 * Shows the list below the anchor; PopupWindow moves it above when there is no room below.
	 */
	public void show(View anchor) {
		mWindow.showAsDropDown(anchor);
	}

	private int dp(int value) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
				mContext.getResources().getDisplayMetrics());
	}
}
