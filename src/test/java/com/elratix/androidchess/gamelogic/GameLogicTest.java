/*
 * Exercises the chess core without Android: FEN text, legal move generation, SAN reading and
 * writing, end-of-game states, the clock, the move tree, PGN import and export, the search and the
 * PGN file reader. Most tests build a position from FEN and play moves through play. They then
 * compare the result as SAN, FEN or PGN text.
 */
package com.elratix.androidchess.gamelogic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.elratix.androidchess.PGNOptions;
import com.elratix.androidchess.activities.PGNFile;

public class GameLogicTest {
	/** Plays a move given in SAN or coordinate notation; false if it is not legal. */
	static boolean play(Game g, String moveText) {
		Move m = TextIO.stringToMove(g.currPos(), moveText);
		// stringToMove yields null for text that cannot be read or is not legal here. The
		// short-circuit keeps null away from doMove, so both failures come back as false.
		return m != null && g.doMove(m);
	}

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static Position fen(String s) throws ChessParseError {
		return TextIO.readFEN(s);
	}

	private static List<String> sanMoves(Position pos) {
		List<String> out = new ArrayList<String>();
		for (Move m : MoveGen.legalMoves(pos))
			out.add(TextIO.moveToString(pos, m, false, false));
		return out;
	}

	private static Game gameFrom(String fen, String... moves) throws ChessParseError {
		Game g = new Game(null, 0, 0, 0);
		g.setPos(fen(fen));
		for (String m : moves)
			assertTrue(m, play(g, m));
		return g;
	}

	// ---------------------------------------------------------------- FEN

	@Test
	public void fenRoundTrip() throws ChessParseError {
		String[] fens = { TextIO.startPosFEN,
				"r3k2r/p1ppqpb1/bn2pnp1/3PN3/1p2P3/2N2Q1p/PPPBBPPP/R3K2R w KQkq - 0 1",
				"rnbqkbnr/ppp1pppp/8/8/3pP3/8/PPPP1PPP/RNBQKBNR b KQkq e3 0 3",
				"8/8/8/8/8/8/8/K6k b - - 42 99" };
		for (String f : fens)
			assertEquals(f, TextIO.toFEN(fen(f)));
		// The standard opening position has 20 legal moves: 16 pawn moves and 4 knight moves.
		assertEquals(20, MoveGen.legalMoves(fen(TextIO.startPosFEN)).size());
	}

	@Test
	public void invalidFenIsRejected() {
		String[] bad = { "", "rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP w KQkq - 0 1", // 7 ranks
				"rnbqkbnr/pppppppp/9/8/8/8/PPPPPPPP/RNBQKBNR w KQkq - 0 1", // 9 squares
				"rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR x KQkq - 0 1", // side
				"rnbqkbnr/ppppzppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq - 0 1", // piece letter
				"8/8/8/8/8/8/8/K7 w - - 0 1", // no black king
				"k7/8/8/8/8/8/8/KK6 w - - 0 1", // two white kings
				"k7/8/8/8/8/8/8/K5P1 w - - 0 1", // pawn on first rank
				"k7/R7/8/8/8/8/8/K7 w - - 0 1" }; // side not to move in check
		for (String f : bad) {
			try {
				TextIO.readFEN(f);
				fail("accepted " + f);
			} catch (ChessParseError e) {
				// Every malformed string must raise ChessParseError with a message and a
				// resourceId of -1, and none may be accepted.
				assertEquals(-1, e.resourceId);
				assertNotNull(e.getMessage());
			}
		}
	}

	@Test
	public void fixupRemovesImpossibleCastlingAndEp() throws ChessParseError {
		// Only the e1 king and h1 rook can still castle, and no pawn stands on e5 for an e6
		// capture. Reading must therefore drop three rights and the e.p. square.
		Position p = fen("4k3/8/8/8/8/8/8/4K2R w KQkq e6 0 1");
		assertEquals(Position.H1_CASTLE, p.getCastleMask());
		assertEquals(-1, p.getEpSquare());
	}

	// ---------------------------------------------------------------- move generation

