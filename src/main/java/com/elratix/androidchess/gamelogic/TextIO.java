/*
 * Converts between Position and Move objects and text. readFEN parses the FEN fields, rejects
 * boards without exactly one king per side, with pawns on the back ranks or with the side not to
 * move in check, then drops castling rights and en passant squares the board cannot use; toFEN
 * writes the reverse. moveToString and stringToMove both rely on MoveGen.legalMoves: output is
 * disambiguated and marked with check or mate from it, and input is accepted only when it names
 * exactly one legal move.
 */
package com.elratix.androidchess.gamelogic;

import java.util.ArrayList;

/** Conversions between positions/moves and text: FEN, SAN and coordinate notation. */
public class TextIO {
	public static final String startPosFEN = "rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq - 0 1";

	/** FEN letters indexed by piece code. */
	private static final String FEN_CHARS = " KQRBNPkqrbnp";
	/** SAN letters indexed by the white piece code (pawn has none). */
	private static final String SAN_CHARS = " KQRBN ";

	/** Parses a FEN string; throws for bad syntax or an impossible position. */
	public static Position readFEN(String fen) throws ChessParseError {
		if (fen == null)
			throw new ChessParseError("Empty FEN");
		// Fields are split on any whitespace; missing castling, en passant and counter fields
		// leave no rights, no ep square, clock 0 and move 1.
		String[] parts = fen.trim().split("\\s+");
		if (parts.length < 2)
			throw new ChessParseError("FEN needs at least board and side to move");
		Position pos = new Position();
		// The -1 limit keeps trailing empty strings, so a trailing slash gives nine ranks and is
		// rejected.
		String[] ranks = parts[0].split("/", -1);
		if (ranks.length != 8)
			throw new ChessParseError("FEN board must have 8 ranks");
		for (int r = 0; r < 8; r++) {
			// FEN lists rank 8 first, so r = 0 is y = 7.
			int y = 7 - r, x = 0;
			for (char c : ranks[r].toCharArray()) {
				if (c >= '1' && c <= '8') {
					// A digit skips that many empty squares; a run that overshoots is caught by
					// the x != 8 check after the rank.
					x += c - '0';
				} else {
					int p = FEN_CHARS.indexOf(c);
					// FEN_CHARS begins with a space, so 0 and -1 both mean a non-piece character;
					// any other index is the piece code itself.
					if (p <= 0)
						throw new ChessParseError("Invalid piece character '" + c + "'");
					// Checked before setPiece so a ninth piece cannot land on the next rank's
					// square or past the end of the board.
					if (x > 7)
						throw new ChessParseError("FEN rank " + (y + 1) + " has too many squares");
					pos.setPiece(Position.getSquare(x, y), p);
					x++;
				}
			}
			if (x != 8)
				throw new ChessParseError("FEN rank " + (y + 1) + " does not have 8 squares");
		}
		if (parts[1].equals("w"))
			pos.setWhiteMove(true);
		else if (parts[1].equals("b"))
			pos.setWhiteMove(false);
		else
			throw new ChessParseError("Side to move must be w or b");

		int mask = 0;
		if (parts.length > 2 && !parts[2].equals("-")) {
			for (char c : parts[2].toCharArray()) {
				// The string's order matches the bit values: Q gives 1 (A1), K 2 (H1), q 4 (A8), k
				// 8 (H8), so KQkq yields 15; repeated letters just set the same bit again.
				int i = "QKqk".indexOf(c);
				if (i < 0)
					throw new ChessParseError("Invalid castling flags");
				mask |= 1 << i;
			}
		}
		pos.setCastleMask(mask);
		if (parts.length > 3 && !parts[3].equals("-")) {
			int sq = parseSquare(parts[3]);
			if (sq < 0)
				throw new ChessParseError("Invalid en passant square");
			pos.setEpSquare(sq);
		}
		try {
			if (parts.length > 4)
				pos.halfMoveClock = Integer.parseInt(parts[4]);
			if (parts.length > 5)
				pos.fullMoveCounter = Math.max(1, Integer.parseInt(parts[5]));
		} catch (NumberFormatException e) {
			throw new ChessParseError("Invalid move counter");
		}

		int wKings = 0, bKings = 0;
		for (int sq = 0; sq < 64; sq++) {
			int p = pos.getPiece(sq);
			if (p == Piece.WKING)
				wKings++;
			else if (p == Piece.BKING)
				bKings++;
			else if ((p == Piece.WPAWN || p == Piece.BPAWN) && (sq < 8 || sq >= 56))
				throw new ChessParseError("Pawn on the first or eighth rank");
		}
		if (wKings != 1)
			throw new ChessParseError("White must have exactly one king");
		if (bKings != 1)
			throw new ChessParseError("Black must have exactly one king");
		// Runs after the king counts, so getKingSq cannot return -1 here; the king of the side
		// that just moved must not be attacked by the side to move.
		if (MoveGen.sqAttacked(pos, pos.getKingSq(!pos.whiteMove), pos.whiteMove))
			throw new ChessParseError("The side not to move is in check");
		// Both clean-ups run last, so the ep check's call to MoveGen.legalMoves gets a board
		// already known to have one king per side.
		removeBogusCastleFlags(pos);
		fixupEPSquare(pos);
		return pos;
	}

