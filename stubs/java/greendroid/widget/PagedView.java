// Stand-in for GreenDroid's greendroid.widget.PagedView (GreenDroid is not served by Maven
// Central): a ViewGroup that shows the views of an adapter as full-size pages side by side and
// lets the user swipe or scroll between them one page at a time.
package greendroid.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.Scroller;

/**
 * Lays out one full-size child per adapter item side by side and moves between them with a
 * Scroller, snapping to a page when a drag ends. Unlike GreenDroid's PagedView, which keeps only
 * the pages near the current one attached and hands recycled views back to the adapter, this stub
 * builds a view for every item at once.
 */
public class PagedView extends ViewGroup {

	public interface OnPagedViewChangeListener {
		void onStopTracking(PagedView pagedView);

		void onStartTracking(PagedView pagedView);

		void onPageChanged(PagedView pagedView, int previousPage, int newPage);
	}

	private Adapter mAdapter;
	private OnPagedViewChangeListener mOnPageChangeListener;
	private int mCurrentPage;

	private Scroller mScroller;
	private VelocityTracker mVelocityTracker;
	private int mTouchSlop;
	private int mMinimumVelocity;
	private float mLastX;
	private float mDownX;
	private boolean mTracking;

	private final DataSetObserver mObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			fillPages();
		}

		@Override
		public void onInvalidated() {
			fillPages();
		}
	};

	public PagedView(Context context) {
		this(context, null);
	}

	public PagedView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public PagedView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mScroller = new Scroller(context);
		ViewConfiguration conf = ViewConfiguration.get(context);
		mTouchSlop = conf.getScaledTouchSlop();
		mMinimumVelocity = conf.getScaledMinimumFlingVelocity();
	}

	public void setAdapter(Adapter adapter) {
		if (mAdapter != null) {
			mAdapter.unregisterDataSetObserver(mObserver);
		}
		mAdapter = adapter;
		if (mAdapter != null) {
			mAdapter.registerDataSetObserver(mObserver);
		}
		mCurrentPage = 0;
		fillPages();
	}

	public Adapter getAdapter() {
		return mAdapter;
	}

	public void setOnPageChangeListener(OnPagedViewChangeListener listener) {
		mOnPageChangeListener = listener;
	}

	public int getPageCount() {
		return mAdapter == null ? 0 : mAdapter.getCount();
	}

	public int getCurrentPage() {
		return mCurrentPage;
	}

	public void scrollToPage(int page) {
		page = clampPage(page);
		mScroller.forceFinished(true);
		scrollTo(page * getWidth(), 0);
		setCurrentPage(page);
	}

	public void smoothScrollToPage(int page) {
		page = clampPage(page);
		int dx = page * getWidth() - getScrollX();
		mScroller.forceFinished(true);
		mScroller.startScroll(getScrollX(), 0, dx, 0, 300);
		invalidate();
		setCurrentPage(page);
	}

	public void smoothScrollToNext() {
		smoothScrollToPage(mCurrentPage + 1);
	}

	public void smoothScrollToPrevious() {
		smoothScrollToPage(mCurrentPage - 1);
	}

	/**
	 * Rebuilds one child per adapter item, keeping the current page when it still exists.
	 */
	private void fillPages() {
		removeAllViews();
		int count = getPageCount();
		for (int i = 0; i < count; i++) {
			// Every item is asked for with a null convertView, and every data change rebuilds all
			// pages, so no view is ever reused.
			View page = mAdapter.getView(i, null, this);
			addView(page, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		}
		int page = clampPage(mCurrentPage);
		mCurrentPage = page;
		scrollTo(page * getWidth(), 0);
		requestLayout();
	}

	private int clampPage(int page) {
		int last = getPageCount() - 1;
		if (page > last) page = last;
		if (page < 0) page = 0;
		return page;
	}

	private void setCurrentPage(int page) {
		if (page != mCurrentPage) {
			int previous = mCurrentPage;
			mCurrentPage = page;
			if (mOnPageChangeListener != null) {
				mOnPageChangeListener.onPageChanged(this, previous, page);
			}
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		int childWidth = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
		int childHeight = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).measure(childWidth, childHeight);
		}
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = r - l;
		int height = b - t;
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).layout(i * width, 0, (i + 1) * width, height);
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		mScroller.forceFinished(true);
		scrollTo(mCurrentPage * w, 0);
	}

	@Override
	public void computeScroll() {
		if (mScroller.computeScrollOffset()) {
			scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
			postInvalidate();
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
				mDownX = mLastX = ev.getX();
				mTracking = !mScroller.isFinished();
				break;
			case MotionEvent.ACTION_MOVE:
				if (!mTracking && Math.abs(ev.getX() - mDownX) > mTouchSlop) {
					startTracking(ev);
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				mTracking = false;
				break;
		}
		return mTracking;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (getPageCount() == 0) {
			return false;
		}
		if (mVelocityTracker == null) {
			mVelocityTracker = VelocityTracker.obtain();
		}
		mVelocityTracker.addMovement(ev);

		switch (ev.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
				mDownX = mLastX = ev.getX();
				if (!mScroller.isFinished()) {
					mScroller.abortAnimation();
					startTracking(ev);
				}
				return true;
			case MotionEvent.ACTION_MOVE:
				if (!mTracking && Math.abs(ev.getX() - mDownX) > mTouchSlop) {
					startTracking(ev);
				}
				if (mTracking) {
					int dx = (int) (mLastX - ev.getX());
					mLastX = ev.getX();
					int maxX = (getPageCount() - 1) * getWidth();
					int newX = Math.max(0, Math.min(maxX, getScrollX() + dx));
					scrollTo(newX, 0);
				}
				return true;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				if (mTracking) {
					mVelocityTracker.computeCurrentVelocity(1000);
					float velocity = mVelocityTracker.getXVelocity();
					int width = Math.max(1, getWidth());
					int target;
					if (velocity > mMinimumVelocity * 2) {
						target = getScrollX() / width;
					} else if (velocity < -mMinimumVelocity * 2) {
						target = getScrollX() / width + 1;
					} else {
						target = (getScrollX() + width / 2) / width;
					}
					mTracking = false;
					if (mOnPageChangeListener != null) {
						mOnPageChangeListener.onStopTracking(this);
					}
					smoothScrollToPage(target);
				}
				mVelocityTracker.recycle();
				mVelocityTracker = null;
				return true;
		}
		return true;
	}

	private void startTracking(MotionEvent ev) {
		mTracking = true;
		mLastX = ev.getX();
		if (getParent() != null) {
			getParent().requestDisallowInterceptTouchEvent(true);
		}
		if (mOnPageChangeListener != null) {
			mOnPageChangeListener.onStartTracking(this);
		}
	}
}
