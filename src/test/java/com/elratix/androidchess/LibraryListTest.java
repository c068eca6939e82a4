/*
 * Robolectric tests that start at the main menu, walk the bundled game and endgame libraries
 * through nested list screens into DroidFish, and check browsing, endgame passes, saves, deletion,
 * paging and picking a game for deduction. setUp launches ChessMainActivity and polls until its
 * background unpacking has filled the library folders. next() then builds whatever activity the
 * previous one queued, so each test drives the same chain of screens a user would. The list, popup
 * and dialog helpers read rows by title and tap them. Static state (BaseActivity.mActivities and
 * Global) is reset at the start of each test because it outlives activities.
 */
package com.elratix.androidchess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.elratix.androidchess.gamelogic.GameTree;
import com.elratix.androidchess.gamelogic.TextIO;
import com.elratix.androidchess.stubs.ChessServerStub;
import com.elratix.androidchess.utils.AESUtilsV2;
import com.elratix.androidchess.utils.CommonDlg;
import com.elratix.androidchess.utils.FileUtils;
import com.elratix.androidchess.utils.Global;
import com.elratix.androidchess.utils.PopupVariationMenu;
import com.elratix.androidchess.utils.PreferenceUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

/** Game and endgame libraries walked from the main menu, with DroidFish behind them. */
@RunWith(RobolectricTestRunner.class)
public class LibraryListTest {
	Application app;
	/**
	 * A singleton; every test uses its folder paths to inspect what the screens wrote to disk.
	 */
	FileUtils fu = FileUtils.getInstance();
	/**
	 * Kept so tests can enter the replay, endgame and two-player flows from the same menu.
	 */
	ChessMainActivity main;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// The activity registry is static; clearing it keeps earlier tests' activities out of the
		// finishing check in deduceTakesAnEndgameAndJumpsBack.
		BaseActivity.mActivities.clear();
		Global.createInstance();
		Global.updateBoard();
		Global.updatePieces();
		Global.updateFrame();
		Global.setLanguage(0);
		PopupVariationMenu.getInstance().initView(app);
		// Disables background music so the menu plays no audio during tests.
		PreferenceUtil.saveInt(app, "KDisableBackgroundMusic", 1);
		// the main menu sets the key and unpacks res/raw/chessmanual.zip and chessfen.zip
		main = Robolectric.buildActivity(ChessMainActivity.class).setup().get();
		String temp = fu.getTempRootFolder();
		// Unpacking is done once both library folders have entries and the temporary PGN files
		// have been removed.
		waitFor("the libraries", () -> full(fu.getChessManualFolderV1()) && full(fu.getChessFenFolderV1())
				&& !new File(temp, "tempmanual.pgn").exists() && !new File(temp, "tempfen.pgn").exists());
	}

	static boolean full(String dir) {
		// list() returns null for a missing directory, which counts as empty.
		String[] l = new File(dir).list();
		return l != null && l.length > 0;
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void waitFor(String what, BooleanSupplier cond) throws InterruptedException {
		// Up to 1500 rounds of idling plus a 10 ms sleep, roughly 15 s, before the assert fails
		// and names what was awaited.
		for (int i = 0; !cond.getAsBoolean(); i++) {
			assertTrue("timed out waiting for " + what, i < 1500);
			idle();
			Thread.sleep(10);
		}
	}

	/** Starts what from started last, as Android would. */
	@SuppressWarnings("unchecked")
	static <T extends Activity> T next(Activity from) throws Exception {
		Intent i = shadowOf(from).getNextStartedActivity();
		// The class comes from the queued intent's component name, and the cast to T is unchecked.
		// A wrong expected type fails with a ClassCastException at the caller's assignment.
		T a = (T) Robolectric.buildActivity((Class<T>) Class.forName(i.getComponent().getClassName()), i).setup().get();
		idle();
		if (a instanceof ChessManualListActivity) {
			ChessManualListActivity l = (ChessManualListActivity) a;
			// The list loads its items in the background and hides this waiting container when it
			// is done, so rows are read only after that.
			waitFor("the list", () -> l.waitConainter.getVisibility() != View.VISIBLE);
		}
		return a;
	}

	/** A tap a second after the last one (Global.needReturn). */
	static void click(View v) {
		v.setTag(null);
		v.performClick();
		idle();
	}

	static void tapRow(ChessManualListActivity a, int pos) {
		tapRow(a.mainList, pos);
	}

	static void tapRow(ListView lv, int pos) {
		// Builds a fresh row view for the item click and passes pos as both position and id.
		lv.performItemClick(lv.getAdapter().getView(pos, null, lv), pos, pos);
		idle();
	}

	static View row(ChessManualListActivity a, int pos) {
		return a.mainList.getAdapter().getView(pos, null, a.mainList);
	}

	static ArrayList<String> rows(ChessManualListActivity a) {
		ArrayList<String> r = new ArrayList<String>();
		for (int i = 0; i < a.mainList.getCount(); i++) {
			TextView t = (TextView) row(a, i).findViewById(R.id.folder_title);
			// Folder rows carry folder_title while item rows carry content_main_title, so
			// whichever is present is read.
			r.add((t != null ? t : (TextView) row(a, i).findViewById(R.id.content_main_title)).getText().toString());
		}
		return r;
	}

	/** Taps rows by title or position through the lists; returns the last. */
	ChessManualListActivity walk(ChessManualListActivity a, Object... path) throws Exception {
		for (Object o : path) {
			// An Integer is used as a position; anything else is looked up as a title, and a
			// missing title gives -1. The assert message lists the visible rows.
			int pos = o instanceof Integer ? (Integer) o : rows(a).indexOf(o);
			assertTrue(o + " in " + rows(a), pos >= 0);
			tapRow(a, pos);
			a = next(a);
		}
		return a;
	}

	ChessManualListActivity replay() throws Exception {
		// The handler takes a View; a new one is enough for it.
		main.gameReplayClicked(new View(app));
		return next(main);
	}

	ChessManualListActivity endgames() throws Exception {
		main.playEndgameClicked(new View(app));
		return next(main);
	}

	static View find(View root, String text) {
		ArrayList<View> found = new ArrayList<View>();
		// Returns the first view whose text matches, or null so callers can assert on it.
		root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
		return found.isEmpty() ? null : found.get(0);
	}

	/** Taps an entry of the popup shown last. */
	void popup(String text) {
		View v = find(shadowOf(app).getLatestPopupWindow().getContentView(), text);
		assertNotNull(text, v);
		v.performClick();
		idle();
	}

	static void dialogOk(CommonDlg d) {
		click(d.rootView.findViewById(R.id.commonDlgBtn1));
	}

	/** The board reports a move in SAN. */
	static void play(DroidFish df, String san) {
		// Uses the board's move callback rather than playerMove, the path taken by a move made on
		// the board.
		df.moveListener.onMove(TextIO.stringToMove(df.ctrl.currPos(), san));
		idle();
	}

	static GameTree tree(String pgn) throws Exception {
		GameTree t = new GameTree(null);
		// Parses the PGN independently of any activity so it can be compared with what the screens
		// show.
		t.readPGN(pgn, new PGNOptions());
		return t;
	}

	// replay

	@Test
	public void replayBundledGameStepCommentVariationAuto() throws Exception {
		ChessManualListActivity games = null;
		int pick = -1;
		ChessManualListActivity local = walk(replay(), 0);
		// Tries each folder under the first root entry until it finds a game whose PGN contains
		// "(", which means it has a variation.
		for (int f = 0; pick < 0 && f < rows(local).size(); f++) {
			games = walk(local, f);
			for (int i = 0; pick < 0 && i < games.manualAllItems.size(); i++) {
				pick = games.manualAllItems.get(i).pgn.contains("(") ? i : -1;
			}
		}
		assertTrue("no variation", pick >= 0);
		tapRow(games, pick);
		DroidFish df = next(games);
		assertEquals(games.manualAllItems.get(pick).pgn, df.browsePgn);
		// Steps forward, at most 200 times, until a move with a comment is reached; its popup must
		// then contain the comment text.
		for (int k = 0; k < 200 && df.commentBtn.getVisibility() != View.VISIBLE; k++) {
			click(df.toolBtn3);
		}
		String comment = df.currentComment();
		click(df.commentBtn);
		assertNotNull(find(shadowOf(app).getLatestPopupWindow().getContentView(), comment));
		for (int k = 0; k < 200 && df.variationBtn.getVisibility() != View.VISIBLE; k++) {
			click(df.toolBtn3);
		}
		int ply = df.ctrl.plyCount();
		// The second variation at this node is rendered as SAN and chosen by that text in the
		// popup. It must then appear as the move for the next ply.
		String alt = TextIO.moveToString(df.ctrl.currPos(), df.ctrl.tree().variations().get(1), false, false);
		click(df.variationBtn);
		popup(alt);
		assertEquals(alt, df.moveTempArray.get(ply));
		for (int k = 0; k < 300 && df.ctrl.plyCount() > 0; k++) {
			click(df.toolBtn1);
		}
		// A play speed of 0 is set before auto play, and one fake second is advanced per round
		// until it stops.
		PreferenceUtil.saveInt(app, PreferenceUtil.KSettingChessManualPlaySpeed, 0);
		click(df.toolBtn2);
		for (int k = 0; k < 300 && df.isAutoPlaying(); k++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		}
		GameTree t = tree(df.browsePgn);
		// Following the tree forward until no variations remain gives the main line. Auto play
		// must end at its length and its last move.
		while (t.variations().size() > 0) {
			t.goForward(-1);
		}
		assertEquals(t.currentLine().size(), df.ctrl.plyCount());
		assertEquals(t.currentNode.moveStr, df.moveTempArray.get(df.ctrl.plyCount() - 1));
	}

	@Test
	public void savedGameOpensFromReplayAndIsDeleted() throws Exception {
		// Opens the first game of the first library folder and saves it through the menu and the
		// dialog's OK button.
		ChessManualListActivity games = walk(replay(), 0, 0);
		tapRow(games, 0);
		DroidFish df = next(games);
		click(df.menuBtn);
		popup(df.getString(R.string.PLAY_BOARD_SAVE_CHESS_MANUAL_TITLE));
		dialogOk(df.commonDlg);
		String[] saved = new File(fu.getUserSavedChessManualFolder()).list();
		assertEquals(1, saved.length);

		// The saved-games list shows each file name without ".pgn", and opening it yields the same
		// PGN.
		ChessManualListActivity list = walk(replay(), app.getString(R.string.GAME_HISTORY_SUB_TITLE_SAVE));
		assertEquals(saved[0].replace(".pgn", ""), rows(list).get(0));
		tapRow(list, 0);
		DroidFish again = next(list);
		assertEquals(df.browsePgn, again.browsePgn);

		// The first click switches the button to Done, the row tap marks the game, and the second
		// click deletes it. The empty view then shows.
		click(list.deleteButton); // delete mode: tick the row, then Done
		assertEquals(app.getString(R.string.DONE), list.deleteButton.getText().toString());
		tapRow(list, 0);
		click(list.deleteButton);
		assertEquals(0, new File(fu.getUserSavedChessManualFolder()).list().length);
		assertEquals(View.VISIBLE, list.emptyErrorContainer.getVisibility());

		assertTrue(df.saveGameWithName("a") && df.saveGameWithName("b"));
		list = walk(replay(), app.getString(R.string.GAME_HISTORY_SUB_TITLE_SAVE));
		assertEquals(2, rows(list).size());
		long t = android.os.SystemClock.uptimeMillis();
		// A raw down/up pair of touch events is sent to rightBtn to open its popup. Delete-all
		// followed by confirmation empties both the folder and the list.
		list.rightBtn.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
		list.rightBtn.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 1, 1, 0));
		popup(app.getString(R.string.GAME_HISTORY_SAVE_LIST_MENU_DELETE_ALL));
		dialogOk(list.comDlg);
		assertEquals(0, new File(fu.getUserSavedChessManualFolder()).list().length);
		assertEquals(0, rows(list).size());
	}

	// endgames

	@Test
	@SuppressWarnings("unchecked")
	public void endgameWonIsMarkedPassedAnswerShownAndSaved() throws Exception {
		// The second endgame of the first folder. Its main line's first move is read from the PGN
		// so the test can play it.
		ChessManualListActivity fens = walk(endgames(), 0, 0);
		int pick = 1;
		String pgn = fens.manualAllItems.get(pick).pgn;
		String first = tree(pgn).rootNode.children.get(0).moveStr;
		tapRow(fens, pick);
		DroidFish df = next(fens);
		assertEquals(pgn, df.fightPgn);

		click(df.menuBtn);
		// The answer screen steps forward to the same first move.
		popup(df.getString(R.string.FIGHT_BOARD_MENU_FEN_ANSWER));
		ReferenceAnswerActivity answer = next(df);
		click(answer.findViewById(R.id.toolBarBtn3));
		assertEquals(first, answer.tree.currentNode.moveStr);

		// Playing that first move must end the game in a win. After the dialog closes, only the
		// played row shows the passed mark.
		play(df, first);
		assertTrue(df.gameAlreadyOver);
		dialogOk(df.commonDlg); // "you win"
		assertEquals(View.VISIBLE, row(fens, pick).findViewById(R.id.fenitempassedimage).getVisibility());
		assertEquals(View.INVISIBLE, row(fens, 0).findViewById(R.id.fenitempassedimage).getVisibility());
		// passrecord.dat, next to the list's file, is a serialized ArrayList<Integer> with one
		// entry per item and 1 at each passed index. A reopened list reads it back.
		File record = new File(new File(fens.currentManualFile).getParent(), "passrecord.dat");
		ArrayList<Integer> passed = (ArrayList<Integer>) new ObjectInputStream(new FileInputStream(record)).readObject();
		assertEquals(fens.manualAllItems.size(), passed.size());
		assertEquals(1, passed.get(pick).intValue());
		ChessManualListActivity reopened = walk(endgames(), 0, 0);
		assertEquals(View.VISIBLE, row(reopened, pick).findViewById(R.id.fenitempassedimage).getVisibility());

		click(df.menuBtn);
		// Saving the endgame adds one entry to the saved-endgames list, and reopening it gives the
		// same PGN and start position.
		popup(df.getString(R.string.PLAY_BOARD_MENU_SAVE_ENDGAME));
		dialogOk(df.commonDlg);
		ChessManualListActivity saved = walk(endgames(), app.getString(R.string.FEN_FIGHT_SUB_TITLE_SAVE));
		assertEquals(1, rows(saved).size());
		tapRow(saved, 0);
		DroidFish again = next(saved);
		assertEquals(pgn, again.fightPgn);
		assertEquals(df.ctrl.tree().startPos, again.ctrl.tree().startPos);
	}

	@Test
	public void longListPagesBy200() throws Exception {
		// 450 endgames in the app's format: Base64(AES(serialized ArrayList<PgnItem>)).
		ArrayList<PgnItem> items = new ArrayList<PgnItem>();
		// 450 items give pages of 200, 200 and 50.
		for (int i = 1; i <= 450; i++) {
			PgnItem it = new PgnItem();
			it.name = "Drill " + i;
			it.pgn = "[Event \"Drill " + i + "\"]\n[FEN \"6k1/5ppp/8/8/8/8/8/R5K1 w - - 0 1\"]\n\n1. Ra8# 1-0\n";
			items.add(it);
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		new ObjectOutputStream(bytes).writeObject(items);
		// The list must show this folder under the title "Drills".
		File leaf = new File(fu.getChessFenFolderV1(), "练习---Drills");
		leaf.mkdirs();
		FileOutputStream out = new FileOutputStream(new File(leaf, "drills.pgn"));
		out.write(Base64.encode(AESUtilsV2.aesEncryptToBytes(bytes.toByteArray(), Global.KEncryptPasswrod), Base64.DEFAULT));
		out.close();

		ChessManualListActivity list = walk(endgames(), 0, "Drills");
		// The header ends with "1/3" and previous is disabled on page 1. Page 2 starts at "Drill
		// 201", with numbering that continues across pages.
		assertEquals(View.VISIBLE, list.pageContainer.getVisibility());
		assertEquals(200, rows(list).size());
		assertTrue(list.subHeaderTitle.getText().toString().endsWith(" 1/3"));
		assertFalse(list.prePageBtn.isEnabled());
		click(list.nextPageBtn);
		assertEquals("Drill 201", rows(list).get(0));
		assertEquals("201.", ((TextView) row(list, 0).findViewById(R.id.num_title)).getText().toString());
		click(list.nextPageBtn);
		assertEquals(50, rows(list).size());
		assertFalse(list.nextPageBtn.isEnabled());
		// Back on page 2, row 4 is item 200 + 4 = 204. Winning it sets entry 204 of the pass
		// record and marks that row.
		click(list.prePageBtn);
		tapRow(list, 4);
		DroidFish df = next(list);
		assertEquals(items.get(204).pgn, df.fightPgn);
		play(df, "Ra8");
		assertEquals(1, list.fenAllPassedItems.get(204).intValue());
		assertEquals(View.VISIBLE, row(list, 4).findViewById(R.id.fenitempassedimage).getVisibility());
	}

	// chosen for deduction

	@Test
	public void deduceTakesAnEndgameAndJumpsBack() throws Exception {
		// Two-player opens DroidFish; the new-game dialog's load button leads to the source
		// picker, and row 1 opens the endgame lists in deduce usage.
		main.twoPlayerClicked(new View(app));
		DroidFish df = next(main);
		click(df.toolBtn1);
		click(df.mContentView.findViewById(R.id.load_game_btn));
		DeduceFenSelectionActivity select = next(df);
		tapRow((ListView) select.findViewById(R.id.manual_list_view), 1); // from the endgames
		ChessManualListActivity root = next(select);
		assertEquals(ChessManualListActivity.ChessListUsageType.EChessListUsageDeduce, root.usageType);
		ChessManualListActivity fens = walk(root, 0, 0);
		String pgn = fens.manualAllItems.get(2).pgn;
		// Tapping an endgame hands its PGN straight to the waiting DroidFish.
		tapRow(fens, 2);
		assertEquals(pgn, df.deducePgn);
		for (BaseActivity a : BaseActivity.mActivities) {
			// Every other registered activity must be finishing, while the main menu and DroidFish
			// stay, so the user lands back on the board.
			assertEquals(a.getClass().getSimpleName(), a != main && a != df, a.isFinishing());
		}
	}

	@Test
	public void booksOnlyInChineseAndBookDeduceGoesBackToTheBook() throws Exception {
		// Without a downloaded book the replay root has no book entry. A PDF copied from the stub
		// server's files into the download folder supplies one.
		assertFalse(rows(replay()).contains(app.getString(R.string.CHESS_REPLAY_ROOT_FOLDER_BOOK_ITEM_TEXT)));
		File book = new File(fu.getUserDownloadChessBookFolder(), "入门---Basics/Basic Checkmates.pdf");
		book.getParentFile().mkdirs();
		java.nio.file.Files.copy(new File(new ChessServerStub().getRoot(), "chessbook1/" + book.getParentFile().getName() + "/"
				+ book.getName()).toPath(), book.toPath());
		// With language settings 2 and 1 the replay root lists four rows.
		for (int lang : new int[] {2, 1}) {
			Global.setLanguage(lang);
			assertEquals(4, rows(replay()).size());
		}
		ChessManualListActivity books = walk(replay(), app.getString(R.string.CHESS_REPLAY_ROOT_FOLDER_BOOK_ITEM_TEXT), "入门");
		assertEquals("Basic Checkmates", rows(books).get(0));
		tapRow(books, 0);
		BookReadFenEditActivity brf = next(books);
		assertEquals(book.getAbsolutePath(), brf.getIntent().getStringExtra("bookpath"));
		// Picking a deduce game from the replays (row 2) uses book-deduce usage. It delivers the
		// PGN to the book screen and finishes the list and picker, leaving the book screen open.
		brf.loadDeduceGame();
		DeduceFenSelectionActivity select = next(brf);
		tapRow((ListView) select.findViewById(R.id.manual_list_view), 2); // from the replays
		ChessManualListActivity games = walk(next(select), 0, 0);
		assertEquals(ChessManualListActivity.ChessListUsageType.EChessListUsageBookDeduce, games.usageType);
		String pgn = games.manualAllItems.get(0).pgn;
		tapRow(games, 0);
		assertEquals(pgn, brf.deducePgn);
		assertTrue(games.isFinishing() && select.isFinishing());
		assertFalse(brf.isFinishing());
	}
}
