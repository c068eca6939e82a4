/*
 * Edit board that adds a two-row piece palette below the chess board. eventToSquare maps a touch
 * to a board square or a palette code, mousePressed turns successive taps into edit moves for the
 * caller to apply, and drawExtra paints the palette and highlights a selected palette cell.
 * editSelection is the one piece of state: it holds a board square or a palette code, and
 * setEditSelection mirrors only board squares into selectedSquare. Display-only mode removes the
 * palette rows and ignores taps.
 */
package com.elratix.androidchess.activities;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.elratix.androidchess.ChessBoard;
import com.elratix.androidchess.gamelogic.Move;
import com.elratix.androidchess.gamelogic.Piece;
import com.elratix.androidchess.gamelogic.Position;
import com.elratix.androidchess.utils.Global;

/**
 * Board of the position editor. Below the board sit two palette rows: white K Q R B N P and the
 * eraser in the first, black K Q R B N P in the second. A palette cell is a negative "square":
 * -(piece + 2), so -3 is the white king, -14 the black pawn and -2 (piece EMPTY) the eraser.
 * mousePressed turns taps into edit moves: (square or palette) -> square places or moves a piece,
 * square -> eraser removes the piece. With setOnlyShowChessBoard(true) it is a plain display
 * board without palette.
 */
public class ChessBoardEdit extends ChessBoard {
	private boolean onlyShow = false;
	/** Selected board square or palette code, -1 for none. */
	private int editSelection = -1;
	private final Paint palettePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public ChessBoardEdit(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected int extraRows() {
		// Asks for two extra rows below the board, which drawExtra fills with the palette and
		// eventToSquare hit-tests.
		return onlyShow ? 0 : 2;
	}

	public void setOnlyShowChessBoard(boolean onlyShow) {
		this.onlyShow = onlyShow;
		if (onlyShow) {
			setEditSelection(-1);
		}
		// Relayout is requested because switching the mode changes the number of extra rows.
		requestLayout();
		invalidate();
	}

	/** Selects a board square or a palette code; -1 clears. */
	public void setEditSelection(int sq) {
		editSelection = sq;
		selectedSquare = (sq >= 0 && sq < 64) ? sq : -1;
		invalidate();
	}

	/** Palette cell of a code: {column, row} with row 8 or 9. */
	private static int[] paletteCell(int code) {
		// Inverts the palette encoding. Example: code -(WKING + 3 + 2) gives piece WKING + 3,
		// which sits in column 3 of row 8. This relies on the six pieces of each colour having
		// consecutive values starting at their king.
		int piece = -(code + 2);
		if (piece == Piece.EMPTY) {
			return new int[] { 7, 8 };
		}
		if (Piece.isWhite(piece)) {
			return new int[] { piece - Piece.WKING, 8 };
		}
		return new int[] { piece - Piece.BKING, 9 };
	}

	/**
	 * Board squares 0..63, palette codes -(piece + 2) (-2 eraser), -1 for anything else.
	 */
	@Override
	public int eventToSquare(MotionEvent evt) {
		// Board hits are returned unchanged. Only touches that miss the board are tested against
		// the palette, and never in display-only mode.
		int sq = super.eventToSquare(evt);
		if (sq >= 0 || onlyShow) {
			return sq;
		}
		int[] cell = eventToCell(evt);
		if (cell == null || cell[1] < 8) {
			return -1;
		}
		int col = cell[0];
		// In row 8, columns 0 to 5 are the white pieces, column 6 is empty and column 7 is the
		// eraser; row 9 has only the six black pieces.
		if (cell[1] == 8) {
			if (col < 6) {
				return -(Piece.WKING + col + 2);
			}
			if (col == 7) {
				return -2;
			}
		} else if (col < 6) {
			return -(Piece.BKING + col + 2);
		}
		return -1;
	}

	/**
	 * A tap with nothing selected selects a piece on the board or a palette cell. With a
	 * selection, a tap on another cell returns the edit move (selection -> cell); the caller
	 * applies it and sets the new selection. A tap on the selection clears it.
	 */
	public Move mousePressed(int sq) {
		if (sq == -1 || onlyShow) {
			return null;
		}
		if (editSelection == -1) {
			// With nothing selected, an empty board square is ignored, while any palette code, the
			// eraser included, becomes the selection.
			if (sq < -1 || pos.getPiece(sq) != Piece.EMPTY) {
				setEditSelection(sq);
			}
			return null;
		}
		if (sq == editSelection) {
			setEditSelection(-1);
			return null;
		}
		if (editSelection >= 0 && sq < -2) {
			// from a board piece to a palette piece: only the eraser removes, a piece is selected
			setEditSelection(sq);
			return null;
		}
		// The piece being moved comes either from the board square or is decoded from the palette
		// code.
		int piece = editSelection >= 0 ? pos.getPiece(editSelection) : -(editSelection + 2);
		if (sq >= 0 && Piece.makeWhite(piece) == Piece.WPAWN && (Position.getY(sq) == 0 || Position.getY(sq) == 7)) {
			// pawns cannot stand on the first or last rank
			return null;
		}
		// The move's source may be a negative palette code and its target may be -2 for the
		// eraser. Afterwards the selection follows the target.
		Move m = new Move(editSelection, sq, Piece.EMPTY);
		setEditSelection(sq);
		return m;
	}

	@Override
	protected void drawExtra(Canvas canvas) {
		if (onlyShow) {
			return;
		}
		// The palette starts directly below the eighth board row and spans the board's full width.
		int top = y0 + sqSize * 8;
		palettePaint.setStyle(Paint.Style.FILL);
		palettePaint.setColor(Color.rgb(200, 200, 200));
		canvas.drawRect(x0, top, x0 + sqSize * 8, top + sqSize * 2, palettePaint);
		for (int i = 0; i < 6; i++) {
			drawPiece(canvas, Piece.WKING + i, x0 + sqSize * i, top, false);
			drawPiece(canvas, Piece.BKING + i, x0 + sqSize * i, top + sqSize, false);
		}
		// eraser: a white box with a red cross
		int ex = x0 + sqSize * 7;
		// The eraser box is inset by a sixth of a square on each side, and its cross line is at
		// least 2 px wide.
		int m = sqSize / 6;
		palettePaint.setColor(Color.WHITE);
		canvas.drawRect(ex + m, top + m, ex + sqSize - m, top + sqSize - m, palettePaint);
		palettePaint.setColor(Color.RED);
		palettePaint.setStrokeWidth(Math.max(2, sqSize / 12));
		canvas.drawLine(ex + m, top + m, ex + sqSize - m, top + sqSize - m, palettePaint);
		canvas.drawLine(ex + sqSize - m, top + m, ex + m, top + sqSize - m, palettePaint);

		// Only palette selections are highlighted here; a board selection reaches the board's own
		// drawing through selectedSquare.
		if (editSelection < -1) {
			int[] cell = paletteCell(editSelection);
			Global g = Global.getgInstance();
			if (g != null) {
				drawCellBitmap(canvas, g.playerBitmap, x0 + sqSize * cell[0], y0 + sqSize * cell[1]);
			}
		}
	}
}
