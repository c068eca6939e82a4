/*
 * Shows a bitmap under a matrix built from scale and the transX and transY offsets. Touch gestures
 * change that matrix: drags pan, pinches zoom around the fingers' focus, and a double tap starts a
 * ZoomAnimation. A fling starts a FlingAnimation whose onMove steps pan the image. panBy and
 * zoomTo are the only ways the state changes, and both end in applyMatrix, which clamps the
 * offsets and installs the matrix. Only one animation runs at a time through the animator
 * runnable; a new touch, a new animation or a reset stops the running one.
 */
package com.elratix.androidchess;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An ImageView whose bitmap can be panned, pinch-zoomed and zoomed by a double tap. The bitmap
 * first fills the view's width. A fling glides on through FlingAnimation; a double tap zooms in
 * steps reported to a ZoomAnimationListener. Animations advance on the view's message queue.
 */
public class GestureImageView extends ImageView {
	/**
	 * Delay in ms between animation frames. The real elapsed time is measured on every frame, so a
	 * late frame does not slow an animation down.
	 */
	static final long KFrameTime = 16;
	static final long KZoomTime = 200;
	/**
	 * Largest zoom as a multiple of the fit-to-width scale; resetImage turns it into maxScale.
	 */
	static final float KMaxZoom = 4f;
	static final float KDoubleTapZoom = 2.5f;

	private Matrix matrix = new Matrix();
	private float scale = 1f;
	private float minScale = 1f;
	private float maxScale = KMaxZoom;
	/**
	 * Offsets of the bitmap's top-left corner in view pixels. applyMatrix keeps them within the
	 * bounds that clampOffset allows.
	 */
	private float transX = 0;
	private float transY = 0;

	private GestureDetector gestureDetector;
	private ScaleGestureDetector scaleDetector;

	private Animation animation = null;
	private long lastFrameTime = 0;

	public GestureImageView(Context context) {
		super(context);
		setScaleType(ScaleType.MATRIX);
		gestureDetector = new GestureDetector(context, gestureListener);
		scaleDetector = new ScaleGestureDetector(context, scaleListener);
	}

	@Override
	public void setImageBitmap(Bitmap bm) {
		super.setImageBitmap(bm);
		resetImage();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		resetImage();
	}

	/**
	 * Fits the bitmap to the view's width, top aligned (centred when it is shorter than the view).
	 */
	private void resetImage() {
		// Stops any running animation so that it cannot keep panning or zooming the fit it is
		// about to replace.
		stopAnimation();
		Drawable d = getDrawable();
		// Without a drawable, or before layout has given the view a width, the fit cannot be
		// computed, so the previous scale and bounds stay in place.
		if (d == null || d.getIntrinsicWidth() <= 0 || getWidth() <= 0) {
			return;
		}
		// Example: a bitmap 400 px wide in a view 1000 px wide gives minScale 2.5 and maxScale 10.
		minScale = (float) getWidth() / d.getIntrinsicWidth();
		maxScale = minScale * KMaxZoom;
		scale = minScale;
		transX = 0;
		transY = 0;
		applyMatrix();
	}

	private void applyMatrix() {
		Drawable d = getDrawable();
		if (d == null) {
			return;
		}
		transX = clampOffset(transX, d.getIntrinsicWidth() * scale, getWidth());
		transY = clampOffset(transY, d.getIntrinsicHeight() * scale, getHeight());
		matrix.setScale(scale, scale);
		matrix.postTranslate(transX, transY);
		setImageMatrix(matrix);
	}

	/**
	 * A scaled image no larger than the view is centred. A larger one has its offset kept in
	 * [viewSize - imageSize, 0], so no gap shows at either edge. Example with image 1500 and view
	 * 1000: offset 100 becomes 0, -700 becomes -500 and -200 stays.
	 */
	private static float clampOffset(float offset, float imageSize, float viewSize) {
		if (imageSize <= viewSize) {
			return (viewSize - imageSize) / 2;
		}
		return Math.max(viewSize - imageSize, Math.min(0, offset));
	}

	void panBy(float dx, float dy) {
		transX += dx;
		transY += dy;
		applyMatrix();
	}

