/*
 * Lets the user browse a remote folder tree over HTTP and download game-record files, position
 * files or book files into local folders. Each level visited is pushed onto viewInforArray as a
 * FolderContentInfor, and the last entry is always the page on screen. Every HTTP callback,
 * listener and view update reads or changes that top entry. A folder reply is JSON handled by
 * parseResponse, which marks the page as a folder list or a file list. Record and position pages
 * then send a second request, whose Base64 reply is read by parseListResponseData. Book files are
 * fetched by the BookDownloadUtil AsyncTask, which streams into one temp file and copies it to the
 * save path on success.
 */
package com.elratix.androidchess;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elratix.androidchess.AdapterFolderList.AdapterType;
import com.elratix.androidchess.AdapterFolderList.FolderItem;
import com.elratix.androidchess.HttpHelper.DownloadConnectionInfo;
import com.elratix.androidchess.utils.ChessToast;
import com.elratix.androidchess.utils.ChessUtils;
import com.elratix.androidchess.utils.CommonDlg;
import com.elratix.androidchess.utils.ConfirmDlgDelegate;
import com.elratix.androidchess.utils.FileUtils;
import com.elratix.androidchess.utils.Global;
import com.elratix.androidchess.utils.PopupMenuUtil;
import com.elratix.androidchess.utils.PopupMenuUtil.MenuItem;
import com.elratix.androidchess.utils.SoundUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The view type must be read in preInit before postInit sends the first request, because
 * parseResponse and the title both branch on it.
 */
public class DownloadActivity extends BaseActivity {
        
    /**
     * Callers pass the ordinal in the "downloadtype" extra, so the order of these constants is
     * part of the contract. A missing extra gives 0, which is EDownloadManual.
     */
    public enum DownloadViewType 
    {
        EDownloadManual, 
        EDownloadFen, 
        EDownloadBook,
    };
    
    /**
     * Says what the top page holds. Every page starts as EListFolder, and parseResponse changes it
     * once the server reply shows which kind of page it is.
     */
    private enum ListViewType 
    {
        EListFolder, 
        EListContentManual, 
        EListContentFen,
        EListBook,
    };
    
    /**
     * Only the ordinal reaches HttpHelper as the requestType int. onHttpSuccess compares that int
     * against these ordinals, so reordering the constants changes nothing as long as both sides
     * use the enum.
     */
    private enum HttpRequestType {
        HttpRequestGetFolderContent, 
        HttpRequestGetList, 
        HttpRequestGetFile,
    }
    
    DownloadViewType viewType;

    ListView downloadListView;
    View goBackBtn;
    View downloadBtn;
    View waitContainer;
    View emptyContainer;
    TextView waitTextView;
    TextView emptyTextView;
    TextView countTextView;
    /**
     * Acts as a navigation stack. Opening a folder appends, back removes the last entry, and a
     * size of 1 means the root page is showing.
     */
    ArrayList<FolderContentInfor> viewInforArray;
    /**
     * Forwards every HttpHelper result to onHttpFailure or onHttpSuccess. It is created in preInit
     * so that it exists before postInit sends the first request.
     */
    public HttpHelper.CusCallback http_callback;
    
    /**
     * These are the keys of each object in the JSON array that a folder request returns.
     */
    private final String KDataNameKey = "name";
    private final String KDataTypeKey = "isDirectory";
    
    /**
     * Holds the latest confirmation dialog. The back handler closes this dialog first, if it is
     * showing, instead of leaving the page.
     */
    CommonDlg comDlg;
    View mainView;
    ProgressDialog mProgressDialog;
    
    /**
     * Pairs a remote book URL with its local target. On a book page, entry i lines up with row i
     * of listContentArray, so a row tap at position i downloads fileUrls[i].
     */
    public class FileDownloadItem {
        public String url = null;
        public String savePath = null;
    }
    
    /**
     * Holds the state of one page. taskName is replaced before every request on the page.
     * httpListFileUrl, httpPgnFileUrl and savePath are filled only for record and position pages,
     * and fileUrls only for book pages.
     */
    public class FolderContentInfor{    
        String folderName;
        String taskName;
        String httpMainUrl;
        String httpListFileUrl;
        String httpPgnFileUrl;
        String httpIntroFileUrl;
        String savePath;
        ArrayList<String> listContentArray;
        ArrayList<FileDownloadItem> fileUrls;
        
        ListViewType type;
        boolean isLoading;
        boolean loadSucceed;
        Point listViewOffset;
        /**
         * A new page starts as a folder that is loading and has not yet succeeded.
         * updateViewAsError and the parse methods clear or set these two flags later.
         */
        FolderContentInfor(){
            listContentArray = new ArrayList<String>();
            fileUrls = new ArrayList<FileDownloadItem>();
            type = ListViewType.EListFolder;
            isLoading = true;
            loadSucceed = false;
        }
    };
    
    /**
     * Sets up state that does not need views: the temp file path, the view type and the HTTP
     * callback. initContentView and postInit depend on all three.
     */
    @Override
    protected void preInit(Bundle savedInstanceState) {
        super.preInit(savedInstanceState);
        // Every book download writes to this one path. The path is deleted when a download
        // finishes, fails or is cancelled.
        downloadTempFile = FileUtils.getInstance().getTempRootFolder() + File.separator + "temp.pdf";
        
        int t=this.getIntent().getIntExtra("downloadtype", 0);
        // values()[t] throws ArrayIndexOutOfBoundsException for any extra outside 0 to 2.
        viewType = DownloadViewType.values()[t];
        viewInforArray = new ArrayList<FolderContentInfor>();
        http_callback = new HttpHelper.CusCallback() {
            @Override
            public void onFailure(String taskName, int requestType, int errCode) {
                onHttpFailure(taskName, requestType, errCode);
            }
            
            @Override
            public void onSuccess(String taskName, int requestType, byte[] response) {
                onHttpSuccess(taskName, requestType, response);
            }
        };
    }

