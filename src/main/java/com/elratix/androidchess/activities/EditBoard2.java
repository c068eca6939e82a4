/*
 * Last step of board setup: it shows a read-only preview of the FEN and lets the user pick an en
 * passant file or none. It receives the FEN, the side to move and editType from EditBoard1. Nine
 * radio buttons act as a single choice through radioListener and resetAllRadio. OK runs
 * finalizeEdit, which passes the side and en passant file to the same editor that EditBoard1 wrote
 * castling to, broadcasts the resulting FEN, and then calls jumpBack with a count that depends on
 * editType.
 */
package com.elratix.androidchess.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioButton;

import com.elratix.androidchess.BaseActivity;
import com.elratix.androidchess.BookReadFenEditActivity;
import com.elratix.androidchess.R;
import com.elratix.androidchess.gamelogic.ChessParseError;
import com.elratix.androidchess.gamelogic.Position;
import com.elratix.androidchess.gamelogic.TextIO;
import com.elratix.androidchess.utils.Global;

public class EditBoard2 extends BaseActivity {

    /**
     * Slots 0 to 7 stand for files, and slot 8 is the "no en passant" choice.
     */
    RadioButton[] radioBtns;
    ChessBoardEdit editBoard;
    String fen;
    Position pos;
    View contentView;
    int editType = 0;
    boolean whiteMoveFirst = true;

    @Override
    protected View initContentView(Bundle savedInstanceState) {
        Intent mIntent = getIntent();
        Bundle mBundle = mIntent.getExtras();
        fen = mBundle.getString("EditTempFen");
        // Holds the side chosen on the previous screen; getBoolean gives false if the extra is
        // absent.
        whiteMoveFirst = mBundle.getBoolean("SideToMove");
        editType = mBundle.getInt("EditType", 0);

        contentView = View.inflate(this, R.layout.editboard2, null);
        return contentView;
    }

    @Override
    protected void postInit(Bundle savedInstanceState) {
        super.postInit(savedInstanceState);
        setRightBtnImage(R.drawable.ipad_ok, R.drawable.ipad_ok_press);
        showLeftButton(true);
        showRightButton(true);

        editBoard = (ChessBoardEdit) contentView.findViewById(R.id.eb_chessboard);
        // The board is for display only here, with no editing and no click handling.
        editBoard.setOnlyShowChessBoard(true);
        editBoard.setClickable(false);
        try {
            pos = TextIO.readFEN(fen);
            editBoard.setPosition(pos);

        } catch (ChessParseError e) {
        }
        radioBtns = new RadioButton[9];
        radioBtns[0] = (RadioButton) findViewById(R.id.radioA);
        // Each tag equals the button's index in radioBtns, so radioListener can find the clicked
        // button from its tag.
        radioBtns[0].setTag(new Integer(0));
        radioBtns[1] = (RadioButton) findViewById(R.id.radioB);
        radioBtns[1].setTag(new Integer(1));
        radioBtns[2] = (RadioButton) findViewById(R.id.radioC);
        radioBtns[2].setTag(new Integer(2));
        radioBtns[3] = (RadioButton) findViewById(R.id.radioD);
        radioBtns[3].setTag(new Integer(3));
        radioBtns[4] = (RadioButton) findViewById(R.id.radioE);
        radioBtns[4].setTag(new Integer(4));
        radioBtns[5] = (RadioButton) findViewById(R.id.radioF);
        radioBtns[5].setTag(new Integer(5));
        radioBtns[6] = (RadioButton) findViewById(R.id.radioG);
        radioBtns[6].setTag(new Integer(6));
        radioBtns[7] = (RadioButton) findViewById(R.id.radioH);
        radioBtns[7].setTag(new Integer(7));
        radioBtns[8] = (RadioButton) findViewById(R.id.radioEmpty);
        radioBtns[8].setTag(new Integer(8));
        radioBtns[0].setOnClickListener(radioListener);
        radioBtns[1].setOnClickListener(radioListener);
        radioBtns[2].setOnClickListener(radioListener);
        radioBtns[3].setOnClickListener(radioListener);
        radioBtns[4].setOnClickListener(radioListener);
        radioBtns[5].setOnClickListener(radioListener);
        radioBtns[6].setOnClickListener(radioListener);
        radioBtns[7].setOnClickListener(radioListener);
        radioBtns[8].setOnClickListener(radioListener);
        // Passing null unchecks all nine buttons, so the next line leaves exactly one selected.
        resetAllRadio(null);
        // no en passant file by default
        radioBtns[8].setChecked(true);
        setLeftBtnListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                if(!Global.needReturn(v))
                {
                    finish();
                }
            }
        });
        setRightBtnListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                if(!Global.needReturn(v))
                {
                    finalizeEdit();
                    if (editType == 1) {
                        jumpBack(2);
                    } else {
                        jumpBack(3);
                    }
                }
            }
        });
    }

    /**
     * Unchecks every button except the clicked one, so the nine buttons act as one exclusive
     * choice.
     */
    View.OnClickListener radioListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Integer t = (Integer) view.getTag();
            RadioButton cur = radioBtns[t];
            resetAllRadio(cur);
        }
    };

    /**
     * Unchecks every button that is not the same object as keep; a null keep unchecks them all.
     */
    void resetAllRadio(RadioButton keep) {
        for (RadioButton btn : radioBtns) {
            if (keep != btn)
                btn.setChecked(false);
        }
    }

    /**
     * Both branches run the same steps on different editor singletons, chosen by editType as in
     * EditBoard1.
     */
    void finalizeEdit() {
        if (editType == 1) {
            BookReadFenEditActivity b = BookReadFenEditActivity.getInstance();
            b.setWhiteMove(whiteMoveFirst);
            // Only slots 0 to 7 are scanned, and the first checked one wins. Example: the radioC
            // button gives epsFile 2. If "empty" is selected, the value stays -1, meaning no en
            // passant file.
            int epsFile = -1;
            for (int i = 0; i < 8; i++) {
                if (radioBtns[i].isChecked()) {
                    epsFile = i;
                    break;
                }
            }
            b.setEPFile(epsFile);
            // The final FEN is requested only after the side and en passant file are set, so it
            // includes them along with the castling mask stored earlier.
            String fen = b.getFinalFen();
            // The finished FEN goes out as a broadcast under the "newgameresult" extra rather than
            // as an activity result.
            Intent i = new Intent("com.hangxunspace.freechess.editboard");
            i.putExtra("newgameresult", fen);
            sendBroadcast(i);
        } else {
            EditBoard b = EditBoard.getInstance();
            b.setWhiteMove(whiteMoveFirst);
            int epsFile = -1;
            for (int i = 0; i < 8; i++) {
                if (radioBtns[i].isChecked()) {
                    epsFile = i;
                    break;
                }
            }
            b.setEPFile(epsFile);
            String fen = b.getFinalFen();
            Intent i = new Intent("com.hangxunspace.freechess.editboard");
            i.putExtra("newgameresult", fen);
            sendBroadcast(i);
        }
    }
}
