/*
 * Shows a single-choice list for one setting, picked by an integer code passed in the launching
 * intent, and sends the chosen index back to the caller. initContentView reads the code and
 * current value from the extras. postInit builds listData for that code and picks a pad or phone
 * row layout. Item clicks move the check mark, and for volume, background music and move-step text
 * they apply the choice at once. goback finds the checked row, compares it with the starting value
 * and returns the code as the result code, adding the new index as the "settingresult" extra only
 * when it changed.
 */
package com.elratix.androidchess;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.elratix.androidchess.utils.BackgroundMusic;
import com.elratix.androidchess.utils.Global;
import com.elratix.androidchess.utils.PreferenceUtil;
import com.elratix.androidchess.utils.SoundUtil;

import java.util.ArrayList;

/**
 * One screen serves every setting code. listData, adapter and settingList are shared by postInit,
 * the click listener and goback, so all three see the same check state.
 */
public class ChessSettingDetailActivity extends BaseActivity {
	/**
	 * Stays -1 when the intent carries no extras. No branch in postInit matches -1, so the list
	 * stays empty and goback returns -1 as the result code with no data.
	 */
	int settingType=-1;
	/**
	 * Index of the row that starts checked. A value outside the list's range leaves every row
	 * unchecked.
	 */
	int settingValue = 0;
	ArrayList<SettingDetailItem> listData;
	ListView settingList;
	BaseAdapter adapter;
	
	/**
	 * Snapshot of the starting index. goback compares against it to decide whether to send a
	 * result extra, so it must not be updated on clicks.
	 */
	int oldSettingValue = 0;
	
	/**
	 * Handles taps on the list. The check state always moves, and only codes 204, 210 and 211 also
	 * take effect here. Every other code is applied only by the caller after goback returns the
	 * index.
	 */
	AdapterView.OnItemClickListener itemClickListener =new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Clears every row and checks only the tapped one, so after any click exactly one item
			// has check 1. goback relies on this when it takes the first checked row.
			for(int i=0;i<listData.size();i++){
				SettingDetailItem item=listData.get(i);
				if(i==position){
					item.check=1;
				}else{
					item.check=0;
				}
			}
			// The adapter reads the check fields when drawing rows, so without this call the mark
			// would not move on screen.
			adapter.notifyDataSetChanged();
			
			//音效
			if (settingType == 204)
			{
				// The row index is passed straight through as the volume level, with 0 on the mute
				// row. It is set before the click sound plays, so the user hears the new choice.
				SoundUtil.getInstance().setVolume(position);
				SoundUtil.playSound(SoundUtil.Sound.CLICK);
			}
			
