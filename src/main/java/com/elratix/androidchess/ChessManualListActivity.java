/*
 * Shows one level of a browsing tree over game records, FEN positions and downloaded books, with
 * the level chosen by the "listtype" extra. preInit copies the extras into listType, usageType,
 * currentPath and currentManualFile. postInit then fills the list in one of four ways: a fixed
 * root menu, a scan of subfolders, a worker-thread decode of one encrypted library file into pages
 * of PgnItem, or a worker-thread scan of saved .pgn or downloaded .pdf files. A tap either starts
 * another instance of this activity one level deeper, opens the board, or broadcasts the chosen
 * PGN back to an earlier screen. Delete flows first remove checked rows from the in-memory list,
 * refresh the views, and only then delete the files on disk.
 */
package com.elratix.androidchess;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elratix.androidchess.AdapterFolderList.AdapterType;
import com.elratix.androidchess.AdapterFolderList.FolderItem;
import com.elratix.androidchess.DownloadActivity.DownloadViewType;
import com.elratix.androidchess.ListAdapter.ListAdapterType;
import com.elratix.androidchess.utils.AESUtilsV2;
import com.elratix.androidchess.utils.ChessUtils;
import com.elratix.androidchess.utils.CommonDlg;
import com.elratix.androidchess.utils.ConfirmDlgDelegate;
import com.elratix.androidchess.utils.FileUtils;
import com.elratix.androidchess.utils.Global;
import com.elratix.androidchess.utils.PopupMenuUtil;
import com.elratix.androidchess.utils.PopupMenuUtil.MenuItem;
import com.elratix.androidchess.utils.PopupMenuUtil.MenuOrientation;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;

/**
 * Each instance serves a single listType for its whole life. Going deeper always starts a fresh
 * instance with new extras and forwards usageType, so the back stack retraces the tree one level
 * per screen.
 */
public class ChessManualListActivity extends BaseActivity {
	/**
	 * Values travel between instances as ordinals through the "listtype" extra and are turned back
	 * with values()[ordinal]. Inserting or reordering constants therefore changes the meaning of
	 * every ordinal any sender puts in an intent.
	 */
	public enum ChessManualListType{
		EChessManualFolderRoot,
		EChessFenFolderRoot,
		EChessFenFolderFree,
		EChessFenListFree,
		EChessManualFolderFree,
		EChessManualListFree,
		ECHessManualFolderDownloadRoot,
		EChessManualFolderDownload,
		ECHessFenFolderDownloadRoot,
		EChessFenFolderDownload,
		EChessManualListDownload,
		EChessFenListDownload,
		EChessManualFolderUserSave,
		EChessFenFolderUserSave,
		EChessManualFolderImport,
		EChessBookFolderRoot,
		EChessBookFolder,
		EChessBookListDownload
	};
	/**
	 * Normal opens the board from a chosen entry. Deduce and BookDeduce instead broadcast the
	 * chosen PGN text and jump back to DroidFish or BookReadFenEditActivity. Like the list type,
	 * this is passed by ordinal and copied into every child intent.
	 */
	public enum ChessListUsageType{
		EChessListUsageNormal,
		EChessListUsageDeduce,
		EChessListUsageBookDeduce,
	};
	/**
	 * Assigned only in preInit and never changed afterwards. Every branch in postInit, the
	 * item-click dispatch and the delete paths decides on it.
	 */
	ChessManualListType listType;
	/**
	 * Stays Normal when the extras carry no "usagetype", because getInt then returns 0, the first
	 * constant.
	 */
	ChessListUsageType usageType = ChessListUsageType.EChessListUsageNormal;
	/**
	 * The folder whose immediate subfolders are listed in the free, download and book modes. It is
	 * left null in the root and user-save modes.
	 */
	String currentPath;
	/**
	 * Backing list shared with adapter in the folder, library and book modes. In the paged library
	 * modes it holds only the rows of the current page.
	 */
	ArrayList<AdapterFolderList.FolderItem> folders;
	/**
	 * Path of the encrypted library file in the list modes. FightWinReceiver also uses it to find
	 * the folder holding the pass record.
	 */
	String currentManualFile;
	/**
	 * Written on the worker thread and read on the UI thread only inside the Runnable that the
	 * worker posts after the assignment.
	 */
	ArrayList<PgnItem> manualAllItems;
	/**
	 * One Integer per entry of manualAllItems, 0 for not passed and nonzero for passed. It is
	 * indexed by absolute entry index, not by row on the current page.
	 */
	ArrayList<Integer> fenAllPassedItems;
	AdapterFolderList adapter;
	View mainView;
	View emptyErrorContainer;
	/**
	 * The record lives next to the library file, in the folder returned by extractFolderFromPath.
	 * Any library files sharing a folder therefore share one record.
	 */
	final String passRecordFile =  "passrecord.dat";
	Button deleteButton;
	TextView emptyErrorTextView;
	TextView subHeaderTitle;
	ImageView prePageBtn;
	ImageView nextPageBtn;
	View pageContainer;
	ListView mainList;
	/**
	 * Zero-based page index. allPage is the page count, and it stays 0 until a library file has
	 * decoded with at least one entry.
	 */
	int currentPage = 0;
	int allPage = 0;
	CommonDlg comDlg;
	DownloadFinishReceiver receiver;
	View waitConainter;
	/**
	 * One HashMap per saved file. KMainTitleKey holds the file name without extension, from which
	 * the path is later rebuilt. KSubTitleKey holds the formatted modification time, KCheckBoxKey
	 * holds 0 or 1 for the delete check, and KTime holds the Long lastModified value used for
	 * sorting.
	 */
	ArrayList<HashMap<String, Object>> savedManualArray;
	ListAdapter savedManualListAdapter;
	/**
	 * Reads the mode and its input path from the intent extras before any view exists. It also
	 * registers the download receiver on the screens that offer a download button.
	 */
	@Override
	protected void preInit(Bundle savedInstanceState)
	{
		super.preInit(savedInstanceState);
		
		Intent myIntent = getIntent();
		Bundle bundle = myIntent.getExtras();

		if (bundle != null){
			// A missing "listtype" gives 0, the manual root. An ordinal outside the enum throws
			// ArrayIndexOutOfBoundsException here.
			int listTypeOrdinal = bundle.getInt("listtype");
			listType = ChessManualListType.values()[listTypeOrdinal];
			
			int usageTypeOrdinal = bundle.getInt("usagetype", 0);
			usageType = ChessListUsageType.values()[usageTypeOrdinal];
		}
		else{
			// Without extras listType stays null, so every comparison in the chain below is false
			// and its final else is reached as well.
			Global.DAssert(false);
		}

		// Root menus are fixed lists and need no path. The user-save modes below ask FileUtils for
		// their own folder instead.
		if (listType == ChessManualListType.EChessManualFolderRoot
		|| listType == ChessManualListType.EChessFenFolderRoot){
			
		}
		else if (listType == ChessManualListType.EChessManualFolderFree
			||listType == ChessManualListType.EChessFenFolderFree)
		{
			currentPath = bundle.getString("currentpath");
			
		}
		else if (listType == ChessManualListType.EChessManualListFree
			||listType == ChessManualListType.EChessManualListDownload
			||listType == ChessManualListType.EChessFenListFree
			||listType == ChessManualListType.EChessFenListDownload)
		{
			// List modes read a single file, not a folder, so they take "manualfile" rather than
			// "currentpath".
			currentManualFile = bundle.getString("manualfile");
		}
		else if (listType == ChessManualListType.EChessManualFolderUserSave
		||listType == ChessManualListType.EChessFenFolderUserSave)
		{
		}
		else if (listType == ChessManualListType.ECHessManualFolderDownloadRoot
		|| listType == ChessManualListType.EChessManualFolderDownload
		|| listType == ChessManualListType.ECHessFenFolderDownloadRoot
		|| listType == ChessManualListType.EChessFenFolderDownload
		|| listType == ChessManualListType.EChessBookFolderRoot
		|| listType == ChessManualListType.EChessBookFolder
		|| listType == ChessManualListType.EChessBookListDownload)
		{
			currentPath = bundle.getString("currentpath");
		}
		else{
			Global.DAssert(false);
		}
		
		// Only the three root screens that show the download button listen. A finished download
		// therefore refreshes that root list in place. The receiver uses the activity context and
		// is dropped in onDestroy or by the back button.
		if (listType == ChessManualListType.ECHessManualFolderDownloadRoot 
		|| listType == ChessManualListType.ECHessFenFolderDownloadRoot
		|| listType == ChessManualListType.EChessBookFolderRoot){
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.hangxunspace.freechess.downloadfinish");
			receiver = new DownloadFinishReceiver();
			registerReceiver(receiver, filter);
			
		}
	}
	/**
	 * Picks the pad or phone layout, and both layouts must supply every id looked up below.
	 * Optional parts start hidden, and each mode in postInit reveals the parts it uses.
	 */
	@Override
	protected View initContentView(Bundle savedInstanceState){
		if (Global.getgInstance().screenType == Global.DeviceScreenType.EDevicePad){
			mainView = View.inflate(this, R.layout.pad_activity_chess_manual_list, null);
		}
		else{
			mainView = View.inflate(this, R.layout.activity_chess_manual_list, null);
		}

		emptyErrorContainer = mainView.findViewById(R.id.activity_empty_root);
		emptyErrorTextView = (TextView)mainView.findViewById(R.id.activity_empty_text);
		
		
		// The empty text and the pager stay hidden until a mode knows whether it has content and
		// more than one page.
		emptyErrorContainer.setVisibility(View.INVISIBLE);
		pageContainer = mainView.findViewById(R.id.page_btn_container);
		pageContainer.setVisibility(View.INVISIBLE);
		
		prePageBtn = (ImageView)mainView.findViewById(R.id.page_btn_pre);
		nextPageBtn = (ImageView)mainView.findViewById(R.id.page_btn_next);
		prePageBtn.setOnClickListener(prev_page_listener);
		nextPageBtn.setOnClickListener(next_page_listener);
		
		deleteButton = (Button)mainView.findViewById(R.id.sub_header_delete_btn);
		deleteButton.setOnClickListener(delete_item_listener);
		// The label doubles as the button's state. Each delete listener compares the current text
		// with common_delete to decide between entering delete mode and committing it, so the
		// label must start as common_delete.
		deleteButton.setText(getResources().getString(R.string.common_delete));
		deleteButton.setVisibility(View.INVISIBLE);
		
		subHeaderTitle = (TextView)mainView.findViewById(R.id.sub_header_item_count_tv);
		setSubHeaderFolderTitle(0);
		
		waitConainter = mainView.findViewById(R.id.activity_wait_indicator_root);
		TextView tv = (TextView)mainView.findViewById(R.id.activity_wait_progress_text);
		tv.setText(getString(R.string.GAME_HISTORY_READ_WAITING_INDICATE));
		// Shown only by the modes that load on a worker thread, and hidden again from the Runnable
		// each worker posts back.
		waitConainter.setVisibility(View.INVISIBLE);
		
		return mainView;
	}
	
