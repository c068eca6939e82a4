/*
 * Lets the user set up a chess position by tapping. A tap on the board goes through
 * ChessBoardEdit.mousePressed, which returns an edit move; doMove applies that move to a copy of
 * the position and swaps the copy back in. Every change re-runs checkValid, which writes any FEN
 * parse error to the status line. The popup menu can restore the starting FEN, load the standard
 * start, clear the board, cancel, or go to the next step, and the next step only works on a valid
 * board. Later screens reach the live instance through getInstance, set the side to move and the
 * en passant file there, and call getFinalFen.
 */
package com.elratix.androidchess.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.GestureDetector.SimpleOnGestureListener;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.widget.Button;
import android.widget.TextView;

import com.elratix.androidchess.BaseActivity;
import com.elratix.androidchess.R;
import com.elratix.androidchess.gamelogic.ChessParseError;
import com.elratix.androidchess.gamelogic.Move;
import com.elratix.androidchess.gamelogic.Piece;
import com.elratix.androidchess.gamelogic.Position;
import com.elratix.androidchess.gamelogic.TextIO;
import com.elratix.androidchess.utils.ChessToast;
import com.elratix.androidchess.utils.ChessUtils;
import com.elratix.androidchess.utils.CommonDlg;
import com.elratix.androidchess.utils.ConfirmDlgDelegate;
import com.elratix.androidchess.utils.Global;
import com.elratix.androidchess.utils.Global.DeviceScreenType;
import com.elratix.androidchess.utils.PopupMenuUtil;
import com.elratix.androidchess.utils.PreferenceUtil;

import java.util.ArrayList;

/**
 * Board editor screen, started with the extras "EditType" 0 and "EditTempFen" (the FEN to start
 * from). It works like BookReadFenEditActivity's edit view: the next step goes to EditBoard1 and
 * EditBoard2, which reads the final FEN from here, broadcasts it and closes the three screens.
 */
public class EditBoard extends BaseActivity {
	/**
	 * Set at the end of postInit, after initUI, so a non-null instance always has its board;
	 * cleared in onDestroy.
	 */
	static EditBoard gInstance = null;

	public static EditBoard getInstance() {
		return gInstance;
	}

	View modifyView = null;
	private ChessBoardEdit subChessBoard;
	private TextView status;
	View helpBackBtn;
	/**
	 * Falls back to the standard start position when the "EditTempFen" extra is missing or empty.
	 */
	String receivedFen = Global.startPosFEN;
	/**
	 * Castling mask chosen on a later screen; it stays 0 until setCastlingMask is called.
	 */
	int castlingMask = 0;
	CommonDlg confirmDlg;
	/**
	 * Built once in initUI; the menu button shows this same list every time.
	 */
	ArrayList<PopupMenuUtil.MenuItem> items;

