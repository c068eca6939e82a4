/*
 * Builds and runs a new-game settings panel: player color, a five-stop strength slider, a
 * five-stop time-limit slider, and a default or custom starting board. The constructor maps the
 * given strength and time values to slider indexes, inflates a layout sized to the device, wires
 * every listener, and hides controls that do not apply to the chosen game type. The panel is then
 * shown either inside a RelativeLayout or as a full-screen PopupWindow, and the close, start and
 * load buttons undo whichever was used. A custom board arrives as a string through a broadcast
 * receiver that is registered on demand and unregisters itself after one result.
 */
package com.elratix.androidchess.utils;

import android.animation.ObjectAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elratix.androidchess.MyApplication;
import com.elratix.androidchess.R;

/**
 * Holds one inflated panel and its selection state; the delegate is called at most once per
 * showing, because each exit path sets callback to null after using it.
 */
public class NewGameDialog {
    /**
     * ENewPlayGame hides the load button; ENewDeduceGame hides the strength and player color rows.
     */
    public enum NewGameType {
        ENewPlayGame, ENewDeduceGame
    }

    /**
     * Set only by showWithPopupWindow; null when the panel is shown inside a container or has been
     * dismissed.
     */
    PopupWindow popupWindow;
    NewGameType type;

    /**
     * True from either show method until close, start or load runs.
     */
    private boolean isShown = false;

    View huaKuai1;
    View huaKuaiFrame1;
    ImageView huaKuaiBackground1;
    /**
     * Five x positions for the strength handle, evenly spaced across the measured width of its
     * background image.
     */
    float[] posArray1;
    /**
     * Raw touch x at the ACTION_DOWN that captured the strength handle; each drag is measured from
     * it.
     */
    float touchStartX1 = 0;
    /**
     * Handle translationX at capture time, added to the finger's travel to get the new position.
     */
    float huaKuaiStartX1 = 0;
    /**
     * True only while a gesture that began on the strength handle is in progress.
     */
    boolean isHuakuai1Captured = false;

    View huaKuai2;
    View huaKuaiFrame2;
    ImageView huaKuaiBackground2;

    /**
     * Same layout of five stops as posArray1, for the time-limit handle.
     */
    float[] posArray2;
    float touchStartX2 = 0;
    float huaKuaiStartX2 = 0;
    boolean isHuakuai2Captured = false;

    /**
     * 1 means white and 2 means black, as set by the two color listeners.
     */
    int curPlayerColor = 1;
    /**
     * Index 0 to 4 into Global.StrengthArray, matching the handle's stop; the value is looked up
     * only when Start is pressed.
     */
    int curStrength = 0;
    /**
     * Index 0 to 4 into Global.timeLimitArray, matching the time-limit handle's stop.
     */
    int curTimeLimit = 0;

    /**
     * Non-null only between a Custom click and the first edit-board broadcast, so the receiver is
     * never registered twice.
     */
    EditBoardResultReceiver receiver = null;

    RelativeLayout container;
    NewGameDelegate callback;
    View rootView;

    /**
     * Board position passed to the delegate on Start; the Default button sets the standard start
     * position and a received custom board replaces it.
     */
    String fenString = new String();

