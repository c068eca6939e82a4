/*
 * Generates legal moves in two stages: pseudoLegalMoves walks the 64 squares collecting moves that
 * follow each piece's movement for the side to move, and legalMoves keeps those that, once made,
 * leave the mover's king unattacked. sqAttacked works backwards from the target square, looking
 * for pawns, knights and kings one step away and for sliders as the first piece along each line.
 * Castling checks the start and passing squares itself and leaves the destination to the legality
 * filter. legalMoves changes the given position temporarily and restores it before returning.
 */
package com.elratix.androidchess.gamelogic;

import java.util.ArrayList;

/** Legal move generation and attack tests. */
public class MoveGen {
	private static final int[][] KNIGHT_STEPS = { {1, 2}, {2, 1}, {2, -1}, {1, -2}, {-1, -2}, {-2, -1}, {-2, 1}, {-1, 2} };
	private static final int[][] KING_STEPS = { {1, 0}, {1, 1}, {0, 1}, {-1, 1}, {-1, 0}, {-1, -1}, {0, -1}, {1, -1} };
	private static final int[][] ROOK_DIRS = { {1, 0}, {-1, 0}, {0, 1}, {0, -1} };
	private static final int[][] BISHOP_DIRS = { {1, 1}, {1, -1}, {-1, 1}, {-1, -1} };

	/** All legal moves for the side to move. */
	public static ArrayList<Move> legalMoves(Position pos) {
		ArrayList<Move> moves = pseudoLegalMoves(pos);
		ArrayList<Move> legal = new ArrayList<Move>(moves.size());
		UndoInfo ui = new UndoInfo();
		for (Move m : moves) {
			// Each move is unmade right after the test, so one UndoInfo serves every move and pos
			// ends as it began.
			pos.makeMove(m, ui);
			boolean ok = !leavesKingAttacked(pos);
			pos.unMakeMove(m, ui);
			if (ok)
				legal.add(m);
		}
		return legal;
	}

	/** True if the side to move is in check. */
	public static boolean inCheck(Position pos) {
		int k = pos.getKingSq(pos.whiteMove);
		// A side with no king on the board is never in check.
		return k >= 0 && sqAttacked(pos, k, !pos.whiteMove);
	}

	/** After a move: true if the side that just moved left its king attacked. */
	static boolean leavesKingAttacked(Position pos) {
		// makeMove has already flipped whiteMove, so !whiteMove is the side that just moved and
		// the side now to move is the attacker.
		int k = pos.getKingSq(!pos.whiteMove);
		return k >= 0 && sqAttacked(pos, k, pos.whiteMove);
	}

	/** True if square sq is attacked by a piece of the given colour. */
	static boolean sqAttacked(Position pos, int sq, boolean byWhite) {
		int x = Position.getX(sq), y = Position.getY(sq);
		// A white pawn attacks upward, so one attacking sq stands one rank below it. Example: for
		// sq at x 4, y 3, white pawns at (3,2) or (5,2).
		int pawnY = byWhite ? y - 1 : y + 1;
		int pawn = byWhite ? Piece.WPAWN : Piece.BPAWN;
		if (pawnY >= 0 && pawnY < 8) {
			if (x > 0 && pos.getPiece(Position.getSquare(x - 1, pawnY)) == pawn)
				return true;
			if (x < 7 && pos.getPiece(Position.getSquare(x + 1, pawnY)) == pawn)
				return true;
		}
		int knight = byWhite ? Piece.WKNIGHT : Piece.BKNIGHT;
		// Knight and king steps are symmetric, so stepping from the target lands on any attacker.
		for (int[] s : KNIGHT_STEPS)
			if (pieceAt(pos, x + s[0], y + s[1]) == knight)
				return true;
		int king = byWhite ? Piece.WKING : Piece.BKING;
		for (int[] s : KING_STEPS)
			if (pieceAt(pos, x + s[0], y + s[1]) == king)
				return true;
		int queen = byWhite ? Piece.WQUEEN : Piece.BQUEEN;
		int rook = byWhite ? Piece.WROOK : Piece.BROOK;
		int bishop = byWhite ? Piece.WBISHOP : Piece.BBISHOP;
		for (int[] d : ROOK_DIRS) {
			// firstPiece stops at the first occupied square, so a blocked rook or queen does not
			// count.
			int p = firstPiece(pos, x, y, d);
			if (p == rook || p == queen)
				return true;
		}
		for (int[] d : BISHOP_DIRS) {
			int p = firstPiece(pos, x, y, d);
			if (p == bishop || p == queen)
				return true;
		}
		return false;
	}

