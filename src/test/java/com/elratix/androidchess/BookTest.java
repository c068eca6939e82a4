/*
 * Tests the PDF book reader and the deduce board shown over it. setUp copies the book from
 * ChessServerStub's root into the user download book folder. The reader is then opened on that
 * path with the EFreeDeduceFen feature. Pages appear only after background work, so waitFor polls,
 * advancing the main looper clock and sleeping to let real threads run, until the page label and
 * image show the wanted page. The deduce-board tests reuse BoardsTest's tap helpers and drive
 * popup menus, the back key and the EditBoard1/EditBoard2 wizard, whose result lands back on the
 * board.
 */
package com.elratix.androidchess;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.Matrix;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;
import android.widget.TextView;

import com.elratix.androidchess.activities.ChessBoardEdit;
import com.elratix.androidchess.activities.EditBoard1;
import com.elratix.androidchess.activities.EditBoard2;
import com.elratix.androidchess.gamelogic.Piece;
import com.elratix.androidchess.gamelogic.TextIO;
import com.elratix.androidchess.stubs.ChessServerStub;
import com.elratix.androidchess.utils.FileUtils;
import com.elratix.androidchess.utils.Global;
import com.elratix.androidchess.utils.PopupMenuUtil;
import com.elratix.androidchess.utils.PreferenceUtil;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The book reader (PdfRenderer through the ShadowPdfRenderer stand-in) and the deduce board over it. */
@RunWith(RobolectricTestRunner.class)
public class BookTest {
	/**
	 * Absolute path sent as the bookpath extra; one test points it at an unreadable file before
	 * calling open again.
	 */
	String bookPath;

	@Before
	public void setUp() throws Exception {
		TestApp.prepare();
		// Makes sure the book util folder exists before any reader is built.
		FileUtils.getInstance().forceDirectoryPath(FileUtils.getInstance().getBookUtilFolder());
		// A downloaded book, as DownloadActivity stores it.
		File folder = new File(FileUtils.getInstance().getUserDownloadChessBookFolder(), "入门---Basics");
		folder.mkdirs();
		File book = new File(folder, "Basic Checkmates.pdf");
		// REPLACE_EXISTING lets every test's setUp copy over the file left by an earlier test.
		Files.copy(new File(new ChessServerStub().getRoot(), "chessbook1/入门---Basics/Basic Checkmates.pdf").toPath(), book.toPath(), StandardCopyOption.REPLACE_EXISTING);
		bookPath = book.getAbsolutePath();
	}

