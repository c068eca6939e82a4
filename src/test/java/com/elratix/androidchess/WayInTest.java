/*
 * Walks the app from launch under Robolectric: the ChessStartupActivity splash, LanguageSelect on
 * first run, then ChessMainActivity and the screens its buttons open, plus the ad config fetch,
 * unpacking of bundled libraries and background music. Time is moved by idling the main looper.
 * Each started intent is taken from the application's queue and built into the next activity by
 * hand. A ChessServerStub answers the config request in one test, and the BackgroundMusic
 * singleton is cleared before and after every test so no player carries over.
 */
package com.elratix.androidchess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.elratix.androidchess.stubs.ChessServerStub;
import com.elratix.androidchess.utils.AdvUtil;
import com.elratix.androidchess.utils.BackgroundMusic;
import com.elratix.androidchess.utils.FileUtils;
import com.elratix.androidchess.utils.Global;
import com.elratix.androidchess.utils.PreferenceUtil;

import java.io.File;
import java.time.Duration;
import java.util.Calendar;
import java.util.HashSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

/** The way in, as a user meets it: splash, language choice, main menu with its data, help, more, about, music. */
@RunWith(RobolectricTestRunner.class)
public class WayInTest {
	/**
	 * Started only by the ad-parameter test; tearDown stops it after every test.
	 */
	ChessServerStub server = new ChessServerStub();

	@Before
	public void setUp() throws Exception {
		BaseActivity.mActivities.clear();
		// The static instance is set to null by reflection so IsInstanceCreated reflects only this
		// test.
		ReflectionHelpers.setStaticField(BackgroundMusic.class, "instance", null);
		// the host has no codecs: let every track "play" for a second
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
	}

	@After
	public void tearDown() {
		server.stop();
		ReflectionHelpers.setStaticField(BackgroundMusic.class, "instance", null);
	}

