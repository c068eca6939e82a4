/*
 * Works on raw bytes. getGameInfo reads the whole file, splits it into lines on '\n', and records
 * each game's byte range and a label; readOneGame later rereads only that range and decodes it.
 * The offsets refer to the file as it was when indexed, so a GameInfo holds only until the file
 * changes. appendPGN writes at the end of the file in UTF-8 and keeps a blank line between games.
 */
package com.elratix.androidchess.activities;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import com.elratix.androidchess.gamelogic.Pair;

/** A PGN file holding any number of games: list them, read one, append one. */
public class PGNFile {
	public enum GameInfoResult { OK, NOT_PGN }

	/** Where one game lies in the file (byte offsets) and a short description of it. */
	public static class GameInfo {
		public String info = "";
		public long startPos;
		public long endPos;
	}

	private final File file;

	public PGNFile(String fileName) {
		file = new File(fileName);
	}

	/**
	 * Splits the file into games: a new game starts at a header line ('[') that follows move
	 * text. The two parameters are not used (callers pass null). NOT_PGN if the file cannot be
	 * read or holds no game.
	 */
	public Pair<GameInfoResult, ArrayList<GameInfo>> getGameInfo(Object owner, Object progress) {
		ArrayList<GameInfo> games = new ArrayList<GameInfo>();
		byte[] data;
		try {
			// The whole file is read into memory as one array.
			data = readBytes(0, file.length());
		} catch (IOException e) {
			return new Pair<GameInfoResult, ArrayList<GameInfo>>(GameInfoResult.NOT_PGN, games);
		}
		GameInfo gi = null;
		boolean sawMoves = false;
		String white = "", black = "", event = "";
		int pos = 0;
		while (pos < data.length) {
			int end = pos;
			while (end < data.length && data[end] != '\n')
				end++;
			// Lines are decoded as UTF-8 here no matter what; only readOneGame falls back to
			// Latin-1.
			String line = new String(data, pos, end - pos, StandardCharsets.UTF_8).trim();
			// Removes a byte order mark so the first header line still starts with '['.
			if (line.startsWith("\uFEFF"))
				line = line.substring(1).trim();
			boolean header = line.startsWith("[");
			// Example: the lines "[Event ...]", "[White ...]", "1. e4 e5", "[Event ...]". The
			// first line opens game 1, the move line sets sawMoves, and the second "[Event" line
			// closes game 1 at its own start and opens game 2. Blank lines never open a game.
			if (line.length() > 0 && (gi == null || (header && sawMoves))) {
				if (gi != null)
					finish(gi, pos, white, black, event, games);
				gi = new GameInfo();
				gi.startPos = pos;
				sawMoves = false;
				white = black = event = "";
			}
			if (header) {
				// Takes the quoted text of a tag line, so [White "A"] yields A; a line not in that
				// form is kept whole.
				String value = line.replaceFirst("^\\[\\s*\\w+\\s*\"(.*)\"\\s*\\]$", "$1");
				if (line.startsWith("[White "))
					white = value;
				else if (line.startsWith("[Black "))
					black = value;
				else if (line.startsWith("[Event "))
					event = value;
			} else if (line.length() > 0 && !line.startsWith("%")) {
				sawMoves = true;
			}
			// Steps past the newline; a '\r' before it was already removed by trim.
			pos = end + 1;
		}
		// The last game runs to the end of the file.
		if (gi != null)
			finish(gi, data.length, white, black, event, games);
		GameInfoResult res = games.isEmpty() ? GameInfoResult.NOT_PGN : GameInfoResult.OK;
		return new Pair<GameInfoResult, ArrayList<GameInfo>>(res, games);
	}

	private static void finish(GameInfo gi, long endPos, String white, String black, String event, ArrayList<GameInfo> games) {
		gi.endPos = endPos;
		String info = "";
		if (white.length() > 0 || black.length() > 0)
			info = white + " - " + black;
		if (event.length() > 0 && !event.equals("?"))
			info = info.length() > 0 ? info + ", " + event : event;
		// The label is the 1-based number plus names and event: White "A", Black "B" and Event
		// "Open" give "3. A - B, Open" for the third game. An event of "?" is dropped, and with
		// nothing known the label is just "3.".
		gi.info = ((games.size() + 1) + ". " + info).trim();
		games.add(gi);
	}

	/** The PGN text of one game, or null if it cannot be read. */
	public String readOneGame(GameInfo gi) {
		try {
			return decode(readBytes(gi.startPos, gi.endPos - gi.startPos));
		} catch (IOException e) {
			return null;
		}
	}

	/** Appends a game, creating the file (and its folder) if needed. */
	public boolean appendPGN(String pgn) {
		File dir = file.getAbsoluteFile().getParentFile();
		if (dir != null && !dir.exists() && !dir.mkdirs())
			return false;
		try {
			String sep = "";
			long len = file.length();
			if (len > 0) {
				// Checks the last byte: a file ending in '\n' needs one more newline to leave a
				// blank line between games, otherwise two.
				byte[] last = readBytes(len - 1, 1);
				sep = last[0] == '\n' ? "\n" : "\n\n";
			}
			FileOutputStream out = new FileOutputStream(file, true);
			try {
				// Makes the appended game end with a newline, so the next append sees one.
				String text = pgn.endsWith("\n") ? pgn : pgn + "\n";
				out.write((sep + text).getBytes(StandardCharsets.UTF_8));
			} finally {
				out.close();
			}
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	private byte[] readBytes(long start, long len) throws IOException {
		RandomAccessFile raf = new RandomAccessFile(file, "r");
		try {
			// The length is cast to int, so a range must fit in one array.
			byte[] buf = new byte[(int) len];
			raf.seek(start);
			// readFully throws if the file is shorter than asked; the callers turn that into
			// NOT_PGN or null.
			raf.readFully(buf);
			return buf;
		} finally {
			raf.close();
		}
	}

	/** UTF-8 when the bytes are valid UTF-8, else Latin-1 (older PGN files). */
	private static String decode(byte[] data) {
		try {
			return StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
					.decode(ByteBuffer.wrap(data)).toString();
		} catch (CharacterCodingException e) {
			return new String(data, StandardCharsets.ISO_8859_1);
		}
	}
}
