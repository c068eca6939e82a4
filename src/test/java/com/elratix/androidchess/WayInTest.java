package com.elratix.androidchess;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.*;

import com.elratix.androidchess.stubs.ChessServerStub;
import com.elratix.androidchess.utils.*;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class WayInTest {
	Intent next(long ms) {
		for (int i = 0; i < ms / 100; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Intent n = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			if (n != null) return n;
		}
		return null;
	}
	void dump(View v, String ind) {
		System.out.println("V " + ind + v.getClass().getSimpleName() + (v instanceof TextView ? " '" + ((TextView) v).getText() + "'" : ""));
		if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) dump(((ViewGroup) v).getChildAt(i), ind + " ");
	}

	@Test
	public void explore() throws Exception {
		ChessServerStub server = new ChessServerStub();
		server.start();
		try {
			BaseActivity.mActivities.clear();
			Robolectric.buildActivity(ChessStartupActivity.class).setup();
			Intent n = next(3000);
			LanguageSelect ls = Robolectric.buildActivity(LanguageSelect.class, n).setup().get();
			ls.findViewById(R.id.lang_select_ok_btn).performClick();
			dump(ls.mainView, "");
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
			PreferenceUtil.saveInt(ls, "KDisableBackgroundMusic", 0);
			PreferenceUtil.saveInt(ls, "KSettingAppLanguageKey", 1);
			ChessMainActivity main = Robolectric.buildActivity(ChessMainActivity.class).setup().get();
			for (int i = 0; i < 50; i++) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); Thread.sleep(50);}
			System.out.println("SCALES " + Global.onePlayScale + " " + Global.imgSize + " lang " + Global.getLanguage());
			TextView t = main.findViewById(R.id.playBtnTitle); System.out.println("TITLE " + t.getText());
			System.out.println("MUSIC " + BackgroundMusic.IsInstanceCreated());
			if (BackgroundMusic.IsInstanceCreated()) { Object p = ReflectionHelpers.getField(BackgroundMusic.getInstance(main), "player"); System.out.println("PLAYER " + p + (p != null ? " " + ((android.media.MediaPlayer) p).isPlaying() : "")); }
			System.out.println("DIALOG " + org.robolectric.shadows.ShadowDialog.getLatestDialog() + " " + org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog());
			HelpActivity h = Robolectric.buildActivity(HelpActivity.class).setup().get();
			int[] tv = {R.id.tv_item1, R.id.tv_item2, R.id.tv_item13};
			for (int id : tv) { h.findViewById(id).performClick(); System.out.println("HELPCLICK " + ((TextView)h.findViewById(id)).getText() + " -> " + shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100)); }
			for (int i = 1; i <= 13; i++) {
				HelpDetailActivity d = Robolectric.buildActivity(HelpDetailActivity.class, new Intent().putExtra("helpdetailid", i)).setup().get();
				TextView x = (TextView) ((ViewGroup) d.mainView).getChildAt(0);
				System.out.println("PAGE " + i + " " + x.getText().length() + " " + x.getText().toString().substring(0, Math.min(60, x.getText().length())).replace('\n',' '));
			}
			MoreActivity m = Robolectric.buildActivity(MoreActivity.class).setup().get();
			WebView w = m.findViewById(R.id.webView);
			System.out.println("MORE " + shadowOf(w).getLastLoadedUrl() + " vis " + w.getVisibility() + " js " + w.getSettings().getJavaScriptEnabled());
		} finally {
			server.stop();
		}
	}
}
