/*
 * findMove copies the position and settles the easy cases first: no legal move, one legal move, or
 * a mate in one at strength 250 or more. Otherwise it runs one Search. searchRoot deepens one ply
 * at a time over the root moves and scores each with negamax, which hands over to quiesce at depth
 * zero; both use evaluate at the leaves. A deadline checked in tick aborts the search with an
 * exception, and the best move of the last full or partly searched iteration is returned.
 */
package com.elratix.androidchess.gamelogic;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;

/**
 * The computer opponent: iterative-deepening alpha-beta with a capture-only quiescence search
 * and a material plus piece-placement evaluation. Strength (50..1000) sets the depth and time
 * and how much random noise is added to the root move scores.
 */
public class ComputerPlayer {
	/**
	 * A mate scores MATE minus the ply where it happens, well below INF, so mate scores and the
	 * search bounds never meet.
	 */
	private static final int MATE = 100000;
	private static final int INF = 1000000;
	/** Values indexed by the white piece code. */
	private static final int[] VALUE = { 0, 0, 900, 500, 330, 320, 100 };

	private static class StopSearch extends RuntimeException {
		private static final long serialVersionUID = 1L;
	}

	/**
	 * Chooses a move for the side to move, or null if there is no legal move.
	 * @param history zobrist hashes of earlier positions of the game (for repetitions); may be null
	 * @param strength 50 (weak, random) .. 1000 (strongest)
	 * @param maxTimeMs time limit, <= 0 for none (a strength-based limit still applies)
	 */
	public static Move findMove(Position pos, List<Long> history, int strength, long maxTimeMs) {
		// The copy is searched with make and unmake, so the caller's position is not changed.
		Position p = new Position(pos);
		ArrayList<Move> legal = MoveGen.legalMoves(p);
		if (legal.size() <= 1)
			return legal.isEmpty() ? null : legal.get(0);
		strength = Math.max(50, Math.min(1000, strength));
		// Below 250 this shortcut is skipped, and a mate in one is left to the noisy search.
		if (strength >= 250) {
			UndoInfo ui = new UndoInfo();
			for (Move m : legal) {
				p.makeMove(m, ui);
				boolean mate = MoveGen.inCheck(p) && MoveGen.legalMoves(p).isEmpty();
				p.unMakeMove(m, ui);
				if (mate)
					return m;
			}
		}
		// Example: strength 400 gives a 2200 ms budget, maxDepth 3 and noise 600*600/3000 = 120,
		// so each root move gets a fixed bonus in -120..120. Strength 1000 gives 5200 ms, depth 6
		// and no noise.
		long budget = 200 + strength * 5L;
		if (maxTimeMs > 0)
			budget = Math.min(budget, maxTimeMs);
		Search s = new Search(p, history, System.currentTimeMillis() + budget);
		int maxDepth = 1 + strength / 200;
		int noise = (1000 - strength) * (1000 - strength) / 3000;
		return s.searchRoot(legal, maxDepth, noise, new Random(), budget);
	}

	/** One search; all state is per call, so several searches may run at once. */
	private static class Search {
		final Position pos;
		/**
		 * Earlier positions of the game; any line that reaches one of them scores as a draw.
		 */
		final HashSet<Long> history = new HashSet<Long>();
		/**
		 * Hashes along the current line, indexed by ply; negamax writes entries only up to ply
		 * 120, because deeper plies go straight to quiesce.
		 */
		final long[] path = new long[128];
		final long deadline;
		long nodes;

		Search(Position pos, List<Long> hist, long deadline) {
			this.pos = pos;
			this.deadline = deadline;
			if (hist != null)
				history.addAll(hist);
			// The root position is left out here; the path check still finds it through path[0].
			history.remove(pos.zobristHash());
		}

