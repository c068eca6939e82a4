package com.elratix.androidchess;

/**
 * Implementation of an animated "fling" that glides the image to a stop after a user scrolls quickly.
 */
public class FlingAnimation implements Animation {

	private float velocityX;
	private float velocityY;
	private float factor = 0.95f;
	private float threshold = 10;
	private FlingAnimationListener listener;

	/**
	 * {@inheritDoc}
	 */
	public boolean update(GestureImageView view, long duration) {

		// Duration is in milliseconds, and the offset uses the velocity before this step's decay.
		float seconds = duration/ 1000f;
		float offsetX = velocityX * seconds;
		float offsetY = velocityY * seconds;

		// Decay is applied once per call, not per elapsed time: at 0.95, ten calls leave about 60%
		// of the speed.
		velocityX *= factor;
		velocityY *= factor;

		// Carries on while either axis is above 10, so a fling along one axis glides too.
		boolean carryOn = (Math.abs(velocityX) > threshold || Math.abs(velocityY) > threshold);

		// Without a listener no movement is reported, but the return value still ends the
		// animation.
		if (listener != null) {
			listener.onMove(offsetX, offsetY);
			if (!carryOn) {
				listener.onComplete();
			}
		}
		return carryOn;
	}
	/**
	 * @param velocityX the velocityX to set
	 */
	public void setVelocityX(float velocityX) {
		this.velocityX = velocityX;
	}

	/**
	 * @param velocityY the velocityY to set
	 */
	public void setVelocityY(float velocityY) {
		this.velocityY = velocityY;
	}

	/**
	 * @param factor the factor to set
	 */
	public void setFactor(float factor) {
		this.factor = factor;
	}

	/**
	 * @param listener the listener to set
	 */
	public void setListener(FlingAnimationListener listener) {
		this.listener = listener;
	}
}
