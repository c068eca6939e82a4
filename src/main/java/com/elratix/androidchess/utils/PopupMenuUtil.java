/*
 * Shows a popup list of up to fifteen titled buttons, either centred over a board view or placed
 * next to an anchor view. A tap on a button runs the matching item's listener and then dismisses
 * the popup. One shared instance holds the inflated menu view, its row and button arrays, the
 * current item list and the current PopupWindow. initView must run before either show method,
 * because both show methods and the click handler read those arrays. Each show call with a
 * non-empty list replaces the stored items and wraps the same menu view in a new PopupWindow.
 */
package com.elratix.androidchess.utils;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupWindow;

import com.elratix.androidchess.R;

import java.util.ArrayList;

public class PopupMenuUtil {

    /**
     * Created eagerly, and getInstance returns only this object, so every caller shares the same
     * menu view, item list and popup.
     */
    private static PopupMenuUtil ourInstance = new PopupMenuUtil();

    /**
     * Holds the items from the latest non-empty show call. buttonListener indexes into this list
     * by button tag, so its order must match the buttons that were given titles.
     */
    ArrayList<MenuItem> items;

    public static PopupMenuUtil getInstance() {
        return ourInstance;
    }

    private PopupMenuUtil() {

    }

    /**
     * Inflates the pad or phone layout, chosen by the global screen type, and caches fifteen row
     * views and their buttons. The listener loop below runs whether or not a context was passed,
     * so with a null context it reuses the buttons cached by an earlier call.
     */
    public void initView(Context c) {
        if (c != null) {
            if (Global.getgInstance().screenType == Global.DeviceScreenType.EDevicePad)
                menuView = (ViewGroup) View.inflate(c, R.layout.pad_popup_menu_layout, null);
            else
                menuView = (ViewGroup) View.inflate(c, R.layout.popup_menu_layout, null);
            // Slot i holds the views with ids menuItem(i+1) and menuButton(i+1). Rows are shown or
            // hidden, while the buttons carry the titles and the tags.
            menuItems[0] = menuView.findViewById(R.id.menuItem1);
            menuItems[1] = menuView.findViewById(R.id.menuItem2);
            menuItems[2] = menuView.findViewById(R.id.menuItem3);
            menuItems[3] = menuView.findViewById(R.id.menuItem4);
            menuItems[4] = menuView.findViewById(R.id.menuItem5);
            menuItems[5] = menuView.findViewById(R.id.menuItem6);
            menuItems[6] = menuView.findViewById(R.id.menuItem7);
            menuItems[7] = menuView.findViewById(R.id.menuItem8);
            menuItems[8] = menuView.findViewById(R.id.menuItem9);
            menuItems[9] = menuView.findViewById(R.id.menuItem10);
            menuItems[10] = menuView.findViewById(R.id.menuItem11);
            menuItems[11] = menuView.findViewById(R.id.menuItem12);
            menuItems[12] = menuView.findViewById(R.id.menuItem13);
            menuItems[13] = menuView.findViewById(R.id.menuItem14);
            menuItems[14] = menuView.findViewById(R.id.menuItem15);
            menuButtons[0] = (Button)menuView.findViewById(R.id.menuButton1);
            menuButtons[1] = (Button)menuView.findViewById(R.id.menuButton2);
            menuButtons[2] = (Button)menuView.findViewById(R.id.menuButton3);
            menuButtons[3] = (Button)menuView.findViewById(R.id.menuButton4);
            menuButtons[4] = (Button)menuView.findViewById(R.id.menuButton5);
            menuButtons[5] = (Button)menuView.findViewById(R.id.menuButton6);
            menuButtons[6] = (Button)menuView.findViewById(R.id.menuButton7);
            menuButtons[7] = (Button)menuView.findViewById(R.id.menuButton8);
            menuButtons[8] = (Button)menuView.findViewById(R.id.menuButton9);
            menuButtons[9] = (Button)menuView.findViewById(R.id.menuButton10);
            menuButtons[10] = (Button)menuView.findViewById(R.id.menuButton11);
            menuButtons[11] = (Button)menuView.findViewById(R.id.menuButton12);
            menuButtons[12] = (Button)menuView.findViewById(R.id.menuButton13);
            menuButtons[13] = (Button)menuView.findViewById(R.id.menuButton14);
            menuButtons[14] = (Button)menuView.findViewById(R.id.menuButton15);
        }
        // Tag i records the button's position, and buttonListener reads it back to pick
        // items.get(i).
        for (int i=0; i<menuButtons.length; i++) {
            menuButtons[i].setOnClickListener(buttonListener);
            menuButtons[i].setTag(new Integer(i));
        }
    }

