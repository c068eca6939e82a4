package com.elratix.androidchess;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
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
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.elratix.androidchess.stubs.ChessServerStub;
import com.elratix.androidchess.utils.FileUtils;
import com.elratix.androidchess.utils.Global;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Page navigation in the book reader (PdfRenderer through the ShadowPdfRenderer stand-in). */
@RunWith(RobolectricTestRunner.class)
public class BookTest {
	String bookPath;

	@Before
	public void setUp() throws Exception {
		BaseActivity.mActivities.clear();
		Global.createInstance();
		Global.updateBoard();
		Global.updatePieces();
		Global.updateFrame();
		Global.updateShowHintSpot();
		Global.updateHintSpot();
		FileUtils.getInstance().forceDirectoryPath(FileUtils.getInstance().getBookUtilFolder());
		// A downloaded book, as DownloadActivity stores it.
		File folder = new File(FileUtils.getInstance().getUserDownloadChessBookFolder(), "入门---Basics");
		folder.mkdirs();
		File book = new File(folder, "Basic Checkmates.pdf");
		Files.copy(new File(new ChessServerStub().getRoot(), "chessbook1/入门---Basics/Basic Checkmates.pdf").toPath(), book.toPath(), StandardCopyOption.REPLACE_EXISTING);
		bookPath = book.getAbsolutePath();
	}

