/*
 * Renders a chess position as an 8x8 grid of square cells sized to fit the view, and maps touches
 * back to squares. onMeasure picks a side length from the measure specs and extraRows. onDraw
 * recomputes the geometry (sqSize, x0, y0) and then paints, in order, the background, the
 * last-move and selection frames, the pieces, the hint spots, and finally the drawExtra hook of
 * subclasses. getXCrd/getYCrd and the event mappers share the flipped flag and the same geometry,
 * so drawing and hit testing always agree. Subclasses change pos, selectedSquare, flipped and
 * drawHints and call invalidate to repaint.
 */
package com.elratix.androidchess;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.elratix.androidchess.gamelogic.Move;
import com.elratix.androidchess.gamelogic.MoveGen;
import com.elratix.androidchess.gamelogic.Piece;
import com.elratix.androidchess.gamelogic.Position;
import com.elratix.androidchess.utils.Global;
import com.elratix.androidchess.utils.PreferenceUtil;

import java.util.ArrayList;

/**
 * Draws a square board from the bitmaps held by Global: the background scaled to the board,
 * pieces (pieces.get(piece - 1)), the selected square framed with playerBitmap, the last move
 * framed with computerBitmap and, when Global.showHintSpot is set, hintSpotBitmap on the legal
 * targets of the selected piece. Squares are numbered as in Position (y * 8 + x, rank 0 is
 * white's back rank); the view may add rows below the board (extraRows).
 */
public abstract class ChessBoard extends View {
	public Position pos = new Position();

	/** Square framed as the user's selection, -1 for none. */
	protected int selectedSquare = -1;
	/** Squares of the last move, -1 for none. */
	protected int lastFrom = -1;
	protected int lastTo = -1;
	/**
	 * When true, white's back rank is drawn at the top and files run right to left; both drawing
	 * and eventToSquare read it, so toggling it needs only an invalidate.
	 */
	protected boolean flipped = false;
	/** True when the pieces of the side at the top are drawn upside down. */
	protected boolean topUpside = false;
	/**
	 * Only when true does onDraw generate legal moves to mark the targets of the selected piece;
	 * it stays false in this class and subclasses switch it on.
	 */
	protected boolean drawHints = false;

	/**
	 * Cell side in pixels and the top-left corner of the board; computeGeometry recomputes them
	 * before every draw and hit test, so they follow size changes without a layout callback.
	 */
	protected int sqSize = 0;
	protected int x0 = 0;
	protected int y0 = 0;

	/**
	 * Reused across draws to avoid allocations in onDraw; dst is shared by the background, frames
	 * and pieces, so every drawing call overwrites it before use.
	 */
	private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
	private final Paint fillPaint = new Paint();
	private final Rect dst = new Rect();

	public ChessBoard(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Read once at construction; ChessBoardPlay.updatePieceDirection re-reads it after the
		// settings change.
		readPieceDirection();
	}

	/** Rows below the board (palettes); 0 for a plain board. */
	protected int extraRows() {
		return 0;
	}

	/**
	 * Pref 0 draws every piece upright, 1 turns the pieces of the side at the top by 180 degrees.
	 */
	protected void readPieceDirection() {
		int value = 0;
		// Any failure while reading the preference keeps the default 0, so pieces are drawn
		// upright.
		try {
			value = PreferenceUtil.getInt(getContext(), PreferenceUtil.KSettingPieceShowUpside, 0);
		} catch (Exception e) {
		}
		topUpside = (value == 1);
	}

	public void setPosition(Position pos) {
		this.pos = pos;
		invalidate();
	}

