/*
 * Holds one game as a tree of Nodes under rootNode, with currentNode marking the user's place and
 * currentPos holding that node's position. goForward and goBack keep the two in step by making or
 * unmaking a node's move with the UndoInfo stored in that node. PGN import runs in stages:
 * tokenize turns the text into tokens and headers in a Parser, readPGN applies the headers, and
 * parseLine recursively builds a fresh node tree that replaces the current one only once all of it
 * has been read. Export follows default children as the main line, writes the other children as
 * parenthesised variations, and wraps output at 80 columns.
 */
package com.elratix.androidchess.gamelogic;

import java.util.ArrayList;
import java.util.List;

import com.elratix.androidchess.PGNOptions;

/**
 * A game as a tree of moves (main line plus variations) with PGN headers, PGN import and
 * export, and a current node whose position is kept in currentPos.
 */
public class GameTree {
	/** One move of the tree; the root node has no move. */
	public static class Node {
		public Node parent;
		public Move move;
		/** The move in SAN. */
		public String moveStr = "";
		/**
		 * Filled by makeMove whenever this move is played into currentPos and read back by goBack,
		 * so each node keeps the undo data for its own move.
		 */
		public UndoInfo ui = new UndoInfo();
		public ArrayList<Node> children = new ArrayList<Node>();
		/** Index in children of the main continuation. */
		public int defaultChild;
		public String preComment = "";
		public String postComment = "";
		/** Numeric annotation glyph, 0 = none. */
		public int nag;
	}

	/**
	 * currentPos always equals the position reached by playing the moves from rootNode down to
	 * currentNode on startPos.
	 */
	public Node rootNode, currentNode;
	public Position startPos, currentPos;
	/** Short title for library lists, built from the headers (or the first comment). */
	public String pgnname = "";
	public String event = "?", site = "?", date = "?", round = "?", white = "?", black = "?";
	private String result = "*";

	/** The listener is not used. */
	public GameTree(Object listener) {
		// The built-in start FEN is expected to parse, so a failure is rethrown unchecked rather
		// than declared.
		try {
			setStartPos(TextIO.readFEN(TextIO.startPosFEN));
		} catch (ChessParseError e) {
			throw new RuntimeException(e);
		}
	}

	/** Starts an empty tree from pos. */
	public void setStartPos(Position pos) {
		// Two separate copies: currentPos is changed in place by goForward and goBack while
		// startPos must stay the position before the first move.
		startPos = new Position(pos);
		currentPos = new Position(pos);
		rootNode = new Node();
		currentNode = rootNode;
		result = "*";
	}

	/** Moves that can be played from the current node; index i is child i. */
	public List<Move> variations() {
		ArrayList<Move> moves = new ArrayList<Move>();
		for (Node n : currentNode.children)
			moves.add(n.move);
		return moves;
	}

	/** Plays child i of the current node (-1 = default child); does nothing at the end of a line. */
	public void goForward(int i) {
		if (currentNode.children.isEmpty())
			return;
		// Any out-of-range index, including -1, falls back to the default continuation.
		if (i < 0 || i >= currentNode.children.size())
			i = currentNode.defaultChild;
		Node next = currentNode.children.get(i);
		currentPos.makeMove(next.move, next.ui);
		currentNode = next;
	}

	/** Takes back the current node's move; does nothing at the root. */
	public void goBack() {
		if (currentNode.parent == null)
			return;
		currentPos.unMakeMove(currentNode.move, currentNode.ui);
		currentNode = currentNode.parent;
	}

	/** Adds m below the current node unless present; returns its child index. */
	public int addMove(Move m, boolean makeDefault) {
		int idx = -1;
		// Compares with Move.equals; if several children match, the last index wins.
		for (int i = 0; i < currentNode.children.size(); i++)
			if (currentNode.children.get(i).move.equals(m))
				idx = i;
		if (idx < 0) {
			Node n = new Node();
			n.parent = currentNode;
			n.move = m;
			// SAN is computed from currentPos before the move is made, so callers must add a move
			// before stepping into it.
			n.moveStr = TextIO.moveToString(currentPos, m, false, false);
			currentNode.children.add(n);
			idx = currentNode.children.size() - 1;
		}
		if (makeDefault)
			currentNode.defaultChild = idx;
		return idx;
	}

