/*
 * Runs TestActivity's verify and build buttons on PGN folders written under external storage qipu.
 * Each test waits on the background run by idling the main looper until the final KDone alert
 * appears, then checks the alerts shown, the status text and the files written under
 * qipu/pgnproduct. Built files are opened in ChessManualListActivity with the extras the folder
 * screens use, so the path from source folder to listed game titles is covered end to end. setUp
 * clears qipu and resets Global and the language so no output from another test can satisfy a
 * check.
 */
package com.elratix.androidchess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.util.Base64;
import android.widget.TextView;

import com.elratix.androidchess.ChessManualListActivity.ChessManualListType;
import com.elratix.androidchess.utils.FileUtils;
import com.elratix.androidchess.utils.Global;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.ObjectInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.apache.http.Header;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** TestActivity verifies and builds PGN folders under external storage qipu/; the list screens open its output. */
@RunWith(RobolectricTestRunner.class)
public class TestActivityTest {
	/**
	 * Message of the alert shown when a run ends; every test waits for it.
	 */
	static final String KDone = "全部完成!!!";
	static final String KGood = "[White \"Anna\"]\n[Black \"Ben\"]\n\n1. e4 e5 2. Nf3 Nc6 1-0\n\n";
	/**
	 * Ke3 cannot be played from the king's starting square, so the parser rejects this game.
	 */
	static final String KBad = "[White \"Bad\"]\n[Black \"Game\"]\n\n1. e4 e5 2. Ke3 *\n\n";
	String qipu;

	@Before
	public void setUp() {
		BaseActivity.mActivities.clear();
		Global.createInstance();
		Global.setLanguage(0);
		qipu = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "qipu";
		// Each test starts from an empty qipu, so leftover output cannot pass its existence
		// checks.
		FileUtils.getInstance().deleteFolderAll(new File(qipu));
	}

	void write(String rel, String text) throws Exception {
		File f = new File(qipu, rel);
		// Parent folders are made first because Files.write creates only the file.
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Polls cond and idles the main looper between checks, so posted UI work such as alerts and
	 * status updates runs while the background run goes on; fails after 20 s.
	 */
	static void waitFor(String what, BooleanSupplier cond) throws InterruptedException {
		long deadline = System.currentTimeMillis() + 20000;
		while (!cond.getAsBoolean()) {
			if (System.currentTimeMillis() > deadline) {
				fail("timed out waiting for " + what);
			}
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}

	/** Messages of the alerts shown so far, in order. */
	static List<String> alerts() {
		List<String> out = new ArrayList<String>();
		// Robolectric records every dialog shown in this test, in order, so the list is the whole
		// history.
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d instanceof android.app.AlertDialog) {
				// String.valueOf turns a null message into the text null, so the list never holds
				// null.
				out.add(String.valueOf(((ShadowAlertDialog) shadowOf(d)).getMessage()));
			}
		}
		return out;
	}

	/**
	 * Matched by prefix because failure messages carry the file path and the game text after the
	 * fixed part.
	 */
	static boolean shown(String prefix) {
		for (String a : alerts()) {
			if (a.startsWith(prefix)) {
				return true;
			}
		}
		return false;
	}

	TestActivity click(int id) {
		// A new TestActivity for each click; the run it starts keeps going after this returns.
		TestActivity act = Robolectric.buildActivity(TestActivity.class).setup().get();
		act.findViewById(id).performClick();
		return act;
	}

	static String status(TestActivity act) {
		return ((TextView) act.findViewById(R.id.statusTextView)).getText().toString();
	}

	/** Opens a built file as a leaf list, the way the folder screens start it; returns the titles shown. */
	static List<String> openList(ChessManualListType type, String file) throws InterruptedException {
		// listtype is the ordinal of the list type and manualfile is the path of the file to open.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChessManualListActivity.class)
				.putExtra("listtype", type.ordinal()).putExtra("manualfile", file);
		ChessManualListActivity list = Robolectric.buildActivity(ChessManualListActivity.class, intent).setup().get();
		// The list fills after setup, so the looper is idled until it holds at least one item.
		waitFor("the list", () -> list.folders != null && list.folders.size() > 0);
		List<String> titles = new ArrayList<String>();
		for (AdapterFolderList.FolderItem item : list.folders) {
			titles.add(item.title);
		}
		return titles;
	}

	@Test
	public void buildReportsBadGamesAndOpensInTheList() throws Exception {
		// The bad game sits between two good ones: the failure alert numbers it 1, and both good
		// games still reach the output file.
		write("pub/openings/games.pgn", KGood + KBad + KGood.replace("Anna", "Cleo"));
		write("pub/twofiles/a.pgn", KGood);
		// Two PGN files in one folder raise the two-files alert; only a.pgn is built, and b.pgn is
		// never written.
		write("pub/twofiles/b.pgn", KGood.replace("Anna", "Dora"));
		// A folder with no .pgn file gets no output folder.
		write("pub/nopgn/readme.txt", "x");
		click(R.id.buildPgn);
		waitFor("the build", () -> shown(KDone));
		assertTrue(shown("解析game失败:1: " + qipu + "/pub/openings/games.pgn"));
		assertTrue(shown("为什么有多个文件:2."));
		String product = qipu + File.separator + "pgnproduct";
		// Output keeps the source order, and each title reads White - Black.
		assertEquals(List.of("Anna - Ben", "Cleo - Ben"), openList(ChessManualListType.EChessManualListFree, product + "/openings/games.pgn"));
		assertEquals(List.of("Anna - Ben"), openList(ChessManualListType.EChessManualListFree, product + "/twofiles/a.pgn"));
		assertFalse(new File(product, "twofiles/b.pgn").exists());
		assertFalse(new File(product, "nopgn").exists());
	}

