/*
 * Passes every event to the platform ScaleGestureDetector, which reports finite scale factors with
 * their focus point, and tracks the mean position of the pointers for drags. A drag starts only
 * after the mean has moved the touch slop away from the last recorded point; after that, every
 * move reports its delta. onScale and onDrag call the listener without a null check, so
 * setOnGestureListener must be called before events arrive.
 */
package com.veltaro.imageviewlibrary.gestures;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ViewConfiguration;

/**
 * Pinch through the platform's ScaleGestureDetector; drag follows the centre of the pointers
 * once it has moved past the touch slop.
 */
public class ScaleDragDetector implements GestureDetector {

	private final ScaleGestureDetector mScaleDetector;
	private final float mTouchSlop;
	private OnGestureListener mListener;
	private float mLastX, mLastY;
	private boolean mIsDragging;

	public ScaleDragDetector(Context context) {
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				float factor = detector.getScaleFactor();
				// A NaN or infinite factor is dropped instead of reaching the matrix.
				if (Float.isNaN(factor) || Float.isInfinite(factor)) return false;
				mListener.onScale(factor, detector.getFocusX(), detector.getFocusY());
				return true;
			}
		});
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		mScaleDetector.onTouchEvent(ev);
		int action = ev.getActionMasked();
		// When a pointer goes up, its index is left out so the mean covers only the pointers still
		// down; that keeps the centre from jumping when one finger lifts.
		int skip = action == MotionEvent.ACTION_POINTER_UP ? ev.getActionIndex() : -1;
		float x = 0, y = 0;
		int n = 0;
		for (int i = 0; i < ev.getPointerCount(); i++) {
			if (i == skip) continue;
			x += ev.getX(i);
			y += ev.getY(i);
			n++;
		}
		if (n == 0) return true;
		x /= n;
		y /= n;
		switch (action) {
		case MotionEvent.ACTION_MOVE:
			float dx = x - mLastX, dy = y - mLastY;
			if (!mIsDragging) mIsDragging = Math.sqrt(dx * dx + dy * dy) >= mTouchSlop;
			if (mIsDragging) {
				mListener.onDrag(dx, dy);
				mLastX = x;
				mLastY = y;
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mIsDragging = false;
			break;
		default:
			// Down and pointer changes reset the reference point, so the next move measures from
			// the new mean.
			mLastX = x;
			mLastY = y;
		}
		return true;
	}

	@Override
	public void setOnGestureListener(OnGestureListener listener) {
		mListener = listener;
	}

	@Override
	public boolean isScaling() {
		return mScaleDetector.isInProgress();
	}
}