	/** Nodes from the first move to the current node. */
	public ArrayList<Node> currentLine() {
		ArrayList<Node> line = new ArrayList<Node>();
		// Walks up by prepending, so the list runs from the first move down; the root, which has
		// no move, is excluded.
		for (Node n = currentNode; n.parent != null; n = n.parent)
			line.add(0, n);
		return line;
	}

	/** "1-0", "0-1", "1/2-1/2" or "*": the recorded result, else mate/stalemate at the main line's end. */
	public String getPGNResultString() {
		if (!result.equals("*"))
			return result;
		Position pos = new Position(startPos);
		UndoInfo ui = new UndoInfo();
		// Follows default children to the end of the main line, regardless of where currentNode
		// is.
		for (Node n = rootNode; !n.children.isEmpty();) {
			n = n.children.get(n.defaultChild);
			pos.makeMove(n.move, ui);
		}
		if (!MoveGen.legalMoves(pos).isEmpty())
			return "*";
		if (!MoveGen.inCheck(pos))
			return "1/2-1/2";
		// No legal moves and in check: the side to move is mated, so White to move gives "0-1"; no
		// legal moves without check falls through above as a draw.
		return pos.whiteMove ? "0-1" : "1-0";
	}

	// ---------------------------------------------------------------- PGN import

	private static final int T_MOVE = 0, T_COMMENT = 1, T_NAG = 2, T_OPEN = 3, T_CLOSE = 4, T_RESULT = 5;

	/**
	 * text holds the SAN for moves, the comment text, the NAG number as a decimal string or the
	 * result; parentheses carry an empty text.
	 */
	private static class Token {
		final int type;
		final String text;
		Token(int type, String text) {
			this.type = type;
			this.text = text;
		}
	}

	/** State of one readPGN call. */
	private static class Parser {
		final ArrayList<Token> tokens = new ArrayList<Token>();
		final ArrayList<String[]> headers = new ArrayList<String[]>();
		String firstComment = "";
		/**
		 * Cursor shared by all recursive parseLine calls, so a returning variation leaves its
		 * caller at the token after its ')'.
		 */
		int idx;
		/**
		 * Set from the Result header first, then overridden by a decisive result token in the
		 * top-level movetext.
		 */
		String result = "*";
	}

	/**
	 * Reads the first game of a PGN text. Returns false if the text holds no game; throws for a
	 * bad FEN header or an illegal move. The tree is left unchanged unless reading succeeds.
	 */
	public boolean readPGN(String pgn, PGNOptions opts) throws ChessParseError {
		if (pgn == null)
			return false;
		Parser ps = new Parser();
		tokenize(pgn, ps);
		// Text holding only headers still counts as a game with no moves.
		if (ps.tokens.isEmpty() && ps.headers.isEmpty())
			return false;

		String[] tags = { "?", "?", "?", "?", "?", "?" };
		String[] names = { "Event", "Site", "Date", "Round", "White", "Black" };
		Position start = TextIO.readFEN(TextIO.startPosFEN);
		for (String[] h : ps.headers) {
			for (int i = 0; i < names.length; i++)
				if (names[i].equals(h[0]))
					tags[i] = h[1];
			// A bad FEN throws here, before any field of the tree is touched.
			if (h[0].equals("FEN"))
				start = TextIO.readFEN(h[1]);
			else if (h[0].equals("Result"))
				ps.result = h[1];
		}
		Node root = new Node();
		// parseLine gets a copy, so start remains the position before the first move for
		// setStartPos.
		parseLine(ps, root, new Position(start), 0, opts);
		if (opts != null && !opts.imp.comments)
			root.postComment = "";

		// setStartPos creates an empty root that is replaced at once by the parsed one; it still
		// sets both positions and clears result.
		setStartPos(start);
		rootNode = root;
		currentNode = root;
		result = normalizeResult(ps.result);
		event = tags[0];
		site = tags[1];
		date = tags[2];
		round = tags[3];
		white = tags[4];
		black = tags[5];
		// makeName reads the fields assigned just above, so it must run after them.
		pgnname = makeName(ps.firstComment);
		return true;
	}

	private static String normalizeResult(String r) {
		r = r.trim();
		if (r.equals("1-0") || r.equals("0-1") || r.equals("1/2-1/2"))
			return r;
		// The one-character half sign is mapped to the ASCII form; any other text becomes "*".
		if (r.equals("½-½"))
			return "1/2-1/2";
		return "*";
	}