	@Test
	public void netBuildWritesListAndDownloads() throws Exception {
		write("pub/openings/games.pgn", KGood + KGood.replace("Anna", "Cleo"));
		click(R.id.buildNetPgn);
		waitFor("the net build", () -> shown(KDone));
		String folder = qipu + "/pgnproduct/openings";
		// list.txt holds Base64 of a Java-serialized list of titles, so it is decoded and read
		// back with ObjectInputStream.
		byte[] list = Base64.decode(Files.readAllBytes(new File(folder, "list.txt").toPath()), Base64.DEFAULT);
		assertEquals(List.of("Anna - Ben", "Cleo - Ben"), new ObjectInputStream(new ByteArrayInputStream(list)).readObject());
		HttpHelper http = HttpHelper.getInstance();
		// Empty callbacks are enough because reallOnSuccess is called directly with the built
		// file's text instead of downloading it.
		HttpHelper.ChessResponseHandlerDownload handler = http.new ChessResponseHandlerDownload() {
			public void onSuccess(int code, Header[] headers, String body) {
			}
			public void onFailure(int code, Header[] headers, String body, Throwable t) {
			}
		};
		handler.infor = http.new DownloadConnectionInfo();
		handler.infor.savePath = FileUtils.getInstance().getUserDownloadChessManualFolder() + "/openings";
		// fileName has no extension; the saved file is opened below as games.pgn under savePath.
		handler.infor.fileName = "games";
		String body = new String(Files.readAllBytes(new File(folder, "games.pgn").toPath()), StandardCharsets.UTF_8);
		// reallOnSuccess must report success, and the download list then shows the same two titles
		// from savePath.
		assertTrue(handler.reallOnSuccess(body));
		assertEquals(List.of("Anna - Ben", "Cleo - Ben"), openList(ChessManualListType.EChessManualListDownload, handler.infor.savePath + "/games.pgn"));
	}

	@Test
	public void verifyReportsProgressAndFailuresWritingNothing() throws Exception {
		// Verify looks only under qipu/test: the bad game under pub/other raises no alert.
		write("test/mixed/games.pgn", KGood + KBad + KGood);
		write("pub/other/games.pgn", KBad);
		TestActivity act = click(R.id.verifyPgn_test);
		waitFor("the verify", () -> shown(KDone));
		// Exactly two alerts: the failure naming game 1 with its text appended, then KDone.
		assertEquals(List.of("解析game失败:1: " + qipu + "/test/mixed/games.pgn" + KBad, KDone), alerts());
		// The status reads number:path; after this file of three games it shows 2.
		assertEquals("2:" + qipu + "/test/mixed/games.pgn", status(act));
		// Verify writes nothing, so pgnproduct never appears.
		assertFalse(new File(qipu, "pgnproduct").exists());
	}

	/**
	 * n copies of KGood with White renamed P0 to P(n-1), so each title tells its game apart.
	 */
	static String games(int n) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < n; i++) {
			sb.append(KGood.replace("Anna", "P" + i));
		}
		return sb.toString();
	}

	@Test
	public void cancelStopsALongRunAndTheNextRunStillWorks() throws Exception {
		// 20000 games keep the verify busy long enough to cancel it mid-run.
		write("test/long/games.pgn", games(20000));
		write("pub/big/games.pgn", games(4000));
		TestActivity act = click(R.id.verifyPgn_test);
		waitFor("some progress", () -> status(act).length() > 0);
		act.findViewById(R.id.cancelBtn).performClick();
		// Stopped once the status stays put for 300 ms of idling.
		long deadline = System.currentTimeMillis() + 20000;
		String seen;
		// Each pass idles 15 times 20 ms; a run that is still going would change the status
		// between the read before the pass and the one after.
		do {
			assertTrue("the run stops", System.currentTimeMillis() < deadline);
			seen = status(act);
			for (int i = 0; i < 15; i++) {
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(20);
			}
		} while (!seen.equals(status(act)));
		// A cancelled run never shows KDone.
		assertFalse(shown(KDone));
		// The next run starts afresh and splits 4000 games into two files of 2000.
		act.findViewById(R.id.buildPgn).performClick();
		waitFor("the build", () -> shown(KDone));
		String big = qipu + "/pgnproduct/big";
		List<String> page = openList(ChessManualListType.EChessManualListFree, big + "/big2/big2.pgn");
		// pub/big is split into big1/big1.pgn and big2/big2.pgn; the second file starts with
		// P2000, so the split keeps source order.
		assertEquals("P2000 - Ben", page.get(0));
		assertTrue(new File(big, "big1/big1.pgn").exists());
	}
}
