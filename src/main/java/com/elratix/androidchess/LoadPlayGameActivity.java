/*
 * Lists saved games of one kind from a save folder and hands the chosen game back to the calling
 * activity as a result. postInit uses the "gametype" extra to pick the file extension and folder.
 * It then scans the folder on a background thread into the shared data list, sorts it newest first
 * and binds the adapter on the UI thread. Tapping a row either toggles its selection flag in
 * delete mode, or reads the file as a serialized map and returns its "gamedata" and "timelimit"
 * arrays through goBack. Both delete paths remove rows from data and refresh the controls before
 * deleting the files.
 */
package com.elratix.androidchess;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elratix.androidchess.utils.ChessToast;
import com.elratix.androidchess.utils.ChessUtils;
import com.elratix.androidchess.utils.CommonDlg;
import com.elratix.androidchess.utils.ConfirmDlgDelegate;
import com.elratix.androidchess.utils.FileUtils;
import com.elratix.androidchess.utils.Global;
import com.elratix.androidchess.utils.PopupMenuUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;

public class LoadPlayGameActivity extends BaseActivity {

    /**
     * Order matters: postInit maps the "gametype" extra to a value by index, so 0 selects
     * ELoadPlayGame and 1 selects ELoadDeduceGame.
     */
    public enum LoadGameType {
        ELoadPlayGame,
        ELoadDeduceGame
    }

    View contentView;
    ListView playFileList;
    View emptyViewRoot;
    TextView emptyViewText;
    ListAdapter playAdapter;
    /**
     * Each row map holds KMainTitleKey (file name without extension), KSubTitleKey (formatted
     * modification time), KCheckBoxKey (0 or 1 selection flag) and KTime (modification time in
     * milliseconds, used for sorting); file paths are rebuilt from the title, rootPath and
     * fileSuffix.
     */
    ArrayList<HashMap<String, Object>> data;

    LoadGameType gameType;
    /**
     * Extension without its dot: "pg" for play saves, "tp" for deduce saves, empty for any other
     * type.
     */
    String fileSuffix;
    String rootPath;
    CommonDlg comDlg;

    Button deleteButton;
    TextView itemCountTextView;

