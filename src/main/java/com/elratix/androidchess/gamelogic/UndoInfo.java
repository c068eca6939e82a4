/*
 * Filled by Position.makeMove before it changes anything; each move still to be taken back needs
 * its own instance.
 */
package com.elratix.androidchess.gamelogic;

/** What Position.unMakeMove needs to restore the position before a move. */
public class UndoInfo {
	int capturedPiece;
	int castleMask;
	int epSquare;
	int halfMoveClock;
}