	/** Writes a position as FEN. */
	public static String toFEN(Position pos) {
		StringBuilder sb = new StringBuilder();
		// Ranks are written from 8 down to 1; each run of empty squares becomes one digit, written
		// before the next piece or at the rank's end.
		for (int y = 7; y >= 0; y--) {
			int empty = 0;
			for (int x = 0; x < 8; x++) {
				int p = pos.getPiece(Position.getSquare(x, y));
				if (p == Piece.EMPTY) {
					empty++;
				} else {
					if (empty > 0)
						sb.append(empty);
					empty = 0;
					sb.append(FEN_CHARS.charAt(p));
				}
			}
			if (empty > 0)
				sb.append(empty);
			if (y > 0)
				sb.append('/');
		}
		sb.append(pos.whiteMove ? " w " : " b ");
		int mask = pos.getCastleMask();
		// Letters are emitted in KQkq order whatever the bit order.
		String castle = "";
		if ((mask & Position.H1_CASTLE) != 0) castle += "K";
		if ((mask & Position.A1_CASTLE) != 0) castle += "Q";
		if ((mask & Position.H8_CASTLE) != 0) castle += "k";
		if ((mask & Position.A8_CASTLE) != 0) castle += "q";
		sb.append(castle.length() > 0 ? castle : "-");
		sb.append(' ').append(pos.getEpSquare() >= 0 ? squareToString(pos.getEpSquare()) : "-");
		sb.append(' ').append(pos.halfMoveClock).append(' ').append(pos.fullMoveCounter);
		return sb.toString();
	}

	/** Clears the en passant square unless a legal en passant capture uses it. */
	public static void fixupEPSquare(Position pos) {
		int ep = pos.getEpSquare();
		if (ep < 0)
			return;
		// An ep square is only possible on rank 6 (y 5) with white to move or rank 3 (y 2) with
		// black to move; otherwise it is cleared without generating moves.
		boolean ok = Position.getY(ep) == (pos.whiteMove ? 5 : 2);
		if (ok) {
			ok = false;
			// It is kept only if some move from MoveGen.legalMoves is a pawn move onto it.
			for (Move m : MoveGen.legalMoves(pos)) {
				int p = pos.getPiece(m.from);
				if (m.to == ep && (p == Piece.WPAWN || p == Piece.BPAWN)) {
					ok = true;
					break;
				}
			}
		}
		if (!ok)
			pos.setEpSquare(-1);
	}

	/** Clears castling rights whose king or rook is not on its home square. */
	public static void removeBogusCastleFlags(Position pos) {
		int mask = pos.getCastleMask();
		// Without the king on e1 (4) or e8 (60) both of that side's rights go; a missing corner
		// rook clears only its own right.
		if (pos.getPiece(4) != Piece.WKING)
			mask &= ~(Position.A1_CASTLE | Position.H1_CASTLE);
		if (pos.getPiece(60) != Piece.BKING)
			mask &= ~(Position.A8_CASTLE | Position.H8_CASTLE);
		if (pos.getPiece(0) != Piece.WROOK)
			mask &= ~Position.A1_CASTLE;
		if (pos.getPiece(7) != Piece.WROOK)
			mask &= ~Position.H1_CASTLE;
		if (pos.getPiece(56) != Piece.BROOK)
			mask &= ~Position.A8_CASTLE;
		if (pos.getPiece(63) != Piece.BROOK)
			mask &= ~Position.H8_CASTLE;
		pos.setCastleMask(mask);
	}

