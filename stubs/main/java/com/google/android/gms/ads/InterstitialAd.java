// Stand-in for the Google Mobile Ads library (com.google.android.gms.ads, pre-20.0 API), which is not
// available here. There is no ad network: loadAd reports onAdFailedToLoad(ERROR_CODE_NETWORK_ERROR) to
// the listener, posted on the main looper; isLoaded() is always false and show() does nothing.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class InterstitialAd {
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private String adUnitId;
	private AdListener adListener;

	public InterstitialAd(Context context) {
	}

	public void setAdUnitId(String adUnitId) {
		this.adUnitId = adUnitId;
	}

	public void setAdListener(AdListener listener) {
		adListener = listener;
	}

	/**
	 * The unit id is not checked here; the library's InterstitialAd throws IllegalStateException
	 * when it is unset before loadAd.
	 */
	public void loadAd(AdRequest request) {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				if (adListener != null) {
					adListener.onAdFailedToLoad(AdRequest.ERROR_CODE_NETWORK_ERROR);
				}
			}
		});
	}

	public boolean isLoaded() {
		return false;
	}

	public void show() {
	}
}
