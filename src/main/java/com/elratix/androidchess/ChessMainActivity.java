/*
 * The main menu screen of a chess app. preInit creates the storage folders and loads cached
 * display and ad settings from preferences into static Global fields. It then starts a background
 * config fetch that can overwrite those settings, and three threads that extract bundled raw
 * archives into their folders. An update check runs 500 ms later. initContentView inflates a pad
 * or phone layout into mainView and wraps it in a ScrollView; mainView must be set before the
 * resume-time language refresh can relabel the buttons. Each button handler records the chosen
 * mode in curFeature and starts the next screen, passing the mode or list type as an enum ordinal
 * in the extras.
 */
package com.elratix.androidchess;

import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.elratix.androidchess.utils.AdvUtil;
import com.elratix.androidchess.utils.BackgroundMusic;
import com.elratix.androidchess.utils.ChessUtils;
import com.elratix.androidchess.utils.FileUtils;
import com.elratix.androidchess.utils.Global;
import com.elratix.androidchess.utils.PopupMenuUtil;
import com.elratix.androidchess.utils.PreferenceUtil;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class ChessMainActivity extends BaseActivity {
	/**
	 * Root of the inflated menu layout; it stays null until initContentView runs, and
	 * updateActivity skips relabelling while it is null.
	 */
	View          mainView   = null;
	/**
	 * Static, so other screens can read the mode the user last picked without the intent; only the
	 * four game handlers below assign it.
	 */
	public static Global.AppFeatureType curFeature;
	ImageView                    topicImageView;
	/**
	 * Holds the update checker created by the delayed runnable in preInit, keeping it referenced
	 * after that runnable returns.
	 */
	UpdateManager                manager;

	@Override
	protected void onResume() {
		super.onResume();
		// Re-applied on every resume so that a language changed on another screen shows up when
		// the user returns here.
		updateLanguage();
	}

	@Override
	protected void onDestroy() {
		// The AdvUtil instance is only created by AdvUtil.initInstance in postInit, so the null
		// check covers a destroy that happens before that.
		if (AdvUtil.getInstance() != null) {
			AdvUtil.getInstance().onDestroy();
		}
		super.onDestroy();

	}

	@Override
	protected void preInit(Bundle savedInstanceState) {
		super.preInit(savedInstanceState);
		// Runs before the unzip threads start, so the temp folder they write their archives into
		// already exists.
		createDirectories();
		// These fallbacks (100, 100, 50, 50, 40, 20) apply only until a fetch succeeds; after that
		// the server values saved by startGetAdmobParameter are read here on the next launch.
		Global.onePlayScale = PreferenceUtil.getInt(this, "KOnePlayScale", 100);
		Global.fightScale = PreferenceUtil.getInt(this, "KFightScale", 100);
		Global.twoPlayScale = PreferenceUtil.getInt(this, "KTwoPlayScale", 50);
		Global.browsePlayScale = PreferenceUtil.getInt(this, "KBrowseScale", 50);
		Global.fullLoadTime = PreferenceUtil.getInt(this, "KFullLoadTime", 40);
		Global.imgSize = PreferenceUtil.getInt(this, "KAdvImageSize", 20);
		// The fetch runs on its own thread and may finish after preInit returns, replacing the
		// Global values at any later point.
		startGetAdmobParameter();
		try {
			// If the native lookup throws, the exception is dropped and Global.KEncryptPasswrod
			// keeps whatever value it already had.
			Global.KEncryptPasswrod = JniUtil.getPW(this);
		} catch (Exception e) {
		}
		// Each of the three threads works on its own target folder and its own temp file name, so
		// they can run at the same time without overwriting each other's files.
		new Thread(new Runnable() {
			public void run() {

				unzipChessManual();
			}
		}).start();
		new Thread(new Runnable() {
			public void run() {

				unzipChessFen();
			}
		}).start();
		new Thread(new Runnable() {
			public void run() {

				unzipChessBookUtil();
			}
		}).start();

		// A Handler created with no arguments posts to the current thread's looper, so the update
		// check runs on the thread that called preInit, 500 ms later.
		new Handler().postDelayed(new Runnable() {
			public void run() {
				manager = new UpdateManager(ChessMainActivity.this);
				manager.checkUpdate(false);
			}
		}, 500);//延迟500ms

	}

	@Override
	protected View initContentView(Bundle savedInstanceState) {
		// The pad layout is chosen only for EDevicePad; every other screen type gets the phone
		// layout.
		if (Global.getgInstance().screenType == Global.DeviceScreenType.EDevicePad) {
			mainView = android.view.View.inflate(this, R.layout.pad_activity_chess_main, null);
		}
		else {
			mainView = android.view.View.inflate(this, R.layout.activity_chess_main, null);
		}

		// The ScrollView, not mainView, becomes the content view, so the menu can scroll when it
		// is taller than the screen.
		ScrollView scroll = new ScrollView(this);
		scroll.addView(mainView);
		ViewGroup.LayoutParams param = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT);
		scroll.setLayoutParams(param);
		scroll.setBackgroundResource(R.color.activity_background_color);
		topicImageView = (ImageView) mainView.findViewById(R.id.headImageView);
		// Uses a topic bitmap only if one was already stored in Global; otherwise the layout's own
		// image stays.
		if (Global.mainViewTopicBm != null) {
			topicImageView.setImageBitmap(Global.mainViewTopicBm);
		}
		boolean hide = true;
		// hide is fixed to true, so the red spot is always made invisible.
		if (hide == true) {
			ImageView redSpotView = (ImageView) mainView.findViewById(R.id.red_spot_id);
			redSpotView.setVisibility(View.INVISIBLE);
		}

		return scroll;
	}

	@Override
	protected void postInit(Bundle savedInstanceState) {
		super.postInit(savedInstanceState);
		hideHeadBar();
		// ChessUtils is initialized before initAllTextFont because that method asks it for the
		// chess font.
		ChessUtils.getInstance().initialize(this);
		initAllTextFont();
		initData();
		MobclickAgent.updateOnlineConfig(this);
		// A stored value of 0, which is also the default when the key is missing, means music is
		// enabled.
		int isdisable = PreferenceUtil.getInt(getApplicationContext(), "KDisableBackgroundMusic", 0);
		if (isdisable == 0) {
			new Thread(new Runnable() {
				public void run() {
					// The instance check keeps a recreated activity from starting a second player.
					// The application context is passed so the player does not hold a reference to
					// this activity.
					if (BackgroundMusic.IsInstanceCreated() == false) {
						BackgroundMusic.getInstance(MyApplication.getAppContext()).playDefaultMusic();
					}
				}
			}).start();
		}
		AdvUtil.initInstance(this);

	}

	/**
	 * Fetches a JSON config and stores six ints in both preferences and Global. The body is parsed
	 * only on HTTP 200. All six getInt calls run before any save, and getInt throws if a key is
	 * missing or not a number, so a partial config changes nothing. Any network or parse error is
	 * caught, and the cached values stay in place.
	 */
	private void startGetAdmobParameter() {
		Thread getThread = new Thread(new Runnable() {
			public void run() {
				try {
					String strResult = "";
					HttpGet httpRequest = new HttpGet(Global.getgInstance().KConfigParam);
					HttpClient httpclient = new DefaultHttpClient();
					HttpResponse httpResponse = httpclient.execute(httpRequest);
					if (httpResponse.getStatusLine().getStatusCode() == 200) {
						strResult = EntityUtils.toString(httpResponse.getEntity());
						JSONObject config = new JSONObject(strResult);

						int oneplay = config.getInt("oneplay");
						int fight = config.getInt("fight");
						int twoplay = config.getInt("twoplay");
						int browse = config.getInt("browse");
						int time = config.getInt("fullloadtime");
						int imageSize = config.getInt("imgsize");
						// The values are saved to preferences so that preInit loads them on the
						// next launch; the Global fields are updated below so the current session
						// uses them too.
						PreferenceUtil.saveInt(ChessMainActivity.this, "KOnePlayScale", oneplay);
						PreferenceUtil.saveInt(ChessMainActivity.this, "KFightScale", fight);
						PreferenceUtil.saveInt(ChessMainActivity.this, "KTwoPlayScale", twoplay);
						PreferenceUtil.saveInt(ChessMainActivity.this, "KBrowseScale", browse);
						PreferenceUtil.saveInt(ChessMainActivity.this, "KFullLoadTime", time);
						PreferenceUtil.saveInt(ChessMainActivity.this, "KAdvImageSize", imageSize);
						Global.onePlayScale = oneplay;
						Global.fightScale = fight;
						Global.twoPlayScale = twoplay;
						Global.browsePlayScale = browse;
						Global.fullLoadTime = time;
						Global.imgSize = imageSize;

					}
				}
				catch (Exception e) {
				}
			}
		});
		getThread.start();
	}

	private void initAllTextFont() {
		// Looked up through the activity rather than mainView, so the content view must already be
		// set; a missing id would make playText null.
		int[] ResIds = {R.id.playBtnTitle, R.id.twoPlayBtnTitle, R.id.playEndgameBtnTitle, R.id.replayBtnTitle, R.id.helpBtnTitle, R.id.moreBtnTitle};
		for (int redID : ResIds) {
			TextView playText = (TextView) findViewById(redID);
			playText.setTypeface(ChessUtils.getInstance().getChessFont());
		}
	}

	@Override
	protected void goback() {
		// Back moves the whole task to the background instead of finishing, so the menu is kept
		// when the user returns.
		moveTaskToBack(true);
	}

	private void updateLanguage() {
		Resources resource     = getResources();
		Configuration configuration = resource.getConfiguration();
		DisplayMetrics dm = resource.getDisplayMetrics();
		// Index mapping: 0 English, 1 simplified Chinese, 2 traditional Chinese, 3 Spanish
		// (Spain), 4 Russian, 5 German, 6 French, 7 Portuguese (Portugal). Any other value, for
		// example 9, falls back to English. Global gets the raw index.
		int language = PreferenceUtil.getInt(this, "KSettingAppLanguageKey", 0);
		Global.setLanguage(language);
		if (language == 0) {
			configuration.locale = Locale.ENGLISH;
		}
		else if (language == 1) {
			configuration.locale = Locale.SIMPLIFIED_CHINESE;
		}
		else if (language == 2) {
			configuration.locale = Locale.TRADITIONAL_CHINESE;
		}
		else if (language == 3) {
			configuration.locale = new Locale("es", "ES");
		}
		else if (language == 4) {
			configuration.locale = new Locale("ru", "RU");
		}
		else if (language == 5) {
			configuration.locale = Locale.GERMAN;
		}
		else if (language == 6) {
			configuration.locale = Locale.FRENCH;
		}
		else if (language == 7) {
			configuration.locale = new Locale("pt", "PT");
		}
		else {
			configuration.locale = Locale.ENGLISH;
		}
		// Applies the locale to this Resources object, so later getString calls resolve in the
		// chosen language. updateActivity then rewrites the labels that were already inflated.
		resource.updateConfiguration(configuration, dm);

		updateActivity();
	}

	private void updateActivity() {
		if (mainView != null) {

			int[] ResIds = {R.id.playBtnTitle, R.id.twoPlayBtnTitle, R.id.playEndgameBtnTitle, R.id.replayBtnTitle, R.id.helpBtnTitle, R.id.moreBtnTitle};
			// Each title is set again from its string resource, because inflated text does not
			// change when the configuration changes.
			TextView tv = (TextView) mainView.findViewById(R.id.playBtnTitle);
			tv.setText(getString(R.string.MAIN_VIEW_TITLE_PLAY));

			tv = (TextView) mainView.findViewById(R.id.twoPlayBtnTitle);
			tv.setText(getString(R.string.MAIN_VIEW_CHESS_DEDUCE_RESEARCH));

			tv = (TextView) mainView.findViewById(R.id.playEndgameBtnTitle);
			tv.setText(getString(R.string.MAIN_VIEW_TITLE_PLAY_ENDGAME));

			tv = (TextView) mainView.findViewById(R.id.replayBtnTitle);
			tv.setText(getString(R.string.MAIN_VIEW_TITLE_REPLAY));

			tv = (TextView) mainView.findViewById(R.id.helpBtnTitle);
			tv.setText(getString(R.string.COMMON_HELP));

			tv = (TextView) mainView.findViewById(R.id.moreBtnTitle);
			tv.setText(getString(R.string.MAIN_VIEW_MORE_BTN_TITLE));

		}
	}

	public void onePlayerClicked(View v) {
		// Global.needReturn(v) decides whether the tap is ignored. When it returns true, neither
		// curFeature nor navigation changes.
		if (Global.needReturn(v) == true) {
			return;
		}
		curFeature = Global.AppFeatureType.EPlayWithComputer;
		Intent myIntent = new Intent(this, DroidFish.class);
		Bundle b = new Bundle();
		// The receiving screen gets the mode as an ordinal, so it must map it back with the same
		// enum order; reordering AppFeatureType changes what is sent.
		b.putInt("KAppFeatureKey", Global.AppFeatureType.EPlayWithComputer.ordinal());
		myIntent.putExtras(b);
		startActivity(myIntent);

	}

	public void twoPlayerClicked(View v) {
		if (Global.needReturn(v) == true) {
			return;
		}
		curFeature = Global.AppFeatureType.EFreeDeduceFen;
		Intent myIntent = new Intent(this, DroidFish.class);
		Bundle b = new Bundle();
		// Opens the same screen as the one-player handler; only the feature ordinal differs.
		b.putInt("KAppFeatureKey", Global.AppFeatureType.EFreeDeduceFen.ordinal());
		myIntent.putExtras(b);
		startActivity(myIntent);
	}

	public void playEndgameClicked(View v) {
		if (Global.needReturn(v) == true) {
			return;
		}
		curFeature = Global.AppFeatureType.EFightWithComputer;
		Intent myIntent = new Intent(this, ChessManualListActivity.class);
		Bundle b = new Bundle();
		// Opens the manual list at the FEN folder root instead of a game screen, while curFeature
		// records the fight mode for whatever follows.
		b.putInt("listtype", ChessManualListActivity.ChessManualListType.EChessFenFolderRoot.ordinal());
		myIntent.putExtras(b);
		startActivity(myIntent);
	}


	public void gameReplayClicked(View v) {
		if (Global.needReturn(v) == true) {
			return;
		}
		curFeature = Global.AppFeatureType.EBrowseChessManual;
		Intent myIntent = new Intent(this, ChessManualListActivity.class);
		Bundle b = new Bundle();
		// Opens the same list screen at the manual folder root, with the browse mode recorded.
		b.putInt("listtype", ChessManualListActivity.ChessManualListType.EChessManualFolderRoot.ordinal());
		myIntent.putExtras(b);
		startActivity(myIntent);
	}

	public void helpClicked(View v) {
		if (Global.needReturn(v) == true) {
			return;
		}
		// The help and more handlers leave curFeature unchanged, so it keeps the last game mode
		// chosen.
		Intent myIntent = new Intent(this, HelpActivity.class);
		startActivity(myIntent);

	}

	public void moreClicked(View v) {
		if (Global.needReturn(v) == true) {
			return;
		}
		Intent myIntent = new Intent(this, MoreActivity.class);
		startActivity(myIntent);
	}


	private void initData() {
		// Default preferences are filled only after ChessUtils and the popup menu are set up.
		ChessUtils.getInstance().initialize(this);
		PopupMenuUtil.getInstance().initView(this);
		initDefaultPreference();
	}

	/**
	 * Each folder path comes from FileUtils and is created only when the path is non-empty, so an
	 * empty path from a getter is skipped rather than passed on.
	 */
	private void createDirectories() {
		String path = FileUtils.getInstance().getRootFolder();
		if (path.length() > 0)
			FileUtils.getInstance().forceDirectoryPath(path);
		path = FileUtils.getInstance().getUserDataRootFolder();
		if (path.length() > 0)
			FileUtils.getInstance().forceDirectoryPath(path);
		path = FileUtils.getInstance().getChessManualRootFolder();
		if (path.length() > 0)
			FileUtils.getInstance().forceDirectoryPath(path);
		path = FileUtils.getInstance().getChessFenRootFolder();
		if (path.length() > 0)
			FileUtils.getInstance().forceDirectoryPath(path);
		path = FileUtils.getInstance().getTempRootFolder();
		if (path.length() > 0)
			FileUtils.getInstance().forceDirectoryPath(path);

		path = FileUtils.getInstance().getUserSavedFenFolder();
		if (path.length() > 0)
			FileUtils.getInstance().forceDirectoryPath(path);

		path = FileUtils.getInstance().getUserDownloadFenFolder();
		if (path.length() > 0)
			FileUtils.getInstance().forceDirectoryPath(path);

		path = FileUtils.getInstance().getUserDownloadChessManualFolder();
		if (path.length() > 0)
			FileUtils.getInstance().forceDirectoryPath(path);

		path = FileUtils.getInstance().getUserSavedChessManualFolder();
		if (path.length() > 0)
			FileUtils.getInstance().forceDirectoryPath(path);

		path = FileUtils.getInstance().getUserFavoriteFenFolder();
		if (path.length() > 0)
			FileUtils.getInstance().forceDirectoryPath(path);

		path = FileUtils.getInstance().getUserFavoriteManualFolder();
		if (path.length() > 0)
			FileUtils.getInstance().forceDirectoryPath(path);

		path = FileUtils.getInstance().getPlaySavedGameFolder();
		if (path.length() > 0)
			FileUtils.getInstance().forceDirectoryPath(path);

		path = FileUtils.getInstance().getDeduceSavedGameFolder();
		if (path.length() > 0)
			FileUtils.getInstance().forceDirectoryPath(path);

		path = FileUtils.getInstance().getUserDownloadChessBookFolder();
		if (path.length() > 0)
			FileUtils.getInstance().forceDirectoryPath(path);

		path = FileUtils.getInstance().getBookUtilFolder();
		if (path.length() > 0)
			FileUtils.getInstance().forceDirectoryPath(path);

	}// createDirectories()

	void initDefaultPreference() {
		// With readAgain set to false, the XML defaults are applied only if they have never been
		// applied before. The four keys below are written only when absent, so a value the user
		// chose is never overwritten.
		PreferenceManager.setDefaultValues(this, R.xml.preferences, false);
		if (PreferenceUtil.isContain(this, "gameMode") == false) {
			// gameMode is stored as the string "1"; the other three keys store ints taken from the
			// Global arrays at indexes 1, 2 and 0.
			PreferenceUtil.saveString(this, "gameMode", "1");
		}
		if (PreferenceUtil.isContain(this, "strength") == false) {
			PreferenceUtil.saveInt(this, "strength", Global.StrengthArray[1]);
		}

		if (PreferenceUtil.isContain(this, "KPrefFightStrengthKey") == false) {
			PreferenceUtil.saveInt(this, "KPrefFightStrengthKey", Global.StrengthArray[2]);
		}

		if (PreferenceUtil.isContain(this, "timeControl") == false) {
			PreferenceUtil.saveInt(this, "timeControl", Global.timeLimitArray[0]);
		}

	}



	/**
	 * Extracts the bundled bookutil archive when its folder is missing or when the shallow
	 * enumeration returns nothing. The raw resource is copied to a temp zip and unzipped into the
	 * folder, and the temp file is then deleted. If the copy fails, that exception is dropped, the
	 * unzip is still tried, and the delete runs either way.
	 */
	private void unzipChessBookUtil() {
		String bookUtilFolder = FileUtils.getInstance().getBookUtilFolder();
		boolean needunzipBookUtil = false;
		File f = new File(bookUtilFolder);
		if (f.exists()) {
			ArrayList<String> array = new ArrayList<String>();
			FileUtils.getInstance().enumShallowFolderInPath(array, bookUtilFolder);
			if (array.size() == 0) {
				needunzipBookUtil = true;
			}
		}
		else {
			needunzipBookUtil = true;
		}
		if (needunzipBookUtil) {
			// Each extractor uses a different temp name in the shared temp folder, because all
			// three run on parallel threads.
			String tempFile = FileUtils.getInstance().getTempRootFolder() + File.separator + "tempbookutil.zip";
			InputStream in;
			int size;
			byte[] buffer;
			try {
				in = getResources().openRawResource(R.raw.bookutil);
				try {
					size = in.available();
					buffer = new byte[size];
					in.read(buffer);
				} finally {
					in.close();
				}
				FileOutputStream fos = new FileOutputStream(tempFile);
				try {
					fos.write(buffer);
					fos.flush();
				} finally {
					fos.close();
				}
			}
			catch (Exception e) {

			}
			//unzip
			try {
				if (FileUtils.getInstance().fileExist(bookUtilFolder) == false) {
					FileUtils.getInstance().forceDirectoryPath(bookUtilFolder);
				}
				FileUtils.UnZipFolder(tempFile, bookUtilFolder);
			}
			catch (Exception e) {
			}

			FileUtils.getInstance().deleteFile(tempFile);
		}
	}

	/**
	 * Same copy, unzip and delete sequence as unzipChessBookUtil, this time for the chessfen
	 * resource and the FEN V1 folder. A folder that already has entries is left untouched.
	 */
	private void unzipChessFen() {
		String fenV1Folder = FileUtils.getInstance().getChessFenFolderV1();
		boolean needunzipmanual = false;
		File   f               = new File(fenV1Folder);
		if (f.exists()) {
			ArrayList<String> array = new ArrayList<String>();
			FileUtils.getInstance().enumShallowFolderInPath(array, fenV1Folder);
			if (array.size() == 0) {
				needunzipmanual = true;
			}
		}
		else {
			needunzipmanual = true;
		}
		if (needunzipmanual) {
			String tempFile = FileUtils.getInstance().getTempRootFolder() + File.separator + "tempfen.pgn";
			InputStream in;
			int         size;
			byte[]      buffer;
			try {
				in = getResources().openRawResource(R.raw.chessfen);
				try {
					size = in.available();
					buffer = new byte[size];
					in.read(buffer);
				} finally {
					in.close();
				}
				FileOutputStream fos = new FileOutputStream(tempFile);
				try {
					fos.write(buffer);
					fos.flush();
				} finally {
					fos.close();
				}
			}
			catch (Exception e) {

			}
			//unzip
			try {
				String filePath = FileUtils.getInstance().getChessFenFolderV1();
				if (FileUtils.getInstance().fileExist(filePath) == false) {
					FileUtils.getInstance().forceDirectoryPath(filePath);
				}
				FileUtils.UnZipFolder(tempFile, filePath);
			}
			catch (Exception e) {

			}

			FileUtils.getInstance().deleteFile(tempFile);
		}
	}

	/**
	 * Same sequence for the chessmanual resource and the manual V1 folder, using its own temp name
	 * so it does not collide with the FEN thread.
	 */
	private void unzipChessManual() {
		String manualV1Folder = FileUtils.getInstance().getChessManualFolderV1();
		boolean needunzipmanual = false;
		File   f                = new File(manualV1Folder);
		if (f.exists()) {
			ArrayList<String> array = new ArrayList<String>();
			FileUtils.getInstance().enumShallowFolderInPath(array, manualV1Folder);
			if (array.size() == 0) {
				needunzipmanual = true;
			}
		}
		else {
			needunzipmanual = true;
		}
		if (needunzipmanual) {
			String tempFile = FileUtils.getInstance().getTempRootFolder() + File.separator + "tempmanual.pgn";
			InputStream in;
			int         size;
			byte[]      buffer;
			try {
				in = getResources().openRawResource(R.raw.chessmanual);
				try {
					size = in.available();
					buffer = new byte[size];
					in.read(buffer);
				} finally {
					in.close();
				}
				FileOutputStream fos = new FileOutputStream(tempFile);
				try {
					fos.write(buffer);
					fos.flush();
				} finally {
					fos.close();
				}
			}
			catch (Exception e) {

			}
			//unzip
			try {
				String filePath = FileUtils.getInstance().getChessManualFolderV1();
				if (FileUtils.getInstance().fileExist(filePath) == false) {
					FileUtils.getInstance().forceDirectoryPath(filePath);
				}
				FileUtils.UnZipFolder(tempFile, filePath);
			}
			catch (Exception e) {

			}

			FileUtils.getInstance().deleteFile(tempFile);
		}
	}
	
}