	private static boolean known(String s) {
		// "?" and "??" style placeholders count as unknown, as do null and empty.
		return s != null && s.length() > 0 && !s.startsWith("?");
	}

	/** "White - Black, Event Date"; without players the event, else the first comment. */
	private String makeName(String firstComment) {
		String extra = "";
		if (known(event))
			extra = event;
		// A date whose year is unknown is dropped; unknown month and day parts are stripped,
		// leaving only the known leading part.
		if (known(date) && !date.startsWith("????"))
			extra = (extra + " " + date.replace(".??", "")).trim();
		String name;
		if (known(white) || known(black)) {
			// Example: white known as X, black unknown, event E gives "X - ?, E".
			name = (known(white) ? white : "?") + " - " + (known(black) ? black : "?");
			if (extra.length() > 0)
				name += ", " + extra;
		} else if (known(event)) {
			name = extra;
		} else {
			// Whitespace runs in the first comment collapse to single spaces and the title is cut
			// to 40 characters plus "...".
			name = firstComment.trim().replaceAll("\\s+", " ");
			if (name.length() > 40)
				name = name.substring(0, 40) + "...";
		}
		return name;
	}

	private static void tokenize(String s, Parser ps) {
		int n = s.length();
		boolean inMoves = false;
		int i = 0;
		while (i < n) {
			char c = s.charAt(i);
			if (Character.isWhitespace(c) || c == '\uFEFF') {
				i++;
			} else if (c == '[') {
				// Once movetext has started, a '[' begins the next game's headers, so only the
				// first game is read.
				if (inMoves)
					break; // the next game starts
				int end = s.indexOf(']', i);
				if (end < 0)
					end = n;
				String inner = s.substring(i + 1, end).trim();
				int sp = inner.indexOf(' ');
				// A header with no space after its name is dropped.
				if (sp > 0) {
					String value = inner.substring(sp + 1).trim();
					if (value.startsWith("\"") && value.endsWith("\"") && value.length() >= 2)
						value = value.substring(1, value.length() - 1);
					// Undoes the \" and \\ escapes that toPGN writes for header values.
					ps.headers.add(new String[] { inner.substring(0, sp), value.replace("\\\"", "\"").replace("\\\\", "\\") });
				}
				i = end + 1;
			} else if (c == '{') {
				int end = s.indexOf('}', i);
				if (end < 0)
					end = n;
				addComment(ps, s.substring(i + 1, end));
				i = end + 1;
			} else if (c == ';') {
				int end = s.indexOf('\n', i);
				if (end < 0)
					end = n;
				addComment(ps, s.substring(i + 1, end));
				// The newline is left in place and skipped on the next pass as whitespace.
				i = end;
			} else if (c == '%' && (i == 0 || s.charAt(i - 1) == '\n')) {
				int end = s.indexOf('\n', i);
				i = end < 0 ? n : end;
			} else if (c == '(' || c == ')') {
				ps.tokens.add(new Token(c == '(' ? T_OPEN : T_CLOSE, ""));
				inMoves = true;
				i++;
			} else {
				int j = i + 1;
				// A symbol ends at whitespace or a PGN delimiter, and at a '$' not preceded by
				// '$', so "e4$1" splits into "e4" and "$1".
				while (j < n && !Character.isWhitespace(s.charAt(j)) && "{}()[];".indexOf(s.charAt(j)) < 0
						&& !(s.charAt(j) == '$' && s.charAt(j - 1) != '$'))
					j++;
				addSymbol(ps, s.substring(i, j));
				inMoves = true;
				i = j;
			}
		}
	}

	private static void addComment(Parser ps, String text) {
		text = text.trim();
		// Only the first comment is remembered, for use as a title when the headers name nobody.
		if (ps.firstComment.length() == 0)
			ps.firstComment = text;
		ps.tokens.add(new Token(T_COMMENT, text));
	}

	private static final String[] SUFFIX_ANNOTATIONS = { "!", "?", "!!", "??", "!?", "?!" };