	/** Frames the last move; (-1, -1) clears it. */
	public void setSelection(int from, int to) {
		lastFrom = from;
		lastTo = to;
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The height is rows/8 of the width, so cells stay square. Example with one extra row and
		// exact specs of 720x1000: rows = 9, side = min(720, 1000*8/9 = 888) = 720, and the
		// measured size is 720 x 810.
		int rows = 8 + extraRows();
		int wMode = MeasureSpec.getMode(widthMeasureSpec);
		int hMode = MeasureSpec.getMode(heightMeasureSpec);
		int w = MeasureSpec.getSize(widthMeasureSpec);
		int h = MeasureSpec.getSize(heightMeasureSpec);
		int side;
		if (wMode == MeasureSpec.UNSPECIFIED && hMode == MeasureSpec.UNSPECIFIED) {
			// With no constraint in either direction, the board falls back to the shorter screen
			// side held in Global.
			side = Math.min(Global.ScreenWidthInPixel, Global.ScreenHeightInPixel);
		} else if (wMode == MeasureSpec.UNSPECIFIED) {
			side = h * 8 / rows;
		} else if (hMode == MeasureSpec.UNSPECIFIED) {
			side = w;
		} else {
			side = Math.min(w, h * 8 / rows);
		}
		setMeasuredDimension(side, side * rows / 8);
	}

	private void computeGeometry() {
		int rows = 8 + extraRows();
		// Takes the smaller of the width fit and the height fit so the whole grid stays visible.
		// Math.max(1, ...) keeps sqSize positive, so the divisions in the hit tests never divide
		// by zero on a view of zero size. Example: 720x810 with 9 rows gives min(90, 90) = 90.
		sqSize = Math.max(1, Math.min(getWidth() / 8, getHeight() / rows));
		// Centres the board horizontally; it always starts at the top edge.
		x0 = (getWidth() - sqSize * 8) / 2;
		y0 = 0;
	}

	/** Column on screen of square x (file), depending on flip. */
	protected final int getXCrd(int x) {
		return x0 + sqSize * (flipped ? 7 - x : x);
	}

	protected final int getYCrd(int y) {
		// Unflipped, rank 7 is the top screen row: y = 0 maps to y0 + 7 * sqSize.
		return y0 + sqSize * (flipped ? y : 7 - y);
	}

	/** The board square under the event, -1 when outside the board. */
	public int eventToSquare(MotionEvent evt) {
		computeGeometry();
		// floor rather than an int cast, so a touch just left of or above the board gives -1 and
		// is rejected instead of being rounded into column 0.
		int col = (int) Math.floor((evt.getX() - x0) / sqSize);
		int row = (int) Math.floor((evt.getY() - y0) / sqSize);
		if (col < 0 || col > 7 || row < 0 || row > 7) {
			return -1;
		}
		// Inverts getXCrd/getYCrd. Unflipped, the top-left cell (col 0, row 0) becomes x = 0, y =
		// 7, which is square 56.
		int x = flipped ? 7 - col : col;
		int y = flipped ? row : 7 - row;
		return Position.getSquare(x, y);
	}

	/** Screen cell (column, row) under the event, row may be >= 8 for extra rows; null outside. */
	protected final int[] eventToCell(MotionEvent evt) {
		computeGeometry();
		int col = (int) Math.floor((evt.getX() - x0) / sqSize);
		int row = (int) Math.floor((evt.getY() - y0) / sqSize);
		// Unlike eventToSquare, rows below the board are accepted up to 8 + extraRows() - 1, and
		// the raw screen cell is returned without applying the flip.
		if (col < 0 || col > 7 || row < 0 || row >= 8 + extraRows()) {
			return null;
		}
		return new int[] { col, row };
	}

