/*
 * Turns touches on the board into moves for an OnMoveListener. A GestureDetector feeds single taps
 * to squareTapped, which uses selectedSquare as a two-tap state. It checks each from/to pair
 * against MoveGen.legalMoves before calling onMove or onIllegalMove; promotions go through a popup
 * whose buttons deliver the move later. Horizontal flings become onSwipe. Taps are handled only
 * while a listener is set and inputEnabled is true, which the owner switches as turns change.
 */
package com.elratix.androidchess;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.elratix.androidchess.gamelogic.Move;
import com.elratix.androidchess.gamelogic.MoveGen;
import com.elratix.androidchess.gamelogic.Piece;
import com.elratix.androidchess.gamelogic.Position;
import com.elratix.androidchess.utils.Global;

import java.util.ArrayList;

/**
 * The play board. A tap on a piece of the side to move selects it, a tap on a target reports the
 * legal move to the listener (the board itself does not change its position: the owner plays the
 * move and calls setPosition). A pawn reaching the last rank asks for the piece with
 * popup_promote_dialog. A horizontal fling is reported as a swipe.
 */
public class ChessBoardPlay extends ChessBoard {
	public interface OnMoveListener {
		void onMove(Move m);
		void onIllegalMove();
		void onSwipe(boolean toLeft);
	}

	private OnMoveListener listener = null;
	private boolean inputEnabled = true;
	private PopupWindow promoteWindow = null;
	private final GestureDetector gd;

