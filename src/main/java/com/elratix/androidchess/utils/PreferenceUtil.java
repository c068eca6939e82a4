/*
 * Reads and writes single string, int and boolean values in the app's default SharedPreferences
 * and defines the key names used for them. Each call fetches the default preferences for the given
 * context. Writes go through commit, and reads return the caller's default when the key is absent.
 * A key must be read with the same type it was written with, because SharedPreferences getters
 * throw ClassCastException on a type mismatch.
 */
package com.elratix.androidchess.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class PreferenceUtil {

    /**
     * Stored data is keyed by these string values, not by the constant names. Some values, such as
     * "timeControl", "strength" and "gameMode", differ from their constant names, and changing any
     * value makes entries saved under the old value unreachable.
     */
    public static final String KFirstTimeShowSwipHelpPlay = "KFirstTimeShowSwipHelpPlay";
    public static final String KFirstTimeShowSwipHelpBrowse = "KFirstTimeShowSwipHelpBrowse";
    public static final String KFirstTimeShowSwipHelpDeduce = "KFirstTimeShowSwipHelpDeduce";
    public static final String KFirstTimeShowSwipHelpFight = "KFirstTimeShowSwipHelpFight";
    public static final String KFirstTimeShowSwipHelpDeduceBook = "KFirstTimeShowSwipHelpDeduceBook";

    public static final String KFreeDeduceLoadPgnText = "KFreeDeduceLoadPgnText";
    public static final String KOnePlayScale = "KOnePlayScale";
    public static final String KTwoPlayScale = "KTwoPlayScale";
    public static final String KFightScale = "KFightScale";
    public static final String KBrowseScale = "KBrowseScale";
    public static final String KPrefTimeControlDeduceKey = "KPrefTimeControlDeduceKey";
    public static final String KSettingAppLanguageKey = "KSettingAppLanguageKey";
    public static final String KLegalMoveStyle = "KLegalMoveStyle";
    public static final String KSelectFrameStyle = "KSelectFrameStyle";
    public static final String KEditBoardHelpEnableKey = "KEditBoardHelpEnableKey";
    public static final String KPrefTimeControlKey = "timeControl";
    public static final String KPrefHintStrengthKey = "hintstrength";
    public static final String KPrefFightStrengthKey = "KPrefFightStrengthKey";
    public static final String KPrefStrengthKey = "strength";
    public static final String KGameStateKey = "KGameStateKey";
    public static final String KGameStateFreeDeduceKey = "KGameStateFreeDeduceKey";
    public static final String KGameStateBookReadDeduceKey = "KGameStateBookReadDeduceKey";
    public static final String KFightGameModeKey = "fightgameMode";
    public static final String KGamePonderMoveKey = "KGamePonderMoveKey";
    public static final String KSettingSoundVolume = "KSettingSoundVolume";
    public static final String KGameModeKey = "gameMode";
    public static final String KSettingShowLegalMove = "KSettingShowLegalMove";
    public static final String KSettingPieceType = "KSettingPieceType";
    public static final String KSettingPieceShowUpside = "KSettingPieceShowUpside";
    public static final String KSettingBoardType = "KSettingBoardType";
    public static final String KUserShareTime = "KUserShareTime";
    public static final String KUserPromoteTime = "KUserPromoteTime";
    public static final String KUserPromoteThreshold = "KUserPromoteThreshold";
    public static final String KPromoteTime = "KPromoteTime";
    public static final String KAdvImageSize = "KAdvImageSize";
    public static final String KDisableBackgroundMusic = "KDisableBackgroundMusic";
    public static final String KDisableShowMoveStepText = "KDisableShowMoveStepText";
    public static final String KSettingChessManualPlaySpeed = "KSettingChessManualPlaySpeed";
    public static final String KRedSpotImageViewHide = "KRedSpotImageViewHide";
    public static final String KFullLoadTime = "KFullLoadTime";


    /**
     * Returns true when a value of any type is stored under key, which tells an absent entry apart
     * from one that happens to equal a read default.
     */
    public static boolean isContain(Context c, String key) {
        SharedPreferences setting = PreferenceManager.getDefaultSharedPreferences(c);
        return setting.contains(key);
    }

    /**
     * commit writes to disk synchronously on the calling thread, and its success result is
     * discarded.
     */
    public static void saveString(Context c, String key, String value) {
        SharedPreferences setting = PreferenceManager.getDefaultSharedPreferences(c);
        SharedPreferences.Editor edit = setting.edit();
        edit.putString(key, value);
        edit.commit();
    }

    public static void saveInt(Context c, String key, int value) {
        SharedPreferences setting = PreferenceManager.getDefaultSharedPreferences(c);
        SharedPreferences.Editor edit = setting.edit();
        edit.putInt(key, value);
        edit.commit();
    }

    public static void saveBool(Context c, String key, boolean value) {
        SharedPreferences setting = PreferenceManager.getDefaultSharedPreferences(c);
        SharedPreferences.Editor edit = setting.edit();
        edit.putBoolean(key, value);
        edit.commit();
    }

    /**
     * Returns defalt when the key is missing. A non-string value stored under the key makes this
     * throw ClassCastException.
     */
    public static String getString(Context c, String key, String defalt) {
        SharedPreferences setting = PreferenceManager.getDefaultSharedPreferences(c);
        return setting.getString(key, defalt);
    }

    public static int getInt(Context c, String key, int defalt) {
        SharedPreferences setting = PreferenceManager.getDefaultSharedPreferences(c);
        return setting.getInt(key, defalt);
    }

    public static boolean getBoolean(Context c, String key, boolean defalt) {
        SharedPreferences setting = PreferenceManager.getDefaultSharedPreferences(c);
        return setting.getBoolean(key, defalt);
    }



}