	@Override
	protected void onDraw(Canvas canvas) {
		computeGeometry();
		Global g = Global.getgInstance();
		int boardSize = sqSize * 8;
		dst.set(x0, y0, x0 + boardSize, y0 + boardSize);
		// A missing or recycled background bitmap falls back to drawn squares; (x + y) even takes
		// the darker colour, so square (0,0) is dark.
		Bitmap back = (g != null) ? g.chessBoardBackground : null;
		if (back != null && !back.isRecycled()) {
			canvas.drawBitmap(back, null, dst, paint);
		} else {
			for (int x = 0; x < 8; x++) {
				for (int y = 0; y < 8; y++) {
					fillPaint.setColor(((x + y) % 2 == 0) ? Color.rgb(181, 136, 99) : Color.rgb(240, 217, 181));
					canvas.drawRect(getXCrd(x), getYCrd(y), getXCrd(x) + sqSize, getYCrd(y) + sqSize, fillPaint);
				}
			}
		}

		// Frames are drawn before the pieces so the pieces sit on top of them. The selection is
		// drawn after the last move so it shows when both mark the same square.
		if (g != null) {
			drawSquareBitmap(canvas, g.computerBitmap, lastFrom);
			drawSquareBitmap(canvas, g.computerBitmap, lastTo);
			drawSquareBitmap(canvas, g.playerBitmap, selectedSquare);
		}

		if (pos != null) {
			for (int sq = 0; sq < 64; sq++) {
				int p = pos.getPiece(sq);
				if (p != Piece.EMPTY) {
					int x = Position.getX(sq);
					int y = Position.getY(sq);
					// A piece belongs to the top side when it is black on an unflipped board or
					// white on a flipped one; only those pieces are turned when topUpside is set.
					boolean top = flipped ? Piece.isWhite(p) : !Piece.isWhite(p);
					drawPiece(canvas, p, getXCrd(x), getYCrd(y), topUpside && top);
				}
			}
		}

		// Hints come after the pieces so they also show on an occupied target square. While a
		// square is selected, the legal move list is regenerated on every draw.
		if (g != null && drawHints && g.showHintSpot && selectedSquare >= 0 && selectedSquare < 64 && pos != null) {
			ArrayList<Move> moves = MoveGen.legalMoves(pos);
			for (Move m : moves) {
				if (m.from == selectedSquare) {
					drawSquareBitmap(canvas, g.hintSpotBitmap, m.to);
				}
			}
		}
		drawExtra(canvas);
	}

	/** Hook for the rows below the board. */
	protected void drawExtra(Canvas canvas) {
	}

	private void drawSquareBitmap(Canvas canvas, Bitmap bm, int sq) {
		// Out-of-range squares, including the -1 used for none, are skipped without drawing.
		if (bm == null || bm.isRecycled() || sq < 0 || sq > 63) {
			return;
		}
		int xCrd = getXCrd(Position.getX(sq));
		int yCrd = getYCrd(Position.getY(sq));
		drawCellBitmap(canvas, bm, xCrd, yCrd);
	}

	protected final void drawCellBitmap(Canvas canvas, Bitmap bm, int xCrd, int yCrd) {
		if (bm == null || bm.isRecycled()) {
			return;
		}
		dst.set(xCrd, yCrd, xCrd + sqSize, yCrd + sqSize);
		canvas.drawBitmap(bm, null, dst, paint);
	}

	protected final void drawPiece(Canvas canvas, int p, int xCrd, int yCrd, boolean upside) {
		Global g = Global.getgInstance();
		// Piece codes start at 1 and index pieces at p - 1; codes outside the list draw nothing.
		if (g == null || g.pieces == null || p < 1 || p > g.pieces.size()) {
			return;
		}
		Bitmap bm = g.pieces.get(p - 1);
		if (bm == null || bm.isRecycled()) {
			return;
		}
		if (upside) {
			// The rotation pivots on the cell centre, so the turned bitmap lands on the same cell;
			// save/restore keeps the rotation from affecting later draws.
			canvas.save();
			canvas.rotate(180, xCrd + sqSize / 2.0f, yCrd + sqSize / 2.0f);
			drawCellBitmap(canvas, bm, xCrd, yCrd);
			canvas.restore();
		} else {
			drawCellBitmap(canvas, bm, xCrd, yCrd);
		}
	}
}
