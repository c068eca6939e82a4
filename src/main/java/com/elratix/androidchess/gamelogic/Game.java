/*
 * Ties a GameTree to the rules and two clocks. doMove checks a move against MoveGen.legalMoves,
 * settles the clocks, then adds the move to the tree and steps into it; undo, redo and variation
 * changes only walk the tree. getGameState works the outcome out afresh from the current position
 * and the positions replayed along the current line. Both clocks share one start stamp,
 * clockStart, whose elapsed time always belongs to the side to move. So doMove stops the clock
 * before moving and restarts it after. newGame, setPos and readPGN all replace the tree and reset
 * both clocks.
 */
package com.elratix.androidchess.gamelogic;

import java.util.ArrayList;

import com.elratix.androidchess.PGNOptions;

/** A game being played: the move tree, undo/redo along it, the game state and the clocks. */
public class Game {
	public enum GameState {
		ALIVE,
		/** White gave mate. */
		WHITE_MATE,
		/** Black gave mate. */
		BLACK_MATE,
		/** White is to move and stalemated. */
		WHITE_STALEMATE,
		/** Black is to move and stalemated. */
		BLACK_STALEMATE,
		DRAW_REP,
		DRAW_50,
		DRAW_NO_MATE,
		/** White won on time. */
		WHITE_TIME,
		/** Black won on time. */
		BLACK_TIME
	}

	public GameTree tree;

	private final int timeControl;
	private final int movesPerSession;
	private final int increment;
	/**
	 * Banked ms per side; time elapsed since clockStart is not yet subtracted, getRemainingTime
	 * does that on the fly.
	 */
	private long whiteTime, blackTime;
	/** When the running clock was last started, or -1 when stopped. */
	private long clockStart = -1;

	/**
	 * @param listener not used
	 * @param timeControl ms per side, 0 = no clock
	 * @param movesPerSession moves after which timeControl is added again, 0 = whole game
	 * @param increment ms added after each move
	 */
	public Game(Object listener, int timeControl, int movesPerSession, int increment) {
		this.timeControl = timeControl;
		this.movesPerSession = movesPerSession;
		this.increment = increment;
		tree = new GameTree(null);
		resetClocks();
	}

	private void resetClocks() {
		whiteTime = blackTime = timeControl;
		clockStart = -1;
	}

	/** Starts a new game from the standard start position. */
	public void newGame() {
		tree = new GameTree(null);
		resetClocks();
	}

	/** Starts a new game from pos. */
	public void setPos(Position pos) {
		tree = new GameTree(null);
		tree.setStartPos(pos);
		resetClocks();
	}

	public Position currPos() {
		return tree.currentPos;
	}

	/** Replaces the game with the first game of a PGN text; false (game unchanged) if unreadable. */
	public boolean readPGN(String pgn, PGNOptions opts) {
		// Parsed into a separate tree so a failed read leaves the current game and clocks as they
		// were.
		GameTree t = new GameTree(null);
		try {
			if (!t.readPGN(pgn, opts))
				return false;
		} catch (ChessParseError e) {
			return false;
		} catch (RuntimeException e) {
			return false;
		}
		tree = t;
		resetClocks();
		return true;
	}

	/** Same as readPGN; the title for a library list is then in tree.pgnname. */
	public boolean readPGNForBuildPgn(String pgn, PGNOptions opts) {
		return readPGN(pgn, opts);
	}

	public String toPGN(PGNOptions opts) {
		return tree.toPGN(opts);
	}

	/**
	 * Plays m if legal. An existing variation with m is followed; otherwise m is added. Either
	 * way it becomes the default line. Charges the running clock to the mover.
	 */
	public boolean doMove(Move m) {
		Position pos = currPos();
		// Generated promotion moves carry the mover's piece codes (MoveGen.addPawnMove), so
		// promoteTo is recoloured before the contains check, which relies on Move.equals.
		Move move = new Move(m.from, m.to, pos.whiteMove ? Piece.makeWhite(m.promoteTo) : Piece.makeBlack(m.promoteTo));
		if (!MoveGen.legalMoves(pos).contains(move))
			return false;
		boolean white = pos.whiteMove;
		boolean running = clockStart >= 0;
		// Stopping before the move charges the elapsed time to the mover, since stopClock bills
		// the side to move.
		if (running)
			stopClock();
		if (hasClock()) {
			long bonus = increment;
			if (movesPerSession > 0) {
				// Counts the mover's own moves including this one. With White starting: White's
				// first move gives (0+2)/2 = 1, Black's reply (1+1)/2 = 1; with movesPerSession 40
				// the 40th own move earns another timeControl.
				int ownMoves = (tree.currentLine().size() + (white == tree.startPos.whiteMove ? 2 : 1)) / 2;
				if (ownMoves % movesPerSession == 0)
					bonus += timeControl;
			}
			if (white)
				whiteTime += bonus;
			else
				blackTime += bonus;
		}
		// addMove computes the SAN from the position before the move, so it must run before
		// goForward.
		int idx = tree.addMove(move, true);
		tree.goForward(idx);
		if (running)
			startClock();
		return true;
	}

	public void undoMove() {
		tree.goBack();
	}

