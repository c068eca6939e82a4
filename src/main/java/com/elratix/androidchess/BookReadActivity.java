/*
 * Shows a PDF book inside the chess screen. On Lollipop and later it draws PdfRenderer page
 * bitmaps; on older systems it uses a local JavaScript PDF viewer in a WebView. Loading starts by
 * copying the book on a worker thread, and when the copy ends the UI thread loads reading history
 * and opens the book in whichever viewer the system supports. The previous, next and go-to-page
 * controls move curIndex, which both viewers and the page label read. Reading history is a list of
 * twenty slots in the activity's preferences: it is loaded before the book opens, updated as pages
 * are shown and written back on every pause.
 */
package com.elratix.androidchess;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.pdf.PdfRenderer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsoluteLayout;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elratix.androidchess.utils.ChessToast;
import com.elratix.androidchess.utils.FileUtils;
import com.elratix.androidchess.utils.Global;
import com.elratix.androidchess.utils.PopupMenuUtil;

import java.io.File;
import java.util.ArrayList;

/**
 * Runs with isDroidForBookRead set, reusing the DroidFish screen and hiding the game views that
 * reading does not use.
 */
@SuppressLint("NewApi")
public class BookReadActivity extends DroidFish {
    /**
     * Book path from the intent extra "bookpath"; the native renderer opens this path directly
     * rather than the copy.
     */
    String filePath = null;
    View waitConainter = null;
    /**
     * Viewer page for systems before Lollipop, loaded through a file URL.
     */
    String htmlPath = null;
    /**
     * Parent of webViewContainer; absolute layout params let showBookReadBoard and
     * hideBookReadBoard place the reading area at fixed coordinates.
     */
    AbsoluteLayout pdfContainer = null;
    RelativeLayout  webViewContainer = null;
    WebView mWebView = null;
    /**
     * One-based number of the shown page; showPage subtracts one for the renderer.
     */
    int curIndex = 1;
    /**
     * Stays 0 until the renderer opens or the viewer calls returnPageCount, so clamps against it
     * give 0 before then.
     */
    int pageCount = 0;

    ImageView prevBtn = null;
    ImageView nextBtn = null;
    Button okBtn = null;
    EditText editBox = null;
    TextView pageLabel = null;

    View bookReadToolbar = null;
    /**
     * Set while a Lollipop page turn is rendering, so repeated taps on previous or next are
     * ignored until showPage finishes.
     */
    boolean is21PrevOrNexting = false;

    /**
     * Time in milliseconds of the last accepted page turn in the WebView path.
     */
    long prevOrNextingTime = 0;
    /**
     * Minimum gap in milliseconds between WebView page turns; a tap 400 ms after the last accepted
     * one is ignored.
     */
    int intervaltime = 1000;

    /**
     * Number of history slots, each stored under its own preference key.
     */
    static int KPdfRecordNumber = 20;
    /**
     * Slot keys are this prefix plus the slot number, PdfReadRecord0 up to PdfReadRecord19.
     */
    static String KPdfRecordBaseKey = "PdfReadRecord";
    /**
     * Oldest record at index 0; checkNewRead appends new books at the end and drops records from
     * the front.
     */
    ArrayList<ReadHisoryItem> readRecords;
    /**
     * Record of the open book; updatePageNum keeps its indexstr equal to curIndex.
     */
    ReadHisoryItem currentReadRecord = null;
    /**
     * Joins file name and page in one stored value; split treats it as a regular expression, and
     * letters match themselves.
     */
    String separator = "gjjlfz";

    // PDF SHOWING
    GestureImageView pdfImageView = null;
    /**
     * Stays open for as long as mPdfRenderer is used and is closed in onDestroy.
     */
    private ParcelFileDescriptor mFileDescriptor;
    private PdfRenderer mPdfRenderer;
    /**
     * The only open page; showPage closes it before opening the next.
     */
    private PdfRenderer.Page mCurrentPage;
    Bitmap pdfBitmap = null;
    /**
     * True from the start of showPage until its UI-thread step ends.
     */
    boolean isShowing = false;

    View outMostContainer;

    ImageView showBoardImageBtn = null;

    @Override
    protected void preInit(Bundle savedInstanceState) {
        // Set before the superclass setup runs, so that setup already sees the reading mode.
        isDroidForBookRead = true;
        super.preInit(savedInstanceState);
        filePath = getIntent().getStringExtra("bookpath");
        // Viewer page used by the WebView path, stored in the book util folder.
        htmlPath = FileUtils.getInstance().getBookUtilFolder() + File.separator + "pdfviewer" + File.separator + "index.html";
        readRecords = new ArrayList<>();
    }

