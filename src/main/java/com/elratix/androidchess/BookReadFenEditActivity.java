/*
 * Lets the user edit the board position of a book-reading screen and then start a new game from
 * it. modifyBoardForBookRead hides the book-reading views and shows an editor overlay, which
 * prepareModifyView and initUI inflate on first use, seeded from the controller's FEN. Taps on the
 * editor board go through a GestureDetector to mousePressed and doMove, which change a copy of the
 * position; checkValid round-trips it through FEN and shows any parse error. The next step
 * registers a one-shot broadcast receiver and launches EditBoard1 with the FEN. When a non-empty
 * result comes back, the receiver restores the normal views, starts a game from a PGN built from
 * it and unregisters itself.
 */
package com.elratix.androidchess;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.GestureDetector;
import android.view.GestureDetector.SimpleOnGestureListener;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.widget.Button;
import android.widget.TextView;

import com.elratix.androidchess.activities.ChessBoardEdit;
import com.elratix.androidchess.activities.EditBoard1;
import com.elratix.androidchess.gamelogic.ChessParseError;
import com.elratix.androidchess.gamelogic.Move;
import com.elratix.androidchess.gamelogic.Piece;
import com.elratix.androidchess.gamelogic.Position;
import com.elratix.androidchess.gamelogic.TextIO;
import com.elratix.androidchess.utils.AdvUtil;
import com.elratix.androidchess.utils.ChessToast;
import com.elratix.androidchess.utils.ChessUtils;
import com.elratix.androidchess.utils.CommonDlg;
import com.elratix.androidchess.utils.ConfirmDlgDelegate;
import com.elratix.androidchess.utils.Global;
import com.elratix.androidchess.utils.Global.DeviceScreenType;
import com.elratix.androidchess.utils.PopupMenuUtil;
import com.elratix.androidchess.utils.PreferenceUtil;
import com.elratix.androidchess.utils.SoundUtil;

import java.util.ArrayList;

public class BookReadFenEditActivity extends BookReadActivity {
    /**
     * Set in postInit and cleared by clearInstance, so getInstance returns null before the
     * activity is set up and after clearing.
     */
    static BookReadFenEditActivity gInstance = null;
    public static BookReadFenEditActivity getInstance() {
        return gInstance;
    }
    
    public static void clearInstance() {
        gInstance = null;
    }
    
    /**
     * Stays null until the first modifyBoardForBookRead call; that null check is what decides
     * between inflating the editor and reusing it.
     */
    View modifyView = null;
    View bottomAndBoardView = null;
    
    private ChessBoardEdit subChessBoard;
    private TextView status;
    View helpBackBtn;
    /**
     * Starts as the standard start position and is replaced by the controller's FEN when that is
     * non-empty; it seeds the editor and is the target of the back-to-initial menu item.
     */
    String receivedFen = Global.startPosFEN;
    /**
     * Stored by setCastlingMask but only applied to the position inside getFinalFen.
     */
    int castlingMask = 0;
    boolean egtbHints;
    CommonDlg confirmDlg;
    ArrayList<PopupMenuUtil.MenuItem> items;
    PopupMenuUtil popupMenu;
    
    BookReadBoardEditReceiver readEditReceiver = null;
    /**
     * Each instance is registered in nextStep and unregisters itself after its first broadcast.
     */
    public class BookReadBoardEditReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            // A missing or empty result only restores the normal views; the current game is left
            // untouched.
            String result = intent.getStringExtra("newgameresult");
            
            headBar.setVisibility(View.GONE);
            bookReadToolbar.setVisibility(View.GONE);
            bottomToolbarView.setVisibility(View.VISIBLE);
            cb.setVisibility(View.VISIBLE);                        
            modifyView.setVisibility(View.GONE);
            
            if (result != null && result.length() > 0) {
                SharedPreferences.Editor editor = settings.edit();
                // The time-control value is reset to 0 and committed before the new game starts.
                editor.putInt("KPrefTimeControlDeduceKey", 0);
                editor.commit();
                
                // The edited FEN is wrapped into a PGN that drives startNewGame and is also kept
                // in deducePgn, the PGN text view and the saved preference.
                String pgn = ChessUtils.getInstance().buildPgnWithFen(result);                
                startNewGame(2, pgn);
                SoundUtil.playSound(SoundUtil.Sound.START);
                updatePieceDirection();
                gameAlreadyOver = false;  
                
                // Both move arrays are emptied and the list is redrawn, so moves from the previous
                // game are not shown against the new position.
                moveStepArray.clear();
                moveTempArray.clear();
                forceUpdateListView();      
                deducePgn = pgn;
                pgnTextView.setText(pgn);
                
                PreferenceUtil.saveString(BookReadFenEditActivity.this, "KFreeDeduceLoadPgnText", pgn);
            }
            
