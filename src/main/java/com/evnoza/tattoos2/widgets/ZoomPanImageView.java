/*
 * Draws its drawable through its own Matrix, built from a zoom factor mScale and a top-left offset
 * mPosX, mPosY. onMeasure records the view size and setImageStartingView fits the image to it.
 * Touch input feeds a GestureDetector for double tap and a ScaleGestureDetector for pinch, while
 * single-finger moves pan. After each change the matrix is rebuilt as scale then translate and the
 * view is invalidated; clamp keeps mScale between MIN_ZOOM and MAX_ZOOM and keeps each axis either
 * centred or covering the view edges.
 */
package com.evnoza.tattoos2.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

public class ZoomPanImageView extends ImageView {

	/**
	 * Scale is applied first, then translate, so mPosX and mPosY are in view pixels, not image
	 * pixels.
	 */
	private Matrix mMatrix;

	/**
	 * View size comes from onMeasure; image size is copied from the drawable by
	 * setImageStartingView and setCenter and stays zero until one of them runs.
	 */
	float canvasHeight;
	float canvasWidth;
	float imageHeight;
	float imageWidth;

	private float MIN_ZOOM = 0.5f;
	private float MAX_ZOOM = 5.0f;
	/**
	 * Multiplied into mScale by clamp; within this class it is only ever 1.0, so that
	 * multiplication leaves mScale unchanged.
	 */
	private float scale = 1.0f;
	private float mScale = 1.0f;

	private float mPosX;
	private float mPosY;
	/**
	 * Previous touch point, so each move pans by the distance since the last event.
	 */
	private float mLastX;
	private float mLastY;

	private GestureListener listener;

	GestureDetector gestureDetector;
	ScaleGestureDetector scaleGestureDetector;

	public ZoomPanImageView(Context context) {
		super(context);
		this.gestureDetector = new GestureDetector(context, new Listener());
		this.scaleGestureDetector = new ScaleGestureDetector(context, new ScaleListener());
		this.mMatrix = new Matrix();
	}

