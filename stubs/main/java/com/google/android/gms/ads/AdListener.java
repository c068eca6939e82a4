// Stand-in for the Google Mobile Ads library (com.google.android.gms.ads, pre-20.0 API), which is not
// available here. Every callback is a no-op that subclasses may override (and call through super).
package com.google.android.gms.ads;

public class AdListener {
	public AdListener() {
	}

	public void onAdLoaded() {
	}

	public void onAdFailedToLoad(int errorCode) {
	}

	public void onAdOpened() {
	}

	public void onAdClosed() {
	}

	public void onAdLeftApplication() {
	}
}
