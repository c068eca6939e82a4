/*
 * Clears the activity stack and rebuilds Global's board, piece, frame and hint state, so a screen
 * built on its own finds it ready.
 */
package com.elratix.androidchess;

import com.elratix.androidchess.utils.Global;

/** Prepares the shared state that ChessStartupActivity sets up before any screen opens. */
public class TestApp {
	public static void prepare() {
		BaseActivity.mActivities.clear();
		Global.createInstance();
		Global.updateBoard();
		Global.updatePieces();
		Global.updateFrame();
		Global.updateShowHintSpot();
		Global.updateHintSpot();
	}
}
