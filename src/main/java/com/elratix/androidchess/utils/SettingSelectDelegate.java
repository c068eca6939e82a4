/*
 * Callback contract for reporting which setting item was selected.
 */
package com.elratix.androidchess.utils;

import com.elratix.androidchess.AdapterSetting;

public interface SettingSelectDelegate {

    void didSelectItem(AdapterSetting.SettingItem item);


}