	public void redoMove() {
		tree.goForward(-1);
	}

	public boolean canRedoMove() {
		return !tree.currentNode.children.isEmpty();
	}

	/** Number of alternatives to the last played move (1 if none or at the start). */
	public int numVariations() {
		GameTree.Node parent = tree.currentNode.parent;
		return parent == null ? 1 : parent.children.size();
	}

	/** Replaces the last played move with the alternative delta steps away; it becomes the default. */
	public void changeVariation(int delta) {
		GameTree.Node cur = tree.currentNode;
		if (cur.parent == null)
			return;
		int n = cur.parent.children.size();
		int idx = cur.parent.children.indexOf(cur) + delta;
		// Clamped, not wrapped: with 3 alternatives, index 2 and delta +1 stays at 2.
		idx = Math.max(0, Math.min(n - 1, idx));
		// Stepping back to the parent lets the chosen sibling be made default and played from the
		// same position.
		tree.goBack();
		tree.currentNode.defaultChild = idx;
		tree.goForward(idx);
	}

	/** The move that led to the current position, or null at the start. */
	public Move getLastMove() {
		return tree.currentNode.move;
	}

	public GameState getGameState() {
		Position pos = currPos();
		// Mate and stalemate are tested first, so they take precedence over a flag fall or a draw
		// rule in the same position.
		if (MoveGen.legalMoves(pos).isEmpty()) {
			if (MoveGen.inCheck(pos))
				return pos.whiteMove ? GameState.BLACK_MATE : GameState.WHITE_MATE;
			return pos.whiteMove ? GameState.WHITE_STALEMATE : GameState.BLACK_STALEMATE;
		}
		// getRemainingTime returns 0 without a clock, so this guard keeps clockless games from
		// reading as lost on time.
		if (hasClock()) {
			if (getRemainingTime(true) <= 0)
				return GameState.BLACK_TIME;
			if (getRemainingTime(false) <= 0)
				return GameState.WHITE_TIME;
		}
		if (insufficientMaterial(pos))
			return GameState.DRAW_NO_MATE;
		long hash = pos.zobristHash();
		int count = 0;
		// positionHashes includes the current position, so a count of 3 means it occurs for the
		// third time along the line.
		for (long h : positionHashes())
			if (h == hash)
				count++;
		if (count >= 3)
			return GameState.DRAW_REP;
		if (pos.halfMoveClock >= 100)
			return GameState.DRAW_50;
		return GameState.ALIVE;
	}

	/** True if no sequence of legal moves can end in mate: bare kings plus one minor or same-coloured bishops. */
	private static boolean insufficientMaterial(Position pos) {
		int minors = 0, knights = 0;
		boolean lightBishop = false, darkBishop = false;
		for (int sq = 0; sq < 64; sq++) {
			// makeWhite folds both colours together, so the counts cover both sides' pieces.
			int t = Piece.makeWhite(pos.getPiece(sq));
			if (t == Piece.WQUEEN || t == Piece.WROOK || t == Piece.WPAWN)
				return false;
			if (t == Piece.WKNIGHT) {
				minors++;
				knights++;
			} else if (t == Piece.WBISHOP) {
				minors++;
				if ((Position.getX(sq) + Position.getY(sq)) % 2 == 0)
					darkBishop = true;
				else
					lightBishop = true;
			}
		}
		// Example: king and bishop against king and bishop, both bishops on light squares, gives
		// true; knight against bishop, or two knights, gives false.
		return minors <= 1 || (knights == 0 && !(lightBishop && darkBishop));
	}

	/** Hashes of the positions from the start to the current position (inclusive). */
	public ArrayList<Long> positionHashes() {
		ArrayList<Long> hashes = new ArrayList<Long>();
		// Replayed on a copy so the tree's start position is untouched; one UndoInfo is reused
		// because nothing is unmade.
		Position p = new Position(tree.startPos);
		hashes.add(p.zobristHash());
		UndoInfo ui = new UndoInfo();
		for (GameTree.Node n : tree.currentLine()) {
			p.makeMove(n.move, ui);
			hashes.add(p.zobristHash());
		}
		return hashes;
	}

	// ---------------------------------------------------------------- clocks

	public boolean hasClock() {
		return timeControl > 0;
	}

	/** Runs the clock of the side to move. */
	public void startClock() {
		if (hasClock() && clockStart < 0)
			clockStart = System.currentTimeMillis();
	}

	/** Stops the running clock, charging the elapsed time to the side to move. */
	public void stopClock() {
		if (clockStart < 0)
			return;
		long used = System.currentTimeMillis() - clockStart;
		if (currPos().whiteMove)
			whiteTime -= used;
		else
			blackTime -= used;
		clockStart = -1;
	}

	/** Remaining ms of one side (0 if none left or no clock). */
	public long getRemainingTime(boolean white) {
		if (!hasClock())
			return 0;
		long t = white ? whiteTime : blackTime;
		// Only the side to move can have a running clock, so only its total loses the live elapsed
		// time.
		if (clockStart >= 0 && currPos().whiteMove == white)
			t -= System.currentTimeMillis() - clockStart;
		return Math.max(0, t);
	}
}
