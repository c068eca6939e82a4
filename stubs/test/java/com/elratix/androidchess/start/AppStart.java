package com.elratix.androidchess.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.elratix.androidchess.ChessStartupActivity;
import com.elratix.androidchess.stubs.ChessServerStub;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: runs the app in its host, Robolectric. Launches the manifest's launcher activity with
 * the server stand-in running, lets the splash finish, prints the screen that shows and writes a
 * PNG of it to target/start.png. Run with
 * mvn -B test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	@Test
	public void start() throws Exception {
		ChessServerStub server = new ChessServerStub();
		server.start();
		try {
			Robolectric.buildActivity(ChessStartupActivity.class).setup();
			Activity shown = null;
			for (int i = 0; i < 50 && shown == null; i++) {
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
				Intent next = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedActivity();
				if (next != null) {
					shown = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
				}
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			System.out.println("SCREEN: " + (shown == null ? "ChessStartupActivity" : shown.getClass().getSimpleName()));
			if (shown != null) {
				View root = shown.getWindow().getDecorView();
				root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
				root.layout(0, 0, 480, 800);
				Bitmap b = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
				root.draw(new Canvas(b));
				new File("target").mkdirs();
				try (FileOutputStream o = new FileOutputStream("target/start.png")) {
					b.compress(Bitmap.CompressFormat.PNG, 100, o);
				}
				System.out.println("SCREENSHOT: target/start.png");
			}
		} finally {
			server.stop();
		}
	}
}
