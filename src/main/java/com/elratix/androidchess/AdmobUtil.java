/*
 * Keeps one lazily created interstitial ad for the app and shows it as soon as a load succeeds.
 * initAdmob starts a request, and isLoading blocks another request until the listener reports
 * success or failure. A successful load calls presentAdmob, which shows the ad only if it reports
 * itself loaded.
 */
package com.elratix.androidchess;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

public class AdmobUtil {
    private  static AdmobUtil admob = null;
    InterstitialAd mInterstitialAd =  null;
    /**
     * Set just before a request starts and cleared by both load callbacks; while it is true,
     * initAdmob sends no new request.
     */
    boolean isLoading = false;

    /**
     * Creates the single instance on the first call and returns that same instance afterwards.
     */
    public static AdmobUtil getIntance(){
        if(admob == null){
            admob = new AdmobUtil();
        }
        return admob;
    }
    private AdmobUtil(){
    }

    //创建插页广告并设置监听，加载完成后展示
    void initAdmob(){
        // Only the first call creates the ad and its listener. Each call then requests an ad,
        // unless a request is still loading.
        if(mInterstitialAd == null){
            mInterstitialAd = new InterstitialAd(MyApplication.getAppContext());
            mInterstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
            mInterstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    isLoading = false;
                    presentAdmob();
                }

                @Override
                public void onAdFailedToLoad(int errorCode) {
                    super.onAdFailedToLoad(errorCode);
                    isLoading = false;
                }

                @Override
                public void onAdClosed() {
                    super.onAdClosed();
                }

                @Override
                public void onAdOpened() {
                    super.onAdOpened();
                }

                @Override
                public void onAdLeftApplication() {
                    super.onAdLeftApplication();
                }
            });
        }
        if(!isLoading){
            isLoading = true;
            requestNewInterstitial();
        }
    }

    private void requestNewInterstitial() {
        AdRequest adRequest = new AdRequest.Builder().build();
        mInterstitialAd.loadAd(adRequest);
    }

    private void presentAdmob(){
        // show is called only on an ad that is loaded and not yet shown.
        if (mInterstitialAd != null && mInterstitialAd.isLoaded()) {
            mInterstitialAd.show();
        }
    }
}
