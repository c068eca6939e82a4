/*
 * Settings screen built on two parallel lists: listData holds the row items the adapter shows, and
 * itemTypes holds the kind of each row. fillData rebuilds both lists from the stored preferences
 * and turns each stored value into a row index and a display text. A tap calls didSelectItem,
 * which finds the row's type by its position. Action rows start their screen or the update check.
 * Other rows open the detail screen with the detail type from DETAIL_TYPES as request code and the
 * row index as current value. onActivityResult maps the returned index back to a stored value,
 * saves and applies it, then calls fillData so the list shows the new value.
 */
package com.elratix.androidchess;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.elratix.androidchess.utils.Global;
import com.elratix.androidchess.utils.PreferenceUtil;
import com.elratix.androidchess.utils.SettingSelectDelegate;
import com.elratix.androidchess.utils.SoundUtil;

import java.util.ArrayList;

/**
 * Settings list. Each row shows a setting and its current value; a tap opens
 * ChessSettingDetailActivity for result (or About, Help, the update check). The returned row is
 * stored under the row's key and applied at once.
 */
public class SettingActivity extends BaseActivity implements SettingSelectDelegate {
	View mainView;
	ListView settingList;
	AdapterSetting adapter;
	/**
	 * Rows as shown, in display order. Every addItem call appends to this list and to itemTypes
	 * together, so the same index addresses both.
	 */
	ArrayList<AdapterSetting.SettingItem> listData = new ArrayList<AdapterSetting.SettingItem>();
	/**
	 * Parallel to listData: the kind of each row.
	 */
	ArrayList<Global.SettingItemType> itemTypes = new ArrayList<Global.SettingItemType>();

	/**
	 * Detail types of ChessSettingDetailActivity, indexed like TYPES.
	 */
	static final Global.SettingItemType[] TYPES = {
			Global.SettingItemType.ESettingItemComputerLevel,
			Global.SettingItemType.ESettingItemFightComputerLevel,
			Global.SettingItemType.ESettingItemHintLevel,
			Global.SettingItemType.ESettingItemBoardType,
			Global.SettingItemType.ESettingItemPieceType,
			Global.SettingItemType.ESettingItemPieceDirection,
			Global.SettingItemType.ESettingSelectFrame,
			Global.SettingItemType.ESettingItemSoundVolume,
			Global.SettingItemType.ESettingItemLanguage,
			Global.SettingItemType.ESettingShowLeagalMoves,
			Global.SettingItemType.ESettingLegalMovStyle,
			Global.SettingItemType.ESettingBackgroundMusic,
			Global.SettingItemType.ESettingDisableMoveStepText,
			Global.SettingItemType.ESettingItemAutoDuration
	};
	/**
	 * Entry i is the detail type for TYPES[i], so the two arrays must keep the same length and
	 * order. detailTypeOf relies on that positional pairing, and the onActivityResult cases use
	 * these values.
	 */
	static final int[] DETAIL_TYPES = {208, 199, 212, 200, 201, 202, 203, 204, 205, 206, 207, 210, 211, 209};

	@Override
	protected View initContentView(Bundle savedInstanceState) {
		mainView = View.inflate(this, R.layout.activity_setting, null);
		settingList = (ListView) mainView.findViewById(R.id.setting_list_view);
		return mainView;
	}

