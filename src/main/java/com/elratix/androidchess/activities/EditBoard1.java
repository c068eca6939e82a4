/*
 * Second step of board setup: it lets the user set castling rights and the side to move for a
 * position held by another editor screen. On start it reads the live position from either
 * BookReadFenEditActivity or EditBoard, depending on editType, and turns on only the rights that
 * the king and rook placement allows. The four castling flags and whiteMoveFirst follow the
 * checkboxes and side buttons. Pressing Next writes the castling mask back to that same editor and
 * opens EditBoard2, passing along the FEN, the chosen side and editType. The back button closes
 * this screen.
 */
package com.elratix.androidchess.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.elratix.androidchess.BaseActivity;
import com.elratix.androidchess.BookReadFenEditActivity;
import com.elratix.androidchess.R;
import com.elratix.androidchess.gamelogic.Piece;
import com.elratix.androidchess.gamelogic.Position;
import com.elratix.androidchess.utils.Global;

public class EditBoard1 extends BaseActivity{

    ImageView sideToMoveBack;
    Button sideToMoveWhite;
    Button sideToMoveBlack;

    CheckBox whiteOOOCheck;
    CheckBox whiteOOCheck;
    CheckBox blackOOOCheck;
    CheckBox blackOOCheck;
    /**
     * Taken from the intent extras and never changed here; it is only forwarded to EditBoard2.
     */
    String fen;
    /**
     * Also picks which editor supplies the position and receives the castling mask, and is
     * forwarded so EditBoard2 writes to the same one. The default of 0, also used when the extra
     * is missing, means EditBoard.
     */
    private int editType = 0; // 1 when editing for BookReadFenEditActivity

    View contentView;

    // castling
    boolean a1Castle= false;
    /**
     * Each castling flag is overwritten by initCastlingVariable and then tracks its checkbox. They
     * are read only when Next is pressed.
     */
    boolean h1Castle= false;
    boolean a8Castle= false;
    boolean h8Castle= false;

    /**
     * postInit sets this to true to match the white-selected display, so this initializer never
     * takes effect.
     */
    boolean whiteMoveFirst = false;

    @Override
    protected View initContentView(Bundle savedInstanceState) {
        Intent mIntent = getIntent();
        Bundle mBundle = mIntent.getExtras();
        fen = mBundle.getString("EditTempFen");
        // The extras are read before the layout is inflated, so fen and editType are set by the
        // time postInit runs.
        editType = mBundle.getInt("EditType", 0);

        contentView = View.inflate(this, R.layout.editboard1, null);
        return contentView;
    }

    /**
     * Derives which castling rights the current position can support. It reads the editor's live
     * Position, not the fen string, because the board may have been edited since that FEN was
     * made.
     */
    private void initCastlingVariable() {
        Position pos;
        boolean wOO = false;
        boolean wOOO = false, bOO = false, bOOO = false;
        if (editType == 1)
            pos = BookReadFenEditActivity.getInstance().getChessBoard().pos;
        else
            pos = EditBoard.getInstance().getChessBoard().pos;
        int whiteking = pos.getPiece(Position.getSquare(4, 0));
        int whiteleft = pos.getPiece(Position.getSquare(0, 0));
        int whiteright = pos.getPiece(Position.getSquare(7, 0));
        int blackking = pos.getPiece(Position.getSquare(4, 7));
        int blackleft = pos.getPiece(Position.getSquare(0, 7));
        // The king is read from file 4 and the rooks from files 0 and 7, on rows 0 and 7; a right
        // is possible only when both the king and that rook are on their home squares.
        int blackright = pos.getPiece(Position.getSquare(7, 7));

        // piece codes: 1 white king, 3 white rook, 7 black king, 9 black rook
        if (whiteking == Piece.WKING) {
            if (whiteleft == Piece.WROOK) {
                wOOO = true;
            }
            if (whiteright == Piece.WROOK) {
                wOO = true;
            }
        }
        if (blackking == Piece.BKING) {
            if (blackleft == Piece.BROOK) {
                bOOO = true;
            }
            if (blackright == Piece.BROOK) {
                bOO = true;
            }
        }
        // All four flags are assigned on every call, so a right the position no longer supports is
        // cleared rather than kept.
        a1Castle = wOOO;
        h1Castle = wOO;
        a8Castle = bOOO;
        h8Castle = bOO;
    }

