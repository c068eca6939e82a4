package com.elratix.androidchess;

/**
 * Interface for listening to fling animations.
 */
public interface FlingAnimationListener {

	/**
	 * Called when the fling animation has completed all its moves.
	 */
	void onComplete();

	/**
	 * Called with each move of the fling animation.
	 * @param dx The amount to pan in the X axis.
	 * @param dy The amount to pan in the Y axis.
	 */
	void onMove(float dx, float dy);
}
