/*
 * Adapter that turns a list of HashMaps into list rows; only the EAdaterFileList type has code to
 * build and fill rows. Each row shows a 1-based number, a main title, a sub title and a checkbox
 * that is visible only in delete mode. getView builds a row and stores its holder as the view tag,
 * or reuses a recycled row and reads that holder back, then fills it for the position.
 */
package com.elratix.androidchess;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.elratix.androidchess.utils.Global;

import java.util.ArrayList;
import java.util.HashMap;

public class ListAdapter extends BaseAdapter{
	
	/**
	 * Stored as the row's tag, so recycled rows skip the findViewById lookups.
	 */
	public class ListAdapterViewHolder{
		public TextView  numTitle;
		public TextView  mainTitle;
		public TextView  subTitle;
		public CheckBox  checkBox;
		public View      background;
	}
	
	public enum ListAdapterType{
		EAdaterFileList,
		EAdaterFolder,
		EAdaterList,
	};
	ListAdapterType adapterType;
	ArrayList<HashMap<String, Object>> adapterData;
	/**
	 * Each map must hold KMainTitleKey and KSubTitleKey values, shown via toString, and an Integer
	 * under KCheckBoxKey.
	 */
	public static final String KMainTitleKey="KMainTitleKey";
	public static final String KSubTitleKey ="KSubTitleKey";
	public static final String KCheckBoxKey  ="KCheckBoxKey";
	public static final String KTime        ="KTime";
	boolean isDeleteMode;
	/**
	 * Leaves type and data null, so the list shows no rows.
	 */
	public ListAdapter(){
		isDeleteMode=false;
	}
	
	public ListAdapter(ListAdapterType _type,ArrayList<HashMap<String, Object>> _data){
		this.adapterType=_type;
		this.adapterData=_data;
		isDeleteMode=false;
	}
	
	/**
	 * Does not refresh the list, so rows change only when getView runs again.
	 */
	void setDeleteMode(boolean mode){
		this.isDeleteMode=mode;
	}
	
	@Override
	public int getCount() {
		// Null data counts as zero rows.
		return this.adapterData!=null?this.adapterData.size():0;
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
		ListAdapterViewHolder viewhold;
		View retView=null;
		// A new row is built only when nothing is recycled; a recycled view must carry a holder
		// tag.
		if(convertView==null){
			viewhold=new ListAdapterViewHolder();
			retView=this.createItemView(viewhold);
		}else{
			retView=convertView;
			viewhold=(ListAdapterViewHolder) retView.getTag();
		}
		this.initHolderView(viewhold, position);
		return retView;
	}
	
	View createItemView(ListAdapterViewHolder holder){
		View retView=null;
		if(this.adapterType==ListAdapterType.EAdaterFileList){
			if(Global.getgInstance().screenType==Global.DeviceScreenType.EDevicePad)
				retView=View.inflate(MyApplication.getAppContext(), R.layout.pad_list_item_1,null);
			else
				retView=View.inflate(MyApplication.getAppContext(), R.layout.list_item_1,null);
			holder.numTitle   =(TextView) retView.findViewById(R.id.num_title);
			holder.mainTitle  =(TextView) retView.findViewById(R.id.content_main_title);
			holder.subTitle   =(TextView) retView.findViewById(R.id.content_sub_title);
			holder.checkBox   =(CheckBox) retView.findViewById(R.id.select_check_box);
			retView.setTag(holder);
		}
		return retView;
	}
	
	void initHolderView(ListAdapterViewHolder holder,int position){
		if(this.adapterType==ListAdapterType.EAdaterFileList&&this.adapterData!=null){
			// Visibility is set on every bind, so recycled rows follow the current mode.
			holder.checkBox.setVisibility(this.isDeleteMode?View.VISIBLE:View.GONE);
			HashMap<String, Object> item=this.adapterData.get(position);
			// Positions are 0-based, so position 0 shows "1.".
			holder.numTitle .setText(String.format("%d.", position+1));
			// A missing title key gives null, and toString then throws NullPointerException.
			holder.mainTitle.setText(item.get(ListAdapter.KMainTitleKey).toString());
			holder.subTitle .setText(item.get(ListAdapter.KSubTitleKey).toString());
			Integer checktag=(Integer)item.get(ListAdapter.KCheckBoxKey);
			// Any nonzero tag counts as checked, and a missing tag throws on intValue.
			if(checktag.intValue()==0)
				holder.checkBox.setChecked(false);
			else
				holder.checkBox.setChecked(true);
		}
	}
}
