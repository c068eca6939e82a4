/*
 * A plain value for one move, compared field by field so moves from different sources match in
 * lists.
 */
package com.elratix.androidchess.gamelogic;

/** A move from one square to another; promoteTo is a Piece code or Piece.EMPTY. */
public class Move {
	public int from;
	public int to;
	public int promoteTo;

	public Move(int from, int to, int promoteTo) {
		this.from = from;
		this.to = to;
		this.promoteTo = promoteTo;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof Move))
			return false;
		Move m = (Move) o;
		return m.from == from && m.to == to && m.promoteTo == promoteTo;
	}

	@Override
	public int hashCode() {
		// Packs the fields so equal moves always give equal hashes, as equals requires.
		return (from * 64 + to) * 16 + promoteTo;
	}
}