	void idle(long ms) {
		// idleFor moves the looper clock ahead by ms and runs all work due by then, which drives
		// the splash's timed fade.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	Intent nextStarted() {
		// Read from the application so intents started by any activity are seen; each call removes
		// one, and null means none is left.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/** Launches the app, lets the splash fade and go; returns where it went. */
	Intent launch() {
		ActivityController<ChessStartupActivity> c = Robolectric.buildActivity(ChessStartupActivity.class).setup();
		// 3000 ms covers the 2 s fade plus the move to the next screen.
		idle(3000);
		assertTrue(c.get().isFinishing());
		c.pause().stop().destroy();
		return nextStarted();
	}

	/** A launch after a language was chosen: straight to the main menu. */
	ActivityController<ChessMainActivity> mainMenu() throws Exception {
		// A stored language key of 0 counts as a chosen language, so launch goes to the main menu
		// instead of LanguageSelect.
		PreferenceUtil.saveInt(RuntimeEnvironment.getApplication(), "KSettingAppLanguageKey", 0);
		Intent i = launch();
		assertEquals(ChessMainActivity.class.getName(), i.getComponent().getClassName());
		return Robolectric.buildActivity(ChessMainActivity.class, i).setup();
	}

	boolean waitFor(java.util.function.BooleanSupplier cond) throws Exception {
		// Up to 100 rounds of a 50 ms sleep, which lets background threads progress, and 50 ms of
		// looper time; the last check is returned for the caller to assert.
		for (int i = 0; i < 100 && !cond.getAsBoolean(); i++) {
			Thread.sleep(50);
			idle(50);
		}
		return cond.getAsBoolean();
	}

	boolean hasFolders(String dir) {
		// File.list gives null for a missing folder, which counts as empty.
		String[] l = new File(dir).list();
		return l != null && l.length > 0;
	}

	@Test
	public void firstLaunchAsksTheLanguageOnceThenGoesToTheMainMenu() throws Exception {
		// Driven step by step instead of setup so the state right after resume can be checked:
		// alpha 0 and not finishing.
		ActivityController<ChessStartupActivity> c = Robolectric.buildActivity(ChessStartupActivity.class).create().start().postCreate(null).resume();
		ImageView splash = c.get().findViewById(R.id.imageView);
		assertNotNull(splash.getDrawable());
		assertEquals(0f, splash.getAlpha(), 0.01f);
		assertFalse(c.get().isFinishing());
		idle(3000); // the 2 s fade, then on
		assertEquals(1f, splash.getAlpha(), 0.01f);
		assertTrue(c.get().isFinishing());
		// the splash image is recycled, and the view no longer draws it
		Bitmap shown = ((BitmapDrawable) splash.getDrawable()).getBitmap();
		assertTrue(shown == null || !shown.isRecycled());
		c.pause().stop().destroy();
		Intent i = nextStarted();
		assertEquals(LanguageSelect.class.getName(), i.getComponent().getClassName());

		ActivityController<LanguageSelect> lc = Robolectric.buildActivity(LanguageSelect.class, i).setup();
		LanguageSelect lang = lc.get();
		lang.findViewById(R.id.lang_select_ok_btn).performClick();
		TextView toast = lang.findViewById(R.id.inforTextView);
		assertEquals("Please select your favaorite language before start game", toast.getText().toString());
		assertNull(nextStarted());
		// Pressing OK with no language picked shows the notice in inforTextView, starts nothing
		// and keeps the screen open.
		assertFalse(lang.isFinishing());

		ListView list = lang.findViewById(R.id.language_list_view);
		assertEquals(Global.KLanguageArray.length, list.getAdapter().getCount());
		// Row 5 becomes language 5, which Global.getLanguage reports once the main menu is built.
		list.performItemClick(list.getAdapter().getView(5, null, list), 5, 5);
		lang.findViewById(R.id.lang_select_ok_btn).performClick();
		i = nextStarted();
		assertEquals(ChessMainActivity.class.getName(), i.getComponent().getClassName());
		assertTrue(lang.isFinishing());
		lc.pause().stop().destroy();
		ChessMainActivity main = Robolectric.buildActivity(ChessMainActivity.class, i).setup().get();
		assertEquals(5, Global.getLanguage());
		// Deutsch: the main menu's titles come in German
		assertEquals("Gegen den Computer", ((TextView) main.findViewById(R.id.playBtnTitle)).getText().toString());
		assertEquals("Partiensammlung", ((TextView) main.findViewById(R.id.replayBtnTitle)).getText().toString());

		// The language is now stored, so a second launch goes straight to the main menu.
		i = launch();
		assertEquals(ChessMainActivity.class.getName(), i.getComponent().getClassName());
	}

	@Test
	public void mainMenuShowsSixTitledButtonsThatOpenTheirScreens() throws Exception {
		ChessMainActivity main = mainMenu().get();
		int[] ids = {R.id.playBtnTitle, R.id.twoPlayBtnTitle, R.id.playEndgameBtnTitle, R.id.replayBtnTitle, R.id.helpBtnTitle, R.id.moreBtnTitle};
		int[] titles = {R.string.MAIN_VIEW_TITLE_PLAY, R.string.MAIN_VIEW_CHESS_DEDUCE_RESEARCH, R.string.MAIN_VIEW_TITLE_PLAY_ENDGAME,
				R.string.MAIN_VIEW_TITLE_REPLAY, R.string.COMMON_HELP, R.string.MAIN_VIEW_MORE_BTN_TITLE};
		// The three arrays run in step: title view, expected string and the screen its click
		// starts; play and two-player both open DroidFish, and endgame and replay both open
		// ChessManualListActivity.
		Class<?>[] opens = {DroidFish.class, DroidFish.class, ChessManualListActivity.class, ChessManualListActivity.class, HelpActivity.class, MoreActivity.class};
		for (int k = 0; k < ids.length; k++) {
			TextView b = main.findViewById(ids[k]);
			assertTrue(b.isShown());
			assertEquals(main.getString(titles[k]), b.getText().toString());
			// performClick returns true only when a click listener ran.
			assertTrue(b.performClick());
			Intent i = nextStarted();
			assertEquals(opens[k].getName(), i.getComponent().getClassName());
		}
	}

	@Test
	public void mainMenuMakesItsFoldersAndUnpacksTheBundledLibraries() throws Exception {
		mainMenu();
		FileUtils f = FileUtils.getInstance();
		// Unpacking finishes after the menu is built, so this waits until both library folders
		// have content, the pdf viewer's index.html is in place and the temp folder is empty
		// again.
		assertTrue(waitFor(() -> hasFolders(f.getChessManualFolderV1()) && hasFolders(f.getChessFenFolderV1())
				&& new File(f.getBookUtilFolder(), "pdfviewer/index.html").isFile()
				&& new File(f.getTempRootFolder()).list().length == 0));
		String[] dirs = {f.getRootFolder(), f.getUserDataRootFolder(), f.getChessManualRootFolder(), f.getChessFenRootFolder(),
				f.getTempRootFolder(), f.getUserSavedFenFolder(), f.getUserDownloadFenFolder(), f.getUserDownloadChessManualFolder(),
				f.getUserSavedChessManualFolder(), f.getUserFavoriteFenFolder(), f.getUserFavoriteManualFolder(),
				f.getPlaySavedGameFolder(), f.getDeduceSavedGameFolder(), f.getUserDownloadChessBookFolder(), f.getBookUtilFolder()};
		for (String d : dirs) {
			// Every folder FileUtils names must exist as a directory after the menu starts.
			assertTrue(d, new File(d).isDirectory());
		}
		// each bundled library folder ("中文---English") holds its .pgn
		for (String lib : new String[] {f.getChessManualFolderV1(), f.getChessFenFolderV1()}) {
			for (File folder : new File(lib).listFiles()) {
				assertTrue(folder.getName(), folder.getName().contains("---"));
				assertTrue(folder.getName(), folder.list((d, n) -> n.endsWith(".pgn")).length > 0);
			}
		}
	}

	@Test
	public void mainMenuTakesItsAdParametersFromTheServerAndAFailedFetchIsSilent() throws Exception {
		// KConfigParam is a static the test rewrites; the finally puts it back for other tests.
		String url = Global.KConfigParam;
		try {
			// Two failing sources: a path under KHttpZone that has no file, and a host that cannot
			// be reached.
			for (String bad : new String[] {Global.KHttpZone + "/myweb/upload/get.action?name=config/none.dat", "http://nohost.chessapp.example/x"}) {
				Global.KConfigParam = bad;
				ChessMainActivity main = mainMenu().get();
				Thread.sleep(500);
				idle(1000);
				assertEquals(100, Global.onePlayScale);
				// After a failed fetch onePlayScale keeps 100, and KOnePlayScale is never stored.
				assertFalse(PreferenceUtil.isContain(main, "KOnePlayScale"));
			}
			Global.KConfigParam = url;
			// With the stub running, the real KConfigParam is answered; the served values land in
			// Global, and onePlayScale is also saved to preferences.
			server.start();
			ChessMainActivity main = mainMenu().get();
			assertTrue(waitFor(() -> Global.onePlayScale == 80));
			assertEquals(90, Global.fightScale);
			assertEquals(40, Global.twoPlayScale);
			assertEquals(30, Global.browsePlayScale);
			assertEquals(35, Global.fullLoadTime);
			assertEquals(18, Global.imgSize);
			assertEquals(80, PreferenceUtil.getInt(main, "KOnePlayScale", 0));
		} finally {
			Global.KConfigParam = url;
		}
	}

	@Test
	public void helpOpensEachOfItsThirteenPages() throws Exception {
		ChessMainActivity main = mainMenu().get();
		main.findViewById(R.id.helpBtnTitle).performClick();
		Intent toHelp = nextStarted();
		HashSet<String> pages = new HashSet<String>();
		for (int k = 1; k <= 13; k++) {
			// Each page starts from a fresh HelpActivity built with the same intent; its item is
			// looked up by the name tv_item1 to tv_item13.
			HelpActivity help = Robolectric.buildActivity(HelpActivity.class, toHelp).setup().get();
			View item = help.findViewById(main.getResources().getIdentifier("tv_item" + k, "id", main.getPackageName()));
			item.performClick();
			item.performClick(); // a double tap opens one page
			Intent i = nextStarted();
			// The second tap must not start another page: after one intent the queue is empty.
			assertNull(nextStarted());
			assertEquals(k, i.getIntExtra("helpdetailid", 0));
			HelpDetailActivity page = Robolectric.buildActivity(HelpDetailActivity.class, i).setup().get();
			String want = main.getString(main.getResources().getIdentifier("help" + k + "Label1", "string", main.getPackageName()));
			assertTrue(want.length() > 0);
			// The page's first child shows help<k>Label1; 13 distinct titles in the set show that
			// no page repeats another.
			assertEquals(want, ((TextView) ((ViewGroup) page.mainView).getChildAt(0)).getText().toString());
			assertEquals(main.getString(R.string.COMMON_HELP), page.headerTextView.getText().toString());
			pages.add(want);
		}
		assertEquals(13, pages.size());
	}

	@Test
	public void moreShowsItsPageInTheWebView() throws Exception {
		ChessMainActivity main = mainMenu().get();
		main.findViewById(R.id.moreBtnTitle).performClick();
		MoreActivity more = Robolectric.buildActivity(MoreActivity.class, nextStarted()).setup().get();
		assertEquals(main.getString(R.string.MORE_PAGE_TITLE), more.headerTextView.getText().toString());
		WebView web = more.findViewById(R.id.webView);
		assertTrue(shadowOf(web).getLastLoadedUrl().endsWith("/myweb/index.action?lang=3"));
		assertTrue(web.getSettings().getJavaScriptEnabled());
		// The WebView stays invisible until its chrome client reports progress 100; the test calls
		// onProgressChanged itself to make it visible.
		assertEquals(View.INVISIBLE, web.getVisibility());
		shadowOf(web).getWebChromeClient().onProgressChanged(web, 100);
		assertEquals(View.VISIBLE, web.getVisibility());
	}

	@Test
	public void aboutShowsVersionAndYear() throws Exception {
		mainMenu();
		SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
		int pos = settings.itemTypes.indexOf(Global.SettingItemType.ESettingAbout);
		ListView lv = settings.findViewById(R.id.setting_list_view);
		// The about row is reached through the settings list, the same way SettingsTest taps its
		// rows.
		lv.performItemClick(lv.getAdapter().getView(pos, null, lv), pos, pos);
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class, nextStarted()).setup().get();
		assertEquals("Version 1.0", ((TextView) about.findViewById(R.id.about_version)).getText().toString());
		String year = String.valueOf(Calendar.getInstance().get(Calendar.YEAR));
		assertEquals(about.getString(R.string.ABOUT_VIEW_COPYRIGHT, year), ((TextView) about.findViewById(R.id.about_copyright_id)).getText().toString());
	}