	/** Piece at (x, y), or -1 off the board. */
	private static int pieceAt(Position pos, int x, int y) {
		// -1 never matches a piece code used in the comparisons here.
		if (x < 0 || x > 7 || y < 0 || y > 7)
			return -1;
		return pos.getPiece(Position.getSquare(x, y));
	}

	/** First piece met walking from (x, y) in direction d, or EMPTY. */
	private static int firstPiece(Position pos, int x, int y, int[] d) {
		for (x += d[0], y += d[1]; x >= 0 && x < 8 && y >= 0 && y < 8; x += d[0], y += d[1]) {
			int p = pos.getPiece(Position.getSquare(x, y));
			if (p != Piece.EMPTY)
				return p;
		}
		return Piece.EMPTY;
	}

	/** Moves that obey piece movement but may leave the own king in check. */
	static ArrayList<Move> pseudoLegalMoves(Position pos) {
		ArrayList<Move> moves = new ArrayList<Move>(48);
		boolean white = pos.whiteMove;
		for (int sq = 0; sq < 64; sq++) {
			int p = pos.getPiece(sq);
			// Skips empty squares and the opponent's pieces.
			if (p == Piece.EMPTY || Piece.isWhite(p) != white)
				continue;
			switch (Piece.makeWhite(p)) {
			case Piece.WKING:
				addSteps(pos, sq, KING_STEPS, moves);
				addCastling(pos, sq, moves);
				break;
			case Piece.WQUEEN:
				addSlides(pos, sq, ROOK_DIRS, moves);
				addSlides(pos, sq, BISHOP_DIRS, moves);
				break;
			case Piece.WROOK:
				addSlides(pos, sq, ROOK_DIRS, moves);
				break;
			case Piece.WBISHOP:
				addSlides(pos, sq, BISHOP_DIRS, moves);
				break;
			case Piece.WKNIGHT:
				addSteps(pos, sq, KNIGHT_STEPS, moves);
				break;
			// Every remaining piece type is treated as a pawn.
			default:
				addPawnMoves(pos, sq, moves);
				break;
			}
		}
		return moves;
	}

	private static boolean isEnemy(Position pos, int p) {
		return p != Piece.EMPTY && Piece.isWhite(p) != pos.whiteMove;
	}

	private static void addSteps(Position pos, int sq, int[][] steps, ArrayList<Move> moves) {
		int x = Position.getX(sq), y = Position.getY(sq);
		for (int[] s : steps) {
			int p = pieceAt(pos, x + s[0], y + s[1]);
			// p > 0 keeps the off-board value -1 out before isEnemy is asked.
			if (p == Piece.EMPTY || (p > 0 && isEnemy(pos, p)))
				moves.add(new Move(sq, Position.getSquare(x + s[0], y + s[1]), Piece.EMPTY));
		}
	}

	private static void addSlides(Position pos, int sq, int[][] dirs, ArrayList<Move> moves) {
		int x0 = Position.getX(sq), y0 = Position.getY(sq);
		for (int[] d : dirs) {
			for (int x = x0 + d[0], y = y0 + d[1]; x >= 0 && x < 8 && y >= 0 && y < 8; x += d[0], y += d[1]) {
				int to = Position.getSquare(x, y);
				int p = pos.getPiece(to);
				if (p == Piece.EMPTY || isEnemy(pos, p))
					moves.add(new Move(sq, to, Piece.EMPTY));
				// A capture or own piece ends the ray after the capture, if any, was added.
				if (p != Piece.EMPTY)
					break;
			}
		}
	}

