/*
 * Holds app-wide constants and a singleton of shared drawing state: folder and file names, server
 * paths, broadcast actions, strength and time tables, and the language list. The static update
 * methods free the old bitmap, pick a sample size from the total RAM that getTotalMemory reads,
 * and decode the drawable chosen by a stored preference index into the singleton's fields.
 * createInstance must run before any of them, since getgInstance returns null until then. The
 * constructor also loads promotion and move-text counters from preferences and builds a
 * device-derived id for the promotion URL. Small helpers cover ad sampling, a double-tap guard,
 * dp/px conversion, Wi-Fi detection and debug logging.
 */
package com.elratix.androidchess.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;

import com.elratix.androidchess.MyApplication;
import com.elratix.androidchess.R;
import com.elratix.androidchess.UpdateManager;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.UUID;

public class Global {
	/**
	 * While this is false, DLog and DAssert do nothing.
	 */
	static final boolean _DEBUG = false;
	public static final String bannerAdmobId = "YOUR_ADMOB_BANNER_ID";
	/**
	 * These four scales are percentages that are meant to be passed to neeShowAdmob.
	 */
	public static int onePlayScale = 100;
	public static int fightScale = 100;
	public static int twoPlayScale = 50;
	public static int browsePlayScale = 50;
	public static int fullLoadTime = 40;
	public static String fullFakeAdmobId = "YOUR_ADMOB_FULL_ID";
	static Global gInstance = null;
	public static final String KUserDataRootFolder = "UserDataRoot";
	public static final String KUserDataChessFenFavorite = "UserChessFenFavorite";
	public static final String KUserDataChessManual = "UserChessManual";
	public static final String KUserDataChessFen = "UserChessFen";
	public static final String KUserDataChessManualFavorite = "UserChessManualFavorite";
	public static final String KUserDataTransChessFen = "UserTransChessFen";
	public static final String KUserDataFavoriteSuffix = "fvor";
	public static final String KUserDataDownloadChessManual = "UserDownloadChessManual";
	public static final String KUserDataDownloadChessFen = "UserDownloadChessFen";
	public static final String KUserDataDownloadChessBook = "UserDownloadChessBook";
	public static final String KUserDataTwoPlayerSuffix = "tp";
	public static final String KUserDataPlayGameSuffix = "pg"; 
	
	public static final String KUserDataPlaySavedGame = "KUserDataPlaySavedGame";//对弈现场
	public static final String KUserDataDeduceSavedGame = "KUserDataDeduceSavedGame";//破解死案现场
	
	
	public static final String KRootFolder = "RootFolder";
	public static final String KChessManualRootFolder = "ChessManualRoot";
	public static final String KChessManualFolderV1 = "chessmanual";
	public static final String KChessManualFileSuffixV1 = "pgn";
	public static final String KChessFenRootFolder = "ChessFenRoot";
	public static final String KBookUtilFolder = "BookUtilFolder";
	public static final String KChessFenFolderV1 = "chessfen";
	public static final String KChessFenFileSuffixV1 = "pgn";
	public static final String KChessFenResultFolder = "ChessFenResultRoot";
	public static final String HangXunTag ="hangxun";
	//the following are parameters for host configure
	public static final String KHttpZone = "http://www.chessapp.example";
	/**
	 * These server paths are non-final and are built from KHttpZone when the class loads, so other
	 * code can replace them at runtime.
	 */
	public static String KConfigParam = KHttpZone + "/myweb/upload/get.action?name=config/androidenglishchess/config.dat";
	public static String KHttpManualBrowseFolderBaseUrl = KHttpZone + "/myweb/upload/list.action?dir=qipu3";
	public static String KHttpFenBrowseFolderBaseUrl = KHttpZone + "/myweb/upload/list.action?dir=qiju3";
	public static String KHttpDownloadManualFileBaseUrl = KHttpZone + "/myweb/upload/get.action?name=qipu3";
	public static String KHttpDownloadFenFileBaseUrl = KHttpZone + "/myweb/upload/get.action?name=qiju3";
	public static final String KChessBookSuffix = "pdf";
	public static String KHttpBookDownloadFolderBaseUrl = KHttpZone + "/myweb/upload/list.action?dir=chessbook1";
	public static String KHttpBookDownloadFileBaseUrl = KHttpZone + "/myweb/upload/get.action?name=chessbook1";
	public static String KEncryptPasswrod = "YOUR_16CHAR_KEY_";
	/**
	 * These are inSampleSize values, and a sample of 2 decodes at half the width and half the
	 * height.
	 */
	public static int KMemBigSample = 1;
	public static int KMemMedSample = 2;
	public static int KMemSmallSample = 3;
	/**
	 * These thresholds are in GB and are compared with getTotalMemory; for example, 1.2 GB lies
	 * between 0.85 and 1.7, so it gets the medium sample of 2.
	 */
	public static double KMemBigThr = 1.7;
	public static double KMemMedThr = 0.85;
	
