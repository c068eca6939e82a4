/*
 * Manages two ad views for the app through one shared instance: a banner pinned to the bottom
 * centre of a RelativeLayout, and a medium-rectangle ad centred in an AbsoluteLayout above a
 * full-screen mask, with a close button. initInstance must run first. It reads the screen size,
 * builds both layouts, starts the first load of each ad and arms a repeating timer that asks for
 * the large ad again while no load of it is in flight. Listener callbacks keep the loading and
 * succeeded flags current, and showLargeAdvInContentView attaches the large layer only after a
 * successful load. The activity lifecycle methods forward pause, resume and destroy to the ad
 * views and stop or restart that timer. Until initInstance has run, getInstance returns null.
 */
package com.elratix.androidchess.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AbsoluteLayout;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.elratix.androidchess.MyApplication;
import com.elratix.androidchess.R;

public class AdvUtil {
    // 大广告
    public AdView adLargeView = null;
    /**
     * Holds the mask, the large ad and the close button, added in that order so that each later
     * child draws above the earlier ones.
     */
    public AbsoluteLayout adLargeViewLayout;
    public boolean advLargeLoadSucceed = false;
    /**
     * Set when a large-ad request is sent and cleared by ChessLargeAdListener, so that the timer
     * never sends a second request while one is pending.
     */
    public boolean advLargeLoading = false;
    Button clbtn = null;
    /**
     * Full-screen view under the large ad; its empty click listener takes clicks so they do not
     * reach the views behind the layer.
     */
    View maskView = null;

    // 小广告
    public AdView adView = null;
    public boolean advLoadSucceed = false;
    public boolean advLoading = false;
    public RelativeLayout adViewLayout;

    /**
     * Raw display size in pixels, read once in initAdv and used only to position the large ad and
     * its close button.
     */
    int screenWidth;
    int screenHeight;

    /**
     * Null until initInstance runs, and null again after releaseInstance, which only drops the
     * reference; the ad views themselves are released by onDestroy.
     */
    private static AdvUtil instance = null;

    /**
     * Height of the banner in device pixels, set in setupAds from the banner ad size.
     */
    protected int advRealPixelHeight;

    private AdvUtil() {
    }

    /**
     * While an instance exists, further calls do nothing and their activity is ignored; after
     * releaseInstance the next call builds everything again.
     */
    public static void initInstance(  Activity mainActivity) {
        if (AdvUtil.instance == null) {
            AdvUtil.instance = new AdvUtil();

            instance.initAdv(mainActivity);
        }
    }

    public static void releaseInstance() {
        AdvUtil.instance = null;
    }


    public static AdvUtil getInstance() {
        return AdvUtil.instance;
    }

    /**
     * Global.fullLoadTime is in seconds, so a value of 30 posts message 899 after 30000 ms; each
     * call queues another message, and stopRequestHandler removes all of them.
     */
    public void startRequestHanlder() {
        // 启动大广告的延迟请求计时.
        requestHandler.sendEmptyMessageDelayed(899, Global.fullLoadTime * 1000);
    }

    public void stopRequestHandler() {
        requestHandler.removeMessages(899);
    }

    public Context getContext() {
       return MyApplication.getAppContext();
    }


