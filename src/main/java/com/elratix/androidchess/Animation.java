package com.elratix.androidchess;

/**
 * Implementations advance their state for duration and report a boolean result to the caller.
 */
public interface Animation {
	public boolean update(GestureImageView view, long duration);
}