	public static final int KNumberForEveryPage = 200;
	public static final int KNumberForEveryPgn = 2000;
	public static int ScreenWidthInPixel = 720;
	public static int ScreenHeightInPixel = 1280;
	public static int MaxBoardWidthInPixel = 1360;
	public static int imgSize = 20;
	public static final String KChessFenSuffix = "pgn";
	public static final String KChessManualSuffix = "pgn";
	public static final String KChessListSuffix = "list";
	public static Bitmap mainViewTopicBm = null;
	
	public static final String  LoadDeduceFenBroadcastAction = "com.hangxunspace.freechess.loaddeducefen";//读取棋局破解
	public static final String  EditBoardBroadcastAction = "com.hangxunspace.freechess.editboard";//编辑对弈棋局
	public static final String  DownloadFinishedBroadcastAction = "com.hangxunspace.freechess.downloadfinish";
	public static final String FightWinBroadcastAction = "com.hangxunspace.freechess.fightwin";
	/**
	 * getIndexForStrength maps a strength back to its position in this array.
	 */
	public static final int[] StrengthArray = new int[] {50, 250, 500, 800, 1000};
	/**
	 * Entries are in milliseconds: 0 followed by 2, 5, 10 and 15 minutes.
	 */
	public static final int[] timeLimitArray = new int[] {0, 60 * 2 * 1000, 60 * 5 * 1000, 60 * 10 * 1000, 60 * 15 * 1000};
	public static final int[] levelTimeLimit = new int[] {18000,
														48000,
														90000,
														180000,
														300000,
															
														};
	public static String[] KLanguageArray = new String[] {
														"English",
														"简体中文 (Chinese, Simplified)",
														"繁體中文 (Chinese, Traditional)",
														"Español (Spanish)",
														"P\u0443\u0441\u0441\u043a\u0438\u0439 (Russian)",
														"Deutsch (German)",
														"Français (French)",
														"Português (Portuguese)"
	};
	/**
	 * The value -1 marks that nothing is cached yet, so getLanguage reads the preference on its
	 * first call.
	 */
	static int langNum = -1;
	
	/**
	 * The value rnd is uniform over 1..100, so this returns true with probability scale/100; a
	 * scale of 100 always returns true, 50 returns true about half the time, and 0 never does.
	 */
	public static boolean neeShowAdmob(int scale){
		int rnd = (int)(Math.random()*100+1); 
		if(rnd <= scale){
			return true;
		}else{
			return false;
		}
	}
	
	/**
	 * setLanguage only changes this cache, so it does not persist the value; persisting is the
	 * caller's job.
	 */
	public static int getLanguage(){
		if(langNum < 0){
			langNum = PreferenceUtil.getInt(MyApplication.getAppContext(), "KSettingAppLanguageKey", 0);
		}
		return langNum;
	}
	
	public static void setLanguage(int l){
		langNum = l;
	}
	