		Move searchRoot(ArrayList<Move> moves, int maxDepth, int noise, Random rnd, long budget) {
			long startTime = System.currentTimeMillis();
			orderMoves(moves);
			// Indexed by key(m). The bonus is drawn once, so every depth ranks the moves with the
			// same noise.
			int[] bonus = new int[64 * 64 * 16];
			for (Move m : moves)
				bonus[key(m)] = noise > 0 ? rnd.nextInt(2 * noise + 1) - noise : 0;
			Move best = moves.get(0);
			path[0] = pos.zobristHash();
			UndoInfo ui = new UndoInfo();
			for (int depth = 1; depth <= maxDepth; depth++) {
				Move iterBest = null;
				int alpha = -INF;
				try {
					for (Move m : moves) {
						int b = bonus[key(m)];
						pos.makeMove(m, ui);
								// The child's beta is b - alpha: a reply score v gives this move
								// -v + b, which beats alpha only if v < b - alpha, so the child
								// may stop as soon as it reaches that bound.
								int score = -negamax(depth - 1, -INF, -(alpha - b), 1) + b;
						pos.unMakeMove(m, ui);
						// The first move is always taken, so iterBest is set once any move has
						// completed.
						if (iterBest == null || score > alpha) {
							alpha = score;
							iterBest = m;
						}
					}
				} catch (StopSearch e) {
					// The previous best is searched first, so a partial iteration only replaces it
					// with a move that scored higher at the new depth.
					if (iterBest != null)
						best = iterBest;
					break;
				}
				best = iterBest;
				// Moving the best move to the front makes it the first one searched at the next
				// depth.
				moves.remove(best);
				moves.add(0, best);
				// Stops on a found mate, or once a third of the budget has gone, so a new depth is
				// started only while most of the time is still left.
				if (alpha > MATE - 200 || System.currentTimeMillis() - startTime > budget / 3)
					break;
			}
			return best;
		}

		private static int key(Move m) {
			// Example: from 12, to 28 and promoteTo 0 give (12*64+28)*16 = 12736.
			return (m.from * 64 + m.to) * 16 + m.promoteTo;
		}

		private void tick() {
			// The clock is read only every 1024 nodes; the exception unwinds straight to
			// searchRoot.
			if ((++nodes & 1023) == 0
					&& (System.currentTimeMillis() > deadline || Thread.currentThread().isInterrupted()))
				throw new StopSearch();
		}

		private int negamax(int depth, int alpha, int beta, int ply) {
			tick();
			long hash = pos.zobristHash();
			// A position repeated from the game, or a half-move clock of 100, scores as a draw.
			if (history.contains(hash) || pos.halfMoveClock >= 100)
				return 0;
			// Looks back only every second ply, because only positions with the same side to move
			// can repeat.
			for (int i = ply - 2; i >= 0; i -= 2)
				if (path[i] == hash)
					return 0;
			path[ply] = hash;
			boolean inCheck = MoveGen.inCheck(pos);
			// Check extension, limited to plies below 60 so long checking lines stay bounded.
			if (inCheck && ply < 60)
				depth++;
			if (depth <= 0 || ply >= 120)
				return quiesce(alpha, beta, ply);
			ArrayList<Move> moves = MoveGen.pseudoLegalMoves(pos);
			orderMoves(moves);
			UndoInfo ui = new UndoInfo();
			int best = -INF;
			boolean anyLegal = false;
			for (Move m : moves) {
				pos.makeMove(m, ui);
				// Moves are generated pseudo-legal; illegal ones are undone and skipped here.
				if (MoveGen.leavesKingAttacked(pos)) {
					pos.unMakeMove(m, ui);
					continue;
				}
				anyLegal = true;
				int score = -negamax(depth - 1, -beta, -alpha, ply + 1);
				pos.unMakeMove(m, ui);
				if (score > best) {
					best = score;
					if (score > alpha) {
						alpha = score;
						if (alpha >= beta)
							break;
					}
				}
			}
			if (!anyLegal)
				return inCheck ? -MATE + ply : 0;
			// Returns the best score even when it is below alpha.
			return best;
		}

		private int quiesce(int alpha, int beta, int ply) {
			tick();
			int stand = evaluate(pos);
			// Stand pat: the side to move may decline every capture, so the static score is a
			// lower bound.
			if (stand >= beta || ply >= 127)
				return stand;
			if (stand > alpha)
				alpha = stand;
			ArrayList<Move> moves = MoveGen.pseudoLegalMoves(pos);
			ArrayList<Move> captures = new ArrayList<Move>();
			for (Move m : moves)
				if (captureValue(m) > 0 || m.promoteTo != Piece.EMPTY)
					captures.add(m);
			orderMoves(captures);
			UndoInfo ui = new UndoInfo();
			for (Move m : captures) {
				pos.makeMove(m, ui);
				if (MoveGen.leavesKingAttacked(pos)) {
					pos.unMakeMove(m, ui);
					continue;
				}
				int score = -quiesce(-beta, -alpha, ply + 1);
				pos.unMakeMove(m, ui);
				if (score > alpha) {
					alpha = score;
					if (alpha >= beta)
						break;
				}
			}
			return alpha;
		}

		/** Value of the piece m captures (en passant counts as a pawn). */
		private int captureValue(Move m) {
			int victim = pos.getPiece(m.to);
			if (victim != Piece.EMPTY)
				return VALUE[Piece.makeWhite(victim)];
			int p = pos.getPiece(m.from);
			if ((p == Piece.WPAWN || p == Piece.BPAWN) && m.to == pos.getEpSquare())
				return VALUE[Piece.WPAWN];
			return 0;
		}

