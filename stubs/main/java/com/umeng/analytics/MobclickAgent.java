// Stand-in for the Umeng analytics SDK (com.umeng.analytics), which is not available here. There is
// no analytics service: nothing is recorded and nothing is sent, so every call does nothing.
package com.umeng.analytics;

import android.content.Context;

public class MobclickAgent {
	private MobclickAgent() {
	}

	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}

	public static void updateOnlineConfig(Context context) {
	}
}
