/*
 * Lets the user pick where a deduce session starts, from three list entries. The default entry
 * builds a PGN from Global.startPosFEN, broadcasts it and finishes at once. The other two open
 * ChessManualListActivity at the endgame FEN root or the game-record root, and this screen stays
 * open beneath it. The usage type read from the launching intent in preInit is passed on to that
 * list.
 */
package com.elratix.androidchess;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.elratix.androidchess.utils.ChessUtils;
import com.elratix.androidchess.utils.Global;

import java.util.ArrayList;

public class DeduceFenSelectionActivity extends BaseActivity {

	View		contentView = null;
	ListView    loadListView = null;
	
	ArrayList<AdapterFolderList.FolderItem>  commandArray;
	AdapterFolderList  adapter;
	ChessManualListActivity.ChessListUsageType    usageType;
	
	@Override
	protected View initContentView(Bundle savedInstanceState) {		
		
		if(Global.getgInstance().screenType == Global.DeviceScreenType.EDevicePad)
		{
			contentView = View.inflate(this, R.layout.activity_deduce_fen_selection, null);
		}
		else
		{
			contentView = View.inflate(this, R.layout.activity_deduce_fen_selection, null);
		}
			
		loadListView = (ListView)contentView.findViewById(R.id.manual_list_view);		
		
		return contentView;
	}

	protected void preInit(Bundle savedInstanceState)
	{
		super.preInit(savedInstanceState);
		Intent  myintent = getIntent();
		// With no "loadusage" extra, the usage defaults to Deduce. An out-of-range ordinal makes
		// the values() lookup throw.
		int value = myintent.getIntExtra("loadusage", ChessManualListActivity.ChessListUsageType.EChessListUsageDeduce.ordinal());
		usageType = ChessManualListActivity.ChessListUsageType.values()[value];
	}
	
	@Override
	protected void postInit(Bundle savedInstanceState) { 
		super.postInit(savedInstanceState);
		setLeftBtnListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(!Global.needReturn(v))
				{
					goback();	
				}
			}
		});		
			
		
		hideRightBtn();
		
		setHeaderTitle(this.getResources().getString(R.string.DEDUCE_TOOLBAR_LOAD_NEW_GAME));
		commandArray = new ArrayList<AdapterFolderList.FolderItem>();
		
		// The adapter keeps this list, and items are added after it is built. The order of the
		// three adds sets positions 0, 1 and 2, which item_click_listener depends on.
		adapter = new AdapterFolderList(commandArray, AdapterFolderList.AdapterType.EAdapterFolder);	
		
		// FolderItem is an inner class, so each item is created through the adapter instance.
		AdapterFolderList.FolderItem item = adapter.new FolderItem();
		item.title = this.getResources().getString(R.string.DEDUCE_LOAD_VIEW_ITEM_DEFAULT);
		commandArray.add(item);
		
		AdapterFolderList.FolderItem item1 = adapter.new FolderItem();
		item1.title = this.getResources().getString(R.string.DEDUCE_NEW_GAME_DLG_FROM_ENDGAME);
		commandArray.add(item1);
		
		AdapterFolderList.FolderItem item2 = adapter.new FolderItem();
		item2.title = this.getResources().getString(R.string.DEDUCE_NEW_GAME_DLG_FROM_REPLAY);
		commandArray.add(item2);
		
		loadListView.setAdapter(adapter);		
		loadListView.setOnItemClickListener(item_click_listener);
	}	

	AdapterView.OnItemClickListener item_click_listener = new AdapterView.OnItemClickListener() {			
		@Override
		public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
			
			// The three checks are separate ifs, but each position matches only one of them.
			if(position == 0) //default start fen
			{
				Intent myintent = new Intent();
				myintent.putExtra("loaddeduceresult", ChessUtils.getInstance().buildPgnWithFen(Global.startPosFEN));				
				// The PGN string is sent under the key "loaddeduceresult" with this action, and
				// the activity finishes without starting anything else.
				myintent.setAction("com.hangxunspace.freechess.loaddeducefen");
				DeduceFenSelectionActivity.this.sendBroadcast(myintent);
				
				DeduceFenSelectionActivity.this.finish();
			}
			
			if(position == 1) //get from endgame fen
			{
				Intent myIntent = new Intent(DeduceFenSelectionActivity.this, ChessManualListActivity.class);		
				Bundle bundle = new Bundle();
				// The two list-opening entries differ only in this root-folder ordinal; both pass
				// usageType as "usagetype".
				bundle.putInt("listtype", ChessManualListActivity.ChessManualListType.EChessFenFolderRoot.ordinal());	
				bundle.putInt("usagetype", usageType.ordinal());
				myIntent.putExtras(bundle);
				
				DeduceFenSelectionActivity.this.startActivity(myIntent);
			}
			
			if(position == 2) //get from replay
			{
				Intent myIntent = new Intent(DeduceFenSelectionActivity.this, ChessManualListActivity.class);		
				Bundle bundle = new Bundle();
				bundle.putInt("listtype", ChessManualListActivity.ChessManualListType.EChessManualFolderRoot.ordinal());	
				bundle.putInt("usagetype", usageType.ordinal());
				myIntent.putExtras(bundle);
				
				DeduceFenSelectionActivity.this.startActivity(myIntent);
			}
			
			
		}
	};
	
}