	OnClickListener menuClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			PopupMenuUtil.getInstance().showMenu(v, PopupMenuUtil.MenuOrientation.EMenuShowUp, items);
		}
	};

	OnClickListener menuCancelModify = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// A new dialog is made each time; goback reads confirmDlg so that it does not open a
			// second one while this one is shown.
			confirmDlg = new CommonDlg(new ConfirmDlgDelegate() {
				@Override
				public void didFinishConfirm() {
					finish();
				}
			});
			confirmDlg.setContent(getString(R.string.cancel_setup_board));
			confirmDlg.setBtn1Title(getString(R.string.OK));
			confirmDlg.show(mContentView);
		}
	};

	OnClickListener modifyNextStep = new OnClickListener() {
		@Override
		public void onClick(View v) {
			nextStep();
		}
	};

	/**
	 * Restores the FEN the editor was started with. A parse error leaves the board as it is.
	 */
	OnClickListener menuBackToRestart = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if (!Global.needReturn(v)) {
				try {
					Position pos = TextIO.readFEN(receivedFen);
					subChessBoard.setPosition(pos);
					setSelection(-1);
					checkValid();
				} catch (ChessParseError e) {
				}
			}
		}
	};

	OnClickListener menuDefaultBoard = new OnClickListener() {
		@Override
		public void onClick(View v) {
			try {
				Position pos = TextIO.readFEN(Global.startPosFEN);
				subChessBoard.setPosition(pos);
				setSelection(-1);
				checkValid();
			} catch (ChessParseError e) {
			}
		}
	};

	OnClickListener menuClearBoard = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// Same three steps as the other reset items: new position, no selection, and a fresh
			// status line.
			Position pos = new Position();
			subChessBoard.setPosition(pos);
			setSelection(-1);
			checkValid();
		}
	};

	OnClickListener menuHelp = new OnClickListener() {
		@Override
		public void onClick(View v) {
			helpBackBtn.setVisibility(View.VISIBLE);
		}
	};

	public ChessBoardEdit getChessBoard() {
		return this.subChessBoard;
	}

	/**
	 * Stored here and applied to the position only in getFinalFen.
	 */
	public void setCastlingMask(int msk) {
		castlingMask = msk;
	}

	@Override
	protected View initContentView(Bundle savedInstanceState) {
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			String fen = bundle.getString("EditTempFen");
			if (fen != null && fen.length() > 0) {
				receivedFen = fen;
			}
		}
		if (Global.getgInstance().screenType == DeviceScreenType.EDevicePad) {
			modifyView = View.inflate(this, R.layout.pad_editboard, null);
		} else {
			modifyView = View.inflate(this, R.layout.editboard, null);
		}
		return modifyView;
	}

	@Override
	protected void postInit(Bundle savedInstanceState) {
		super.postInit(savedInstanceState);
		setHeaderTitle(getString(R.string.edit_board));
		hideRightBtn();
		setLeftBtnListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!Global.needReturn(v)) {
					goback();
				}
			}
		});
		initUI();
		gInstance = this;
	}

	@Override
	protected void onDestroy() {
		// Only clears the static reference if it still points here, because a newer EditBoard may
		// already have replaced it in postInit.
		if (gInstance == this) {
			gInstance = null;
		}
		super.onDestroy();
	}

	/**
	 * Back asks before leaving, like the cancel menu item.
	 */
	@Override
	protected void goback() {
		// Back first dismisses the help overlay. Only when the overlay is hidden does it ask to
		// cancel, and not while the confirm dialog is already up.
		if (helpBackBtn != null && helpBackBtn.getVisibility() == View.VISIBLE) {
			helpBackBtn.setVisibility(View.INVISIBLE);
		} else if (confirmDlg == null || !confirmDlg.isShownInParent()) {
			// The listener ignores its View argument, so null is passed.
			menuCancelModify.onClick(null);
		}
	}

	void initUI() {
		subChessBoard = (ChessBoardEdit) modifyView.findViewById(R.id.eb_chessboard);
		status = (TextView) modifyView.findViewById(R.id.eb_status);
		status.setFocusable(false);
		subChessBoard.setFocusable(true);
		subChessBoard.requestFocus();
		subChessBoard.setClickable(true);
		// Taps become board edits: onSingleTapUp maps the touch point to a square and hands it to
		// mousePressed, and any move returned is applied by doMove.
		final GestureDetector gd = new GestureDetector(this, new SimpleOnGestureListener() {
			public boolean onDown(MotionEvent e) {
				return false;
			}

			public boolean onSingleTapUp(MotionEvent e) {
				// Drops a pending long press so a tap held slightly too long does not also trigger
				// the board's long-press handling.
				subChessBoard.cancelLongPress();
				handleClick(e);
				return true;
			}

			private final void handleClick(MotionEvent e) {
				int sq = subChessBoard.eventToSquare(e);
				Move m = subChessBoard.mousePressed(sq);
				if (m != null)
					doMove(m);
			}
		});
		// A quick second tap (piece, then target) must not be taken for a double tap and lost.
		gd.setOnDoubleTapListener(null);
		subChessBoard.setOnTouchListener(new OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				// The detector's result is the listener's result; when it is false, the board
				// view's own touch handling runs as well.
				return gd.onTouchEvent(event);
			}
		});

		Button menuBtn = (Button) modifyView.findViewById(R.id.menuBtn);
		menuBtn.setText(R.string.TOOLBAR_MENU_TITLE);
		menuBtn.setTypeface(ChessUtils.getInstance().getChessFont());
		menuBtn.setOnClickListener(menuClickListener);
		if (Global.getgInstance().screenType == DeviceScreenType.EDevicePad) {
			menuBtn.setTextSize(Global.dip2px(30.0f));
		}

		helpBackBtn = modifyView.findViewById(R.id.editboard_back_btn);
		helpBackBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!Global.needReturn(v)) {
					helpBackBtn.setVisibility(View.INVISIBLE);
				}
			}
		});

		// The help overlay is shown only the first time
		boolean needHelpTip = PreferenceUtil.getBoolean(this, "KEditBoardHelpEnableKey", false);
		if (needHelpTip) {
			helpBackBtn.setVisibility(View.INVISIBLE);
		} else {
			helpBackBtn.setVisibility(View.VISIBLE);
			PreferenceUtil.saveBool(this, "KEditBoardHelpEnableKey", true);
		}

		// An unreadable FEN leaves the board with whatever position it already had, and no error
		// is shown.
		try {
			Position pos = TextIO.readFEN(receivedFen);
			subChessBoard.setPosition(pos);
		} catch (ChessParseError e) {
		}

		// The popup lists the items in the order they are added here.
		items = new ArrayList<PopupMenuUtil.MenuItem>();
		addMenuItem(R.string.COMMON_HELP, menuHelp);
		addMenuItem(R.string.SETUP_BOARD_MENU_BACK_TO_INITIAL, menuBackToRestart);
		addMenuItem(R.string.SETUP_BOARD_MENU_RESET_BOARD, menuDefaultBoard);
		addMenuItem(R.string.SETUP_BOARD_MENU_CLEAR_BOARD, menuClearBoard);
		addMenuItem(R.string.CHESS_MANUAL_BOOK_MODIFY_MENU_CANCEL, menuCancelModify);
		addMenuItem(R.string.CHESS_MANUAL_BOOK_MODIFY_MENU_NEXT_STEP, modifyNextStep);
	}

	private void addMenuItem(int titleId, OnClickListener listener) {
		// MenuItem is an inner class of PopupMenuUtil, so it is created through the PopupMenuUtil
		// instance.
		PopupMenuUtil.MenuItem item = PopupMenuUtil.getInstance().new MenuItem();
		item.title = getString(titleId);
		item.listener = listener;
		items.add(item);
	}

	private final void setSelection(int sq) {
		// Calls made before initUI has found the board do nothing.
		if (subChessBoard != null)
			subChessBoard.setEditSelection(sq);
	}

	/**
	 * Validity means the position's FEN can be read back; a parse error is shown in the status
	 * line and a valid board clears it.
	 */
	private final boolean checkValid() {
		boolean validPos = true;
		try {
			// Round trip: the position is written as FEN and read back, so every check that
			// readFEN makes on a loaded position also applies to the edited one.
			String fen = TextIO.toFEN(subChessBoard.pos);
			TextIO.readFEN(fen);
		} catch (ChessParseError e) {
			status.setText(getParseErrString(e));
			validPos = false;
		}
		if (validPos) {
			status.setText("");
		}
		return validPos;
	}

	private final String getParseErrString(ChessParseError e) {
		if (e.resourceId == -1) {
			return e.getMessage();
		}
		return getString(e.resourceId);
	}

	/**
	 * Applies an edit move (see ChessBoardEdit.mousePressed) to a copy of the position, then swaps
	 * the copy in and re-checks validity. A piece placed from the palette stays picked. A move
	 * without target from an empty square or the palette only selects m.to.
	 */
	private void doMove(Move m) {
		// Examples: board square 12 to 28 moves the piece, empties 12 and clears the selection. A
		// board piece with a negative target is removed, since only its source is emptied. Palette
		// code -5 places piece 3 on the target and keeps -5 selected, so the next tap places
		// another.
		if ((m.to >= 0) || ((m.from >= 0) && (subChessBoard.pos.getPiece(m.from) != Piece.EMPTY))) {
			Position pos = new Position(subChessBoard.pos);
			// A negative from is a piece picked from the palette: -(from + 2).
			int piece = m.from >= 0 ? pos.getPiece(m.from) : -(m.from + 2);
			if (m.to >= 0) {
				pos.setPiece(m.to, piece);
			}
			if (m.from >= 0)
				pos.setPiece(m.from, Piece.EMPTY);
			subChessBoard.setPosition(pos);
			// Board moves clear the selection; palette placements keep the negative palette code
			// selected.
			setSelection(m.from >= 0 ? -1 : m.from);
			checkValid();
		} else {
			setSelection(m.to);
		}
	}

	/**
	 * An invalid board only shows a warning.
	 */
	private final void nextStep() {
		if (checkValid()) {
			// The castling mask is not in this FEN yet; it is applied only by getFinalFen.
			String fen = TextIO.toFEN(subChessBoard.pos);
			Intent myIntent = new Intent(this, EditBoard1.class);
			Bundle bundle = new Bundle();
			bundle.putInt("EditType", 0);
			bundle.putString("EditTempFen", fen);
			myIntent.putExtras(bundle);
			startActivity(myIntent);
		} else {
			ChessToast.getInstance().show(mContentView, getString(R.string.SETUP_BOARD_LAYOUT_INVALID_BOARD_WARNING));
		}
	}

	public void setWhiteMove(boolean white) {
		// Changes the board's position in place; the en passant square is not recomputed here, but
		// setPosFields does that in getFinalFen.
		subChessBoard.pos.setWhiteMove(white);
	}

	/**
	 * Files 0 to 7 set an en passant square for the side to move; any other value clears it.
	 */
	public final void setEPFile(int epFile) {
		int epSquare = -1;
		if ((epFile >= 0) && (epFile < 8)) {
			// The square depends on the side to move: with white to move, file 4 gives
			// Position.getSquare(4, 5); with black to move it gives getSquare(4, 2).
			epSquare = Position.getSquare(epFile, subChessBoard.pos.whiteMove ? 5 : 2);
		}
		subChessBoard.pos.setEpSquare(epSquare);
	}

	/**
	 * The stored castling mask reaches the position only here. Returns "" when the edited board
	 * does not parse.
	 */
	public String getFinalFen() {
		// The board's position is replaced by the copy that carries the mask, so the shown board
		// keeps the mask afterwards as well.
		Position pos = new Position(subChessBoard.pos);
		pos.setCastleMask(castlingMask);
		subChessBoard.setPosition(pos);
		String fen = "";
		if (checkValid()) {
			// Runs only on a valid board, so fixupEPSquare and removeBogusCastleFlags never see a
			// position that does not parse.
			setPosFields();
			fen = TextIO.toFEN(subChessBoard.pos);
		}
		return fen;
	}

	private final void setPosFields() {
		// Re-derives the en passant square from its file so that its rank matches the current side
		// to move, for example after setWhiteMove changed sides.
		setEPFile(getEPFile());
		TextIO.fixupEPSquare(subChessBoard.pos);
		TextIO.removeBogusCastleFlags(subChessBoard.pos);
	}

	private final int getEPFile() {
		int epSquare = subChessBoard.pos.getEpSquare();
		// 8 stands for no square; setEPFile maps any value outside 0..7 to -1, so a missing square
		// round-trips to none.
		return epSquare < 0 ? 8 : Position.getX(epSquare);
	}
}