	public ZoomPanImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.gestureDetector = new GestureDetector(context, new Listener());
		this.scaleGestureDetector = new ScaleGestureDetector(context, new ScaleListener());
		this.mMatrix = new Matrix();
	}

	public ZoomPanImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.gestureDetector = new GestureDetector(context, new Listener());
		this.scaleGestureDetector = new ScaleGestureDetector(context, new ScaleListener());
		this.mMatrix = new Matrix();
	}

	@Override
	public void onDraw(Canvas canvas) {
		int saveCount;
		// super.onDraw is not called, so ImageView's scale type and image matrix play no part and
		// only mMatrix places the drawable; restoring to the count taken before save returns the
		// canvas to its state on entry.
		saveCount = canvas.getSaveCount();
		canvas.save();
		canvas.concat(this.mMatrix);
		this.getDrawable().draw(canvas);
		canvas.restoreToCount(saveCount);
	}

	/**
	 * When the image fits both ways, scales by the axis with less spare room, otherwise by the
	 * axis that overflows more, bounds the result to MIN_ZOOM..MAX_ZOOM, then centres any axis
	 * smaller than the view. Example: a 500x400 image in a 1080x1920 view has 580 spare wide and
	 * 1520 high, so mScale = 1080/500 = 2.16, giving 1080x864, mPosX 0 and mPosY (1920-864)/2 =
	 * 528.
	 */
	public void setImageStartingView() {
		Drawable d = getDrawable();
		this.imageWidth = d.getIntrinsicWidth();
		this.imageHeight = d.getIntrinsicHeight();

		// the image fits inside the canvas
		if (!(this.canvasWidth < this.imageWidth) && !(this.canvasHeight < this.imageHeight)) {
			float heightRoom = canvasHeight - this.imageHeight;
			if (canvasWidth - this.imageWidth <= heightRoom) {
				this.mScale = this.canvasWidth / this.imageWidth;
			} else {
				this.mScale = this.canvasHeight / this.imageHeight;
			}

			if (this.mScale < this.MIN_ZOOM) {
				this.mScale = this.MIN_ZOOM;
			} else if (this.mScale > this.MAX_ZOOM) {
				this.mScale = this.MAX_ZOOM;
			}

		} else {
			float heightOverflow = this.imageHeight - this.canvasHeight;
			if ((this.imageWidth - this.canvasWidth >= heightOverflow) && (this.canvasWidth < this.imageWidth)) {
				this.mScale = this.canvasWidth / this.imageWidth;
			} else {
				this.mScale = this.canvasHeight / this.imageHeight;
			}

			if (this.mScale < this.MIN_ZOOM) {
				this.mScale = this.MIN_ZOOM;
			} else if (this.mScale > this.MAX_ZOOM) {
				this.mScale = this.MAX_ZOOM;
			}
		}

		float h = this.imageHeight * this.mScale;
		float w = this.imageWidth * this.mScale;
		// Drawables without an intrinsic size report -1, which makes the size non-positive, so the
		// image is pinned at the origin.
		if (w > 0 && h > 0) {
			if (this.canvasWidth < w) {
				this.mPosX = 0.0f;
			} else {
				float centerw = this.canvasWidth - w;
				this.mPosX = centerw / 2;
			}
			if (this.canvasHeight < h) {
				this.mPosY = 0.0f;
			} else {
				float centerh = this.canvasHeight - h;
				this.mPosY = centerh / 2;
			}
		} else {
			this.mPosX = 0.0f;
			this.mPosY = 0.0f;
		}

		this.mMatrix.reset();
		this.mMatrix.setScale(this.mScale, this.mScale);
		this.mMatrix.postTranslate(this.mPosX, this.mPosY);
		this.invalidate();
	}

	/**
	 * Keeps the current mScale and only recomputes the offset: an axis larger than the view is
	 * pinned at 0 and a smaller one is centred, so any panned offset is discarded.
	 */
	public void setCenter() {
		Drawable d = getDrawable();
		this.imageWidth = d.getIntrinsicWidth();
		this.imageHeight = d.getIntrinsicHeight();
		float h = this.imageHeight * this.mScale;
		float w = this.imageWidth * this.mScale;
		if (w > 0 && h > 0) {
			if (this.canvasWidth < w) {
				this.mPosX = 0.0f;
			} else {
				float centerw = this.canvasWidth - w;
				this.mPosX = centerw / 2;
			}
			if (this.canvasHeight < h) {
				this.mPosY = 0.0f;
			} else {
				float centerh = this.canvasHeight - h;
				this.mPosY = centerh / 2;
			}
		} else {
			this.mPosX = 0.0f;
			this.mPosY = 0.0f;
		}
		this.mMatrix.reset();
		this.mMatrix.setScale(this.mScale, this.mScale);
		this.mMatrix.postTranslate(this.mPosX, this.mPosY);
		this.invalidate();
	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		// Retrieve the width and height
		this.canvasHeight = this.getMeasuredHeight();
		// When the measured height is 0 the width is used instead, giving a square area.
		if (this.canvasHeight == 0) {
			this.canvasHeight = this.getMeasuredWidth();
		}
		this.canvasWidth = this.getMeasuredWidth();
		this.invalidate();
	}

	public void setSize(float x, float y) {
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		// Both detectors see every event; panning below is skipped while a pinch is in progress.
		this.gestureDetector.onTouchEvent(event);
		this.scaleGestureDetector.onTouchEvent(event);

		if (!this.scaleGestureDetector.isInProgress()) { //if a scale action is not in progress
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				this.mLastX = event.getX();
				this.mLastY = event.getY();
				break;
			case MotionEvent.ACTION_MOVE:
				final float x = event.getX();
				final float y = event.getY();
				this.mPosX += (x - this.mLastX);
				this.mPosY += (y - this.mLastY);
				this.mLastX = x;
				this.mLastY = y;
				// Keeps the image from being dragged past its edges and recentres any axis smaller
				// than the view.
				this.clamp();
				this.mMatrix.reset();
				this.mMatrix.postScale(this.mScale, this.mScale);
				this.mMatrix.postTranslate(this.mPosX, this.mPosY);
				this.invalidate();
				break;

			}
		}

		// Returning true keeps the rest of the gesture's events coming to this view.
		return true;
	}

	private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			float scale = detector.getScaleFactor();

			// Bounds the product to MIN_ZOOM..MAX_ZOOM; for example mScale 4.5 with factor 1.2
			// gives 5.4, so 5.0 is used.
			if ((mScale * scale) > MIN_ZOOM) {
				if ((mScale * scale) < MAX_ZOOM) {
					mScale = mScale * scale;

				} else {
					mScale = MAX_ZOOM;
				}
			} else {
				mScale = MIN_ZOOM;
			}

			// get the location of the center of the pinch
			float focusX = detector.getFocusX();
			float focusY = detector.getFocusY();

			// calculate the distance between touch point and the upper left corner
			// of the image view
			float diffX = focusX - mPosX;
			float diffY = focusY - mPosY;

			// update diff after zoom in/out
			diffX = (diffX * scale) - diffX;
			diffY = (diffY * scale) - diffY;

			mPosX -= diffX;
			mPosY -= diffY;

			//don't allow empty space on edge
			if (-mPosX > getDrawable().getIntrinsicWidth() * mScale - getWidth()) {
				mPosX = -(getDrawable().getIntrinsicWidth() * mScale - getWidth());
			}
			if (mPosX > 0) {
				mPosX = 0;
			}
			if (-mPosY > getDrawable().getIntrinsicHeight() * mScale - getHeight()) {
				mPosY = -(getDrawable().getIntrinsicHeight() * mScale - getHeight());
			}
			if (mPosY > 0) {
				mPosY = 0;
			}
			// setCenter rebuilds the matrix and redraws at the new mScale, setting mPosX and mPosY
			// from the view and image sizes.
			setCenter();
			return true;
		}

		@Override
		public boolean onScaleBegin(ScaleGestureDetector detector) {
			return true;
		}

		@Override
		public void onScaleEnd(ScaleGestureDetector detector) {
			// Moves the pan anchor to the pinch focus, so the first move after lifting a finger
			// does not jump by the distance from a stale point.
			mLastX = detector.getFocusX();
			mLastY = detector.getFocusY();
			if (listener != null) {
				listener.onZoomChanged(mScale);
			}
		}

	}

	private class Listener extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onDoubleTap(MotionEvent e) {
			// setImageStartingView then sets mScale afresh from its fit calculation.
			mScale = 1.0f;
			scale = 1.0f;
			setImageStartingView();

			return true;
		}
	}

	/**
	 * Of its four methods only onZoomChanged is called in this class, from onScaleEnd after a
	 * pinch.
	 */
	public interface GestureListener {
		public void onTap(float x, float y);

		public void onLongPress(float x, float y);

		public void onZoomChanged(float scale);

		public void onDoubleTap(float X, float Y);
	}

	public float getScale() {
		return this.mScale;
	}

	/**
	 * No bounds are applied here, unlike zoomIn and zoomOut.
	 */
	public void setScale(float scale) {
		this.mScale = scale;
		setCenter();
	}

	public void reset() {
		this.mScale = 1;
		setCenter();
	}

	/**
	 * clamp bounds the result, for example 4.5 * 1.25 = 5.625 becomes 5.0, then setCenter
	 * recentres at the new scale.
	 */
	public void zoomIn() {
		this.mScale = this.mScale * 1.25f;
		clamp();
		setCenter();
	}

	public void zoomOut() {
		this.mScale = this.mScale / 1.25f;
		clamp();
		setCenter();
	}

	/**
	 * Takes a rectangle in image pixels and shifts the offset just enough to bring its edges on
	 * screen; all four differences use the offset from before any shift. Example: x 100 at mScale
	 * 2 gives left 200, and with mPosX -300 its screen left is -100, so mPosX becomes -200 and the
	 * left edge lands at 0.
	 */
	public void bringIntoView(int x, int y, int width, int height) {
		float left = x * this.mScale;
		float top = y * this.mScale;
		float right = left + (width * this.mScale);
		float bottom = top + (height * this.mScale);

		float screenWidth = getWidth();
		float screenHeight = getHeight();

		float lDiff = left - this.mPosX * -1;
		float tDiff = top - this.mPosY * -1;
		float rDiff = (this.mPosX + right) - screenWidth;
		float bDiff = (this.mPosY + bottom) - screenHeight;

		if (lDiff < 0) {
			this.mPosX -= lDiff;
		}
		if (rDiff > 0) {
			this.mPosX -= rDiff;
		}

		if (tDiff < 0) {
			this.mPosY -= tDiff;
		}
		if (bDiff > 0) {
			this.mPosY -= bDiff;
		}

		clamp();

		this.mMatrix.reset();
		this.mMatrix.postScale(this.mScale, this.mScale);
		this.mMatrix.postTranslate(this.mPosX, this.mPosY);
		this.invalidate();
	}

	/**
	 * Per axis, a scaled image smaller than the view is centred; otherwise the offset is held
	 * between -(scaled size minus view size) and 0 so no empty strip shows at either edge.
	 * Example: image width 1000 at mScale 2 in a 1080 view allows mPosX from -920 to 0, so -1000
	 * becomes -920.
	 */
	private void clamp() {
		if ((this.mScale * this.scale) > this.MIN_ZOOM) {
			if ((this.mScale * this.scale) < this.MAX_ZOOM) {
				this.mScale = this.mScale * this.scale;

			} else {
				this.mScale = this.MAX_ZOOM;
			}
		} else {
			this.mScale = this.MIN_ZOOM;
		}

		if (this.imageWidth * this.mScale < this.canvasWidth) {
			float w = (this.imageWidth * this.mScale);
			float centerw = this.canvasWidth - w;
			this.mPosX = centerw / 2;
		} else if (-this.mPosX > this.imageWidth * this.mScale - this.canvasWidth) {
			this.mPosX = -(this.imageWidth * this.mScale - this.canvasWidth);
		} else if (this.mPosX > 0) {
			this.mPosX = 0;
		}
		if (this.imageHeight * this.mScale < this.canvasHeight) {
			float h = (this.imageHeight * this.mScale);
			float centerh = this.canvasHeight - h;
			this.mPosY = centerh / 2;
		} else if (-this.mPosY > this.imageHeight * this.mScale - this.canvasHeight) {
			this.mPosY = -(this.imageHeight * this.mScale - this.canvasHeight);
		} else if (this.mPosY > 0) {
			this.mPosY = 0;
		}
	}

	public void setGestureListener(GestureListener listener) {
		this.listener = listener;
	}
}