	static void waitFor(String what, BooleanSupplier cond) throws InterruptedException {
		// The deadline is real time, 10 seconds. Each round advances the looper clock by 50 ms to
		// run due tasks, then sleeps 20 ms so background threads can progress.
		long deadline = System.currentTimeMillis() + 10000;
		while (!cond.getAsBoolean()) {
			if (System.currentTimeMillis() > deadline) {
				fail("timed out waiting for " + what);
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(20);
		}
	}

	ActivityController<BookReadFenEditActivity> build() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), BookReadFenEditActivity.class);
		intent.putExtra("bookpath", bookPath);
		// The feature is passed as the enum's ordinal, not its name.
		intent.putExtra(Global.KAppFeatureKey, Global.AppFeatureType.EFreeDeduceFen.ordinal());
		return Robolectric.buildActivity(BookReadFenEditActivity.class, intent);
	}

	ActivityController<BookReadFenEditActivity> open() {
		// setup runs the full lifecycle up to a visible, resumed activity.
		return build().setup();
	}

	static void expectPage(BookReadActivity act, String label) throws InterruptedException {
		// Waits until the activity is not flagged as showing, the image view exists, and the label
		// reads as "page/total".
		waitFor("page " + label, () -> !act.isShowing && act.pdfImageView != null && label.equals(act.pageLabel.getText().toString()));
	}

	@Test
	public void pagesTurnAndTheReadingPositionIsKept() throws Exception {
		ActivityController<BookReadFenEditActivity> controller = open();
		BookReadFenEditActivity act = controller.get();
		expectPage(act, "1/3");
		assertEquals(3, act.pageCount);
		// The page bitmap has the page's MediaBox size in points (A5: 420 x 595).
		Bitmap page = ((BitmapDrawable) act.pdfImageView.getDrawable()).getBitmap();
		// The page bitmap is 420 by 595, the A5 size in points named above.
		assertEquals(420, page.getWidth());
		assertEquals(595, page.getHeight());

		act.nextBtn.performClick();
		expectPage(act, "2/3");
		act.nextBtn.performClick();
		expectPage(act, "3/3");
		act.nextBtn.performClick();
		// Next on the last page keeps the reader on page 3 of 3.
		expectPage(act, "3/3");
		act.prevBtn.performClick();
		expectPage(act, "2/3");

		act.editBox.setText("99");
		act.okBtn.performClick();
		// A page number beyond the end is clamped to the last page, so 99 shows 3/3.
		expectPage(act, "3/3");
		act.editBox.setText("1");
		act.okBtn.performClick();
		expectPage(act, "1/3");
		act.editBox.setText("2");
		act.okBtn.performClick();
		expectPage(act, "2/3");

		// Leaving stores the page; the book opens there again.
		controller.pause().stop().destroy();
		BookReadFenEditActivity again = open().get();
		expectPage(again, "2/3");
		assertNotNull(again.pdfBitmap);
	}

	static float[] matrix(GestureImageView v) {
		float[] m = new float[9];
		v.getImageMatrix().getValues(m);
		// Keeps only the x scale and the two translations from the 3x3 matrix, which is all this
		// view's zoom and pan change.
		return new float[] {m[Matrix.MSCALE_X], m[Matrix.MTRANS_X], m[Matrix.MTRANS_Y]};
	}

	static void touch(GestureImageView v, long down, long at, int action, float x, float y) {
		MotionEvent e = MotionEvent.obtain(down, at, action, x, y, 0);
		v.dispatchTouchEvent(e);
		// The event is recycled after dispatch, since obtain takes it from a shared pool.
		e.recycle();
	}

	@Test
	public void pageImageFitsZoomsPansAndFlings() throws Exception {
		Activity act = Robolectric.buildActivity(Activity.class).setup().get();
		GestureImageView v = new GestureImageView(act);
		// A 210 by 300 view holding a 420 by 596 page. Fitting the width gives scale 0.5, a page
		// height of 298, and centring leaves ty = (300 - 298) / 2 = 1.
		act.setContentView(v, new ViewGroup.LayoutParams(210, 300));
		v.setImageBitmap(Bitmap.createBitmap(420, 596, Bitmap.Config.ARGB_8888));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		// Fits the width; the shorter page is centred.
		assertArrayEquals(new float[] {0.5f, 0, 1}, matrix(v), 0.001f);

		// Zooming to 1 around (105, 150) keeps the page point under that focus fixed. It was at
		// (210, 298), so tx = 105 - 210 = -105 and ty = 150 - 298 = -148.
		v.zoomTo(1f, 105, 150);
		assertArrayEquals(new float[] {1f, -105, -148}, matrix(v), 0.001f);
		// An oversized pan is clamped to the page's top-left edge, at translation 0.
		v.panBy(1000, 1000);
		assertArrayEquals(new float[] {1f, 0, 0}, matrix(v), 0.001f);

		// A quick drag up and left scrolls, and the fling carries on to the far corner.
		long t = SystemClock.uptimeMillis();
		// Moves 90 px up and left in 30 ms; the drag alone leaves tx somewhere between 0 and -210.
		touch(v, t, t, MotionEvent.ACTION_DOWN, 150, 150);
		touch(v, t, t + 10, MotionEvent.ACTION_MOVE, 120, 120);
		touch(v, t, t + 20, MotionEvent.ACTION_MOVE, 90, 90);
		touch(v, t, t + 30, MotionEvent.ACTION_UP, 60, 60);
		float[] afterDrag = matrix(v);
		assertTrue(afterDrag[1] < 0 && afterDrag[1] > -210);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		// The fling stops at the far edges: -(420 - 210) = -210 and -(596 - 300) = -296.
		assertArrayEquals(new float[] {1f, -210, -296}, matrix(v), 0.001f);

		// A flick straight to the right glides on to the left edge too.
		t = SystemClock.uptimeMillis();
		// A flick to the right moves only x; y stays at -296 while the glide carries x back to 0.
		touch(v, t, t, MotionEvent.ACTION_DOWN, 60, 150);
		touch(v, t, t + 10, MotionEvent.ACTION_MOVE, 80, 150);
		touch(v, t, t + 20, MotionEvent.ACTION_MOVE, 100, 150);
		touch(v, t, t + 30, MotionEvent.ACTION_UP, 120, 150);
		assertTrue(matrix(v)[1] < -150);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertArrayEquals(new float[] {1f, 0, -296}, matrix(v), 0.001f);
	}

	@Test
	public void showBoardWaitsForTheBookAndSkipsOneThatCannotOpen() throws Exception {
		// Skips the visible step, so the button is pressed before the book copy has reported back.
		BookReadFenEditActivity act = build().create().start().postCreate(null).resume().get();
		act.showBoardImageBtn.performClick(); // the book copy has not reported back yet
		// The first press does nothing while the book is not ready, so the board stays invisible.
		assertEquals(View.INVISIBLE, act.cb.getVisibility());
		expectPage(act, "1/3");
		act.showBoardImageBtn.performClick();
		assertEquals(View.VISIBLE, act.cb.getVisibility());
		expectPage(act, "1/3");

		File broken = new File(new File(bookPath).getParentFile(), "Broken.pdf");
		// A file with text that is not a PDF, placed next to the real book.
		Files.write(broken.toPath(), "not a pdf".getBytes());
		bookPath = broken.getAbsolutePath();
		BookReadFenEditActivity failed = open().get();
		// A non-null webViewContainer signals that the copy step has finished, even for a book
		// that fails to open.
		waitFor("the copy", () -> failed.webViewContainer != null);
		failed.showBoardImageBtn.performClick(); // no renderer: no page to render
		// With nothing rendered, pressing the button leaves isShowing false.
		assertFalse(failed.isShowing);
	}

	// ---------------------------------------------------------------- the deduce board over the book

	/** Picks an entry of the popup menu shown last. */
	static void choose(BaseActivity a, int titleId) {
		ArrayList<View> found = new ArrayList<View>();
		// Finds menu entries by their visible title text and clicks the first match.
		BoardsTest.latestPopup().getContentView().findViewsWithText(found, a.getString(titleId), View.FIND_VIEWS_WITH_TEXT);
		found.get(0).performClick();
		BoardsTest.idle();
	}

	/** A tap a second after the last one (Global.needReturn). */
	static void click(View v) {
		// The tag is cleared before the click so it counts as the tap a second after the last one
		// that the comment above describes.
		v.setTag(null);
		v.performClick();
		BoardsTest.idle();
	}

	/** Taps squares as a quick user does, 100 ms apart. */
	static void taps(ChessBoard b, String... squares) {
		BoardsTest.layOut(b);
		for (String s : squares) {
			// Advances the looper clock by 100 ms between taps, so timed work on the board runs
			// between them.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			BoardsTest.tapSquare(b, s);
		}
	}

	static void back(BookReadActivity a) {
		// Only the key-down event is sent; the activity reacts to it alone.
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		BoardsTest.idle();
	}

	BookReadFenEditActivity showBoard() throws Exception {
		// The popup menu is initialised with the application context before the reader opens its
		// menu.
		PopupMenuUtil.getInstance().initView(RuntimeEnvironment.getApplication());
		BookReadFenEditActivity act = open().get();
		expectPage(act, "1/3");
		// The header's right button opens the main menu, and its show-board entry puts the board
		// over the page.
		BoardsTest.tapHeaderRight(act);
		choose(act, R.string.CHESS_MANUAL_BOOK_MAIN_MENU_SHOW_BOARD);
		expectPage(act, "1/3");
		assertEquals(View.VISIBLE, act.cb.getVisibility());
		// The header bar is hidden while the board is shown.
		assertEquals(View.GONE, act.headBar.getVisibility());
		return act;
	}

	@Test
	public void boardOverTheBookPlaysBothSidesAndBackHidesIt() throws Exception {
		BookReadFenEditActivity act = showBoard();
		// The page moves below the board and its toolbar.
		assertEquals(act.cb.getHeight() + act.bottomToolbarView.getHeight(), ((AbsoluteLayout.LayoutParams) act.webViewContainer.getLayoutParams()).y);
		// Four taps make two moves: e2-e4 and then e7-e5.
		taps(act.cb, "e2", "e4", "e7", "e5");
		assertEquals("rnbqkbnr/pppp1ppp/8/4p3/4P3/8/PPPP1PPP/RNBQKBNR w KQkq - 0 2", act.ctrl.getFEN());
		// The move list holds the game as numbered move text, starting with the first full move.
		assertEquals("1. e4 e5", act.moveStepArray.get(0));

		back(act); // the help shown the first time goes first
		assertNull(act.helpView.getParent());
		assertEquals(View.VISIBLE, act.cb.getVisibility());
		// The second back hides the board and shows the reader's bars again without finishing the
		// activity.
		back(act);
		assertEquals(View.GONE, act.cb.getVisibility());
		assertEquals(View.VISIBLE, act.headBar.getVisibility());
		assertEquals(View.VISIBLE, act.bookReadToolbar.getVisibility());
		assertFalse(act.isFinishing());
		act.showBoardImageBtn.performClick();
		expectPage(act, "1/3");
		assertEquals(View.VISIBLE, act.cb.getVisibility());
		// Showing the board again keeps the moves already played.
		assertEquals("1. e4 e5", act.moveStepArray.get(0));
	}

	@Test
	public void boardModifiedInTheEditorOrTheChangeCancelled() throws Exception {
		BookReadFenEditActivity act = showBoard();
		click(act.menuBtn);
		// Modifying hides the play board and loads its current position into the editor board.
		choose(act, R.string.PLAY_BOARD_MENU_MODIFY_BOARD);
		assertEquals(View.GONE, act.cb.getVisibility());
		ChessBoardEdit eb = act.getChessBoard();
		assertEquals(act.ctrl.getFEN(), TextIO.toFEN(eb.pos));
		taps(eb, "d1", "d3"); // the queen moves
		click(act.findViewById(R.id.menuBtn));
		// The next-step entry starts EditBoard1; Robolectric records that start, and the wizard is
		// built from it.
		choose(act, R.string.CHESS_MANUAL_BOOK_MODIFY_MENU_NEXT_STEP);
		EditBoard1 eb1 = Robolectric.buildActivity(EditBoard1.class, shadowOf(act).getNextStartedActivity()).setup().get();
		eb1.findViewById(R.id.sideToMoveBlackBtn).performClick();
		BoardsTest.tapHeaderRight(eb1);
		EditBoard2 eb2 = Robolectric.buildActivity(EditBoard2.class, shadowOf(eb1).getNextStartedActivity()).setup().get();
		// EditBoard2 is confirmed without picking an en passant file.
		BoardsTest.tapHeaderRight(eb2);
		BoardsTest.idle();
		// The edited position: the queen is on d3, it is black to move, and castling rights are
		// kept.
		String fen = "rnbqkbnr/pppppppp/8/8/8/3Q4/PPPPPPPP/RNB1KBNR b KQkq - 0 1";
		assertEquals(fen, TextIO.toFEN(act.cb.pos));
		// The stored PGN text is saved with the new position as its FEN header.
		assertTrue(PreferenceUtil.getString(act, PreferenceUtil.KFreeDeduceLoadPgnText, "").contains("[FEN \"" + fen + "\"]"));
		assertEquals(View.VISIBLE, act.cb.getVisibility());
		assertTrue(eb1.isFinishing() && eb2.isFinishing() && !act.isFinishing());
		taps(act.cb, "d7", "d5");
		// As the game now starts with black to move, the first entry is numbered "1... d5".
		assertEquals("1... d5", act.moveStepArray.get(0));

		// Another change, cancelled through the editor's menu and its confirm.
		fen = act.ctrl.getFEN();
		click(act.menuBtn);
		choose(act, R.string.PLAY_BOARD_MENU_MODIFY_BOARD);
		assertEquals(fen, TextIO.toFEN(eb.pos));
		BoardsTest.tapSquare(eb, "e1");
		// Removing the white king makes an edit whose cancellation can be checked.
		BoardsTest.tapPalette(eb, Piece.EMPTY);
		click(act.findViewById(R.id.menuBtn));
		choose(act, R.string.CHESS_MANUAL_BOOK_MODIFY_MENU_CANCEL);
		View dlg = BoardsTest.latestPopup().getContentView();
		// Cancelling asks first, through the common dialog with the cancel_setup_board text.
		assertEquals(act.getString(R.string.cancel_setup_board), ((TextView) dlg.findViewById(R.id.commonDlgTextBig)).getText().toString());
		dlg.findViewById(R.id.commonDlgBtn1).performClick();
		assertEquals(View.GONE, act.modifyView.getVisibility());
		assertEquals(View.VISIBLE, act.cb.getVisibility());
		// After confirming the cancel, the editor is hidden and the game keeps its position from
		// before the edit.
		assertEquals(fen, act.ctrl.getFEN());
	}
}
