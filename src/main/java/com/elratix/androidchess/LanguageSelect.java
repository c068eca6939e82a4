/*
 * Activity that lists the names from Global.KLanguageArray as single-choice rows. Tapping a row
 * marks it and clears the rest. The OK button saves the chosen index under
 * "KSettingAppLanguageKey", opens ChessMainActivity and closes itself. listData is created in
 * preInit and filled in postInit, and both listeners read it.
 */
package com.elratix.androidchess;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.elratix.androidchess.utils.ChessToast;
import com.elratix.androidchess.utils.Global;
import com.elratix.androidchess.utils.PreferenceUtil;

import java.util.ArrayList;

public class LanguageSelect extends BaseActivity {


	@Override
	protected void preInit(Bundle savedInstanceState) {
		super.preInit(savedInstanceState);
		this.listData=new ArrayList<SettingDetailItem>();
	}

	View mainView;

	@Override
	protected View initContentView(Bundle savedInstanceState) {
		// Pad and phone layouts must both provide language_list_view and lang_select_ok_btn.
		if(Global.getgInstance().screenType==Global.DeviceScreenType.EDevicePad)
			mainView=View.inflate(this, R.layout.pad_activity_select_language,null);
		else
			mainView=View.inflate(this, R.layout.activity_select_language,null);
		this.langList=(ListView) mainView.findViewById(R.id.language_list_view);

		return mainView;
	}

	@Override
	protected void postInit(Bundle savedInstanceState) {
		super.postInit(savedInstanceState);

		this.setLeftBtnListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(!Global.needReturn(v)){
					goback();
				}
			}
		});
		this.hideLeftBtn();
		this.hideRightBtn();
		this.setHeaderTitle(getString(R.string.SETTING_LANGUAGE_ITEM));
		
		// One unchecked row per language in array order, so a row's index equals its index in
		// KLanguageArray, which is the value saved.
		for(int i=0;i<Global.KLanguageArray.length;i++){
			SettingDetailItem item=new SettingDetailItem();
			item.name=Global.KLanguageArray[i];
			item.check=0;
			listData.add(item);
		}
		
	    if(Global.getgInstance().screenType==Global.DeviceScreenType.EDevicePad)
	    	this.adapter=new AdapterSettingDetail1(listData, R.layout.pad_list_item_setting_common);
	    else
	    	this.adapter=new AdapterSettingDetail1(listData, R.layout.list_item_setting_common);
	    this.langList.setAdapter(adapter);
	    this.langList.setOnItemClickListener(this.item_click_listener);
	    
	    Button btn=(Button)mainView.findViewById(R.id.lang_select_ok_btn);
	    btn.setOnClickListener(this.ok_btn_listener);
	}
	
	AdapterView.OnItemClickListener item_click_listener=new AdapterView.OnItemClickListener(){
		@Override
		public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
			// Exactly the tapped row gets check 1; tapping another row moves the mark.
			for(int i=0;i<listData.size();i++){
				SettingDetailItem item=listData.get(i);
				if(position==i){
					item.check=1;
				}else{
					item.check=0;
				}
			}
			adapter.notifyDataSetChanged();
		}
	};
	
	View.OnClickListener ok_btn_listener=new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			// -1 means nothing is chosen; otherwise the first checked row wins.
			int selectedIndex=-1;
			for(int i=0;i<listData.size();i++){
				SettingDetailItem item=listData.get(i);
				if(item.check>0){
					selectedIndex=i;
					break;
				}
			}
			if(selectedIndex<0){
				// The layout root is cast to RelativeLayout, so both layouts need one at the root
				// or the cast throws.
				ChessToast.getInstance().show((RelativeLayout)mainView, "Please select your favaorite language before start game");
			}else{
				// For example, choosing the third row saves 2.
				PreferenceUtil.saveInt(LanguageSelect.this, "KSettingAppLanguageKey", selectedIndex);
				Intent navIntent=new Intent(LanguageSelect.this,ChessMainActivity.class);
				LanguageSelect.this.startActivity(navIntent);
				// Finishing removes this screen from the back stack.
				LanguageSelect.this.finish();
			}
		}
	};
	
	/**
	 * Looks up the fixed package name; it returns " " if the lookup throws and "" if the version
	 * name is empty or null.
	 */
	public static String getAppVersionName(Context context) {  
	     String versionName = " ";  
	     try {  
	         String pkName = "com.elratix.androidchess";  
	         PackageInfo pi = context.getPackageManager().getPackageInfo(pkName, 0);  
	         versionName = pi.versionName;  
	         if (TextUtils.isEmpty(versionName)) {  
	            versionName = "" ;  
	         }  
	     } catch (Exception e) {  
	         
	     }  
	     return versionName;  
	 }

	ListView langList;
	AdapterSettingDetail1 adapter;
	ArrayList<SettingDetailItem> listData;
}