    /**
     * Centres the popup over the board and does not read orien. With an empty list nothing
     * happens, and the previous items and popup stay as they were.
     */
    public void showMenuInBoard(View board, MenuOrientation orien, ArrayList<MenuItem> items) {
        if (items.size() > 0) {
            this.items = items;

            int it = 0;
            // Fills rows in list order, and items past the fifteenth are never shown. Example:
            // with 3 items, rows 0 to 2 become visible with those titles and rows 3 to 14 are
            // hidden by the next loop.
            for (MenuItem item: items) {
                if (it > menuItems.length - 1)
                    break;
                menuItems[it].setVisibility(View.VISIBLE);
                menuButtons[it].setText(item.title);
                it++;
            }

            // Hides the leftover rows so titles from an earlier, longer list do not remain on
            // screen.
            for (int i=it; i<menuItems.length; i++) {
                menuItems[i].setVisibility(View.GONE);
            }

            // WRAP_CONTENT sizes the popup to the measured menu, and the focusable flag lets the
            // popup take key input.
            popupWindow = new PopupWindow(menuView,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    true);
            popupWindow.setTouchable(true);

            // Returning false passes every touch on to the popup's normal handling.
            popupWindow.setTouchInterceptor(new View.OnTouchListener() {

                public boolean onTouch(View v, MotionEvent event) {
                    return false;
                }
            });

            // Gives the window a non-null background, which PopupWindow relies on to dismiss on
            // outside touches.
            popupWindow.setBackgroundDrawable(new BitmapDrawable());

            int[] location = new int[2];
            board.getLocationOnScreen(location);

            // Measuring with a zero (UNSPECIFIED) spec yields the menu's natural size, which the
            // centring offsets below need before the popup has been laid out.
            menuView.measure(0, 0);
            int height = menuView.getMeasuredHeight();

            // Offsets are from the window's top-left. Example: with an 800x800 board and a 200x300
            // menu, x = 400 - 100 = 300 and y = 400 - 150 = 250.
            popupWindow.showAtLocation(board, Gravity.LEFT|Gravity.TOP,
                    board.getMeasuredWidth() /2 - menuView.getMeasuredWidth() /2, board.getMeasuredHeight() /2 -menuView.getMeasuredHeight() /2);
        }
    }

    /**
     * Places the popup next to anchor: EMenuShowUp puts it above the anchor, and any other value,
     * including null, drops it down below the anchor.
     */
    public void showMenu(View anchor, MenuOrientation orien, ArrayList<MenuItem> items) {
        if (items.size() > 0) {
            this.items = items;

            int it = 0;
            for (MenuItem item: items) {
                if (it > menuItems.length - 1)
                    break;
                menuItems[it].setVisibility(View.VISIBLE);
                menuButtons[it].setText(item.title);
                it++;
            }

            for (int i=it; i<menuItems.length; i++) {
                menuItems[i].setVisibility(View.GONE);
            }

            popupWindow = new PopupWindow(menuView,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    true);
            popupWindow.setTouchable(true);

            popupWindow.setTouchInterceptor(new View.OnTouchListener() {

                public boolean onTouch(View v, MotionEvent event) {
                    return false;
                }
            });

            popupWindow.setBackgroundDrawable(new BitmapDrawable());

            if (orien == MenuOrientation.EMenuShowBottom)
                popupWindow.showAsDropDown(anchor);
            else if (orien == MenuOrientation.EMenuShowUp) {
                int[] location = new int[2];
                anchor.getLocationOnScreen(location);

                menuView.measure(0, 0);
                int height = menuView.getMeasuredHeight();

                // The popup's right edge lines up with the anchor's right edge, and the popup sits
                // 4 px above it. Example: an anchor at (500, 900) that is 100 wide, with a 200x300
                // menu, gives x = 500 - 200 + 100 = 400 and y = 900 - 300 - 4 = 596.
                popupWindow.showAtLocation(anchor, Gravity.LEFT|Gravity.TOP, location[0] - menuView.getMeasuredWidth() + anchor.getMeasuredWidth() , location[1] - height - 4);
            } else
                popupWindow.showAsDropDown(anchor);


        }
    }

    /**
     * Only showMenu reads this value, and only EMenuShowUp changes placement there.
     */
    public enum MenuOrientation {
        EMenuShowUp,
        EMenuShowBottom,
    }

    /**
     * MenuItem is a non-static inner class, so an instance needs an enclosing object, for example
     * getInstance().new MenuItem(). A null listener makes a tap only dismiss the popup.
     */
    public class MenuItem {
        public String title;
        public View.OnClickListener listener;
    }

    PopupWindow popupWindow = null;
    /**
     * Sets the length of both arrays, and it must equal the number of row and button ids that
     * initView looks up.
     */
    final int itemNum = 15;
    private View menuView;
    private View[] menuItems = new View[itemNum];
    private Button[] menuButtons = new Button[itemNum];

    /**
     * Runs the tapped item's listener before dismissing. It needs items and popupWindow to have
     * been set by a show call.
     */
    View.OnClickListener buttonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Button btn = (Button) v;
            int index = (Integer)btn.getTag();
            if (items.get(index).listener != null) {
                items.get(index).listener.onClick(v);
            }
            popupWindow.dismiss();
        }
    };


}