    @Override
    protected View initContentView(Bundle savedInstanceState) {
        super.initContentView(savedInstanceState);
        waitConainter = mainView.findViewById(R.id.activity_wait_indicator_root);
        TextView tv = (TextView)mainView.findViewById(R.id.activity_wait_progress_text);
        tv.setText(getString(R.string.CHESS_MANUAL_BOOK_LOAD_PDF_LOADING));
        // The wait indicator stays until the first page or the WebView is shown, or until opening
        // fails.
        waitConainter.setVisibility(View.VISIBLE);

        pdfContainer = (AbsoluteLayout)mainView.findViewById(R.id.pdf_container_id);
        final String destFile = FileUtils.getInstance().getBookUtilFolder() + File.separator + "test.pdf";
        // The copy runs off the UI thread; copyPdfFile hands control back to the UI thread to open
        // the book.
        new Thread(new Runnable(){
            @Override
            public void run() {
                copyPdfFile(filePath,destFile);
            }
        }).start();

        prevBtn = (ImageView) mainView.findViewById(R.id.pdf_page_prev_id);
        nextBtn = (ImageView) mainView.findViewById(R.id.pdf_page_next_id);
        okBtn = (Button)mainView.findViewById(R.id.move_ok_btn_id);
        editBox = (EditText)mainView.findViewById(R.id.move_to_num_edit_id);
        pageLabel = (TextView)mainView.findViewById(R.id.pdf_page_text_id);
        bookReadToolbar = mainView.findViewById(R.id.book_read_toolbar_id);
        prevBtn.setOnClickListener(prevPageListener);
        nextBtn.setOnClickListener(nextPageListener);
        okBtn.setOnClickListener(okButtonListener);

        // The page toolbar stays hidden until a page is shown.
        bookReadToolbar.setVisibility(View.INVISIBLE);
        outMostContainer = mainView.findViewById(R.id.book_read_root_view_id);
        return mainView;
    }

