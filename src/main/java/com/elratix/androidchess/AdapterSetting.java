/*
 * Feeds a list view with settings rows, each showing a SettingItem's name and its disclosure text.
 * getView follows the holder pattern: createItemView inflates the pad or phone layout and caches
 * both text views in a holder stored as the view tag. initHolderView then copies the item's two
 * strings into them. The item's key, value and listener are not read here.
 */
package com.elratix.androidchess;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.elratix.androidchess.utils.Global;
import com.elratix.androidchess.utils.SettingSelectDelegate;

import java.util.ArrayList;

public class AdapterSetting extends BaseAdapter {
    ArrayList<SettingItem> arrayData;

    public AdapterSetting(ArrayList<AdapterSetting.SettingItem> data) {
        arrayData = data;
    }

    public class SettingListViewHolder {
        public TextView disclosure;
        public TextView mainTitle;
    }

    /**
     * Plain mutable record; a changed name or disclosure shows only after the row is bound again.
     */
    public class SettingItem {
        public String name;
        public String key;
        public String disclosure;
        public int value;
        public SettingSelectDelegate listener;
    }

    @Override
    public int getCount() {
        return this.arrayData != null ? arrayData.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        // Always null, with id 0, so callers look items up in the list they passed in.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        AdapterSetting.SettingListViewHolder holder = null;
        if (convertView == null)
        {
            holder = new AdapterSetting.SettingListViewHolder();
            convertView = createItemView(holder);
        }
        else
        {
            holder = (AdapterSetting.SettingListViewHolder)convertView.getTag();
        }

        // Binding on both paths keeps a recycled row from showing an older item's text.
        initHolderView(holder, position);

        return convertView;
    }

    View createItemView(SettingListViewHolder holder) {
        View retView;
        if (Global.getgInstance().screenType == Global.DeviceScreenType.EDevicePad) {
            retView = View.inflate(MyApplication.getAppContext(), R.layout.pad_list_item_setting, null);
        }
        else {
            retView = View.inflate(MyApplication.getAppContext(), R.layout.list_item_setting, null);
        }

        holder.mainTitle = (TextView)retView.findViewById(R.id.setting_main_title);
        holder.disclosure = (TextView)retView.findViewById(R.id.setting_disclosure_text);
        retView.setTag(holder);

        return retView;
    }

    void initHolderView(SettingListViewHolder holder, int position) {
        if (this.arrayData != null) {
            SettingItem data = this.arrayData.get(position);
            holder.mainTitle.setText(data.name);
            holder.disclosure.setText(data.disclosure);
        }
    }
}