    /**
     * Picks the tablet or phone layout. The code after this expects both layouts to use the same
     * view ids.
     */
    @Override
    protected View initContentView(Bundle savedInstanceState) {
        if ( Global.getgInstance().screenType == Global.DeviceScreenType.EDevicePad ) {
            mainView = View.inflate(this, R.layout.pad_activity_download, null);
        }
        else {
        	mainView = View.inflate(this, R.layout.activity_download, null);
        }
        
        downloadListView = (ListView)mainView.findViewById(R.id.download_manual_list_view);
        return mainView;
    }

    /**
     * Wires the header, list and sub-header buttons, shows the waiting state, sends the root
     * folder request for the current view type, and builds the progress dialog that book downloads
     * use.
     */
    @Override
    protected void postInit(Bundle savedInstanceState) {
        super.postInit(savedInstanceState);

        // This default stays only if viewType matches none of the branches below.
        int titleId = R.string.DOWNLOAD_FEN_VIEW_TITLE;
        if ( viewType == DownloadViewType.EDownloadManual ) {
            titleId = R.string.DOWNLOAD_GAME_HISTORY_VIEW_TITLE;
        }
        else if ( viewType == DownloadViewType.EDownloadFen ) {
            titleId = R.string.DOWNLOAD_FEN_VIEW_TITLE;
        }
        else if (viewType == DownloadViewType.EDownloadBook) {
            titleId = R.string.CHESS_BOOK_FOLDER_VIEW_TITLE;
        }
        
        setHeaderTitle(this.getResources().getString(titleId));
        setLeftBtnImage(R.drawable.ipad_jiantou4, R.drawable.ipad_jiantou4_press);
        setLeftBtnListener(new View.OnClickListener() {

            public void onClick(View v) {
                if (Global.needReturn(v)){
                    return;
                }
                
                goback();
                overridePendingTransition(R.anim.slide_not_move, R.anim.slide_bottom_out);
             }
        });
    
        downloadListView.setOnItemClickListener(list_view_item_click_listener);
        setRightBtnListener(option_btn_listener);
        
        showViewWithId(R.id.page_btn_container, false);
        showViewWithId(R.id.sub_header_delete_btn, false);
        
        countTextView = (TextView)mainView.findViewById(R.id.sub_header_item_count_tv);
        // Shows a count of 0 until updateViewAsSuccess sets the real row count.
        setItemCount(0);
        
        waitContainer = mainView.findViewById(R.id.activity_wait_indicator_root);
        waitTextView = (TextView)mainView.findViewById(R.id.activity_wait_progress_text);
        waitTextView.setText(this.getResources().getString(R.string.DOWNLOAD_WAIT_TEXT));

        // The page opens in the waiting state with the failure text hidden. The HTTP callback
        // later flips these two views.
        waitContainer.setVisibility(View.VISIBLE);
        emptyContainer = mainView.findViewById(R.id.activity_empty_root);
        emptyTextView = (TextView)mainView.findViewById(R.id.activity_empty_text);
        emptyTextView.setText(this.getResources().getString(R.string.DOWNLOAD_FAILURE_TEXT));
        
        emptyContainer.setVisibility(View.INVISIBLE);
        
        goBackBtn = mainView.findViewById(R.id.sub_header_back_btn);
        // Each sub-header button is wired only when the inflated layout contains it.
        if ( goBackBtn != null) {
            goBackBtn.setOnClickListener(go_back_last_page_listener);
        }
        
        downloadBtn = mainView.findViewById(R.id.sub_header_download_btn);
        if ( downloadBtn != null ){
            downloadBtn.setOnClickListener(download_pgn_listener);
        }
        
        // The root page is pushed only if HttpHelper accepted the request. If it refused, the
        // stack is empty, and updateViewAsError shows just the failure text.
        if ( viewType == DownloadViewType.EDownloadManual) {
                FolderContentInfor infor = requestHttp(Global.KHttpManualBrowseFolderBaseUrl, HttpRequestType.HttpRequestGetFolderContent.ordinal());
                if (infor != null ) {
                    viewInforArray.add(infor);
                }
                else {
                    updateViewAsError();
                }
        }
        else if (viewType == DownloadViewType.EDownloadFen) {
                FolderContentInfor infor = requestHttp(Global.KHttpFenBrowseFolderBaseUrl, HttpRequestType.HttpRequestGetFolderContent.ordinal());
                if (infor != null ) {
                    viewInforArray.add(infor);
                }
                else {
                    updateViewAsError();
                }
        }
        else if (viewType == DownloadViewType.EDownloadBook) {
            FolderContentInfor infor = requestHttp(Global.KHttpBookDownloadFolderBaseUrl, HttpRequestType.HttpRequestGetFolderContent.ordinal());
            if (infor != null ) {
                viewInforArray.add(infor);
            }
            else {
                updateViewAsError();
            }
        }
        else {
            Global.DAssert(false);
        }
        // The dialog stays indeterminate until the first onProgressUpdate switches it to a 0 to
        // 100 bar.
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setMessage(this.getResources().getString(R.string.CHESS_MANUAL_BOOK_DOWNLOAD_DIALOG_TITLE));
        mProgressDialog.setIndeterminate(true);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mProgressDialog.setCancelable(true);
        // Cancelling the dialog is the only cleanup on cancel. AsyncTask calls onCancelled rather
        // than onPostExecute after cancel, so the temp file is deleted and the progress reset
        // here.
        mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                if ( downloadTask != null ) {
                    // Passing true interrupts the worker thread. doInBackground also checks
                    // isCancelled between chunks.
                    downloadTask.cancel(true);
                    ChessToast.getInstance().show((RelativeLayout)mainView, getResources().getString(R.string.CHESS_MANUAL_BOOK_DOWNLOAD_STATUS_CANCEL));
                    FileUtils.getInstance().deleteFile(downloadTempFile);
                    mProgressDialog.setProgress(0);
                }
            }});
    }
    
    /**
     * Builds a new page for targeturl with a fresh task name, shows the waiting state, and sends a
     * GET. It returns null if HttpHelper refuses the request. The caller must push the page,
     * because the reply is applied to whatever page is on top.
     */
    FolderContentInfor requestHttp(String targeturl, int requestType) {
        
        FolderContentInfor infor = new FolderContentInfor();
        infor.httpMainUrl = targeturl;
        infor.taskName = HttpHelper.getInstance().getTaskName();
        
        emptyContainer.setVisibility(View.INVISIBLE);
        waitContainer.setVisibility(View.VISIBLE);
        if (!HttpHelper.getInstance().doGet(infor.taskName, requestType, targeturl, null, http_callback)) {
            infor = null;
        }
        
        return infor;
    }
    
    /**
     * Sends the list-file request for the top page with a fresh task name. The reply comes back
     * with the GetList type and is read by parseListResponseData into that same top page.
     */
    boolean requestListWithUrl(String listFileUrl) {
        boolean succ = true;
        FolderContentInfor infor = viewInforArray.get(viewInforArray.size() - 1);
        
        infor.taskName = HttpHelper.getInstance().getTaskName();

        succ = HttpHelper.getInstance().doGet(infor.taskName, HttpRequestType.HttpRequestGetList.ordinal(), listFileUrl, null, http_callback);
        
        return succ;
    }
    
    /**
     * Back is routed through the same listener as the sub-header back button, so dialogs and the
     * page stack are handled the same way. Volume keys adjust the music stream only when SoundUtil
     * has an AudioManager. Otherwise false is returned, and the framework applies its default
     * handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
        boolean bHandled = true;
        
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                go_back_last_page_listener.onClick(null);
                break;
            case KeyEvent.KEYCODE_VOLUME_UP:
                if ( SoundUtil.getInstance().audio != null ){
                    SoundUtil.getInstance().audio.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
                }
                else {
                    bHandled = false;
                }
                break;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                if ( SoundUtil.getInstance().audio != null ){
                    SoundUtil.getInstance().audio.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
                }
                else {
                    bHandled = false;
                }
                break;
            default:
                bHandled = false;
                break;
        }
        return bHandled;
    }
    
    /**
     * Pending requests are cancelled before leaving, so their callbacks do not update this
     * activity's views after it goes away.
     */
    @Override
    protected void goback() {
        if ( HttpHelper.getInstance() != null ){
            HttpHelper.getInstance().cancelAllRequests();
        }   
        super.goback();
    }
    
    /**
     * Back works in a fixed order. It first closes an open dialog. Otherwise it cancels pending
     * requests and pops one page. Example: with pages [root, A, B], one press shows A, the next
     * shows root, and a third leaves the activity.
     */
    OnClickListener go_back_last_page_listener = new OnClickListener() {
        public void onClick(View v) {
            if (Global.needReturn(v)) {
                return;
            }

            if ( comDlg != null && comDlg.isShownInParent() ){
                comDlg.closeSelf();
            }
            else {
                if ( HttpHelper.getInstance() != null ){
                    HttpHelper.getInstance().cancelAllRequests();
                }
                
                if (viewInforArray.size() <= 1) {
                    goback();
                    overridePendingTransition(R.anim.slide_not_move, R.anim.slide_bottom_out);
                } else {
                    viewInforArray.remove(viewInforArray.size() - 1);
                    // The parent page is redrawn from its stored listContentArray, with no new
                    // request.
                    updateViewAsSuccess();
                }
            }
            
        }
    };
    
    /**
     * Asks the user to confirm downloading the top page's .pgn file, then hands it to HttpHelper.
     * It assumes the top page is a record or position page whose savePath was set by
     * parseResponse.
     */
    OnClickListener download_pgn_listener = new OnClickListener() {
        public void onClick(View v) {
            if (Global.needReturn(v)) {
                return;
            }

            FolderContentInfor infor = viewInforArray.get(viewInforArray.size() - 1);
            
            // folder is the local directory part of savePath, and filename is the last part of
            // that folder path. That name, not the .pgn file name, is what the user sees.
            final String folder = FileUtils.getInstance().extractFolderFromPath(infor.savePath);
            String msg = "";
            final String filename =  FileUtils.getInstance().extractFileNameFromPath(folder);
            String title = filename;
            // The display name may hold two titles joined by "---". Example: "X---Y" shows X when
            // Global.getLanguage() is 1 or 2, and Y for any other value. A name without "---" is
            // used as it is.
            ArrayList<String> components = ChessUtils.getInstance().componentArrayForString(title, "---");
            if ( components != null && components.size() > 0 ){
                if ( components.size() == 1 ){
                    title = components.get(0);
                }
                else {
                    if ( Global.getLanguage() == 1 || Global.getLanguage() == 2 ){
                        title = components.get(0);
                    }
                    else {
                        title = components.get(1);
                    }
                }
            }
           
            
            // The "again" wording is chosen when the target folder already exists locally. For
            // page types other than record or position, msg stays empty.
            if ( FileUtils.getInstance().fileExist(folder) ) {
                if (infor.type == ListViewType.EListContentFen) {
                    msg = String.format(getResources().getString(R.string.DOWNLOAD_FEN_AGAIN_CONFIRM), title);
                }
                else if (infor.type == ListViewType.EListContentManual) {
                    msg = String.format(getResources().getString(R.string.DOWNLOAD_GAME_HISTORY_AGAIN_CONFIRM), title);
                }
            }
            else {
                if (infor.type == ListViewType.EListContentFen) {
                    msg = String.format(getResources().getString(R.string.DOWNLOAD_FEN_CONFIRM), title);
                }
                else if (infor.type == ListViewType.EListContentManual) {
                    msg = String.format(getResources().getString(R.string.DOWNLOAD_GAME_HISTORY_CONFIRM), title);
                }
            }

            comDlg = new CommonDlg(new ConfirmDlgDelegate() {

                public void didFinishConfirm() {
                    // The page is read again when the user confirms, rather than captured, so it
                    // is whatever page is on top at that moment.
                    FolderContentInfor infor = viewInforArray.get(viewInforArray.size() - 1);
                    
                    HttpHelper.getInstance().cancelAllRequests();
                    
                    DownloadConnectionInfo task = HttpHelper.getInstance().new DownloadConnectionInfo();
                    task.httpUrl = infor.httpPgnFileUrl;
                    task.taskName = HttpHelper.getInstance().getTaskName();
                    task.savePath = folder;
                    String title = filename;
                    // fileName is split the same way as the dialog title, so the saved name
                    // matches what the user confirmed.
                    ArrayList<String> components = ChessUtils.getInstance().componentArrayForString(title, "---");
                    if ( components != null && components.size() > 0 ){
                        if ( components.size() == 1 ){
                            task.fileName = components.get(0);
                        }
                        else {
                            if ( Global.getLanguage() == 1 || Global.getLanguage() == 2 ){
                                task.fileName = components.get(0);
                            }
                            else {
                                task.fileName = components.get(1);
                            }
                        }
                    }
                    
                    // A true result only means HttpHelper accepted the download. That is why the
                    // toast shows the waiting text and not a finished message.
                    if ( HttpHelper.getInstance().downloadFile(task) ) {
                        ChessToast.getInstance().show((RelativeLayout)mainView, getResources().getString(R.string.DOWNLOAD_WAIT_TEXT));
                    }
                    else {
                        ChessToast.getInstance().show((RelativeLayout)mainView, getResources().getString(R.string.DOWNLOAD_FAILURE_TEXT));
                    }
                }
            });

            comDlg.setBtn1Title(getResources().getString(R.string.OK));
            comDlg.setContent(msg);
            comDlg.show((RelativeLayout) mainView);
        }
    };
    
    /**
     * Builds the header menu from the top page type. Every page offers Update, and record and
     * position pages also offer their download entry. Book pages fall through to the assertion
     * branch.
     */
    OnClickListener option_btn_listener = new OnClickListener() {
        public void onClick(View v) {
            if (Global.needReturn(v)) {
                return;
            }
            ArrayList<MenuItem> menuItems = new ArrayList<MenuItem>();

            FolderContentInfor infor = viewInforArray.get(viewInforArray.size() - 1);
            if (infor.type == ListViewType.EListFolder) {
                MenuItem item = PopupMenuUtil.getInstance().new MenuItem();
                item.title = getResources().getString(R.string.UPDATE);
                item.listener = update_list_listener;
                menuItems.add(item);
            }
            else if (infor.type == ListViewType.EListContentManual) {
                MenuItem item = PopupMenuUtil.getInstance().new MenuItem();
                item.title = getResources().getString(R.string.UPDATE);
                item.listener = update_list_listener;
                menuItems.add(item);

                item = PopupMenuUtil.getInstance().new MenuItem();
                item.title = getResources().getString(R.string.DOWNLOAD_MENU_START_DOWNLOAD);
                item.listener = download_list_listener;
                menuItems.add(item);
            }
            else if (infor.type == ListViewType.EListContentFen) {
                MenuItem item = PopupMenuUtil.getInstance().new MenuItem();
                item.title = getResources().getString(R.string.UPDATE);
                item.listener = update_list_listener;
                menuItems.add(item);

                item = PopupMenuUtil.getInstance().new MenuItem();
                item.title = getResources().getString(R.string.DOWNLOAD_MENU_DOWNLOAD_FEN);
                item.listener = download_list_listener;
                menuItems.add(item);
            }
            else {
                Global.DAssert(false);
            }

            PopupMenuUtil.getInstance().showMenu(v, PopupMenuUtil.MenuOrientation.EMenuShowBottom, menuItems);
        }
    };

    OnClickListener download_list_listener = new OnClickListener() {
        public void onClick(View v) {
            download_pgn_listener.onClick(null);
        }
    };
    
    /**
     * Sends the top page's main URL again with a fresh task name, hiding the list and the download
     * button meanwhile. The reply goes through parseResponse as on first load. If HttpHelper
     * refuses the request, the failure text is shown straight away.
     */
    OnClickListener update_list_listener = new OnClickListener() {
        public void onClick(View v) {
            
            //cancel previous requests
            if ( HttpHelper.getInstance() != null ){
                HttpHelper.getInstance().cancelAllRequests();
            }
            
            FolderContentInfor infor = viewInforArray.get(viewInforArray.size() - 1);
            
            //hide the listView while reloading
            emptyContainer.setVisibility(View.INVISIBLE);
            waitContainer.setVisibility(View.VISIBLE);
            
            downloadBtn.setVisibility(View.INVISIBLE);
            downloadListView.setVisibility(View.INVISIBLE);
            // The back button is hidden only at the root, where back would leave the activity.
            if (viewInforArray.size() <= 1) {
                goBackBtn.setVisibility(View.INVISIBLE);
            }
            else {
                goBackBtn.setVisibility(View.VISIBLE);
            }
            
            infor.taskName = HttpHelper.getInstance().getTaskName();
            if (!HttpHelper.getInstance().doGet(infor.taskName, HttpRequestType.HttpRequestGetFolderContent.ordinal(), infor.httpMainUrl, null, http_callback)) {
                emptyContainer.setVisibility(View.VISIBLE);
                waitContainer.setVisibility(View.INVISIBLE);
            }
        }
    };
    
    /**
     * A row tap depends on the top page type. On record and position pages it starts the .pgn
     * download confirm. On a folder page it pushes the child folder. On a book page it runs the
     * book download confirm flow.
     */
    OnItemClickListener list_view_item_click_listener = new OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> adapter, View list_item_view, final int curPos, long id) {
            FolderContentInfor infor = viewInforArray.get(viewInforArray.size() - 1);
            // infor is taken before any push, so at most one of the type branches below runs for a
            // tap, even after a folder page pushes its child.
            if ( infor.type == ListViewType.EListContentFen || infor.type == ListViewType.EListContentManual ) {
                download_pgn_listener.onClick(null);
            }
            
            if (infor.type == ListViewType.EListFolder) {
                
                String folderName = infor.listContentArray.get(curPos);
               
                String cururl = infor.httpMainUrl;
                // The child URL is the parent's main URL plus "/" plus the tapped folder name.
                // Example: base/A plus B gives base/A/B.
                String newurl = cururl + "/" + folderName;
                FolderContentInfor temp = requestHttp(newurl, HttpRequestType.HttpRequestGetFolderContent.ordinal());
                if ( temp != null ) {
                    viewInforArray.add(temp);
                    
                    // The list is hidden until the child's reply arrives. This keeps the parent's
                    // rows from being tapped while the new top page is still loading.
                    downloadListView.setVisibility(View.INVISIBLE);
                    emptyContainer.setVisibility(View.INVISIBLE);
                    waitContainer.setVisibility(View.VISIBLE);
                }
                else {
                    // failed
                    updateViewAsError();
                }
            }
            
            if ( infor.type == ListViewType.EListBook ) {
                
                // On Wi-Fi there is one confirmation, and its text depends on whether the book
                // already exists locally.
                boolean wifi = Global.isWifi(DownloadActivity.this);
          
                if (wifi) {
                    // check if exists
                    String savepath = infor.fileUrls.get(curPos).savePath;
                    if (FileUtils.getInstance().fileExist(savepath)) {
                        comDlg = new CommonDlg(new ConfirmDlgDelegate() {

                            public void didFinishConfirm() {
                                invokeDownload(infor, curPos);
                            }
                        });
                        
                        comDlg.setBtn1Title(getResources().getString(R.string.OK));
                        comDlg.setContent(getResources().getString(R.string.CHESS_MANUAL_BOOK_DOWNLOAD_AGAIN_CONFIRM));
                        comDlg.show((RelativeLayout)mainView);
                    }
                    else {
                        comDlg = new CommonDlg(new ConfirmDlgDelegate() {

                            public void didFinishConfirm() {
                                invokeDownload(infor, curPos);
                            }
                        });
                        
                        comDlg.setBtn1Title(getResources().getString(R.string.OK));
                        comDlg.setContent(getResources().getString(R.string.CHESS_MANUAL_BOOK_DOWNLOAD_CONFIRM));
                        comDlg.show((RelativeLayout)mainView);
                    }
                    
                }
                else {
                    
                    // Off Wi-Fi, a mobile-data warning comes first. After that is confirmed, an
                    // existing file asks a second overwrite question, and a new file downloads at
                    // once.
                    comDlg = new CommonDlg(new ConfirmDlgDelegate() {
                        
                        public void didFinishConfirm() {
                            String savepath = infor.fileUrls.get(curPos).savePath;
                            if (FileUtils.getInstance().fileExist(savepath)) {
                                comDlg = new CommonDlg(new ConfirmDlgDelegate() {

                                    public void didFinishConfirm() {
                                        invokeDownload(infor, curPos);
                                    }
                                });

                                comDlg.setBtn1Title(getResources().getString(R.string.OK));
                                comDlg.setContent(getResources().getString(R.string.CHESS_MANUAL_BOOK_DOWNLOAD_AGAIN_CONFIRM));
                                comDlg.show((RelativeLayout) mainView);
                            } else {
                                invokeDownload(infor, curPos);
                            }
                        }
                    });
                    
                    comDlg.setBtn1Title(getResources().getString(R.string.OK));
                    comDlg.setContent(getResources().getString(R.string.CHESS_MANUAL_BOOK_DOWNLOAD_NOT_WIFI_WARNING));
                    comDlg.show((RelativeLayout)mainView);
                }
                
            }
        }
        
    };
    
    /**
     * Sets the header label to the localized prefix, a space and the number, for example the label
     * followed by " 12". It does nothing when the layout has no count view.
     */
    void setItemCount(int count) {
        if ( countTextView != null ) {
            String countTitle = getResources().getString(R.string.DOWNLOAD_ITEM_NUMBER_LABEL) + " " + count;
            countTextView.setText(countTitle);
        }
    }
    
    /**
     * The task name, request type and error code are not used. Any failure marks the top page as
     * failed and shows the failure text. With an empty stack, nothing changes.
     */
    void onHttpFailure(String taskName, int requestType, int errCode) {
        if ( viewInforArray.size() > 0 ){
          FolderContentInfor infor = viewInforArray.get(viewInforArray.size() - 1);
          updateViewAsError();
        }
    }
    
    /**
     * Sends the reply to the parser that matches the request type and handles only parse failure
     * here. On success, the parsers update the views themselves. A GetFile reply triggers no
     * action.
     */
    void onHttpSuccess(String taskName, int requestType, byte[] response) {
        if ( viewInforArray.size() > 0 ){
            FolderContentInfor infor = viewInforArray.get(viewInforArray.size() - 1);
            
            if ( requestType == HttpRequestType.HttpRequestGetFolderContent.ordinal() ) {
                // parse response data as json
                String reps = new String(response);
                boolean succ =  parseResponse(reps);
                if ( !succ ) {
                    infor.loadSucceed = false;
                    infor.isLoading = false;
                    updateViewAsError();
                }
            }
            else if (requestType == HttpRequestType.HttpRequestGetList.ordinal()) {
                boolean succ = parseListResponseData(response);
                if (!succ) {
                    infor.loadSucceed = false;
                    infor.isLoading = false;
                    updateViewAsError();
                }
            }
            else if (requestType == HttpRequestType.HttpRequestGetFile.ordinal()) {
                
            }
        }
    }
    
    /**
     * Marks the top page as not loading and not succeeded, shows the failure text and hides the
     * list. On error the download button is always hidden. The back button is hidden only on the
     * root folder page, so the user can still go up from a failed child page. With an empty stack,
     * only the failure text is shown.
     */
    void updateViewAsError() {
        if ( viewInforArray.size() > 0 ){
            FolderContentInfor infor = viewInforArray.get(viewInforArray.size() - 1);
            infor.loadSucceed = false;
            infor.isLoading = false;
        }
        else {
            // nothing loaded yet, only show the failure text
            emptyContainer.setVisibility(View.VISIBLE);
            waitContainer.setVisibility(View.INVISIBLE);
            downloadListView.setVisibility(View.INVISIBLE);
            return;
        }
        
        FolderContentInfor infor = viewInforArray.get(viewInforArray.size() - 1);
        emptyContainer.setVisibility(View.VISIBLE);
        waitContainer.setVisibility(View.INVISIBLE);
        downloadListView.setVisibility(View.INVISIBLE);
        
        if ( infor.type == ListViewType.EListFolder ){
            if ( viewInforArray.size() <= 1 ) {
                goBackBtn.setVisibility(View.INVISIBLE);
                downloadBtn.setVisibility(View.INVISIBLE);
            }
            else {
                goBackBtn.setVisibility(View.VISIBLE);
                downloadBtn.setVisibility(View.INVISIBLE);
            }
        }
        else if ( infor.type ==ListViewType.EListContentManual ) {
            goBackBtn.setVisibility(View.VISIBLE);
            downloadBtn.setVisibility(View.INVISIBLE);
        }
        else if (infor.type ==ListViewType.EListContentFen) {
            goBackBtn.setVisibility(View.VISIBLE);
            downloadBtn.setVisibility(View.INVISIBLE);
        }
        else {
            Global.DAssert(false);
        }
    }
    
    /**
     * Rebuilds the list adapter from the top page's listContentArray each time it is called. That
     * lets back navigation and the parsers share this one redraw path. The download button shows
     * only on record and position pages, since book rows download one by one when tapped.
     */
    void updateViewAsSuccess() {
        if ( viewInforArray.size() > 0 ){
            FolderContentInfor infor = viewInforArray.get(viewInforArray.size() - 1);
            
            if ( infor.listContentArray == null || infor.listContentArray.size() < 0 ){
                emptyContainer.setVisibility(View.VISIBLE);
                waitContainer.setVisibility(View.INVISIBLE);
            }
            else {
                
                emptyContainer.setVisibility(View.INVISIBLE);
                waitContainer.setVisibility(View.INVISIBLE);
                
                // Folder pages use the folder row style, and every file page uses the list style.
                AdapterType listType = AdapterType.EAdapterFolder;
                if ( infor.type == ListViewType.EListFolder ){
                    if ( viewInforArray.size() <= 1 ) {
                        goBackBtn.setVisibility(View.INVISIBLE);
                        downloadBtn.setVisibility(View.INVISIBLE);
                    }
                    else {
                        goBackBtn.setVisibility(View.VISIBLE);
                        downloadBtn.setVisibility(View.INVISIBLE);
                    }
                }
                else if ( infor.type ==ListViewType.EListContentManual ) {
                    listType = AdapterType.EAdapterList;
                    goBackBtn.setVisibility(View.VISIBLE);
                    downloadBtn.setVisibility(View.VISIBLE);
                }
                else if (infor.type ==ListViewType.EListContentFen) {
                    listType = AdapterType.EAdapterList;
                    goBackBtn.setVisibility(View.VISIBLE);
                    downloadBtn.setVisibility(View.VISIBLE);
                }
                else if ( infor.type == ListViewType.EListBook ) {
                    listType = AdapterType.EAdapterList;
                    goBackBtn.setVisibility(View.VISIBLE);
                    downloadBtn.setVisibility(View.INVISIBLE); 
                }
                else {
                    Global.DAssert(false);
                }
                
                ArrayList<FolderItem> listItemArray = new ArrayList<AdapterFolderList.FolderItem>();
                AdapterFolderList adapter = new AdapterFolderList(listItemArray, listType);
                // Rows are numbered from 1. The third name gets num 3.
                for ( int i = 0; i < infor.listContentArray.size(); i++) {
                    String folderName = infor.listContentArray.get(i);
                    FolderItem item = adapter.new FolderItem();
                    item.title = folderName;
                    item.num = i + 1;
                    listItemArray.add(item);
                }
                downloadListView.setVisibility(View.VISIBLE);
                downloadListView.setAdapter(adapter);
                setItemCount(infor.listContentArray.size());
            }
        }
    }
    
    /**
     * Reads the list-file reply, which is a Base64 text of a Java-serialized ArrayList of String.
     * It returns true only when at least one name was read. In that case it replaces the top
     * page's rows and redraws. A null or empty reply, bad Base64, an empty list or any exception
     * gives false, and onHttpSuccess then shows the error view.
     */
    boolean parseListResponseData(byte[] reps){
        boolean succ = false;
        if ( reps != null && reps.length > 0 ){
            try {
                byte[] getData = Base64.decode(reps, Base64.DEFAULT);
                ByteArrayInputStream bais = new ByteArrayInputStream(getData);
                ObjectInputStream ois = new ObjectInputStream(bais) {
                    @Override
                    protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                        String className = desc.getName();
                        if (!ArrayList.class.getName().equals(className) && !String.class.getName().equals(className)) {
                            throw new InvalidClassException(className);
                        }
                        return super.resolveClass(desc);
                    }
                };
                ArrayList<String> array = (ArrayList<String>)ois.readObject();
                bais.close();
                ois.close();
                
                if ( array != null && array.size() > 0){
                    FolderContentInfor infor = viewInforArray.get(viewInforArray.size() - 1);
                    infor.listContentArray = array;
                    //update the view
                    updateViewAsSuccess();
                    succ = true;
                }
            }catch( Exception e){
                
            }
        }
        return succ;
    }
    
    /**
     * Reads a JSON array of objects with "name" and "isDirectory" and decides the top page type.
     * If any name ends with the suffix, the page is a file page, otherwise a folder page. An empty
     * array, a missing key or bad JSON gives false. On record and position pages, true only means
     * the list-file request was sent.
     */
    boolean parseResponse(String reps){
        boolean succ = false;
        boolean isFileList = false;
        // Book pages look for .pdf and the other view types look for .pgn. Example: the names
        // "list.txt" and "g.pgn" make a content page, while two directories make a folder page.
        String suffix = ".pgn";
        if ( viewType == DownloadViewType.EDownloadBook ) {
            suffix = ".pdf";
        }
        try{
            JSONArray datArry=new JSONArray(reps);   
            if ( datArry != null && datArry.length() > 0 ){
                for (int i = 0; i < datArry.length(); i++) {   
                    JSONObject jsonobj_1 = datArry.getJSONObject(i);   // each entry holds "name" and "isDirectory"
                    String name = jsonobj_1.getString(KDataNameKey);
                    if ( name.endsWith(suffix) ) {
                        isFileList = true;
                        break;
                    }
                }
                
                FolderContentInfor infor = viewInforArray.get(viewInforArray.size() - 1);
                if (isFileList) {
                    if ( viewType == DownloadViewType.EDownloadManual ){
                        infor.type = ListViewType.EListContentManual;
                    }
                    else if ( viewType == DownloadViewType.EDownloadFen ){
                        infor.type = ListViewType.EListContentFen;
                    }
                    else if ( viewType == DownloadViewType.EDownloadBook) {
                        infor.type = ListViewType.EListBook;
                    }
                    else {
                        Global.DAssert(false);
                    }
                    
                    if ( infor.type == ListViewType.EListBook ){
                        // The remote file URL and the local save path both reuse the page's path
                        // below the book folder base. Example: base/A gives the file root
                        // file-base/A and the save root local-book-folder/A.
                        String relativePath = infor.httpMainUrl.replace(Global.KHttpBookDownloadFolderBaseUrl, "");
                        String fileUrlRoot = Global.KHttpBookDownloadFileBaseUrl + relativePath;
                        String saveRootPath = FileUtils.getInstance().getUserDownloadChessBookFolder() + relativePath;
                        ArrayList<String> fileNameArray = new ArrayList<String>();
                        
                        ArrayList<String> tempArray = new ArrayList<String>();
                        for (int i = 0; i < datArry.length(); i++) {   
                            JSONObject jsonobj_1 = datArry.getJSONObject(i);
                            String name = jsonobj_1.getString(KDataNameKey);
                            tempArray.add(name);
                        }
                        
                        // Every entry is included here, not only the .pdf names. Each one becomes
                        // a FileDownloadItem in sorted order, so fileUrls and the shown rows stay
                        // index-aligned.
                        ChessUtils.getInstance().realSortStringArray(tempArray);
                        
                        for (int i = 0; i < tempArray.size(); i++) {   
                            String name = tempArray.get(i);
                            String url = fileUrlRoot + File.separator + name;
                            String savePath = saveRootPath + File.separator + name;
                            
                            FileDownloadItem item = new FileDownloadItem();
                            item.url = url;
                            item.savePath = savePath;
                            
                            infor.fileUrls.add(item);
                            // Rows show the name without its extension, while the download uses
                            // the full name.
                            fileNameArray.add(FileUtils.getInstance().getFileNameNoEx(name));
                        }
                        
                        infor.listContentArray = fileNameArray;
                        updateViewAsSuccess();
                        
                        infor.isLoading = false;
                        infor.loadSucceed = true;
                        succ = true;
                    }
                    
                    // Maps the browse URL onto the record file base. "list.txt" becomes the list
                    // request URL. A .pgn entry sets the download URL and a local path made of the
                    // record folder plus the URL part after the file base. If there are several
                    // .pgn entries, the last one wins.
                    if(infor.type == ListViewType.EListContentManual ){
                        String fileUrl = infor.httpMainUrl.replace(Global.KHttpManualBrowseFolderBaseUrl, Global.KHttpDownloadManualFileBaseUrl);
                        String rootFolder = FileUtils.getInstance().getUserDownloadChessManualFolder();
                        for (int i = 0; i < datArry.length(); i++) {   
                            JSONObject jsonobj_1 = datArry.getJSONObject(i);
                            String name = jsonobj_1.getString(KDataNameKey);
                            if (name.compareTo("list.txt") == 0) {
                                infor.httpListFileUrl = fileUrl + File.separator + name;
                            }
                            else if (name.endsWith(".pgn")) {
                                infor.httpPgnFileUrl = fileUrl + File.separator + name;
                                String temp = infor.httpPgnFileUrl.replace(Global.KHttpDownloadManualFileBaseUrl, "");
                                String savePath = rootFolder + temp;
                                infor.savePath = savePath;
                            }
                        }
                        
                        // The rows for this page come from the list-file reply, not from this
                        // JSON, so succ is set as soon as the request is made.
                        requestListWithUrl(infor.httpListFileUrl);
                        succ = true;
                    }
                    
                    // Does the same for position pages, using the position browse base, file base
                    // and local folder.
                    if ( infor.type == ListViewType.EListContentFen ) {
                        String fileUrl = infor.httpMainUrl.replace(Global.KHttpFenBrowseFolderBaseUrl, Global.KHttpDownloadFenFileBaseUrl);
                        String rootFolder = FileUtils.getInstance().getUserDownloadFenFolder();
                        for (int i = 0; i < datArry.length(); i++) {   
                            JSONObject jsonobj_1 = datArry.getJSONObject(i);
                            String name = jsonobj_1.getString(KDataNameKey);
                            if (name.compareTo("list.txt") == 0) {
                                infor.httpListFileUrl = fileUrl + File.separator + name;
                            }
                            else if (name.endsWith(".pgn")) {
                                infor.httpPgnFileUrl = fileUrl + File.separator + name;
                                String temp = infor.httpPgnFileUrl.replace(Global.KHttpDownloadFenFileBaseUrl, "");
                                String savePath = rootFolder + temp;
                                infor.savePath = savePath;
                            }
                        }
                        
                        requestListWithUrl(infor.httpListFileUrl);
                        succ = true;
                    }
                }
                
                // Keeps only entries whose isDirectory is true and sorts them. If no directory is
                // left, the page is marked failed and false is returned, so onHttpSuccess shows
                // the error view.
                if (!isFileList) {
                    infor.type = ListViewType.EListFolder;
                    infor.loadSucceed = true;
                    infor.listContentArray.clear();
                    for (int i = 0; i < datArry.length(); i++) {   
                        JSONObject jsonobj_1 = datArry.getJSONObject(i);
                        String name = jsonobj_1.getString(KDataNameKey);
                        boolean dir = jsonobj_1.getBoolean(KDataTypeKey);
                        if ( dir ) {   // only directories are listed here
                            infor.listContentArray.add(name);
                        }
                    }
                    
                    // sort the folder names
                    ChessUtils.getInstance().sortStringArray(infor.listContentArray);
                    
                    if ( infor.listContentArray.size() > 0 ) {
                        //update views with the adapter
                        updateViewAsSuccess();
                        succ = true;
                    }
                    else {
                        infor.loadSucceed = false;
                    }
                    infor.isLoading = false;
                }
            }   
        } 
        catch(Exception e){
            succ = false;
        }
        
        return succ;
    }
    
    /**
     * Kept in a field so the progress dialog's cancel listener can reach the task that is running.
     * invokeDownload replaces it for every download.
     */
    BookDownloadUtil downloadTask = new BookDownloadUtil(this);
    String downloadTempFile = null;

    /**
     * Builds a new task each time, because an AsyncTask instance can be executed only once. The
     * URL and save path arrive as sUrl[0] and sUrl[1].
     */
    private void invokeDownload(FolderContentInfor infor, int curPos) {
        mProgressDialog.setProgress(0);
        downloadTask = new BookDownloadUtil(DownloadActivity.this);
        downloadTask.execute(infor.fileUrls.get(curPos).url, infor.fileUrls.get(curPos).savePath);
    }
    
    /**
     * Downloads one book. doInBackground runs off the UI thread and returns null on success, or a
     * failure text that onPostExecute reports. The other callbacks run on the UI thread and drive
     * the progress dialog of the enclosing activity.
     */
    public class BookDownloadUtil extends AsyncTask<String, Integer, String> {

        private String savePath = null;
        
        private Context context;

        public BookDownloadUtil(Context context) {
            this.context = context;
        }

        @Override
        protected String doInBackground(String... sUrl) {

            InputStream input = null;
            OutputStream output = null;
            HttpURLConnection connection = null;
            
            // Saved for onPostExecute, which copies the temp file here on success.
            savePath = sUrl[1];
      
            try {
                
                String urlstr = sUrl[0];
                // estimated size, taken from a "[nM]" tag in the URL when present
                int totalLenth = 10 * 1024 * 1024;
                try {
                    int pos1 = urlstr.indexOf("[");
                    if (pos1 >= 0) {
                        int pos2 = urlstr.indexOf("M]");
                        if (pos2 >= 0) {
                            String filesizestr = urlstr.substring(pos1 + 1, pos2);
                            float f = Float.parseFloat(filesizestr);
                            float fblock = 1024 * 1024;
                            float size = fblock * f;
                            totalLenth = (int) size;
                        }
                    }
                } catch (Exception e) {

                }

                // encode each path segment of the URL
                String endstr = urlstr.replace(Global.KHttpBookDownloadFileBaseUrl, "");
                String[] array = endstr.split(File.separator);
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < array.length; i++) {
                    String str = array[i];
                    if ( str != null && str.length() > 0 ) {
                        sb.append("/");
                        // A space becomes %20, as in a path, not the form encoding's plus sign.
                        String part = URLEncoder.encode(str).replace("+", "%20");
                        sb.append(part);
                    }
                }
                endstr = sb.toString();
                urlstr = Global.KHttpBookDownloadFileBaseUrl + endstr;

                URL url = new URL(urlstr);
                connection = (HttpURLConnection) url.openConnection();
                connection.connect();

                // expect HTTP 200 OK, so we don't mistakenly save error report
                // instead of the file
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return "Server returned HTTP " + connection.getResponseCode() + " " + connection.getResponseMessage();
                }

                int fileLength = totalLenth;

                // download the file
                input = connection.getInputStream();
                String path = downloadTempFile;
                
                // Any temp file left from an earlier download is removed before writing starts.
                FileUtils.getInstance().deleteFile(path);
                
                output = new FileOutputStream(path);

                byte data[] = new byte[4096];
                long total = 0;
                int count;
                // Reads in 4096-byte chunks and checks for cancel after every read. A cancelled
                // run returns before writing that chunk. The temp file is then deleted by the
                // dialog's cancel listener.
                while ((count = input.read(data)) != -1) {
                    // allow canceling with back button
                    if (isCancelled()) {
                        input.close();
                        return null;
                    }
                    total += count;
                    // publishing the progress....
                    if (fileLength > 0)
                        publishProgress((int) (total * 100 / fileLength));
                    output.write(data, 0, count);
                }
            } catch (Exception e) {
                // Any exception becomes its text as the result, which onPostExecute treats as
                // failure.
                return e.toString();
            } finally {
                // The streams are closed and the connection released on every exit path, including
                // the early return on a non-200 status.
                try {
                    if (output != null)
                        output.close();
                    if (input != null)
                        input.close();
                } catch (IOException ignored) {
                }

                if (connection != null)
                    connection.disconnect();
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Shows the dialog before the worker starts. It stays indeterminate until the first
            // progress value arrives.
            mProgressDialog.show();
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            // The first progress value switches the dialog to a determinate bar with a maximum of
            // 100.
            mProgressDialog.setIndeterminate(false);
            mProgressDialog.setMax(100);
            mProgressDialog.setProgress(values[0]);
        }

        /**
         * Dismisses and resets the dialog. Then it either shows a failure toast or installs the
         * file. On success it creates the target folder, replaces any existing file with a copy of
         * the temp file, broadcasts the completion intent and shows a success dialog. The temp
         * file is deleted in both cases.
         */
        @Override
        protected void onPostExecute(String result) {
            mProgressDialog.dismiss();
            mProgressDialog.setProgress(0);
            if (result != null){
                ChessToast.getInstance().show((RelativeLayout)mainView, getResources().getString(R.string.CHESS_MANUAL_BOOK_DOWNLOAD_STATUS_FAIL));
            }
            else {
                // The copy and broadcast need a non-empty save path. The success dialog below is
                // shown even without one.
                if ( savePath != null && savePath.length() > 0 ){
                    String path = FileUtils.getInstance().extractFolderFromPath(savePath);
                    FileUtils.getInstance().forceDirectoryPath(path);
                    FileUtils.getInstance().deleteFile(savePath);
                    FileUtils.getInstance().copyFile(downloadTempFile, savePath);
                    
                    Intent myintent = new Intent();    
                    myintent.setAction("com.hangxunspace.freechess.downloadfinish");       
                    sendBroadcast(myintent);
                }
                
                comDlg = new CommonDlg(new ConfirmDlgDelegate() {

                    public void didFinishConfirm() {
                        
                    }
                });
                comDlg.setBtn1Title(getResources().getString(R.string.OK));
                comDlg.setContent(getResources().getString(R.string.CHESS_MANUAL_BOOK_DOWNLOAD_STATUS_SUCC));
                comDlg.show((RelativeLayout)mainView);
            }
            
            FileUtils.getInstance().deleteFile(downloadTempFile);
        }
    }
}