			//背景音乐
			if (settingType == 210)
			{
				// Row 0 is the default-music option and row 1 is mute. With an existing player,
				// row 0 rewinds and row 1 stops it. Without one, only row 0 creates a player and
				// starts the default track, and a mute tap needs nothing.
				if (BackgroundMusic.IsInstanceCreated())
				{
					if (position == 0)
					{
						BackgroundMusic.getInstance(MyApplication.getAppContext()).rewindBackgroundMusic();
					}
					else
					{
						BackgroundMusic.getInstance(MyApplication.getAppContext()).stopBackgroundMusic();
					}
				}
				else
				{
					if (position == 0)
					{
						BackgroundMusic.getInstance(MyApplication.getAppContext()).playDefaultMusic();
					}
				}
				// Saved for both rows, even when no player existed. The stored int is the row
				// index, so 1 means mute.
				PreferenceUtil.saveInt(MyApplication.getAppContext(),"KDisableBackgroundMusic", position);
			}
			//是否显示文字
            if (settingType == 211) {
                // The index goes to Global unchanged. Row 0 is labelled show and row 1 hide.
                Global.getgInstance().updateParamDisableMoveStepText(position);
            }
		}
	};

    /**
     * When the Global instance is gone, relaunches the startup activity as a fresh task. The
     * NEW_TASK and CLEAR_TASK flags drop this screen and the rest of the back stack. Returns true
     * in that case and false otherwise.
     */
    @Override
    public boolean checkNeedRestart() {
        boolean result = false;
        if (Global.getgInstance() == null) {
            result = true;
            Intent myintent = new Intent(this, ChessStartupActivity.class);
            myintent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(myintent);
        }
        return result;
    }

	View contentView;
	@Override
	protected View initContentView(Bundle savedInstanceState) {
		// Runs before postInit, so settingType and settingValue are set before the list is built.
		Intent myIntent = getIntent();
		Bundle bundle=myIntent.getExtras();
		if(bundle!=null){
			settingType = bundle.getInt("settingtype");
			// The caller must put the value under the exact key "settingvale". Under any other
			// key, getInt returns 0 and the first row starts checked.
			settingValue = bundle.getInt("settingvale");
			// Set only when extras exist. Otherwise both the current and old values stay 0.
			oldSettingValue = settingValue;
		}
		
		// Kept in a field and returned for the base class to use as this screen's content.
		contentView = View.inflate(this, R.layout.activity_setting_detail, null);
		return contentView;
	}
	
	@Override
	protected void postInit(Bundle savedInstanceState) {
		super.postInit(savedInstanceState);
		// listData is created here, not in a constructor, so clicks and goback work only after
		// postInit has run.
		listData=new ArrayList<SettingDetailItem>();

		settingList = (ListView) findViewById(R.id.setting_detail_list_view);
		settingList.setOnItemClickListener(itemClickListener);
		
		// This screen commits only through the left button, so the right button is hidden.
		hideRightBtn();
		// Each code has its own if block, and only one matches a given code. Every block builds
		// names, checks the row whose index equals settingValue, and sets an adapter. Example:
		// code 209 with settingValue 2 checks the row labelled "3'".
		if (settingType == 209) {
			setHeaderTitle(getResources().getString(R.string.SETTING_CHESS_MANUAL_PLAY_SPEED));
			String[] names={"1'","2'","3'","4'","5'","6'","7'","8'","9'","10'","11'","12'","13'","14'","15'","16'","17'","18'","19'","20'"};
			for(int i=0;i<names.length;i++){
				SettingDetailItem item=new SettingDetailItem();
				item.name=names[i];
				if(settingValue==i){
					item.check=1;
				}else{
					item.check=0;
				}
				listData.add(item);
			}
			// Pad screens get a pad row layout and all others get the phone layout. Both use the
			// same data and adapter class.
			if(Global.getgInstance().screenType==Global.DeviceScreenType.EDevicePad){
				adapter=new AdapterSettingDetail1(listData,R.layout.pad_list_item_setting_common);
			}else{
				adapter=new AdapterSettingDetail1(listData,R.layout.list_item_setting_common);
			}
			settingList.setAdapter(adapter);
		}
		if (settingType == 207) {
			setHeaderTitle(getResources().getString(R.string.SETTING_LEGAL_MOVE_STYLE));
			String[] names = {
					getResources().getString(R.string.SETTING_LEGAL_MOVE_STYLE_1),
					getResources().getString(R.string.SETTING_LEGAL_MOVE_STYLE_2),
					getResources().getString(R.string.SETTING_LEGAL_MOVE_STYLE_3)
					};
			// Paired with names by index. Both arrays must keep the same length, or headImages[i]
			// goes out of range in the loop.
			int[] headImages = {
					R.drawable.ipad_tishi1,
					R.drawable.ipad_tishi2,
					R.drawable.ipad_tishi3
			 };
			for (int i = 0; i < names.length; i++) {
				SettingDetailItem item = new SettingDetailItem();
				item.name = names[i];
				item.imageReource = headImages[i];
				if(settingValue==i){
					item.check=1;
				}else{
					item.check=0;
				}
				listData.add(item);
			}
			if(Global.getgInstance().screenType==Global.DeviceScreenType.EDevicePad){
				adapter=new AdapterSettingDetail1(listData,R.layout.pad_list_item_setting_piece);
			}else{
				adapter=new AdapterSettingDetail1(listData,R.layout.list_item_setting_piece);
			}
			settingList.setAdapter(adapter);
		}
		
		if (settingType == 206) {
			setHeaderTitle(getResources().getString(R.string.SETTING_LEAGAL_MOVE_ENABLE));
			String[] names = {
					getResources().getString(R.string.common_off),
					getResources().getString(R.string.common_on)
					};
			for (int i = 0; i < names.length; i++) {
				SettingDetailItem item = new SettingDetailItem();
				item.name = names[i];
				if(settingValue==i){
					item.check=1;
				}else{
					item.check=0;
				}
				listData.add(item);
			}
			if(Global.getgInstance().screenType==Global.DeviceScreenType.EDevicePad){
				adapter=new AdapterSettingDetail1(listData,R.layout.pad_list_item_setting_common);
			}else{
				adapter=new AdapterSettingDetail1(listData,R.layout.list_item_setting_common);
			}
			settingList.setAdapter(adapter);
		}
		
		// Codes 208 and 199 build identical five-level lists, so index 0 means easy for both.
		if (settingType == 208) {
			setHeaderTitle(getResources().getString(R.string.SETTING_COMPUTER_LEVEL));
			String[] names = {
					getResources().getString(R.string.SETTING_COMPUTER_LEVEL_VALUE_EASY),
					getResources().getString(R.string.SETTING_COMPUTER_LEVEL_VALUE_NORMAL),
					getResources().getString(R.string.SETTING_COMPUTER_LEVEL_VALUE_HARD),
					getResources().getString(R.string.SETTING_COMPUTER_LEVEL_VALUE_EXPERT),
					getResources().getString(R.string.SETTING_COMPUTER_LEVEL_VALUE_SUPER_EXPERT)
					};
			for (int i = 0; i < names.length; i++) {
				SettingDetailItem item = new SettingDetailItem();
				item.name = names[i];
				if(settingValue==i){
					item.check=1;
				}else{
					item.check=0;
				}
				listData.add(item);
			}
			if(Global.getgInstance().screenType==Global.DeviceScreenType.EDevicePad){
				adapter=new AdapterSettingDetail1(listData,R.layout.pad_list_item_setting_common);
			}else{
				adapter=new AdapterSettingDetail1(listData,R.layout.list_item_setting_common);
			}
			settingList.setAdapter(adapter);
		}
		
		if (settingType == 199) {
			setHeaderTitle(getResources().getString(R.string.SETTING_COMPUTER_LEVEL));
			String[] names = {
					getResources().getString(R.string.SETTING_COMPUTER_LEVEL_VALUE_EASY),
					getResources().getString(R.string.SETTING_COMPUTER_LEVEL_VALUE_NORMAL),
					getResources().getString(R.string.SETTING_COMPUTER_LEVEL_VALUE_HARD),
					getResources().getString(R.string.SETTING_COMPUTER_LEVEL_VALUE_EXPERT),
					getResources().getString(R.string.SETTING_COMPUTER_LEVEL_VALUE_SUPER_EXPERT)
					};
			for (int i = 0; i < names.length; i++) {
				SettingDetailItem item = new SettingDetailItem();
				item.name = names[i];
				if(settingValue==i){
					item.check=1;
				}else{
					item.check=0;
				}
				listData.add(item);
			}
			if(Global.getgInstance().screenType==Global.DeviceScreenType.EDevicePad){
				adapter=new AdapterSettingDetail1(listData,R.layout.pad_list_item_setting_common);
			}else{
				adapter=new AdapterSettingDetail1(listData,R.layout.list_item_setting_common);
			}
			settingList.setAdapter(adapter);
		}
		
		// This list starts at the hard level, so index 0 here means hard, 1 expert and 2 super
		// expert. Example: a stored 1 checks the expert row, not normal.
		if (settingType == 212) {
			setHeaderTitle(getResources().getString(R.string.SETTING_HINT_LEVEL));
			String[] names = {
					getResources().getString(R.string.SETTING_COMPUTER_LEVEL_VALUE_HARD),
					getResources().getString(R.string.SETTING_COMPUTER_LEVEL_VALUE_EXPERT),
					getResources().getString(R.string.SETTING_COMPUTER_LEVEL_VALUE_SUPER_EXPERT)
					};
			for (int i = 0; i < names.length; i++) {
				SettingDetailItem item = new SettingDetailItem();
				item.name = names[i];
				if(settingValue==i){
					item.check=1;
				}else{
					item.check=0;
				}
				listData.add(item);
			}
			if(Global.getgInstance().screenType==Global.DeviceScreenType.EDevicePad){
				adapter=new AdapterSettingDetail1(listData,R.layout.pad_list_item_setting_common);
			}else{
				adapter=new AdapterSettingDetail1(listData,R.layout.list_item_setting_common);
			}
			settingList.setAdapter(adapter);
		}
		
		// Five rows with mute at index 0. The same index is fed to setVolume by the click handler.
		if (settingType == 204) {
			setHeaderTitle(getResources().getString(R.string.SETTING_SOUND_VOLUME));
			String[] names = {
					getResources().getString(R.string.SETTING_SOUND_VOLUME_MUTE),
					getResources().getString(R.string.SETTING_SOUND_VOLUME_1),
					getResources().getString(R.string.SETTING_SOUND_VOLUME_2),
					getResources().getString(R.string.SETTING_SOUND_VOLUME_3),
					getResources().getString(R.string.SETTING_SOUND_VOLUME_4)};

			for (int i = 0; i < names.length; i++) {
				SettingDetailItem item = new SettingDetailItem();
				item.name = names[i];
				if(settingValue==i){
					item.check=1;
				}else{
					item.check=0;
				}
				listData.add(item);
			}
			if(Global.getgInstance().screenType==Global.DeviceScreenType.EDevicePad){
				adapter=new AdapterSettingDetail1(listData,R.layout.pad_list_item_setting_common);
			}else{
				adapter=new AdapterSettingDetail1(listData,R.layout.list_item_setting_common);
			}
			settingList.setAdapter(adapter);
		}
		
		// Another image list, using the piece row layout like codes 207 and 201.
		if (settingType == 203) {
			setHeaderTitle(getResources().getString(R.string.SETTING_SELECT_FRAME));
			String[] names = {
					getResources().getString(R.string.SETTING_SELECT_FRAME_1),
					getResources().getString(R.string.SETTING_SELECT_FRAME_2),
					getResources().getString(R.string.SETTING_SELECT_FRAME_3)
					};
			int[] headImages = {
					R.drawable.ipad_selected_red,
					R.drawable.ipad_selected_red2,
					R.drawable.ipad_selected_red3
			 };
			for (int i = 0; i < names.length; i++) {
				SettingDetailItem item = new SettingDetailItem();
				item.name = names[i];
				item.imageReource = headImages[i];
				if(settingValue==i){
					item.check=1;
				}else{
					item.check=0;
				}
				listData.add(item);
			}
			if(Global.getgInstance().screenType==Global.DeviceScreenType.EDevicePad){
				adapter=new AdapterSettingDetail1(listData,R.layout.pad_list_item_setting_piece);
			}else{
				adapter=new AdapterSettingDetail1(listData,R.layout.list_item_setting_piece);
			}
			settingList.setAdapter(adapter);
		}	
		if (settingType == 202) {
			setHeaderTitle(getResources().getString(R.string.SETTING_PIECE_DIRECTION_TITLE));
			String[] names = {
					getResources().getString(R.string.SETTING_PIECT_DIRECTION_SAME),
					getResources().getString(R.string.SETTING_PIECT_DIRECTION_INVERT)
					};
			for (int i = 0; i < names.length; i++) {
				SettingDetailItem item = new SettingDetailItem();
				item.name = names[i];
				if(settingValue==i){
					item.check=1;
				}else{
					item.check=0;
				}
				listData.add(item);
			}
			if(Global.getgInstance().screenType==Global.DeviceScreenType.EDevicePad){
				adapter=new AdapterSettingDetail1(listData,R.layout.pad_list_item_setting_common);
			}else{
				adapter=new AdapterSettingDetail1(listData,R.layout.list_item_setting_common);
			}
			settingList.setAdapter(adapter);
		}	
		// Six rows with an icon each. The index chosen here is what the caller receives.
		if (settingType == 201) {
			setHeaderTitle(getResources().getString(R.string.SETTING_PIECE_TYPE));
			String[] names = {
					getResources().getString(R.string.SETTING_PIECE_TYPE_DEFAULT),
					getResources().getString(R.string.SETTING_PIECE_TYPE_1),
					getResources().getString(R.string.SETTING_PIECE_TYPE_2),
					getResources().getString(R.string.SETTING_PIECE_TYPE_3),
					getResources().getString(R.string.SETTING_PIECE_TYPE_4),
					getResources().getString(R.string.SETTING_PIECE_TYPE_5)
					};
			int[] headImages = {
					R.drawable.ipad_chess_hou_b,
					R.drawable.ipad_chess_hou_b1,
					R.drawable.ipad_chess_hou_b2,
					R.drawable.ipad_chess_hou_b3,
					R.drawable.ipad_chess_hou_b4,
					R.drawable.ipad_chess_hou_b5
			 };
			for (int i = 0; i < names.length; i++) {
				SettingDetailItem item = new SettingDetailItem();
				item.name = names[i];
				item.imageReource = headImages[i];
				if(settingValue==i){
					item.check=1;
				}else{
					item.check=0;
				}
				listData.add(item);
			}
			if(Global.getgInstance().screenType==Global.DeviceScreenType.EDevicePad){
				adapter=new AdapterSettingDetail1(listData,R.layout.pad_list_item_setting_piece);
			}else{
				adapter=new AdapterSettingDetail1(listData,R.layout.list_item_setting_piece);
			}
			settingList.setAdapter(adapter);
		}
		// Only this code uses the board row layouts.
		if (settingType == 200) {
			setHeaderTitle(getResources().getString(R.string.SETTING_BOARD_TYPE));
			String[] names = {
					getResources().getString(R.string.SETTING_BOARD_TYPE_DEFAULT),
					getResources().getString(R.string.SETTING_BOARD_TYPE_1),
					getResources().getString(R.string.SETTING_BOARD_TYPE_2),
					getResources().getString(R.string.SETTING_BOARD_TYPE_3),
					getResources().getString(R.string.SETTING_BOARD_TYPE_4)
					};
			int[] headImages = {
					R.drawable.ipad_board_icon1,
					R.drawable.ipad_board_icon2,
					R.drawable.ipad_board_icon3,
					R.drawable.ipad_board_icon4,
					R.drawable.ipad_board_icon5
			 };
			for (int i = 0; i < names.length; i++) {
				SettingDetailItem item = new SettingDetailItem();
				item.name = names[i];
				item.imageReource = headImages[i];
				if(settingValue==i){
					item.check=1;
				}else{
					item.check=0;
				}
				listData.add(item);
			}
			if(Global.getgInstance().screenType==Global.DeviceScreenType.EDevicePad){
				adapter=new AdapterSettingDetail1(listData,R.layout.pad_list_item_setting_board);
			}else{
				adapter=new AdapterSettingDetail1(listData,R.layout.list_item_setting_board);
			}
			settingList.setAdapter(adapter);
		}
		// Row order must match the click handler for code 210, which treats index 0 as play and
		// any other index as stop.
		if (settingType == 210) {
			setHeaderTitle(getResources().getString(R.string.CHESS_SETTING_ITEM_NAME));
			String[] names = {
					getResources().getString(R.string.CHESS_SETTING_ITEM_VALUE_DEFAULT),
					getResources().getString(R.string.CHESS_SETTING_ITEM_VALUE_MUTE),
					};
			for (int i = 0; i < names.length; i++) {
				SettingDetailItem item = new SettingDetailItem();
				item.name = names[i];
				if(settingValue==i){
					item.check=1;
				}else{
					item.check=0;
				}
				listData.add(item);
			}
			if(Global.getgInstance().screenType==Global.DeviceScreenType.EDevicePad){
				adapter=new AdapterSettingDetail1(listData,R.layout.pad_list_item_setting_common);
			}else{
				adapter=new AdapterSettingDetail1(listData,R.layout.list_item_setting_common);
			}
			settingList.setAdapter(adapter);
		}		
		
		// The row count follows Global.KLanguageArray, so adding a language needs no change here.
		// The selected index is also what goback saves.
		if (settingType == 205) {
			setHeaderTitle(getResources().getString(R.string.SETTING_LANGUAGE_ITEM));
			for (int i = 0; i < Global.KLanguageArray.length; i++) {
				SettingDetailItem item = new SettingDetailItem();
				item.name = Global.KLanguageArray[i];
				if(settingValue==i){
					item.check=1;
				}else{
					item.check=0;
				}
				listData.add(item);
			}
			if(Global.getgInstance().screenType==Global.DeviceScreenType.EDevicePad){
				adapter=new AdapterSettingDetail1(listData,R.layout.pad_list_item_setting_common);
			}else{
				adapter=new AdapterSettingDetail1(listData,R.layout.list_item_setting_common);
			}
			settingList.setAdapter(adapter);
		}
		// Two rows, show then hide, matching the index sent to Global in the click handler.
		if (settingType == 211) {
			setHeaderTitle(getResources().getString(R.string.CHESS_SETTING_SHOW_MOVE_STEP_TEXT));
			String[] names = {
					getResources().getString(R.string.CHESS_SETTING_SHOW_MOVE_STEP_TEXT_VALUE_SHOW),
					getResources().getString(R.string.CHESS_SETTING_SHOW_MOVE_STEP_TEXT_VALUE_HIDE),
					};
			for (int i = 0; i < names.length; i++) {
				SettingDetailItem item = new SettingDetailItem();
				item.name = names[i];
				if(settingValue==i){
					item.check=1;
				}else{
					item.check=0;
				}
				listData.add(item);
			}
			if(Global.getgInstance().screenType==Global.DeviceScreenType.EDevicePad){
				adapter=new AdapterSettingDetail1(listData,R.layout.pad_list_item_setting_common);
			}else{
				adapter=new AdapterSettingDetail1(listData,R.layout.list_item_setting_common);
			}
			settingList.setAdapter(adapter);
		}
		// Global.needReturn(v) returning true skips goback, so that press neither finishes the
		// screen nor sets a result.
		setLeftBtnListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(!Global.needReturn(v)){
					goback();
				}
			}
		});
	}
	/**
	 * Reports the selection back and closes. The caller can tell from the result code which
	 * setting it was, and from the extra whether the value changed.
	 */
	@Override
	protected void goback(){
		// Falls back to the old value, so a list with nothing checked counts as unchanged.
		int newSettingValue = oldSettingValue;
		for(int i=0;i<listData.size();i++){
			SettingDetailItem item=listData.get(i);
			if(item.check!=0){
				newSettingValue=i;
				break;
			}
		}
		
		// Same index, including the case where the user re-tapped the original row: the result
		// code is set with no intent, so the caller gets no "settingresult" extra.
		if(newSettingValue==oldSettingValue){
			setResult(settingType);
			finish();
		}else{
			// The language index is saved to preferences here instead of being left to the caller.
			// Then jumpBack is called with the index of the last entry in mActivities, in place of
			// finish.
			if (settingType == 205) {
				PreferenceUtil.saveInt(this, "KSettingAppLanguageKey", newSettingValue);
				
				Intent myIntent = new Intent();
				myIntent.putExtra("settingresult", newSettingValue);
				setResult(settingType, myIntent);
				jumpBack(mActivities.size()-1);
			}else{
				//通知父界面更新text
				Intent myIntent = new Intent();
				myIntent.putExtra("settingresult", newSettingValue);
				setResult(settingType, myIntent);
				finish();
			}
		}
	}
}