	/** "e4" for a square index. */
	public static String squareToString(int sq) {
		// Example: square 28 has x 4 and y 3, giving e4.
		return "" + (char) ('a' + Position.getX(sq)) + (char) ('1' + Position.getY(sq));
	}

	/** Square index of "e4", or -1. */
	private static int parseSquare(String s) {
		if (s.length() != 2)
			return -1;
		int x = s.charAt(0) - 'a', y = s.charAt(1) - '1';
		if (x < 0 || x > 7 || y < 0 || y > 7)
			return -1;
		return Position.getSquare(x, y);
	}

	/**
	 * Text for a move played from pos: SAN ("Nf3", "exd6", "e8=Q+", "O-O") when longForm is
	 * false, else long algebraic ("Ng1-f3", "e5xd6"). Piece letters are always English, so
	 * localized changes nothing.
	 */
	public static String moveToString(Position pos, Move move, boolean longForm, boolean localized) {
		int p = pos.getPiece(move.from);
		int type = Piece.makeWhite(p);
		StringBuilder sb = new StringBuilder();
		// A king moving two files is written as castling: towards the h-file is O-O, towards the
		// a-file O-O-O.
		if (type == Piece.WKING && Math.abs(move.to - move.from) == 2) {
			sb.append(move.to > move.from ? "O-O" : "O-O-O");
		} else {
			// A diagonal pawn move onto an empty square is en passant, so it still counts as a
			// capture.
			boolean capture = pos.getPiece(move.to) != Piece.EMPTY
					|| (type == Piece.WPAWN && Position.getX(move.from) != Position.getX(move.to));
			if (type != Piece.WPAWN)
				sb.append(SAN_CHARS.charAt(type));
			if (longForm) {
				sb.append(squareToString(move.from)).append(capture ? 'x' : '-');
			} else if (type == Piece.WPAWN) {
				if (capture)
					sb.append((char) ('a' + Position.getX(move.from))).append('x');
			} else {
				sb.append(disambiguation(pos, move, p));
				if (capture)
					sb.append('x');
			}
			sb.append(squareToString(move.to));
			if (move.promoteTo != Piece.EMPTY)
				sb.append('=').append(SAN_CHARS.charAt(Piece.makeWhite(move.promoteTo)));
		}
		// The move is played on a copy so pos is unchanged; in check with no legal reply is mate
		// (#), otherwise check (+).
		UndoInfo ui = new UndoInfo();
		Position after = new Position(pos);
		after.makeMove(move, ui);
		if (MoveGen.inCheck(after))
			sb.append(MoveGen.legalMoves(after).isEmpty() ? '#' : '+');
		return sb.toString();
	}

	/** File, rank or both of the from square when another such piece can reach the same square. */
	private static String disambiguation(Position pos, Move move, int p) {
		boolean other = false, sameFile = false, sameRank = false;
		// Only other legal moves of the identical piece code to the same target count.
		for (Move m : MoveGen.legalMoves(pos)) {
			if (m.to != move.to || m.from == move.from || pos.getPiece(m.from) != p)
				continue;
			other = true;
			if (Position.getX(m.from) == Position.getX(move.from))
				sameFile = true;
			if (Position.getY(m.from) == Position.getY(move.from))
				sameRank = true;
		}
		if (!other)
			return "";
		String file = "" + (char) ('a' + Position.getX(move.from));
		String rank = "" + (char) ('1' + Position.getY(move.from));
		// The file is preferred, then the rank, then both: rooks on a1 and a5 both reaching a3
		// share a file, so the rank gives R1a3.
		if (!sameFile)
			return file;
		if (!sameRank)
			return rank;
		return file + rank;
	}