	@Test
	public void castlingNotThroughOrOutOfCheck() throws ChessParseError {
		// f1 is attacked by the bishop on a6; d1 is free
		List<String> m = sanMoves(fen("r3k2r/8/b7/8/8/8/8/R3K2R w KQkq - 0 1"));
		assertFalse(m.contains("O-O"));
		assertTrue(m.contains("O-O-O"));
		// in check: no castling at all
		m = sanMoves(fen("r3k2r/8/8/8/8/8/4r3/R3K2R w KQkq - 0 1"));
		assertFalse(m.contains("O-O") || m.contains("O-O-O"));
		// b1 attacked does not stop O-O-O
		assertTrue(sanMoves(fen("1r2k3/8/8/8/8/8/8/R3K3 w Q - 0 1")).contains("O-O-O"));
	}

	@Test
	public void enPassantIncludingPinned() throws ChessParseError {
		// After e4-e5 and the two-square d7-d5, White may take on d6 only on the very next move.
		Game g = gameFrom("4k3/3p4/8/8/4P3/8/8/4K3 w - - 0 1", "e5", "d5");
		assertTrue(sanMoves(g.currPos()).contains("exd6"));
		assertTrue(play(g, "exd6"));
		// The capture removes the d5 pawn and resets the half-move counter to 0. With Black to
		// move, the full-move number stays 2.
		assertEquals("4k3/8/3P4/8/8/8/8/4K3 b - - 0 2", TextIO.toFEN(g.currPos()));
		// capturing e.p. would expose the king on the fifth rank
		Position pinned = fen("8/8/8/K2pP2r/8/8/8/7k w - d6 0 1");
		// Both fifth-rank pawns leave at once, which opens the line from the h5 rook to the a5
		// king. So the legality check must look at the position after the capture.
		assertFalse(sanMoves(pinned).contains("exd6"));
	}

	@Test
	public void promotionGivesFourChoices() throws ChessParseError {
		Position p = fen("4k3/1P6/8/8/8/8/8/4K3 w - - 0 1");
		List<String> m = sanMoves(p);
		// From b8 the queen and rook see e8 along the back rank, hence the check suffix. The
		// bishop and knight do not reach e8.
		assertTrue(m.contains("b8=Q+") && m.contains("b8=R+") && m.contains("b8=B") && m.contains("b8=N"));
		Move q = TextIO.stringToMove(p, "b7b8q");
		assertEquals(Piece.WQUEEN, q.promoteTo);
		assertEquals(q, TextIO.stringToMove(p, "b8=Q"));
	}

	@Test
	public void pinnedPieceStaysOnLine() throws ChessParseError {
		// the rook on e4 is pinned by the rook on e8, the knight on d2 by the bishop on a5
		List<String> m = sanMoves(fen("4r2k/8/8/b7/4R3/8/3N4/4K3 w - - 0 1"));
		// Re5 and Rxe8+ stay on the pinning file while Rd4 would leave it. Every knight move
		// leaves the a5-e1 diagonal, so none may appear.
		assertTrue(m.contains("Re5") && m.contains("Rxe8+"));
		assertFalse(m.contains("Rd4"));
		for (String s : m)
			assertFalse(s, s.startsWith("N"));
	}

	@Test
	public void sanDisambiguationAndParsing() throws ChessParseError {
		Position p = fen("4k3/8/8/8/8/8/4K3/R6R w - - 0 1");
		// Both rooks reach d1 along the first rank, so SAN needs the file letter of the one that
		// moves.
		assertEquals("Rad1", TextIO.moveToString(p, TextIO.stringToMove(p, "a1d1"), false, false));
		assertNull(TextIO.stringToMove(p, "Rd1")); // ambiguous
		p = fen("4k3/8/8/8/8/8/8/R3K2R w KQ - 0 1");
		assertEquals("O-O", TextIO.moveToString(p, TextIO.stringToMove(p, "0-0"), false, false));
		// With true as the third argument, the move is written with its origin square and a dash.
		assertEquals("Ra1-a8+", TextIO.moveToString(p, TextIO.stringToMove(p, "Ra8+"), true, false));
		assertNull(TextIO.stringToMove(p, "Nf3"));
		Position q = fen("8/R7/8/8/2k5/8/8/R3K3 w - - 0 1");
		// Here both rooks share the a-file, so the rank digit tells them apart. a4 also checks the
		// c4 king along the fourth rank.
		assertEquals("R1a4+", TextIO.moveToString(q, TextIO.stringToMove(q, "R1a4"), false, false));
	}

