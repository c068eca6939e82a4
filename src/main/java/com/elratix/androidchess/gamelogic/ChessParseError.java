/*
 * Holds either a plain message or an Android string resource id for showing the error.
 */
package com.elratix.androidchess.gamelogic;

/** An invalid FEN, PGN or move text. resourceId -1 means: no string resource, use getMessage(). */
public class ChessParseError extends Exception {
	private static final long serialVersionUID = 1L;
	public int resourceId = -1;

	public ChessParseError(String msg) {
		super(msg);
	}

	public ChessParseError(int resourceId) {
		super("");
		this.resourceId = resourceId;
	}
}