            // The null check keeps a second broadcast from unregistering twice, which Android
            // rejects with an IllegalArgumentException.
            if (readEditReceiver != null) {
                MyApplication.getAppContext().unregisterReceiver(readEditReceiver);
                readEditReceiver = null;
            }            
        }
    }  
    
    OnClickListener menuClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // Shows the entries built at the end of initUI; the menu button only exists once
            // initUI has run, so items is set by then.
            PopupMenuUtil.getInstance().showMenu(v, PopupMenuUtil.MenuOrientation.EMenuShowUp, items);             
        }       
    };    
    OnClickListener menuCancelModify = new OnClickListener() {        
        @Override
        public void onClick(View v) {
            // The views are restored only when the user confirms. The edited board is not saved;
            // the next modifyBoardForBookRead reloads it from receivedFen.
            confirmDlg = new CommonDlg(new ConfirmDlgDelegate() {                
                @Override
                public void didFinishConfirm() {
                    headBar.setVisibility(View.GONE);
                    bookReadToolbar.setVisibility(View.GONE);
                    bottomToolbarView.setVisibility(View.VISIBLE);
                    cb.setVisibility(View.VISIBLE);
                    modifyView.setVisibility(View.GONE);
                }
            });
            
            confirmDlg.setContent(getString(R.string.cancel_setup_board));
            confirmDlg.setBtn1Title(getString(R.string.OK));
            confirmDlg.show(mainView);
        }
    };
    
    OnClickListener modifyNextStep = new OnClickListener() {        
        @Override
        public void onClick(View v) {
            nextStep();
        }
    };
    
    OnClickListener menuBackToRestart = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // Reloads the FEN captured when editing began; a parse error is swallowed and leaves
            // the board as it was.
            if (!Global.needReturn(v)) {
                try {
                    Position pos = TextIO.readFEN(receivedFen);
                    subChessBoard.setPosition(pos);
                    setSelection(-1);
                    checkValid();
                } catch (ChessParseError e) {
                }
            }
        }
    };
    
    OnClickListener menuDefaultBoard = new OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                Position pos = TextIO.readFEN(Global.startPosFEN);
                subChessBoard.setPosition(pos);
                setSelection(-1);
                checkValid();
            } catch (ChessParseError e) {
            }
        }
    };
    
    /**
     * An empty Position is set directly with no FEN parse; checkValid then puts any validity
     * message in the status line.
     */
    OnClickListener menuClearBoard = new OnClickListener() {
        @Override
        public void onClick(View v) {
            Position pos = new Position();
            subChessBoard.setPosition(pos);
            setSelection(-1);
            checkValid();
        }
    };
    
    OnClickListener menuHelp = new OnClickListener() {
        @Override
        public void onClick(View v) {
            helpBackBtn.setVisibility(View.VISIBLE);
        }
    };
    
    public ChessBoardEdit getChessBoard() {
        return this.subChessBoard;
    }
    
    /**
     * Called from outside this class; the value takes effect only when getFinalFen copies it into
     * the position.
     */
    public void setCastlingMask(int msk) {
        castlingMask = msk;
    }
    
    @Override
    protected void onPause() {
        super.onPause();    
    }

    @Override
    protected void onResume() {        
        super.onResume();
    }
    
    @Override
    protected void preInit(Bundle savedInstanceState) {
        super.preInit(savedInstanceState); 
    }
	
    @Override
    protected View initContentView(Bundle savedInstanceState) {
        return super.initContentView(savedInstanceState);
    }
	
    @Override
    protected void postInit(Bundle savedInstanceState) {
        super.postInit(savedInstanceState);
        
        // The instance is published only after the parent's postInit has run.
        gInstance = this;
    }
    
    /**
     * The overlay must be added to mContentView before initUI, because initUI finds the board and
     * status through the activity's findViewById, which only searches attached views.
     */
    void prepareModifyView() {
        if (Global.getgInstance().screenType == DeviceScreenType.EDevicePad) {
            modifyView = View.inflate(this, R.layout.pad_editboard, null);  
        } else {
            modifyView = View.inflate(this, R.layout.editboard, null);
        } 
        mContentView.addView(modifyView);
        initUI();
    }

    @Override
    protected void modifyBoardForBookRead() {
        // The controller's FEN is read again each time editing opens; a null controller or empty
        // FEN keeps the previous receivedFen.
        if (ctrl != null) {
            String fen = ctrl.getFEN();
            if (fen != null && fen.length() > 0) {
                receivedFen = fen;
            }            
        }
        
        headBar.setVisibility(View.GONE);
        bookReadToolbar.setVisibility(View.GONE);
        bottomToolbarView.setVisibility(View.GONE);
        cb.setVisibility(View.GONE);
    
        if(modifyView == null) {
            prepareModifyView();
        } else {
            // On later openings the board is re-seeded; a parse error is ignored and the board
            // keeps its last position.
            try {
                Position pos = TextIO.readFEN(receivedFen);
                subChessBoard.setPosition(pos);
            } catch (ChessParseError e) {
            }
            
            modifyView.setVisibility(View.VISIBLE);
        }
    }
    
    void initUI() {
        //remove white bg
        View root = modifyView.findViewById(R.id.edit_board_root_id);      
        root.setBackgroundColor(Color.TRANSPARENT);
        
        View tipsImage = modifyView.findViewById(R.id.edit_board_tip_image_id);
        tipsImage.setVisibility(View.GONE);
        
        bottomAndBoardView = modifyView.findViewById(R.id.bottom_and_board_view_id);
        // Looked up on the activity rather than on modifyView, which works because
        // prepareModifyView attached the overlay first.
        subChessBoard= (ChessBoardEdit) findViewById(R.id.eb_chessboard);
        status = (TextView)findViewById(R.id.eb_status);
        status.setFocusable(false);        
        subChessBoard.setFocusable(true);
        subChessBoard.requestFocus();
        subChessBoard.setClickable(true);
        // Because onDown returns false, the touch listener declines ACTION_DOWN.
        // setClickable(true) above lets the view consume it itself, so the rest of the gesture,
        // including the up that fires onSingleTapUp, still arrives.
        final GestureDetector gd = new GestureDetector(new SimpleOnGestureListener(){
            public boolean onDown(MotionEvent e) { return false; }                        
            public boolean onSingleTapUp(MotionEvent e) {
                // Cancelling the pending long press keeps a tap from also firing the view's
                // long-click handling.
                subChessBoard.cancelLongPress();
                handleClick(e);
                return true;
            }
            private final void handleClick(MotionEvent e) {
                // mousePressed returns null while a tap only selects something, and a Move once a
                // second tap completes the action; only then does doMove change the position.
                int sq = subChessBoard.eventToSquare(e);
                Move m = subChessBoard.mousePressed(sq);
                if (m != null)
                    doMove(m);
            }
        });
        // A quick second tap (piece, then target) must not be taken for a double tap and lost.
        gd.setOnDoubleTapListener(null);
        
        subChessBoard.setOnTouchListener( new OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                return gd.onTouchEvent(event);
            }
        });
        
        Button menuBtn = (Button)modifyView.findViewById(R.id.menuBtn);
        menuBtn.setText(R.string.TOOLBAR_MENU_TITLE); 
        menuBtn.setTypeface(ChessUtils.getInstance().getChessFont()); 
        menuBtn.setOnClickListener(menuClickListener);
        // Pads get a larger menu glyph, with the size converted from dip to pixels.
        if (Global.getgInstance().screenType == DeviceScreenType.EDevicePad) {
            menuBtn.setTextSize(Global.dip2px(30.0f));
        }
        
        helpBackBtn = modifyView.findViewById(R.id.editboard_back_btn);
        helpBackBtn.setOnClickListener(new OnClickListener(){
            @Override
            public void onClick(View v) {
                if (!Global.needReturn(v)) {
                    helpBackBtn.setVisibility(View.INVISIBLE);
                }
            }
        });
        
        // The help overlay is shown only the first time
        boolean needHelpTip = PreferenceUtil.getBoolean(this, "KEditBoardHelpEnableKey", false);
        // The preference turns true on the first showing, so its false default shows the overlay
        // exactly once per install.
        if (needHelpTip) {
            helpBackBtn.setVisibility(View.INVISIBLE);
        } else {
            helpBackBtn.setVisibility(View.VISIBLE);
            PreferenceUtil.saveBool(this, "KEditBoardHelpEnableKey", true);
        }
        
        // Read from the default shared preferences with false as the default.
        egtbHints = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("tbHintsEdit", false);
        
        try {
            Position pos = TextIO.readFEN(receivedFen);
            subChessBoard.setPosition(pos);
        } catch (ChessParseError e) {
        }
        
        // Entries are added in the order the popup lists them: help, back to initial, reset,
        // clear, cancel, next step.
        items = new ArrayList<PopupMenuUtil.MenuItem>();
        
        PopupMenuUtil.MenuItem item = PopupMenuUtil.getInstance().new MenuItem();
        item.title = getString(R.string.COMMON_HELP);
        item.listener = menuHelp;
        items.add(item);
        
        PopupMenuUtil.MenuItem item1 = PopupMenuUtil.getInstance().new MenuItem();
        item1.title = getString(R.string.SETUP_BOARD_MENU_BACK_TO_INITIAL);
        item1.listener = menuBackToRestart;
        items.add(item1);
        
        PopupMenuUtil.MenuItem item2 = PopupMenuUtil.getInstance().new MenuItem();
        item2.title = getString(R.string.SETUP_BOARD_MENU_RESET_BOARD);
        item2.listener = menuDefaultBoard;
        items.add(item2);
        
        PopupMenuUtil.MenuItem item3 = PopupMenuUtil.getInstance().new MenuItem();
        item3.title = getString(R.string.SETUP_BOARD_MENU_CLEAR_BOARD);
        item3.listener = menuClearBoard;
        items.add(item3);
        
        PopupMenuUtil.MenuItem item4 = PopupMenuUtil.getInstance().new MenuItem();
        item4.title = getString(R.string.CHESS_MANUAL_BOOK_MODIFY_MENU_CANCEL);
        item4.listener = menuCancelModify;
        items.add(item4);
        
        PopupMenuUtil.MenuItem item5 = PopupMenuUtil.getInstance().new MenuItem();
        item5.title = getString(R.string.CHESS_MANUAL_BOOK_MODIFY_MENU_NEXT_STEP);
        item5.listener = modifyNextStep;
        items.add(item5);        
    }
    
    /**
     * Back closes the innermost layer first: the editor through its cancel dialog, then the book
     * board, then the activity itself, unless a large ad view sits in rootLayout. Passing null to
     * onClick works because that listener never reads its view. Returning false hands unhandled
     * keys to the system.
     */
    public boolean onKeyDown(int pKeyCode, KeyEvent pKeyEvent) {
        boolean bRet = true;
        switch (pKeyCode) {
            case KeyEvent.KEYCODE_BACK:               
                if (modifyView != null  && modifyView.getVisibility() == View.VISIBLE) {
                    menuCancelModify.onClick(null);
                } else if (cb != null && cb.getVisibility() == View.VISIBLE) {
                    hideBookReadBoard();
                } else {
                    if (!Global.isContainSubView(rootLayout,  AdvUtil.getInstance().adLargeViewLayout)) {
                        goback();
                    }
                }
                
                break;
            case KeyEvent.KEYCODE_VOLUME_UP:
                // Volume keys act on the music stream only when the sound helper has an
                // AudioManager; otherwise false lets the system handle the key.
                if (SoundUtil.getInstance().audio != null) {
                    try {
                        SoundUtil.getInstance().audio.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
                    } catch (Exception e) {
                    }
                } else {
                    bRet = false;
                }               
                break;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                if (SoundUtil.getInstance().audio != null) {
                    try {
                        SoundUtil.getInstance().audio.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
                    } catch (Exception e) {
                    }
                } else {
                    bRet = false;
                }               
                break;
            default:
                bRet = false;
                break;
        }        
        return bRet;
    }
    
    /**
     * The null check covers calls made before initUI has created the board.
     */
    private final void setSelection(int sq) {
        if (subChessBoard != null)
            subChessBoard.setEditSelection(sq);
    }
    
    
    /**
     * A position is valid when its own FEN parses back without error. The status line is set as a
     * side effect: the error text on failure, empty on success.
     */
    private final boolean checkValid() {
        boolean validPos = true;
        try {
            String fen = TextIO.toFEN(subChessBoard.pos);
            TextIO.readFEN(fen);
        } catch (ChessParseError e) {
            status.setText(getParseErrString(e));
            validPos = false;
        } 
        
        if(validPos) {
            status.setText("");
        }
        
        return validPos;
    }
    
    private final String getParseErrString(ChessParseError e) {
        String ret;
        // A resourceId of -1 means no localized string exists, so the exception message is shown
        // instead.
        if (e.resourceId == -1) {
            ret = e.getMessage();
        } else {
            ret = getString(e.resourceId);
        }
        return ret;
    }
    
    /**
     * A negative m.from is a palette piece, and a negative m.to means no board target. The
     * position changes when there is a target or a real piece on the source square; otherwise only
     * the selection moves to m.to.
     */
    private void doMove(Move m) {
        if ((m.to >= 0) || ((m.from >= 0) && (subChessBoard.pos.getPiece(m.from) != Piece.EMPTY))) {         
            Position pos = new Position(subChessBoard.pos);
            // Palette pieces are decoded as -(from + 2), so from = -5 gives piece 3.
            int piece = m.from >= 0 ? pos.getPiece(m.from) : -(m.from + 2);
            if (m.to >= 0) {
                pos.setPiece(m.to, piece);
            }
            // With m.to negative and a board source, this step alone runs, removing the piece from
            // the board.
            if (m.from >= 0)
                pos.setPiece(m.from, Piece.EMPTY);
            subChessBoard.setPosition(pos);
           	// After placing a palette piece the palette selection is kept, so it can be dropped
           	// again; moving a board piece clears the selection.
           	if (m.from >= 0) {
               setSelection(-1);
            } else {
               setSelection( m.from);
            }
            checkValid();
        } else {
            setSelection( m.to);
        }        
    }
    
    /**
     * An invalid board only shows a toast. The receiver is registered on the application context
     * before EditBoard1 starts, so its result broadcast is not missed.
     */
    private final void nextStep() {
        if (checkValid()) {
            readEditReceiver = new BookReadBoardEditReceiver();     
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.hangxunspace.freechess.editboard");
            MyApplication.getAppContext().registerReceiver(readEditReceiver, filter); 
            
            String fen = TextIO.toFEN(subChessBoard.pos);
            Intent myIntent = new Intent(this, EditBoard1.class);
            Bundle bundle = new Bundle();
            // The edit type and the current FEN go to EditBoard1 as extras.
            bundle.putInt("EditType", 1);
            bundle.putString("EditTempFen", fen);
            myIntent.putExtras(bundle);
            startActivity(myIntent);
        } else {
            ChessToast.getInstance().show(mContentView, getString(R.string.SETUP_BOARD_LAYOUT_INVALID_BOARD_WARNING));
        }
    }
    
    public void setWhiteMove(boolean white) {
        subChessBoard.pos.setWhiteMove(white);
    }
    
    /**
     * Files 0 to 7 give the en passant square on rank index 5 when White is to move and 2
     * otherwise; any other value, such as the 8 from getEPFile, clears it.
     */
    public final void setEPFile(int epFile) {
        int epSquare = -1;
        if ((epFile >= 0) && (epFile < 8)) {
            epSquare = Position.getSquare(epFile, subChessBoard.pos.whiteMove ? 5 : 2);
        }
        subChessBoard.pos.setEpSquare(epSquare);
    }
    
    /**
     * Applies the stored castling mask to a copy and validates it. An invalid board yields an
     * empty string, and a valid one is normalized before export. Both paths leave the board
     * holding the masked position.
     */
    public String getFinalFen() {
        Position pos = new Position(subChessBoard.pos);
        pos.setCastleMask(castlingMask);
        subChessBoard.setPosition(pos);
        checkValid();
        
        String fen = "";
        
        if (checkValid()) { 
            setPosFields();
            fen = TextIO.toFEN(subChessBoard.pos);            
        }
        
        return fen;
    }
    
    /**
     * Re-applying the file first recomputes the en passant rank for the current side to move. The
     * TextIO fixups then run on that result before castling flags are checked.
     */
    private final void setPosFields() {
        setEPFile(getEPFile());
        TextIO.fixupEPSquare(subChessBoard.pos);
        TextIO.removeBogusCastleFlags(subChessBoard.pos);
    }
    
    /**
     * 8 stands for no en passant square, which setEPFile turns back into -1.
     */
    private final int getEPFile() {
        int epSquare = subChessBoard.pos.getEpSquare();
        return epSquare < 0 ? 8 : Position.getX(epSquare);
    }
}
