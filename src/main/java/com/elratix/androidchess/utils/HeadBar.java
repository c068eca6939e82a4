/*
 * Builds a navigation header bar by inflating a pad or phone layout into this RelativeLayout, then
 * attaches touch listeners to its left and right buttons and sets a chess font on its title. Each
 * touch listener swaps its button image to a pressed drawable on down and restores it on up,
 * cancel or outside. The registered click listener is called only on up. The right button stays
 * gone until setRightImage shows it and stores the two drawable ids its touch listener reads, so
 * that call must come before the right button can be touched.
 */
package com.elratix.androidchess.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elratix.androidchess.R;

public class HeadBar extends RelativeLayout {

    //view
    private View contentView;//父view

    private ImageView leftImage;
    private View headLeftBtn;//左边按钮， 往往点击时会涉及到背景图片的修改

    private ImageView rightImage;
    private View headRightBtn;//右边按钮， 往往点击时会涉及到背景图片的修改, 有时会没有右边入口（此时需要设置图片）
    /**
     * Drawable ids stored by setRightImage and read by the right touch listener; they stay 0 until
     * then, while the right button is still gone.
     */
    private int rightNormalId = 0;
    private int rightPressId = 0;


    private TextView titleTextView;

    //view点击监听器
    private View.OnClickListener leftBtnListener;
    private View.OnClickListener rightBtnListener;
    /**
     * Set on down and cleared on up, cancel or outside.
     */
    boolean leftBtnAlreadyDown = false;
    boolean rightBtnAlreadyDown = false;

    public HeadBar(Context context) {
        super(context);
        initView(context);
    }

    /**
     * Used when inflated from XML; the attributes go only to the superclass, and the content is
     * always built by initView.
     */
    public HeadBar(Context context, AttributeSet attrs) {
        super(context, attrs);

        initView(context);
    }

    public HeadBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        initView(context);
    }

    public void setLeftClickListener(View.OnClickListener leftBtnListener) {
        this.leftBtnListener = leftBtnListener;
    }

    public void setRightClickListener(View.OnClickListener rightBtnListener) {
        this.rightBtnListener = rightBtnListener;
    }

    /**
     * Works after construction only, since every constructor runs initView, which finds the title
     * view.
     */
    public void setBarTitle(String title) {
        titleTextView.setText(title);
    }

    /**
     * 设置导航条右边的图标图片以及可点击
     */
    public void setRightImage(int width, int height, int normalImageId, int pressImageId) {
        rightImage.setVisibility(View.VISIBLE);
        headRightBtn.setVisibility(View.VISIBLE);
        // Measures the inflated content with zero, that is unspecified, measure specs right after
        // the right views become visible.
        contentView.measure(0, 0);

        rightNormalId = normalImageId;
        rightPressId = pressImageId;

        rightImage.setBackgroundResource(normalImageId);
        // Width and height are written into the image's existing layout params as given, in
        // pixels.
        rightImage.getLayoutParams().width = width;
        rightImage.getLayoutParams().height = height;

    }

    View.OnTouchListener leftBtnTouchListener = new OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {

            // Returning true on down keeps the later up, cancel or outside events of the same
            // gesture coming to this listener.
            switch(event.getAction()) {

                case MotionEvent.ACTION_DOWN:
                    leftImage.setImageResource(R.drawable.ipad_back_small_press);

                    leftBtnAlreadyDown = true;

                    return true;
                case MotionEvent.ACTION_UP:

                    leftImage.setImageResource(R.drawable.ipad_back_small);

                    // The click fires on up alone, so a gesture ended by cancel or outside is not
                    // a click; v is the touched button view.
                    if (leftBtnListener != null) {
                        leftBtnListener.onClick(v);
                    }

                    leftBtnAlreadyDown = false;

                    return true;
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_OUTSIDE:

                    leftImage.setImageResource(R.drawable.ipad_back_small);
                    leftBtnAlreadyDown = false;

                    return true;
                default:
                    // Moves and any other actions are not consumed.
                    return false;
            }
        }
    };

    View.OnTouchListener rightBtnTouchListener = new OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {

            switch(event.getAction()) {

                case MotionEvent.ACTION_DOWN:
                    // Sets the foreground image, drawn over the background that setRightImage set.
                    rightImage.setImageResource(rightPressId);

                    rightBtnAlreadyDown = true;

                    return true;
                case MotionEvent.ACTION_UP:

                    rightImage.setImageResource(rightNormalId);

                    if (rightBtnListener != null) {
                        rightBtnListener.onClick(v);
                    }

                    rightBtnAlreadyDown = false;

                    return true;
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_OUTSIDE:

                    rightImage.setImageResource(rightNormalId);
                    rightBtnAlreadyDown = false;

                    return true;
                default:
                    return false;
            }
        }
    };


    void initView(Context context) {

        // Chooses the pad layout only when the global screen type is EDevicePad; any other type
        // gets the phone layout, and both must hold the ids looked up below.
        if (Global.getgInstance().screenType == Global.DeviceScreenType.EDevicePad) {
            contentView = View.inflate(context, R.layout.pad_activity_head_bar, null);
        }
        else {
            contentView = View.inflate(context, R.layout.activity_head_bar, null);
        }

        // Content fills the bar's width and wraps its own height.
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        addView(contentView, lp);

        leftImage = (ImageView) contentView.findViewById(R.id.leftImage);
        headLeftBtn = contentView.findViewById(R.id.headLeftBtnId);
        headLeftBtn.setOnTouchListener(leftBtnTouchListener);

        rightImage = (ImageView) contentView.findViewById(R.id.rightImage);
        headRightBtn = contentView.findViewById(R.id.headRightBtnId);
        headRightBtn.setOnTouchListener(rightBtnTouchListener);

        titleTextView = (TextView) contentView.findViewById(R.id.headBarTitle);

        titleTextView.setTypeface(ChessUtils.getInstance().getChessFont());

        //invisible first
        rightImage.setVisibility(View.GONE);
        // Gone rather than invisible, so the right button takes no space and gets no touches until
        // setRightImage shows it.
        headRightBtn.setVisibility(View.GONE);

    }


}
