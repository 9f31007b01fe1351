/*
 * Combines a base matrix, which fits the drawable centred in the view, with a user matrix that
 * holds zoom and pan, and sets their product as the image matrix. A platform GestureDetector
 * handles taps and double taps, and ScaleDragDetector handles pinch and drag; both change the user
 * matrix. After each change checkAndDisplayMatrix keeps the image inside the view and returns the
 * horizontal correction, which onDrag uses to hand the gesture back to the parent at an edge. A
 * layout that changes the drawable or the size refits the image and drops the zoom.
 */
package com.veltaro.imageviewlibrary;

import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import com.veltaro.imageviewlibrary.gestures.OnGestureListener;
import com.veltaro.imageviewlibrary.gestures.ScaleDragDetector;

/**
 * Pinch zoom, drag, double-tap zoom and tap detection on an ImageView, through its image matrix.
 */
public class PhotoViewAttacher implements View.OnTouchListener, OnGestureListener, ViewTreeObserver.OnGlobalLayoutListener {

	public interface OnPhotoTapListener {
		void onPhotoTap(View view, float x, float y);
	}

	/**
	 * Zoom relative to the fitted image, since getScale reads only the user matrix: pinch is
	 * clamped to 1 to 3, and a double tap goes to 1.75.
	 */
	private static final float MIN_SCALE = 1f, MID_SCALE = 1.75f, MAX_SCALE = 3f;

	private final ImageView mImageView;
	private final ScaleDragDetector mScaleDragDetector;
	private final android.view.GestureDetector mTapDetector;
	/**
	 * mBaseMatrix fits the drawable, mSuppMatrix holds the user's zoom and pan, and mDrawMatrix is
	 * reused for their product.
	 */
	private final Matrix mBaseMatrix = new Matrix(), mSuppMatrix = new Matrix(), mDrawMatrix = new Matrix();
	private final RectF mDisplayRect = new RectF();
	private OnPhotoTapListener mPhotoTapListener;
	private Drawable mLastDrawable;
	/**
	 * Last drawable and size seen by onGlobalLayout, so only a real change refits the image.
	 */
	private int mLastWidth, mLastHeight;

