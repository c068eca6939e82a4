/*
 * Shows a reference answer game, passed as PGN text in the launching intent, and lets the user
 * step through its moves by hand or play them automatically. postInit parses the PGN into a
 * GameTree using view, import and export options read from the default shared preferences; if the
 * text is absent or parsing throws, an empty-text view replaces the board container. The previous,
 * auto and next toolbar buttons move the tree's current node, then the board is given the new
 * position, the move that led there is highlighted and the move counter is refreshed. Auto play
 * reposts a Runnable on a Handler while another move exists, and the auto button's label is the
 * only record of whether it is running. A second set of undo, redo and variation methods works
 * through a Game object rather than the tree.
 */
package com.elratix.androidchess;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elratix.androidchess.gamelogic.Game;
import com.elratix.androidchess.gamelogic.GameTree;
import com.elratix.androidchess.gamelogic.Move;
import com.elratix.androidchess.gamelogic.Position;
import com.elratix.androidchess.utils.ChessToast;
import com.elratix.androidchess.utils.ChessUtils;
import com.elratix.androidchess.utils.PreferenceUtil;

import java.util.ArrayList;

public class ReferenceAnswerActivity extends BaseActivity {
    ArrayList<Integer> variationPath = new ArrayList<Integer>();

    Game game;
    GameTree tree;
    ChessBoardPlay chessboard;

    View mainView;
    TextView moveStepTextView;

    ImageView variationBtn;

    /**
     * Created when the activity is constructed on the main thread, so posted callbacks run on the
     * UI thread and may touch views.
     */
    Handler autoHanlder = new Handler();
    /**
     * Plays one move and reposts itself only while another move follows, so the chain ends by
     * itself at the last move. The delay is (speed + 1) seconds with speed read from the manual
     * play speed setting, default 2; for example a stored 2 gives 3000 ms between moves.
     */
    Runnable timerCallback = new Runnable() {
        @Override
        public void run() {
            if (realManualNextMove(mainView)) {
                int value = PreferenceUtil.getInt(ReferenceAnswerActivity.this, "KSettingChessManualPlaySpeed", 2);
                autoHanlder.postDelayed(timerCallback, (value + 1) * 1000);
            }
        }
    };

    /**
     * Steps back one ply, doing nothing at the root, where the current node carries no move. Auto
     * play is stopped first so the timer cannot immediately push the tree forward again.
     */
    View.OnClickListener prev_listener = new View.OnClickListener () {
        public void onClick(View v) {
            stopAutoTimer();
            if (tree != null) {
                Move m = tree.currentNode.move;
                if (m != null) {
                    tree.goBack();
                    // After going back, highlight the from and to squares of the move that reached
                    // the new node; at the root there is none, so -1, -1 clears the selection.
                    if( tree.currentNode != null && tree.currentNode.move != null)
                    {
                        chessboard.setSelection(tree.currentNode.move.from, tree.currentNode.move.to);
                    }
                    else
                    {
                        chessboard.setSelection(-1, -1);
                    }
                    Position p = new Position(tree.currentPos);
                    chessboard.setPosition(p);
                    updateMoveNumber();
                }
            }
        }
    };

    View.OnClickListener next_listener = new View.OnClickListener () {
        @Override
        public void onClick(View v) {
            stopAutoTimer();
            realManualNextMove(v);
        }
    };

    /**
     * Starts auto play only when the label equals the start text; the stop text or any other label
     * stops it, so an unexpected label never leaves the timer running.
     */
    View.OnClickListener auto_listener = new View.OnClickListener () {
        public void onClick (View v) {
            Button btn = (Button)findViewById(R.id.toolBarBtn2);
            String text = btn.getText().toString();
            String startText =  getResources().getString((R.string.TOOLBAR_HISTORY_AUTO));
            String stopText = getResources().getString((R.string.TOOLBAR_HISTORY_AUTO_STOP));
            if (text.compareTo(startText) == 0) {//start
                startAutoTimer();
            } else if (text.compareTo(stopText) == 0) {//stop
                stopAutoTimer();
            }else {
                stopAutoTimer();//stop
            }
        }
    };

    View.OnClickListener variation_btn_click_listener =
            new View.OnClickListener () {
                @Override
                public void onClick(View v) {
                    return ;
                }
            };

    @Override
    protected View initContentView(Bundle savedInstanceState) {
        mainView = View.inflate(this, R.layout.activity_reference_answer, null);
        return mainView;
    }

