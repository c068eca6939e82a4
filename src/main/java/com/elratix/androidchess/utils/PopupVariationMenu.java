/*
 * Shows a full-window popup of up to ten titled buttons plus a cancel button. A tap on a button
 * runs the matching item's listener, then detaches the menu view, dismisses the popup and clears
 * it; cancel does the same teardown without running a listener. A single shared instance holds the
 * menu view, arrays, items and popup, and initView must run before showVariationMenu. Because
 * popupWindow is cleared after each close, and a show request made while the popup is on screen is
 * ignored, isShown reports whether a menu is currently displayed.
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

public class PopupVariationMenu {

    private static PopupVariationMenu ourInstance = new PopupVariationMenu();

    ArrayList<VariationMenuItem> items;

    public static PopupVariationMenu getInstance() {
        return ourInstance;
    }

    private PopupVariationMenu() {

    }

    /**
     * Inflates the pad or phone layout by screen type and caches ten rows and buttons. Each button
     * gets its position as its tag. The cancel button is looked up in whatever menuView holds,
     * even when the context is null.
     */
    public void initView(Context c) {
        if (c != null) {
            if (Global.getgInstance().screenType == Global.DeviceScreenType.EDevicePad)
                menuView = (ViewGroup) View.inflate(c, R.layout.pad_popup_variation_menu, null);
            else
                menuView = (ViewGroup) View.inflate(c, R.layout.popup_variation_menu, null);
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
        }
        for (int i=0; i<menuButtons.length; i++) {
            menuButtons[i].setOnClickListener(buttonListener);
            menuButtons[i].setTag(new Integer(i));
        }

        Button cancelBtn = (Button) menuView.findViewById(R.id.variation_cancel);
        cancelBtn.setOnClickListener(cancelButtonListener);
    }

    /**
     * Returns false before the first show and after either listener clears popupWindow.
     */
    public boolean isShown() {
        if (popupWindow != null && popupWindow.isShowing())
            return true;
        return false;
    }

    public void showVariationMenu(View anchor, ArrayList<VariationMenuItem> items) {

            // A request made while the menu is showing neither replaces the items nor reopens the
            // popup.
            if (isShown()) {
                return;
            }

            // A popup that still exists but is no longer showing was closed without going through
            // the listeners. Detaching menuView from its old parent lets the new PopupWindow use
            // it as content, since an Android view can have only one parent.
            if (popupWindow != null) {
                ViewGroup parent = (ViewGroup) menuView.getParent();
                if (parent != null)
                    parent.removeView(menuView);

                popupWindow.dismiss();
                popupWindow = null;
            }

            // With an empty list nothing is shown, although any stale popup has already been
            // cleared above.
            if (items.size() > 0) {
            this.items = items;

            int it = 0;
            for (VariationMenuItem item: items) {
                if (it > menuItems.length - 1)
                    break;
                menuItems[it].setVisibility(View.VISIBLE);
                menuButtons[it].setText(item.title);
                it++;
            }

            for (int i=it; i<menuItems.length; i++) {
                menuItems[i].setVisibility(View.GONE);
            }

            // MATCH_PARENT in both directions, placed at offset (0, 0) from the top-left, makes
            // the menu cover the anchor's whole window. The anchor only supplies that window.
            popupWindow = new PopupWindow(menuView,
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    true);
            popupWindow.setTouchable(true);

            popupWindow.setTouchInterceptor(new View.OnTouchListener() {

                public boolean onTouch(View v, MotionEvent event) {
                    return false;
                }
            });

            popupWindow.setBackgroundDrawable(new BitmapDrawable());

            popupWindow.showAtLocation(anchor, Gravity.LEFT | Gravity.TOP, 0, 0);
        }
    }

    /**
     * VariationMenuItem is a non-static inner class, so it is created through an instance, for
     * example getInstance().new VariationMenuItem(). A null listener makes a tap only close the
     * menu.
     */
    public class VariationMenuItem {
        public String title;
        public View.OnClickListener listener;
    }

    PopupWindow popupWindow = null;
    final int itemNum = 10;
    private View menuView;
    private View[] menuItems = new View[itemNum];
    private Button[] menuButtons = new Button[itemNum];

    /**
     * Runs the item's listener first, then tears the popup down. Setting popupWindow to null makes
     * isShown return false and lets the next show build a fresh popup.
     */
    View.OnClickListener buttonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Button btn = (Button) v;
            int index = (Integer)btn.getTag();
            if (items.get(index).listener != null) {
                items.get(index).listener.onClick(v);
            }

            ViewGroup parent = (ViewGroup) menuView.getParent();
            if (parent != null)
                parent.removeView(menuView);

            popupWindow.dismiss();
            popupWindow = null;
        }
    };

    View.OnClickListener cancelButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ViewGroup parent = (ViewGroup) menuView.getParent();
            if (parent != null)
                parent.removeView(menuView);

            popupWindow.dismiss();
            popupWindow = null;
        }
    };



}
