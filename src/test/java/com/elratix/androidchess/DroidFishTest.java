/*
 * Robolectric tests that drive the DroidFish activity in each of the modes chosen by the feature
 * extra: 0 plays against the computer, 4 is free deduction by hand, 2 browses a PGN passed as
 * "browsepgn", and 1 is an endgame fight from "fightfen". setUp prepares global state and default
 * preferences, then build/start launch the activity with an intent and drain the main looper. The
 * helpers enter moves either by SAN through playerMove or by touch coordinates on the laid-out
 * board. waitComputer joins the engine's background thread and then idles the looper so that its
 * posted move is applied. Shared preferences and saved files outlive a single activity within a
 * test, and the reopen and help-overlay tests depend on that.
 */
package com.elratix.androidchess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.elratix.androidchess.gamelogic.Move;
import com.elratix.androidchess.gamelogic.MoveGen;
import com.elratix.androidchess.gamelogic.Position;
import com.elratix.androidchess.gamelogic.TextIO;
import com.elratix.androidchess.utils.FileUtils;
import com.elratix.androidchess.utils.Global;
import com.elratix.androidchess.utils.PopupMenuUtil;
import com.elratix.androidchess.utils.PopupVariationMenu;
import com.elratix.androidchess.utils.PreferenceUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class DroidFishTest {
	/**
	 * Several tests compare ctrl.getFEN() against this string exactly, so it must match the
	 * engine's FEN output, including the move counters.
	 */
	static final String START = "rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq - 0 1";
	/** White mates with Ra8. */
	static final String MATE_IN_ONE = "6k1/5ppp/8/8/8/8/8/R5K1 w - - 0 1";
	/**
	 * The comment after 1. e4 and the side line (1... c5 2. Nf3) give the browse test a comment
	 * button and a variation menu to exercise. Its exact length is also compared with the saved
	 * file.
	 */
	static final String BROWSE = "[Event \"t\"]\n[White \"A\"]\n[Black \"B\"]\n[Result \"1-0\"]\n\n"
			+ "1. e4 {best by test} e5 (1... c5 2. Nf3) 2. Nf3 Nc6 1-0\n";
	/**
	 * Wraps MATE_IN_ONE in a FEN tag with the mate as its main line. It serves both as the fight
	 * start and as the library game sent to deduction.
	 */
	static final String FIGHT = "[Event \"f\"]\n[FEN \"" + MATE_IN_ONE + "\"]\n\n1. Ra8# 1-0\n";

	/**
	 * Set afresh for each test; used for preferences, broadcasts and the shadow popup and activity
	 * queues.
	 */
	Application app;

	@Before
	public void setUp() {
		// TestApp.prepare, the main-view topic and the two popup singletons are static state that
		// DroidFish reads while creating its views.
		app = RuntimeEnvironment.getApplication();
		// as ChessStartupActivity and ChessMainActivity prepare it
		TestApp.prepare();
		Global.updateMainViewTopic();
		PopupVariationMenu.getInstance().initView(app);
		PopupMenuUtil.getInstance().initView(app);
		// Marking every mode's swipe help as already shown keeps the overlay off the board.
		// helpOverlayOncePerMode clears the play flag again to test the overlay.
		for (String k : new String[] {PreferenceUtil.KFirstTimeShowSwipHelpPlay, PreferenceUtil.KFirstTimeShowSwipHelpBrowse,
				PreferenceUtil.KFirstTimeShowSwipHelpDeduce, PreferenceUtil.KFirstTimeShowSwipHelpFight}) {
			PreferenceUtil.saveBool(app, k, true);
		}
		// Game mode "1" is the one in which the player moves first as white.
		// playerAsBlackAndIllegalMovesRefused shows that mode "2" flips the board and lets the
		// computer open. A time control of 0 starts the game without a clock.
		PreferenceUtil.saveString(app, "gameMode", "1");
		PreferenceUtil.saveInt(app, "strength", 250);
		PreferenceUtil.saveInt(app, "timeControl", 0);
	}

	/**
	 * Runs only the tasks that are already due on the main looper without advancing its clock;
	 * delayed tasks such as clock ticks need idleFor instead.
	 */
	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Returns the controller so a test can later drive pause/stop/destroy. The extra is added only
	 * when key is non-null, and setup() takes the activity through create, start, resume and
	 * visible.
	 */
	ActivityController<DroidFish> build(int feature, String key, String value) {
		Intent i = new Intent(app, DroidFish.class);
		i.putExtra(Global.KAppFeatureKey, feature);
		if (key != null) {
			i.putExtra(key, value);
		}
		return Robolectric.buildActivity(DroidFish.class, i).setup();
	}

	/**
	 * Idling after setup lets the tasks posted during creation run before the test touches the
	 * board.
	 */
	DroidFish start(int feature, String key, String value) {
		DroidFish df = build(feature, key, value).get();
		idle();
		return df;
	}

	/** Lets the computer's search finish and its move arrive. */
	static void waitComputer(DroidFish df) throws Exception {
		// Each round joins the current search thread for up to 20 s and then idles, because the
		// computer's move is delivered through the main looper and only then clears thinking. The
		// thread field is re-read every round in case a new search has replaced it, and after 100
		// rounds the assert fails instead of looping forever.
		for (int i = 0; i < 100 && df.thinking; i++) {
			Thread t = df.computerThread;
			if (t != null) {
				t.join(20000);
			}
			idle();
		}
		assertFalse(df.thinking);
	}

	/**
	 * Converts a coordinate such as "e2" into file 4 and rank 1 (both zero-based) and lets
	 * Position.getSquare build the square index.
	 */
	static int sq(String s) {
		return Position.getSquare(s.charAt(0) - 'a', s.charAt(1) - '1');
	}

	static Move move(DroidFish df, String s) {
		// The move is parsed against the current position, so an illegal or ambiguous SAN gives
		// null. The assert then reports the offending text as its message.
		Move m = TextIO.stringToMove(df.ctrl.currPos(), s);
		assertNotNull(s, m);
		return m;
	}

	static void play(DroidFish df, String s) {
		// Goes straight to playerMove, skipping the board's touch handling.
		df.playerMove(move(df, s));
	}

	static String dialogText(DroidFish df) {
		// Fails unless the shared dialog exists and is attached; returns its large text, which
		// holds the result message.
		assertNotNull(df.commonDlg);
		assertTrue(df.commonDlg.isShownInParent());
		return ((TextView) df.commonDlg.rootView.findViewById(R.id.commonDlgTextBig)).getText().toString();
	}

	/** Taps a square such as "e2" on the laid-out board (white at the bottom). */
	static void tap(ChessBoardPlay b, String sq) {
		// An unlaid-out board is measured at exactly 320 px wide, with its height capped at 1000,
		// so the squares have a real size.
		if (b.getWidth() == 0) {
			b.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST));
			b.layout(0, 0, b.getMeasuredWidth(), b.getMeasuredHeight());
		}
		// Example at 320x320: size = 40, so "e2" gives x = (320-320)/2 + 4*40 + 20 = 180 and y =
		// (7-1)*40 + 20 = 260, the centre of e2. A flipped board would need mirrored coordinates.
		int size = Math.min(b.getWidth(), b.getHeight()) / 8;
		float x = (b.getWidth() - 8 * size) / 2 + (sq.charAt(0) - 'a') * size + size / 2;
		float y = (7 - (sq.charAt(1) - '1')) * size + size / 2;
		long t = SystemClock.uptimeMillis();
		// A down and an up at the same point 20 ms apart form a single tap. Tapping the
		// from-square and then the to-square makes a move.
		b.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		b.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, x, y, 0));
	}

	// ---------------------------------------------------------------- play with computer

	@Test
	public void computerAnswersLegallyAtBothEndsOfTheScale() throws Exception {
		// Runs the same check at the first and at the fifth strength entry. The saved game state
		// is cleared so the new activity does not restore the previous iteration's game.
		for (int strength : new int[] {Global.StrengthArray[0], Global.StrengthArray[4]}) {
			PreferenceUtil.saveInt(app, "strength", strength);
			PreferenceUtil.saveString(app, PreferenceUtil.KGameStateKey, "");
			DroidFish df = start(0, null, null);
			assertEquals(START, df.ctrl.getFEN());
			tap(df.cb, "e2");
			tap(df.cb, "e4");
			assertEquals(1, df.ctrl.plyCount());
			assertTrue(df.thinking);
			waitComputer(df);
			assertEquals(2, df.ctrl.plyCount());
			assertTrue(df.ctrl.whiteMove());
			// The position after 1. e4 with black to move; the computer's reply must be among its
			// legal moves.
			Position p = TextIO.readFEN("rnbqkbnr/pppppppp/8/8/4P3/8/PPPP1PPP/RNBQKBNR b KQkq e3 0 1");
			assertTrue(MoveGen.legalMoves(p).contains(df.ctrl.lastMove()));
			assertEquals(df.ctrl.lastMove().to, df.cb.lastTo);
			// One move-list entry per full move: after e4 and the reply there is a single entry
			// starting "1. e4 ", and the step counter reads "1".
			assertEquals(1, df.moveStepArray.size());
			assertTrue(df.moveStepArray.get(0).startsWith("1. e4 "));
			assertEquals("1", df.moveStepTextView.getText().toString());
			df.finish();
		}
	}

	@Test
	public void takeBackUndoesReplyAndMove() throws Exception {
		DroidFish df = start(0, null, null);
		play(df, "d4");
		waitComputer(df);
		// In play mode take-back removes both the computer's reply and the player's move,
		// returning to ply 0 with an empty PGN text and no search running.
		df.toolBtn2.performClick(); // take back
		assertEquals(0, df.ctrl.plyCount());
		assertEquals(START, df.ctrl.getFEN());
		assertFalse(df.thinking);
		assertEquals("", df.pgnTextView.getText().toString());
		df.menuBtn.performClick();
		PopupWindow menu = shadowOf(app).getLatestPopupWindow();
		assertNotNull(menu);
		// centred on the board
		View shown = menu.getContentView();
		assertTrue(shown.getMeasuredHeight() > 0);
		// The popup's window y must equal half the board height minus half the popup height, which
		// puts it vertically centred over the board.
		assertEquals(df.cb.getMeasuredHeight() / 2 - shown.getMeasuredHeight() / 2, ((WindowManager.LayoutParams) shown.getRootView().getLayoutParams()).y);
		boolean flipped = df.cb.isFlipped();
		// Menu items are matched by their localized title and their listener is called directly;
		// the flip item must toggle the board's orientation.
		for (PopupMenuUtil.MenuItem item : df.buildMenu()) {
			if (item.title.equals(df.getString(R.string.PLAY_BOARD_MENU_FLIP_BOARD))) {
				item.listener.onClick(null);
			}
		}
		assertEquals(!flipped, df.cb.isFlipped());
	}

	@Test
	public void hintShowsAMoveOnTheBoard() throws Exception {
		// Sets the engine strength used for hints. The game is then restarted at the mate-in-one
		// with mode 1, strength 250 and no clock.
		PreferenceUtil.saveInt(app, "hintstrength", Global.StrengthArray[2]);
		DroidFish df = start(0, null, null);
		df.didFinishedNewGameSettingWith(1, 250, MATE_IN_ONE, 0);
		df.toolBtn3.performClick(); // hint
		// The hint is searched on hintThread; once it has been joined, idling delivers the result.
		// The board highlights a1→a8 without playing it, so the ply count stays 0.
		df.hintThread.join(20000);
		idle();
		assertEquals(sq("a1"), df.cb.lastFrom);
		assertEquals(sq("a8"), df.cb.lastTo);
		assertEquals(0, df.ctrl.plyCount());
	}

	@Test
	public void timedGameRunsOut() throws Exception {
		// With the second time-limit entry the clock shows "2:00". The regex keeps only the text
		// after the last space, dropping any label.
		PreferenceUtil.saveInt(app, "timeControl", Global.timeLimitArray[1]);
		DroidFish df = start(0, null, null);
		assertTrue(df.ctrl.hasClock());
		assertEquals(View.VISIBLE, df.findViewById(R.id.white_clock).getVisibility());
		assertEquals("2:00", df.whiteClock.getText().toString().replaceAll(".* ", ""));
		// idleFor advances the looper's fake clock: 30 s take the clock to 1:30, and 100 s more
		// overrun the remaining 90 s, so the player loses on time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
		assertEquals("1:30", df.whiteClock.getText().toString().replaceAll(".* ", ""));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(100));
		assertTrue(df.gameAlreadyOver);
		assertEquals(df.getString(R.string.GAME_RESULT_PLAYER_LOSS), dialogText(df));
		// Once the game is over, moves are refused and the ply count stays 0.
		play(df, "e4");
		assertEquals(0, df.ctrl.plyCount());
	}

	@Test
	public void mateTheComputerFromACustomPosition() throws Exception {
		DroidFish df = start(0, null, null);
		// The new-game dialog's strength and time choices are written to preferences, and the game
		// restarts from the given FEN.
		df.didFinishedNewGameSettingWith(1, Global.StrengthArray[3], MATE_IN_ONE, Global.timeLimitArray[2]);
		assertEquals(Global.StrengthArray[3], PreferenceUtil.getInt(app, "strength", 0));
		assertEquals(Global.timeLimitArray[2], PreferenceUtil.getInt(app, "timeControl", 0));
		assertEquals(MATE_IN_ONE, df.ctrl.getFEN());
		// Ra8 mates at once, so the game ends with a win and the computer never starts a search.
		play(df, "Ra8");
		assertTrue(df.gameAlreadyOver);
		assertFalse(df.thinking);
		assertEquals(df.getString(R.string.GAME_RESULT_PLAYER_WIN), dialogText(df));
	}

	@Test
	public void playerAsBlackAndIllegalMovesRefused() throws Exception {
		DroidFish df = start(0, null, null);
		// Mode 2 flips the board for black and hands the opening move to the computer.
		df.didFinishedNewGameSettingWith(2, 50, START, 0);
		assertEquals("2", PreferenceUtil.getString(app, "gameMode", ""));
		assertTrue(df.cb.isFlipped());
		// At ply 0 there is nothing to take back, so the call leaves the running search alone.
		df.takeBack(); // nothing to take back: the computer keeps thinking
		waitComputer(df); // the computer opens
		assertEquals(1, df.ctrl.plyCount());
		// e7 to e3 is not a legal pawn move, so playerMove rejects it and the ply count stays 1.
		// onIllegalMove is then called directly and must not disturb the game.
		df.playerMove(new Move(sq("e7"), sq("e3"), 0));
		assertEquals(1, df.ctrl.plyCount());
		df.moveListener.onIllegalMove();
		play(df, "e5");
		assertEquals(2, df.ctrl.plyCount());
		waitComputer(df);
		assertEquals(3, df.ctrl.plyCount());
	}

	@Test
	public void saveLoadAndReopenContinueTheGame() throws Exception {
		// The controller is kept so the activity can be destroyed later and a fresh one can
		// restore its state.
		ActivityController<DroidFish> c = build(0, null, null);
		DroidFish df = c.get();
		idle();
		play(df, "e4");
		waitComputer(df);
		String fen = df.ctrl.getFEN();
		// Saving by name in play mode writes "<name>.pg" to the play folder. Confirming the save
		// dialog then stores a second file under its proposed name, which must not collide with
		// "g1".
		assertTrue(df.saveGameWithName("g1"));
		File f = new File(FileUtils.getInstance().getPlaySavedGameFolder(), "g1.pg");
		assertTrue(f.exists());
		df.showSaveDialog();
		Button ok = (Button) df.commonDlg.rootView.findViewById(R.id.commonDlgBtn1);
		ok.performClick(); // the name is free: a second file
		assertTrue(new File(FileUtils.getInstance().getPlaySavedGameFolder()).list().length == 2);

		// the file as LoadPlayGameActivity reads it, handed back as its result
		ObjectInputStream in = new ObjectInputStream(new FileInputStream(f));
		// The file is a serialized HashMap whose "gamedata" and "timelimit" byte arrays are passed
		// back as the "GameData" and "GameTime" extras. That intent is handed to onActivityResult
		// with result code 20, which must restore the saved position over a fresh game.
		HashMap<String, byte[]> map = (HashMap<String, byte[]>) in.readObject();
		in.close();
		Intent result = new Intent();
		result.putExtra("GameData", map.get("gamedata"));
		result.putExtra("GameTime", map.get("timelimit"));
		df.startNewGame(1, START);
		assertEquals(START, df.ctrl.getFEN());
		df.onActivityResult(DroidFish.KRequestLoadPlay, 20, result);
		assertEquals(fen, df.ctrl.getFEN());

		// leaving and reopening
		c.pause().stop().destroy();
		DroidFish df2 = start(0, null, null);
		assertEquals(fen, df2.ctrl.getFEN());
		assertEquals(2, df2.ctrl.plyCount());
	}

	@Test
	public void savedGamesListDeletesMarkedGamesAndLoadsOne() throws Exception {
		DroidFish df = start(0, null, null);
		play(df, "e4");
		waitComputer(df);
		String fen = df.ctrl.getFEN();
		assertTrue(df.saveGameWithName("g1"));
		assertTrue(df.saveGameWithName("g2"));
		df.startLoadGame();
		// The intent that startLoadGame queued is used to build the list activity, as the system
		// would.
		LoadPlayGameActivity load = Robolectric.buildActivity(LoadPlayGameActivity.class, shadowOf(df).getNextStartedActivity()).setup().get();
		ListView list = load.findViewById(R.id.play_file_list_view);
		// The list's adapter is filled asynchronously, so this polls for up to about 2 s (100 × 20
		// ms) before counting rows.
		for (int i = 0; i < 100 && list.getAdapter() == null; i++) {
			Thread.sleep(20);
			idle();
		}
		assertEquals(2, list.getAdapter().getCount());

		Button delete = load.findViewById(R.id.sub_header_delete_btn);
		// The first click enters delete mode and the item click marks row 0. Clearing the tag lets
		// the second click pass the same repeat-tap guard as LibraryListTest.click; that click
		// deletes the marked file.
		delete.performClick();
		list.performItemClick(null, 0, 0);
		delete.setTag(null);
		delete.performClick(); // done: the marked game goes
		// The refreshed list appears only after a delayed task, hence the short advance of the
		// clock.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertEquals(1, list.getCount());
		assertEquals(1, list.getChildCount());
		assertEquals(1, new File(FileUtils.getInstance().getPlaySavedGameFolder()).list().length);

		// Tapping the remaining row sets the list's result, which is forwarded by hand. Both saves
		// hold the same game, so either one restores fen.
		list.performItemClick(null, 0, 0);
		df.startNewGame(1, START);
		df.onActivityResult(DroidFish.KRequestLoadPlay, shadowOf(load).getResultCode(), shadowOf(load).getResultIntent());
		assertEquals(fen, df.ctrl.getFEN());
	}

	@Test
	public void helpOverlayOncePerMode() {
		// With the play flag false the overlay appears once. Clicking it detaches it, and the next
		// activity, reading the preference again, creates no overlay at all.
		PreferenceUtil.saveBool(app, PreferenceUtil.KFirstTimeShowSwipHelpPlay, false);
		DroidFish df = start(0, null, null);
		assertNotNull(df.helpView);
		assertNotNull(df.helpView.getParent());
		df.helpView.performClick();
		assertNull(df.helpView.getParent());
		DroidFish df2 = start(0, null, null);
		assertNull(df2.helpView);
	}

	// ---------------------------------------------------------------- free deduce

	@Test
	public void deduceBothSidesByHand() {
		// In deduce mode the player moves for both sides and the computer never thinks.
		DroidFish df = start(4, null, null);
		play(df, "e4");
		play(df, "e5");
		play(df, "Nf3");
		assertEquals(3, df.ctrl.plyCount());
		assertFalse(df.thinking);
		assertEquals("1. e4 e5 2. Nf3", df.pgnTextView.getText().toString());
		// Here take-back removes a single ply, unlike play mode, and a forward swipe redoes it.
		df.toolBtn2.performClick(); // take back one move
		assertEquals(2, df.ctrl.plyCount());
		df.moveListener.onSwipe(true); // redo
		assertEquals(3, df.ctrl.plyCount());
		df.toolBtn1.performClick(); // new game dialog
		assertTrue(df.newGameDlg.dlgShown());
		// The load button is looked up because it may be absent from the dialog's layout. When
		// present it starts DeduceFenSelectionActivity with a "loadusage" of 1.
		View load = df.mContentView.findViewById(R.id.load_game_btn);
		if (load != null) {
			load.performClick();
			Intent next = shadowOf(app).getNextStartedActivity();
			assertEquals(DeduceFenSelectionActivity.class.getName(), next.getComponent().getClassName());
			assertEquals(1, next.getIntExtra("loadusage", -1));
		}
	}

	@Test
	public void deduceLoadsAGameFromAPgnFile() {
		DroidFish df = start(4, null, null);
		// The PGN-load menu item starts EditPGNLoad for a result. The "pgn" extra then loads that
		// game at its start position.
		for (PopupMenuUtil.MenuItem item : df.buildMenu()) {
			if (item.title.equals(df.getString(R.string.pgn_load))) {
				item.listener.onClick(null);
			}
		}
		org.robolectric.shadows.ShadowActivity.IntentForResult sent = shadowOf(df).getNextStartedActivityForResult();
		assertEquals(com.elratix.androidchess.activities.EditPGNLoad.class.getName(), sent.intent.getComponent().getClassName());
		shadowOf(df).receiveResult(sent.intent, android.app.Activity.RESULT_OK,
				new Intent().putExtra("pgn", "[Event \"x\"]\n\n1. f3 e5 2. g4 Qh4# 0-1\n"));
		// Four forward swipes walk f3, e5, g4 and Qh4#; the FEN checked is the one after the mate.
		for (int i = 0; i < 4; i++) {
			df.moveListener.onSwipe(true); // step through the loaded game
		}
		assertEquals("rnb1kbnr/pppp1ppp/8/4p3/6Pq/5P2/PPPPP2P/RNBQKBNR w KQkq - 1 3", df.ctrl.getFEN());
	}

	@Test
	public void deduceLoadsLibraryGameAndModifiedBoard() {
		ActivityController<DroidFish> c = build(4, null, null);
		DroidFish df = c.get();
		idle();
		// A load broadcast carrying a PGN puts the board on that game's FEN tag and stores the
		// text in preferences. Following the line to Ra8# then ends the game.
		Intent load = new Intent("com.hangxunspace.freechess.loaddeducefen");
		load.putExtra("loaddeduceresult", FIGHT);
		app.sendBroadcast(load);
		idle();
		assertEquals(MATE_IN_ONE, df.ctrl.getFEN());
		assertEquals(FIGHT, PreferenceUtil.getString(app, PreferenceUtil.KFreeDeduceLoadPgnText, ""));
		df.moveListener.onSwipe(true); // the library line can be followed
		assertEquals(1, df.ctrl.plyCount());
		assertTrue(df.gameAlreadyOver);

		String fen = "4k3/8/8/8/8/8/4P3/4K3 w - - 0 1";
		// An edit-board broadcast carrying a FEN starts over from it: it clears the finished state
		// and records the FEN in deducePgn.
		Intent edit = new Intent("com.hangxunspace.freechess.editboard");
		edit.putExtra("newgameresult", fen);
		app.sendBroadcast(edit);
		idle();
		assertEquals(fen, df.ctrl.getFEN());
		assertFalse(df.gameAlreadyOver);
		assertTrue(df.deducePgn.contains(fen));

		// reopening continues the deduce game
		play(df, "e4");
		String after = df.ctrl.getFEN();
		// After destruction a new deduce activity resumes at the edited position with its one ply.
		c.pause().stop().destroy();
		DroidFish df2 = start(4, null, null);
		assertEquals(after, df2.ctrl.getFEN());
		assertEquals(1, df2.ctrl.plyCount());
	}

	// ---------------------------------------------------------------- browse

	@Test
	public void browseStepsVariationsCommentsAndAuto() {
		// Browsing starts at the initial position, and the second tool button starts as the
		// auto-play toggle.
		DroidFish df = start(2, "browsepgn", BROWSE);
		assertEquals(START, df.ctrl.getFEN());
		assertEquals(df.getString(R.string.TOOLBAR_HISTORY_AUTO), df.toolBtn2.getText().toString());
		// After 1. e4 the comment and variation buttons become visible, and currentComment returns
		// the brace text.
		df.toolBtn3.performClick(); // next: 1. e4 {comment}
		assertEquals(1, df.ctrl.plyCount());
		assertEquals(View.VISIBLE, df.commentBtn.getVisibility());
		assertEquals("best by test", df.currentComment());
		assertEquals(View.VISIBLE, df.variationBtn.getVisibility());
		// Index 1 picks the side line, so ply 2 is c5. moveTempArray is indexed by ply minus one,
		// and c5 carries no comment.
		df.selectVariation(1); // 1... c5
		assertEquals("c5", df.moveTempArray.get(1));
		assertEquals(View.INVISIBLE, df.commentBtn.getVisibility());
		df.moveListener.onSwipe(true); // 2. Nf3 ends the line
		assertEquals(3, df.ctrl.plyCount());
		df.moveListener.onSwipe(false);
		df.moveListener.onSwipe(false);
		// Two back swipes take ply 3 to ply 1, and the first tool button then reaches ply 0.
		df.toolBtn1.performClick();
		assertEquals(0, df.ctrl.plyCount());

		// Thirty seconds of fake time are enough for auto play to run the four main-line plies. It
		// follows Nc6, not the c5 chosen earlier, and when it stops the button label reverts.
		df.toolBtn2.performClick(); // auto play along the main line
		assertEquals(df.getString(R.string.TOOLBAR_HISTORY_AUTO_STOP), df.toolBtn2.getText().toString());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
		assertEquals(4, df.ctrl.plyCount());
		assertEquals("Nc6", df.moveTempArray.get(3));
		assertEquals(df.getString(R.string.TOOLBAR_HISTORY_AUTO), df.toolBtn2.getText().toString());

		// In browse mode saving writes "<name>.pgn" to the user manual folder. Its size must equal
		// the source text's length.
		assertTrue(df.saveGameWithName("m1"));
		File f = new File(FileUtils.getInstance().getUserSavedChessManualFolder(), "m1.pgn");
		assertTrue(f.exists());
		assertEquals(BROWSE.length(), f.length());
	}

	// ---------------------------------------------------------------- endgame fight

	@Test
	public void fightWinIsBroadcast() throws Exception {
		final ArrayList<String> got = new ArrayList<String>();
		// Collects the action of each fight-win broadcast so the test can count them.
		BroadcastReceiver r = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				got.add(intent.getAction());
			}
		};
		app.registerReceiver(r, new IntentFilter("com.hangxunspace.freechess.fightwin"));
		// The fight starts from the FIGHT text's FEN tag with the player on the side to move,
		// white.
		DroidFish df = start(1, "fightfen", FIGHT);
		assertEquals(MATE_IN_ONE, df.ctrl.getFEN());
		assertTrue(df.playerWhite);
		// A non-mating move lets the computer reply. take-back then returns to the start, and the
		// later mate must send exactly one win broadcast.
		play(df, "Rb1");
		waitComputer(df);
		df.takeBack();
		assertEquals(0, df.ctrl.plyCount());
		play(df, "Ra8");
		idle();
		assertEquals(1, got.size());
		assertEquals(df.getString(R.string.GAME_RESULT_PLAYER_WIN), dialogText(df));
		// restartFight resets to the starting FEN. Saving in fight mode writes "<name>.pgn" to the
		// user FEN folder.
		df.restartFight();
		assertEquals(MATE_IN_ONE, df.ctrl.getFEN());
		assertTrue(df.saveGameWithName("e1"));
		assertTrue(new File(FileUtils.getInstance().getUserSavedFenFolder(), "e1.pgn").exists());
	}
}
