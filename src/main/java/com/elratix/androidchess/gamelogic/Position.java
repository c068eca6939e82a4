/*
 * Holds the mutable board state and plays and takes back moves in place. makeMove saves the
 * captured piece, castling rights, en passant square and half-move clock into an UndoInfo before
 * changing anything. unMakeMove must get that same Move and UndoInfo, in reverse order of play, to
 * restore the earlier position. King squares are cached by setPiece and rechecked by getKingSq. A
 * Zobrist hash built from fixed-seed random keys identifies a position by board, side to move,
 * castling rights and en passant file.
 */
package com.elratix.androidchess.gamelogic;

import java.util.Arrays;
import java.util.Random;

/**
 * A chess position: 64 squares (sq = y * 8 + x, square 0 = a1), side to move, castling rights,
 * en passant square and the move counters.
 */
public class Position {
	/**
	 * Bits of castleMask, one per rook home square, so a mask of 15 means all four rights.
	 */
	public static final int A1_CASTLE = 1;
	public static final int H1_CASTLE = 2;
	public static final int A8_CASTLE = 4;
	public static final int H8_CASTLE = 8;

	private int[] squares = new int[64];
	public boolean whiteMove = true;
	/**
	 * Any combination of the *_CASTLE bits.
	 */
	private int castleMask = 0;
	/**
	 * -1 means none; otherwise the square a capturing pawn would land on.
	 */
	private int epSquare = -1;
	public int halfMoveClock = 0;
	public int fullMoveCounter = 1;
	/** Cached king squares; checked before use, so a stale value is harmless. */
	private int wKingSq = -1, bKingSq = -1;

	/**
	 * Keys per piece code and square; row 0 (EMPTY) stays zero and is never read, since empty
	 * squares are skipped when hashing.
	 */
	private static final long[][] pieceKeys = new long[13][64];
	private static final long[] castleKeys = new long[16];
	private static final long[] epKeys = new long[8];
	private static final long whiteKey;
	static {
		// A fixed seed makes java.util.Random produce the same keys on every run, so hashes are
		// reproducible.
		Random rnd = new Random(0x5eedc0deL);
		for (int p = 1; p < 13; p++)
			for (int sq = 0; sq < 64; sq++)
				pieceKeys[p][sq] = rnd.nextLong();
		for (int i = 0; i < 16; i++)
			castleKeys[i] = rnd.nextLong();
		for (int i = 0; i < 8; i++)
			epKeys[i] = rnd.nextLong();
		whiteKey = rnd.nextLong();
	}

	/** An empty board, white to move. */
	public Position() {
	}

	public Position(Position other) {
		// The square array is cloned so the copy can be changed, e.g. by makeMove, without
		// touching other.
		squares = other.squares.clone();
		whiteMove = other.whiteMove;
		castleMask = other.castleMask;
		epSquare = other.epSquare;
		halfMoveClock = other.halfMoveClock;
		fullMoveCounter = other.fullMoveCounter;
		wKingSq = other.wKingSq;
		bKingSq = other.bKingSq;
	}

	public static int getSquare(int x, int y) {
		return y * 8 + x;
	}

	/**
	 * getX takes the low three bits and getY the rest, e.g. square 28 is x 4, y 3 (e4).
	 */
	public static int getX(int sq) {
		return sq & 7;
	}

	public static int getY(int sq) {
		return sq >> 3;
	}

	public int getPiece(int sq) {
		return squares[sq];
	}

	public void setPiece(int sq, int p) {
		squares[sq] = p;
		if (p == Piece.WKING)
			wKingSq = sq;
		else if (p == Piece.BKING)
			bKingSq = sq;
	}

	public void setWhiteMove(boolean whiteMove) {
		this.whiteMove = whiteMove;
	}

	public int getCastleMask() {
		return castleMask;
	}

	public void setCastleMask(int castleMask) {
		this.castleMask = castleMask;
	}

	public int getEpSquare() {
		return epSquare;
	}

	public void setEpSquare(int epSquare) {
		this.epSquare = epSquare;
	}

	/** Square of the king of the given colour, or -1 if there is none. */
	public int getKingSq(boolean white) {
		int king = white ? Piece.WKING : Piece.BKING;
		int sq = white ? wKingSq : bKingSq;
		// The cache is trusted only if that square still holds the king, since makeMove and
		// unMakeMove often write squares directly and can leave it stale.
		if (sq >= 0 && squares[sq] == king)
			return sq;
		sq = -1;
		for (int i = 0; i < 64; i++) {
			if (squares[i] == king) {
				sq = i;
				break;
			}
		}
		if (white)
			wKingSq = sq;
		else
			bKingSq = sq;
		return sq;
	}