	public PhotoViewAttacher(ImageView imageView) {
		mImageView = imageView;
		imageView.setScaleType(ImageView.ScaleType.MATRIX);
		imageView.setOnTouchListener(this);
		imageView.getViewTreeObserver().addOnGlobalLayoutListener(this);
		mScaleDragDetector = new ScaleDragDetector(imageView.getContext());
		mScaleDragDetector.setOnGestureListener(this);
		mTapDetector = new android.view.GestureDetector(imageView.getContext(), new android.view.GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				RectF r = getDisplayRect();
				// Reports the tap as a fraction of the displayed image: a tap 50 px right of the
				// left edge of an image 200 px wide gives x = 0.25. Taps outside the image are not
				// reported.
				if (mPhotoTapListener != null && r != null && r.contains(e.getX(), e.getY()))
					mPhotoTapListener.onPhotoTap(mImageView, (e.getX() - r.left) / r.width(), (e.getY() - r.top) / r.height());
				return true;
			}

			@Override
			public boolean onDoubleTap(MotionEvent e) {
				float scale = getScale();
				// Below 1.75 it zooms to exactly 1.75 about the tap point (from 1.2 the factor is
				// 1.75 / 1.2, about 1.46). At or above 1.75, resetting the user matrix goes back
				// to the fitted view.
				if (scale < MID_SCALE)
					mSuppMatrix.postScale(MID_SCALE / scale, MID_SCALE / scale, e.getX(), e.getY());
				else
					mSuppMatrix.reset();
				checkAndDisplayMatrix();
				return true;
			}
		});
		update();
	}

	public void setOnPhotoTapListener(OnPhotoTapListener listener) {
		mPhotoTapListener = listener;
	}

	/**
	 * Fits the drawable into the view again and drops the user's zoom.
	 */
	public void update() {
		Drawable d = mImageView.getDrawable();
		int w = mImageView.getWidth(), h = mImageView.getHeight();
		mSuppMatrix.reset();
		mBaseMatrix.reset();
		// Skipped until the view is laid out and the drawable has a size, which leaves the base as
		// identity.
		if (d != null && d.getIntrinsicWidth() > 0 && d.getIntrinsicHeight() > 0 && w > 0 && h > 0)
			mBaseMatrix.setRectToRect(new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight()), new RectF(0, 0, w, h), Matrix.ScaleToFit.CENTER);
		checkAndDisplayMatrix();
	}

	@Override
	public void onGlobalLayout() {
		Drawable d = mImageView.getDrawable();
		// Global layout fires often; comparing against the last drawable and size keeps unrelated
		// layouts from resetting the user's zoom.
		if (d != mLastDrawable || mImageView.getWidth() != mLastWidth || mImageView.getHeight() != mLastHeight) {
			mLastDrawable = d;
			mLastWidth = mImageView.getWidth();
			mLastHeight = mImageView.getHeight();
			update();
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent ev) {
		ViewParent parent = v.getParent();
		// Keeps a parent from taking the gesture from its start; onDrag gives it back at an edge.
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN && parent != null)
			parent.requestDisallowInterceptTouchEvent(true);
		mTapDetector.onTouchEvent(ev);
		mScaleDragDetector.onTouchEvent(ev);
		// Consumes every event so the following moves and ups keep arriving here.
		return true;
	}

	@Override
	public void onDrag(float dx, float dy) {
		mSuppMatrix.postTranslate(dx, dy);
		// correctionX is nonzero when the pan hit a horizontal edge or the image is narrower than
		// the view. Only a correction above half a pixel, and only outside a pinch, releases the
		// parent.
		float correctionX = checkAndDisplayMatrix();
		ViewParent parent = mImageView.getParent();
		// At an edge the drag goes back to the parent (a ViewPager turns the page).
		if (!mScaleDragDetector.isScaling() && Math.abs(correctionX) > 0.5f && parent != null)
			parent.requestDisallowInterceptTouchEvent(false);
	}

	@Override
	public void onScale(float scaleFactor, float focusX, float focusY) {
		float scale = getScale();
		// Clamps the total scale, not the factor: at 2.8 a factor of 1.2 would give 3.36, which is
		// capped to 3, so the applied factor is 3 / 2.8.
		float target = Math.max(MIN_SCALE, Math.min(MAX_SCALE, scale * scaleFactor));
		mSuppMatrix.postScale(target / scale, target / scale, focusX, focusY);
		checkAndDisplayMatrix();
	}

	@Override
	public void onFling(float startX, float startY, float velocityX, float velocityY) {
		// ScaleDragDetector reports no flings.
	}

	private float getScale() {
		float[] values = new float[9];
		mSuppMatrix.getValues(values);
		// The X scale alone is the zoom over the fitted size, because this code only scales the
		// user matrix uniformly and translates it.
		return values[Matrix.MSCALE_X];
	}

	private RectF getDisplayRect() {
		Drawable d = mImageView.getDrawable();
		if (d == null) return null;
		// Maps the drawable bounds through the base matrix and then the user matrix to get its
		// rectangle on screen. The returned RectF is a shared field that each call overwrites.
		mDisplayRect.set(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
		mDrawMatrix.set(mBaseMatrix);
		mDrawMatrix.postConcat(mSuppMatrix);
		mDrawMatrix.mapRect(mDisplayRect);
		return mDisplayRect;
	}

	/**
	 * Keeps the image on screen (centred when smaller than the view), shows the matrix and returns
	 * the horizontal correction that was needed.
	 */
	private float checkAndDisplayMatrix() {
		float correctionX = 0;
		RectF r = getDisplayRect();
		if (r != null) {
			int w = mImageView.getWidth(), h = mImageView.getHeight();
			// Per axis, an image smaller than the view is centred, and a larger one is pulled back
			// so no gap shows at either edge. Example: view 1000 high, image 800 high with top 50
			// gives dy = (1000 - 800) / 2 - 50 = 50.
			float dy = r.height() <= h ? (h - r.height()) / 2 - r.top : r.top > 0 ? -r.top : r.bottom < h ? h - r.bottom : 0;
			correctionX = r.width() <= w ? (w - r.width()) / 2 - r.left : r.left > 0 ? -r.left : r.right < w ? w - r.right : 0;
			mSuppMatrix.postTranslate(correctionX, dy);
		}
		mDrawMatrix.set(mBaseMatrix);
		mDrawMatrix.postConcat(mSuppMatrix);
		mImageView.setImageMatrix(mDrawMatrix);
		return correctionX;
	}
}