	private static void addCastling(Position pos, int sq, ArrayList<Move> moves) {
		boolean white = pos.whiteMove;
		// Castling is generated only from squares 4 and 60, with the rooks three squares above
		// (home+3) and four below (home-4).
		int home = white ? 4 : 60;
		if (sq != home)
			return;
		int mask = pos.getCastleMask();
		int rook = white ? Piece.WROOK : Piece.BROOK;
		int kingSide = white ? Position.H1_CASTLE : Position.H8_CASTLE;
		int queenSide = white ? Position.A1_CASTLE : Position.A8_CASTLE;
		// No rights on either side, or the king in check, rules out both castlings.
		if ((mask & (kingSide | queenSide)) == 0 || sqAttacked(pos, home, !white))
			return;
		// Needs the right, the rook in place, both squares between empty and the passing square
		// unattacked; whether the destination is attacked is left to legalMoves.
		if ((mask & kingSide) != 0 && pos.getPiece(home + 3) == rook
				&& pos.getPiece(home + 1) == Piece.EMPTY && pos.getPiece(home + 2) == Piece.EMPTY
				&& !sqAttacked(pos, home + 1, !white))
			moves.add(new Move(home, home + 2, Piece.EMPTY));
		// All three squares between king and rook must be empty, but only the square the king
		// passes over is tested for attack.
		if ((mask & queenSide) != 0 && pos.getPiece(home - 4) == rook
				&& pos.getPiece(home - 1) == Piece.EMPTY && pos.getPiece(home - 2) == Piece.EMPTY
				&& pos.getPiece(home - 3) == Piece.EMPTY && !sqAttacked(pos, home - 1, !white))
			moves.add(new Move(home, home - 2, Piece.EMPTY));
	}

	private static void addPawnMoves(Position pos, int sq, ArrayList<Move> moves) {
		boolean white = pos.whiteMove;
		int x = Position.getX(sq), y = Position.getY(sq);
		int dy = white ? 1 : -1;
		int y1 = y + dy;
		// A pawn already on the last rank in its direction has no moves.
		if (y1 < 0 || y1 > 7)
			return;
		int one = Position.getSquare(x, y1);
		if (pos.getPiece(one) == Piece.EMPTY) {
			addPawnMove(pos, sq, one, moves);
			int startY = white ? 1 : 6;
			int two = Position.getSquare(x, y + 2 * dy);
			// The double push is nested under the single-push check, so both squares must be
			// empty.
			if (y == startY && pos.getPiece(two) == Piece.EMPTY)
				moves.add(new Move(sq, two, Piece.EMPTY));
		}
		for (int dx = -1; dx <= 1; dx += 2) {
			if (x + dx < 0 || x + dx > 7)
				continue;
			int to = Position.getSquare(x + dx, y1);
			// A diagonal move is generated for an enemy piece or for the en-passant target square.
			if (isEnemy(pos, pos.getPiece(to)) || to == pos.getEpSquare())
				addPawnMove(pos, sq, to, moves);
		}
	}

	private static void addPawnMove(Position pos, int from, int to, ArrayList<Move> moves) {
		int y = Position.getY(to);
		// A move to either last rank yields four promotion moves in the mover's colour, which is
		// why Game.doMove recolours promoteTo before matching.
		if (y == 0 || y == 7) {
			boolean w = pos.whiteMove;
			moves.add(new Move(from, to, w ? Piece.WQUEEN : Piece.BQUEEN));
			moves.add(new Move(from, to, w ? Piece.WROOK : Piece.BROOK));
			moves.add(new Move(from, to, w ? Piece.WBISHOP : Piece.BBISHOP));
			moves.add(new Move(from, to, w ? Piece.WKNIGHT : Piece.BKNIGHT));
		} else {
			moves.add(new Move(from, to, Piece.EMPTY));
		}
	}
}