	/** Plays a move (assumed legal), storing what unMakeMove needs in ui. */
	public void makeMove(Move m, UndoInfo ui) {
		int p = squares[m.from];
		ui.capturedPiece = squares[m.to];
		ui.castleMask = castleMask;
		ui.epSquare = epSquare;
		ui.halfMoveClock = halfMoveClock;
		boolean white = whiteMove;
		boolean pawn = (p == Piece.WPAWN || p == Piece.BPAWN);

		// An en passant capture is a pawn moving diagonally onto epSquare; the captured pawn
		// stands one rank behind the target, e.g. white e5 (36) takes on d6 (43) and removes d5
		// (35).
		if (pawn && m.to == epSquare && getX(m.from) != getX(m.to)) {
			int capSq = m.to + (white ? -8 : 8);
			ui.capturedPiece = squares[capSq];
			squares[capSq] = Piece.EMPTY;
		}
		// A king moving two squares is castling: from e1 (4) to g1 (6) the rook goes from 7 to 5,
		// and to c1 (2) it goes from 0 to 3.
		if ((p == Piece.WKING || p == Piece.BKING) && Math.abs(m.to - m.from) == 2) {
			int rookFrom = m.to > m.from ? m.from + 3 : m.from - 4;
			int rookTo = m.to > m.from ? m.from + 1 : m.from - 1;
			squares[rookTo] = squares[rookFrom];
			squares[rookFrom] = Piece.EMPTY;
		}
		squares[m.from] = Piece.EMPTY;
		if (m.promoteTo != Piece.EMPTY)
			p = white ? Piece.makeWhite(m.promoteTo) : Piece.makeBlack(m.promoteTo);
		setPiece(m.to, p);

		// Any move from or onto a king or rook home square drops the matching rights, which also
		// covers a rook being captured at home.
		castleMask &= ~(castleBitsOf(m.from) | castleBitsOf(m.to));
		epSquare = -1;
		// The passed square is recorded only when an enemy pawn stands beside the target, e.g. e2
		// (12) to e4 (28) with a black pawn on d4 or f4 gives 20 (e3); the x bounds stop the
		// neighbour test wrapping to another rank.
		if (pawn && Math.abs(m.to - m.from) == 16) {
			int enemyPawn = white ? Piece.BPAWN : Piece.WPAWN;
			int x = getX(m.to);
			if ((x > 0 && squares[m.to - 1] == enemyPawn) || (x < 7 && squares[m.to + 1] == enemyPawn))
				epSquare = (m.from + m.to) / 2;
		}
		// A pawn move or a capture resets the half-move clock; any other move adds one.
		halfMoveClock = (pawn || ui.capturedPiece != Piece.EMPTY) ? 0 : halfMoveClock + 1;
		if (!white)
			fullMoveCounter++;
		whiteMove = !white;
	}

	/** Takes back a move made with makeMove(m, ui). */
	public void unMakeMove(Move m, UndoInfo ui) {
		// The side is flipped back first, so white names the side that made the move.
		whiteMove = !whiteMove;
		boolean white = whiteMove;
		if (!white)
			fullMoveCounter--;
		int p = squares[m.to];
		if (m.promoteTo != Piece.EMPTY)
			p = white ? Piece.WPAWN : Piece.BPAWN;
		setPiece(m.from, p);
		boolean pawn = (p == Piece.WPAWN || p == Piece.BPAWN);
		// The saved ep square is used because epSquare still belongs to the later position; the
		// captured pawn goes back behind the target and the target is left empty.
		if (pawn && m.to == ui.epSquare && getX(m.from) != getX(m.to)) {
			squares[m.to] = Piece.EMPTY;
			squares[m.to + (white ? -8 : 8)] = ui.capturedPiece;
		} else {
			squares[m.to] = ui.capturedPiece;
		}
		// The rook returns from the square next to the king to its corner.
		if ((p == Piece.WKING || p == Piece.BKING) && Math.abs(m.to - m.from) == 2) {
			int rookFrom = m.to > m.from ? m.from + 3 : m.from - 4;
			int rookTo = m.to > m.from ? m.from + 1 : m.from - 1;
			squares[rookFrom] = squares[rookTo];
			squares[rookTo] = Piece.EMPTY;
		}
		castleMask = ui.castleMask;
		epSquare = ui.epSquare;
		halfMoveClock = ui.halfMoveClock;
	}

	/** The castling rights lost when a piece leaves or arrives on sq. */
	private static int castleBitsOf(int sq) {
		// Squares 0, 7, 56 and 63 are the rook corners and 4 and 60 the king homes; a king square
		// clears both rights of that colour.
		switch (sq) {
		case 0: return A1_CASTLE;
		case 7: return H1_CASTLE;
		case 4: return A1_CASTLE | H1_CASTLE;
		case 56: return A8_CASTLE;
		case 63: return H8_CASTLE;
		case 60: return A8_CASTLE | H8_CASTLE;
		default: return 0;
		}
	}

	/** Hash of board, side to move, castling rights and en passant file. */
	public long zobristHash() {
		long h = whiteMove ? whiteKey : 0;
		for (int sq = 0; sq < 64; sq++)
			if (squares[sq] != Piece.EMPTY)
				h ^= pieceKeys[squares[sq]][sq];
		// castleKeys has one key per whole mask value, so the mask is hashed as a unit.
		h ^= castleKeys[castleMask & 15];
		if (epSquare >= 0)
			h ^= epKeys[getX(epSquare)];
		return h;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof Position))
			return false;
		Position other = (Position) o;
		// Move counters are left out, so positions reached at different move numbers compare
		// equal; hashCode uses the same fields, keeping equal positions at equal hashes.
		return whiteMove == other.whiteMove && castleMask == other.castleMask
				&& epSquare == other.epSquare && Arrays.equals(squares, other.squares);
	}

	@Override
	public int hashCode() {
		return (int) zobristHash();
	}
}
