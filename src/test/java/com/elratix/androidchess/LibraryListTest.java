package com.elratix.androidchess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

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

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class LibraryListTest {
	Application app;
	FileUtils fu = FileUtils.getInstance();

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		BaseActivity.mActivities.clear();
		Global.createInstance();
		Global.updateMainViewTopic();
		Global.updateBoard();
		Global.updatePieces();
		Global.updateFrame();
		Global.updateShowHintSpot();
		Global.updateHintSpot();
		Global.setLanguage(0);
		PopupVariationMenu.getInstance().initView(app);
		PopupMenuUtil.getInstance().initView(app);
		for (String k : new String[] {PreferenceUtil.KFirstTimeShowSwipHelpBrowse, PreferenceUtil.KFirstTimeShowSwipHelpDeduce,
				PreferenceUtil.KFirstTimeShowSwipHelpFight}) {
			PreferenceUtil.saveBool(app, k, true);
		}
		Global.KEncryptPasswrod = JniUtil.getPW(app);
		unpack(R.raw.chessmanual, fu.getChessManualFolderV1());
		unpack(R.raw.chessfen, fu.getChessFenFolderV1());
		fu.forceDirectoryPath(fu.getUserSavedChessManualFolder());
		fu.forceDirectoryPath(fu.getUserSavedFenFolder());
	}

	/** As ChessMainActivity: the raw ZIP through a temp file into the V1 folder. */
	void unpack(int raw, String folder) throws Exception {
		fu.forceDirectoryPath(fu.getTempRootFolder());
		String temp = fu.getTempRootFolder() + File.separator + "templib.pgn";
		InputStream in = app.getResources().openRawResource(raw);
		byte[] buffer = new byte[in.available()];
		in.read(buffer);
		in.close();
		FileOutputStream fos = new FileOutputStream(temp);
		fos.write(buffer);
		fos.close();
		fu.forceDirectoryPath(folder);
		FileUtils.UnZipFolder(temp, folder);
		fu.deleteFile(temp);
	}

	static void waitFor(String what, BooleanSupplier cond) throws InterruptedException {
		long deadline = System.currentTimeMillis() + 10000;
		while (!cond.getAsBoolean()) {
			if (System.currentTimeMillis() > deadline) {
				fail("timed out waiting for " + what);
			}
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}

	ChessManualListActivity list(int type, int usage) {
		Intent i = new Intent(app, ChessManualListActivity.class).putExtra("listtype", type).putExtra("usagetype", usage);
		return Robolectric.buildActivity(ChessManualListActivity.class, i).setup().get();
	}

	/** Starts, as Android would, the activity the given one started last. */
	@SuppressWarnings("unchecked")
	<T extends Activity> T next(Activity from) throws Exception {
		Intent i = shadowOf(from).getNextStartedActivity();
		assertNotNull("nothing started", i);
		Class<T> c = (Class<T>) Class.forName(i.getComponent().getClassName());
		T a = Robolectric.buildActivity(c, i).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return a;
	}

	static void tapRow(ChessManualListActivity a, int pos) {
		ListView lv = a.mainList;
		lv.performItemClick(lv.getAdapter().getView(pos, null, lv), pos, pos);
	}

	static ArrayList<String> rows(ChessManualListActivity a) {
		ArrayList<String> r = new ArrayList<String>();
		ListView lv = a.mainList;
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			View v = lv.getAdapter().getView(i, null, lv);
			TextView t = (TextView) v.findViewById(R.id.folder_title);
			r.add((t != null ? t : (TextView) v.findViewById(R.id.content_main_title)).getText().toString());
		}
		return r;
	}

	static View find(View v, String text) {
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString()) && v.isShown()) {
			return v;
		}
		if (v instanceof android.view.ViewGroup) {
			android.view.ViewGroup g = (android.view.ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				View f = find(g.getChildAt(i), text);
				if (f != null) {
					return f;
				}
			}
		}
		return null;
	}

	/** Taps the entry with this text in the popup shown last (menus, variation lists). */
	void popup(String text) {
		View v = find(shadowOf(app).getLatestPopupWindow().getContentView(), text);
		assertNotNull(text, v);
		v.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A user's tap; a second tap on the same view within a second is ignored (Global.needReturn). */
	static void click(View v) {
		v.setTag(null);
		v.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Opens the list reached by tapping these rows, from a root list (0 manuals, 1 endgames). */
	ChessManualListActivity open(int root, int usage, String... titles) throws Exception {
		ChessManualListActivity a = list(root, usage);
		for (String t : titles) {
			int pos = rows(a).indexOf(t);
			assertTrue(t + " in " + rows(a), pos >= 0);
			tapRow(a, pos);
			a = next(a);
		}
		final ChessManualListActivity l = a;
		if (l.listType == ChessManualListActivity.ChessManualListType.EChessManualListFree
				|| l.listType == ChessManualListActivity.ChessManualListType.EChessFenListFree) {
			waitFor("the list", () -> l.folders != null && l.mainList.getAdapter() != null);
		} else if (l.savedManualArray != null) {
			waitFor("the saved list", () -> l.waitConainter.getVisibility() != View.VISIBLE);
		}
		return l;
	}

	@Test
	public void explore() throws Exception {
		ChessManualListActivity games = open(0, 0, "Built-in games", "Famous Games");
		System.out.println(rows(games));
		tapRow(games, 0);
		DroidFish df = next(games);
		assertEquals(games.manualAllItems.get(0).pgn, df.browsePgn);
		while (df.commentBtn.getVisibility() != View.VISIBLE) click(df.toolBtn3);
		String c = df.currentComment();
		System.out.println(df.moveTempArray + " " + c);
		click(df.commentBtn);
		System.out.println(find(shadowOf(app).getLatestPopupWindow().getContentView(), c));
		while (df.variationBtn.getVisibility() != View.VISIBLE) click(df.toolBtn3);
		System.out.println(df.moveTempArray + " " + df.ctrl.tree().variations());
		click(df.variationBtn);
		System.out.println(shadowOf(app).getLatestPopupWindow().getContentView());
		click(df.toolBtn1);click(df.toolBtn1);
		click(df.toolBtn2);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(600));
		System.out.println(df.moveTempArray + " " + df.currentComment());
		click(df.menuBtn);
		popup(df.getString(R.string.PLAY_BOARD_SAVE_CHESS_MANUAL_TITLE));
		click(df.commonDlg.rootView.findViewById(R.id.commonDlgBtn1));
		System.out.println(java.util.Arrays.toString(new File(fu.getUserSavedChessManualFolder()).list()));
		ChessManualListActivity saved = open(0, 0, "Saved games");
		System.out.println(rows(saved));
	}
}