	/**
	 * A strength that matches no entry falls into the last branch; for example, 300 returns 4, the
	 * same index as 1000.
	 */
	public static int getIndexForStrength(int strength){
		int index = 0;
		if(strength == StrengthArray[0]){
			index = 0;
		}else if(strength == StrengthArray[1]){
			index = 1;
		}else if(strength == StrengthArray[2]){
			index = 2;
		}else if(strength == StrengthArray[3]){
			index = 3;
		}else if(strength == StrengthArray[4]){
			index = 4;
		}else{
			index = 4;
		}
		return index;
	}

	/*
	 * true if the view was already clicked less than a second ago
	 */
	public static boolean needReturn(View v){
		// The view's tag holds the time of the last accepted click as a Long, and a missing tag
		// counts as 0, so the first click is always accepted.
		boolean result = false;
		if(v != null){
			try{
				// A tag that is not a Long throws ClassCastException, which the catch swallows, so
				// such views are never blocked.
				Long tag = (Long)v.getTag();
				if(tag == null){
					tag = new Long(0);
				}
				long old = tag;
				long cur = System.currentTimeMillis();
				// The timestamp is updated only when a click is accepted, so rapid taps are all
				// measured from the last accepted one. abs keeps a clock that moved backwards from
				// blocking clicks.
				if(Math.abs(cur-old) >= 1000){
					v.setTag(new Long(cur));
				}else{
					result = true;
				}
			}catch (Exception e){
			}
		}
		return result;
	}
	
 

	/**
	 * 根据手机的分辨率从 dp 的单位 转成为 px(像素)
	 */
	public static int dip2px(float dpValue) {
		final float scale = MyApplication.getAppContext().getResources()
				.getDisplayMetrics().density;
		// Adding 0.5 before truncation rounds positive values to the nearest pixel; at density
		// 2.0, 10.3 dp gives 20.6 + 0.5 = 21.1, which becomes 21.
		return (int) (dpValue * scale + 0.5f);
	}

	/**
	 * 根据手机的分辨率从 px(像素) 的单位 转成为 dp
	 */
	public static int px2dip(float pxValue) {
		final float scale = MyApplication.getAppContext().getResources()
				.getDisplayMetrics().density;
		// This is the inverse of dip2px with the same rounding; at density 3.0, 50 px gives 16.67
		// + 0.5, which becomes 17.
		return (int) (pxValue / scale + 0.5f);
	}
	
	public static void updateMainViewTopic(){
		// The old bitmap is recycled first so that its pixel memory is freed before the new decode
		// allocates; System.gc is only a request.
		if (mainViewTopicBm != null && !mainViewTopicBm.isRecycled()) {
			mainViewTopicBm.recycle();
			mainViewTopicBm = null;
		}
		System.gc();
		BitmapFactory.Options opts = new BitmapFactory.Options();
		// The same three-way sample choice is repeated in every update method, so changing the
		// thresholds affects every shared bitmap.
		double mem = getTotalMemory();
		if(mem >= KMemBigThr){
			opts.inSampleSize = KMemBigSample;
		}else if(mem <= KMemMedThr){
			opts.inSampleSize = KMemSmallSample;
		}else{
			opts.inSampleSize = KMemMedSample;
		}
		mainViewTopicBm = BitmapFactory.decodeResource(MyApplication.getAppContext().getResources(), R.drawable.ipad_toppic, opts);
	}
	