	private static void addSymbol(Parser ps, String sym) {
		if (sym.startsWith("$")) {
			try {
				// Non-numeric text after '$' is silently dropped.
				ps.tokens.add(new Token(T_NAG, String.valueOf(Integer.parseInt(sym.substring(1)))));
			} catch (NumberFormatException e) {
				// not a NAG: ignored
			}
			return;
		}
		if (sym.equals("*") || sym.equals("1-0") || sym.equals("0-1") || sym.equals("1/2-1/2") || sym.equals("½-½")) {
			ps.tokens.add(new Token(T_RESULT, sym));
			return;
		}
		// Example: "12.e4" becomes "e4", while "12..." becomes empty and yields no move.
		sym = sym.replaceFirst("^[0-9]+\\.+", ""); // move number, possibly glued to the move
		String annotation = "";
		int k = sym.length();
		while (k > 0 && (sym.charAt(k - 1) == '!' || sym.charAt(k - 1) == '?'))
			k--;
		annotation = sym.substring(k);
		sym = sym.substring(0, k);
		// Only text starting with a file letter, a piece letter, or O/0 for castling becomes a
		// move; other words are discarded.
		if (sym.length() > 0 && "abcdefghKQRBNO0".indexOf(sym.charAt(0)) >= 0)
			ps.tokens.add(new Token(T_MOVE, sym));
		// The index in SUFFIX_ANNOTATIONS plus one is the NAG: "!" gives 1, "?!" gives 6. The NAG
		// token follows the move token, so parseLine attaches it to that move; other suffixes such
		// as "!!!" are lost.
		for (int a = 0; a < SUFFIX_ANNOTATIONS.length; a++)
			if (SUFFIX_ANNOTATIONS[a].equals(annotation))
				ps.tokens.add(new Token(T_NAG, String.valueOf(a + 1)));
	}

	/** Reads moves below start until the line's closing parenthesis or the end. */
	private static void parseLine(Parser ps, Node start, Position pos, int depth, PGNOptions opts) throws ChessParseError {
		boolean useComments = opts == null || opts.imp.comments;
		boolean useNags = opts == null || opts.imp.nag;
		boolean useVars = opts == null || opts.imp.variations;
		Node cur = start;
		// Position before the last move read, so a following '(' can replay an alternative to that
		// move.
		Position before = null;
		// Comments seen before this line's first move; they become that move's preComment.
		String pending = "";
		while (ps.idx < ps.tokens.size()) {
			Token t = ps.tokens.get(ps.idx++);
			switch (t.type) {
			case T_MOVE: {
				Move m = TextIO.stringToMove(pos, t.text);
				if (m == null)
					throw new ChessParseError("Illegal move " + t.text + " in " + TextIO.toFEN(pos));
				Node nd = new Node();
				nd.parent = cur;
				nd.move = m;
				nd.moveStr = TextIO.moveToString(pos, m, false, false);
				nd.preComment = pending;
				pending = "";
				cur.children.add(nd);
				// Captured before makeMove, because pos itself moves on to the new node's
				// position.
				before = new Position(pos);
				pos.makeMove(m, nd.ui);
				cur = nd;
				break;
			}
			case T_COMMENT:
				if (!useComments)
					break;
				// Once a move exists, further comments append to that move's postComment.
				if (cur == start)
					pending = join(pending, t.text);
				else
					cur.postComment = join(cur.postComment, t.text);
				break;
			case T_NAG:
				// A later NAG replaces an earlier one on the same move; NAGs before any move are
				// ignored.
				if (useNags && cur != start)
					cur.nag = Integer.parseInt(t.text);
				break;
			case T_OPEN:
				if (useVars && cur != start) {
					// The variation is an alternative to cur's move, so it hangs under cur.parent
					// and starts from a copy of the position before that move.
					parseLine(ps, cur.parent, new Position(before), depth + 1, opts);
				} else {
					// Skips to just past the matching ')'. Example: for "( a ( b ) c )" the level
					// goes 1, 2, 1, 0 and stops after the last ')'.
					for (int level = 1; level > 0 && ps.idx < ps.tokens.size(); ps.idx++) {
						int type = ps.tokens.get(ps.idx).type;
						level += type == T_OPEN ? 1 : (type == T_CLOSE ? -1 : 0);
					}
				}
				break;
			case T_CLOSE:
				if (depth > 0) {
					// A variation holding only comments attaches them to its starting node.
					start.postComment = join(start.postComment, pending);
					return;
				}
				// A stray ')' in the top-level line is ignored.
				break;
			case T_RESULT:
				// "*" never overrides a result from the headers, and results inside variations are
				// ignored.
				if (depth == 0 && !t.text.equals("*"))
					ps.result = t.text;
				break;
			}
		}
		// pending is non-empty only if the line had no move, so its comments go to the start node.
		start.postComment = join(start.postComment, pending);
	}

