// Stand-in for the Google Mobile Ads library (com.google.android.gms.ads, pre-20.0 API), which is not
// available here. Sizes are in dp, as in the library: BANNER 320x50, MEDIUM_RECTANGLE 300x250.
package com.google.android.gms.ads;

import android.content.Context;

public final class AdSize {
	public static final AdSize BANNER = new AdSize(320, 50);
	public static final AdSize MEDIUM_RECTANGLE = new AdSize(300, 250);

	private final int widthDp;
	private final int heightDp;

	public AdSize(int width, int height) {
		widthDp = width;
		heightDp = height;
	}

	public int getWidthInPixels(Context context) {
		return dpToPixels(context, widthDp);
	}

	public int getHeightInPixels(Context context) {
		return dpToPixels(context, heightDp);
	}

	private static int dpToPixels(Context context, int dp) {
		float density = context.getResources().getDisplayMetrics().density;
		return (int) (dp * density + 0.5f);
	}
}
