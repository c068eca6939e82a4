/*
 * Feeds a list view with one plain text row per string in arrayData. getView reuses a recycled row
 * by reading its holder from the view tag, or has createItemView inflate the pad or phone layout
 * and store the title view in a new holder. initHolderView then sets that title from the string at
 * the position.
 */
package com.elratix.androidchess;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.elratix.androidchess.utils.Global;

import java.util.ArrayList;

public class AdapterMoveStep extends BaseAdapter {
    ArrayList<String> arrayData;

    public class MoveStepListViewHolder {
        public TextView mainTitle;
    }

    public AdapterMoveStep(ArrayList<String> data) {
        this.arrayData = data;
    }

    @Override
    public int getCount() {
        return this.arrayData != null ? arrayData.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        // Returns null, and the id below is 0, so callers read strings from the backing list by
        // position.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        MoveStepListViewHolder holder = null;
        if (convertView == null)
        {
            holder = new MoveStepListViewHolder();
            convertView = createItemView(holder);
        }
        else
        {
            holder = (MoveStepListViewHolder)convertView.getTag();
        }

        initHolderView(holder,position);

        return convertView;
    }

    View createItemView(MoveStepListViewHolder holder) {
        View retView;
        if (Global.getgInstance().screenType == Global.DeviceScreenType.EDevicePad) {
            retView = View.inflate(MyApplication.getAppContext(), R.layout.pad_list_item_move_step, null);
        }
        else {
            retView = View.inflate(MyApplication.getAppContext(), R.layout.list_item_move_step, null);
        }

        holder.mainTitle = (TextView)retView.findViewById(R.id.move_step_main_title);
        // The tag is what lets getView recover this holder when the row is recycled.
        retView.setTag(holder);

        return retView;
    }

    void initHolderView(MoveStepListViewHolder holder, int position) {
        if (this.arrayData != null) {
            String data = this.arrayData.get(position);
            holder.mainTitle.setText(data);
        }
    }
}
