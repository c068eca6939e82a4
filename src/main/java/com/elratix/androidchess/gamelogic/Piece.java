/*
 * Integer piece codes shared by the board and the text conversions; each black code is its white
 * code plus 6, so changing a piece's colour is a fixed shift.
 */
package com.elratix.androidchess.gamelogic;

/** Piece codes: 0 = empty, 1..6 white K,Q,R,B,N,P, 7..12 black K,Q,R,B,N,P. */
public class Piece {
	public static final int EMPTY = 0;
	public static final int WKING = 1;
	public static final int WQUEEN = 2;
	public static final int WROOK = 3;
	public static final int WBISHOP = 4;
	public static final int WKNIGHT = 5;
	public static final int WPAWN = 6;
	public static final int BKING = 7;
	public static final int BQUEEN = 8;
	public static final int BROOK = 9;
	public static final int BBISHOP = 10;
	public static final int BKNIGHT = 11;
	public static final int BPAWN = 12;

	/** True for the white pieces 1..6. */
	public static boolean isWhite(int p) {
		return p >= WKING && p <= WPAWN;
	}

	/** The white piece of the same type (EMPTY stays EMPTY). */
	public static int makeWhite(int p) {
		// Codes 7..12 are shifted down by 6, e.g. BQUEEN 8 becomes WQUEEN 2; white codes and EMPTY
		// pass through unchanged.
		return p >= BKING ? p - 6 : p;
	}

	/** The black piece of the same type (EMPTY stays EMPTY). */
	public static int makeBlack(int p) {
		// Only 1..6 are shifted, so black codes and EMPTY come back unchanged, e.g. WROOK 3
		// becomes BROOK 9.
		return (p >= WKING && p <= WPAWN) ? p + 6 : p;
	}
}