	public static void updateShowHintSpot(){
		// A stored value of 0 hides the hint spot and any other value shows it; the default is
		// shown. The singleton must already exist.
		int value = PreferenceUtil.getInt(MyApplication.getAppContext(), "KSettingShowLegalMove", 1);
		if(value == 0){
			getgInstance().showHintSpot = false;
		}else{
			getgInstance().showHintSpot = true;
		}
	}
	/*
	 * update hint spot
	 */
	public static void updateHintSpot(){
		if (getgInstance().hintSpotBitmap != null && !getgInstance().hintSpotBitmap.isRecycled()) {
			getgInstance().hintSpotBitmap.recycle();
			getgInstance().hintSpotBitmap = null;
		}
		System.gc();
		// The stored style indexes a three-entry array, so the value must be 0, 1 or 2.
		int vscreen = PreferenceUtil.getInt(MyApplication.getAppContext(), "KLegalMoveStyle", 0);
		int drawGreenId1[] = new int[] {
				R.drawable.ipad_tishi1,
				R.drawable.ipad_tishi2,
				R.drawable.ipad_tishi3
		};
		BitmapFactory.Options opts = new BitmapFactory.Options();
		double mem = getTotalMemory();
		if(mem >= KMemBigThr){
			opts.inSampleSize = KMemBigSample;
		}else if(mem <= KMemMedThr){
			opts.inSampleSize = KMemSmallSample;
		}else{
			opts.inSampleSize = KMemMedSample;
		}
		getgInstance().hintSpotBitmap = BitmapFactory.decodeResource(MyApplication.getAppContext().getResources(), drawGreenId1[vscreen], opts);
	}
	
	/*
	 * update hint framework
	 */
	public static void updateFrame(){
		// Both frame bitmaps are freed before either is reloaded, so they always come from the
		// same style index.
		if (getgInstance().playerBitmap != null && !getgInstance().playerBitmap.isRecycled()) {
			getgInstance().playerBitmap.recycle();
			getgInstance().playerBitmap = null;
		}
		if (getgInstance().computerBitmap != null && !getgInstance().computerBitmap.isRecycled()) {
			getgInstance().computerBitmap.recycle();
			getgInstance().computerBitmap = null;
		}
		System.gc();
		int vscreen = PreferenceUtil.getInt(MyApplication.getAppContext(), "KSelectFrameStyle", 0);
		int drawGreenId[] = new int[] {
				R.drawable.ipad_selected_green,
				R.drawable.ipad_selected_green2,
				R.drawable.ipad_selected_green3
		};
		int drawRedId[] = new int[] {
				R.drawable.ipad_selected_red,
				R.drawable.ipad_selected_red2,
				R.drawable.ipad_selected_red3
		};
		BitmapFactory.Options opts = new BitmapFactory.Options();
		double mem = getTotalMemory();
		if(mem >= KMemBigThr){
			opts.inSampleSize = KMemBigSample;
		}else if(mem <= KMemMedThr){
			opts.inSampleSize = KMemSmallSample;
		}else{
			opts.inSampleSize = KMemMedSample;
		}
		// The player gets the red frame and the computer gets the green one; both share one
		// options object and therefore one sample size.
		getgInstance().playerBitmap = BitmapFactory.decodeResource(MyApplication.getAppContext().getResources(), drawRedId[vscreen], opts);
		getgInstance().computerBitmap = BitmapFactory.decodeResource(MyApplication.getAppContext().getResources(), drawGreenId[vscreen], opts);
	}
	
	/**
	 * updateBoard and updatePieces are synchronized on the class, so calls to these two do not
	 * interleave; the other update methods are not synchronized.
	 */
	public static synchronized void updateBoard(){
		// The stored board type indexes a five-entry array, so the value must be 0 to 4.
		int vscreen = PreferenceUtil.getInt(MyApplication.getAppContext(), "KSettingBoardType", 0);
		int drawId[] = new int[] {
				R.drawable.ipad_board1,
				R.drawable.ipad_board2,
				R.drawable.ipad_board3,
				R.drawable.ipad_board4,
				R.drawable.ipad_board5
		};
		
		if(getgInstance().chessBoardBackground != null && !getgInstance().chessBoardBackground.isRecycled()){
			getgInstance().chessBoardBackground.recycle();
			getgInstance().chessBoardBackground = null; 
		}
		System.gc();
		BitmapFactory.Options opts = new BitmapFactory.Options();
		double mem = getTotalMemory();
		if(mem >= KMemBigThr){
			opts.inSampleSize = KMemBigSample;
		}else if(mem <= KMemMedThr){
			opts.inSampleSize = KMemSmallSample;
		}else{
			opts.inSampleSize = KMemMedSample;
		}
		getgInstance().chessBoardBackground = BitmapFactory.decodeResource(MyApplication.getAppContext().getResources(), drawId[vscreen], opts);
	}
	