    @Override
    public boolean checkNeedRestart() {
        // When the global instance is null, starts the startup activity in a new, cleared task and
        // reports that a restart is needed.
        if(Global.getgInstance() == null) {

            Intent myintent = new Intent(this, ChessStartupActivity.class);
            myintent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(myintent);

            return true;
        }

        return false;
    }
    @Override
    protected View initContentView(Bundle savedInstanceState) {
        // Pads use their own layout, and both layouts must supply the view IDs that postInit looks
        // up.
        if(Global.getgInstance().screenType == Global.DeviceScreenType.EDevicePad) {
            contentView = View.inflate(this, R.layout.pad_activity_load_play, null);
        }
        else {
            contentView = View.inflate(this, R.layout.activity_load_play, null);
        }
        return contentView;
    }
    @Override
    protected void postInit(Bundle savedInstanceState) {
        super.postInit(savedInstanceState);

        int type = this.getIntent().getIntExtra("gametype", 0);
        // The extra defaults to 0, so an intent without it opens play saves.
        gameType = LoadGameType.values()[type];

        if(gameType == LoadGameType.ELoadPlayGame) {
            this.fileSuffix = "pg";
            this.rootPath = FileUtils.getInstance().getPlaySavedGameFolder();
        }
        else if(gameType == LoadGameType.ELoadDeduceGame) {
            this.fileSuffix = "tp";
            this.rootPath = FileUtils.getInstance().getDeduceSavedGameFolder();
        }
        else {
            this.fileSuffix = "";
            this.rootPath = "";
        }

        emptyViewRoot = contentView.findViewById(R.id.activity_empty_root);
        emptyViewText = (TextView)contentView.findViewById(R.id.activity_empty_text);

        // Hidden until the scan finishes; updateAllControl shows it only when no file matched.
        emptyViewRoot.setVisibility(View.INVISIBLE);

        deleteButton = (Button)findViewById(R.id.sub_header_delete_btn);

        deleteButton.setOnClickListener(deleteListener);

        playFileList = (ListView)contentView.findViewById(R.id.play_file_list_view);
        data = new ArrayList<HashMap<String,Object>>();

        playFileList.setOnItemClickListener(itemClickListener);

        View pageContainer = contentView.findViewById(R.id.page_btn_container);
        // One of the layouts may lack the page button container, hence the null check.
        if(pageContainer != null) {
            pageContainer.setVisibility(View.INVISIBLE);
        }

        // Scan the save folder in the background, then show the list on the UI thread
        new Thread(new Runnable(){
            public void run() {

                String path = rootPath;

                File file = new File(path);

                String[] files = file.list ();

                String fileExtension = "." + fileSuffix;

                // File.list() returns null when the path is not a readable directory, for example
                // the empty rootPath of an unknown type, and then the list stays empty.
                if(files != null && files.length > 0) {

                    for (int i = files.length - 1; i >= 0; i--) {
                        String filename = files[i];

                        // With fileSuffix "pg", "game1.pg" is listed and "game1.tp" is skipped.
                        if (filename.endsWith(fileExtension)) {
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

                            data.add(item);
                        }
                    }


                    // Sorting replaces the reverse scan order with modification-time order.
                    if (data.size() > 0) {
                        {
                            Comparator comp = new SortComparator();
                            Collections.sort(data, comp);
                        }
                    }
                }

                // playAdapter is created only once this runs, and the delete button and row
                // handlers use it.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setAdapter();
                    }
                });
            }
        }).start();

        this.setHeaderTitle(getResources().getString(R.string.PLAY_BOARD_MENU_LOAD_GAME));
        this.setLeftBtnListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Global.needReturn(v))
                    return;
                goBack(null);
            }
        });
        this.setRightBtnListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Global.needReturn(v))
                    return;
                menuBtnClick(v);
            }
        });

        this.itemCountTextView = (TextView)contentView.findViewById(R.id.sub_header_item_count_tv);
        // Shows 0 until setAdapter recounts after the scan.
        setCountTitle(0);
    }
    private void setCountTitle(int count) {
        String countTitle = getResources().getString(R.string.IMPORT_MANUAL_FILE_NUMBER_LABEL) + " " + count;
        itemCountTextView.setText(countTitle);
    }
    // Sorts items newest first by modification time
    public class SortComparator implements Comparator {

        /**
         * Compares l2 to l1 so the larger time comes first: for times 1000 and 2000, compare(1000,
         * 2000) is positive and 2000 sorts ahead.
         */
        @Override
        public int compare(Object lhs, Object rhs) {

            HashMap<String, Object> a = (HashMap<String, Object>) lhs;
            HashMap<String, Object> b = (HashMap<String, Object>) rhs;

            Long l1 = (Long) a.get("KTime");
            Long l2 = (Long) b.get("KTime");

            return  l2.compareTo(l1);
        }
    }
    /**
     * The adapter wraps data itself, so later removals or flag changes show after
     * notifyDataSetChanged.
     */
    private void setAdapter() {
        playAdapter = new ListAdapter(ListAdapter.ListAdapterType.EAdaterFileList, data);

        playFileList.setAdapter(playAdapter);
        updateAllControl();
    }

    void updateAllControl() {

        playAdapter.notifyDataSetChanged();
        setCountTitle(data.size());

        // With no rows, hides the list, the delete button and the header menu button and shows the
        // no-saved-game text; with rows, only the empty view and delete button are toggled.
        if (data.size() <= 0) {
            playFileList.setVisibility(View.INVISIBLE);
            emptyViewText.setText(getResources().getString(R.string.COMMON_NO_SAVED_GAME_TEXT));
            emptyViewRoot.setVisibility(View.VISIBLE);
            deleteButton.setVisibility(View.INVISIBLE);
            this.hideRightBtn();
        }
        else {
            emptyViewRoot.setVisibility(View.INVISIBLE);
            deleteButton.setVisibility(View.VISIBLE);
        }
    }

    AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            itemClickedAtPosition(position);
        }
    };

    @Override
    protected void goback() {
        this.goBack(null);
    }

    /**
     * A null or empty map yields an Intent with no extras, and the result code tells the caller
     * which kind of game was loaded.
     */
    void goBack(HashMap<String, byte[]> data) {

        Intent myIntent = new Intent();

        if(data != null && data.size() > 0) {
            byte[] gamedata = data.get("gamedata");
            byte[] timelimit = data.get("timelimit");

            myIntent.putExtra("GameData", gamedata);
            myIntent.putExtra("GameTime", timelimit);
        }
        if(gameType == LoadGameType.ELoadPlayGame)
            this.setResult(DroidFish.KRequestLoadPlay, myIntent);
        else if(gameType == LoadGameType.ELoadDeduceGame)
            this.setResult(DroidFish.KRequestLoadDeduce, myIntent);
        this.finish();
    }

    /**
     * Builds a popup menu with a single "delete all" entry and shows it below the tapped button.
     */
    void menuBtnClick(View v) {

        ArrayList<PopupMenuUtil.MenuItem> items = new ArrayList<PopupMenuUtil.MenuItem>();

        PopupMenuUtil.MenuItem item = PopupMenuUtil.getInstance().new MenuItem();
        item.title = getResources().getString(R.string.GAME_HISTORY_SAVE_LIST_MENU_DELETE_ALL);
        item.listener = deleteAllListener;
        items.add(item);

        PopupMenuUtil.getInstance().showMenu(v, PopupMenuUtil.MenuOrientation.EMenuShowBottom, items);

    }

    View.OnClickListener deleteAllListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // Nothing is deleted until the dialog's delegate calls didFinishConfirm.
            comDlg = new CommonDlg(new ConfirmDlgDelegate() {

                @Override
                public void didFinishConfirm() {

                    ArrayList<String> fileList = new ArrayList<String>();

                    // Collects every path while emptying data from the end, refreshes the
                    // controls, and only then deletes the files.
                    for(int i = data.size() - 1; i >= 0; i--) {

                        HashMap<String, Object> item = data.get(i);

                        String filePath = rootPath + File.separator + item.get("KMainTitleKey").toString() + "." + fileSuffix;

                        fileList.add(filePath);
                        data.remove(i);
                    }

                    updateAllControl();

                    for(int i = 0; i < fileList.size(); i++) {
                        FileUtils.getInstance().deleteFile(fileList.get(i));
                    }
                }
            });

            comDlg.setContent(getResources().getString(R.string.DEDUCE_NEW_GAME_LOAD_DLG_DELETE_ALL_TEXT));

            comDlg.setBtn1Title(LoadPlayGameActivity.this.getString(R.string.OK));

            comDlg.show((RelativeLayout)contentView);
        }
    };

    View.OnClickListener deleteListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The button label doubles as the mode flag: the "delete" label enters delete mode and
            // is relabelled "done"; any other label leaves delete mode and removes every checked
            // row.
            if(Global.needReturn(v))
                return;

            Button btn = (Button)v;
            String text = btn.getText().toString();
            if(text.compareTo(getResources().getString(R.string.common_delete)) == 0)
            {
                playAdapter.isDeleteMode = true;
                playAdapter.notifyDataSetChanged();
                btn.setText(getResources().getString(R.string.DONE));
            }
            else
            {
                playAdapter.isDeleteMode = false;
                playAdapter.notifyDataSetChanged();
                btn.setText(getResources().getString(R.string.common_delete));
                deleteSelectItem();
            }
        }
    };

    /**
     * Walks backward so that data.remove(i) never shifts an index still to be visited. With rows 0
     * to 2 and only row 1 checked, row 2 is kept, row 1 is removed, then row 0 is kept.
     */
    void deleteSelectItem(){

        ArrayList<String> fileList = new ArrayList<String>();

        for(int i = data.size() - 1; i >= 0; i--) {

            HashMap<String, Object> item = data.get(i);

            Integer check = (Integer) item.get("KCheckBoxKey");
            if(check.intValue() != 0) {
                String filePath = rootPath + File.separator + item.get("KMainTitleKey").toString() + "." + fileSuffix;

                fileList.add(filePath);
                data.remove(i);
            }
        }

        updateAllControl();

        for(int i = 0; i < fileList.size(); i++) {
            FileUtils.getInstance().deleteFile(fileList.get(i));
        }
    }

    /**
     * In delete mode a tap only flips the row's KCheckBoxKey between 0 and 1; outside it, the
     * row's file is read and returned.
     */
    void itemClickedAtPosition(int p) {
        if (playAdapter.isDeleteMode) {

            HashMap<String, Object> d = data.get(p);

            Integer v = (Integer) d.get("KCheckBoxKey");
            Integer newV = new Integer(0);
            if (v.intValue() == 0)
                newV = new Integer(1);
            else
                newV = new Integer(0);

            d.remove("KCheckBoxKey");
            d.put("KCheckBoxKey", newV);

            playAdapter.notifyDataSetChanged();
        }

        if ( !playAdapter.isDeleteMode) {

            HashMap<String, Object> item = data.get(p);
            String filePath = rootPath + File.separator + item.get("KMainTitleKey").toString() + "." + fileSuffix;


            if(FileUtils.getInstance().fileExist(filePath)) {

                // This local map shadows the data field holding the rows.
                HashMap<String, byte[]> data = null;
                FileInputStream fstream = null;

                try {

                    fstream = new FileInputStream(filePath);
                    // Only HashMap, String and byte[] may be resolved, so any other class in the
                    // stream throws InvalidClassException. The empty catch below turns that, or
                    // any other read error, into a null map.
                    ObjectInputStream ostream = new ObjectInputStream(fstream) {
                        @Override
                        protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                            String name = desc.getName();
                            if (!name.equals(HashMap.class.getName())
                                    && !name.equals(String.class.getName())
                                    && !name.equals(byte[].class.getName())) {
                                throw new InvalidClassException(name, "Unexpected class in saved game");
                            }
                            return super.resolveClass(desc);
                        }
                    };

                    // The file must hold a map keyed by "gamedata" and "timelimit", the two
                    // entries goBack forwards.
                    data = (HashMap<String, byte[]>) ostream.readObject();

                    ostream.close();

                }
                catch (Exception e) {
                }
                finally {
                    // Closes the file stream in every case, since an exception skips
                    // ostream.close().
                    try {
                        if (fstream != null)
                            fstream.close();
                    } catch (IOException ignored) {
                    }
                }

                // An empty map is treated the same as a failed read, and both say so.
                if(data != null && data.size() > 0) {

                    goBack(data);
                }
                else {
                    ChessToast.getInstance().show((RelativeLayout)contentView, getString(R.string.COMMON_LOAD_FAILURE));
                }
            }
        }
    }
}
