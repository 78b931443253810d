/*
 * Keeps a row of text tabs in step with a ViewPager. setViewPager stores the pager, adds a page
 * listener and builds the tabs; both a page change and a tab tap end in highlighting the current
 * tab. notifyDataSetChanged reads mViewPager, so it works only after setViewPager. setCurrentItem
 * recolours every tab and scrolls the chosen one towards the centre.
 */
package ru.prinoto.stickman.tabs;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A row of tabs bound to a ViewPager: one tab per page, titled with the adapter's page title. A
 * tap on a tab shows its page, and the tab of the current page is highlighted.
 */
public class TabPageIndicator extends HorizontalScrollView {
	private static final int SELECTED_COLOR = Color.rgb(0x33, 0xB5, 0xE5);
	private static final int NORMAL_COLOR = Color.rgb(0x80, 0x80, 0x80);

	private LinearLayout mTabLayout;
	private ViewPager mViewPager;

	public TabPageIndicator(Context context) {
		this(context, null);
	}

	public TabPageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		setHorizontalScrollBarEnabled(false);
		// Makes the row at least as wide as the view, so a few tabs spread across the whole width.
		setFillViewport(true);
		mTabLayout = new LinearLayout(context);
		mTabLayout.setOrientation(LinearLayout.HORIZONTAL);
		addView(mTabLayout, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
	}

	public void setViewPager(ViewPager pager) {
		mViewPager = pager;
		pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				setCurrentItem(position);
			}
		});
		// The tabs are built once here; after the adapter's pages change, notifyDataSetChanged
		// must be called again.
		notifyDataSetChanged();
	}

	/**
	 * Rebuilds the tabs from the pager's adapter.
	 */
	public void notifyDataSetChanged() {
		// Clearing first keeps repeated rebuilds from adding duplicate tabs.
		mTabLayout.removeAllViews();
		PagerAdapter adapter = mViewPager.getAdapter();
		int count = adapter == null ? 0 : adapter.getCount();
		int pad = dp(12);
		for (int i = 0; i < count; i++) {
			final int position = i;
			TextView tab = new TextView(getContext());
			CharSequence title = adapter.getPageTitle(i);
			tab.setText(title == null ? "" : title);
			tab.setGravity(Gravity.CENTER);
			tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
			tab.setTypeface(Typeface.DEFAULT_BOLD);
			tab.setPadding(pad, pad, pad, pad);
			tab.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mViewPager.setCurrentItem(position);
				}
			});
			// Width 0 with weight 1 gives every tab an equal share of the row.
			mTabLayout.addView(tab, new LinearLayout.LayoutParams(0,
					ViewGroup.LayoutParams.MATCH_PARENT, 1f));
		}
		// A rebuild fires no page event, so the current page's tab is highlighted here.
		setCurrentItem(mViewPager.getCurrentItem());
	}

	private void setCurrentItem(int position) {
		for (int i = 0; i < mTabLayout.getChildCount(); i++) {
			TextView tab = (TextView) mTabLayout.getChildAt(i);
			boolean selected = i == position;
			tab.setSelected(selected);
			tab.setTextColor(selected ? SELECTED_COLOR : NORMAL_COLOR);
		}
		// getChildAt gives null when position has no tab, for example while the adapter is empty;
		// then nothing scrolls.
		final View selectedTab = mTabLayout.getChildAt(position);
		if (selectedTab != null) {
			// Posted so that it runs after layout, because a freshly built tab still has left and
			// width 0.
			post(new Runnable() {
				@Override
				public void run() {
					// Centres the tab. A tab at left 400 and width 100 in a 300 px wide view gives
					// a scroll of 400 - 100 = 300, so the tab sits from 100 to 200. Targets past
					// either end are clamped by the scroll view.
					smoothScrollTo(selectedTab.getLeft() - (getWidth() - selectedTab.getWidth()) / 2, 0);
				}
			});
		}
	}

	private int dp(int value) {
		// Converts dp to pixels for the screen density, truncating; at density 2, dp(12) is 24 px.
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
				getResources().getDisplayMetrics());
	}
}