    @Override
    protected void postInit(Bundle savedInstanceState) {
        super.postInit(savedInstanceState);
        setRightBtnImage(R.drawable.ipad_next, R.drawable.ipad_next_press);
        showLeftButton(true);
        showRightButton(true);
        setLeftBtnListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                // Closes this screen only when Global.needReturn(v) returns false; otherwise the
                // tap is ignored.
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
                    // The mask reflects the current checkbox state. Example: only the white
                    // queenside and black kingside boxes checked gives A1_CASTLE | H8_CASTLE. With
                    // none checked the mask is 0, meaning no castling.
                    int castlingMask = 0;
                    if (a1Castle)
                        castlingMask |= Position.A1_CASTLE;
                    if (h1Castle)
                        castlingMask |= Position.H1_CASTLE;
                    if (a8Castle)
                        castlingMask |= Position.A8_CASTLE;
                    if (h8Castle)
                        castlingMask |= Position.H8_CASTLE;

                    // The mask is stored on the editor now; EditBoard2's finalizeEdit later adds
                    // the side and en passant file to that same instance before asking it for the
                    // final FEN.
                    if (editType == 1)
                        BookReadFenEditActivity.getInstance().setCastlingMask(castlingMask);
                    else
                        EditBoard.getInstance().setCastlingMask(castlingMask);

                    // The FEN is forwarded unchanged, and whiteMoveFirst travels as the
                    // "SideToMove" extra.
                    Intent mIntent = new Intent(EditBoard1.this, EditBoard2.class);
                    Bundle mBundle = new Bundle();
                    mBundle.putString("EditTempFen", fen);
                    mBundle.putBoolean("SideToMove", whiteMoveFirst);
                    mBundle.putInt("EditType", editType);
                    mIntent.putExtras(mBundle);
                    startActivity(mIntent);
                }
            }

        });

        TextView whiteOOSubTitle = (TextView) contentView.findViewById(R.id.whiteCastlingOOSubTitle);
        TextView whiteOOOSubTitle = (TextView) contentView.findViewById(R.id.whiteCastlingOOOSubTitle);
        whiteOOCheck = (CheckBox) contentView.findViewById(R.id.whiteCastlingOOCheckBox);
        whiteOOOCheck = (CheckBox) contentView.findViewById(R.id.whiteCastlingOOOCheckBox);
        TextView blackOOSubTitle = (TextView) contentView.findViewById(R.id.blackCastlingOOSubTitle);
        TextView blackOOOSubTitle = (TextView) contentView.findViewById(R.id.blackCastlingOOOSubTitle);
        blackOOCheck = (CheckBox) contentView.findViewById(R.id.blackCastlingOOCheckBox);
        blackOOOCheck = (CheckBox) contentView.findViewById(R.id.blackCastlingOOOCheckBox);

        // This must run before the checkboxes are configured, because the next lines read the
        // flags it sets.
        initCastlingVariable();
        // A box for a right the position cannot support is disabled. Each box starts checked when
        // its right is possible, so the user can only remove derived rights, not add impossible
        // ones.
        whiteOOOCheck.setEnabled(a1Castle);
        whiteOOCheck.setEnabled(h1Castle);
        blackOOOCheck.setEnabled(a8Castle);
        blackOOCheck.setEnabled(h8Castle);
        whiteOOOCheck.setChecked(a1Castle);
        whiteOOCheck.setChecked(h1Castle);
        blackOOOCheck.setChecked(a8Castle);
        blackOOCheck.setChecked(h8Castle);

        // The subtitle is swapped for the "disabled" explanation only for impossible rights; the
        // others keep the text from the layout.
        if (!a1Castle)
            whiteOOOSubTitle.setText(getString(R.string.SETUP_BOARD_WHITE_DISABLE_OOO));
        if (!h1Castle)
            whiteOOSubTitle.setText(getString(R.string.SETUP_BOARD_WHITE_DISABLE_OO));
        if (!a8Castle)
            blackOOOSubTitle.setText(getString(R.string.SETUP_BOARD_BLACK_DISABLE_OOO));
        if (!h8Castle)
            blackOOSubTitle.setText(getString(R.string.SETUP_BOARD_BLACK_DISABLE_OO));

        // Each listener copies its box's checked state into the matching flag. Disabled boxes get
        // no clicks, so an impossible right stays false.
        whiteOOOCheck.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                a1Castle = whiteOOOCheck.isChecked();
            }
        });
        whiteOOCheck.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                h1Castle = whiteOOCheck.isChecked();
            }
        });

        blackOOOCheck.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                a8Castle = blackOOOCheck.isChecked();
            }
        });
        blackOOCheck.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                h8Castle = blackOOCheck.isChecked();
            }
        });

        // side to move
        sideToMoveBack = (ImageView) contentView.findViewById(R.id.sideToMoveBtnBack);
        sideToMoveWhite = (Button) contentView.findViewById(R.id.sideToMoveWhiteBtn);
        sideToMoveBlack = (Button) contentView.findViewById(R.id.sideToMoveBlackBtn);

        // The screen opens with white to move, and the flag is set to match.
        sideToMoveBack.setImageResource(R.drawable.ipad_white2);
        sideToMoveWhite.setTextColor(getResources().getColor(R.color.light_yellow_color));
        sideToMoveBlack.setTextColor(getResources().getColor(R.color.black_yellow_color));
        whiteMoveFirst = true;

        // The two buttons set the background, swap the highlight and shadow text colours, and set
        // whiteMoveFirst, so the display and the flag always agree.
        sideToMoveWhite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sideToMoveBack.setImageResource(R.drawable.ipad_white2);
                sideToMoveWhite.setTextColor(getResources().getColor(R.color.light_yellow_color));
                sideToMoveBlack.setTextColor(getResources().getColor(R.color.black_yellow_color));
                whiteMoveFirst = true;
            }
        });

        sideToMoveBlack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sideToMoveBack.setImageResource(R.drawable.ipad_black2);
                sideToMoveWhite.setTextColor(getResources().getColor(R.color.black_yellow_color));
                sideToMoveBlack.setTextColor(getResources().getColor(R.color.light_yellow_color));
                whiteMoveFirst = false;
            }
        });
    }
}
