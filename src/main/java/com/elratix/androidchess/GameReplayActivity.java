/*
 * Replays a game passed in as PGN text. postInit parses it into a GameTree, using PGN options read
 * from shared preferences, and shows its position on a display-only board. initListData then fills
 * a list whose row 0 is a start label and row k is the k-th main-line move. The tree's current
 * node and curSelected move together. The next and previous buttons, a horizontal fling on the
 * board and a tap on a list row each step the tree by the matching number of plies, redraw the
 * board and call selectItemAtIndex to highlight the row. If parsing throws, tree stays null and
 * the list holds only the start row.
 */
package com.elratix.androidchess;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.elratix.androidchess.activities.ChessBoardEdit;
import com.elratix.androidchess.gamelogic.GameTree;
import com.elratix.androidchess.gamelogic.Position;
import com.elratix.androidchess.gamelogic.TextIO;
import com.elratix.androidchess.utils.Global;

import java.util.ArrayList;

public class GameReplayActivity extends BaseActivity {
    View contentView;
    ChessBoardEdit chessboard;
    ArrayList<String> moveList;
    ListView replayList;
    /**
     * One flag per list row for the adapter; 1 marks the highlighted row and 0 marks the rest.
     */
    ArrayList<Integer> selections;
    AdapterMoveList adapter;
    GameTree tree;
    /**
     * Index of the highlighted row, which also counts the plies the tree has advanced from the
     * start position; each navigation path updates both together.
     */
    int curSelected = 0;

    /**
     * Tablets get the pad layout; either layout must hold the board, list and prev/next buttons
     * looked up in postInit.
     */
    protected View initContentView(android.os.Bundle bundle) {
        if (Global.getgInstance().screenType == Global.DeviceScreenType.EDevicePad) {
            contentView = View.inflate(this, R.layout.pad_activity_game_replay, null);
        } else {
            contentView = View.inflate(this, R.layout.activity_game_replay, null);
        }

        return contentView;
    }

