/*
 * Exercises DownloadActivity, the main screen's server config fetch, and UpdateManager against the
 * local HTTP server run by ChessServerStub. setUp starts that server, and tearDown stops it after
 * cancelling HttpHelper's pending requests. Replies arrive on other threads, so waitFor polls a
 * condition while advancing the main looper and sleeping. Helpers read the level being shown from
 * viewInforArray, click list rows by name and confirm the common dialog. Downloads are checked
 * against the server's files, including the game library format: Base64 over AES over a serialized
 * ArrayList.
 */
package com.elratix.androidchess;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.elratix.androidchess.stubs.ChessServerStub;
import com.elratix.androidchess.utils.AESUtilsV2;
import com.elratix.androidchess.utils.FileUtils;
import com.elratix.androidchess.utils.Global;
import com.elratix.androidchess.utils.PreferenceUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.ObjectInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Downloads, server config and the update check against the server stand-in (stubs/server). */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
	/**
	 * Folder names exactly as the server lists them; tap looks rows up by these strings.
	 */
	static final String KManualFolder = "经典短局---Classic Miniatures";
	static final String KBookFolder = "入门---Basics";

	Application app;
	ChessServerStub server;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// Clears the static list of activities so getCurrentActivity reflects only this test's
		// screens.
		BaseActivity.mActivities.clear();
		Global.createInstance();
		Global.setLanguage(0);
		// The same key the app uses, so the first test can decrypt the saved library.
		Global.KEncryptPasswrod = JniUtil.getPW(app);
		// ChessMainActivity makes the data folders at start; these screens expect the temp folder.
		FileUtils.getInstance().forceDirectoryPath(FileUtils.getInstance().getTempRootFolder());
		server = new ChessServerStub();
		server.start();
	}

	@After
	public void tearDown() {
		// Pending requests are cancelled before the server stops, so none of them is still running
		// into the next test.
		HttpHelper.getInstance().cancelAllRequests();
		server.stop();
	}

	/** Runs the main looper (and its clock) until cond holds: loopj, worker threads and delayed posts. */
	static void waitFor(String what, BooleanSupplier cond, long ms) throws InterruptedException {
		// The timeout is set per call; the server-down test allows 30 seconds because of retries.
		long deadline = System.currentTimeMillis() + ms;
		while (!cond.getAsBoolean()) {
			if (System.currentTimeMillis() > deadline) {
				fail("timed out waiting for " + what);
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(20);
		}
	}

	DownloadActivity open(int type) {
		Intent intent = new Intent(app, DownloadActivity.class).putExtra("downloadtype", type);
		return Robolectric.buildActivity(DownloadActivity.class, intent).setup().get();
	}

	static int count(DownloadActivity act) {
		ListView lv = act.downloadListView;
		// Returns -1 while the list is hidden or has no adapter, so waiting for a count also waits
		// for the list to appear.
		return lv.getVisibility() == View.VISIBLE && lv.getAdapter() != null ? lv.getAdapter().getCount() : -1;
	}

	static ArrayList<String> shown(DownloadActivity act) {
		// The last entry of viewInforArray is the level on screen, and its listContentArray holds
		// the row names in order.
		return act.viewInforArray.get(act.viewInforArray.size() - 1).listContentArray;
	}

	static void tap(DownloadActivity act, String name) {
		int pos = shown(act).indexOf(name);
		assertTrue(name + " listed", pos >= 0);
		ListView lv = act.downloadListView;
		// The row view comes from the adapter, so the click reaches the list's item listener as a
		// real tap would.
		lv.performItemClick(lv.getAdapter().getView(pos, null, lv), pos, pos);
	}

	static void confirm(DownloadActivity act) {
		assertTrue(act.comDlg.isShownInParent());
		// commonDlgBtn1 is the confirming button of the shared dialog.
		act.comDlg.rootView.findViewById(R.id.commonDlgBtn1).performClick();
	}

	boolean broadcastSent() {
		for (Intent i : shadowOf(app).getBroadcastIntents()) {
			// Scans every broadcast the application has sent for the download-finished action.
			if ("com.hangxunspace.freechess.downloadfinish".equals(i.getAction())) {
				return true;
			}
		}
		return false;
	}

	@SuppressWarnings("unchecked")
	static <T> T readObject(byte[] data) throws Exception {
		// The cast is unchecked; the caller's declared type decides what the object is used as.
		return (T) new ObjectInputStream(new ByteArrayInputStream(data)).readObject();
	}

	@Test
	public void browseManualFoldersAndDownloadOne() throws Exception {
		// Game Library → Downloaded games → the download button
		TestApp.prepare();
		// Background music is turned off before the main screen starts.
		PreferenceUtil.saveInt(app, "KDisableBackgroundMusic", 1);
		ChessMainActivity main = Robolectric.buildActivity(ChessMainActivity.class).setup().get();
		main.gameReplayClicked(new View(app));
		ChessManualListActivity root = LibraryListTest.next(main);
		LibraryListTest.tapRow(root, LibraryListTest.rows(root).indexOf(app.getString(R.string.CHESS_REPLAY_ROOT_FOLDER_NETWORK_REPLAY_ITEM_TEXT)));
		ChessManualListActivity downloads = LibraryListTest.next(root);
		assertEquals(app.getString(R.string.GAME_HISTORY_ONLINE_LIBRARY_TITLE), downloads.headerTextView.getText().toString());
		assertEquals(app.getString(R.string.GAME_HISTORY_EMPTY_DOWNLOAD), downloads.emptyErrorTextView.getText().toString());
		long t = android.os.SystemClock.uptimeMillis();
		// A touch pair on the header's right button opens DownloadActivity.
		downloads.rightBtn.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
		downloads.rightBtn.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 1, 1, 0));
		DownloadActivity act = LibraryListTest.next(downloads);
		// The manual root has two folders; 15 seconds allows for the HTTP round trip.
		waitFor("the manual folders", () -> count(act) == 2, 15000);
		assertTrue(shown(act).contains("名局欣赏---Famous Games"));

		tap(act, KManualFolder);
		waitFor("the game list", () -> act.downloadBtn.getVisibility() == View.VISIBLE && count(act) > 0, 15000);
		byte[] listTxt = Files.readAllBytes(new File(server.getRoot(), "qipu3/" + KManualFolder + "/list.txt").toPath());
		// The server's list.txt is Base64 of a serialized ArrayList of game names, and the screen
		// must show the same names in the same order.
		ArrayList<String> names = readObject(Base64.decode(listTxt, Base64.DEFAULT));
		assertEquals(names, shown(act));
		assertEquals(4, count(act));

		act.downloadBtn.performClick();
		confirm(act);
		File saved = new File(FileUtils.getInstance().getUserDownloadChessManualFolder() + "/" + KManualFolder + "/Classic Miniatures.pgn");
		// The download counts as done only when the file exists and the finish broadcast has been
		// sent.
		waitFor("the download", () -> saved.isFile() && broadcastSent(), 15000);

		// Saved as the lists read it: Base64 of AES of a serialized ArrayList<PgnItem>.
		byte[] plain = AESUtilsV2.aesDecryptByBytes(Base64.decode(Files.readAllBytes(saved.toPath()), Base64.DEFAULT), Global.KEncryptPasswrod);
		ArrayList<PgnItem> items = readObject(plain);
		assertEquals(names.size(), items.size());
		for (int i = 0; i < items.size(); i++) {
			assertEquals(names.get(i), items.get(i).name);
			assertTrue(items.get(i).pgn.contains("[White "));
		}
		assertTrue(act.viewInforArray.size() == 2);
		act.goBackBtn.performClick();
		// Going back pops one level, returning to the two root folders.
		assertEquals(1, act.viewInforArray.size());
		assertEquals(2, count(act));

		// The library shows in the list, and a game from it opens in the game screen.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, LibraryListTest.rows(downloads).size());
		LibraryListTest.tapRow(downloads, 0);
		ChessManualListActivity games = LibraryListTest.next(downloads);
		assertEquals(names, LibraryListTest.rows(games));
		LibraryListTest.tapRow(games, 1);
		DroidFish df = LibraryListTest.next(games);
		// Row 1 opens DroidFish with the PGN of the second saved item.
		assertEquals(items.get(1).pgn, df.browsePgn);
	}

	@Test
	public void endgameFoldersAreListed() throws Exception {
		// Type 1 is the endgame list: two folders, and five entries in the one tapped.
		DownloadActivity act = open(1);
		waitFor("the endgame folders", () -> count(act) == 2, 15000);
		tap(act, "一步杀---Mate in One");
		waitFor("the endgame list", () -> act.downloadBtn.getVisibility() == View.VISIBLE && count(act) == 5, 15000);
	}

	/** A download that ends after its screen has closed is saved, with nobody to tell and nothing thrown. */
	@Test
	public void downloadEndingAfterTheScreenClosedIsSavedQuietly() throws Exception {
		ArrayList<Throwable> crashes = new ArrayList<Throwable>();
		Thread.UncaughtExceptionHandler was = Thread.getDefaultUncaughtExceptionHandler();
		// Records exceptions from any thread instead of letting them end the run; the handler that
		// was in place is restored in finally.
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> crashes.add(e));
		try {
			Intent intent = new Intent(app, DownloadActivity.class).putExtra("downloadtype", 1);
			ActivityController<DownloadActivity> c = Robolectric.buildActivity(DownloadActivity.class, intent).setup();
			DownloadActivity act = c.get();
			waitFor("the endgame folders", () -> count(act) == 2, 15000);
			tap(act, "一步杀---Mate in One");
			waitFor("the endgame list", () -> act.downloadBtn.getVisibility() == View.VISIBLE, 15000);
			act.downloadBtn.performClick();
			confirm(act);
			// The screen is destroyed while the download is still running, leaving no current
			// activity to report to.
			c.pause().stop().destroy();
			assertNull(BaseActivity.getCurrentActivity());
			File folder = new File(FileUtils.getInstance().getUserDownloadFenFolder(), "一步杀---Mate in One");
			waitFor("the download", () -> folder.list() != null && folder.list().length > 0, 15000);
			// A short real wait and a second of looper time let any late callback run before
			// checking that nothing was thrown.
			Thread.sleep(300);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			assertEquals(new ArrayList<Throwable>(), crashes);
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(was);
		}
	}

	@Test
	public void downloadBook() throws Exception {
		// Type 2 is the book list: one folder holding a single book, shown as two rows.
		DownloadActivity act = open(2);
		waitFor("the book folders", () -> count(act) == 1, 15000);
		tap(act, KBookFolder);
		waitFor("the book list", () -> count(act) == 2, 15000);
		assertEquals("Basic Checkmates", shown(act).get(0));

		tap(act, "Basic Checkmates");
		File saved = new File(FileUtils.getInstance().getUserDownloadChessBookFolder() + "/" + KBookFolder + "/Basic Checkmates.pdf");
		// One confirmation on Wi-Fi, a warning first otherwise.
		waitFor("the book", () -> {
			// The condition confirms any dialog still open before the file exists, so it handles
			// both the one-dialog and the two-dialog paths.
			if (act.comDlg != null && act.comDlg.isShownInParent() && !saved.exists()) {
				confirm(act);
			}
			return saved.isFile() && broadcastSent();
		}, 15000);
		// The saved book must be byte-for-byte the server's file.
		assertArrayEquals(Files.readAllBytes(new File(server.getRoot(), "chessbook1/" + KBookFolder + "/Basic Checkmates.pdf").toPath()),
				Files.readAllBytes(saved.toPath()));
	}

	@Test
	public void serverDownShowsFailureText() throws Exception {
		// Stopped before the screen opens, so the first request already fails.
		server.stop();
		DownloadActivity act = open(0);
		// loopj retries a refused connection a few times before it reports the failure.
		waitFor("the failure text", () -> act.emptyContainer.getVisibility() == View.VISIBLE, 30000);
		assertEquals(app.getString(R.string.DOWNLOAD_FAILURE_TEXT), act.emptyTextView.getText().toString());
		// On failure the wait spinner and the list are both hidden and only the failure text
		// shows.
		assertEquals(View.INVISIBLE, act.waitContainer.getVisibility());
		assertEquals(View.INVISIBLE, act.downloadListView.getVisibility());
	}

	@Test
	public void mainScreenStoresServerConfigAndStaysQuietWithoutUpdate() throws Exception {
		PreferenceUtil.saveInt(app, "KDisableBackgroundMusic", 1);
		ShadowAlertDialog.reset();
		Robolectric.buildActivity(ChessMainActivity.class).setup();
		// The config reply is written to preferences; KOnePlayScale reaching 80 marks its arrival.
		waitFor("the config", () -> PreferenceUtil.getInt(app, "KOnePlayScale", -1) == 80, 15000);
		assertEquals(90, PreferenceUtil.getInt(app, "KFightScale", -1));
		assertEquals(40, PreferenceUtil.getInt(app, "KTwoPlayScale", -1));
		assertEquals(30, PreferenceUtil.getInt(app, "KBrowseScale", -1));
		assertEquals(35, PreferenceUtil.getInt(app, "KFullLoadTime", -1));
		assertEquals(18, PreferenceUtil.getInt(app, "KAdvImageSize", -1));
		// Global's copy of the config is updated separately and may lag behind the preferences.
		waitFor("the config in Global", () -> Global.imgSize == 18, 5000);
		assertEquals(80, Global.onePlayScale);
		// The automatic update check (500 ms later) finds the same version: no dialog.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		Thread.sleep(1000);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void updateCheckWithoutNewVersion() throws Exception {
		Activity act = Robolectric.buildActivity(Activity.class).setup().get();
		ShadowToast.reset();
		// checkUpdate(true) reports every outcome, including the soft_update_no toast when the
		// version is the same.
		new UpdateManager(act).checkUpdate(true);
		String none = app.getString(R.string.soft_update_no);
		waitFor("the no-update toast", () -> none.equals(ShadowToast.getTextOfLatestToast()), 10000);

		// Server down: silent when automatic, a message when asked for.
		server.stop();
		ShadowToast.reset();
		ShadowAlertDialog.reset();
		// With false, a failed check shows neither a toast nor a dialog.
		new UpdateManager(act).checkUpdate(false);
		Thread.sleep(1000);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertNull(ShadowToast.getTextOfLatestToast());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		new UpdateManager(act).checkUpdate(true);
		String error = app.getString(R.string.APP_UPDATE_ERROR);
		waitFor("the error toast", () -> error.equals(ShadowToast.getTextOfLatestToast()), 10000);
	}

	@Test
	public void updateCheckOffersNewerVersionAndInstallsIt() throws Exception {
		// A server whose version.dat names a newer versionCode and a package to download.
		server.stop();
		File root = Files.createTempDirectory("server").toFile();
		File dir = new File(root, "config/androidenglishchess");
		assertTrue(dir.mkdirs());
		String url = Global.KHttpZone + "/myweb/upload/get.action?name=config/androidenglishchess/androidchess.apk";
		Files.write(new File(dir, "version.dat").toPath(),
				("{\"versionCode\":2,\"versionName\":\"1.1\",\"url\":\"" + url + "\"}").getBytes(StandardCharsets.UTF_8));
		byte[] apk = new byte[20000];
		for (int i = 0; i < apk.length; i++) {
			// Filled with i * 31 cut to a byte, so a truncated or reordered download would fail
			// the byte comparison.
			apk[i] = (byte) (i * 31);
		}
		Files.write(new File(dir, "androidchess.apk").toPath(), apk);
		server = new ChessServerStub(root);
		server.start();

		Activity act = Robolectric.buildActivity(Activity.class).setup().get();
		ShadowAlertDialog.reset();
		new UpdateManager(act).checkUpdate(false);
		waitFor("the update dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null, 10000);
		AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(notice.isShowing());
		assertEquals(app.getString(R.string.soft_update_info), shadowOf(notice).getMessage().toString());
		notice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Accepting the notice replaces it with the download progress dialog.
		waitFor("the download dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != notice, 5000);

		AlertDialog progress = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(!notice.isShowing());
		assertNotNull(progress.findViewById(R.id.update_progress));
		waitFor("the install intent", () -> shadowOf(act).peekNextStartedActivity() != null, 10000);
		Intent install = shadowOf(act).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		// Once downloaded, the package is handed to an ACTION_VIEW intent with the package-archive
		// MIME type.
		assertEquals("application/vnd.android.package-archive", install.getType());
		File file = new File(install.getData().getPath());
		// The file is written to the temp root folder, the same folder setUp creates.
		assertEquals(FileUtils.getInstance().getTempRootFolder(), file.getParent());
		assertArrayEquals(apk, Files.readAllBytes(file.toPath()));
		assertTrue(!progress.isShowing());
	}

	@Test
	public void serverServesOnlyItsFolder() throws Exception {
		java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(
				Global.KHttpZone + "/myweb/upload/get.action?name=../pom.xml").openConnection();
		assertEquals(404, c.getResponseCode());
		c.disconnect();
	}
}