    /**
     * Load button handler: does nothing once callback is null, so a second tap after the panel has
     * closed is ignored.
     */
    View.OnClickListener load_game_click_listener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (NewGameDialog.this.callback != null) {
                if (NewGameDialog.this.popupWindow != null) {
                    NewGameDialog.this.popupWindow.dismiss();
                    NewGameDialog.this.popupWindow = null;
                }

                // The delegate is told before the view is removed, and callback is cleared
                // afterwards so no later button can call it again.
                NewGameDialog.this.callback.loadDeduceGame();
                NewGameDialog.this.callback = null;

                if (NewGameDialog.this.container != null) {
                    NewGameDialog.this.container.removeView(rootView);
                    NewGameDialog.this.container = null;
                }

                isShown = false;
            }
        }
    };

    /**
     * Values are turned into slider indexes by finding them in the Global arrays; for example a
     * strength equal to Global.StrengthArray[3] gives curStrength 3.
     */
    public NewGameDialog(NewGameType _type, int _palyerColor, int _strength, int _timeLimit) {
        type = _type;
        // Both arrays must exist before initView, which fills them and indexes them with
        // curStrength and curTimeLimit.
        posArray1 = new float[5];
        posArray2 = new float[5];

        curPlayerColor = _palyerColor;
        // A strength not in Global.StrengthArray falls back to index 1, not 0.
        curStrength = 1;
        for (int i = 0; i < Global.StrengthArray.length; i++) {
            if (_strength == Global.StrengthArray[i]) {
                curStrength = i;
                break;
            }
        }

        // A time limit not in Global.timeLimitArray falls back to index 0.
        curTimeLimit = 0;
        for (int i = 0; i < Global.timeLimitArray.length; i++) {
            if (_timeLimit == Global.timeLimitArray[i]) {
                curTimeLimit = i;
                break;
            }
        }

        // Runs after the three cur fields are set, because initView uses them to choose the
        // highlighted color and the starting handle positions.
        initView(MyApplication.getAppContext());

        // Layouts may lack a given view, so each lookup is checked for null before it is hidden.
        if (type == NewGameType.ENewPlayGame) {
            View v = rootView.findViewById(R.id.load_game_btn);
            if (v != null) {
                v.setVisibility(View.GONE);
            }
        } else if (type == NewGameType.ENewDeduceGame) {
            View v = rootView.findViewById(R.id.strength_text_container);
            if (v != null) {
                v.setVisibility(View.GONE);
            }

            v = rootView.findViewById(R.id.strength_container);
            if (v != null) {
                v.setVisibility(View.GONE);
            }

            v = rootView.findViewById(R.id.player_color_container);
            if (v != null) {
                v.setVisibility(View.GONE);
            }
        } else {
            Global.DAssert(false);
        }
    }

    /**
     * Reports whether one of the show methods has run without a later close, start or load.
     */
    public boolean dlgShown() {
        return isShown;
    }

    /**
     * Closes through the same path as the close button, passing a null view, and leaves the
     * delegate uncalled.
     */
    public void hideDlg() {
        closeBtnListener.onClick(null);
    }

    /**
     * Attaches the panel to _container filling it; rootView consumes all touches, so views beneath
     * get none while it is shown.
     */
    public void showWithActivity(RelativeLayout _container, NewGameDelegate _callback) {
        callback = _callback;
        container = _container;
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        container.addView(rootView, lp);
        isShown = true;
    }

    /**
     * Shows the panel as a focusable popup covering the screen from the top-left corner of
     * parent's window.
     */
    public void showWithPopupWindow(View parent, NewGameDelegate _callback) {
        callback = _callback;
        // The final true makes the popup focusable, so it takes key and touch focus from the
        // window behind it.
        popupWindow = new PopupWindow(rootView, android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT, true);
        popupWindow.setTouchable(true);
        // Returning false lets every touch reach the popup's views through normal dispatch.
        popupWindow.setTouchInterceptor(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return false;
            }
        });
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.showAtLocation(parent, Gravity.TOP | Gravity.LEFT, 0, 0);
        isShown = true;
    }

    /**
     * Picks the pad layout, the normal phone layout for screens over 4 inches, or the small layout
     * otherwise, then measures it and wires every control.
     */
    void initView(Context context) {
        if (Global.getgInstance().screenType == Global.DeviceScreenType.EDevicePad) {
            rootView = View.inflate(context, R.layout.pad_popup_dialog_new_game, null);
        } else {
            if (Global.getgInstance().screenInch > 4) {
                rootView = View.inflate(context, R.layout.popup_dialog_new_game, null);
            } else {
                rootView = View.inflate(context, R.layout.popup_dialog_new_game_small, null);
            }
        }
        // Consuming every touch on the root keeps taps on empty panel areas from reaching views
        // behind it.
        rootView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return true;
            }
        });
        // Passing 0 for both specs measures without size limits, so the slider background widths
        // are known before any layout pass.
        rootView.measure(0, 0);

        huaKuaiBackground1 = (ImageView) rootView.findViewById(R.id.huaKuai_1_back);
        huaKuai1 = rootView.findViewById(R.id.huakuai_1);
        huaKuaiFrame1 = rootView.findViewById(R.id.huaKuai1Frame);

        // With a measured width of 200 the stops are 0, 50, 100, 150 and 200.
        float backWidth = huaKuaiBackground1.getMeasuredWidth();
        posArray1[0] = 0;
        posArray1[1] = backWidth / 4.0f;
        posArray1[2] = 2.0f * backWidth / 4.0f;
        posArray1[3] = 3.0f * backWidth / 4.0f;
        posArray1[4] = 4.0f * backWidth / 4.0f;
        // Touches go to the frame, not the handle, so a drag can continue past the handle's edges.
        huaKuaiFrame1.setOnTouchListener(strengthHuaKuaiListener);

        huaKuaiBackground2 = (ImageView) rootView.findViewById(R.id.huaKuai_2_back);
        huaKuai2 = rootView.findViewById(R.id.huakuai_2);
        huaKuaiFrame2 = rootView.findViewById(R.id.huaKuai2Frame);

        backWidth = huaKuaiBackground2.getMeasuredWidth();
        posArray2[0] = 0;
        posArray2[1] = backWidth / 4.0f;
        posArray2[2] = 2.0f * backWidth / 4.0f;
        posArray2[3] = 3.0f * backWidth / 4.0f;
        posArray2[4] = 4.0f * backWidth / 4.0f;
        huaKuaiFrame2.setOnTouchListener(timeLimitHuaKuaiListener);

        Button startBtn = (Button)rootView.findViewById(R.id.newGameDlgStartBtn);
        startBtn.setTypeface(ChessUtils.getInstance().getChessFont());

        TextView titleTextView = (TextView) rootView.findViewById(R.id.newGameDlgTitle);
        titleTextView.setTypeface(ChessUtils.getInstance().getChessFont());

        Button closeBtn = (Button) rootView.findViewById(R.id.newGameDlgCloseBtn);
        closeBtn.setOnClickListener(closeBtnListener);

        Button startBtn1 = (Button) rootView.findViewById(R.id.newGameDlgStartBtn);
        startBtn1.setOnClickListener(startBtnListener);

        Button whiteBtn = (Button) rootView.findViewById(R.id.newGameDlgPlayColorWhiteBtn);
        Button blackBtn = (Button) rootView.findViewById(R.id.newGameDlgPlayColorBlackBtn);
        whiteBtn.setOnClickListener(playColorWhiteBtnListener);
        blackBtn.setOnClickListener(playColorBalckBtnListener);
        // Any value other than 1 selects black.
        if (curPlayerColor == 1) {
            playColorWhiteBtnListener.onClick(null);
        } else {
            playColorBalckBtnListener.onClick(null);
        }

        Button defaultBtn = (Button) rootView.findViewById(R.id.newGameDlgSetupBoardBtnDefault);
        Button customBtn = (Button) rootView.findViewById(R.id.newGameDlgSetupBoardBtnCustom);
        defaultBtn.setOnClickListener(setupBoardDefaultBtnListener);
        customBtn.setOnClickListener(setupBoardCustomBtnListener);
        // Selects the default board at start, which also sets fenString to the standard start
        // position.
        setupBoardDefaultBtnListener.onClick(null);

        // Puts each handle at the stop for the index found in the constructor.
        huaKuai1.setX(posArray1[curStrength]);
        huaKuai2.setX(posArray2[curTimeLimit]);

        View loadgame = rootView.findViewById(R.id.load_game_btn);
        if (loadgame != null) {
            loadgame.setOnClickListener(load_game_click_listener);
        }
    }

    /**
     * Marks white as chosen: swaps the background image and text colors so the white button looks
     * active, and stores 1.
     */
    View.OnClickListener playColorWhiteBtnListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            ImageView bgImageView = (ImageView) rootView.findViewById(R.id.newGameDlgPlayColorBack);
            bgImageView.setBackgroundResource(R.drawable.ipad_white);

            Button whiteBtn = (Button) rootView.findViewById(R.id.newGameDlgPlayColorWhiteBtn);
            int textColor = MyApplication.getAppContext().getResources().getColor(R.color.light_yellow_color);
            whiteBtn.setTextColor(textColor);

            Button blackBtn = (Button) rootView.findViewById(R.id.newGameDlgPlayColorBlackBtn);
            textColor = MyApplication.getAppContext().getResources().getColor(R.color.black_yellow_color);
            blackBtn.setTextColor(textColor);

            curPlayerColor = 1;
        }
    };

    /**
     * Mirror of the white handler: black background image, highlighted black button, and
     * curPlayerColor 2.
     */
    View.OnClickListener playColorBalckBtnListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            ImageView bgImageView = (ImageView) rootView.findViewById(R.id.newGameDlgPlayColorBack);
            bgImageView.setBackgroundResource(R.drawable.ipad_black);

            Button whiteBtn = (Button) rootView.findViewById(R.id.newGameDlgPlayColorWhiteBtn);
            int textColor = MyApplication.getAppContext().getResources().getColor(R.color.black_yellow_color);
            whiteBtn.setTextColor(textColor);

            Button blackBtn = (Button) rootView.findViewById(R.id.newGameDlgPlayColorBlackBtn);
            textColor = MyApplication.getAppContext().getResources().getColor(R.color.light_yellow_color);
            blackBtn.setTextColor(textColor);

            curPlayerColor = 2;
        }
    };

    /**
     * Marks the default board as chosen and resets fenString to Global.startPosFEN; its body runs
     * only when Global.needReturn(view) is false.
     */
    View.OnClickListener setupBoardDefaultBtnListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (!Global.needReturn(view)) {
                ImageView bgImageView = (ImageView) rootView.findViewById(R.id.newGameDlgSetupBoardBack);
                bgImageView.setBackgroundResource(R.drawable.ipad_white);

                Button defaultBtn = (Button) rootView.findViewById(R.id.newGameDlgSetupBoardBtnDefault);
                int textColor = MyApplication.getAppContext().getResources().getColor(R.color.light_yellow_color);
                defaultBtn.setTextColor(textColor);

                Button customBtn = (Button) rootView.findViewById(R.id.newGameDlgSetupBoardBtnCustom);
                textColor = MyApplication.getAppContext().getResources().getColor(R.color.black_yellow_color);
                customBtn.setTextColor(textColor);

                fenString = Global.startPosFEN;
            }
        }
    };

    /**
     * Asks the delegate to open the board editor, then waits for its result broadcast; the
     * selection does not change here but in the receiver.
     */
    View.OnClickListener setupBoardCustomBtnListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (!Global.needReturn(view)) {
                if (callback != null) {
                    callback.customFenClicked();
                }

                // Registration happens only once, however many times Custom is tapped before a
                // result arrives.
                if (receiver == null) {
                    receiver = new EditBoardResultReceiver();
                    IntentFilter filter = new IntentFilter();
                    filter.addAction("com.hangxunspace.freechess.editboard");
                    // On API 33 and later the receiver is registered as not exported, so only
                    // broadcasts from this app reach it.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        MyApplication.getAppContext().registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
                    } else {
                        MyApplication.getAppContext().registerReceiver(receiver, filter);
                    }
                }
            }
        }
    };

    /**
     * Clears callback first so the delegate is never called for a closed panel, then removes the
     * panel from whichever host shows it.
     */
    View.OnClickListener closeBtnListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (!Global.needReturn(view)) {
                callback = null;
                if (popupWindow != null) {
                    popupWindow.dismiss();
                    popupWindow = null;
                }

                if (container != null) {
                    container.removeView(rootView);
                    container = null;
                }

                isShown = false;
            }
        }
    };

    /**
     * Hands the chosen settings to the delegate, converting the two slider indexes into values
     * from the Global arrays.
     */
    View.OnClickListener startBtnListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (!Global.needReturn(view)) {
                if (popupWindow != null) {
                    popupWindow.dismiss();
                    popupWindow = null;
                }

                // For example curStrength 2 and curTimeLimit 4 send Global.StrengthArray[2] and
                // Global.timeLimitArray[4].
                callback.didFinishedNewGameSettingWith(curPlayerColor, Global.StrengthArray[curStrength], fenString, Global.timeLimitArray[curTimeLimit]);
                callback = null;

                if (container != null) {
                    container.removeView(rootView);
                    container = null;
                }

                isShown = false;
            }
        }
    };

    /**
     * Receives the edited board as the newgameresult string extra, selects Custom, and stops
     * listening afterwards.
     */
    public class EditBoardResultReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String result = intent.getStringExtra("newgameresult");
            // A missing or empty result counts as cancelled editing and restores the default board
            // and its highlight.
            if (result == null || result.length() <= 0) {
                setupBoardDefaultBtnListener.onClick(null);
            } else {
                fenString = result;
                ImageView bgImageView = (ImageView) rootView.findViewById(R.id.newGameDlgSetupBoardBack);
                bgImageView.setBackgroundResource(R.drawable.ipad_black);

                Button defaultBtn = (Button) rootView.findViewById(R.id.newGameDlgSetupBoardBtnDefault);
                int textColor = MyApplication.getAppContext().getResources().getColor(R.color.black_yellow_color);
                defaultBtn.setTextColor(textColor);

                Button customBtn = (Button) rootView.findViewById(R.id.newGameDlgSetupBoardBtnCustom);
                textColor = MyApplication.getAppContext().getResources().getColor(R.color.light_yellow_color);
                customBtn.setTextColor(textColor);
            }

            // Unregistering after each result means a later Custom tap registers a fresh receiver.
            if (receiver != null) {
                MyApplication.getAppContext().unregisterReceiver(receiver);
                receiver = null;
            }
        }
    }

    /**
     * Drag handler for the strength slider: capture on touch-down near the handle, clamped follow
     * on move, and snap to the nearest stop on release.
     */
    View.OnTouchListener strengthHuaKuaiListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            float tempX;
            float tempY;
            int action = motionEvent.getAction();
            // Masking removes the pointer index bits, so only the action kind is compared.
            switch (action & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN: {
                    // The hit area starts 10 px left of and above the handle, clamped at 0; a
                    // handle at x 50, y 5 with size 30 by 40 gives the rect 40, 0, 80, 50.
                    tempX = huaKuai1.getX() - 10;
                    tempX = tempX < 0 ? 0 : tempX;

                    tempY = huaKuai1.getY() - 10;
                    tempY = tempY < 0 ? 0 : tempY;

                    Rect buttonArea = new Rect((int)tempX, (int)tempY, (int)(huaKuai1.getMeasuredWidth() + tempX + 10), (int)(huaKuai1.getMeasuredHeight() + tempY + 10));

                    tempX = motionEvent.getX();
                    tempY = motionEvent.getY();

                    if (buttonArea.contains((int)tempX, (int)tempY)) {
                        // Capture saves where the finger and the handle started, so later events
                        // move the handle by the finger's travel.
                        touchStartX1 = motionEvent.getX();
                        huaKuaiStartX1 = huaKuai1.getTranslationX();
                        isHuakuai1Captured = true;
                    } else {
                        isHuakuai1Captured = false;
                    }

                    break;
                }

                // Release snaps to the stop closest to the dragged position and makes that stop's
                // index the new strength.
                case MotionEvent.ACTION_UP: {
                    if (isHuakuai1Captured) {
                        float curStartX = motionEvent.getX() - touchStartX1;
                        float realStartX = huaKuaiStartX1 + curStartX;

                        // Snap to the nearest of the five slider positions
                        int find = -1;
                        float minOffset = 100000;
                        // With stops 0, 50, 100, 150, 200 and a position of 130 the distances are
                        // 130, 80, 30, 20 and 70, so index 3 wins.
                        for (int i = 0; i < 5; i++) {
                            float offset = realStartX - posArray1[i];
                            offset = offset < 0 ? 0 - offset : offset;
                            if (offset < minOffset) {
                                minOffset = offset;
                                find = i;
                            }
                        }

                        // The handle animates over 100 ms from its current x to the chosen stop.
                        ObjectAnimator anim = ObjectAnimator.ofFloat(huaKuai1, "x", new float[]{huaKuai1.getX(), posArray1[find]});
                        anim.setDuration(100);
                        anim.start();
                        curStrength = find;
                    }

                    isHuakuai1Captured = false;
                    break;
                }

                // While captured, the handle follows the finger but is held between the first and
                // last stops.
                case MotionEvent.ACTION_MOVE: {
                    if (isHuakuai1Captured) {
                        float curStartX = motionEvent.getX() - touchStartX1;
                        float realStartX = huaKuaiStartX1 + curStartX;

                        if (realStartX < posArray1[0]) {
                            realStartX = posArray1[0];
                        }
                        if (realStartX > posArray1[4]) {
                            realStartX = posArray1[4];
                        }

                        huaKuai1.setX(realStartX);
                    }
                    break;
                }

                // A cancelled gesture keeps an index only if the handle sits exactly on a stop;
                // any other position sets index 0.
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_OUTSIDE: {
                    if (isHuakuai1Captured) {
                        if (huaKuai1.getX() == posArray1[0]) {
                            curStrength = 0;
                        } else if (huaKuai1.getX() == posArray1[1]) {
                            curStrength = 1;
                        } else if (huaKuai1.getX() == posArray1[2]) {
                            curStrength = 2;
                        } else if (huaKuai1.getX() == posArray1[3]) {
                            curStrength = 3;
                        } else if (huaKuai1.getX() == posArray1[4]) {
                            curStrength = 4;
                        } else {
                            curStrength = 0;
                        }
                    }

                    isHuakuai1Captured = false;
                    break;
                }
            }

            // Returning true keeps this frame receiving the rest of each gesture.
            return true;
        }
    };

    /**
     * Same capture, drag, snap and cancel logic as the strength slider, applied to the time-limit
     * handle and curTimeLimit.
     */
    View.OnTouchListener timeLimitHuaKuaiListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            float tempX;
            float tempY;
            int action = motionEvent.getAction();
            switch (action & MotionEvent.ACTION_MASK) {
                // Hit area is the handle's bounds grown by 10 px left and above, clamped at 0.
                case MotionEvent.ACTION_DOWN: {
                    tempX = huaKuai2.getX() - 10;
                    tempX = tempX < 0 ? 0 : tempX;

                    tempY = huaKuai2.getY() - 10;
                    tempY = tempY < 0 ? 0 : tempY;

                    Rect buttonArea = new Rect((int)tempX, (int)tempY, (int)(huaKuai2.getMeasuredWidth() + tempX + 10), (int)(huaKuai2.getMeasuredHeight() + tempY + 10));

                    tempX = motionEvent.getX();
                    tempY = motionEvent.getY();

                    if (buttonArea.contains((int)tempX, (int)tempY)) {
                        touchStartX2 = motionEvent.getX();
                        huaKuaiStartX2 = huaKuai2.getTranslationX();
                        isHuakuai2Captured = true;
                    } else {
                        isHuakuai2Captured = false;
                    }

                    break;
                }

                // Snaps to the nearest of the five time-limit stops and stores its index.
                case MotionEvent.ACTION_UP: {
                    if (isHuakuai2Captured) {
                        float curStartX = motionEvent.getX() - touchStartX2;
                        float realStartX = huaKuaiStartX2 + curStartX;

                        // Snap to the nearest of the five slider positions
                        int find = -1;
                        float minOffset = 100000;
                        for (int i = 0; i < 5; i++) {
                            float offset = realStartX - posArray2[i];
                            offset = offset < 0 ? 0 - offset : offset;
                            if (offset < minOffset) {
                                minOffset = offset;
                                find = i;
                            }
                        }

                        ObjectAnimator anim = ObjectAnimator.ofFloat(huaKuai2, "x", new float[]{huaKuai2.getX(), posArray2[find]});
                        anim.setDuration(100);
                        anim.start();
                        curTimeLimit = find;
                    }

                    isHuakuai2Captured = false;
                    break;
                }

                // Keeps the time-limit handle between posArray2[0] and posArray2[4] while
                // dragging.
                case MotionEvent.ACTION_MOVE: {
                    if (isHuakuai2Captured) {
                        float curStartX = motionEvent.getX() - touchStartX2;
                        float realStartX = huaKuaiStartX2 + curStartX;

                        if (realStartX < posArray2[0]) {
                            realStartX = posArray2[0];
                        }
                        if (realStartX > posArray2[4]) {
                            realStartX = posArray2[4];
                        }

                        huaKuai2.setX(realStartX);
                    }
                    break;
                }

                // Only an exact match with a stop keeps that index; otherwise the time limit
                // becomes index 0.
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_OUTSIDE: {
                    if (isHuakuai2Captured) {
                        if (huaKuai2.getX() == posArray2[0]) {
                            curTimeLimit = 0;
                        } else if (huaKuai2.getX() == posArray2[1]) {
                            curTimeLimit = 1;
                        } else if (huaKuai2.getX() == posArray2[2]) {
                            curTimeLimit = 2;
                        } else if (huaKuai2.getX() == posArray2[3]) {
                            curTimeLimit = 3;
                        } else if (huaKuai2.getX() == posArray2[4]) {
                            curTimeLimit = 4;
                        } else {
                            curTimeLimit = 0;
                        }
                    }

                    isHuakuai2Captured = false;
                    break;
                }
            }

            // Consuming every event lets the frame get the move and up events that follow
            // touch-down.
            return true;
        }
    };
}
