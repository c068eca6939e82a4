/*
 * Wraps a Game and two countdown clocks for the game screen. Move, undo and redo pause the clock
 * around the change, so the time used is charged to the side that was to move before it; the clock
 * then restarts for the new side. A side's remaining time is its stored value minus the running
 * period since runStart, so stopClock must run before the side to move changes. newGame replaces
 * the current game only after parsing succeeds.
 */
package com.elratix.androidchess;

import android.content.SharedPreferences;
import android.os.SystemClock;

import com.elratix.androidchess.gamelogic.ChessParseError;
import com.elratix.androidchess.gamelogic.Game;
import com.elratix.androidchess.gamelogic.GameTree;
import com.elratix.androidchess.gamelogic.Move;
import com.elratix.androidchess.gamelogic.Position;
import com.elratix.androidchess.gamelogic.TextIO;

import java.util.ArrayList;

/**
 * Holds the game shown by DroidFish and its two clocks. The clocks are kept here rather than in
 * Game so a saved game can continue with the time each side had left; they run on
 * SystemClock.uptimeMillis.
 */
public class DroidChessController {
	Game game;
	PGNOptions pgnOptions;
	/** Milliseconds per side, 0 = no clock. */
	int timeControl = 0;
	/**
	 * Remaining milliseconds of each side, as of the last stopClock; getRemainingTime subtracts
	 * the running period on top of these.
	 */
	long whiteTime = 0;
	long blackTime = 0;
	/** Start of the running period of the side to move, or -1 when the clock is stopped. */
	long runStart = -1;

	public DroidChessController(PGNOptions options) {
		pgnOptions = options;
		game = new Game(null, 0, 0, 0);
		game.newGame();
	}

	/**
	 * Fills the options from the preferences, as the replay screens do.
	 */
	static PGNOptions readPgnOptions(SharedPreferences settings) {
		PGNOptions o = new PGNOptions();
		o.view.variations = settings.getBoolean("viewVariations", true);
		o.view.comments = settings.getBoolean("viewComments", true);
		o.view.nag = settings.getBoolean("viewNAG", true);
		o.view.headers = settings.getBoolean("viewHeaders", false);
		try {
			// The value is stored as a string; a non-numeric value falls back to 1.
			o.view.pieceType = Integer.parseInt(settings.getString("viewPieceType", "1"));
		} catch (Exception e) {
			o.view.pieceType = 1;
		}
		o.imp.variations = settings.getBoolean("importVariations", true);
		o.imp.comments = settings.getBoolean("importComments", true);
		o.imp.nag = settings.getBoolean("importNAG", true);
		o.exp.variations = settings.getBoolean("exportVariations", true);
		o.exp.comments = settings.getBoolean("exportComments", true);
		o.exp.nag = settings.getBoolean("exportNAG", true);
		o.exp.playerAction = settings.getBoolean("exportPlayerAction", false);
		o.exp.clockInfo = settings.getBoolean("exportTime", false);
		return o;
	}

	/**
	 * Starts a new game from a FEN (isFen) or a PGN, positioned at its start. On failure the
	 * current game is kept and false is returned.
	 */
	boolean newGame(String text, boolean isFen, int tc) {
		// Empty text fails before any parsing, leaving the game and the clocks untouched.
		if (text == null || text.length() <= 0) {
			return false;
		}
		Game g = new Game(null, 0, 0, 0);
		if (isFen) {
			try {
				g.setPos(TextIO.readFEN(text));
			} catch (ChessParseError e) {
				return false;
			}
		} else if (!g.readPGN(text, pgnOptions)) {
			return false;
		}
		game = g;
		// A PGN parsed through to its end is rewound to its first position.
		gotoStart();
		// The clock is reset without charging anyone: the new game starts with full time and a
		// stopped clock, and callers start it.
		runStart = -1;
		// A zero or negative tc means no clock.
		timeControl = tc > 0 ? tc : 0;
		whiteTime = timeControl;
		blackTime = timeControl;
		return true;
	}

	public String getFEN() {
		if (game == null) {
			return "";
		}
		return TextIO.toFEN(game.currPos());
	}

	String getPGN() {
		return game.toPGN(pgnOptions);
	}

	GameTree tree() {
		return game.tree;
	}

	Position currPos() {
		return game.currPos();
	}

	boolean whiteMove() {
		return game.currPos().whiteMove;
	}

	Move lastMove() {
		return game.tree.currentNode.move;
	}

	Game.GameState getGameState() {
		return game.getGameState();
	}

	boolean makeMove(Move m) {
		// Example: white to move, clock running since 10 000 ms, move made at 13 000. stopClock
		// charges 3 000 ms to white while whiteMove() still says white, doMove switches the side,
		// and startClock restarts for black. A rejected move restarts the clock for the same side.
		boolean running = runStart >= 0;
		stopClock();
		boolean ok = game.doMove(m);
		if (running) {
			startClock();
		}
		return ok;
	}

	boolean undoMove() {
		// At the root currentNode.move is null, so there is nothing to undo.
		if (lastMove() == null) {
			return false;
		}
		boolean running = runStart >= 0;
		stopClock();
		game.undoMove();
		if (running) {
			startClock();
		}
		return true;
	}

	boolean redoMove() {
		if (!game.canRedoMove()) {
			return false;
		}
		boolean running = runStart >= 0;
		stopClock();
		game.redoMove();
		if (running) {
			startClock();
		}
		return true;
	}

	/** Goes along the tree to the root. */
	void gotoStart() {
		GameTree tree = game.tree;
		// Stops at the root or at any node without a parent.
		while (tree.currentNode != tree.rootNode && tree.currentNode.parent != null) {
			tree.goBack();
		}
	}

	/** Goes forward along the default moves, at most plies moves (-1 = to the end). */
	void gotoPly(int plies) {
		GameTree tree = game.tree;
		// goForward(-1) follows the default continuation; the loop also stops where the line ends.
		// Example: plies = 3 on a two-move line stops after 2.
		for (int i = 0; (plies < 0 || i < plies) && tree.variations().size() > 0; i++) {
			tree.goForward(-1);
		}
	}

	int plyCount() {
		// Used as the saved "ply" value that gotoPly later replays from the start.
		return game.tree.currentLine().size();
	}

	/** SAN of the moves from the start to the current position. */
	ArrayList<String> currentMoves() {
		ArrayList<String> list = new ArrayList<String>();
		for (GameTree.Node node : game.tree.currentLine()) {
			list.add(node.moveStr);
		}
		return list;
	}

	boolean hasClock() {
		return timeControl > 0;
	}

	boolean clockRunning() {
		return runStart >= 0;
	}

	void startClock() {
		// Without a time control this does nothing, so clockRunning stays false.
		if (hasClock() && runStart < 0) {
			runStart = SystemClock.uptimeMillis();
		}
	}

	/** Charges the running period to the side to move. */
	void stopClock() {
		if (runStart >= 0) {
			long used = SystemClock.uptimeMillis() - runStart;
			if (whiteMove()) {
				whiteTime -= used;
			} else {
				blackTime -= used;
			}
			runStart = -1;
		}
	}

	long getRemainingTime(boolean white) {
		long t = white ? whiteTime : blackTime;
		// The running side's time is computed live without changing the stored value, and clamped
		// at 0 so a flag shows 0:00 rather than a negative time.
		if (runStart >= 0 && white == whiteMove()) {
			t -= SystemClock.uptimeMillis() - runStart;
		}
		return t < 0 ? 0 : t;
	}
}