	MediaPlayer player() {
		// Reads the singleton's private player field only when the instance exists, so checking
		// never creates a BackgroundMusic.
		return BackgroundMusic.IsInstanceCreated() ? (MediaPlayer) ReflectionHelpers.getField(BackgroundMusic.getInstance(RuntimeEnvironment.getApplication()), "player") : null;
	}

	@Test
	public void backgroundMusicPlaysOnTheMainMenuUnlessDisabled() throws Exception {
		ActivityController<ChessMainActivity> c = mainMenu();
		// a fresh install stores KDisableBackgroundMusic=1: no music
		assertEquals(1, PreferenceUtil.getInt(c.get(), "KDisableBackgroundMusic", -1));
		Thread.sleep(300);
		// The sleep gives any start time to happen; the instance must still not exist.
		assertFalse(BackgroundMusic.IsInstanceCreated());
		c.pause().stop().destroy();

		PreferenceUtil.saveInt(c.get(), "KDisableBackgroundMusic", 0);
		c = mainMenu();
		// With the key at 0, a new main menu creates the player and it starts playing.
		assertTrue(waitFor(() -> player() != null && player().isPlaying()));
		c.pause().stop(); // the app leaves the foreground: music pauses
		assertFalse(player().isPlaying());
		c.restart().resume();
		assertTrue(player().isPlaying());

		// music turned off: the ads paused in the background still come back
		PreferenceUtil.saveInt(c.get(), "KDisableBackgroundMusic", 1);
		// AdvUtil's private handler: whether message 899 is queued shows whether ad requests are
		// scheduled, none after stop and queued again after resume.
		Handler adRequests = ReflectionHelpers.getField(AdvUtil.getInstance(), "requestHandler");
		c.pause().stop();
		assertFalse(adRequests.hasMessages(899));
		c.restart().resume();
		// Once the key is 1, music stays paused on resume while the ad requests still return.
		assertFalse(player().isPlaying());
		assertTrue(adRequests.hasMessages(899));
	}

	@Test
	public void interstitialIsRequestedWhenAskedFor() {
		AdmobUtil ad = AdmobUtil.getIntance();
		ad.initAdmob();
		// initAdmob sets isLoading at once; the 100 ms idle lets the load fail and clear it.
		assertTrue(ad.isLoading);
		idle(100); // no ad network here: the load fails, and the next call asks again
		assertFalse(ad.isLoading);
	}
}
