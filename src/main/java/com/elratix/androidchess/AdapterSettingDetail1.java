/*
 * Supplies the rows of a settings list from a list of SettingDetailItem entries. getView reuses a
 * recycled row when it is given one. Otherwise it inflates the layout passed to the constructor
 * and stores a holder of the row's title, check mark and image views in the row's tag.
 * initHolderView then fills those views for the row's position, so a reused row gets the new
 * item's title, check visibility and image. A view missing from the layout is skipped, so a layout
 * can leave out the check mark or the image.
 */
package com.elratix.androidchess;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.elratix.androidchess.utils.Global;

import java.util.ArrayList;

public class AdapterSettingDetail1 extends BaseAdapter {
    /**
     * Backing list, which may be null; getCount then reports 0 rows, and initHolderView fills
     * nothing.
     */
    ArrayList<SettingDetailItem> arrayData;
    /**
     * Layout resource inflated for each new row; it should contain the ids that createItemView
     * looks up.
     */
    int layoutR;

    public AdapterSettingDetail1(ArrayList<SettingDetailItem> data, int layout) {
        arrayData = data;
        layoutR = layout;
    }

    @Override
    public int getCount() {
        return arrayData != null ? arrayData.size() : 0;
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
        SettingListViewHolder holder;

        // A null convertView means no recycled row is available. Otherwise the row was built by
        // createItemView, and its tag holds the holder.
        if (convertView == null) {
            holder = new SettingListViewHolder();
            convertView = createItemView(holder);
        } else {
            holder = (SettingListViewHolder) convertView.getTag();
        }
        initHolderView(holder, position);

        return convertView;
    }

    View createItemView(SettingListViewHolder holder) {
        View retView = View.inflate(MyApplication.getAppContext(), layoutR, null);

        // findViewById returns null when the layout lacks the id, so each holder field may be
        // null; initHolderView checks each one before using it.
        holder.mainTitle = (TextView) retView.findViewById(R.id.setting_board_main_title);

        holder.disclosure = (ImageView) retView.findViewById(R.id.setting_board_check_image);

        holder.headImage = (ImageView) retView.findViewById(R.id.setting_board_image);

        retView.setTag(holder);

        return retView;
    }

    void initHolderView(SettingListViewHolder holder, int position) {
        if (arrayData != null) {
            SettingDetailItem data = arrayData.get(position);

            if (holder.mainTitle != null) {
                holder.mainTitle.setText(data.name);
            }

            if (holder.disclosure != null) {
                // check 0 hides the mark but keeps its space (INVISIBLE, not GONE); any other
                // value shows it.
                if (data.check == 0) {
                    holder.disclosure.setVisibility(View.INVISIBLE);
                } else
                    holder.disclosure.setVisibility(View.VISIBLE);
            }

            // imageReource 0 means no image, and the view is then cleared.
            if (holder.headImage != null && data.imageReource != 0) {
                //根据手机内存大小设置压缩比例
                BitmapFactory.Options opts = new BitmapFactory.Options();

                // The image is downsampled by device memory: at or above the big threshold it uses
                // the big sample factor, at or below the medium threshold the small factor, and in
                // between the medium factor. An inSampleSize of 2 decodes half the width and half
                // the height, so a quarter of the pixels.
                double mem = Global.getTotalMemory();
                if (mem >= Global.KMemBigThr) {
                    opts.inSampleSize = Global.KMemBigSample;
                } else if (mem <= Global.KMemMedThr) {
                    opts.inSampleSize = Global.KMemSmallSample;
                } else {
                    opts.inSampleSize = Global.KMemMedSample;
                }

                // The bitmap is decoded again each time the row is bound to an item.
                Bitmap draw = BitmapFactory.decodeResource(MyApplication.getAppContext().getResources(), data.imageReource, opts);
                holder.headImage.setImageBitmap(draw);
            } else if (holder.headImage != null) {
                holder.headImage.setImageDrawable(null);
            }
        }
    }

    //列表项控件holder类
    public class SettingListViewHolder {
        /**
         * These fields are set once in createItemView and reused on every later bind of the same
         * row view.
         */
        public TextView mainTitle;
        public ImageView disclosure;
        public ImageView headImage;
    }

}