		/** Sorts captures first, most valuable victim then least valuable attacker; then the rest. */
		private void orderMoves(ArrayList<Move> moves) {
			int n = moves.size();
			int[] score = new int[n];
			for (int i = 0; i < n; i++) {
				Move m = moves.get(i);
				int cap = captureValue(m);
				// Example: a piece worth VALUE 100 taking one worth 500 scores 10*500 - 10 + 10000
				// = 14990. The 10000 puts every capture above all quiet moves, and promotions also
				// add the promoted piece's value.
				int s = cap > 0 ? 10 * cap - VALUE[Piece.makeWhite(pos.getPiece(m.from))] / 10 + 10000 : 0;
				if (m.promoteTo != Piece.EMPTY)
					s += VALUE[Piece.makeWhite(m.promoteTo)];
				score[i] = s;
			}
			// Insertion sort, highest score first. Equal scores keep their order, so the root's
			// previous best stays ahead of moves with equal scores.
			for (int i = 1; i < n; i++) {
				Move m = moves.get(i);
				int s = score[i], j = i - 1;
				while (j >= 0 && score[j] < s) {
					score[j + 1] = score[j];
					moves.set(j + 1, moves.get(j));
					j--;
				}
				score[j + 1] = s;
				moves.set(j + 1, m);
			}
		}
	}

	/** Score in centipawns from the side to move's point of view. */
	static int evaluate(Position pos) {
		int officers = 0;
		int[] material = new int[2];
		for (int sq = 0; sq < 64; sq++) {
			int p = pos.getPiece(sq);
			if (p == Piece.EMPTY)
				continue;
			int t = Piece.makeWhite(p);
			material[Piece.isWhite(p) ? 0 : 1] += VALUE[t];
			if (t != Piece.WPAWN && t != Piece.WKING)
				officers += VALUE[t];
		}
		// officers sums the non-pawn, non-king material of both sides; 1300 or less switches the
		// king scoring and enables the mop-up term.
		boolean endgame = officers <= 1300;
		int score = material[0] - material[1];
		for (int sq = 0; sq < 64; sq++) {
			int p = pos.getPiece(sq);
			if (p == Piece.EMPTY)
				continue;
			boolean white = Piece.isWhite(p);
			int x = Position.getX(sq);
			int ry = white ? Position.getY(sq) : 7 - Position.getY(sq);
			// The sum of the distances to the nearest edges: 0 in a corner, 6 in the centre; ry
			// counts ranks from the piece's own side.
			int central = Math.min(x, 7 - x) + Math.min(ry, 7 - ry);
			int v;
			switch (Piece.makeWhite(p)) {
			case Piece.WPAWN:
				// Pawns gain as they advance: ry 5 gives 50, plus 12 on the four central squares
				// at ry 3 or 4.
				v = ry * ry * 2 + ((x == 3 || x == 4) && (ry == 3 || ry == 4) ? 12 : 0);
				break;
			case Piece.WKNIGHT:
				v = central * 8 - 20;
				break;
			case Piece.WBISHOP:
				v = central * 4 - 10;
				break;
			case Piece.WROOK:
				v = ry == 6 ? 20 : 0;
				break;
			case Piece.WQUEEN:
				v = central * 2;
				break;
			default:
				if (endgame)
					v = central * 10;
				else
					v = ry == 0 ? ((x <= 2 || x >= 6) ? 20 : 0) : -15 * ry;
				break;
			}
			score += white ? v : -v;
		}
		if (endgame && Math.abs(material[0] - material[1]) >= 400) {
			// Drive the losing king to the edge and bring the winning king closer.
			boolean whiteWins = material[0] > material[1];
			int loser = pos.getKingSq(!whiteWins), winner = pos.getKingSq(whiteWins);
			if (loser >= 0 && winner >= 0) {
				int lx = Position.getX(loser), ly = Position.getY(loser);
				int edge = 6 - Math.min(lx, 7 - lx) - Math.min(ly, 7 - ly);
				int dist = Math.abs(lx - Position.getX(winner)) + Math.abs(ly - Position.getY(winner));
				// Example: a losing king in a corner (edge 6) with the winning king 2 squares away
				// (Manhattan distance) gives 60 + 48 = 108.
				int mopUp = edge * 10 + (14 - dist) * 4;
				score += whiteWins ? mopUp : -mopUp;
			}
		}
		// Scores are computed for white, then negated when black is to move.
		return pos.whiteMove ? score : -score;
	}
}