    @Override
    protected void postInit(Bundle savedInstanceState) {
        super.postInit(savedInstanceState);

        // Button that opens the board view, centered at the top of the header bar.
        showBoardImageBtn = new ImageView(this);
        showBoardImageBtn.setBackground(getResources().getDrawable(R.drawable.ipad_show_board_btn_image));
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // RelativeLayout.TRUE turns the rule on.
        params.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        params.addRule(RelativeLayout.ALIGN_TOP, RelativeLayout.TRUE);
        RelativeLayout tempLayout = (RelativeLayout)headBar;
        tempLayout.addView(showBoardImageBtn, params);
        showBoardImageBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showBookReadBoard();
            }
        });
        // Hides the game screen's own views so the book fills the screen; the board stays
        // invisible until showBookReadBoard.
        headBar.setVisibility(View.VISIBLE);
        topToolbarView.setVisibility(View.GONE);
        headerImageView.setVisibility(View.GONE);
        textViewScroll.setVisibility(View.GONE);
        moveStepTextView.setVisibility(View.GONE);
        mainView.setBackgroundColor(Color.TRANSPARENT);
        bookReadRootView.setVisibility(View.VISIBLE);
        bottomToolbarView.setVisibility(View.INVISIBLE);
        cb.setVisibility(View.INVISIBLE);
        showRightButton(true);

        setRightBtnListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                headerRightButtonMenu(v);
            }
        });

        String name = FileUtils.getInstance().extractFileNameFromPath(filePath);
        name = FileUtils.getInstance().getFileNameNoEx(name);

        setHeaderFont(Typeface.defaultFromStyle(Typeface.NORMAL));
        // Header text is 20 on pads and 12 on other screens.
        if (Global.getgInstance().screenType == Global.DeviceScreenType.EDevicePad) {
            setHeaderTextSize(20);
        } else {
            setHeaderTextSize(12);
        }
        setHeaderTitle(name);
        setLeftBtnListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!Global.needReturn(v)) {
                    goback();
                }
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        // History is written on every pause, so the current page is kept if the activity is later
        // killed.
        saveReadRecord();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The page, the renderer and the book file are closed here, unless a page is still
        // rendering on its thread.
        if (!isShowing) {
            try {
                if (mCurrentPage != null) {
                    mCurrentPage.close();
                }
                if (mPdfRenderer != null) {
                    mPdfRenderer.close();
                }
                if (mFileDescriptor != null) {
                    mFileDescriptor.close();
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Runs on the worker thread from initContentView: it replaces destFile with a fresh copy of
     * orgFile, then starts the viewer on the UI thread. The copy's result is not checked, and the
     * viewer starts once copyFile returns.
     */
    void copyPdfFile(String orgFile,String destFile) {
        FileUtils.getInstance().deleteFile(destFile);
        FileUtils.getInstance().copyFile(orgFile,destFile);

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                startShowPDFView();
            }
        });
    }

    void startShowPDFView() {
        // History must be loaded first, because both viewer setups call checkNewRead, which
        // searches readRecords for the start page.
        loadReadRecord();
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP) {
            showPdfWith_API21();
        } else {
            // The returned file URL is loaded only when it is non-empty.
            String url = initJsShowWebView();
            if(url!=null && url.length()>0) {
                mWebView.loadUrl(url);
            }
        }
    }

    /**
     * Sets up the WebView path and returns the viewer's file URL. The WebView is added to the
     * container only three seconds after its page finishes loading.
     */
    private String initJsShowWebView() {
        String name = FileUtils.getInstance().extractFileNameFromPath(filePath);
        checkNewRead(name);
        RelativeLayout.LayoutParams webViewConainerParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT);
        webViewContainer = new RelativeLayout(this);
        webViewContainer.setLayoutParams(webViewConainerParams);
        pdfContainer.addView(webViewContainer);

        mWebView = new WebView(this);
        mWebView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);

        WebSettings settings = mWebView.getSettings();
        settings.setJavaScriptEnabled(true);
        // Exposes this activity to page script under the name control, so the viewer can call
        // returnPageCount.
        mWebView.addJavascriptInterface(this,"control");

        // Lets the viewer page, which is loaded from a file URL, read other files through file
        // URLs.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            settings.setAllowUniversalAccessFromFileURLs(true);
        }
        mWebView.getSettings().setJavaScriptEnabled(true);
        // Replaces the LOAD_CACHE_ELSE_NETWORK mode set above.
        mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setBuiltInZoomControls(true);
        mWebView.setWebChromeClient(new WebChromeClient());
        mWebView.getSettings().setSupportZoom(true);
        mWebView.getSettings().setUseWideViewPort(true);
        mWebView.setBackgroundColor(Color.rgb(255, 255, 255));

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            mWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        }
        else {
            mWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // Both tasks wait 3000 ms. The first asks the viewer for its page count. The
                // second hides the wait indicator, shows the WebView and moves to curIndex, which
                // may come from history.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mWebView.loadUrl("javascript:getPageNum()");
                    }
                }, 3000);
                Handler handler1 = new Handler();
                handler1.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        waitConainter.setVisibility(View.GONE);
                        webViewContainer.removeAllViews();
                        bookReadToolbar.setVisibility(View.VISIBLE);
                        webViewContainer.addView(mWebView);
                        mWebView.loadUrl("javascript:gotoPage('" + curIndex + "')");
                        updatePageNum();
                    }
                }, 3000);
            }
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // On a load error the container is emptied and the wait indicator stays visible.
                webViewContainer.removeAllViews();
            }
        });
        return "file://"+htmlPath;
    }

    /**
     * Called from page script on a thread other than the UI thread, so the label update is posted
     * to the UI thread.
     */
    @JavascriptInterface
    public void returnPageCount(int count) {
        pageCount = count;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
              updatePageNum();
            }
        });
    }

    /**
     * The label reads current/total, for example 12/240. The same page number is stored as text in
     * the open book's record, which saveReadRecord later writes.
     */
    private void updatePageNum() {
        String str = String.format("%d/%d",curIndex,pageCount);
        if (currentReadRecord != null) {
            currentReadRecord.indexstr = String.format("%d",curIndex);
        }

        if(pageLabel!=null) {
            pageLabel.setText(str);
        }
    }

    /**
     * On Lollipop, the flag drops taps until showPage clears it; on older systems, taps closer
     * together than intervaltime are dropped. Both paths keep curIndex at 1 or more.
     */
    View.OnClickListener prevPageListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP) {
                if (!is21PrevOrNexting) {
                    is21PrevOrNexting = true;
                    curIndex--;
                    if (curIndex<=0) {
                        curIndex = 1;
                    }
                    showPage(true);
                }
            } else {
                long current = System.currentTimeMillis();
                long offset = current - prevOrNextingTime;
                if (offset>=intervaltime) {
                    prevOrNextingTime = current;
                    curIndex--;
                    if (curIndex <= 0) {
                        curIndex = 1;
                    }
                    // The WebView exists only after initJsShowWebView, so taps that come earlier
                    // change curIndex but turn no page.
                    if (mWebView != null) {
                        mWebView.loadUrl("javascript:gotoPage('" + curIndex + "')");
                        updatePageNum();
                    }
                }
            }
        }
    };

    /**
     * Mirrors prevPageListener but clamps at pageCount. While pageCount is still 0 that clamp
     * gives 0, and showPage raises it to 1 before rendering.
     */
    View.OnClickListener nextPageListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP) {
                if (!is21PrevOrNexting) {
                    is21PrevOrNexting = true;
                    curIndex++;
                    if (curIndex>pageCount) {
                        curIndex = pageCount;
                    }
                    showPage(true);
                }
            } else {
                long  current = System.currentTimeMillis();
                long  offset = current - prevOrNextingTime;
                if (offset>=intervaltime) {
                    prevOrNextingTime = current;
                    curIndex++;
                    if (curIndex>pageCount) {
                        curIndex = pageCount;
                    }
                    if (mWebView!=null) {
                        mWebView.loadUrl("javascript:gotoPage('"+curIndex+"')");
                        updatePageNum();
                    }
                }
            }
        }
    };

    /**
     * Text that is not a number parses as 0 and, like 0 or a negative number, becomes page 1. A
     * number above pageCount becomes pageCount, so 500 in a 240-page book opens page 240. Empty
     * input only shows a hint.
     */
    View.OnClickListener okButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP) {
                if (editBox!=null) {
                    String text = editBox.getText().toString();
                    if (text != null && text.length()>0) {
                        int index = 0;
                        try {
                            index = Integer.parseInt(text);
                        }catch (Exception ex){
                            index = 0;
                        }
                        if (index<=0) {
                            index = 1;
                        }
                        if(index>pageCount) {
                            index = pageCount;
                        }
                        curIndex = index;
                        // This path does not set is21PrevOrNexting; showPage drops the request if
                        // a render is already running.
                        showPage(true);

                    } else {
                        ChessToast.getInstance().show((RelativeLayout) mainView,getResources().getString(R.string.CHESS_MANUAL_BOOK_MAIN_MENU_GOTO_PAGE_DLG_INFOR));
                    }
                }
            } else {
                if (editBox!=null) {
                    String text = editBox.getText().toString();
                    if (text != null && text.length()>0) {
                        int index = 0;
                        try {
                            index = Integer.parseInt(text);
                        }catch (Exception ex){
                            index = 0;
                        }
                        if (index<=0) {
                            index = 1;
                        }
                        if(index>pageCount) {
                            index = pageCount;
                        }
                        curIndex = index;
                        mWebView.loadUrl("javascript:gotoPage('"+index+"')");
                        updatePageNum();
                    } else {
                        ChessToast.getInstance().show((RelativeLayout) mainView,getResources().getString(R.string.CHESS_MANUAL_BOOK_MAIN_MENU_GOTO_PAGE_DLG_INFOR));
                    }
                }
            }
        }
    };

    /**
     * Picks the start page. A name that matches a slot resumes at that slot's stored page;
     * otherwise the book takes a new slot at the end and starts at page 1. Empty slots hold a
     * single space, so a name equal to a space is excluded and can never match them.
     */
    private void checkNewRead(String name) {
        if (name.length()>0 && name.compareTo(" ")!=0) {
            int index = -1;
            // Searches from the newest end; a found record keeps its place in the list.
            for(int i=readRecords.size()-1;i>=0;i--) {
                ReadHisoryItem item = readRecords.get(i);
                if (item.fileName.compareTo(name)==0) {
                    index = i;
                    break;
                }
            }
            if (index>=0) {
                currentReadRecord = readRecords.get(index);
                curIndex = Integer.parseInt(currentReadRecord.indexstr);
            } else {
                ReadHisoryItem item = new ReadHisoryItem();
                item.fileName = name;
                // A stored page 0 is replaced by updatePageNum once a page is shown, and showPage
                // raises 0 to 1.
                item.indexstr = "0";
                readRecords.add(item);
                currentReadRecord = item;
                curIndex = 1;
            }
        } else {
            curIndex = 1;
        }

        // Drops the oldest records to get back to KPdfRecordNumber. After loadReadRecord's 20
        // slots, a new book makes 21 and slot 0 is removed.
        if(readRecords.size()>KPdfRecordNumber) {
            int offset = readRecords.size() - KPdfRecordNumber;
            for(int i=0;i<offset;i++) {
                readRecords.remove(0);
            }
        }
    }

    /**
     * Rebuilds exactly KPdfRecordNumber items, one per key in order. A missing key, a single
     * space, or a value that does not split into exactly two parts gives an empty slot.
     */
    private void loadReadRecord() {
        SharedPreferences sharedPref = getPreferences(Context.MODE_PRIVATE);

        readRecords.clear();
        for(int i=0;i<KPdfRecordNumber;i++) {
            String key = KPdfRecordBaseKey + String.format("%d",i);

            String value = sharedPref.getString(key," ");

            ReadHisoryItem item = new ReadHisoryItem();

            boolean suc = false;

            if (value.compareTo(" ")==0) {
                readRecords.add(item);
            } else {
                // A value of name, separator and page splits into the two fields; a name that
                // itself contains the separator gives three parts and an empty slot.
                String[] array = value.split(separator);
                if (array!=null && array.length==2) {
                    item.fileName = array[0];
                    item.indexstr = array[1];
                    readRecords.add(item);
                    suc = true;
                }
                if (!suc) {
                    readRecords.add(item);
                }
            }
        }
    }

    /**
     * Writes only when the list holds exactly KPdfRecordNumber items, which is true once
     * loadReadRecord and checkNewRead have run. A pause before the book copy ends finds an empty
     * list and writes nothing.
     */
    private void saveReadRecord() {
        if (readRecords.size() == KPdfRecordNumber) {
            SharedPreferences sharedPref = this.getPreferences(Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPref.edit();

            for (int i = 0; i < KPdfRecordNumber; i++) {
                String key = KPdfRecordBaseKey + String.format("%d", i);
                ReadHisoryItem item = readRecords.get(i);
                String value = item.fileName + separator + item.indexstr;
                editor.putString(key, value);
            }
            // commit writes synchronously, so the values are stored before onPause returns.
            editor.commit();
        }
    }

    /**
     * One history slot; a single space in both fields marks an unused slot.
     */
    class ReadHisoryItem {
        public String fileName = " ";
        public String indexstr = " ";
    }

    ////////////////////////////////////////////////////////////////////////////////
    /////// 直接阅读
    ///////////////////////////////////////////////////////////////////////////////
    private void showPdfWith_API21 () {
        // Resolves the start page, adds the page container and returns filePath.
        String urlStr = initNativeShowWebView();
        if(urlStr!=null && urlStr.length()>0) {
            try {
                // The renderer reads the book at filePath directly, not the copy. Any failure to
                // open it returns before a page is shown, with a message in place of the wait
                // indicator.
                mFileDescriptor = ParcelFileDescriptor.open(new File(urlStr), ParcelFileDescriptor.MODE_READ_ONLY);
                mPdfRenderer = new PdfRenderer(mFileDescriptor);
                // The page count comes from the renderer here, so the arrows and the go-to box can
                // clamp against it.
                pageCount = mPdfRenderer.getPageCount();
            }
            catch(Exception ex) {
                waitConainter.setVisibility(View.GONE);
                ChessToast.getInstance().show((RelativeLayout) mainView, getString(R.string.COMMON_LOAD_FAILURE));
                return;
            }
            outMostContainer.setBackgroundColor(getResources().getColor(R.color.white_color));
            showPage(true);
        }
    }

    /**
     * Resolves the start page through checkNewRead, adds an empty container for page images and
     * returns the book path. No WebView is created on this path.
     */
    private String initNativeShowWebView() {
        String name = FileUtils.getInstance().extractFileNameFromPath(filePath);
        checkNewRead(name);
        RelativeLayout.LayoutParams webViewConainerParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT);
        webViewContainer = new RelativeLayout(this);
        webViewContainer.setLayoutParams(webViewConainerParams);
        pdfContainer.addView(webViewContainer);

        return filePath;
    }

    /**
     * Renders curIndex off the UI thread. Only one render runs at a time: a call made during a
     * render, or while no renderer is open (WebView path, or a book that failed to open), is
     * dropped and only clears the page-turn flag. showToolbar chooses whether the page toolbar is
     * shown afterwards.
     */
    private void showPage(final boolean showToolbar) {
        if (isShowing || mPdfRenderer == null) {
            is21PrevOrNexting = false;
            return;
        }
        isShowing = true;

        Thread thread = new Thread(){
            @Override
            public void run() {
                // PdfRenderer allows only one open page at a time, so the previous page is closed
                // before openPage.
                if (null != mCurrentPage) {
                    mCurrentPage.close();
                }
                // Guards against curIndex 0, which a zero pageCount or a stored page 0 can
                // produce.
                if (curIndex<=0) {
                    curIndex = 1;
                }
                // Renderer pages are zero-based, so curIndex 5 opens index 4.
                mCurrentPage = mPdfRenderer.openPage(curIndex-1);
                // The bitmap takes the page's own width and height, with no scaling.
                pdfBitmap = Bitmap.createBitmap(mCurrentPage.getWidth(), mCurrentPage.getHeight(), Bitmap.Config.ARGB_8888);
                mCurrentPage.render(pdfBitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Each render replaces the image view with a new one that fills the
                        // container.
                        if (pdfImageView != null) {
                            webViewContainer.removeAllViews();
                        }
                        pdfImageView = new GestureImageView(BookReadActivity.this);
                        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                        webViewContainer.addView(pdfImageView, params);
                        if (showToolbar) {
                            bookReadToolbar.setVisibility(View.VISIBLE);
                        } else {
                            bookReadToolbar.setVisibility(View.GONE);
                        }
                        pdfImageView.setImageBitmap(pdfBitmap);
                        updatePageNum();
                        BookReadActivity.this.mainView.setBackgroundColor(getResources().getColor(R.color.white_color));
                        waitConainter.setVisibility(View.GONE);
                        // Clearing both flags here lets the next page turn or render start.
                        isShowing = false;
                        is21PrevOrNexting = false;
                    }
                });
            }
        };
        thread.start();
    }

    /**
     * Moves the reading area below the board and re-renders the current page without the page
     * toolbar.
     */
    private void showBookReadBoard() {
        // The reading area exists only once the book copy has ended.
        if (webViewContainer == null) {
            return;
        }
        Display display = getWindowManager().getDefaultDisplay();
        // For a 1920-pixel window with a 1080-pixel board and a 120-pixel bottom toolbar, the
        // reading area starts at y 1200 and is 720 pixels tall.
        int windowHeight = display.getHeight();
        int width = webViewContainer.getWidth();
        int height = cb.getHeight()+bottomToolbarView.getHeight();
        webViewContainer.setLayoutParams(new AbsoluteLayout.LayoutParams(width,windowHeight-height,0,height));
        headBar.setVisibility(View.GONE);
        bookReadToolbar.setVisibility(View.GONE);
        bottomToolbarView.setVisibility(View.VISIBLE);
        cb.setVisibility(View.VISIBLE);
        showBoardImageBtn.setVisibility(View.GONE);
        showPage(false);
        showHelpMask();
    }

    /**
     * Restores the reading-only layout that showBookReadBoard replaced.
     */
    @Override
    protected void hideBookReadBoard() {
        headBar.setVisibility(View.VISIBLE);
        bookReadToolbar.setVisibility(View.VISIBLE);
        bottomToolbarView.setVisibility(View.GONE);
        cb.setVisibility(View.GONE);

        Display display = getWindowManager().getDefaultDisplay();
        int windowHeight = display.getHeight();
        int width = webViewContainer.getWidth();
        // The reading area fills the window below the header, less the page toolbar: 1920 minus
        // 150 minus 100 gives 1670.
        int height = windowHeight - headBar.getHeight() - bookReadToolbar.getHeight();
        webViewContainer.setLayoutParams(new AbsoluteLayout.LayoutParams(width,height,0,0));
        showBoardImageBtn.setVisibility(View.VISIBLE);
    }

    /**
     * Opens a one-item menu below the header button whose item shows the board.
     */
    public void headerRightButtonMenu(View view) {
        if (Global.needReturn(view))
            return;
        ArrayList<PopupMenuUtil.MenuItem> items = new ArrayList<PopupMenuUtil.MenuItem>();
        PopupMenuUtil.MenuItem item = PopupMenuUtil.getInstance().new MenuItem();
        item.title = getResources().getString(R.string.CHESS_MANUAL_BOOK_MAIN_MENU_SHOW_BOARD);
        item.listener = menu_show_board_listener;
        items.add(item);
        PopupMenuUtil.getInstance().showMenu(view, PopupMenuUtil.MenuOrientation.EMenuShowBottom, items);
    }

    /**
     * Menu action that leads to the same board view as the header image button.
     */
    View.OnClickListener menu_show_board_listener = new View.OnClickListener() {
        public void onClick(View v) {
            showBookReadBoard();
        }
    };
}
