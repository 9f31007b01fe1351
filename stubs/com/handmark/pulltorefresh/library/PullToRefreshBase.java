// Stands in for Android-PullToRefresh (com.handmark.pulltorefresh.library), written from its callers:
// a layout holding the refreshable view; a drag down while that view is at its top calls onRefresh.
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

	public interface OnRefreshListener<V extends View> {
		void onRefresh(PullToRefreshBase<V> refreshView);
	}

	private final T mRefreshableView;
	private final ProgressBar mProgress;
	private final int mTouchSlop, mThreshold;
	private OnRefreshListener<T> mListener;
	private boolean mRefreshing, mPulling;
	private float mStartY = -1;

	/** The layout's attributes also go to the refreshable view (columns, divider...); its id, visibility, padding and background stay here. */
	protected PullToRefreshBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		mThreshold = (int) (64 * getResources().getDisplayMetrics().density);
		mProgress = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
		mProgress.setVisibility(GONE);
		LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp.gravity = Gravity.CENTER_HORIZONTAL;
		// A small spinner stands in for the library's header, which shows pull and release labels.
		super.addView(mProgress, -1, lp);
		mRefreshableView = createRefreshableView(context, attrs);
		mRefreshableView.setId(NO_ID);
		mRefreshableView.setVisibility(VISIBLE);
		mRefreshableView.setPadding(0, 0, 0, 0);
		mRefreshableView.setBackground(null);
		super.addView(mRefreshableView, -1, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
	}

	protected abstract T createRefreshableView(Context context, AttributeSet attrs);

	public final T getRefreshableView() {
		return mRefreshableView;
	}

	public final void setOnRefreshListener(OnRefreshListener<T> listener) {
		mListener = listener;
	}

	public final void onRefreshComplete() {
		mRefreshing = false;
		mProgress.setVisibility(GONE);
	}

	/** Children declared in a layout go into the refreshable view. */
	@Override
	public void addView(View child, int index, ViewGroup.LayoutParams params) {
		// Adapter views and non-ViewGroup views get the child in this outer layout, while the
		// library passes it to the refreshable view, which throws for these.
		if (mRefreshableView instanceof ViewGroup && !(mRefreshableView instanceof AdapterView))
			((ViewGroup) mRefreshableView).addView(child, index, params);
		else
			super.addView(child, index, params);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		return pull(event);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		pull(event);
		return true;
	}

	private boolean pull(MotionEvent event) {
		float dy = event.getY() - mStartY;
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mStartY = mRefreshableView.canScrollVertically(-1) ? -1 : event.getY();
			mPulling = false;
			break;
		case MotionEvent.ACTION_MOVE:
			if (mStartY >= 0 && dy > mTouchSlop)
				mPulling = true;
			if (mPulling)
				mRefreshableView.setTranslationY(Math.max(0, dy / 2));
			break;
		case MotionEvent.ACTION_UP:
			if (mPulling && dy > mThreshold && !mRefreshing) {
				mRefreshing = true;
				mProgress.setVisibility(VISIBLE);
				if (mListener != null)
					mListener.onRefresh(this);
			}
			// fall through
		case MotionEvent.ACTION_CANCEL:
			mRefreshableView.setTranslationY(0);
			mStartY = -1;
			mPulling = false;
		}
		return mPulling;
	}
}