    /**
     * Declared as a field initialiser, so it exists before initAdv calls startRequestHanlder; a
     * Handler built with no Looper uses the Looper of the thread that creates AdvUtil.
     */
    Handler requestHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Skips the request while one is pending or after onDestroy has cleared adLargeView,
            // but re-arms in every case, so the chain runs until stopRequestHandler removes it.
            if ( ! advLargeLoading && adLargeView != null) {
                advLargeLoading = true;
                AdRequest adRequest = new AdRequest.Builder().build();
                adLargeView.loadAd(adRequest);
            }
            requestHandler.sendEmptyMessageDelayed(899, Global.fullLoadTime*1000);
        }
    };
    public void onPause() {
        if (adView != null) {
            adView.pause();
        }

        // The timer is stopped while paused so that no large-ad reload fires in the background.
        stopRequestHandler();

        if (adLargeView!= null) {
            adLargeView.pause();
        }
    }

    public void onResume() {
        if (adView != null) {
            adView.resume();
        }

        if (adLargeView != null) {
            adLargeView.resume();
        }

        // The timer restarts after both views resume, so the first reload comes one full interval
        // after resuming.
        startRequestHanlder();
    }



    /**
     * Each view is detached from its layout before destroy and then nulled, which makes the
     * handler and showLargeAdvInContentView skip it afterwards.
     */
    public void onDestroy() {
        if (adView != null) {
            if (adViewLayout != null) {
                adViewLayout.removeView(adView);
            }
            adView.destroy();
            adView = null;
        }

        if (adLargeView != null) {
            if (adLargeViewLayout != null) {
               adLargeViewLayout.removeView( adLargeView);
            }
            adLargeView.destroy();
            adLargeView = null;
        }
    }

    private void initAdv(Activity mainActivity) {
        final Display display = mainActivity.getWindowManager().getDefaultDisplay();

        // Must be read before setupLargeAdvView, which computes the ad and button positions from
        // these values.
        screenWidth = display.getWidth();
        screenHeight = display.getHeight();

        adViewLayout = new RelativeLayout(getContext());
        adLargeViewLayout = new AbsoluteLayout(getContext());
        setupAds();
        setupLargeAdvView();

        startRequestHanlder();
    }

    /**
     * Can rebuild the banner: it clears the layout and destroys any earlier view before making a
     * new one.
     */
    private void setupAds() {
        advLoading = true;
        advLoadSucceed = false;
        adViewLayout.removeAllViews();

        if (adView != null) {
            adView.destroy();
            adView = null;
        }

        adView = new AdView(getContext());
        adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");

        adView.setAdSize(AdSize.BANNER);

        advRealPixelHeight = AdSize.BANNER.getHeightInPixels(getContext());
        adView.setAdListener(new ChessAdListener(getContext()));

        // AdSize.BANNER is 320 by 50 dp; at a density of 3 the banner is 960 by 150 pixels.
        RelativeLayout.LayoutParams view_para = new RelativeLayout.LayoutParams( AdSize.BANNER.getWidthInPixels(getContext()), AdSize.BANNER.getHeightInPixels(getContext()));
        // Pins the banner to bottom centre.
        view_para.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
        view_para.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);

        adView.setLayoutParams(view_para);
        adView.setVisibility(View.VISIBLE);
        adView.setEnabled(true);
        adView.setBackgroundColor(Color.TRANSPARENT);

        adViewLayout.addView(adView);

        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
        // The flags end as loading and not succeeded until ChessAdListener reports back.
        advLoadSucceed = false;

        advLoading = true;
    }

    /**
     * Can rebuild the large layer the same way setupAds rebuilds the banner, starting again with
     * the mask at the bottom of the stack.
     */
    private void setupLargeAdvView() {
        advLargeLoading = true;
        advLargeLoadSucceed = false;
        adLargeViewLayout.removeAllViews();

        if(adLargeView != null) {
            adLargeView.destroy();
            adLargeView = null;
        }

        maskView = new View(getContext());
        maskView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        adLargeViewLayout.addView(maskView,  AbsoluteLayout.LayoutParams.MATCH_PARENT,  AbsoluteLayout.LayoutParams.MATCH_PARENT);
        maskView.setVisibility(View.VISIBLE);

        adLargeView = new AdView(getContext());
        adLargeView.setAdUnitId( Global.fullFakeAdmobId);
        adLargeView.setAdSize(AdSize.MEDIUM_RECTANGLE);

        adLargeView.setAdListener(new ChessLargeAdListener(getContext()));

        AdRequest adRequest = new AdRequest.Builder().build();
        adLargeView.loadAd(adRequest);

        int advWidth = AdSize.MEDIUM_RECTANGLE.getWidthInPixels(getContext());
        int advHeight = AdSize.MEDIUM_RECTANGLE.getHeightInPixels(getContext());

        // Centres the rectangle: a 1080 by 1920 screen and a 900 by 750 pixel ad (300 by 250 dp at
        // density 3) give x = 90 and y = 585.
        AbsoluteLayout.LayoutParams param = new AbsoluteLayout.LayoutParams(AbsoluteLayout.LayoutParams.WRAP_CONTENT, AbsoluteLayout.LayoutParams.WRAP_CONTENT, (screenWidth-advWidth)/2, (screenHeight-advHeight)/2);
         adLargeView.setLayoutParams(param);
        adLargeView.setVisibility(View.VISIBLE);

        clbtn = new Button(getContext());
        clbtn.setOnClickListener(closeButtonClick);
        clbtn.setBackgroundResource(R.drawable.admob_close_small_1);

        int smallsize = Global.dip2px(Global.imgSize);
        // Places the button 40 pixels right of and below the ad's top-left corner; with the
        // numbers above that is x = 130 and y = 625.
        AbsoluteLayout.LayoutParams btnparam = new AbsoluteLayout.LayoutParams(smallsize, smallsize, screenWidth/2-advWidth/2+40, screenHeight/2-advHeight/2+40);
        btnparam.width = smallsize;
        btnparam.height = smallsize;
        clbtn.setLayoutParams(btnparam);
        clbtn.setVisibility(View.VISIBLE);

        adLargeView.setEnabled(true);
        adLargeView.setBackgroundColor(Color.BLUE);

        maskView.setVisibility(View.VISIBLE);
        adLargeView.setVisibility(View.VISIBLE);
        clbtn.setVisibility(View.VISIBLE);

        // Added after the mask and before the button, so the button is the top child and receives
        // touches over the ad.
        adLargeViewLayout.addView( adLargeView);
        adLargeViewLayout.addView(clbtn);
    }

    /**
     * Unlike showLargeAdvInContentView, this method does not detach the banner layout from a
     * previous parent first.
     */
    public void showBannerAdvInContentView(RelativeLayout container) {
        if (container != null) {
            container.addView(adViewLayout,new ViewGroup.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT,  ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }

    public void hideBannerAdvInContentView(RelativeLayout container) {
        if (container != null) {
            container.removeView(adViewLayout);
        }
    }

    /**
     * Shows nothing until a large ad has loaded. The layer is taken off any current parent first,
     * because addView rejects a child that already has a parent; this lets it move between
     * containers or be shown again.
     */
    public void showLargeAdvInContentView(RelativeLayout container) {
        if (adLargeView!= null && advLargeLoadSucceed) {
            if (container != null) {
                if (adLargeViewLayout != null) {
                    ViewParent parent = adLargeViewLayout.getParent();
                    if (parent != null) {
                        ViewGroup parentGroup = (ViewGroup)parent;
                        parentGroup.removeView(adLargeViewLayout);
                    }
                }
                container.addView(adLargeViewLayout,new RelativeLayout.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT,  ViewGroup.LayoutParams.MATCH_PARENT));
            }
        }
    }

    /**
     * Only detaches the layer; the loaded ad and the succeeded flag stay as they are, so the layer
     * can be shown again without a new load.
     */
    void hideLargeAdv() {
        if (adLargeViewLayout!= null) {
            ViewParent parent = adLargeViewLayout.getParent();
            if (parent != null) {
                ViewGroup parentGroup = (ViewGroup)parent;
                parentGroup.removeView(adLargeViewLayout);
            }
        }
    }

    class  ChessAdListener extends AdListener {
        public ChessAdListener(Context context) {

        }
        @Override
        public void onAdLoaded() {
            advLoading = false;
            advLoadSucceed = true;

        }
        @Override
        public void onAdFailedToLoad(int errorCode) {
            advLoading = false;
            advLoadSucceed = false;

            switch (errorCode) {
                case AdRequest.ERROR_CODE_INTERNAL_ERROR:
                    break;
                case AdRequest.ERROR_CODE_INVALID_REQUEST:
                    break;
                case AdRequest.ERROR_CODE_NETWORK_ERROR:
                    break;
                case AdRequest.ERROR_CODE_NO_FILL:
                    break;
            }
        }
        @Override
        public void onAdOpened() {
            // Code to be executed when the ad is displayed.
        }
        @Override
        public void onAdClosed() {
            // Code to be executed when the user returns to the app
            // activity after viewing an ad's destination URL.
        }
        @Override
        public void onAdLeftApplication() {
            // Code to be executed when the user has left the app.
        }
    }


    class ChessLargeAdListener extends  AdListener {
        public ChessLargeAdListener(Context context) {

        }
        @Override
        public void onAdLoaded() {
            advLargeLoading = false;
            advLargeLoadSucceed = true;

        }
        @Override
        public void onAdFailedToLoad(int errorCode) {
            advLargeLoading = false;

            switch (errorCode) {
                case AdRequest.ERROR_CODE_INTERNAL_ERROR:
                    break;
                case AdRequest.ERROR_CODE_INVALID_REQUEST:
                    break;
                case AdRequest.ERROR_CODE_NETWORK_ERROR:
                    break;
                case AdRequest.ERROR_CODE_NO_FILL:
                    break;
            }
        }
        @Override
        public void onAdOpened() {
            // Code to be executed when the ad is displayed.
        }
        @Override
        public void onAdClosed() {
            // Code to be executed when the user returns to the app
            // activity after viewing an ad's destination URL.
        }
        @Override
        public void onAdLeftApplication() {
            // Code to be executed when the user has left the app.
        }
    }


    /**
     * Initialised along with the other fields, before initAdv runs, so it is already set when
     * setupLargeAdvView attaches it to the close button.
     */
    View.OnClickListener closeButtonClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            hideLargeAdv();
        }
    };

}