	public static synchronized void updatePieces(){
		if(getgInstance().pieces != null && getgInstance().pieces.size() > 0){
			// The loop walks backwards so that each remove(i) leaves the remaining lower indices
			// unchanged, and it recycles every bitmap after taking it out of the list.
			for(int i = getgInstance().pieces.size()-1; i >= 0; i--){
				Bitmap bm = getgInstance().pieces.get(i);
				getgInstance().pieces.remove(i);
				if(bm != null && !bm.isRecycled()){
					bm.recycle();
				}
			}
			System.gc();
		}
		// A fresh list is always created, even when there was no previous one.
		getgInstance().pieces = new ArrayList<Bitmap> ();
		int vscreen = PreferenceUtil.getInt(MyApplication.getAppContext(), "KSettingPieceType", 0);
		int drawId[] = null;
			if(vscreen == 0){
				// Each set lists six _w drawables followed by the six _b drawables in the same
				// order, and the list position follows this order.
				drawId = new int[] {
						R.drawable.ipad_chess_wang_w,
						R.drawable.ipad_chess_hou_w, 
						R.drawable.ipad_chess_che_w,
						R.drawable.ipad_chess_xiang_w, 
						R.drawable.ipad_chess_ma_w,
						R.drawable.ipad_chess_bing_w, 
						R.drawable.ipad_chess_wang_b,
						R.drawable.ipad_chess_hou_b, 
						R.drawable.ipad_chess_che_b,
						R.drawable.ipad_chess_xiang_b, 
						R.drawable.ipad_chess_ma_b,
						R.drawable.ipad_chess_bing_b 
				};
			}else if(vscreen == 1){
				drawId = new int[] {
						R.drawable.ipad_chess_wang_w1,
						R.drawable.ipad_chess_hou_w1, 
						R.drawable.ipad_chess_che_w1,
						R.drawable.ipad_chess_xiang_w1, 
						R.drawable.ipad_chess_ma_w1,
						R.drawable.ipad_chess_bing_w1, 
						R.drawable.ipad_chess_wang_b1,
						R.drawable.ipad_chess_hou_b1, 
						R.drawable.ipad_chess_che_b1,
						R.drawable.ipad_chess_xiang_b1, 
						R.drawable.ipad_chess_ma_b1,
						R.drawable.ipad_chess_bing_b1 
				};
			}else if(vscreen == 2){
				drawId = new int[] {
						R.drawable.ipad_chess_wang_w2,
						R.drawable.ipad_chess_hou_w2, 
						R.drawable.ipad_chess_che_w2,
						R.drawable.ipad_chess_xiang_w2, 
						R.drawable.ipad_chess_ma_w2,
						R.drawable.ipad_chess_bing_w2, 
						R.drawable.ipad_chess_wang_b2,
						R.drawable.ipad_chess_hou_b2, 
						R.drawable.ipad_chess_che_b2,
						R.drawable.ipad_chess_xiang_b2, 
						R.drawable.ipad_chess_ma_b2,
						R.drawable.ipad_chess_bing_b2 
				};
			}else if(vscreen == 3){
				drawId = new int[] {
						R.drawable.ipad_chess_wang_w3,
						R.drawable.ipad_chess_hou_w3, 
						R.drawable.ipad_chess_che_w3,
						R.drawable.ipad_chess_xiang_w3, 
						R.drawable.ipad_chess_ma_w3,
						R.drawable.ipad_chess_bing_w3, 
						R.drawable.ipad_chess_wang_b3,
						R.drawable.ipad_chess_hou_b3, 
						R.drawable.ipad_chess_che_b3,
						R.drawable.ipad_chess_xiang_b3, 
						R.drawable.ipad_chess_ma_b3,
						R.drawable.ipad_chess_bing_b3 
				};
			}else if(vscreen == 4){
				drawId = new int[] {
						R.drawable.ipad_chess_wang_w4,
						R.drawable.ipad_chess_hou_w4, 
						R.drawable.ipad_chess_che_w4,
						R.drawable.ipad_chess_xiang_w4, 
						R.drawable.ipad_chess_ma_w4,
						R.drawable.ipad_chess_bing_w4, 
						R.drawable.ipad_chess_wang_b4,
						R.drawable.ipad_chess_hou_b4, 
						R.drawable.ipad_chess_che_b4,
						R.drawable.ipad_chess_xiang_b4, 
						R.drawable.ipad_chess_ma_b4,
						R.drawable.ipad_chess_bing_b4 
				};
			}else{
				// Any stored type other than 1 to 4 falls back to the first set, so unlike the
				// board, an unknown piece type cannot go out of range.
				drawId = new int[] {
						R.drawable.ipad_chess_wang_w,
						R.drawable.ipad_chess_hou_w, 
						R.drawable.ipad_chess_che_w,
						R.drawable.ipad_chess_xiang_w, 
						R.drawable.ipad_chess_ma_w,
						R.drawable.ipad_chess_bing_w, 
						R.drawable.ipad_chess_wang_b,
						R.drawable.ipad_chess_hou_b, 
						R.drawable.ipad_chess_che_b,
						R.drawable.ipad_chess_xiang_b, 
						R.drawable.ipad_chess_ma_b,
						R.drawable.ipad_chess_bing_b 
				};
			}
			
			
		BitmapFactory.Options opts = new BitmapFactory.Options();
		double mem = getTotalMemory();
		if(mem >= KMemBigThr){
			opts.inSampleSize = KMemBigSample;
		}else if(mem <= KMemMedThr){
			opts.inSampleSize = KMemSmallSample;
		}else{
			opts.inSampleSize = KMemMedSample;
		}
		// One bitmap is decoded per id, so pieces ends with twelve entries in the order of drawId.
		for(int i = 0; i < drawId.length; i++){
			getgInstance().pieces.add(BitmapFactory.decodeResource(MyApplication.getAppContext().getResources(), drawId[i], opts));
		}
	}
	