	static void waitFor(String what, BooleanSupplier cond) throws InterruptedException {
		long deadline = System.currentTimeMillis() + 10000;
		while (!cond.getAsBoolean()) {
			if (System.currentTimeMillis() > deadline) {
				fail("timed out waiting for " + what);
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(20);
		}
	}

	ActivityController<BookReadFenEditActivity> open() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), BookReadFenEditActivity.class);
		intent.putExtra("bookpath", bookPath);
		intent.putExtra(Global.KAppFeatureKey, Global.AppFeatureType.EFreeDeduceFen.ordinal());
		return Robolectric.buildActivity(BookReadFenEditActivity.class, intent).setup();
	}

	static void expectPage(BookReadActivity act, String label) throws InterruptedException {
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
		assertEquals(420, page.getWidth());
		assertEquals(595, page.getHeight());

		act.nextBtn.performClick();
		expectPage(act, "2/3");
		act.nextBtn.performClick();
		expectPage(act, "3/3");
		act.nextBtn.performClick();
		expectPage(act, "3/3");
		act.prevBtn.performClick();
		expectPage(act, "2/3");

		act.editBox.setText("99");
		act.okBtn.performClick();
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
		return new float[] {m[Matrix.MSCALE_X], m[Matrix.MTRANS_X], m[Matrix.MTRANS_Y]};
	}

	static void touch(GestureImageView v, long down, long at, int action, float x, float y) {
		MotionEvent e = MotionEvent.obtain(down, at, action, x, y, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
	}

	@Test
	public void pageImageFitsZoomsPansAndFlings() throws Exception {
		Activity act = Robolectric.buildActivity(Activity.class).setup().get();
		GestureImageView v = new GestureImageView(act);
		act.setContentView(v, new ViewGroup.LayoutParams(210, 300));
		v.setImageBitmap(Bitmap.createBitmap(420, 596, Bitmap.Config.ARGB_8888));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		// Fits the width; the shorter page is centred.
		assertArrayEquals(new float[] {0.5f, 0, 1}, matrix(v), 0.001f);

		v.zoomTo(1f, 105, 150);
		assertArrayEquals(new float[] {1f, -105, -148}, matrix(v), 0.001f);
		v.panBy(1000, 1000);
		assertArrayEquals(new float[] {1f, 0, 0}, matrix(v), 0.001f);

		// A quick drag up and left scrolls, and the fling carries on to the far corner.
		long t = SystemClock.uptimeMillis();
		touch(v, t, t, MotionEvent.ACTION_DOWN, 150, 150);
		touch(v, t, t + 10, MotionEvent.ACTION_MOVE, 120, 120);
		touch(v, t, t + 20, MotionEvent.ACTION_MOVE, 90, 90);
		touch(v, t, t + 30, MotionEvent.ACTION_UP, 60, 60);
		float[] afterDrag = matrix(v);
		assertTrue(afterDrag[1] < 0 && afterDrag[1] > -210);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertArrayEquals(new float[] {1f, -210, -296}, matrix(v), 0.001f);
	}

	// ---------------------------------------------------------------- SCRATCH
	static void choose(BookReadActivity a, int titleId) {
		android.view.View menu = BoardsTest.latestPopup().getContentView();
		String t = a.getString(titleId);
		for (int i = 1; i <= 15; i++) {
			android.widget.Button b = (android.widget.Button) menu.findViewById(a.getResources().getIdentifier("menuButton" + i, "id", a.getPackageName()));
			if (b.getText().toString().equals(t)) { b.performClick(); BoardsTest.idle(); return; }
		}
		fail("no item " + t);
	}

	@Test
	public void scratch() throws Exception {
		com.elratix.androidchess.utils.PopupMenuUtil.getInstance().initView(RuntimeEnvironment.getApplication());
		ActivityController<BookReadFenEditActivity> ctl = open();
		BookReadFenEditActivity act = ctl.get();
		expectPage(act, "1/3");
		BoardsTest.tapHeaderRight(act);
		choose(act, R.string.CHESS_MANUAL_BOOK_MAIN_MENU_SHOW_BOARD);
		expectPage(act, "1/3");
		System.out.println("SCR cb vis " + act.cb.getVisibility() + " head " + act.headBar.getVisibility() + " tb " + act.bookReadToolbar.getVisibility() + " help " + (act.helpView != null && act.helpView.getParent() != null));
		System.out.println("SCR webview lp " + ((android.widget.AbsoluteLayout.LayoutParams) act.webViewContainer.getLayoutParams()).y + " h " + act.webViewContainer.getLayoutParams().height + " cb h " + act.cb.getHeight());
		BoardsTest.layOut(act.cb);
		DroidFishTest.tap(act.cb, "e2"); DroidFishTest.tap(act.cb, "e4");
		DroidFishTest.tap(act.cb, "e7"); DroidFishTest.tap(act.cb, "e5");
		System.out.println("SCR fen " + act.ctrl.getFEN() + " steps " + act.moveStepArray + " pgn " + act.pgnTextView.getText());
		act.menuBtn.setTag(null);
		act.menuBtn.performClick();
		choose(act, R.string.PLAY_BOARD_MENU_MODIFY_BOARD);
		System.out.println("SCR modify vis " + act.modifyView.getVisibility() + " cb " + act.cb.getVisibility() + " fen " + com.elratix.androidchess.gamelogic.TextIO.toFEN(act.getChessBoard().pos));
		BoardsTest.layOut(act.getChessBoard());
		System.out.println("SCR eb size " + act.getChessBoard().getWidth() + "x" + act.getChessBoard().getHeight());
		BoardsTest.tapSquare(act.getChessBoard(), "d1");
		BoardsTest.tapPalette(act.getChessBoard(), 0);
		System.out.println("SCR edited " + com.elratix.androidchess.gamelogic.TextIO.toFEN(act.getChessBoard().pos));
		act.findViewById(R.id.menuBtn).performClick();
		choose(act, R.string.CHESS_MANUAL_BOOK_MODIFY_MENU_NEXT_STEP);
		Intent next = shadowOf(act).getNextStartedActivity();
		System.out.println("SCR next " + next);
		com.elratix.androidchess.activities.EditBoard1 eb1 = Robolectric.buildActivity(com.elratix.androidchess.activities.EditBoard1.class, next).setup().get();
		eb1.findViewById(R.id.sideToMoveBlackBtn).performClick();
		BoardsTest.tapHeaderRight(eb1);
		Intent next2 = shadowOf(eb1).getNextStartedActivity();
		com.elratix.androidchess.activities.EditBoard2 eb2 = Robolectric.buildActivity(com.elratix.androidchess.activities.EditBoard2.class, next2).setup().get();
		BoardsTest.tapHeaderRight(eb2);
		BoardsTest.idle();
		System.out.println("SCR after edit fen " + act.ctrl.getFEN() + " modify " + act.modifyView.getVisibility() + " cb " + act.cb.getVisibility() + " saved " + com.elratix.androidchess.utils.PreferenceUtil.getString(act, "KFreeDeduceLoadPgnText", "") + " fin " + eb1.isFinishing() + eb2.isFinishing() + act.isFinishing());
		System.out.println("SCR cb pos " + com.elratix.androidchess.gamelogic.TextIO.toFEN(act.cb.pos) + " fin " + eb1.isFinishing() + eb2.isFinishing() + act.isFinishing() + " clocks " + act.whiteClock.getVisibility());
		System.out.println("SCR dbg " + act.cb.getWidth() + "x" + act.cb.getHeight() + " flip " + act.cb.isFlipped() + " over " + act.gameAlreadyOver + " human " + act.isHumanTurn() + " think " + act.thinking + " state " + act.ctrl.getGameState());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
		BoardsTest.tapSquare(act.cb, "d7"); System.out.println("SCR sel " + act.cb.selectedSquare + " t " + SystemClock.uptimeMillis()); BoardsTest.tapSquare(act.cb, "d5");
		System.out.println("SCR black moved " + act.ctrl.getFEN() + " steps " + act.moveStepArray);
		// cancel
		act.menuBtn.setTag(null);
		act.menuBtn.performClick();
		choose(act, R.string.PLAY_BOARD_MENU_MODIFY_BOARD);
		System.out.println("SCR modify2 vis " + act.modifyView.getVisibility() + " fen " + com.elratix.androidchess.gamelogic.TextIO.toFEN(act.getChessBoard().pos));
		BoardsTest.tapSquare(act.getChessBoard(), "a8");
		BoardsTest.tapPalette(act.getChessBoard(), 0);
		act.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));
		BoardsTest.idle();
		android.widget.PopupWindow dlg = BoardsTest.latestPopup();
		System.out.println("SCR dlg " + dlg.isShowing() + " " + ((android.widget.TextView) dlg.getContentView().findViewById(R.id.commonDlgTextBig)).getText());
		dlg.getContentView().findViewById(R.id.commonDlgBtn1).performClick();
		BoardsTest.idle();
		System.out.println("SCR after cancel modify " + act.modifyView.getVisibility() + " cb " + act.cb.getVisibility() + " fen " + act.ctrl.getFEN() + " dlg " + dlg.isShowing());
		act.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));
		BoardsTest.idle();
		System.out.println("SCR after back cb " + act.cb.getVisibility() + " head " + act.headBar.getVisibility() + " tb " + act.bookReadToolbar.getVisibility() + " btn " + act.showBoardImageBtn.getVisibility() + " bottom " + act.bottomToolbarView.getVisibility() + " fin " + act.isFinishing()+ " help " + (act.helpView != null && act.helpView.getParent() != null));
		act.showBoardImageBtn.performClick();
		expectPage(act, "1/3");
		System.out.println("SCR btn show cb " + act.cb.getVisibility());
		ctl.pause().stop().destroy();
		BookReadFenEditActivity again = open().get();
		expectPage(again, "1/3");
		System.out.println("SCR reopened " + again.ctrl.getFEN() + " cb " + again.cb.getVisibility() + " steps " + again.moveStepArray);
	}

	@Test
	public void scratch2() throws Exception {
		LibraryListTest l = new LibraryListTest();
		l.setUp();
		com.elratix.androidchess.utils.PopupMenuUtil.getInstance().initView(RuntimeEnvironment.getApplication());
		for (int lang = 0; lang < 6; lang++) {
			Global.setLanguage(lang);
			System.out.println("SCR2 lang " + lang + " rows " + LibraryListTest.rows(l.replay()));
		}
		Global.setLanguage(1);
		ChessManualListActivity books = l.walk(l.replay(), l.app.getString(R.string.CHESS_REPLAY_ROOT_FOLDER_BOOK_ITEM_TEXT));
		System.out.println("SCR2 book root " + LibraryListTest.rows(books));
		books = l.walk(books, 0);
		System.out.println("SCR2 book list " + LibraryListTest.rows(books));
		LibraryListTest.tapRow(books, 0);
		BookReadFenEditActivity brf = l.next(books);
		expectPage(brf, "1/3");
		brf.showBoardImageBtn.performClick();
		expectPage(brf, "1/3");
		brf.hideHelpMask();
		brf.toolBtn1.setTag(null);
		brf.toolBtn1.performClick();
		BoardsTest.idle();
		System.out.println("SCR2 dlg " + brf.newGameDlg + " shown " + brf.newGameDlg.dlgShown());
		brf.mContentView.findViewById(R.id.load_game_btn).performClick();
		BoardsTest.idle();
		DeduceFenSelectionActivity sel = l.next(brf);
		LibraryListTest.tapRow((android.widget.ListView) sel.findViewById(R.id.manual_list_view), 1);
		ChessManualListActivity fens = l.walk(l.next(sel), 0, 0);
		System.out.println("SCR2 usage " + fens.usageType + " rows " + LibraryListTest.rows(fens).size());
		String pgn = fens.manualAllItems.get(1).pgn;
		LibraryListTest.tapRow(fens, 1);
		System.out.println("SCR2 pgn " + pgn.replace('\n',' ') + "\nSCR2 fen " + brf.ctrl.getFEN() + " cb " + brf.cb.getVisibility() + " saved=" + com.elratix.androidchess.utils.PreferenceUtil.getString(brf, "KFreeDeduceLoadPgnText", "").equals(pgn));
		for (BaseActivity a : BaseActivity.mActivities) System.out.println("SCR2 act " + a.getClass().getSimpleName() + " fin " + a.isFinishing());
	}
}