	/**
	 * Parses SAN ("Nbd7", "exd5", "e8=Q", "O-O") or coordinate text ("e2e4", "e7e8q").
	 * Returns null if the text is not a legal move in pos.
	 */
	public static Move stringToMove(Position pos, String str) {
		if (str == null)
			return null;
		// Check, mate and annotation marks and an e.p. suffix are ignored, so Nf3+ and Nf3!? read
		// as Nf3.
		String s = str.trim().replaceAll("[+#!?]", "").replace("e.p.", "").trim();
		if (s.length() < 2)
			return null;
		ArrayList<Move> legal = MoveGen.legalMoves(pos);
		// Zeros are accepted for castling, so 0-0 reads as O-O; the move is found by king
		// displacement, +2 for short and -2 for long.
		String castle = s.replace('0', 'O');
		if (castle.equals("O-O") || castle.equals("O-O-O")) {
			int d = castle.length() == 3 ? 2 : -2;
			for (Move m : legal)
				if (Piece.makeWhite(pos.getPiece(m.from)) == Piece.WKING && m.to - m.from == d)
					return m;
			return null;
		}

		int promo = Piece.EMPTY;
		int eq = s.indexOf('=');
		String body = s;
		if (eq >= 0) {
			if (eq + 1 >= s.length())
				return null;
			promo = pieceFromLetter(s.charAt(eq + 1));
			if (promo == Piece.EMPTY)
				return null;
			body = s.substring(0, eq);
		} else if (s.length() >= 3 && Character.isDigit(s.charAt(s.length() - 2))) {
			promo = pieceFromLetter(s.charAt(s.length() - 1));
			if (promo != Piece.EMPTY)
				body = s.substring(0, s.length() - 1);
		}

		// Coordinate form: e2e4, e2-e4, e7e8q
		String coord = body.replace("-", "").replace("x", "");
		// Dashes and x are removed first, so e2-e4 and e5xd6 become four-character coordinates,
		// while SAN such as exd5 shrinks to ed5 and falls through.
		if (coord.length() == 4 && parseSquare(coord.substring(0, 2)) >= 0 && parseSquare(coord.substring(2)) >= 0) {
			int from = parseSquare(coord.substring(0, 2)), to = parseSquare(coord.substring(2));
			return findMove(pos, legal, from, to, promo);
		}

		// SAN: [piece][from file][from rank][x]to
		int type = Piece.WPAWN;
		int i = 0;
		// Only uppercase letters mark a piece, so a leading b is a pawn file, as in bxc3, not a
		// bishop.
		if ("KQRBN".indexOf(body.charAt(0)) >= 0) {
			type = pieceFromLetter(body.charAt(0));
			i = 1;
		}
		if (body.length() - i < 2)
			return null;
		// The last two characters are the target; anything between the piece letter and the target
		// may only be a file, a rank or a capture mark.
		int to = parseSquare(body.substring(body.length() - 2));
		if (to < 0)
			return null;
		int fromX = -1, fromY = -1;
		for (char c : body.substring(i, body.length() - 2).toCharArray()) {
			if (c >= 'a' && c <= 'h')
				fromX = c - 'a';
			else if (c >= '1' && c <= '8')
				fromY = c - '1';
			else if (c != 'x' && c != ':' && c != '-')
				return null;
		}
		Move found = null;
		for (Move m : legal) {
			if (m.to != to || Piece.makeWhite(pos.getPiece(m.from)) != type)
				continue;
			if ((fromX >= 0 && Position.getX(m.from) != fromX) || (fromY >= 0 && Position.getY(m.from) != fromY))
				continue;
			// A promotion move must match the requested piece, with a queen assumed when none is
			// given.
			if (m.promoteTo != Piece.EMPTY && Piece.makeWhite(m.promoteTo) != (promo == Piece.EMPTY ? Piece.WQUEEN : promo))
				continue;
			// A second match means the text is ambiguous, so null is returned rather than either
			// move.
			if (found != null)
				return null;
			found = m;
		}
		return found;
	}

	/**
	 * Returns the first legal move with these squares, assuming a queen for a promotion when no
	 * letter was given.
	 */
	private static Move findMove(Position pos, ArrayList<Move> legal, int from, int to, int promo) {
		for (Move m : legal) {
			if (m.from != from || m.to != to)
				continue;
			if (m.promoteTo == Piece.EMPTY || Piece.makeWhite(m.promoteTo) == (promo == Piece.EMPTY ? Piece.WQUEEN : promo))
				return m;
		}
		return null;
	}

	/** White piece code for a letter Q/R/B/N/K (either case), else EMPTY. */
	private static int pieceFromLetter(char c) {
		// Letters outside KQRBN, pawn P included, map to EMPTY; a lowercase letter counts like its
		// uppercase form.
		int i = SAN_CHARS.indexOf(Character.toUpperCase(c));
		return (i > 0 && c != ' ') ? i : Piece.EMPTY;
	}
}