    @Override
    protected void postInit(Bundle savedInstanceState) {
        super.postInit(savedInstanceState);

        setLeftBtnListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                goback();
            }
        });
        hideRightBtn();
        setHeaderTitle(getResources().getString(R.string.FIGHT_BOARD_MENU_FEN_ANSWER));

        Intent myIntent = getIntent();
        // A missing or empty extra skips parsing and leaves sucParse false, so the empty-text view
        // is shown.
        String pgn = myIntent.getStringExtra("answerpgn");

        boolean sucParse = false;

        View emptyText = mainView.findViewById(R.id.reference_empty_text);
        View container = mainView.findViewById(R.id.reference_container);

        chessboard = (ChessBoardPlay)mainView.findViewById(R.id.chessboard);
        chessboard.setClickable(false);
        moveStepTextView = (TextView) mainView.findViewById(R.id.moveStepNum);

        variationBtn = (ImageView) mainView.findViewById(R.id.variation_exist_btn);
        variationBtn.setVisibility(View.INVISIBLE);
        variationBtn.setOnClickListener(variation_btn_click_listener);

        //try to load it from pgn first

        if (pgn != null && pgn.length() > 0) {
            try {
                SharedPreferences settings = PreferenceManager
                        .getDefaultSharedPreferences(this);
                PGNOptions pgnOptions = new PGNOptions();
                pgnOptions.view.variations = settings.getBoolean("viewVariations", true);
                pgnOptions.view.comments = settings.getBoolean("viewComments", true);
                pgnOptions.view.nag = settings.getBoolean("viewNAG", true);
                pgnOptions.view.headers = settings.getBoolean("viewHeaders", false);
                pgnOptions.view.pieceType = pgnOptions.view.pieceType;
                // The piece type is stored as a string and parsed by getIntSetting; a non-numeric
                // value throws, which the catch below turns into the empty-answer view.
                pgnOptions.view.pieceType = getIntSetting(settings,
                        "viewPieceType", 1);
                pgnOptions.imp.variations = settings.getBoolean("importVariations",
                        true);
                pgnOptions.imp.comments = settings.getBoolean("importComments",
                        true);
                pgnOptions.imp.nag = settings.getBoolean("importNAG", true);
                pgnOptions.exp.variations = settings.getBoolean("exportVariations",
                        true);
                pgnOptions.exp.comments = settings.getBoolean("exportComments", true);
                pgnOptions.exp.nag = settings.getBoolean("exportNAG", true);
                pgnOptions.exp.playerAction = settings.getBoolean("exportPlayerAction", false);
                pgnOptions.exp.clockInfo = settings.getBoolean("exportTime", false);

                // Any exception from building or reading the tree discards it, so the later code
                // sees either a fully read tree or null.
                tree = new GameTree(null);
                tree.readPGN(pgn, pgnOptions);
                sucParse = true;
            } catch (Exception e) {
                sucParse = false;
                tree = null;
            }
        }

        if (!sucParse) {
            emptyText.setVisibility(View.VISIBLE);
            container.setVisibility(View.INVISIBLE);
        }
        else {
            emptyText.setVisibility(View.INVISIBLE);
            container.setVisibility(View.VISIBLE);

            // The toolbar gets its listeners only on the success path, so with no answer the
            // buttons stay inert.
            Button btn1 = (Button) findViewById(R.id.toolBarBtn1);
            Button btn2 = (Button) findViewById(R.id.toolBarBtn2);
            Button btn3 = (Button) findViewById(R.id.toolBarBtn3);
            btn1.setTypeface(ChessUtils.getInstance().getChessFont());
            btn2.setTypeface(ChessUtils.getInstance().getChessFont());
            btn3.setTypeface(ChessUtils.getInstance().getChessFont());
            btn1.setOnClickListener(prev_listener);
            btn2.setOnClickListener(auto_listener);
            btn3.setOnClickListener(next_listener);

            if (tree != null) {
                Position p = new Position(tree.currentPos);
                chessboard.setPosition(p);
            }
            // updateMoveNumber reads tree without a null check; it is only reached here after a
            // successful parse.
            updateMoveNumber();
        }
    }


    /**
     * Returns true only when a move was played and at least one more follows; the timer callback
     * relies on this to decide whether to reschedule. At the end of the line it shows the end
     * message instead of moving.
     */
    boolean realManualNextMove (View v) {
        boolean hasNext = false;
        if (tree != null) {
            if (tree.variations().size() <= 0) {
                showBrowseManualEnd();
            }
            else {
                tree.goForward(-1);
                if( tree.currentNode != null && tree.currentNode.move != null)
                {
                    chessboard.setSelection(tree.currentNode.move.from, tree.currentNode.move.to);
                }
                else
                {
                    chessboard.setSelection(-1, -1);
                }
                Position p = new Position(tree.currentPos);
                chessboard.setPosition(p);
                updateMoveNumber();
                // Checked again after moving so the end message appears as soon as the final move
                // is shown, not on the next press.
                if (tree.variations().size() <= 0) {
                    showBrowseManualEnd();
                }
                else {
                    hasNext = true;
                }
            }
        }

        return hasNext;
    }


    /**
     * Reads an int kept as a string preference; the default is formatted the same way, e.g. 1
     * becomes "1" and parses back to 1. A stored non-numeric string makes Integer.parseInt throw
     * NumberFormatException.
     */
    private final int getIntSetting(SharedPreferences settings, String settingName, int defaultValue) {
        String tmp = settings.getString(settingName, String.format("%d",defaultValue));
        int value = Integer.parseInt(tmp);
        return value;
    }

    /** Update visible move number in toolbar */
    private void updateMoveNumber() {
        TextView numView = moveStepTextView;
        if (numView != null) {
            // Shows the full-move counter minus one and blanks it for zero or less; for example a
            // counter of 1 shows nothing and a counter of 5 shows "4".
            int ply = tree.currentPos.fullMoveCounter - 1;

            if (ply <= 0) {
                numView.setText("");
            } else {
                numView.setText(String.format("%d", ply));
            }
        }
    }

    /** 归解完毕标志 */
    private boolean showBrowseManualEnd() {
        boolean gameOver = false;
        // Only acts when no move follows the current node. A "*" result is dropped, so the toast
        // shows just the last-step text; a result such as "1-0" is appended on a new line.
        if (tree.variations().size() <= 0) {
            String result = tree.getPGNResultString();
            if (result.compareTo("*") == 0) {
                result = "";
            }
            String show = getResources().getString((R.string.GAME_HISTORY_LAST_STEP_INDICATE));
            if (result.length() > 0) {
                show += "\n" + result;
            }
            // The layout root must be a RelativeLayout or this cast throws ClassCastException.
            ChessToast.getInstance().show((RelativeLayout)mainView, show);
            gameOver = true;
            // Resets the auto label to its start text so the button reads as stopped; the pending
            // callback is not reposted because the caller returns false.
            setAutoButtonText(getResources().getString((R.string.TOOLBAR_HISTORY_AUTO)));
        }
        return gameOver;
    }

    /** 设置自动按钮 */
    private void setAutoButtonText (String text) {
        Button btn = (Button) findViewById(R.id.toolBarBtn2);
        btn.setText(text);
    }


    /**
     * Advances the Game without touching the board; redoMove wraps this with the board and counter
     * refresh.
     */
    public final void redoMoveNoUpdate() {
        if (game.canRedoMove()) {
            game.redoMove();
        }
    }

    /**
     * Switches variation only when there is more than one to choose from.
     */
    public final synchronized void changeVariation(int delta) {
        if (game.numVariations() > 1) {
            game.changeVariation(delta);
        }
    }

    /**
     * Returns false and leaves the game unchanged when there is no last move to undo.
     */
    public final boolean undoMoveNoUpdate() {
        boolean result = true;
        if (game.getLastMove() == null) {
            result = false;
        } else {
            game.undoMove();
        }
        return result;
    }

    /**
     * Redoes through the Game, then highlights and redraws using the Game's own tree.
     */
    public final synchronized void redoMove() {

        if (game.canRedoMove()) {
            redoMoveNoUpdate();
            if( game.tree.currentNode != null && game.tree.currentNode.move != null)
            {
                chessboard.setSelection(game.tree.currentNode.move.from, game.tree.currentNode.move.to);
            }
            else
            {
                chessboard.setSelection(-1, -1);
            }
            Position p = new Position(game.tree.currentPos);
            chessboard.setPosition(p);
            updateMoveNumber();
        }
    }

    /**
     * Undoes through the Game, then highlights the move now current, or clears the selection when
     * none, and redraws.
     */
    public final synchronized void undoMove() {

        if (game.getLastMove() != null) {
            undoMoveNoUpdate();
            if( game.tree.currentNode != null && game.tree.currentNode.move != null)
            {
                chessboard.setSelection(game.tree.currentNode.move.from, game.tree.currentNode.move.to);
            }
            else
            {
                chessboard.setSelection(-1, -1);
            }
            Position p = new Position(game.tree.currentPos);
            chessboard.setPosition(p);
            updateMoveNumber();
        }
    }

    public final synchronized void changeVariation1(int delta) {

        if (game.numVariations() > 1) {
            game.changeVariation(delta);
        }
    }

    /**
     * True only when the auto button shows the stop text, which is the label it carries while auto
     * play runs.
     */
    private boolean isCurrentAutoPlayManual () {
        Button btn = (Button) findViewById(R.id.toolBarBtn2);
        String text = btn.getText().toString();
        String startText =  getResources().getString((R.string.TOOLBAR_HISTORY_AUTO));
        String stopText = getResources().getString((R.string.TOOLBAR_HISTORY_AUTO_STOP));
        return (text.compareTo(startText) != 0) && (text.compareTo(stopText) == 0);
    }

    @Override
    protected void onDestroy() {
        // Removes any queued auto-play callback so it cannot fire after the activity is destroyed.
        autoHanlder.removeCallbacks(timerCallback);
        super.onDestroy();
    }

    void stopAutoTimer () {
        autoHanlder.removeCallbacks(timerCallback);
        Button btn = (Button) findViewById(R.id.toolBarBtn2);
        String startText =  getResources().getString((R.string.TOOLBAR_HISTORY_AUTO));
        btn.setText(startText);
    }

    /**
     * Stopping first guarantees at most one queued callback, and the zero delay plays the first
     * move on the next message loop pass. The label is then set to the stop text, overriding the
     * start text that stopAutoTimer just wrote.
     */
    void startAutoTimer () {
        stopAutoTimer();
        autoHanlder.postDelayed(timerCallback, 0);
        Button btn = (Button) findViewById(R.id.toolBarBtn2);
        String stopText = getResources().getString((R.string.TOOLBAR_HISTORY_AUTO_STOP));
        btn.setText(stopText);
    }
}