	// ---------------------------------------------------------------- game states

	@Test
	public void mateAndStalemate() throws ChessParseError {
		// After fool's mate, both the state and the result string credit Black, and any further
		// move is refused.
		Game g = gameFrom(TextIO.startPosFEN, "f3", "e5", "g4", "Qh4#");
		assertEquals(Game.GameState.BLACK_MATE, g.getGameState());
		assertEquals("0-1", g.tree.getPGNResultString());
		assertFalse(play(g, "a3"));
		// The g6 queen covers g7, g8 and h7, and the h8 king is not in check, so Black has no
		// legal move.
		g = gameFrom("7k/8/8/6Q1/8/8/8/K7 w - - 0 1", "Qg6");
		assertEquals(Game.GameState.BLACK_STALEMATE, g.getGameState());
		assertEquals("1/2-1/2", g.tree.getPGNResultString());
	}

	@Test
	public void drawByRepetitionFiftyMovesAndMaterial() throws ChessParseError {
		// The start position has now occurred twice. The eighth ply, Ng8, brings its third
		// occurrence, and only then does the test expect DRAW_REP.
		Game g = gameFrom(TextIO.startPosFEN, "Nf3", "Nf6", "Ng1", "Ng8", "Nf3", "Nf6", "Ng1");
		assertEquals(Game.GameState.ALIVE, g.getGameState());
		play(g, "Ng8");
		assertEquals(Game.GameState.DRAW_REP, g.getGameState());

		// The half-move counter starts at 99, so one quiet rook move brings it to 100 plies.
		g = gameFrom("4k3/8/8/8/8/8/8/R3K3 w - - 99 80");
		assertEquals(Game.GameState.ALIVE, g.getGameState());
		play(g, "Ra2");
		assertEquals(Game.GameState.DRAW_50, g.getGameState());

		// Bishop and knight can still mate, so that game stays ALIVE. Bishops on c1 and f8 both
		// stand on dark squares, and a lone knight cannot mate, so those two are DRAW_NO_MATE.
		assertEquals(Game.GameState.ALIVE, gameFrom("4k3/8/8/8/8/8/8/2B1KN2 w - - 0 1").getGameState());
		assertEquals(Game.GameState.DRAW_NO_MATE, gameFrom("4kb2/8/8/8/8/8/8/2B1K3 w - - 0 1").getGameState());
		assertEquals(Game.GameState.DRAW_NO_MATE, gameFrom("4k3/8/8/8/8/8/8/4KN2 w - - 0 1").getGameState());
	}

	@Test
	public void flagFallsWhenClockRunsOut() throws Exception {
		Game g = new Game(null, 60, 0, 0);
		assertTrue(g.hasClock());
		g.startClock();
		Thread.sleep(100);
		// The test expects the 100 ms sleep to use up all 60 units of White's time while Black's
		// untouched time stays full. The state then becomes BLACK_TIME.
		assertEquals(0, g.getRemainingTime(true));
		assertEquals(60, g.getRemainingTime(false));
		assertEquals(Game.GameState.BLACK_TIME, g.getGameState());
	}

