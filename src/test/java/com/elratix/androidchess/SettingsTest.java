/*
 * Drives SettingActivity the way a user does: tap a setting row, build the
 * ChessSettingDetailActivity it started for result, pick a row there, go back and hand the result
 * to onActivityResult. Each test then checks the stored preference int, the shared Global state
 * that changes with it (bitmaps, hint flag, language) and the disclosure text the row shows.
 * TestApp.prepare runs before every test so Global already holds the board, piece, frame and hint
 * bitmaps that the settings replace.
 */
package com.elratix.androidchess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.ListView;

import com.elratix.androidchess.utils.Global;
import com.elratix.androidchess.utils.PreferenceUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	/**
	 * Rebuilt in setUp for every test, after TestApp.prepare has filled Global.
	 */
	SettingActivity settings;

	@Before
	public void setUp() {
		TestApp.prepare();
		settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
	}

	/** Taps the row of the given kind and returns what it started for result (null if nothing). */
	ShadowActivity.IntentForResult tapRow(Global.SettingItemType type) {
		// itemTypes is indexed like the list rows, so the row is found by its setting type; a
		// missing type fails here instead of tapping the wrong row.
		int pos = settings.itemTypes.indexOf(type);
		assertTrue(pos >= 0);
		ListView lv = (ListView) settings.findViewById(R.id.setting_list_view);
		// The row view comes from the adapter so the list's item click listener gets a real view;
		// position and id are both pos.
		lv.performItemClick(lv.getAdapter().getView(pos, null, lv), pos, pos);
		// Robolectric hands back the next start-for-result request and removes it, or null when
		// the tap asked for no result.
		return shadowOf(settings).getNextStartedActivityForResult();
	}

	/** Opens the detail screen the row asks for, taps a row there, goes back and delivers the result. */
	void choose(Global.SettingItemType type, int row) {
		ShadowActivity.IntentForResult req = tapRow(type);
		assertNotNull(req);
		// The detail screen is built from the very intent the row sent, so it sees that row's
		// setting type and current value extras.
		ChessSettingDetailActivity detail = Robolectric.buildActivity(ChessSettingDetailActivity.class, req.intent).setup().get();
		ListView lv = (ListView) detail.findViewById(R.id.setting_detail_list_view);
		lv.performItemClick(lv.getAdapter().getView(row, null, lv), row, row);
		detail.goback();
		int code = shadowOf(detail).getResultCode();
		// The detail screen answers with the request code as its result code, and the test
		// requires that.
		assertEquals(req.requestCode, code);
		// Robolectric does not pass results between activities built separately, so the detail's
		// result intent is handed to the settings screen here; every check after a choose call
		// runs after this step.
		shadowOf(settings).callOnActivityResult(req.requestCode, code, shadowOf(detail).getResultIntent());
	}

	String disclosure(Global.SettingItemType type) {
		// listData is parallel to itemTypes; disclosure is the value text shown on the row.
		return settings.listData.get(settings.itemTypes.indexOf(type)).disclosure;
	}

	int pref(String key) {
		// A default of -1 tells an unset key apart from the 0 that several settings store.
		return PreferenceUtil.getInt(settings, key, -1);
	}

	@Test
	public void boardPiecesAndFrameChangeGlobalBitmaps() {
		Bitmap board = Global.getgInstance().chessBoardBackground;
		choose(Global.SettingItemType.ESettingItemBoardType, 2);
		assertEquals(2, pref(PreferenceUtil.KSettingBoardType));
		assertNotSame(board, Global.getgInstance().chessBoardBackground);
		// The board bitmap held before the pick must be replaced by a new object and be recycled,
		// not just swapped out.
		assertTrue(board.isRecycled());
		assertEquals(settings.getString(R.string.SETTING_BOARD_TYPE_2), disclosure(Global.SettingItemType.ESettingItemBoardType));

		Bitmap queen = Global.getgInstance().pieces.get(1);
		choose(Global.SettingItemType.ESettingItemPieceType, 3);
		assertEquals(3, pref(PreferenceUtil.KSettingPieceType));
		// Piece set 3 still yields 12 bitmaps, and the object at index 1 must differ from the one
		// held before.
		assertEquals(12, Global.getgInstance().pieces.size());
		assertNotSame(queen, Global.getgInstance().pieces.get(1));

		Bitmap frame = Global.getgInstance().playerBitmap;
		choose(Global.SettingItemType.ESettingSelectFrame, 1);
		assertEquals(1, pref(PreferenceUtil.KSelectFrameStyle));
		assertNotSame(frame, Global.getgInstance().playerBitmap);
		// Only the presence of computerBitmap is checked, not whether it changed.
		assertNotNull(Global.getgInstance().computerBitmap);
	}

	@Test
	public void legalMoveHintsOffAndOn() {
		// Hints start on after TestApp.prepare; row 0 stores 0 and turns them off, and row 1 turns
		// them back on.
		assertTrue(Global.getgInstance().showHintSpot);
		choose(Global.SettingItemType.ESettingShowLeagalMoves, 0);
		assertEquals(0, pref(PreferenceUtil.KSettingShowLegalMove));
		assertFalse(Global.getgInstance().showHintSpot);
		assertEquals(settings.getString(R.string.common_off), disclosure(Global.SettingItemType.ESettingShowLeagalMoves));
		choose(Global.SettingItemType.ESettingShowLeagalMoves, 1);
		assertTrue(Global.getgInstance().showHintSpot);

		Bitmap spot = Global.getgInstance().hintSpotBitmap;
		choose(Global.SettingItemType.ESettingLegalMovStyle, 2);
		assertEquals(2, pref(PreferenceUtil.KLegalMoveStyle));
		assertNotSame(spot, Global.getgInstance().hintSpotBitmap);
	}

	@Test
	public void levelsAreStoredAsStrengthValues() {
		PreferenceUtil.saveInt(settings, PreferenceUtil.KPrefStrengthKey, Global.StrengthArray[1]);
		// fillData reloads the rows from preferences, so the value just saved is what the next tap
		// sends.
		settings.fillData();
		ShadowActivity.IntentForResult req = tapRow(Global.SettingItemType.ESettingItemComputerLevel);
		// The extras carry the row's setting type as an int code and the current choice as a list
		// index: stored StrengthArray[1] goes out as 1.
		assertEquals(208, req.intent.getIntExtra("settingtype", -1));
		assertEquals(1, req.intent.getIntExtra("settingvale", -1));
		// A result with no intent is delivered here so the request is consumed before the next
		// tap.
		shadowOf(settings).callOnActivityResult(req.requestCode, 208, null);   // no change

		choose(Global.SettingItemType.ESettingItemComputerLevel, 3);
		// Row 3 stores StrengthArray[3], and reopening sends index 3, so the screen maps stored
		// value to index and back.
		assertEquals(Global.StrengthArray[3], pref(PreferenceUtil.KPrefStrengthKey));
		assertEquals(settings.getString(R.string.SETTING_COMPUTER_LEVEL_VALUE_EXPERT),
				disclosure(Global.SettingItemType.ESettingItemComputerLevel));
		assertEquals(3, tapRow(Global.SettingItemType.ESettingItemComputerLevel).intent.getIntExtra("settingvale", -1));

		choose(Global.SettingItemType.ESettingItemFightComputerLevel, 0);
		assertEquals(Global.StrengthArray[0], pref(PreferenceUtil.KPrefFightStrengthKey));

		// The hint list starts at "hard": its row 1 is "expert".
		PreferenceUtil.saveInt(settings, PreferenceUtil.KPrefHintStrengthKey, Global.StrengthArray[2]);
		settings.fillData();
		choose(Global.SettingItemType.ESettingItemHintLevel, 1);
		// Worked case: hint index is the strength position minus 2, so stored StrengthArray[2]
		// reopens as index 0, and row 1 stores StrengthArray[3], which reopens as 1.
		assertEquals(Global.StrengthArray[3], pref(PreferenceUtil.KPrefHintStrengthKey));
		assertEquals(settings.getString(R.string.SETTING_COMPUTER_LEVEL_VALUE_EXPERT),
				disclosure(Global.SettingItemType.ESettingItemHintLevel));
		assertEquals(1, tapRow(Global.SettingItemType.ESettingItemHintLevel).intent.getIntExtra("settingvale", -1));
	}

	@Test
	public void languageChange() {
		// Language is set to 0 first so choosing row 3 is a real change; Global.getLanguage must
		// then report 3 as well.
		PreferenceUtil.saveInt(settings, PreferenceUtil.KSettingAppLanguageKey, 0);
		settings.fillData();
		choose(Global.SettingItemType.ESettingItemLanguage, 3);
		assertEquals(3, pref(PreferenceUtil.KSettingAppLanguageKey));
		assertEquals(3, Global.getLanguage());
		assertEquals(Global.KLanguageArray[3], disclosure(Global.SettingItemType.ESettingItemLanguage));
	}

	@Test
	public void soundAndSpeedAreStored() {
		choose(Global.SettingItemType.ESettingItemSoundVolume, 4);
		assertEquals(4, pref(PreferenceUtil.KSettingSoundVolume));
		choose(Global.SettingItemType.ESettingItemAutoDuration, 6);
		assertEquals(6, pref(PreferenceUtil.KSettingChessManualPlaySpeed));
		// Speed index 6 is stored and shows as "7'", so the row text is the index plus one.
		assertEquals("7'", disclosure(Global.SettingItemType.ESettingItemAutoDuration));
	}

	@Test
	public void aboutAndHelpOpen() {
		tapRow(Global.SettingItemType.ESettingAbout);
		// The result tapRow returns is ignored for these rows; the started intent is read from the
		// plain started-activity queue.
		Intent next = shadowOf(settings).getNextStartedActivity();
		assertEquals(AboutActivity.class.getName(), next.getComponent().getClassName());
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class, next).setup().get();
		// Building AboutActivity from that intent and seeing it not finish shows it opens with
		// what the row sends.
		assertFalse(about.isFinishing());

		tapRow(Global.SettingItemType.ESettingHelp);
		assertEquals(HelpActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
	}
}
