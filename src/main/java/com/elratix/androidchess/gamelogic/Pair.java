/*
 * Immutable holder that lets a method return two values at once.
 */
package com.elratix.androidchess.gamelogic;

/** Two values returned together. */
public class Pair<A, B> {
	public final A first;
	public final B second;

	public Pair(A first, B second) {
		this.first = first;
		this.second = second;
	}
}
