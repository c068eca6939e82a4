/*
 * Feeds a list view with rows built from a list of FolderItem entries, in one of three row styles
 * chosen by AdapterType. getView reuses a recycled row when given one, reading its holder back
 * from the view tag. Otherwise createItemView inflates the pad or phone layout for the style and
 * stores the looked-up child views in the holder. initHolderView then fills that holder from the
 * item at the position, and the isDeleteMode flag, shared by all rows, decides whether check boxes
 * are shown.
 */
package com.elratix.androidchess;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.elratix.androidchess.utils.ChessUtils;
import com.elratix.androidchess.utils.Global;

import java.util.ArrayList;

public class AdapterFolderList extends BaseAdapter{
    ArrayList<FolderItem> arrayData;
    /**
     * Read only while a row is bound, so rows already on screen reflect a change only after they
     * are bound again.
     */
    boolean isDeleteMode = false;
    /**
     * Fixed at construction and must stay the same for the adapter's life, because recycled rows
     * carry holders whose filled fields depend on the style they were created for.
     */
    AdapterType type;
    public class FolderItem {
        public String title;
        /**
         * In the folder and check-box styles this is the delete selection; in the plain list style
         * it instead shows the passed image.
         */
        public boolean isChecked;
        public String absolutePath;
        /**
         * Row number shown as, for example, "3." in the two list styles; the folder style does not
         * use it.
         */
        int num;
    }

    public enum AdapterType {
        EAdapterFolder,
        EAdapterList,
        EAdatperListWithCheckBox
    }

    public class FolderListViewHolder {
        public TextView mainTitle;
        public TextView numTitle;
        public CheckBox cb;
        public View disclosue;
        public ImageView fenPassedImage;
    }

    public AdapterFolderList(ArrayList<FolderItem> data, AdapterType type) {
        this.arrayData = data;
        this.type = type;
    }

    @Override
    public int getCount() {
        return arrayData != null ? arrayData.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        // Always null, with an id of 0 below, so callers read entries from the backing list by
        // position.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        FolderListViewHolder holder = null;
        if (convertView == null)
        {
            holder = new FolderListViewHolder();
            convertView = createItemView(holder);
        }
        else
        {
            // The tag was set by createItemView, so a recycled row brings back its holder without
            // further view lookups.
            holder = (FolderListViewHolder)convertView.getTag();
        }

        initHolderView(holder,position);

        return convertView;
    }

    /**
     * Each style fills only the holder fields its layout has: the folder style leaves numTitle and
     * fenPassedImage null, and the plain list style leaves cb and disclosue null, so
     * initHolderView touches only the fields of the matching style.
     */
    View createItemView(FolderListViewHolder holder) {
        View retView = null;
        if (this.type == AdapterType.EAdapterFolder)
        {
            if (Global.getgInstance().screenType == Global.DeviceScreenType.EDevicePad) {
                retView = View.inflate(MyApplication.getAppContext(), R.layout.pad_list_item_folder, null);
            }
            else {
                retView = View.inflate(MyApplication.getAppContext(), R.layout.list_item_folder, null);
            }
            holder.mainTitle = (TextView) retView.findViewById(R.id.folder_title);
            holder.cb = (CheckBox) retView.findViewById(R.id.select_check_box);
            holder.disclosue = retView.findViewById(R.id.item_disclosure);
            retView.setTag(holder);
        } else if (this.type == AdapterType.EAdapterList) {
            if (Global.getgInstance().screenType == Global.DeviceScreenType.EDevicePad) {
                retView = View.inflate(MyApplication.getAppContext(), R.layout.pad_list_item_file_list, null);
            }
            else {
                retView = View.inflate(MyApplication.getAppContext(), R.layout.list_item_file_list, null);
            }

            holder.numTitle = (TextView)retView.findViewById(R.id.num_title);
            holder.mainTitle = (TextView)retView.findViewById(R.id.folder_title);
            holder.fenPassedImage = (ImageView)retView.findViewById(R.id.fenitempassedimage);
            retView.setTag(holder);
        } else if (this.type == AdapterType.EAdatperListWithCheckBox) {
            if (Global.getgInstance().screenType == Global.DeviceScreenType.EDevicePad) {
                retView = View.inflate(MyApplication.getAppContext(), R.layout.pad_list_item_file_list, null);
            }
            else {
                retView = View.inflate(MyApplication.getAppContext(), R.layout.list_item_file_list, null);
            }
            holder.numTitle = (TextView)retView.findViewById(R.id.num_title);
            holder.mainTitle = (TextView)retView.findViewById(R.id.folder_title);
            holder.fenPassedImage = (ImageView)retView.findViewById(R.id.fenitempassedimage);
            holder.cb = (CheckBox)retView.findViewById(R.id.select_check_box);
            retView.setTag(holder);
        }

        return retView;
    }

    void initHolderView(FolderListViewHolder holder, int position) {
        if (this.arrayData != null) {
            if (type == AdapterType.EAdapterFolder) {
                FolderItem data = this.arrayData.get(position);
                // If the title splits on "---" into two parts, the first is shown when
                // Global.getLanguage is 1 or 2 and the second otherwise. A single part is shown as
                // is, and any other count leaves the text unset.
                ArrayList<String> array = ChessUtils.getInstance().componentArrayForString(data.title, "---");
                if (array.size() == 1) {
                    holder.mainTitle.setText(array.get(0));
                } else if (array.size() == 2) {
                    if (Global.getLanguage() == 1 || Global.getLanguage() == 2) {
                        holder.mainTitle.setText(array.get(0));
                    } else {
                        holder.mainTitle.setText(array.get(1));
                    }
                }

                // In delete mode the check box replaces the disclosure indicator; INVISIBLE rather
                // than GONE keeps the space each one takes in the row.
                if (this.isDeleteMode) {
                    holder.cb.setVisibility(View.VISIBLE);
                    holder.disclosue.setVisibility(View.INVISIBLE);
                    if (data.isChecked) {
                        holder.cb.setChecked(true);
                    } else {
                        holder.cb.setChecked(false);
                    }
                } else {
                    holder.cb.setVisibility(View.INVISIBLE);
                    holder.disclosue.setVisibility(View.VISIBLE);
                }
            } else if (type == AdapterType.EAdapterList) {
                FolderItem data = this.arrayData.get(position);
                holder.mainTitle.setText(data.title);
                holder.numTitle.setText(String.format("%d.", data.num));
                if (data.isChecked) {
                    holder.fenPassedImage.setVisibility(View.VISIBLE);
                } else {
                    holder.fenPassedImage.setVisibility(View.INVISIBLE);
                }
            } else if (type == AdapterType.EAdatperListWithCheckBox) {
                FolderItem data = this.arrayData.get(position);
                holder.mainTitle.setText(data.title);
                holder.numTitle.setText(String.format("%d.", data.num));
                if (this.isDeleteMode) {
                    holder.cb.setVisibility(View.VISIBLE);
                    if (data.isChecked) {
                        holder.cb.setChecked(true);
                    } else {
                        holder.cb.setChecked(false);
                    }
                } else {
                    holder.cb.setVisibility(View.INVISIBLE);
                }
            }
        }
    }
}
