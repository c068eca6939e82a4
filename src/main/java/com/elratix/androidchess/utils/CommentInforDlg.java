/*
 * Shows a comment's text in a full-screen popup that is closed with its back button.
 */
package com.elratix.androidchess.utils;

import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elratix.androidchess.MyApplication;
import com.elratix.androidchess.R;

public class CommentInforDlg {
    /**
     * Kept static so that the back button's listener can dismiss the popup and clear the
     * reference; each call replaces it with a new popup.
     */
    static PopupWindow popupWindow = null;
    public static void showCommentWindow(View anchor, String text) {
        View  v;


        if (Global.getgInstance().screenType == Global.DeviceScreenType.EDevicePad) {
            v = View.inflate(MyApplication.getAppContext(), R.layout.pad_dialog_comment_infor, null);
        } else {
            v = View.inflate(MyApplication.getAppContext(), R.layout.dialog_comment_infor, null);
        }

        View back = v.findViewById(R.id.commentBackBtn);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (popupWindow != null) {
                    popupWindow.dismiss();
                    popupWindow = null;
                }
            }
        });

        TextView tv = v.findViewById(R.id.commentTextView);
        tv.setText(text);

         // Focusable is true, so the popup receives key events, including Back.
         popupWindow = new PopupWindow(v, RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT,
                 true);
// 设置PopupWindow可触摸
        popupWindow.setTouchable(true);

// 设置非PopupWindow区域可触摸
        popupWindow.setTouchInterceptor(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning false passes every touch on to the popup's normal handling.
                return false;
            }
        });

        // 如果不设置PopupWindow的背景，无论是点击外部区域还是Back键都无法dismiss弹框
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        // The anchor only supplies the window; the popup is placed at the top-left corner at 0,0
        // and, being MATCH_PARENT, fills that window.
        popupWindow.showAtLocation(anchor, Gravity.LEFT | Gravity.TOP, 0, 0);

    }


}