	/**
	 * These per-instance fields are filled only by the static update methods above.
	 */
	public Bitmap chessBoardBackground = null;
	public ArrayList<Bitmap> pieces = null;
	public Bitmap playerBitmap = null;
	public Bitmap computerBitmap = null;
	public  Bitmap hintSpotBitmap = null;
	public boolean showHintSpot = false;
	public int screenInch = 5;
	public DeviceScreenType screenType = DeviceScreenType.EDevicePhone;
	
	public enum DeviceScreenType{
		EDevicePhone,	//手机 分辨率各种
		EDevicePad,		//各式平板
		EdeviceNatural //自然分辨率
	}
	
	/**
	 * The constructor is private, so instances come only from createInstance. It reads the
	 * counters first, then derives uuidString, then formats promoteUrl with the host, that id and
	 * app number 3.
	 */
	private Global(){
		initParam();
		uuidString = getUniquePsuedoID();
		promoteUrl = String.format("%s/myweb/promote.action?userid=%s&app=%d", Global.KHttpZone, uuidString, 3);
	}
	
	/**
	 * Both accessors return the same field, which is null until createInstance has run.
	 */
	public static Global getOnlyInstance(){
		return gInstance;
	}
	
	public static Global getgInstance(){
		return gInstance;
	}
	
	
	/**
	 * Each call builds a new instance and rereads the preferences; the bitmaps of the new instance
	 * stay null until the update methods are called.
	 */
	public static void createInstance(){
		
		gInstance = new Global();
	}
	
	/**
	 * The check compares references against direct children only, so nested descendants are not
	 * found; a null layout or view returns false.
	 */
	public static boolean isContainSubView(RelativeLayout rootLayout, View subView){
		boolean result = false;
		if(rootLayout != null && subView != null){
			int count = rootLayout.getChildCount();
			for(int i = 0; i < count; i++){
				View v = rootLayout.getChildAt(i);
				if(v == subView){
					result = true;
					break;
				}
			}
		}
		return result;
	}
	
