/*
 * Drives the app's board views through Robolectric: the position editor with its three-step
 * wizard, the play board that turns taps into moves, and the game replay screen. The static
 * helpers turn square names into pixel taps by assuming square cells centred across the board's
 * width. Because of that, every test first calls layOut so the board has a size. Each test builds
 * activities, sends synthetic touches or clicks, and then reads back the board's pos,
 * selectedSquare and last-move fields. The main looper is idled after actions that post work, so
 * popups and broadcasts have run before the assertions.
 */
package com.elratix.androidchess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.elratix.androidchess.activities.ChessBoardEdit;
import com.elratix.androidchess.activities.EditBoard;
import com.elratix.androidchess.activities.EditBoard1;
import com.elratix.androidchess.activities.EditBoard2;
import com.elratix.androidchess.gamelogic.Move;
import com.elratix.androidchess.gamelogic.Piece;
import com.elratix.androidchess.gamelogic.Position;
import com.elratix.androidchess.gamelogic.TextIO;
import com.elratix.androidchess.utils.Global;
import com.elratix.androidchess.utils.PopupMenuUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class BoardsTest {
	/**
	 * Four half-moves, so the replay list checked below has five rows, with row 0 being the start
	 * position.
	 */
	static final String GAME = "[Event \"t\"]\n\n1. e4 e5 2. Nf3 Nc6 *\n";

	@Before
	public void setUp() {
		TestApp.prepare();
	}

	static void idle() {
		// Runs every task already queued on the main looper, so posted UI work has finished before
		// the next step.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Gives the board a size when the test window did not lay it out. */
	static void layOut(View v) {
		idle();
		// Runs only when the window gave no size: an exact width of 320 gives 40 px per column,
		// and the height may grow to 1000.
		if (v.getWidth() == 0) {
			v.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST));
			v.layout(0, 0, v.getMeasuredWidth(), v.getMeasuredHeight());
		}
	}

	static void tapAt(View v, float x, float y) {
		long t = SystemClock.uptimeMillis();
		// A down and an up at the same point, 20 ms apart and sharing the down time t, which the
		// view sees as a tap rather than a drag.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, x, y, 0));
	}

	/** Taps screen cell (col, row) of a board; rows 8 and 9 are the editor's palette. */
	static void tapCell(ChessBoard b, int col, int row) {
		// Example: width 320, height 400 and two palette rows give rows 10 and sq = min(40, 40) =
		// 40, with x0 = 0. Cell (4, 7) is then tapped at (180, 300).
		int rows = 8 + b.extraRows();
		int sq = Math.min(b.getWidth() / 8, b.getHeight() / rows);
		int x0 = (b.getWidth() - sq * 8) / 2;
		tapAt(b, x0 + sq * col + sq / 2, sq * row + sq / 2);
	}

	/** Taps a square given as "e2" on an unflipped board. */
	static void tapSquare(ChessBoard b, String s) {
		// Row 0 is rank 8 at the top, so "e2" becomes column 4 and row 7 - 1 = 6.
		tapCell(b, s.charAt(0) - 'a', 7 - (s.charAt(1) - '1'));
	}

	static void tapPalette(ChessBoard b, int piece) {
		// The eraser sits at column 7 of row 8. White pieces sit on row 8 and black pieces on row
		// 9, each at a column equal to its offset from WKING or BKING.
		if (piece == Piece.EMPTY)
			tapCell(b, 7, 8);
		else if (Piece.isWhite(piece))
			tapCell(b, piece - Piece.WKING, 8);
		else
			tapCell(b, piece - Piece.BKING, 9);
	}

	static void tapHeaderRight(BaseActivity a) {
		long t = SystemClock.uptimeMillis();
		// Sends a down/up touch pair at the button's corner instead of performClick, so the header
		// button's touch handling is exercised.
		a.rightBtn.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
		a.rightBtn.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 1, 1, 0));
	}

	static PopupWindow latestPopup() {
		// The popup window the shadowed application recorded last, whether a menu, a promotion
		// chooser or a dialog.
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}

	EditBoard startEditor(String fen) {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), EditBoard.class);
		// EditType 0 together with EditTempFen sets the position the editor starts from; the same
		// extras come out again on the next wizard step.
		i.putExtra("EditType", 0);
		i.putExtra("EditTempFen", fen);
		EditBoard eb = Robolectric.buildActivity(EditBoard.class, i).setup().get();
		// The popup menu is initialised on this activity before menuNextStep opens it.
		PopupMenuUtil.getInstance().initView(eb);
		// Without a laid-out board, tapCell would divide a zero width and every tap would land on
		// the wrong cell.
		layOut(eb.getChessBoard());
		return eb;
	}

	/** Opens the editor's menu and picks the next-step item (the sixth). */
	static void menuNextStep(EditBoard eb) {
		eb.findViewById(R.id.menuBtn).performClick();
		PopupWindow menu = latestPopup();
		assertNotNull(menu);
		// Clicking the item inside the popup's content view goes through the same listener a user
		// tap would.
		menu.getContentView().findViewById(R.id.menuButton6).performClick();
		idle();
	}

	@Test
	public void editorSetsUpPositionAndBroadcastsFen() throws Exception {
		// the screen that opened the editor stays below it
		Intent below = new Intent(RuntimeEnvironment.getApplication(), GameReplayActivity.class);
		below.putExtra("currentpgn", GAME);
		// The activity that opened the editor; at the end it must not be finishing while the whole
		// wizard chain is.
		GameReplayActivity starter = Robolectric.buildActivity(GameReplayActivity.class, below).setup().get();

		// Collects the newgameresult extra of each broadcast; exactly one broadcast is expected
		// once the wizard ends.
		final ArrayList<String> results = new ArrayList<String>();
		BroadcastReceiver receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				results.add(intent.getStringExtra("newgameresult"));
			}
		};
		// Registered on the action the last wizard step broadcasts, before the editor starts, so
		// no broadcast is missed.
		RuntimeEnvironment.getApplication().registerReceiver(receiver,
				new IntentFilter("com.hangxunspace.freechess.editboard"));

		// Only the two kings, so the steps below build the position one piece at a time.
		EditBoard eb = startEditor("4k3/8/8/8/8/8/8/4K3 w - - 0 1");
		// The editor exposes itself through the static getInstance while it is open.
		assertTrue(eb == EditBoard.getInstance());
		ChessBoardEdit b = eb.getChessBoard();
		assertEquals(Piece.WKING, b.pos.getPiece(sq("e1")));

		// Picking from the palette and then tapping a square places the picked piece there.
		tapPalette(b, Piece.WROOK);
		tapSquare(b, "h1");
		assertEquals(Piece.WROOK, b.pos.getPiece(sq("h1")));
		tapPalette(b, Piece.WPAWN);
		tapSquare(b, "a1");                       // a pawn cannot stand on the first rank
		assertEquals(Piece.EMPTY, b.pos.getPiece(sq("a1")));
		tapSquare(b, "a2");
		assertEquals(Piece.WPAWN, b.pos.getPiece(sq("a2")));
		tapPalette(b, Piece.WPAWN);               // the pawn stays picked until tapped again
		tapSquare(b, "a2");                       // move it: select, then target
		tapSquare(b, "e5");
		assertEquals(Piece.EMPTY, b.pos.getPiece(sq("a2")));
		assertEquals(Piece.WPAWN, b.pos.getPiece(sq("e5")));
		tapPalette(b, Piece.BPAWN);
		// A black pawn on d5 next to the white pawn on e5, which makes d6 a possible en passant
		// square in the last step.
		tapSquare(b, "d5");
		tapPalette(b, Piece.BKNIGHT);
		tapSquare(b, "b8");
		assertEquals(Piece.BKNIGHT, b.pos.getPiece(sq("b8")));
		tapPalette(b, Piece.EMPTY);               // eraser
		tapSquare(b, "b8");
		assertEquals(Piece.EMPTY, b.pos.getPiece(sq("b8")));
		// An empty status line means the editor accepts the position as it stands.
		assertEquals("", ((TextView) eb.findViewById(R.id.eb_status)).getText().toString());

		menuNextStep(eb);
		Intent next = shadowOf(eb).getNextStartedActivity();
		assertEquals(EditBoard1.class.getName(), next.getComponent().getClassName());
		assertEquals(0, next.getIntExtra("EditType", -1));
		// The position after the edits: pawns on d5 and e5, a rook on h1, and everything else
		// still defaulting to white to move with no castling or en passant.
		assertEquals("4k3/8/8/3pP3/8/8/8/4K2R w - - 0 1", next.getStringExtra("EditTempFen"));

		EditBoard1 eb1 = Robolectric.buildActivity(EditBoard1.class, next).setup().get();
		CheckBox wOO = (CheckBox) eb1.findViewById(R.id.whiteCastlingOOCheckBox);
		CheckBox wOOO = (CheckBox) eb1.findViewById(R.id.whiteCastlingOOOCheckBox);
		// King e1 with rook h1 enables and checks white short castling; a1 is empty, so long
		// castling stays disabled and unchecked.
		assertTrue(wOO.isEnabled() && wOO.isChecked());
		assertFalse(wOOO.isEnabled() || wOOO.isChecked());
		eb1.findViewById(R.id.sideToMoveWhiteBtn).performClick();
		tapHeaderRight(eb1);
		Intent next2 = shadowOf(eb1).getNextStartedActivity();
		assertEquals(EditBoard2.class.getName(), next2.getComponent().getClassName());
		// The side chosen on this screen is carried to EditBoard2 as a boolean, where true means
		// white.
		assertTrue(next2.getBooleanExtra("SideToMove", false));

		EditBoard2 eb2 = Robolectric.buildActivity(EditBoard2.class, next2).setup().get();
		// Picks d as the en passant file, which shows up as d6 in the broadcast FEN.
		eb2.findViewById(R.id.radioD).performClick();
		tapHeaderRight(eb2);
		idle();

		assertEquals(1, results.size());
		// The final FEN combines all three screens: the board, castling K, and en passant d6.
		assertEquals("4k3/8/8/3pP3/8/8/8/4K2R w K d6 0 1", results.get(0));
		assertTrue(eb2.isFinishing() && eb1.isFinishing() && eb.isFinishing());
		assertFalse(starter.isFinishing());
		RuntimeEnvironment.getApplication().unregisterReceiver(receiver);
	}

	static int sq(String s) {
		// The file and rank become indexes 0 to 7, so "e1" is getSquare(4, 0).
		return Position.getSquare(s.charAt(0) - 'a', s.charAt(1) - '1');
	}

	@Test
	public void editorRefusesBoardWithoutKing() {
		EditBoard eb = startEditor("4k3/8/8/8/8/8/8/4K3 w - - 0 1");
		ChessBoardEdit b = eb.getChessBoard();
		// The whole row of reds below hold only after the king is gone.
		tapSquare(b, "e1");                       // select the king, then the eraser removes it
		tapPalette(b, Piece.EMPTY);
		assertEquals(Piece.EMPTY, b.pos.getPiece(sq("e1")));
		// A non-empty status line means the editor already flags the board as invalid.
		assertTrue(((TextView) eb.findViewById(R.id.eb_status)).getText().length() > 0);

		menuNextStep(eb);
		// A board without a white king blocks the wizard, so no next activity is started.
		assertNull(shadowOf(eb).getNextStartedActivity());
		// The warning is shown in inforTextView inside the activity's content view rather than as
		// a system toast.
		TextView toast = (TextView) eb.mContentView.findViewById(R.id.inforTextView);
		assertNotNull(toast);
		assertEquals(eb.getString(R.string.SETUP_BOARD_LAYOUT_INVALID_BOARD_WARNING), toast.getText().toString());
	}

	@Test
	public void playBoardTurnsTapsIntoLegalMoves() throws Exception {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), ReferenceAnswerActivity.class);
		i.putExtra("answerpgn", GAME);
		// The answer screen reads the game from the answerpgn extra; its board starts at the
		// initial position.
		ReferenceAnswerActivity ra = Robolectric.buildActivity(ReferenceAnswerActivity.class, i).setup().get();
		ChessBoardPlay b = (ChessBoardPlay) ra.findViewById(R.id.chessboard);
		layOut(b);
		assertEquals(Piece.WPAWN, b.pos.getPiece(sq("e2")));

		// without a listener (the answer screen) taps do nothing
		tapSquare(b, "e2");
		// -1 means no square is selected.
		assertEquals(-1, b.selectedSquare);

		final ArrayList<Move> moves = new ArrayList<Move>();
		final int[] illegal = new int[1];
		final ArrayList<Boolean> swipes = new ArrayList<Boolean>();
		// Once a listener is set, taps select squares and report moves, illegal attempts and
		// swipes through it.
		b.setOnMoveListener(new ChessBoardPlay.OnMoveListener() {
			public void onMove(Move m) { moves.add(m); }
			public void onIllegalMove() { illegal[0]++; }
			public void onSwipe(boolean toLeft) { swipes.add(toLeft); }
		});
		tapSquare(b, "e7");                       // not the side to move: ignored
		assertEquals(-1, b.selectedSquare);
		tapSquare(b, "e2");
		assertEquals(sq("e2"), b.selectedSquare);
		tapSquare(b, "e4");
		assertEquals(1, moves.size());
		// A move with Piece.EMPTY as its promotion piece is an ordinary move.
		assertEquals(new Move(sq("e2"), sq("e4"), Piece.EMPTY), moves.get(0));
		tapSquare(b, "e2");
		// e2 to e5 is not legal, so onIllegalMove fires and no move is added.
		tapSquare(b, "e5");
		assertEquals(1, illegal[0]);
		assertEquals(1, moves.size());

		// With input disabled, taps select nothing even on the side to move.
		b.setInputEnabled(false);
		tapSquare(b, "g1");
		assertEquals(-1, b.selectedSquare);
		b.setInputEnabled(true);

		// flipped: e2 is drawn where e7 is on an unflipped board
		b.setFlipped(true);
		assertTrue(b.isFlipped());
		// Unflipped cell d7 is column 3, row 1; on a flipped board that same cell is file e, rank
		// 2.
		tapSquare(b, "d7");
		tapSquare(b, "d5");
		assertEquals(new Move(sq("e2"), sq("e4"), Piece.EMPTY), moves.get(1));
		b.setFlipped(false);

		// A white pawn on a7 can promote, so the a7-a8 taps must wait for the piece choice.
		b.setPosition(TextIO.readFEN("8/P6k/8/8/8/8/8/K7 w - - 0 1"));
		tapSquare(b, "a7");
		tapSquare(b, "a8");
		// No move is reported until a piece is picked from the promotion popup.
		assertEquals(2, moves.size());
		PopupWindow promote = latestPopup();
		assertTrue(promote.isShowing());
		promote.getContentView().findViewById(R.id.promote_item_ma).performClick();
		// The promote_item_ma item gives a knight promotion, and picking it closes the popup.
		assertEquals(new Move(sq("a7"), sq("a8"), Piece.WKNIGHT), moves.get(2));
		assertFalse(promote.isShowing());

		long t = SystemClock.uptimeMillis();
		// A drag of 200 px to the left with only 4 px of vertical drift counts as one swipe with
		// toLeft true, not as a tap.
		b.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 250, 100, 0));
		b.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 150, 102, 0));
		b.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 50, 104, 0));
		assertEquals(1, swipes.size());
		assertTrue(swipes.get(0));
	}

	@Test
	public void gameReplayStepsThroughTheGame() throws Exception {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), GameReplayActivity.class);
		i.putExtra("currentpgn", GAME);
		GameReplayActivity gr = Robolectric.buildActivity(GameReplayActivity.class, i).setup().get();
		// The replay board is read directly, along with its lastFrom and lastTo highlight fields.
		ChessBoardEdit b = gr.chessboard;
		assertEquals(Piece.WPAWN, b.pos.getPiece(sq("e2")));
		ListView list = (ListView) gr.findViewById(R.id.replayList);
		assertEquals(5, list.getAdapter().getCount());

		gr.findViewById(R.id.nextBtn).performClick();
		// Two steps forward reach the position after 1...e5, with e7 to e5 as the last move.
		gr.findViewById(R.id.nextBtn).performClick();
		assertEquals(Piece.WPAWN, b.pos.getPiece(sq("e4")));
		assertEquals(Piece.BPAWN, b.pos.getPiece(sq("e5")));
		assertEquals(sq("e7"), b.lastFrom);
		assertEquals(sq("e5"), b.lastTo);

		// One step back returns to the position after 1.e4, so the last move is e2 to e4 again.
		gr.findViewById(R.id.prevBtn).performClick();
		assertEquals(Piece.BPAWN, b.pos.getPiece(sq("e7")));
		assertEquals(sq("e2"), b.lastFrom);

		// Clicking row 4 jumps straight to the position after 2...Nc6.
		list.performItemClick(list.getAdapter().getView(4, null, list), 4, 4);
		assertEquals(Piece.BKNIGHT, b.pos.getPiece(sq("c6")));
		assertEquals(sq("b8"), b.lastFrom);
		assertEquals(sq("c6"), b.lastTo);

		// Row 0 is the start position, where no last move is highlighted and lastFrom is -1.
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		assertEquals(TextIO.readFEN(Global.startPosFEN), b.pos);
		assertEquals(-1, b.lastFrom);
	}
}