	private static String join(String a, String b) {
		if (a.length() == 0)
			return b;
		if (b.length() == 0)
			return a;
		return a + " " + b;
	}

	// ---------------------------------------------------------------- PGN export

	/** Writes the game as PGN; opts.exp selects variations, comments and NAGs. */
	public String toPGN(PGNOptions opts) {
		// A null opts falls back to a default PGNOptions instance.
		PGNOptions.Export exp = (opts != null ? opts : new PGNOptions()).exp;
		StringBuilder sb = new StringBuilder();
		String res = getPGNResultString();
		String[][] tags = { { "Event", event }, { "Site", site }, { "Date", date }, { "Round", round },
				{ "White", white }, { "Black", black }, { "Result", res } };
		for (String[] t : tags)
			sb.append('[').append(t[0]).append(" \"").append(t[1].replace("\\", "\\\\").replace("\"", "\\\"")).append("\"]\n");
		String fen = TextIO.toFEN(startPos);
		// SetUp and FEN tags appear only when the game did not start from the standard position.
		if (!fen.equals(TextIO.startPosFEN)) {
			sb.append("[SetUp \"1\"]\n");
			sb.append("[FEN \"").append(fen).append("\"]\n");
		}
		sb.append('\n');

		ArrayList<String> out = new ArrayList<String>();
		// The root comment is written before the first move.
		if (exp.comments && rootNode.postComment.length() > 0)
			out.add(commentText(rootNode.postComment));
		writeLine(rootNode, new Position(startPos), true, exp, out);
		out.add(res);

		int lineLen = 0;
		for (String tok : out) {
			// Example: at column 75, a 6-character token makes 75 + 1 + 6 = 82 > 80 and starts a
			// new line; a token longer than 80 still gets a line of its own.
			if (lineLen > 0 && lineLen + 1 + tok.length() > 80) {
				sb.append('\n');
				lineLen = 0;
			} else if (lineLen > 0) {
				sb.append(' ');
				lineLen++;
			}
			sb.append(tok);
			lineLen += tok.length();
		}
		sb.append("\n\n");
		return sb.toString();
	}

	private static String commentText(String c) {
		// A '}' inside the text would end the comment early, so it becomes ')'.
		return "{" + c.replace('}', ')') + "}";
	}

	/** Writes the main line below node (pos = position at node) with its variations. */
	private static void writeLine(Node node, Position pos, boolean needNumber, PGNOptions.Export exp, ArrayList<String> out) {
		while (!node.children.isEmpty()) {
			Node main = node.children.get(node.defaultChild);
			// The main move is written before its alternatives, as PGN requires.
			needNumber = writeMove(main, pos, needNumber, exp, out);
			if (exp.variations) {
				for (Node alt : node.children) {
					if (alt == main)
						continue;
					int first = out.size();
					Position p = new Position(pos);
					// true forces a move number on the variation's first move even for Black.
					boolean num = writeMove(alt, p, true, exp, out);
					p.makeMove(alt.move, new UndoInfo());
					writeLine(alt, p, num, exp, out);
					// Parentheses are glued onto the variation's first and last tokens instead of
					// being separate tokens.
					out.set(first, "(" + out.get(first));
					out.set(out.size() - 1, out.get(out.size() - 1) + ")");
					// The main line resumes after a variation, so its next move needs a number.
					needNumber = true;
				}
			}
			// pos is advanced along the main line only after the variations were written from the
			// earlier position.
			pos.makeMove(main.move, new UndoInfo());
			node = main;
		}
	}

	/** Writes one move (comments, number, SAN, NAG); returns whether the next move needs a number. */
	private static boolean writeMove(Node n, Position pos, boolean needNumber, PGNOptions.Export exp, ArrayList<String> out) {
		if (exp.comments && n.preComment.length() > 0) {
			out.add(commentText(n.preComment));
			// A comment before a Black move breaks the pairing with White's move, so the move gets
			// a number.
			needNumber = true;
		}
		if (pos.whiteMove)
			out.add(pos.fullMoveCounter + ". " + n.moveStr);
		else
			out.add(needNumber ? pos.fullMoveCounter + "... " + n.moveStr : n.moveStr);
		if (exp.nag && n.nag > 0)
			out.add("$" + n.nag);
		if (exp.comments && n.postComment.length() > 0) {
			out.add(commentText(n.postComment));
			// A comment after the move forces a number on the next Black move.
			return true;
		}
		return false;
	}
}