	@Test
	public void undoRedoAndVariations() throws ChessParseError {
		Game g = gameFrom(TextIO.startPosFEN, "e4", "e5");
		g.undoMove();
		g.undoMove();
		assertTrue(g.canRedoMove());
		assertTrue(play(g, "d4"));
		// Playing d4 at the root, where e4 already exists, adds a second child instead of
		// replacing e4.
		assertEquals(2, g.numVariations());
		g.changeVariation(-1);
		assertEquals("e2e4", TextIO.squareToString(g.getLastMove().from) + TextIO.squareToString(g.getLastMove().to));
		g.redoMove();
		assertEquals("e5", g.tree.currentNode.moveStr);
		g.undoMove();
		g.undoMove();
		assertNull(g.getLastMove());
		g.redoMove();
		assertEquals("e4", g.tree.currentNode.moveStr); // changeVariation made e4 the default again
		assertEquals(2, g.positionHashes().size());
	}

	// ---------------------------------------------------------------- PGN

	private static final String PGN = "[Event \"Club\"]\n[Site \"Town\"]\n[Date \"2021.03.04\"]\n[Round \"2\"]\n"
			+ "[White \"Anna\"]\n[Black \"Bert\"]\n[Result \"1-0\"]\n\n"
			+ "{Opening} 1.e4 e5 2. Nf3 $1 (2. f4 exf4 {gambit} 3. Bc4!? (3. Nf3)) 2... Nc6 ; quiet\n"
			+ "3. Bb5 a6 4. Ba4?! Nf6 5. O-O 1-0\n";

	@Test
	public void pgnWithVariationsCommentsAndNagsRoundTrips() throws ChessParseError {
		GameTree t = new GameTree(null);
		assertTrue(t.readPGN(PGN, new PGNOptions()));
		assertEquals("Anna - Bert, Club 2021.03.04", t.pgnname);
		// The root's first child is e4 and its child is e5. e5 has two children: Nf3 on the main
		// line and the f4 variation.
		assertEquals(2, t.rootNode.children.get(0).children.get(0).children.size());
		String out = t.toPGN(new PGNOptions());
		String flat = out.replace('\n', ' ');
		// Export must normalise the text: it adds a space after move numbers, writes !? as $5 and
		// ?! as $6, and turns the semicolon rest-of-line comment into a braced one.
		assertTrue(out, flat.contains("{Opening} 1. e4 e5 2. Nf3 $1 (2. f4 exf4 {gambit} 3. Bc4 $5 (3. Nf3))"));
		assertTrue(out, flat.contains("2... Nc6 {quiet} 3. Bb5 a6 4. Ba4 $6 Nf6 5. O-O 1-0"));
		GameTree back = new GameTree(null);
		back.readPGN(out, new PGNOptions());
		assertEquals(out, back.toPGN(new PGNOptions()));

		PGNOptions plain = new PGNOptions();
		plain.exp.variations = plain.exp.comments = plain.exp.nag = false;
		assertTrue(t.toPGN(plain).contains("\n1. e4 e5 2. Nf3 Nc6 3. Bb5 a6 4. Ba4 Nf6 5. O-O 1-0"));
	}

	@Test
	public void pgnWithFenHeaderAndNavigation() throws ChessParseError {
		GameTree t = new GameTree(null);
		// There is no Result tag and the movetext ends in *, yet the result string below is 1-0,
		// taken from the mate on the board.
		t.readPGN("[Event \"Endgame 7\"]\n[FEN \"6k1/5ppp/8/8/8/8/8/R5K1 w - - 0 1\"]\n1. Ra8# *", null);
		assertEquals("Endgame 7", t.pgnname);
		assertEquals("6k1/5ppp/8/8/8/8/8/R5K1 w - - 0 1", TextIO.toFEN(t.currentPos));
		assertEquals("1-0", t.getPGNResultString());
		t.goForward(-1);
		assertEquals("Ra8#", t.currentNode.moveStr);
		t.goForward(-1); // end of line: no-op
		assertEquals(0, t.variations().size());
		// Stepping back by hand means undoing the move with its stored undo data and then moving
		// to the parent. Both fields must change together.
		t.currentPos.unMakeMove(t.currentNode.move, t.currentNode.ui);
		t.currentNode = t.currentNode.parent;
		assertEquals(t.startPos, t.currentPos);
		assertTrue(t.toPGN(null).contains("[SetUp \"1\"]\n[FEN \"6k1/5ppp/8/8/8/8/8/R5K1 w - - 0 1\"]"));

		t.readPGN("{Study: white to play and win} *", null);
		// With no tags, the leading comment becomes the game name.
		assertEquals("Study: white to play and win", t.pgnname);
		Game g = new Game(null, 0, 0, 0);
		// Ke3 would move the king two squares, so the whole text is rejected and readPGN returns
		// false.
		assertFalse(g.readPGN("1. e4 e5 2. Ke3", null));
		assertFalse(g.readPGNForBuildPgn("", null));
	}

