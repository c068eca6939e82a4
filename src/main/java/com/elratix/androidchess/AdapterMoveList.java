/*
 * Shows a list of move strings in pad or phone rows, numbering and highlighting them. It builds on
 * ListAdapter, overriding createItemView and initHolderView and reusing its ListAdapterViewHolder.
 * getView reuses recycled rows through the holder kept in the view tag. An optional parallel
 * selections list marks which rows are drawn with the pressed background colour.
 */
package com.elratix.androidchess;

import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.elratix.androidchess.utils.Global;

import java.util.ArrayList;

public class AdapterMoveList extends ListAdapter {
    ArrayList<String> datas;
    /**
     * Parallel to datas, with one entry per row: 0 means normal and any other value means
     * highlighted. When non-null it needs at least as many entries as datas.
     */
    ArrayList<Integer> selections;

    public AdapterMoveList(ArrayList<String> data,ArrayList<Integer> s) {
        this.datas = data;
        this.selections = s;
    }

    @Override
    public int getCount() {
        return this.datas != null ? datas.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ListAdapter.ListAdapterViewHolder holder = null;
        if (convertView == null)
        {
            holder = new ListAdapterViewHolder();
            convertView = createItemView(holder);
        }
        else
        {
            holder = (ListAdapter.ListAdapterViewHolder)convertView.getTag();
        }

        initHolderView(holder,position);

        return convertView;
    }

    @Override
    View createItemView(ListAdapter.ListAdapterViewHolder holder) {
        View retView;
        if (Global.getgInstance().screenType == Global.DeviceScreenType.EDevicePad) {
            retView = View.inflate(MyApplication.getAppContext(), R.layout.pad_list_item_simple, null);
        }
        else {
            retView = View.inflate(MyApplication.getAppContext(), R.layout.list_item_simple, null);
        }

        holder.numTitle = (TextView)retView.findViewById(R.id.num_title);
        holder.mainTitle = (TextView)retView.findViewById(R.id.content_main_title);
        holder.checkBox = (CheckBox)retView.findViewById(R.id.select_check_box);
        holder.background = retView.findViewById(R.id.itemBackground);
        // These rows never show the check box, and GONE also removes the space it would take.
        holder.checkBox.setVisibility(View.GONE);
        retView.setTag(holder);

        return retView;
    }

    @Override
    void initHolderView(ListAdapter.ListAdapterViewHolder holder, int position) {
        if (this.datas != null) {
            String data = this.datas.get(position);

            // Move numbers go on odd rows only: position 1 shows "1." and position 3 shows "2."
            // from (3+1)/2, while position 0 and even positions stay blank.
            if (position == 0) {
                holder.numTitle.setText("");
            }
            else {
                if (position % 2 == 1) {
                    holder.numTitle.setText(String.format("%d.", (position+1)/2));
                }
                else {
                    holder.numTitle.setText("");
                }
            }
            holder.mainTitle.setText(data);

            if (this.selections != null) {
                // When selections is set, the background is chosen on every bind, so a recycled
                // row does not keep the previous row's highlight.
                Integer selection = this.selections.get(position);
                if (selection.intValue() == 0) {
                    holder.background.setBackgroundColor(MyApplication.getAppContext().getResources().getColor(R.color.list_view_item_back));
                }
                else {
                    holder.background.setBackgroundColor(MyApplication.getAppContext().getResources().getColor(R.color.list_view_item_back_press));
                }
            }
        }
    }
}