	UpdateManager manager = null;
	
	/**
	 * The manager is kept in a field so that it stays referenced after this method returns.
	 */
	public void startCheckUpdate(){
		manager = new UpdateManager(MyApplication.getAppContext());
		// 检查软件更新
		manager.checkUpdate(true);
	}
	
	//used for app feature enable key
    public enum AppFeatureType {
		EPlayWithComputer,
		EFightWithComputer,
		EBrowseChessManual,
		EFightTempFen,
		EFreeDeduceFen,
		EDeduceTempFen,
		EFenAnswer,
		EManualPreview
	}
    
	
	/**
	 * When enabled, output goes to the log under HangXunTag at debug level.
	 */
	public static void DLog(String msg) {
		if(_DEBUG){
			Log.d(HangXunTag, msg);
		}
	}
	
	public static void DAssert(boolean bAssert) {
		if(_DEBUG){
			if(!bAssert){
				// This fires only when _DEBUG is true and Java assertions are enabled at runtime.
				assert(false);
			}
		}
	}
	
	/**
	 * App feature key
	 */
	public final static String KAppFeatureKey = "KAppFeatureKey";
	/*
	 * 游戏设置
	 */
	public enum SettingItemType{
		ESettingPlayerColor,
		ESettingItemComputerLevel,
		ESettingItemHintLevel,
		ESettingItemFightComputerLevel,
		ESettingShowLeagalMoves,
		ESettingPlayStyle,
		ESettingItemSoundVolume,
		ESettingItemBoardType,
		ESettingItemPieceType,
		ESettingItemPieceAnimation,
		ESettingItemRemoveAdv,
		ESettingItemHistoryScore,
		ESettingItemAbout,
		ESettingItemAutoDuration,
		ESettingItemRevertBoard,
		ESettingItemLanguage,
		ESettingItemPieceDirection,
		ESettingHelp,
		ESettingAbout,
		ESettingLegalMovStyle,
		ESettingSelectFrame,
		ESettingUpdateApp, //应用更新

		ESettingBackgroundMusic,
		ESettingDisableMoveStepText //禁止显示走子文本
	}
	
	/**
	 * The defaults here are overwritten in the constructor by initParam, whose own fallback for
	 * the threshold is 5.
	 */
	public int promoteThreshold = 8;
	public int promoteTime = 0;
	public int shareTime = 0;
	//promote url
	public String promoteUrl = ""; //format("%s/myweb/promote.action?userid=%s&app=%d", host, uuid, 3)
	public int disableMoveStepText = 0;
	
	/**
	 * Each field takes its stored preference, or the default shown when nothing is stored.
	 */
	private void initParam(){
		promoteTime = PreferenceUtil.getInt(MyApplication.getAppContext(), "KPromoteTime", 0);
		shareTime = PreferenceUtil.getInt(MyApplication.getAppContext(), "KUserShareTime", 0);
		promoteThreshold = PreferenceUtil.getInt(MyApplication.getAppContext(), "KUserPromoteThreshold", 5);
		disableMoveStepText = PreferenceUtil.getInt(MyApplication.getAppContext(), "KDisableShowMoveStepText", 0);
	}
	