	@Override
	protected void postInit(Bundle savedInstanceState) {
		super.postInit(savedInstanceState);
		setLeftBtnListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!Global.needReturn(v)) {
					goback();
				}
			}
		});
		hideRightBtn();
		setHeaderTitle(getString(R.string.PAGE_SETTING_TITLE));

		// The adapter must exist before fillData runs, because addItem creates each row as an
		// inner instance of the adapter and fillData ends by notifying it.
		adapter = new AdapterSetting(listData);
		fillData();
		settingList.setAdapter(adapter);
		settingList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The clicked position indexes listData directly. addItem always sets the listener
				// to this activity, so the call lands in didSelectItem.
				AdapterSetting.SettingItem item = listData.get(position);
				if (item.listener != null) {
					item.listener.didSelectItem(item);
				}
			}
		});
	}

	int getPref(String key, int def) {
		return PreferenceUtil.getInt(this, key, def);
	}

	/**
	 * Rebuilds every row from the stored values.
	 */
	void fillData() {
		// Both lists are cleared together so they stay parallel while being rebuilt.
		listData.clear();
		itemTypes.clear();
		String[] levels = {getString(R.string.SETTING_COMPUTER_LEVEL_VALUE_EASY),
				getString(R.string.SETTING_COMPUTER_LEVEL_VALUE_NORMAL),
				getString(R.string.SETTING_COMPUTER_LEVEL_VALUE_HARD),
				getString(R.string.SETTING_COMPUTER_LEVEL_VALUE_EXPERT),
				getString(R.string.SETTING_COMPUTER_LEVEL_VALUE_SUPER_EXPERT)};

		// The preference stores a StrengthArray value, not an index. getIndexForStrength turns it
		// back into the index into levels, and that index is also the row value sent to the detail
		// screen.
		int level = Global.getIndexForStrength(getPref(PreferenceUtil.KPrefStrengthKey, Global.StrengthArray[1]));
		addItem(Global.SettingItemType.ESettingItemComputerLevel, getString(R.string.SETTING_COMPUTER_LEVEL),
				PreferenceUtil.KPrefStrengthKey, levels[level], level);

		level = Global.getIndexForStrength(getPref(PreferenceUtil.KPrefFightStrengthKey, Global.StrengthArray[2]));
		addItem(Global.SettingItemType.ESettingItemFightComputerLevel,
				getString(R.string.SETTING_COMPUTER_LEVEL) + " - " + getString(R.string.MAIN_VIEW_TITLE_PLAY_ENDGAME),
				PreferenceUtil.KPrefFightStrengthKey, levels[level], level);

		// The hint list starts at "hard" (StrengthArray[2]), so its row is the level index - 2.
		level = Math.max(0, Global.getIndexForStrength(getPref(PreferenceUtil.KPrefHintStrengthKey, Global.StrengthArray[2])) - 2);
		// The row value is the position in the shorter hint list, while the label uses the full
		// levels list. Example: a stored StrengthArray[3] gives index 3, row 1 and label
		// levels[3]. A lower stored level is clamped to row 0 and shows levels[2].
		addItem(Global.SettingItemType.ESettingItemHintLevel, getString(R.string.SETTING_HINT_LEVEL),
				PreferenceUtil.KPrefHintStrengthKey, levels[level + 2], level);

		// For the board and the later list-style rows, the stored value is the row index itself.
		// nameOf gives an empty label when the stored value lies outside the name list.
		int v = getPref(PreferenceUtil.KSettingBoardType, 0);
		int[] names = {R.string.SETTING_BOARD_TYPE_DEFAULT, R.string.SETTING_BOARD_TYPE_1, R.string.SETTING_BOARD_TYPE_2,
				R.string.SETTING_BOARD_TYPE_3, R.string.SETTING_BOARD_TYPE_4};
		addItem(Global.SettingItemType.ESettingItemBoardType, getString(R.string.SETTING_BOARD_TYPE),
				PreferenceUtil.KSettingBoardType, nameOf(names, v), v);

		v = getPref(PreferenceUtil.KSettingPieceType, 0);
		names = new int[] {R.string.SETTING_PIECE_TYPE_DEFAULT, R.string.SETTING_PIECE_TYPE_1, R.string.SETTING_PIECE_TYPE_2,
				R.string.SETTING_PIECE_TYPE_3, R.string.SETTING_PIECE_TYPE_4, R.string.SETTING_PIECE_TYPE_5};
		addItem(Global.SettingItemType.ESettingItemPieceType, getString(R.string.SETTING_PIECE_TYPE),
				PreferenceUtil.KSettingPieceType, nameOf(names, v), v);

		v = getPref(PreferenceUtil.KSettingPieceShowUpside, 0);
		names = new int[] {R.string.SETTING_PIECT_DIRECTION_SAME, R.string.SETTING_PIECT_DIRECTION_INVERT};
		addItem(Global.SettingItemType.ESettingItemPieceDirection, getString(R.string.SETTING_PIECE_DIRECTION_TITLE),
				PreferenceUtil.KSettingPieceShowUpside, nameOf(names, v), v);

		v = getPref(PreferenceUtil.KSelectFrameStyle, 0);
		names = new int[] {R.string.SETTING_SELECT_FRAME_1, R.string.SETTING_SELECT_FRAME_2, R.string.SETTING_SELECT_FRAME_3};
		addItem(Global.SettingItemType.ESettingSelectFrame, getString(R.string.SETTING_SELECT_FRAME),
				PreferenceUtil.KSelectFrameStyle, nameOf(names, v), v);

		v = getPref(PreferenceUtil.KSettingSoundVolume, 2);
		names = new int[] {R.string.SETTING_SOUND_VOLUME_MUTE, R.string.SETTING_SOUND_VOLUME_1, R.string.SETTING_SOUND_VOLUME_2,
				R.string.SETTING_SOUND_VOLUME_3, R.string.SETTING_SOUND_VOLUME_4};
		addItem(Global.SettingItemType.ESettingItemSoundVolume, getString(R.string.SETTING_SOUND_VOLUME),
				PreferenceUtil.KSettingSoundVolume, nameOf(names, v), v);

		v = getPref(PreferenceUtil.KSettingAppLanguageKey, 0);
		// An out-of-range language index still shows the first language name, but the row keeps
		// the raw stored value.
		addItem(Global.SettingItemType.ESettingItemLanguage, getString(R.string.SETTING_LANGUAGE_ITEM),
				PreferenceUtil.KSettingAppLanguageKey,
				(v >= 0 && v < Global.KLanguageArray.length) ? Global.KLanguageArray[v] : Global.KLanguageArray[0], v);

		// Any nonzero stored value counts as on. An absent preference defaults to 1, so legal
		// moves are shown by default.
		v = getPref(PreferenceUtil.KSettingShowLegalMove, 1) == 0 ? 0 : 1;
		names = new int[] {R.string.common_off, R.string.common_on};
		addItem(Global.SettingItemType.ESettingShowLeagalMoves, getString(R.string.SETTING_LEAGAL_MOVE_ENABLE),
				PreferenceUtil.KSettingShowLegalMove, nameOf(names, v), v);

		v = getPref(PreferenceUtil.KLegalMoveStyle, 0);
		names = new int[] {R.string.SETTING_LEGAL_MOVE_STYLE_1, R.string.SETTING_LEGAL_MOVE_STYLE_2, R.string.SETTING_LEGAL_MOVE_STYLE_3};
		addItem(Global.SettingItemType.ESettingLegalMovStyle, getString(R.string.SETTING_LEGAL_MOVE_STYLE),
				PreferenceUtil.KLegalMoveStyle, nameOf(names, v), v);

		// Any nonzero stored value selects the second label.
		v = getPref(PreferenceUtil.KDisableBackgroundMusic, 0) == 0 ? 0 : 1;
		names = new int[] {R.string.CHESS_SETTING_ITEM_VALUE_DEFAULT, R.string.CHESS_SETTING_ITEM_VALUE_MUTE};
		addItem(Global.SettingItemType.ESettingBackgroundMusic, getString(R.string.CHESS_SETTING_ITEM_NAME),
				PreferenceUtil.KDisableBackgroundMusic, nameOf(names, v), v);

		// This row reads its current value from the Global instance rather than from the
		// preferences, though it carries the KDisableShowMoveStepText key.
		v = Global.getgInstance().disableMoveStepText == 0 ? 0 : 1;
		names = new int[] {R.string.CHESS_SETTING_SHOW_MOVE_STEP_TEXT_VALUE_SHOW, R.string.CHESS_SETTING_SHOW_MOVE_STEP_TEXT_VALUE_HIDE};
		addItem(Global.SettingItemType.ESettingDisableMoveStepText, getString(R.string.CHESS_SETTING_SHOW_MOVE_STEP_TEXT),
				PreferenceUtil.KDisableShowMoveStepText, nameOf(names, v), v);

		// Row i of the speed list means i+1 seconds.
		v = getPref(PreferenceUtil.KSettingChessManualPlaySpeed, 2);
		addItem(Global.SettingItemType.ESettingItemAutoDuration, getString(R.string.SETTING_CHESS_MANUAL_PLAY_SPEED),
				PreferenceUtil.KSettingChessManualPlaySpeed, (v + 1) + "'", v);

		// Action rows have no key and value 0; didSelectItem handles them by their type alone.
		addItem(Global.SettingItemType.ESettingAbout, getString(R.string.SETTING_ABOUT), null, "", 0);
		addItem(Global.SettingItemType.ESettingUpdateApp, getString(R.string.SETTING_UPGRADE_APP), null, "", 0);
		addItem(Global.SettingItemType.ESettingHelp, getString(R.string.COMMON_HELP), null, "", 0);
		adapter.notifyDataSetChanged();
	}

	/**
	 * Bounds-checked lookup from a row index to a string resource; it returns an empty string
	 * instead of throwing for an unknown stored value.
	 */
	String nameOf(int[] names, int index) {
		return (index >= 0 && index < names.length) ? getString(names[index]) : "";
	}

	void addItem(Global.SettingItemType type, String name, String key, String disclosure, int value) {
		// SettingItem is an inner class of AdapterSetting, so each row needs the adapter instance
		// to be created.
		AdapterSetting.SettingItem item = adapter.new SettingItem();
		item.name = name;
		item.key = key;
		item.disclosure = disclosure;
		item.value = value;
		item.listener = this;
		listData.add(item);
		itemTypes.add(type);
	}

	/**
	 * Linear search by position in TYPES. Example: ESettingItemHintLevel sits at index 2, so it
	 * maps to 212. A type not listed gives -1.
	 */
	static int detailTypeOf(Global.SettingItemType type) {
		for (int i = 0; i < TYPES.length; i++) {
			if (TYPES[i] == type) {
				return DETAIL_TYPES[i];
			}
		}
		return -1;
	}

	@Override
	public void didSelectItem(AdapterSetting.SettingItem item) {
		// indexOf finds the item's row, and the same index in itemTypes gives its kind; an item no
		// longer in the list is ignored.
		int index = listData.indexOf(item);
		if (index < 0) {
			return;
		}
		Global.SettingItemType type = itemTypes.get(index);
		if (type == Global.SettingItemType.ESettingAbout) {
			startActivity(new Intent(this, AboutActivity.class));
		} else if (type == Global.SettingItemType.ESettingHelp) {
			startActivity(new Intent(this, HelpActivity.class));
		} else if (type == Global.SettingItemType.ESettingUpdateApp) {
			Global.getgInstance().startCheckUpdate();
		} else {
			// The detail type serves as both the "settingtype" extra and the request code. The
			// row's current index travels in the "settingvale" extra.
			int detailType = detailTypeOf(type);
			Intent myIntent = new Intent(this, ChessSettingDetailActivity.class);
			myIntent.putExtra("settingtype", detailType);
			myIntent.putExtra("settingvale", item.value);
			startActivityForResult(myIntent, detailType);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// No "settingresult" extra means the value did not change.
		if (data == null || !data.hasExtra("settingresult")) {
			return;
		}
		// The returned value is a row index in the detail list, with 0 when absent.
		int value = data.getIntExtra("settingresult", 0);
		// The switch keys on resultCode, and its cases are the values from DETAIL_TYPES.
		switch (resultCode) {
			case 208:
				// The row index is mapped back to a StrengthArray value, the reverse of the
				// getIndexForStrength step in fillData.
				PreferenceUtil.saveInt(this, PreferenceUtil.KPrefStrengthKey, Global.StrengthArray[value]);
				break;
			case 199:
				PreferenceUtil.saveInt(this, PreferenceUtil.KPrefFightStrengthKey, Global.StrengthArray[value]);
				break;
			case 212:
				// Adding 2 undoes the offset applied in fillData. Example: row 1 saves
				// StrengthArray[3].
				PreferenceUtil.saveInt(this, PreferenceUtil.KPrefHintStrengthKey, Global.StrengthArray[value + 2]);
				break;
			case 200:
				PreferenceUtil.saveInt(this, PreferenceUtil.KSettingBoardType, value);
				// The new value is saved first and then applied at once, so the change takes
				// effect without a restart.
				Global.updateBoard();
				break;
			case 201:
				PreferenceUtil.saveInt(this, PreferenceUtil.KSettingPieceType, value);
				Global.updatePieces();
				break;
			case 202:
				// The board re-reads the direction when it is shown again.
				PreferenceUtil.saveInt(this, PreferenceUtil.KSettingPieceShowUpside, value);
				break;
			case 203:
				PreferenceUtil.saveInt(this, PreferenceUtil.KSelectFrameStyle, value);
				Global.updateFrame();
				break;
			case 204:
				PreferenceUtil.saveInt(this, PreferenceUtil.KSettingSoundVolume, value);
				// The sound volume applies the row index directly as the new volume.
				SoundUtil.getInstance().setVolume(value);
				break;
			case 205:
				// Saved by the detail screen, which also closes the screens above the main one.
				Global.setLanguage(value);
				break;
			case 206:
				PreferenceUtil.saveInt(this, PreferenceUtil.KSettingShowLegalMove, value);
				Global.updateShowHintSpot();
				break;
			case 207:
				PreferenceUtil.saveInt(this, PreferenceUtil.KLegalMoveStyle, value);
				Global.updateHintSpot();
				break;
			case 209:
				PreferenceUtil.saveInt(this, PreferenceUtil.KSettingChessManualPlaySpeed, value);
				break;
			default:
				// 210 (music) and 211 (move text) are saved by the detail screen.
				break;
		}
		// Rebuilding the rows makes every label reflect what is now stored, including the values
		// that the detail screen saved itself.
		fillData();
	}
}