	@Override
	protected void onResume(){
		super.onResume();
		// The fight-win receiver is armed only while the board started from a FEN list runs. Once
		// this list is in front again it is removed, so only a win broadcast sent before the user
		// returns marks the entry passed.
		if (fightReceiver != null){
			MyApplication.getAppContext().unregisterReceiver(fightReceiver);
			fightReceiver = null;
		}
	}
	
	/**
	 * Whatever way the list is left, both receivers go with it.
	 */
	@Override
	protected void onDestroy(){
		if (receiver != null){
			unregisterReceiver(receiver);
			receiver = null;
		}
		if (fightReceiver != null){
			MyApplication.getAppContext().unregisterReceiver(fightReceiver);
			fightReceiver = null;
		}
		super.onDestroy();
	}

	/**
	 * Registered on the application context, not the activity, so it keeps receiving while this
	 * activity is stopped behind the board. For the same reason it must be unregistered through
	 * MyApplication.getAppContext().
	 */
	FightWinReceiver fightReceiver = null;
	/**
	 * Sets up the header, the list and the data for the current listType. Each branch below owns
	 * one mode, and several of them hand the slow part to a worker thread that posts its result
	 * back with runOnUiThread.
	 */
	@Override
	protected void postInit(Bundle savedInstanceState){
		super.postInit(savedInstanceState);

		
		setLeftBtnListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				if (Global.needReturn(v)){
					return;
				}
				// The receiver is dropped before goback so no refresh arrives while the screen
				// closes. onDestroy checks for null, so it is never unregistered twice.
				if (receiver != null){
					unregisterReceiver(receiver);
					receiver = null;
				}
				goback();
			}
			
		});
		mainList = (ListView)mainView.findViewById(R.id.manual_list_view);
		// One listener serves every mode and dispatches on listType.
		mainList.setOnItemClickListener(item_click_listener);
		
		// Three fixed entries. onItemClick_manual_root picks among them by position 0, 1 and 2, so
		// their order here must stay the same.
		if (listType == ChessManualListType.EChessFenFolderRoot){
			hideRightBtn();
			setHeaderTitle(getResources().getString(R.string.FEN_FIGHT_FOLDER_TITLE));
			// Root menus carry no count or delete button, so the whole sub header is hidden.
			mainView.findViewById(R.id.activity_sub_header).setVisibility(View.GONE);
			folders = new ArrayList<AdapterFolderList.FolderItem>();
			adapter = new AdapterFolderList(folders,AdapterType.EAdapterFolder);
			
			FolderItem item = adapter.new FolderItem();
			item.title = getResources().getString(R.string.FEN_FIGHT_SUB_TITLE_FREE);
			folders.add(item);

			FolderItem item1 = adapter.new FolderItem();
			item1.title = getResources().getString(R.string.FEN_FIGHT_FOLDER_DOWNLOAD);
			folders.add(item1);

			FolderItem item2 = adapter.new FolderItem();
			item2.title = getResources().getString(R.string.FEN_FIGHT_SUB_TITLE_SAVE);
			folders.add(item2);
			
			mainList.setAdapter(adapter);
		}
		else if (listType == ChessManualListType.EChessFenFolderFree){
			hideRightBtn();
			setHeaderTitle(getResources().getString(R.string.FEN_FIGHT_SUB_TITLE_FREE));
			ArrayList<String> folderStrArray = new ArrayList<String>();
			FileUtils.getInstance().enumShallowFolderInPath(folderStrArray, currentPath);
			ChessUtils.getInstance().sortStringArray(folderStrArray);
			// An empty scan leaves folders and adapter null, so the list simply stays without an
			// adapter and shows nothing.
			Global.DAssert(folderStrArray.size() > 0);
			if (folderStrArray.size() > 0){
				folders = new ArrayList<AdapterFolderList.FolderItem>();
				adapter = new AdapterFolderList(folders,AdapterType.EAdapterFolder);
				for (int i = 0; i < folderStrArray.size(); ++i){
					String path = folderStrArray.get(i);
					// The row title is the last path component, and absolutePath keeps the full
					// path for the next level.
					String title = FileUtils.getInstance().extractFileNameFromPath(path);
					FolderItem item = adapter.new FolderItem();
					item.absolutePath = path;
					item.title = title;
					folders.add(item);
				}
				mainList.setAdapter(adapter);
				setSubHeaderFolderTitle(folderStrArray.size());
			}
			
		}
		else if (listType == ChessManualListType.EChessFenListFree){
			hideRightBtn();
			setHeaderTitle(getResources().getString(R.string.FEN_FIGHT_SUB_TITLE_FREE));
			setSubHeaderFolderTitle(0);
			// The spinner covers the decode. It is hidden from the posted Runnable or from
			// listLoadFailed.
			waitConainter.setVisibility(View.VISIBLE);
			
			// Placeholder page label until the page count is known.
			setSubHeaderListTitle("0/0");
			// Reading, decrypting and deserialising the whole library file runs off the UI thread.
			new Thread(new Runnable(){
				@Override
				public void run() {
					try{
						FileInputStream file = new FileInputStream(currentManualFile);
						// The buffer is sized from available() and filled with a single read.
						byte[] tempdata = new byte[file.available()];
				        file.read(tempdata);
				        file.close();
				        if (tempdata == null || tempdata.length <= 0){
				        	return;
				        }
						// The file is undone in three layers: Base64 text, then AES decryption
						// with Global.KEncryptPasswrod, then Java deserialisation of an
						// ArrayList<PgnItem>. A file is readable here only if it was built by
						// applying those steps in reverse order.
						byte[] encrypteddata = Base64.decode(tempdata, Base64.DEFAULT);
						if (encrypteddata == null || encrypteddata.length <= 0){
							return;
						}
						byte[] data = AESUtilsV2.aesDecryptByBytes(encrypteddata, Global.KEncryptPasswrod);
						if (data == null || data.length <= 0){
							return;
						}
						
						ByteArrayInputStream input = new ByteArrayInputStream(data);
						ObjectInputStream ois = new ObjectInputStream(input);
						// An unchecked cast. A stream holding some other type fails when elements
						// are used, and a corrupt stream throws into the catch below.
						manualAllItems = (ArrayList<PgnItem>)ois.readObject();
						
						// The pass record is read on the worker thread before the UI post, so
						// fenAllPassedItems is ready when updatePageList marks rows as passed.
						initPassRecord(currentManualFile, manualAllItems);
						
						runOnUiThread(new Runnable(){
							public void run() {
								waitConainter.setVisibility(View.INVISIBLE);
								if (manualAllItems != null && manualAllItems.size() > 0){
									folders = new ArrayList<AdapterFolderList.FolderItem>();
									adapter = new AdapterFolderList(folders,AdapterType.EAdapterList);
									// Ceiling division. With 45 entries and a page size of 20, 45
									// / 20 = 2, and the remainder 5 adds 1, giving 3 pages.
									allPage = manualAllItems.size() / Global.KNumberForEveryPage + (manualAllItems.size() % Global.KNumberForEveryPage > 0 ? 1 : 0);
									currentPage = 0;
									// Builds page 0 into folders and attaches the adapter.
									updatePageList();
									// The pager appears only when there is more than one page.
									if (allPage > 1){
										pageContainer.setVisibility(View.VISIBLE);
									}
									else{
										pageContainer.setVisibility(View.INVISIBLE);
									}
								}
							}
						});
					}catch(Exception e){
						// Any failure, such as a missing file, bad Base64, a failed decrypt or a
						// corrupt stream, ends in the empty-text state.
						runOnUiThread(listLoadFailed);
					}
				}
			}).start();
		}
		else if (listType == ChessManualListType.ECHessFenFolderDownloadRoot
		|| listType == ChessManualListType.EChessFenFolderDownload
		|| listType == ChessManualListType.ECHessManualFolderDownloadRoot
		|| listType == ChessManualListType.EChessManualFolderDownload){
			// Game-record and FEN download trees share this code. isManual picks the header and
			// the download type sent to DownloadActivity.
			final boolean isManual = listType == ChessManualListType.ECHessManualFolderDownloadRoot
			|| listType == ChessManualListType.EChessManualFolderDownload;
			setHeaderTitle(getResources().getString(isManual ? R.string.GAME_HISTORY_ONLINE_LIBRARY_TITLE : R.string.FEN_FIGHT_SUB_TITLE_DOWNLOAD));
			setSubHeaderFolderTitle(0);
			// Only the root level offers the download button. Deeper folders hide it.
			if (listType == ChessManualListType.ECHessFenFolderDownloadRoot
			|| listType == ChessManualListType.ECHessManualFolderDownloadRoot){
				showRightButton(true);
				setRightBtnImage(R.drawable.ipad_download, R.drawable.ipad_download_press);
				setRightBtnListener(new OnClickListener(){
					@Override
					public void onClick(View v) {
						if (Global.needReturn(v)){
							return;
						}
						Intent myintent = new Intent(ChessManualListActivity.this, DownloadActivity.class);
						// The download type travels as an ordinal, in the same way as listType.
						myintent.putExtra("downloadtype", (isManual ? DownloadViewType.EDownloadManual : DownloadViewType.EDownloadFen).ordinal());
						startActivity(myintent);
						overridePendingTransition(R.anim.slide_bottom_in,R.anim.slide_not_move);
					}
				});
			}
			else{
				showRightButton(false);
			}
			// Fills folders or shows the empty text chosen for this listType. The button check
			// after it relies on folders being non-null only when the scan found something.
			updateDownloadList();
			if (folders != null && folders.size() > 0){
				deleteButton.setVisibility(View.VISIBLE);
			}
		}
		else if (listType == ChessManualListType.EChessBookFolderRoot
		|| listType == ChessManualListType.EChessBookFolder)
		{
			// Book folders follow the same pattern as the download folders, but request
			// EDownloadBook.
			setHeaderTitle(getResources().getString(R.string.CHESS_BOOK_FOLDER_VIEW_TITLE));
			setSubHeaderFolderTitle(0);
			if (listType == ChessManualListType.EChessBookFolderRoot){
				showRightButton(true);
				setRightBtnImage(R.drawable.ipad_download, R.drawable.ipad_download_press);
				setRightBtnListener(new OnClickListener(){
					@Override
					public void onClick(View v) {
						if (Global.needReturn(v)){
							return;
						}
						Intent myintent = new Intent(ChessManualListActivity.this, DownloadActivity.class);
						myintent.putExtra("downloadtype", DownloadViewType.EDownloadBook.ordinal());
						startActivity(myintent);
						overridePendingTransition(R.anim.slide_bottom_in,R.anim.slide_not_move);
					}
				});
			}
			else{
				showRightButton(false);
			}
			updateDownloadList();
			if (folders != null && folders.size() > 0){
				deleteButton.setVisibility(View.VISIBLE);
			}
		}
		else if (listType == ChessManualListType.EChessFenListDownload){
			hideRightBtn();
			setHeaderTitle(getResources().getString(R.string.FEN_FIGHT_SUB_TITLE_DOWNLOAD));
			setSubHeaderFolderTitle(0);
			waitConainter.setVisibility(View.VISIBLE);
			
			setSubHeaderListTitle("0/0");
			new Thread(new Runnable(){
				@Override
				public void run() {
					try{
						FileInputStream file = new FileInputStream(currentManualFile);
						byte[] tempdata = new byte[file.available()];
				        file.read(tempdata);
				        file.close();
				        if (tempdata == null || tempdata.length <= 0){
				        	return;
				        }
						byte[] encrypteddata = Base64.decode(tempdata, Base64.DEFAULT);
						if (encrypteddata == null || encrypteddata.length <= 0){
							return;
						}
						byte[] data = AESUtilsV2.aesDecryptByBytes(encrypteddata, Global.KEncryptPasswrod);
						if (data == null || data.length <= 0){
							return;
						}
						
						ByteArrayInputStream input = new ByteArrayInputStream(data);
						ObjectInputStream ois = new ObjectInputStream(input);
						manualAllItems = (ArrayList<PgnItem>)ois.readObject();
						
						initPassRecord(currentManualFile, manualAllItems);
						
						runOnUiThread(new Runnable(){
							public void run() {
								waitConainter.setVisibility(View.INVISIBLE);
								if (manualAllItems != null && manualAllItems.size() > 0){
									folders = new ArrayList<AdapterFolderList.FolderItem>();
									adapter = new AdapterFolderList(folders,AdapterType.EAdapterList);
									allPage = manualAllItems.size() / Global.KNumberForEveryPage + (manualAllItems.size() % Global.KNumberForEveryPage > 0 ? 1 : 0);
									currentPage = 0;
									updatePageList();
									if (allPage > 1){
										pageContainer.setVisibility(View.VISIBLE);
									}
									else{
										pageContainer.setVisibility(View.INVISIBLE);
									}
								}
							}
						});
					}catch(Exception e){
						runOnUiThread(listLoadFailed);
					}
				}
			}).start();
		}
		else if (listType == ChessManualListType.EChessManualFolderRoot){
			hideRightBtn();
			setHeaderTitle(getResources().getString(R.string.GAME_HISTORY_FOLDER_PAGE_TITLE));
			// Sub header hidden for this root, as for the FEN root.
			mainView.findViewById(R.id.activity_sub_header).setVisibility(View.GONE);
			folders = new ArrayList<AdapterFolderList.FolderItem>();
			adapter = new AdapterFolderList(folders,AdapterType.EAdapterFolder);
			
			FolderItem item = adapter.new FolderItem();
			item.title = getResources().getString(R.string.GAME_HISTORY_SUB_TITLE_FREE);
			folders.add(item);
			
			FolderItem item1 = adapter.new FolderItem();
			item1.title = getResources().getString(R.string.CHESS_REPLAY_ROOT_FOLDER_NETWORK_REPLAY_ITEM_TEXT);
			folders.add(item1);
			
			// The book entry exists only when Global.getLanguage() returns 1 or 2, so later
			// entries change position. That is why onItemClick_manual_root matches this root's
			// entries by title rather than by position.
			if (Global.getLanguage() == 1 || Global.getLanguage() == 2){
				FolderItem item2 = adapter.new FolderItem();
				item2.title = getResources().getString(R.string.CHESS_REPLAY_ROOT_FOLDER_BOOK_ITEM_TEXT);
				folders.add(item2);
			}
			
			FolderItem item2 = adapter.new FolderItem();
			item2.title = getResources().getString(R.string.GAME_HISTORY_SUB_TITLE_SAVE);
			folders.add(item2);
			
			mainList.setAdapter(adapter);
		}
		else if (listType == ChessManualListType.EChessManualFolderFree){
			hideRightBtn();
			setHeaderTitle(getResources().getString(R.string.GAME_HISTORY_LOCAL_FOLDER_TITLE));
			ArrayList<String> folderStrArray = new ArrayList<String>();
			FileUtils.getInstance().enumShallowFolderInPath(folderStrArray, currentPath);
			ChessUtils.getInstance().sortStringArray(folderStrArray);
			Global.DAssert(folderStrArray.size() > 0 ? true : false);
			if (folderStrArray.size() > 0){
				folders = new ArrayList<AdapterFolderList.FolderItem>();
				adapter = new AdapterFolderList(folders,AdapterType.EAdapterFolder);
				for (int i = 0; i < folderStrArray.size(); ++i){
					String path = folderStrArray.get(i);
					String title = FileUtils.getInstance().extractFileNameFromPath(path);
					FolderItem item = adapter.new FolderItem();
					item.absolutePath = path;
					item.title = title;
					folders.add(item);
				}
				mainList.setAdapter(adapter);
				setSubHeaderFolderTitle(folderStrArray.size());
			}
			
		}
		else if (listType == ChessManualListType.EChessManualListDownload){
			hideRightBtn();			
			setHeaderTitle(getResources().getString(R.string.GAME_HISTORY_ONLINE_LIBRARY_TITLE));
			setSubHeaderFolderTitle(0);
			waitConainter.setVisibility(View.VISIBLE);
						
			setSubHeaderListTitle("0/0");
			new Thread(new Runnable(){
				@Override
				public void run() {
					try{
						FileInputStream file = new FileInputStream(currentManualFile);
						byte[] tempdata = new byte[file.available()];
				        file.read(tempdata);
				        file.close();
				        if (tempdata == null || tempdata.length <= 0){
				        	return;
				        }
						byte[] encrypteddata = Base64.decode(tempdata, Base64.DEFAULT);
						if (encrypteddata == null || encrypteddata.length <= 0){
							return;
						}
						byte[] data = AESUtilsV2.aesDecryptByBytes(encrypteddata, Global.KEncryptPasswrod);
						if (data == null || data.length <= 0){
							return;
						}
						
						ByteArrayInputStream input = new ByteArrayInputStream(data);
						ObjectInputStream ois = new ObjectInputStream(input);
						manualAllItems = (ArrayList<PgnItem>)ois.readObject();
						
						runOnUiThread(new Runnable(){
							public void run() {
								waitConainter.setVisibility(View.INVISIBLE);
								if (manualAllItems != null && manualAllItems.size() > 0){
									folders = new ArrayList<AdapterFolderList.FolderItem>();
									adapter = new AdapterFolderList(folders,AdapterType.EAdapterList);
									allPage = manualAllItems.size() / Global.KNumberForEveryPage + (manualAllItems.size() % Global.KNumberForEveryPage > 0 ? 1 : 0);
									currentPage = 0;
									updatePageList();
									if (allPage > 1){
										pageContainer.setVisibility(View.VISIBLE);
									}
									else{
										pageContainer.setVisibility(View.INVISIBLE);
									}
								}
							}
						});
					}catch(Exception e){
						runOnUiThread(listLoadFailed);
					}
				}
				
			}).start();
		}
		else if (listType == ChessManualListType.EChessManualListFree){
			hideRightBtn();
			setHeaderTitle(getResources().getString(R.string.GAME_HISTORY_LOCAL_FOLDER_TITLE));
			setSubHeaderFolderTitle(0);
			waitConainter.setVisibility(View.VISIBLE);
			
			setSubHeaderListTitle("0/0");
			new Thread(new Runnable(){
				@Override
				public void run() {
					try{
						FileInputStream file = new FileInputStream(currentManualFile);
						byte[] tempdata = new byte[file.available()];
				        file.read(tempdata);
				        file.close();
				        if (tempdata == null || tempdata.length <= 0){
				        	return;
				        }
						byte[] encrypteddata = Base64.decode(tempdata, Base64.DEFAULT);
						if (encrypteddata == null || encrypteddata.length <= 0){
							return;
						}
						byte[] data = AESUtilsV2.aesDecryptByBytes(encrypteddata, Global.KEncryptPasswrod);
						if (data == null || data.length <= 0){
							return;
						}
						
						ByteArrayInputStream input = new ByteArrayInputStream(data);
						ObjectInputStream ois = new ObjectInputStream(input);
						manualAllItems = (ArrayList<PgnItem>)ois.readObject();
						
						runOnUiThread(new Runnable(){
							public void run() {
								waitConainter.setVisibility(View.INVISIBLE);
								if (manualAllItems != null && manualAllItems.size() > 0){
									folders = new ArrayList<AdapterFolderList.FolderItem>();
									adapter = new AdapterFolderList(folders,AdapterType.EAdapterList);
									allPage = manualAllItems.size() / Global.KNumberForEveryPage + (manualAllItems.size() % Global.KNumberForEveryPage > 0 ? 1 : 0);
									currentPage = 0;
									updatePageList();
									if (allPage > 1){
										pageContainer.setVisibility(View.VISIBLE);
									}
									else{
										pageContainer.setVisibility(View.INVISIBLE);
									}
								}
							}
						});
					}catch(Exception e){
						runOnUiThread(listLoadFailed);
					}
				}
			}).start();
		}
		else if (listType == ChessManualListType.EChessManualFolderUserSave){
			// The button's listener is replaced by deleteListener, which works on
			// savedManualListAdapter instead of the folder adapter.
			deleteButton = (Button)findViewById(R.id.sub_header_delete_btn);
			deleteButton.setOnClickListener(deleteListener);
			savedManualArray = new ArrayList<HashMap<String,Object>>();
			waitConainter.setVisibility(View.VISIBLE);
			new Thread(new Runnable(){
				@Override
				public void run() {
					// Only files ending in ".pgn" are listed. Scan order does not matter because
					// the rows are sorted by time afterwards.
					String path = FileUtils.getInstance().getUserSavedChessManualFolder();
					File file = new File(path);
			        String[] names = file.list();
			        String suffix = ".pgn";
			        if (names != null && names.length > 0){
			        	String filename;
			        	int i;
			        	for (i = names.length - 1; i >= 0; --i){
			        		filename = names[i];
			        		if (filename.endsWith(suffix)){
			        			String filepath = path + File.separator + filename;
			        			File f = new File(filepath);
			        			// lastModified is used twice: formatted for the subtitle and kept
			        			// raw under KTime for the comparator.
			        			long t = f.lastModified();
			        			Date dt = new Date(t);
			        			String timeStr = ChessUtils.getInstance().getTime(dt);
			        			
			        			HashMap<String, Object> item = new HashMap<String, Object>();
			        			// Deletion and opening later rebuild the path as folder +
			        			// separator + KMainTitleKey + ".pgn", so this title must be
			        			// exactly the name without its ".pgn" ending.
			        			item.put("KMainTitleKey", FileUtils.getInstance().getFileNameNoEx(filename));
			        			item.put("KSubTitleKey", timeStr);
			        			item.put("KCheckBoxKey", new Integer(0));
			        			item.put("KTime", new Long(t));
			        			savedManualArray.add(item);
			        		}
			        	}
			        	if (savedManualArray.size() > 0){
							// ManualFileSortComparator puts the newest file first.
							Comparator comp = new ManualFileSortComparator();
							Collections.sort(savedManualArray, comp);
						}
			        }
			        runOnUiThread(new Runnable(){
						@Override
						public void run() {
							waitConainter.setVisibility(View.INVISIBLE);
							// Builds the adapter or the empty state on the UI thread once the scan
							// is complete.
							updateSavedManualListAdapter();
						}
			        	
			        });
					
				}
			}).start();
			// Header and menu button are set right away while the scan is still running.
			setHeaderTitle(getResources().getString(R.string.GAME_HISTORY_SAVED_TITLE));
			setRightBtnListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					if (Global.needReturn(v)){
						return;
					}
					menuBtnClick(v);
				}
			});
			// Shows a count of 0 until updateSavedManualListAdapter writes the real count.
			setSavedManualListCount(0);
		}
		else if (listType == ChessManualListType.EChessFenFolderUserSave){
			deleteButton = (Button)findViewById(R.id.sub_header_delete_btn);
			deleteButton.setOnClickListener(deleteListener);
			savedManualArray = new ArrayList<HashMap<String,Object>>();
			waitConainter.setVisibility(View.VISIBLE);
			new Thread(new Runnable(){
				@Override
				public void run() {
					String path = FileUtils.getInstance().getUserSavedFenFolder();
					File file = new File(path);
			        String[] names = file.list();
			        String suffix = ".pgn";
			        if (names != null && names.length > 0){
			        	String filename;
			        	int i;
			        	for (i = names.length - 1; i >= 0; --i){
			        		filename = names[i];
			        		if (filename.endsWith(suffix)){
			        			String filepath = path + File.separator + filename;
			        			File f = new File(filepath);
			        			long t = f.lastModified();
			        			Date dt = new Date(t);
			        			String timeStr = ChessUtils.getInstance().getTime(dt);
			        			HashMap<String, Object> item = new HashMap<String, Object>();
			        			item.put("KMainTitleKey", FileUtils.getInstance().getFileNameNoEx(filename));
			        			item.put("KSubTitleKey", timeStr);
			        			item.put("KCheckBoxKey", new Integer(0));
			        			item.put("KTime", new Long(t));
			        			savedManualArray.add(item);
			        		}
			        	}
			        	if (savedManualArray.size() > 0){
							Comparator comp = new ManualFileSortComparator();
							Collections.sort(savedManualArray, comp);
						}
			        }
			        runOnUiThread(new Runnable(){
						@Override
						public void run() {
							waitConainter.setVisibility(View.INVISIBLE);
							updateSavedManualListAdapter();
						}
			        	
			        });
				}
				
			}).start();
			setHeaderTitle(getResources().getString(R.string.FEN_FIGHT_SUB_TITLE_SAVE));
			setRightBtnListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					if (Global.needReturn(v)){
						return;
					}
					menuBtnClick(v);
				}
			});
			setSavedManualListCount(0);
		}
		else if (listType == ChessManualListType.EChessBookListDownload){
			deleteButton = (Button)findViewById(R.id.sub_header_delete_btn);
			// Book files are deleted through delete_book_list, which calls deleteFile for each
			// chosen PDF.
			deleteButton.setOnClickListener(delete_book_list);
			
			folders = new ArrayList<AdapterFolderList.FolderItem>();
			// The adapter is created at once but attached only in updateChessBookListAdapter,
			// after the worker has filled folders.
			adapter = new AdapterFolderList(folders,AdapterType.EAdatperListWithCheckBox);
			
			
			waitConainter.setVisibility(View.VISIBLE);
			new Thread(new Runnable(){
				@Override
				public void run() {
					String path = currentPath;
					File file = new File(path);
			        String[] names = file.list();
			        // Only ".pdf" names directly in currentPath are collected.
			        String suffix = ".pdf";
			        if (names != null && names.length > 0){
			        	String filename;
			        	int i;
			        	ArrayList<String> bookListArray = new ArrayList<String>();
			        	for (i = names.length - 1; i >= 0; --i){
			        		filename = names[i];
			        		if (filename.endsWith(suffix)){
			        			String filepath = path + File.separator + filename;    			
			        			bookListArray.add(filepath);
			        		}
			        	}
			        	// folders is cleared and filled on the worker thread. The adapter is not
			        	// attached to the list until the posted Runnable runs.
			        	folders.clear();
			        	if (bookListArray.size() > 0){
			        		// Sorting happens before numbering, so num follows the sorted order
			        		// and starts at 1.
			        		ChessUtils.getInstance().realSortStringArray(bookListArray);
			        		for (i = 0; i < bookListArray.size(); ++i){
			        			String fp = bookListArray.get(i);
			        			String name = FileUtils.getInstance().extractFileNameFromPath(fp);
			        			FolderItem item = adapter.new FolderItem();
			        			item.title = FileUtils.getInstance().getFileNameNoEx(name);
			        			item.absolutePath = fp;
			        			item.num = i + 1;
			        			folders.add(item);
			        		}
			        	}
			        }
			        runOnUiThread(new Runnable(){
			        	@Override
			        	public void run() {
			        		waitConainter.setVisibility(View.INVISIBLE);
			        		updateChessBookListAdapter();
			        	}
			        });
				}
				
			}).start();
			setHeaderTitle(getResources().getString(R.string.CHESS_BOOK_FOLDER_VIEW_TITLE));
			setRightBtnListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					if (Global.needReturn(v)){
						return;
					}
					menuBtnClick(v);
				}
			});
			setSavedManualListCount(0);
		}
		
		
		
		
	}
	/**
	 * A library file that cannot be read or decrypted: the wait indicator goes and the list shows
	 * its empty text.
	 */
	Runnable listLoadFailed = new Runnable(){
		public void run() {
			waitConainter.setVisibility(View.INVISIBLE);
			emptyErrorTextView.setText(getResources().getString(R.string.GAME_HISTORY_FREE_EMPTY));
			emptyErrorContainer.setVisibility(View.VISIBLE);
		}
	};
	/**
	 * Loads the passed flags for the library at pgnPath from the record file in the same folder.
	 * Without a record it starts with one 0 per entry of array. The record file is written only by
	 * FightWinReceiver.
	 */
	void initPassRecord(String pgnPath, ArrayList<PgnItem> array){
    	String folder = FileUtils.getInstance().extractFolderFromPath(pgnPath);
    	String filepath = folder + File.separator + passRecordFile;
    	// Starting from a fresh empty list means a failed read leaves it empty. updatePageList and
    	// FightWinReceiver both treat an empty list as "no record".
    	fenAllPassedItems = new ArrayList<Integer>();
    	if (FileUtils.getInstance().fileExist(filepath)){
    		try{
    			FileInputStream stream = new FileInputStream(filepath);
    			try{
    				ObjectInputStream ois = new ObjectInputStream(stream);
    				fenAllPassedItems = (ArrayList<Integer>) ois.readObject();
    			}finally{
    				stream.close();
    			}
    		}catch (Exception e){
    		}
    	}
    	else{
    		for (int i = 0; i < array.size(); ++i){
    			Integer it = new Integer(0);
    			fenAllPassedItems.add(it);
    		}
    	}
    }
	/**
	 * Rescans the immediate subfolders of currentPath. It either rebuilds folders with a new
	 * adapter or shows an empty text chosen by listType. It runs from postInit and, for root
	 * screens, from DownloadFinishReceiver. A new adapter is made each time, so delete mode and
	 * all checks start over after a refresh.
	 */
	void updateDownloadList(){
		ArrayList<String> folderStrArray = new ArrayList<String>();
		FileUtils.getInstance().enumShallowFolderInPath(folderStrArray, currentPath);
		ChessUtils.getInstance().sortStringArray(folderStrArray);
		if (folderStrArray.size() > 0){
			folders = new ArrayList<AdapterFolderList.FolderItem>();
			adapter = new AdapterFolderList(folders,AdapterType.EAdapterFolder);
			for (int i = 0; i < folderStrArray.size(); ++i){
				String path = folderStrArray.get(i);
				String title = FileUtils.getInstance().extractFileNameFromPath(path);
				FolderItem item = adapter.new FolderItem();
				item.absolutePath = path;
				item.title = title;
				folders.add(item);
			}
			mainList.setVisibility(View.VISIBLE);
			mainList.setAdapter(adapter);
			setSubHeaderFolderTitle(folderStrArray.size());

			// Rows exist, so deleting is offered and any earlier empty text is hidden.
			deleteButton.setVisibility(View.VISIBLE);
			emptyErrorContainer.setVisibility(View.INVISIBLE);
		}
		else{
			// No subfolders. Each download and book level has its own empty message.
			emptyErrorContainer.setVisibility(View.VISIBLE);
			deleteButton.setVisibility(View.INVISIBLE);
			if (listType == ChessManualListType.ECHessManualFolderDownloadRoot){
				emptyErrorTextView.setText(getResources().getString(R.string.GAME_HISTORY_EMPTY_DOWNLOAD));
			}
			else if (listType == ChessManualListType.EChessManualFolderDownload){
				emptyErrorTextView.setText(getResources().getString(R.string.GAME_HISTORY_FREE_EMPTY));
			}
			else if (listType == ChessManualListType.ECHessFenFolderDownloadRoot){
				emptyErrorTextView.setText(getResources().getString(R.string.FEN_FIGHT_EMPTY_DOWNLOAD));
			}
			else if (listType == ChessManualListType.EChessFenFolderDownload){
				emptyErrorTextView.setText(getResources().getString(R.string.GAME_HISTORY_FREE_EMPTY));
			}
			else if (listType == ChessManualListType.EChessBookFolderRoot){
				emptyErrorTextView.setText(getResources().getString(R.string.GAME_HISTORY_EMPTY_DOWNLOAD));
			}
			else if (listType == ChessManualListType.EChessBookFolder){
				emptyErrorTextView.setText(getResources().getString(R.string.CHESS_BOOK_EMPTY_TEXT));
			}
		}
	}
	
	//actions
	OnClickListener delete_item_listener = new OnClickListener(){
		// Two taps make one delete. The first switches the folder adapter into delete mode and
		// relabels the button DONE. Taps on rows then toggle isChecked in item_click_listener. The
		// second tap leaves delete mode, restores the label and calls deleteDownloadItem.
		@Override
		public void onClick(View v) {
			if (Global.needReturn(v)){
				return;
			}
			Button btn = (Button)v;
			String text = btn.getText().toString();
			// The mode is read from the visible label, so this compare must use the same localized
			// string that set the label.
			if (text.compareTo(getResources().getString(R.string.common_delete)) == 0){
				//allow delete items
				adapter.isDeleteMode = true;
				adapter.notifyDataSetChanged();
				btn.setText(getResources().getString(R.string.DONE));
				
			}
			else{
				adapter.isDeleteMode = false;
				adapter.notifyDataSetChanged();
				btn.setText(getResources().getString(R.string.common_delete));
				// Runs after delete mode is switched off, so the refreshed rows are drawn without
				// checkboxes.
				deleteDownloadItem();
				//delete selected items
			}
		}
		
	};
	
	
	/**
	 * Moves back one page. On page 0 the tap is ignored, even though updatePageList also disables
	 * the button there.
	 */
	OnClickListener prev_page_listener = new OnClickListener(){
		@Override
		public void onClick(View v) {
			if (currentPage == 0){
				return;
			}
			currentPage--;
			updatePageList();
		}
	};
	/**
	 * Stops at the last page. With allPage 3, next stops once currentPage is 2.
	 */
	OnClickListener next_page_listener = new OnClickListener(){
		@Override
		public void onClick(View v) {
			if (currentPage == allPage - 1){
				return;
			}
			currentPage++;
			updatePageList();
		}
	};
	
	/**
	 * Same two-tap toggle as delete_item_listener, applied to the PDF list. Here the adapter is
	 * refreshed after deleteBookListSelectItem has removed the checked rows.
	 */
	OnClickListener delete_book_list = new OnClickListener(){
		@Override
		public void onClick(View v) {
			if (Global.needReturn(v)){
				return;
			}
			Button btn = (Button)v;
			String text = btn.getText().toString();
			if (text.compareTo(getResources().getString(R.string.common_delete)) == 0){
				//allow delete items
				adapter.isDeleteMode = true;
				adapter.notifyDataSetChanged();
				btn.setText(getResources().getString(R.string.DONE));
				
			}
			else{
				adapter.isDeleteMode = false;
				btn.setText(getResources().getString(R.string.common_delete));
				deleteBookListSelectItem();
				//delete selected items
				adapter.notifyDataSetChanged();
			}
		}
		
	};
	
	/**
	 * Two-tap toggle for the user-saved lists. The button only becomes visible from
	 * updateSavedManualListAdapter when there are rows, and that is also where
	 * savedManualListAdapter is created.
	 */
	OnClickListener deleteListener = new OnClickListener(){
		@Override
		public void onClick(View v) {
			if (Global.needReturn(v)){
				return;
			}
			Button btn = (Button)v;
			String text = btn.getText().toString();
			if (text.compareTo(getResources().getString(R.string.common_delete)) == 0){
				//allow delete items
				savedManualListAdapter.isDeleteMode = true;
				savedManualListAdapter.notifyDataSetChanged();
				btn.setText(getResources().getString(R.string.DONE));
				
			}
			else{
				savedManualListAdapter.isDeleteMode = false;
				btn.setText(getResources().getString(R.string.common_delete));
				deleteSavedManualSelectItem();
				//delete selected items
				savedManualListAdapter.notifyDataSetChanged();
			}
		}
		
	};
	
	/**
	 * Asks for confirmation, then removes every book row, refreshes the count and empty state, and
	 * finally deletes each PDF on disk.
	 */
	OnClickListener bookListDeleteAllListener = new OnClickListener(){
		@Override
		public void onClick(View v) {
			comDlg = new CommonDlg(new ConfirmDlgDelegate(){

				@Override
				public void didFinishConfirm() {
					ArrayList<String> fileList = new ArrayList<String>();
					// Iterating from the end keeps each remove(i) from shifting rows that have not
					// been visited yet.
					for (int i = folders.size() - 1; i >= 0; --i){
						FolderItem item = folders.get(i);
						fileList.add(item.absolutePath);
						folders.remove(i);
					}
					updateChessBookListAdapter();
					for (int i = 0; i < fileList.size(); ++i){
						FileUtils.getInstance().deleteFile(fileList.get(i));
					}
				}
				
			});
			comDlg.setContent(getResources().getString(R.string.CHESS_BOOK_DELETE_ALL_CONFIRM_TEXT));
			comDlg.setBtn1Title(getString(R.string.OK));
			// The dialog is attached to the root view cast to RelativeLayout, so both the pad and
			// phone layouts need a RelativeLayout root.
			comDlg.show((RelativeLayout)mainView);
		}
		
	};
	
	/**
	 * Confirmed "delete all" for the saved lists. Paths are collected and rows removed first, the
	 * list is refreshed, and then the files are deleted.
	 */
	OnClickListener deleteAllListener = new OnClickListener(){
		@Override
		public void onClick(View v) {
			comDlg = new CommonDlg(new ConfirmDlgDelegate(){

				@Override
				public void didFinishConfirm() {
					ArrayList<String> fileList = new ArrayList<String>();
					for (int i = savedManualArray.size() - 1; i >= 0; --i){
						HashMap<String, Object> item = savedManualArray.get(i);
						// Defaults to the saved game-record folder and is switched to the saved
						// FEN folder for the FEN mode.
						String filePath = FileUtils.getInstance().getUserSavedChessManualFolder() + File.separator + item.get("KMainTitleKey").toString() + ".pgn";
						if (listType == ChessManualListType.EChessFenFolderUserSave){
							filePath = FileUtils.getInstance().getUserSavedFenFolder() + File.separator + item.get("KMainTitleKey").toString() + ".pgn";
						}
						else if (listType == ChessManualListType.EChessManualFolderUserSave){
							filePath = FileUtils.getInstance().getUserSavedChessManualFolder() + File.separator + item.get("KMainTitleKey").toString() + ".pgn";
						}
						fileList.add(filePath);
						savedManualArray.remove(i);
					}
					updateSavedManualListAdapter();
					for (int i = 0; i < fileList.size(); ++i){
						FileUtils.getInstance().deleteFile(fileList.get(i));
					}
				}
				
			});
			comDlg.setContent(getResources().getString(R.string.GAME_HISTORY_SAVE_LIST_MENU_DELETE_ALL_CONFIRM));
			comDlg.setBtn1Title(getString(R.string.OK));
			comDlg.show((RelativeLayout)mainView);
		}
		
	};
	
	/**
	 * Routes a row tap to the handler of the current mode. In the paged and root modes a tap
	 * always navigates. Delete mode only affects the saved, download and book lists.
	 */
	OnItemClickListener item_click_listener = new OnItemClickListener(){
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			if (listType == ChessManualListType.EChessManualFolderRoot
			|| listType == ChessManualListType.EChessFenFolderRoot){
				onItemClick_manual_root(parent,view,position,id);

			}
			else if (listType == ChessManualListType.EChessManualFolderFree
			|| listType == ChessManualListType.EChessFenFolderFree){
				onItemClick_manual_free_folder(parent,view,position,id);
				
			}
			else if (listType == ChessManualListType.EChessManualListFree
			|| listType == ChessManualListType.EChessManualListDownload
			|| listType == ChessManualListType.EChessFenListFree
			|| listType == ChessManualListType.EChessFenListDownload)
			{
				onItemClick_manual_list(parent,view,position,id);
			}
			else if (listType == ChessManualListType.EChessManualFolderUserSave
			|| listType == ChessManualListType.EChessFenFolderUserSave)
			{
				savedManualItemClickedAtPosition(position);
			}
			else if (listType == ChessManualListType.ECHessManualFolderDownloadRoot
			|| listType == ChessManualListType.EChessManualFolderDownload
			|| listType == ChessManualListType.ECHessFenFolderDownloadRoot
			|| listType == ChessManualListType.EChessFenFolderDownload
			|| listType == ChessManualListType.EChessBookFolderRoot
			|| listType == ChessManualListType.EChessBookFolder
			|| listType == ChessManualListType.EChessBookListDownload)
			{
				// In delete mode a tap only flips that row's check. Nothing is opened until delete
				// mode is left.
				if (adapter.isDeleteMode){
					FolderItem item = folders.get(position);
					item.isChecked = !item.isChecked;
					adapter.notifyDataSetChanged();
				}
				else{
					onItemClick_manual_download_folder(parent,view,position,id);
				}
			}
			
		}
		
	};
	
	//private method
	private void onItemClick_manual_list(AdapterView<?> parent, View view, int position,
			long id) {
		// the list shows one page of 200 items, so map the row to its index in all items
		int index = currentPage * Global.KNumberForEveryPage + position;
		// Game records and FEN positions differ only in the Normal case. Records open on the board
		// for browsing. Positions start a fight against the computer and arm FightWinReceiver.
		if (listType == ChessManualListType.EChessManualListFree
		|| listType == ChessManualListType.EChessManualListDownload){
			PgnItem item = manualAllItems.get(index);
			// Deduce usage returns the PGN text as a broadcast under "loaddeduceresult" and leaves
			// the list chain through jumpBack2Activity, instead of opening anything.
			if (usageType == ChessListUsageType.EChessListUsageDeduce){
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction("com.hangxunspace.freechess.loaddeducefen");
				broadcastIntent.putExtra("loaddeduceresult", item.pgn);
				sendBroadcast(broadcastIntent);
				jumpBack2Activity(DroidFish.class);
			}
			else if (usageType == ChessListUsageType.EChessListUsageBookDeduce){
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction("com.hangxunspace.freechess.loaddeducefen");
				broadcastIntent.putExtra("loaddeduceresult", item.pgn);
				sendBroadcast(broadcastIntent);
				jumpBack2Activity(BookReadFenEditActivity.class);
			}
			else{
				Intent navIntent = new Intent(this, DroidFish.class);
				Bundle bundle = new Bundle();
				// The feature ordinal under "KAppFeatureKey" tells DroidFish which mode to start,
				// here browsing the "browsepgn" text.
				bundle.putInt("KAppFeatureKey", Global.AppFeatureType.EBrowseChessManual.ordinal());
				bundle.putString("browsepgn", item.pgn);
				navIntent.putExtras(bundle);
				startActivity(navIntent);
			}
        	
		}
		else if (listType == ChessManualListType.EChessFenListFree
		|| listType == ChessManualListType.EChessFenListDownload){
			PgnItem item = manualAllItems.get(index);
			if (usageType == ChessListUsageType.EChessListUsageDeduce){
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction("com.hangxunspace.freechess.loaddeducefen");
				broadcastIntent.putExtra("loaddeduceresult", item.pgn);
				sendBroadcast(broadcastIntent);
				jumpBack2Activity(DroidFish.class);
			}
			else if (usageType == ChessListUsageType.EChessListUsageBookDeduce){
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction("com.hangxunspace.freechess.loaddeducefen");
				broadcastIntent.putExtra("loaddeduceresult", item.pgn);
				sendBroadcast(broadcastIntent);
				jumpBack2Activity(BookReadFenEditActivity.class);
			}
			else{
				Intent navIntent = new Intent(this, DroidFish.class);
				Bundle bundle = new Bundle();
				bundle.putInt("KAppFeatureKey", Global.AppFeatureType.EFightWithComputer.ordinal());
				bundle.putString("fightfen", item.pgn);
				navIntent.putExtras(bundle);
				startActivity(navIntent);
				// Any earlier receiver is dropped, so only the most recently started fight can
				// mark an entry.
				if (fightReceiver != null){
					MyApplication.getAppContext().unregisterReceiver(fightReceiver);
					fightReceiver = null;
				}
				fightReceiver = new FightWinReceiver();
				// The absolute entry index is stored, not the row. FightWinReceiver subtracts the
				// page offset to find the row.
				fightReceiver.itemPosition = index;
				IntentFilter filter = new IntentFilter();
	            filter.addAction("com.hangxunspace.freechess.fightwin");
	            // Registered on the application context so it keeps working while the board covers
	            // this activity. onResume removes it once the list is in front again.
	            MyApplication.getAppContext().registerReceiver(fightReceiver, filter);
				
			}
			
		}
		
	}
	private void onItemClick_manual_download_folder(AdapterView<?> parent, View view, int position,
			long id) {

		if (listType == ChessManualListType.EChessBookFolderRoot
		|| listType == ChessManualListType.EChessBookFolder){
			// Guards against a position outside the current rows before the rows are read.
			if (position < 0 || position > folders.size() - 1){
				return;
			}
			FolderItem item = folders.get(position);
			String path = item.absolutePath;
			if (path == null || path.length() <= 0){
				return;
			}
			
			ArrayList<String> array = new ArrayList<String>();
			FileUtils.getInstance().enumShallowFolderInPath(array, path);
			// A book folder with no subfolders is a leaf, so it opens as a list of its PDF files.
			// Otherwise another folder level is shown.
			if (array.size() <= 0){
				ArrayList<String> fileArray = new ArrayList<String>();
				Intent myIntent = new Intent(this, ChessManualListActivity.class);
				myIntent.putExtra("listtype", ChessManualListType.EChessBookListDownload.ordinal());
				myIntent.putExtra("currentpath", path);
				myIntent.putExtra("usagetype", usageType.ordinal());
				startActivity(myIntent);
			}
			else{
				Intent myIntent = new Intent(this, ChessManualListActivity.class);
				myIntent.putExtra("listtype", ChessManualListType.EChessBookFolder.ordinal());
				myIntent.putExtra("currentpath", path);
				myIntent.putExtra("usagetype", usageType.ordinal());
				startActivity(myIntent);
			}
		}
		else if (listType == ChessManualListType.EChessBookListDownload){
			// A PDF row opens the book reader in EFreeDeduceFen mode with the file path.
			FolderItem item = folders.get(position);
			Intent myIntent = new Intent(this, BookReadFenEditActivity.class);
			myIntent.putExtra("bookpath", item.absolutePath);
			myIntent.putExtra("KAppFeatureKey", Global.AppFeatureType.EFreeDeduceFen.ordinal());
			startActivity(myIntent);
		}
		else if (listType == ChessManualListType.ECHessManualFolderDownloadRoot 
		|| listType == ChessManualListType.EChessManualFolderDownload){
			if (position < 0 || position > folders.size() - 1){
				return;
			}
			FolderItem item = folders.get(position);
			String path = item.absolutePath;
			if (path == null || path.length() <= 0){
				return;
			}
			
			ArrayList<String> array = new ArrayList<String>();
			FileUtils.getInstance().enumShallowFolderInPath(array, path);
			// A leaf folder opens as a paged list, and only its first ".pgn" file is used. A leaf
			// without any .pgn file does nothing.
			if (array.size() <= 0){
				ArrayList<String> fileArray = new ArrayList<String>();
				FileUtils.getInstance().enumAllFileInPath(fileArray, path, "pgn");
				if (fileArray.size() > 0){
					Intent myIntent = new Intent(this, ChessManualListActivity.class);
					myIntent.putExtra("listtype", ChessManualListType.EChessManualListDownload.ordinal());
					// Only the first match returned by enumAllFileInPath is listed, even if the
					// folder holds several files.
					myIntent.putExtra("manualfile", fileArray.get(0));
					myIntent.putExtra("usagetype", usageType.ordinal());
					startActivity(myIntent);
				}
			}
			else{
				Intent myIntent = new Intent(this, ChessManualListActivity.class);
				myIntent.putExtra("listtype", ChessManualListType.EChessManualFolderDownload.ordinal());
				myIntent.putExtra("currentpath", path);
				myIntent.putExtra("usagetype", usageType.ordinal());
				startActivity(myIntent);
			}
		}
		else if (listType == ChessManualListType.ECHessFenFolderDownloadRoot 
				|| listType == ChessManualListType.EChessFenFolderDownload){
					// The FEN download tree follows the same rules as the game-record tree, but
					// opens the FEN list type.
					if (position < 0 || position > folders.size() - 1){
						return;
					}
					FolderItem item = folders.get(position);
					String path = item.absolutePath;
					if (path == null || path.length() <= 0){
						return;
					}
					
					ArrayList<String> array = new ArrayList<String>();
					FileUtils.getInstance().enumShallowFolderInPath(array, path);
					if (array.size() <= 0){
						ArrayList<String> fileArray = new ArrayList<String>();
						FileUtils.getInstance().enumAllFileInPath(fileArray, path, "pgn");
						if (fileArray.size() > 0){
							Intent myIntent = new Intent(this, ChessManualListActivity.class);
							myIntent.putExtra("listtype", ChessManualListType.EChessFenListDownload.ordinal());
							myIntent.putExtra("manualfile", fileArray.get(0));
							myIntent.putExtra("usagetype", usageType.ordinal());
							startActivity(myIntent);
						}
					}
					else{
						Intent myIntent = new Intent(this, ChessManualListActivity.class);
						myIntent.putExtra("listtype", ChessManualListType.EChessFenFolderDownload.ordinal());
						myIntent.putExtra("currentpath", path);
						myIntent.putExtra("usagetype", usageType.ordinal());
						startActivity(myIntent);
					}
				}
		
		
	}
	private void onItemClick_manual_free_folder(AdapterView<?> parent, View view, int position,
			long id) {
		// Row index checked against folders before the row is read.
		if (position < 0 || position > folders.size() - 1){
			return;
		}
		FolderItem item = folders.get(position);
		String path = item.absolutePath;
		if (path == null || path.length() <= 0){
			return;
		}
		
		ArrayList<String> array = new ArrayList<String>();
		FileUtils.getInstance().enumShallowFolderInPath(array, path);
		// Leaf folders open their first ".pgn" file as a list of the matching kind. Other folders
		// open one more level of the same folder type.
		if (array.size() <= 0){
			ArrayList<String> fileArray = new ArrayList<String>();
			FileUtils.getInstance().enumAllFileInPath(fileArray, path, "pgn");
			if (fileArray.size() > 0){
				Intent myIntent = new Intent(this, ChessManualListActivity.class);
				myIntent.putExtra("usagetype", usageType.ordinal());
				ChessManualListType type;
				if (listType == ChessManualListType.EChessManualFolderFree){
					type = ChessManualListType.EChessManualListFree;
				}
				else if (listType == ChessManualListType.EChessFenFolderFree){
					type = ChessManualListType.EChessFenListFree;
				}
				else{
					type = ChessManualListType.EChessManualListFree;
					Global.DAssert(false);
				}
				myIntent.putExtra("listtype", type.ordinal());
				myIntent.putExtra("manualfile", fileArray.get(0));
				startActivity(myIntent);
			}
		}
		else{
			Intent myIntent = new Intent(this, ChessManualListActivity.class);
			myIntent.putExtra("usagetype", usageType.ordinal());
			ChessManualListType type;
			if (listType == ChessManualListType.EChessManualFolderFree){
				type = ChessManualListType.EChessManualFolderFree;
			}
			else if (listType == ChessManualListType.EChessFenFolderFree){
				type = ChessManualListType.EChessFenFolderFree;
			}
			else{
				type = ChessManualListType.EChessManualFolderFree;
				Global.DAssert(false);
			}
			myIntent.putExtra("listtype", type.ordinal());
			myIntent.putExtra("currentpath", path);
			startActivity(myIntent);
		}
		
	}
	private void onItemClick_manual_root(AdapterView<?> parent, View view, int position,
			long id) {
		if (listType == ChessManualListType.EChessManualFolderRoot){
        	FolderItem item = folders.get(position);
        	// Entries are matched by title text, because the book entry is present only for some
        	// languages and positions shift.
        	if (item.title.compareTo(getResources().getString(R.string.GAME_HISTORY_SUB_TITLE_FREE)) == 0){
            	Intent myIntent = new Intent(this, ChessManualListActivity.class);
                String path = FileUtils.getInstance().getChessManualFolderV1();
                myIntent.putExtra("listtype", ChessManualListType.EChessManualFolderFree.ordinal());
                myIntent.putExtra("currentpath", path);
                myIntent.putExtra("usagetype", usageType.ordinal());
                startActivity(myIntent);
            }
        	else if (item.title.compareTo(getResources().getString(R.string.CHESS_REPLAY_ROOT_FOLDER_NETWORK_REPLAY_ITEM_TEXT)) == 0){
            	Intent myIntent = new Intent(this, ChessManualListActivity.class);
                String path = FileUtils.getInstance().getUserDownloadChessManualFolder();
                myIntent.putExtra("listtype", ChessManualListType.ECHessManualFolderDownloadRoot.ordinal());
                myIntent.putExtra("currentpath", path);
                myIntent.putExtra("usagetype", usageType.ordinal());
                startActivity(myIntent);
            }
        	else if (item.title.compareTo(getResources().getString(R.string.CHESS_REPLAY_ROOT_FOLDER_BOOK_ITEM_TEXT)) == 0){
            	Intent myIntent = new Intent(this, ChessManualListActivity.class);
                String path = FileUtils.getInstance().getUserDownloadChessBookFolder();
                myIntent.putExtra("listtype", ChessManualListType.EChessBookFolderRoot.ordinal());
                myIntent.putExtra("currentpath", path);
                myIntent.putExtra("usagetype", usageType.ordinal());
                startActivity(myIntent);
            }
        	else if (item.title.compareTo(getResources().getString(R.string.GAME_HISTORY_SUB_TITLE_SAVE)) == 0){
            	Intent myIntent = new Intent(this,ChessManualListActivity.class);
                FileUtils.getInstance().getChessManualFolderV1();
                myIntent.putExtra("listtype", ChessManualListType.EChessManualFolderUserSave.ordinal());
                myIntent.putExtra("usagetype", usageType.ordinal());
                startActivity(myIntent);
            }
        }
		else if (listType == ChessManualListType.EChessFenFolderRoot){
			// The FEN root has a fixed layout, so positions 0, 1 and 2 match the order in which
			// postInit added the entries.
			if (position == 0){
				Intent myIntent = new Intent(this, ChessManualListActivity.class);
	            String path = FileUtils.getInstance().getChessFenFolderV1();
	            myIntent.putExtra("listtype", ChessManualListType.EChessFenFolderFree.ordinal());
	            myIntent.putExtra("currentpath", path);
	            myIntent.putExtra("usagetype", usageType.ordinal());
	            startActivity(myIntent);
			}
			else if (position == 1){
				Intent myIntent = new Intent(this, ChessManualListActivity.class);
	            String path = FileUtils.getInstance().getUserDownloadFenFolder();
	            myIntent.putExtra("listtype", ChessManualListType.ECHessFenFolderDownloadRoot.ordinal());
	            myIntent.putExtra("currentpath", path);
	            myIntent.putExtra("usagetype", usageType.ordinal());
	            startActivity(myIntent);
			}
			else if (position == 2){
				Intent myIntent = new Intent(this, ChessManualListActivity.class);
	            FileUtils.getInstance().getChessManualFolderV1();
	            myIntent.putExtra("listtype", ChessManualListType.EChessFenFolderUserSave.ordinal());
	            myIntent.putExtra("usagetype", usageType.ordinal());
	            startActivity(myIntent);
			}
        }
	}
	
	
	/**
	 * Writes the folder-count label followed by a space and the count, and makes the label
	 * visible.
	 */
	void setSubHeaderFolderTitle(int count){
		subHeaderTitle.setText(getResources().getString(R.string.GAME_HISTORY_FOLDER_NUMBER_TITLE) + " " + count);
		subHeaderTitle.setVisibility(View.VISIBLE);
	}
	/**
	 * Same as setSubHeaderFolderTitle but with the list label. postInit passes "0/0", and
	 * updatePageList passes "page/total".
	 */
	void setSubHeaderListTitle(String count){
		subHeaderTitle.setText(getResources().getString(R.string.FEN_FIGHT_LIST_NUMBER_TITLE) + " " + count);
		subHeaderTitle.setVisibility(View.VISIBLE);
	}
	/**
	 * Rebuilds folders with the rows of currentPage and reattaches the adapter. It requires
	 * manualAllItems, folders and adapter to be set. With a page size of 20 and 45 entries, page 2
	 * starts at 40 with end 59 clamped to 44, giving five rows numbered 41 to 45.
	 */
	void updatePageList(){
		int start = currentPage * Global.KNumberForEveryPage;
		int end = start + Global.KNumberForEveryPage - 1;
		if (end > manualAllItems.size() - 1){
			end = manualAllItems.size() - 1;	
		}
		folders.clear();
		for (int i = start; i <= end; ++i){
			PgnItem pgnItem = manualAllItems.get(i);
			FolderItem item = adapter.new FolderItem();
			item.title = pgnItem.name;
			item.num = i + 1;
			// Passed flags are looked up by the absolute index i. A non-empty record must
			// therefore have at least as many entries as manualAllItems.
			if (fenAllPassedItems != null && fenAllPassedItems.size() > 0){
				Integer it = fenAllPassedItems.get(i);
				if (it.intValue() == 0){
					item.isChecked = false;
				}
				else{
					item.isChecked = true;
				}
			}
			folders.add(item);
		}
		mainList.setAdapter(adapter);
		String text = String.format("%d/%d", currentPage + 1, allPage);
		setSubHeaderListTitle(text);
		// With one page currentPage is 0, so the first branch leaves next enabled. The pager
		// container is hidden in that case anyway.
		if (currentPage == 0){
			prePageBtn.setEnabled(false);
			nextPageBtn.setEnabled(true);
		}
		else if (currentPage == allPage - 1){
			prePageBtn.setEnabled(true);
			nextPageBtn.setEnabled(false);
		}
		else{
			prePageBtn.setEnabled(true);
			nextPageBtn.setEnabled(true);
		}
	}
	
	/**
	 * Shows a one-item popup menu under the button. On the book list "delete all" removes PDFs.
	 * Everywhere else it removes saved .pgn files.
	 */
	void menuBtnClick(View v){
		ArrayList<MenuItem> items = new ArrayList<MenuItem>();
		if (listType == ChessManualListType.EChessBookListDownload){
			MenuItem item = PopupMenuUtil.getInstance().new MenuItem();
			item.title = getResources().getString(R.string.GAME_HISTORY_SAVE_LIST_MENU_DELETE_ALL);
			item.listener = bookListDeleteAllListener;
			items.add(item);
		}
		else{
			MenuItem item = PopupMenuUtil.getInstance().new MenuItem();
			item.title = getResources().getString(R.string.GAME_HISTORY_SAVE_LIST_MENU_DELETE_ALL);
			item.listener = deleteAllListener;
			items.add(item);
		}
		PopupMenuUtil.getInstance().showMenu(v, MenuOrientation.EMenuShowBottom, items);
	}
	/**
	 * Only sets the text, unlike the other sub-header setters, which also make the label visible.
	 */
	void setSavedManualListCount(int count){
		String countTitle = getResources().getString(R.string.IMPORT_MANUAL_FILE_NUMBER_LABEL) + " " + count;
		subHeaderTitle.setText(countTitle);
	}
	/**
	 * In delete mode a tap flips KCheckBoxKey between 0 and 1. Otherwise the file is read and
	 * opened or returned. The first branch does not change isDeleteMode, so exactly one branch
	 * runs per tap.
	 */
	void savedManualItemClickedAtPosition(int p){
		if (savedManualListAdapter.isDeleteMode){
			HashMap<String, Object> d = savedManualArray.get(p);
			
			Integer i;
			if (((Integer)d.get("KCheckBoxKey")).intValue() == 0){
				i = new Integer(1);
			}
			else{
				i = new Integer(0);
			}
			d.remove("KCheckBoxKey");
			d.put("KCheckBoxKey", i);
			savedManualListAdapter.notifyDataSetChanged();
		}
		if (!savedManualListAdapter.isDeleteMode){
			HashMap<String, Object> item = savedManualArray.get(p);
			// The path is rebuilt from the stored title, defaulting to the game-record folder and
			// switched per listType below.
			String filePath = FileUtils.getInstance().getUserSavedChessManualFolder() + File.separator + item.get("KMainTitleKey").toString() + ".pgn";
			if (listType == ChessManualListType.EChessManualFolderUserSave){
				filePath = FileUtils.getInstance().getUserSavedChessManualFolder() + File.separator + item.get("KMainTitleKey").toString() + ".pgn";
			}
			else if (listType == ChessManualListType.EChessFenFolderUserSave){
				filePath = FileUtils.getInstance().getUserSavedFenFolder() + File.separator + item.get("KMainTitleKey").toString() + ".pgn";
			}
			if (FileUtils.getInstance().fileExist(filePath)){
				byte[] pgnData = null;
				try{
					FileInputStream fstream = new FileInputStream(filePath);
					pgnData = new byte[fstream.available()];
					fstream.read(pgnData);
					fstream.close();
				}catch(Exception e){}
				
				if (pgnData != null && pgnData.length > 0){
					if (listType == ChessManualListType.EChessManualFolderUserSave){
						// The bytes are decoded with the platform default charset, and the result
						// is passed on as PGN text.
						String pgnStr = new String(pgnData);
						if (usageType == ChessListUsageType.EChessListUsageDeduce){
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.hangxunspace.freechess.loaddeducefen");
							broadcastIntent.putExtra("loaddeduceresult", pgnStr);
							sendBroadcast(broadcastIntent);
							jumpBack2Activity(DroidFish.class);
						}
						else if (usageType == ChessListUsageType.EChessListUsageBookDeduce){
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.hangxunspace.freechess.loaddeducefen");
							broadcastIntent.putExtra("loaddeduceresult", pgnStr);
							sendBroadcast(broadcastIntent);
							jumpBack2Activity(BookReadFenEditActivity.class);
						}
						else{
			            	Intent navIntent = new Intent(this, DroidFish.class);
							Bundle bundle = new Bundle();
							bundle.putInt("KAppFeatureKey", Global.AppFeatureType.EBrowseChessManual.ordinal());
							bundle.putString("browsepgn", pgnStr);
							navIntent.putExtras(bundle);
							startActivity(navIntent);
						}
					}
					else if (listType == ChessManualListType.EChessFenFolderUserSave){
						String pgnStr = new String(pgnData);
						if (usageType == ChessListUsageType.EChessListUsageDeduce){
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.hangxunspace.freechess.loaddeducefen");
							broadcastIntent.putExtra("loaddeduceresult", pgnStr);
							sendBroadcast(broadcastIntent);
							jumpBack2Activity(DroidFish.class);
						}
						else if (usageType == ChessListUsageType.EChessListUsageBookDeduce){
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.hangxunspace.freechess.loaddeducefen");
							broadcastIntent.putExtra("loaddeduceresult", pgnStr);
							sendBroadcast(broadcastIntent);
							jumpBack2Activity(BookReadFenEditActivity.class);
						}
						else{
			            	Intent navIntent = new Intent(this, DroidFish.class);
							Bundle bundle = new Bundle();
							bundle.putInt("KAppFeatureKey", Global.AppFeatureType.EFightWithComputer.ordinal());
							bundle.putString("fightfen", pgnStr);
							navIntent.putExtras(bundle);
							startActivity(navIntent);
						}
					}
				}
			}
			
		}
	}
	/**
	 * Shows the PDF count and either the list with its delete and menu buttons, or the empty book
	 * text with those buttons hidden.
	 */
	void updateChessBookListAdapter(){
		setSavedManualListCount(folders.size());
		if (folders.size() > 0){
			mainList.setVisibility(View.VISIBLE);
			mainList.setAdapter(adapter);
			deleteButton.setVisibility(View.VISIBLE);
			showRightButton(true);	
		}
		else{
			mainList.setVisibility(View.INVISIBLE);
			deleteButton.setVisibility(View.INVISIBLE);
			showRightButton(false);
			int stringId = R.string.CHESS_BOOK_EMPTY_TEXT;
			
			emptyErrorTextView.setText(getResources().getString(stringId));
			emptyErrorContainer.setVisibility(View.VISIBLE);
		}
	}
	/**
	 * Builds a new ListAdapter over savedManualArray each time. After a deletion the new adapter
	 * therefore starts outside delete mode. With no rows, the empty text depends on whether game
	 * records or FEN positions are listed.
	 */
	void updateSavedManualListAdapter(){
		setSavedManualListCount(savedManualArray.size());
		if (savedManualArray.size() > 0){
			mainList.setVisibility(View.VISIBLE);
			savedManualListAdapter = new ListAdapter(ListAdapterType.EAdaterFileList,savedManualArray);
			mainList.setAdapter(savedManualListAdapter);
			deleteButton.setVisibility(View.VISIBLE);
			showRightButton(true);	
		}
		else{
			mainList.setVisibility(View.INVISIBLE);
			deleteButton.setVisibility(View.INVISIBLE);
			showRightButton(false);
			int stringId = R.string.GAME_HISTORY_FREE_EMPTY;
			if (listType == ChessManualListType.EChessFenFolderUserSave){
				stringId = R.string.PLAY_BOARD_SAVE_ENDGAME_EMPTY;
			}
			else if (listType == ChessManualListType.EChessManualFolderUserSave){
				stringId = R.string.GAME_HISTORY_FREE_EMPTY;
			}
			emptyErrorTextView.setText(getResources().getString(stringId));
			emptyErrorContainer.setVisibility(View.VISIBLE);
		}
	}
	/**
	 * Removes checked rows from the end so indices stay valid, updates the count and empty state,
	 * and only then deletes each chosen folder with deleteFolderAll. Whole directory trees go, not
	 * single files.
	 */
	void deleteDownloadItem(){
		ArrayList<String> fileList = new ArrayList<String>();
		for (int i = folders.size() - 1; i >= 0; --i){
			FolderItem item = folders.get(i);
			if (item.isChecked){
				fileList.add(item.absolutePath);
				folders.remove(i);
			}
		}
		// The count uses the saved-file label, not the folder label set by updateDownloadList.
		setSavedManualListCount(folders.size());
		if (folders.size() > 0){
			mainList.setVisibility(View.VISIBLE);
			adapter.notifyDataSetChanged();
			deleteButton.setVisibility(View.VISIBLE);
		}
		else{
			mainList.setVisibility(View.INVISIBLE);
			deleteButton.setVisibility(View.INVISIBLE);
			if (listType == ChessManualListType.ECHessManualFolderDownloadRoot 
			|| listType == ChessManualListType.EChessManualFolderDownload){
				emptyErrorTextView.setText(getResources().getString(R.string.GAME_HISTORY_FREE_EMPTY));
			}
			else if (listType == ChessManualListType.ECHessFenFolderDownloadRoot
			|| listType == ChessManualListType.EChessFenFolderDownload){
				emptyErrorTextView.setText(getResources().getString(R.string.PLAY_BOARD_SAVE_ENDGAME_EMPTY));
			}
			else if (listType == ChessManualListType.EChessBookFolder){
				emptyErrorTextView.setText(getResources().getString(R.string.CHESS_BOOK_EMPTY_TEXT));
			}
			else if (listType == ChessManualListType.EChessBookFolderRoot){
				emptyErrorTextView.setText(getResources().getString(R.string.FEN_FIGHT_EMPTY_DOWNLOAD));
			}
			emptyErrorContainer.setVisibility(View.VISIBLE);
		}
		for (int i = 0; i < fileList.size(); ++i){
			FileUtils.getInstance().deleteFolderAll(new File(fileList.get(i)));
		}
	}
	/**
	 * Same order as deleteDownloadItem: rows are removed and the view refreshed before the PDF
	 * files are deleted one by one.
	 */
	void deleteBookListSelectItem(){
		ArrayList<String> fileList = new ArrayList<String>();
		for (int i = folders.size() - 1; i >= 0; --i){
			FolderItem item = folders.get(i);
			if (item.isChecked){
				fileList.add(item.absolutePath);
				folders.remove(i);	
			}
		}
		updateChessBookListAdapter();
		for (int i = 0; i < fileList.size(); ++i){
			FileUtils.getInstance().deleteFile(fileList.get(i));
		}
	}
	/**
	 * Collects every row whose KCheckBoxKey is nonzero, rebuilds its path for the current saved
	 * folder, refreshes the list, then deletes the files.
	 */
	void deleteSavedManualSelectItem(){
		ArrayList<String> fileList = new ArrayList<String>();
		for (int i = savedManualArray.size() - 1; i >= 0; --i){
			HashMap<String, Object> item = savedManualArray.get(i);
			Integer check = (Integer)item.get("KCheckBoxKey");
			if (check.intValue() != 0){
				String filePath = FileUtils.getInstance().getUserSavedChessManualFolder() + File.separator + item.get("KMainTitleKey").toString() + ".pgn";
				if (listType == ChessManualListType.EChessFenFolderUserSave){
					filePath = FileUtils.getInstance().getUserSavedFenFolder() + File.separator + item.get("KMainTitleKey").toString() + ".pgn";
				}
				else if (listType == ChessManualListType.EChessManualFolderUserSave){
					filePath = FileUtils.getInstance().getUserSavedChessManualFolder() + File.separator + item.get("KMainTitleKey").toString() + ".pgn";
				}
				fileList.add(filePath);
				savedManualArray.remove(i);
			}
		}
		updateSavedManualListAdapter();
		for (int i = 0; i < fileList.size(); ++i){
			FileUtils.getInstance().deleteFile(fileList.get(i));
		}
	}
	
	
	
	
	/**
	 * Refreshes the folder list when a download finishes. The listType check repeats the condition
	 * under which preInit registered it.
	 */
	class DownloadFinishReceiver extends BroadcastReceiver{
    	@Override
        public void onReceive(Context context, Intent intent) {
           if (listType == ChessManualListType.ECHessManualFolderDownloadRoot
           ||listType == ChessManualListType.ECHessFenFolderDownloadRoot
           ||listType == ChessManualListType.EChessBookFolderRoot){
        	   runOnUiThread(new Runnable(){
        		   public void run() {
        			   updateDownloadList();
        		   }
        	   });
            }
        }

    }
    /**
     * Marks the fought entry as passed, redraws its row and writes the whole flag list back to the
     * pass record. It does nothing when no library file or no flag list is loaded.
     */
    public class FightWinReceiver extends BroadcastReceiver {
    	public int itemPosition;
        @Override
        public void onReceive(Context context, Intent intent) {
        	if (currentManualFile == null || currentManualFile.length() <= 0){
        		return;
        	}
        	if (fenAllPassedItems == null || fenAllPassedItems.size() <= 0){
        		return;
        	}
        	
        	String folder = FileUtils.getInstance().extractFolderFromPath(currentManualFile);
        	if (folder == null || folder.length() <= 0){
        		return;
        	}
        	String passrecord = folder + File.separator + passRecordFile;
        	try{
        		Integer it = new Integer(1);
        		// Removing and re-inserting at the same index replaces the flag with 1 and keeps
        		// the list length.
        		fenAllPassedItems.remove(itemPosition);
        		fenAllPassedItems.add(itemPosition, it);
        		// The row is the absolute index minus the first index of the current page. With a
        		// page size of 20, entry 43 on page 2 is row 3.
        		folders.get(itemPosition - currentPage * Global.KNumberForEveryPage).isChecked = true;
        		// The record file is overwritten with the full list on every win. Any exception
        		// skips the remaining steps, including the redraw.
        		FileOutputStream fos = new FileOutputStream(passrecord);
        		ObjectOutputStream stream = new ObjectOutputStream(fos);
        		stream.writeObject(fenAllPassedItems);
        		stream.close();
        		fos.close();
        		adapter.notifyDataSetChanged();
        	}catch (Exception e){
        		
        	}
        }

    }
    
    
    /**
     * Orders saved-file rows by KTime. Comparing rhs to lhs makes the newest file come first.
     */
    public class ManualFileSortComparator implements Comparator{
    	
    	@Override
    	public int compare(Object lhs, Object rhs) {
    	    HashMap<String, Object> lhsMap = (HashMap<String, Object>)lhs;
    	    HashMap<String, Object> rhsMap = (HashMap<String, Object>)rhs;
    	    Long lhsTime = (Long)lhsMap.get("KTime");
    	    Long rhsTime = (Long)rhsMap.get("KTime");
    	    return rhsTime.compareTo(lhsTime);
    	}

    }
}