	/**
	 * This keeps the field and the stored preference in step, so a new instance sees the same
	 * value.
	 */
	public void updateParamDisableMoveStepText(int value){
		disableMoveStepText = value;
		PreferenceUtil.saveInt(MyApplication.getAppContext(), "KDisableShowMoveStepText", value);
	}
	/**
	 * Both values are written to the field and to preferences under the same keys that initParam
	 * reads.
	 */
	public void updatePromoteParam(int p, int maxp){
		promoteTime = p;
		promoteThreshold = maxp;
		PreferenceUtil.saveInt(MyApplication.getAppContext(), "KPromoteTime", p);
		PreferenceUtil.saveInt(MyApplication.getAppContext(), "KUserPromoteThreshold", maxp);
	}
	public String uuidString = null;
	private static String getUniquePsuedoID() {
	    // The result is "35" followed by 13 digits, each being the length of one Build string mod
	    // 10; for example, a BOARD value of length 7 contributes the digit 7.
	    String m_szDevIDShort = "35" + (Build.BOARD.length() % 10) + (Build.BRAND.length() % 10) + (Build.CPU_ABI.length() % 10)
	            + (Build.DEVICE.length() % 10) + (Build.DISPLAY.length() % 10) + (Build.HOST.length() % 10)
	            + (Build.ID.length() % 10) + (Build.MANUFACTURER.length() % 10) + (Build.MODEL.length() % 10)
	            + (Build.PRODUCT.length() % 10) + (Build.TAGS.length() % 10) + (Build.TYPE.length() % 10)
	            + (Build.USER.length() % 10);
	    String serial = null;
	    String uuid = null;
	    try
	    {
	        // SERIAL is read through reflection, so any failure, including a null value, lands in
	        // the catch.
	        serial = android.os.Build.class.getField("SERIAL").get(null).toString();
	        // The two String hash codes become the most and least significant 64 bits of the UUID.
	        // Because the same device fields give the same hashes, the id stays stable across
	        // runs.
	        uuid = new UUID(m_szDevIDShort.hashCode(), serial.hashCode()).toString();
	    }
	    catch (Exception exception)
	    {
	        // A fixed fallback serial keeps the id deterministic when the real serial cannot be
	        // read.
	        serial = "12345677744"; // 随便一个初始化
	        uuid = new UUID(m_szDevIDShort.hashCode(), serial.hashCode()).toString();
	    }

	    return uuid;
	}
	
	/*
	 * is wifi 
	 * true is wifi
	 * false is other
	 */
	public static boolean isWifi(Context mContext) {  
		  
	      // The context must not be null. With no active network, or any type other than
	      // TYPE_WIFI, this returns false.
	      ConnectivityManager connectivityManager = (ConnectivityManager) mContext  
	              .getSystemService(Context.CONNECTIVITY_SERVICE);  
	      NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();  
	      if (activeNetInfo != null  
	              && activeNetInfo.getType() == ConnectivityManager.TYPE_WIFI) {  
	          return true;  
	      }  
	      return false;  
	}  
    
	 public static double getTotalMemory() {   
		  
		  	String memInfoPath = "/proc/meminfo";// 系统内存信息文件   
		  	String firstLine;   
		  	String[] tokens;   
		  	double initial_memory = 0;   
		  	// Any failure in reading or parsing returns 2, which falls in the big-memory branch of
		  	// the update methods because 2 ≥ 1.7.
		  	double  ret = 2;
	    try {   
	      FileReader localFileReader = new FileReader(memInfoPath);   
	      BufferedReader localBufferedReader = new BufferedReader(   
	          localFileReader, 8192);   
	      // 读取meminfo第一行，系统总内存大小   
	      firstLine = localBufferedReader.readLine();
	      // A first line such as "MemTotal:   3874516 kB" splits on runs of whitespace into
	      // "MemTotal:", "3874516" and "kB", so tokens[1] is the size in kB.
	      tokens = firstLine.split("\\s+");   
	      for (String num : tokens) {   
	        // Each token is logged with the whole first line as the tag.
	        Log.i(firstLine, num + "\t");   
	      }   
	      // 获得系统总内存，单位是KB   
	      long totalKb = Integer.valueOf(tokens[1]).intValue();   
	      //转换为GB   
	      initial_memory = totalKb * 1.0 / 1024 / 1024;
	      localBufferedReader.close();   
	      ret = initial_memory;
	    } catch (Exception e) {   
	    }   
	    return ret;   
	  }  
	/**
	 * This is the standard FEN for the initial chess position, with white to move and all castling
	 * rights available.
	 */
	public static String startPosFEN = "rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq - 0 1";
}