	// ---------------------------------------------------------------- engine

	@Test
	public void engineFindsMateInOneAndPlaysLegalMoves() throws ChessParseError {
		// The queen on h5 and the bishop on c4 both hit f7, so Qxf7# is mate in one.
		Position p = fen("r1bqkb1r/pppp1ppp/2n2n2/4p2Q/2B1P3/8/PPPP1PPP/RNB1K1NR w KQkq - 4 4");
		for (int s : new int[] { 250, 500, 1000 })
			assertEquals("Qxf7#", TextIO.moveToString(p, ComputerPlayer.findMove(p, null, s, 2000), false, false));
		Position start = fen(TextIO.startPosFEN);
		for (int s : new int[] { 50, 800 })
			assertTrue(MoveGen.legalMoves(start).contains(ComputerPlayer.findMove(start, null, s, 500)));
		// Black is stalemated, with g8, g7 and h7 covered and no check, so the search has no move
		// to return.
		assertNull(ComputerPlayer.findMove(fen("7k/5Q2/6K1/8/8/8/8/8 b - - 0 1"), null, 1000, 100));
		// Searching must leave the position it was given unchanged.
		assertEquals(TextIO.startPosFEN, TextIO.toFEN(start));
	}

	// ---------------------------------------------------------------- PGN files

	@Test
	public void pgnFileSplitsGamesAndAppends() throws Exception {
		File f = tmp.newFile("games.pgn");
		// Three games follow: the full sample, a second with tags but no date, and a third with a
		// non-ASCII letter written as UTF-8.
		String text = PGN + "\n[Event \"Second\"]\n[White \"Carl\"]\n[Black \"Dora\"]\n1. d4 d5 *\n"
				+ "[Event \"Third\"]\n1. c4 {Eng\u00e9lish} *\n";
		FileOutputStream out = new FileOutputStream(f);
		out.write(text.getBytes(StandardCharsets.UTF_8));
		out.close();
		PGNFile pf = new PGNFile(f.getPath());
		Pair<PGNFile.GameInfoResult, ArrayList<PGNFile.GameInfo>> p = pf.getGameInfo(null, null);
		assertEquals(PGNFile.GameInfoResult.OK, p.first);
		assertEquals(3, p.second.size());
		// Each label is the game's 1-based number followed by the name built from its tags.
		assertEquals("2. Carl - Dora, Second", p.second.get(1).info);
		Game g = new Game(null, 12000, 0, 0);
		assertTrue(g.readPGNForBuildPgn(pf.readOneGame(p.second.get(1)), new PGNOptions()));
		assertEquals("Carl - Dora, Second", g.tree.pgnname);
		assertTrue(pf.readOneGame(p.second.get(2)).contains("Eng\u00e9lish"));

		assertTrue(pf.appendPGN(g.toPGN(new PGNOptions())));
		assertEquals(4, pf.getGameInfo(null, null).second.size());
		// Neither this file nor its sub folder exists yet, and the test expects appendPGN to
		// create both.
		PGNFile fresh = new PGNFile(new File(tmp.getRoot(), "sub/new.pgn").getPath());
		assertTrue(fresh.appendPGN("1. e4 *"));
		assertEquals(PGNFile.GameInfoResult.OK, fresh.getGameInfo(null, null).first);
		// A path that cannot be read is reported as NOT_PGN rather than by an exception.
		assertEquals(PGNFile.GameInfoResult.NOT_PGN, new PGNFile("/nonexistent/x.pgn").getGameInfo(null, null).first);
	}
}