	public ChessBoardPlay(Context context, AttributeSet attrs) {
		super(context, attrs);
		drawHints = true;
		gd = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				// Returning true from onDown is what lets the detector go on to report the taps
				// and flings of this gesture.
				return true;
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				if (inputEnabled) {
					squareTapped(eventToSquare(e));
				}
				return true;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				// With no listener a fling is not consumed; e1 may be null when the detector did
				// not see the down event.
				if (e1 == null || listener == null) {
					return false;
				}
				float dx = e2.getX() - e1.getX();
				float dy = e2.getY() - e1.getY();
				// Needs more than 50 px of horizontal travel, and more horizontal than vertical
				// travel. A finger moving left (dx < 0) is reported as toLeft = true.
				if (Math.abs(dx) > 50 && Math.abs(dx) > Math.abs(dy)) {
					listener.onSwipe(dx < 0);
					return true;
				}
				return false;
			}
		});
		// Two quick taps (piece, then target) are two taps: a double tap would swallow the second.
		gd.setOnDoubleTapListener(null);
	}

	@Override
	public void setPosition(Position pos) {
		// A different position ends any selection made on the previous one.
		if (this.pos == null || !this.pos.equals(pos)) {
			selectedSquare = -1;
		}
		super.setPosition(pos);
	}

	public void setFlipped(boolean flipped) {
		this.flipped = flipped;
		invalidate();
	}

	public boolean isFlipped() {
		return flipped;
	}

	public void updatePieceDirection() {
		readPieceDirection();
		invalidate();
	}

	public void setInputEnabled(boolean enabled) {
		inputEnabled = enabled;
		// Disabling input also drops the selection so no frame lingers, for example while the
		// computer thinks; enabling changes nothing on screen.
		if (!enabled) {
			selectedSquare = -1;
			invalidate();
		}
	}

	public void setOnMoveListener(OnMoveListener listener) {
		this.listener = listener;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (listener == null) {
			// Without a listener, touches go to the default View handling, so a board used only
			// for display does not consume them.
			return super.onTouchEvent(event);
		}
		// The result of the detector is ignored and true is returned, so the view keeps receiving
		// the rest of every gesture.
		gd.onTouchEvent(event);
		return true;
	}

	private boolean isOwnPiece(int p) {
		// Own means the colour of the side to move, so in a computer game the owner must also
		// disable input on the computer's turn.
		return p != Piece.EMPTY && Piece.isWhite(p) == pos.whiteMove;
	}

	/**
	 * First tap selects a piece of the side to move; a tap on another own piece moves the
	 * selection; a tap on the selected square clears it; any other square is a move attempt.
	 */
	void squareTapped(int sq) {
		if (listener == null || pos == null) {
			return;
		}
		// A tap outside the board (-1) cancels the selection.
		if (sq < 0) {
			selectedSquare = -1;
			invalidate();
			return;
		}
		if (selectedSquare < 0) {
			// With nothing selected, a first tap on an empty square or an enemy piece is ignored.
			if (isOwnPiece(pos.getPiece(sq))) {
				selectedSquare = sq;
				invalidate();
			}
			return;
		}
		if (sq == selectedSquare) {
			selectedSquare = -1;
			invalidate();
			return;
		}
		if (isOwnPiece(pos.getPiece(sq))) {
			selectedSquare = sq;
			invalidate();
			return;
		}
		// The selection is cleared before the move is checked, so after an illegal attempt the
		// user starts again from the first tap.
		int from = selectedSquare;
		selectedSquare = -1;
		invalidate();
		ArrayList<Move> candidates = new ArrayList<Move>();
		for (Move m : MoveGen.legalMoves(pos)) {
			if (m.from == from && m.to == sq) {
				candidates.add(m);
			}
		}
		// Several candidates for one from/to pair arise only from the promotion choices. A single
		// candidate with promoteTo EMPTY is an ordinary move; any promoting candidate goes to the
		// dialog.
		if (candidates.size() == 0) {
			listener.onIllegalMove();
		} else if (candidates.size() == 1 && candidates.get(0).promoteTo == Piece.EMPTY) {
			listener.onMove(candidates.get(0));
		} else {
			askPromotion(from, sq);
		}
	}

	private void askPromotion(final int from, final int to) {
		final boolean white = pos.whiteMove;
		View root;
		if (Global.getgInstance() != null && Global.getgInstance().screenType == Global.DeviceScreenType.EDevicePad) {
			root = View.inflate(getContext(), R.layout.pad_popup_promote_dialog, null);
		} else {
			root = View.inflate(getContext(), R.layout.popup_promote_dialog, null);
		}
		// The four buttons map by index to queen, rook, bishop and knight; black codes are derived
		// with Piece.makeBlack from the white ones.
		int[] ids = { R.id.promote_item_hou, R.id.promote_item_che, R.id.promote_item_xiang, R.id.promote_item_ma };
		int[] whitePieces = { Piece.WQUEEN, Piece.WROOK, Piece.WBISHOP, Piece.WKNIGHT };
		for (int i = 0; i < ids.length; i++) {
			final int piece = white ? whitePieces[i] : Piece.makeBlack(whitePieces[i]);
			ImageView item = (ImageView) root.findViewById(ids[i]);
			Global g = Global.getgInstance();
			// Uses the same piece - 1 indexing as ChessBoard.drawPiece; when the bitmap list is
			// missing, the layout's own image stays.
			if (g != null && g.pieces != null && piece - 1 < g.pieces.size()) {
				item.setImageBitmap(g.pieces.get(piece - 1));
			}
			item.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The move built here carries from, to and the chosen piece; whether it is
					// legal is left to the listener, which in DroidFish passes it to the game.
					if (promoteWindow != null) {
						promoteWindow.dismiss();
						promoteWindow = null;
					}
					if (listener != null) {
						listener.onMove(new Move(from, to, piece));
					}
				}
			});
		}
		// Focusable (the last argument), so the popup takes key events such as back while it is
		// open.
		promoteWindow = new PopupWindow(root, ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, true);
		// A background lets an outside touch or back dismiss it, which cancels the move.
		promoteWindow.setBackgroundDrawable(new ColorDrawable(0));
		promoteWindow.setOutsideTouchable(true);
		promoteWindow.showAtLocation(this, Gravity.CENTER, 0, 0);
	}
}
