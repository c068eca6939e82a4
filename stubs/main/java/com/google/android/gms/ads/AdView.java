// Stand-in for the Google Mobile Ads library (com.google.android.gms.ads, pre-20.0 API), which is not
// available here. There is no ad network: loadAd reports onAdFailedToLoad(ERROR_CODE_NETWORK_ERROR) to
// the listener, posted on the main looper. The view itself stays empty (it shows only its background).
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private String adUnitId;
	private AdSize adSize;
	private AdListener adListener;
	private boolean destroyed = false;

	public AdView(Context context) {
		super(context);
	}

	public void setAdUnitId(String adUnitId) {
		this.adUnitId = adUnitId;
	}

	public void setAdSize(AdSize adSize) {
		this.adSize = adSize;
	}

	public void setAdListener(AdListener listener) {
		adListener = listener;
	}

	/**
	 * The ad size and unit id are not checked here; the library's AdView throws
	 * IllegalStateException when either is unset before loadAd.
	 */
	public void loadAd(AdRequest request) {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				if (!destroyed && adListener != null) {
					adListener.onAdFailedToLoad(AdRequest.ERROR_CODE_NETWORK_ERROR);
				}
			}
		});
	}

	public void pause() {
	}

	public void resume() {
	}

	public void destroy() {
		destroyed = true;
		mainHandler.removeCallbacksAndMessages(null);
	}
}