	/**
	 * Zooms to newScale (kept within the fit and KMaxZoom times it) keeping the image point under
	 * (focusX, focusY) in place.
	 */
	void zoomTo(float newScale, float focusX, float focusY) {
		newScale = Math.max(minScale, Math.min(maxScale, newScale));
		// (focusX - transX) / scale is the bitmap coordinate under the focus. Scaling it by
		// newScale and subtracting the result from focusX puts that same point back under the
		// focus. Example: focus 100, transX 0 and scale going from 1 to 2 give transX -100, before
		// applyMatrix clamps it.
		transX = focusX - (focusX - transX) * newScale / scale;
		transY = focusY - (focusY - transY) * newScale / scale;
		// scale is assigned only after both offsets are computed, because they divide by the old
		// scale.
		scale = newScale;
		applyMatrix();
	}

	private void startAnimation(Animation a) {
		stopAnimation();
		animation = a;
		lastFrameTime = SystemClock.uptimeMillis();
		postDelayed(animator, KFrameTime);
	}

	private void stopAnimation() {
		animation = null;
		removeCallbacks(animator);
	}

	private final Runnable animator = new Runnable() {
		public void run() {
			// A frame that is already queued can still run after stopAnimation, so a cleared
			// animation ends the loop here.
			if (animation == null) {
				return;
			}
			long now = SystemClock.uptimeMillis();
			// Passes the real ms since the last frame; update returns false once the animation has
			// finished.
			boolean carryOn = animation.update(GestureImageView.this, now - lastFrameTime);
			lastFrameTime = now;
			if (carryOn && animation != null) {
				postDelayed(this, KFrameTime);
			}
			else {
				animation = null;
			}
		}
	};

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
			// A new touch halts a running fling or zoom so the finger takes over at once.
			stopAnimation();
		}
		scaleDetector.onTouchEvent(event);
		// While a pinch is in progress the gesture detector gets no events, so a two-finger move
		// does not also pan or fling.
		if (!scaleDetector.isInProgress()) {
			gestureDetector.onTouchEvent(event);
		}
		// Always returns true so the view keeps receiving the rest of each gesture.
		return true;
	}

	private final FlingAnimationListener flingListener = new FlingAnimationListener() {
		public void onMove(float dx, float dy) {
			panBy(dx, dy);
		}

		public void onComplete() {
		}
	};

	private final ZoomAnimationListener zoomListener = new ZoomAnimationListener() {
		public void onZoom(float newScale, float posx, float posy) {
			zoomTo(newScale, posx, posy);
		}

		public void onComplete() {
		}
	};

	/**
	 * Zooms from the current scale to a target in steps over KZoomTime ms around a fixed point.
	 */
	class ZoomAnimation implements Animation {
		float fromScale, toScale, posx, posy;
		long elapsed = 0;

		ZoomAnimation(float toScale, float posx, float posy) {
			this.fromScale = scale;
			this.toScale = toScale;
			this.posx = posx;
			this.posy = posy;
		}

		public boolean update(GestureImageView view, long duration) {
			elapsed += duration;
			// t runs linearly from 0 to 1 over KZoomTime. Example: zooming from 1.0 to 2.5, after
			// 100 ms t is 0.5 and the scale is 1.75. zoomTo clamps every step.
			float t = Math.min(1f, (float) elapsed / KZoomTime);
			zoomListener.onZoom(fromScale + (toScale - fromScale) * t, posx, posy);
			if (t >= 1f) {
				zoomListener.onComplete();
				return false;
			}
			return true;
		}
	}

	private final GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
		@Override
		public boolean onDown(MotionEvent e) {
			return true;
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			// Scroll distances are the old position minus the new one, so they are negated to move
			// the image with the finger.
			panBy(-distanceX, -distanceY);
			return true;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			FlingAnimation fling = new FlingAnimation();
			fling.setVelocityX(velocityX);
			fling.setVelocityY(velocityY);
			fling.setListener(flingListener);
			startAnimation(fling);
			return true;
		}

		// The 1.01 margin treats a scale within rounding of the fit as the fit. Example with
		// minScale 0.5: at 0.5 the target is min(2.0, 1.25) = 1.25, and at 1.25 the target goes
		// back to 0.5.
		@Override
		public boolean onDoubleTap(MotionEvent e) {
			// Zoomed in: back to the fit; at the fit: zoom in around the tap.
			float target = scale > minScale * 1.01f ? minScale : Math.min(maxScale, minScale * KDoubleTapZoom);
			startAnimation(new ZoomAnimation(target, e.getX(), e.getY()));
			return true;
		}
	};

	private final ScaleGestureDetector.SimpleOnScaleGestureListener scaleListener = new ScaleGestureDetector.SimpleOnScaleGestureListener() {
		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			// getScaleFactor is relative to the previous scale event, so it multiplies the current
			// scale rather than replacing it.
			zoomTo(scale * detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
			return true;
		}
	};
}
