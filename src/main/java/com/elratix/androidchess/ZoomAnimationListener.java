/*
 * Callback that receives zoom scale and position updates, then a completion notice.
 */
package com.elratix.androidchess;

public interface ZoomAnimationListener {
	void onZoom(float scale, float posx, float posy);
	void onComplete();
}