    protected void postInit(Bundle savedInstanceState) {
        super.postInit(savedInstanceState);
        setHeaderTitle(getResources().getString(R.string.MAIN_VIEW_TITLE_REPLAY));
        setLeftBtnListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            if(!Global.needReturn(v))
                finish();
            }
        });
        hideRightBtn();

        Button nextBtn = (Button) findViewById(R.id.nextBtn);
        nextBtn.setOnClickListener(nextListener);
        Button preBtn = (Button) findViewById(R.id.prevBtn);
        preBtn.setOnClickListener(prevListener);

        chessboard = (ChessBoardEdit) contentView.findViewById(R.id.gameReplayChessBoard);
        chessboard.setOnlyShowChessBoard(true);
        // The PGN comes from the "currentpgn" intent extra; the options below mirror the user's
        // view, import and export settings, with these defaults when a key is unset.
        String pgn = getIntent().getStringExtra("currentpgn");
        tree = new GameTree(null);
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        PGNOptions options = new PGNOptions();
        options.view.variations     = settings.getBoolean("viewVariations", true);
        options.view.comments       = settings.getBoolean("viewComments", true);
        options.view.nag            = settings.getBoolean("viewNAG", true);
        options.view.headers        = settings.getBoolean("viewHeaders", false);
        // The piece type setting is stored as a string, so it goes through getIntSetting.
        options.view.pieceType = getIntSetting(settings,"viewPieceType", 1);
        options.imp.variations      = settings.getBoolean("importVariations", true);
        options.imp.comments        = settings.getBoolean("importComments", true);
        options.imp.nag             = settings.getBoolean("importNAG", true);
        options.exp.variations      = settings.getBoolean("exportVariations", true);
        options.exp.comments        = settings.getBoolean("exportComments", true);
        options.exp.nag             = settings.getBoolean("exportNAG", true);
        options.exp.playerAction    = settings.getBoolean("exportPlayerAction", false);
        options.exp.clockInfo       = settings.getBoolean("exportTime", false);

        // Any exception from parsing drops the tree, so the board is never given a position here
        // and the list gets only the start row.
        try {
            tree.readPGN(pgn, options);
        } catch (Exception e) {
            tree = null;
        }
        if ( tree != null ) {
            Position p = new Position(tree.currentPos);
            chessboard.setPosition(p);
        }
        // Builds the move list and leaves the tree rewound to the start, which matches curSelected
        // of 0.
        initListData();

        chessboard.setClickable(true);
        chessboard.setFocusable(true);
        chessboard.requestFocus();
        // Touches on the board go to the gesture detector so that flings can step through the
        // moves.
        chessboard.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return GameReplayActivity.this.gd.onTouchEvent(event);
            }
        });
    }

    /**
     * Rebuilds moveList and selections from the tree's main line. Example: for a game 1.e4 e5 the
     * rows are the start label, e4 and e5, and the tree ends back at the root.
     */
    void initListData() {
        this.moveList = new ArrayList<String>();
        this.moveList.add(getResources().getString(R.string.PREVIEW_GAME_MOVE_START_TITLE));
        this.selections = new ArrayList<Integer>();
        if ( tree != null) {
            // Rewind to the start position, collect the main line, then rewind again
            while ( tree.currentNode.parent != null) {
                tree.currentPos.unMakeMove(tree.currentNode.move, tree.currentNode.ui);
                tree.currentNode = tree.currentNode.parent;
            }
            while ( tree.variations().size() > 0 ) {
                // The position before each step is kept because moveToString needs the position
                // the move is played from.
                Position pos = new Position(tree.currentPos);
                // goForward(-1) is the same step the next button and row taps use, so the rows
                // follow exactly the path that navigation will take.
                tree.goForward(-1);
                if (tree.currentNode != null && tree.currentNode.move != null) {
                    String text = TextIO.moveToString(pos, tree.currentNode.move, false, false);
                    this.moveList.add(text);
                }
            }
            while ( tree.currentNode.parent != null) {
                tree.currentPos.unMakeMove(tree.currentNode.move, tree.currentNode.ui);
                tree.currentNode = tree.currentNode.parent;
            }
        }
        // Row 0 starts highlighted because the tree sits at the start position.
        for (int i = 0; i <= this.moveList.size(); i++) {
            if (i == 0)
                selections.add(new Integer(1));
            else
                selections.add(new Integer(0));
        }
        this.adapter = new AdapterMoveList(this.moveList, this.selections);
        this.replayList = (ListView) contentView.findViewById(R.id.replayList);
        this.replayList.setAdapter(this.adapter);
        this.replayList.setOnItemClickListener(this.itemClickListener);
        this.curSelected = 0;
    }

    View.OnClickListener nextListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The bound keeps curSelected on a real row; with three rows, index 2 is the last one
            // reachable.
            if ( curSelected < moveList.size() - 1 ) {
                curSelected++;
                if ( tree != null ) {
                    tree.goForward(-1);
                    if ( tree.currentNode != null && tree.currentNode.move != null) {
                        // Highlights the from and to squares of the move just played; (-1, -1)
                        // clears the highlight.
                        chessboard.setSelection(tree.currentNode.move.from, tree.currentNode.move.to);
                    } else
                        chessboard.setSelection(-1, -1);
                    // The board is redrawn from a new Position built from the tree's current one.
                    Position p = new Position(tree.currentPos);
                    chessboard.setPosition(p);
                }
                selectItemAtIndex(curSelected);
            }
        }
    };

    View.OnClickListener prevListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Row 0 is the start position, so the button does nothing there; after stepping back
            // to the root the node has no move and the highlight is cleared.
            if ( curSelected != 0 ) {
                curSelected--;
                if ( tree != null ) {
                    tree.goBack();
                    if ( tree.currentNode != null && tree.currentNode.move != null) {
                        chessboard.setSelection(tree.currentNode.move.from, tree.currentNode.move.to);
                    } else
                        chessboard.setSelection(-1, -1);
                    Position p = new Position(tree.currentPos);
                    chessboard.setPosition(p);
                }
                selectItemAtIndex(curSelected);
            }
        }
    };

    AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Moves the tree by the gap between the tapped row and curSelected, one ply per step.
            // Example: from row 2, tapping row 5 calls goForward three times, and tapping row 0
            // from there calls goBack five times.
            if ( position != curSelected ) {
                if ( position > curSelected ) {
                    if ( tree != null ) {
                        for ( int x = curSelected ; x < position ; x++ )
                        tree.goForward(-1);
                    }
                    if ( tree.currentNode != null && tree.currentNode.move != null) {
                        chessboard.setSelection(tree.currentNode.move.from, tree.currentNode.move.to);
                    } else {
                        chessboard.setSelection(-1, -1);
                    }
                    Position p = new Position(tree.currentPos);
                    chessboard.setPosition(p);
                } else if ( position < curSelected && tree != null ) {
                    for ( int x = curSelected ; x > position ; x-- )
                        tree.goBack();
                    if ( tree.currentNode != null && tree.currentNode.move != null) {
                        chessboard.setSelection(tree.currentNode.move.from, tree.currentNode.move.to);
                    } else {
                        chessboard.setSelection(-1, -1);
                    }
                    Position p = new Position(tree.currentPos);
                    chessboard.setPosition(p);
                }
                curSelected = position;
                selectItemAtIndex(curSelected);
            }
        }
    };

    final GestureDetector gd = new GestureDetector(new GestureDetector.SimpleOnGestureListener() {

        private float scrollX = 0;
        private float scrollY = 0;

        @Override
        public boolean onDown(MotionEvent e) {
            scrollX = 0;
            scrollY = 0;
            return false;
        }
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                               float velocityY) {
            // Only the horizontal distance between the down and up events counts. A drag of more
            // than 50 pixels to the left acts like the previous button, and one to the right acts
            // like next; vertical motion and velocity are ignored.
            if (e1.getX() - e2.getX() > 50) {
                // The listeners are called with a null view, which their onClick bodies never
                // read.
                prevListener.onClick(null);
            } else if (e2.getX() - e1.getX() > 50) {
                nextListener.onClick(null);
            }
            return super.onFling(e1, e2, velocityX, velocityY);
        }
    });
    /**
     * Reads an integer preference stored as a string. The default is formatted as text, so a
     * missing key parses back to it: default 1 gives "1", which parses to 1.
     */
    private final int getIntSetting(SharedPreferences settings,
                                    String settingName,
                                    int defaultValue) {
        String tmp = settings.getString(settingName,
                String.format("%d", defaultValue));
        return Integer.parseInt(tmp);
    }

    /**
     * Rebuilds the flags at their current size with a single 1 at index, tells the adapter to
     * redraw, and scrolls the list to that row.
     */
    void selectItemAtIndex(int index) {
        int size = selections.size();
        selections.clear();
        for (int i = 0; i < size; i++) {
            if ( i == index ) {
                selections.add(new Integer(1));
            } else {
                selections.add(new Integer(0));
            }
        }
        adapter.notifyDataSetChanged();
        replayList.setSelection(index);
    }
}
