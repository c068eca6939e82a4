package com.elratix.androidchess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;

import com.elratix.androidchess.stubs.ChessServerStub;
import com.elratix.androidchess.utils.FileUtils;
import com.elratix.androidchess.utils.Global;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Page navigation in the book reader (PdfRenderer through the ShadowPdfRenderer stand-in). */
@RunWith(RobolectricTestRunner.class)
public class BookTest {
	String bookPath;

	@Before
	public void setUp() throws Exception {
		BaseActivity.mActivities.clear();
		Global.createInstance();
		Global.updateBoard();
		Global.updatePieces();
		Global.updateFrame();
		Global.updateShowHintSpot();
		Global.updateHintSpot();
		FileUtils.getInstance().forceDirectoryPath(FileUtils.getInstance().getBookUtilFolder());
		// A downloaded book, as DownloadActivity stores it.
		File folder = new File(FileUtils.getInstance().getUserDownloadChessBookFolder(), "入门---Basics");
		folder.mkdirs();
		File book = new File(folder, "Basic Checkmates.pdf");
		Files.copy(new File(new ChessServerStub().getRoot(), "chessbook1/入门---Basics/Basic Checkmates.pdf").toPath(), book.toPath(), StandardCopyOption.REPLACE_EXISTING);
		bookPath = book.getAbsolutePath();
	}

	static void waitFor(String what, BooleanSupplier cond) throws InterruptedException {
		long deadline = System.currentTimeMillis() + 10000;
		while (!cond.getAsBoolean()) {
			if (System.currentTimeMillis() > deadline) {
				fail("timed out waiting for " + what);
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(20);
		}
	}

	ActivityController<BookReadFenEditActivity> open() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), BookReadFenEditActivity.class);
		intent.putExtra("bookpath", bookPath);
		intent.putExtra(Global.KAppFeatureKey, Global.AppFeatureType.EFreeDeduceFen.ordinal());
		return Robolectric.buildActivity(BookReadFenEditActivity.class, intent).setup();
	}

	static void expectPage(BookReadActivity act, String label) throws InterruptedException {
		waitFor("page " + label, () -> !act.isShowing && act.pdfImageView != null && label.equals(act.pageLabel.getText().toString()));
	}

	@Test
	public void pagesTurnAndTheReadingPositionIsKept() throws Exception {
		ActivityController<BookReadFenEditActivity> controller = open();
		BookReadFenEditActivity act = controller.get();
		expectPage(act, "1/3");
		assertEquals(3, act.pageCount);
		// The page bitmap has the page's MediaBox size in points (A5: 420 x 595).
		Bitmap page = ((BitmapDrawable) act.pdfImageView.getDrawable()).getBitmap();
		assertEquals(420, page.getWidth());
		assertEquals(595, page.getHeight());

		act.nextBtn.performClick();
		expectPage(act, "2/3");
		act.nextBtn.performClick();
		expectPage(act, "3/3");
		act.nextBtn.performClick();
		expectPage(act, "3/3");
		act.prevBtn.performClick();
		expectPage(act, "2/3");

		act.editBox.setText("99");
		act.okBtn.performClick();
		expectPage(act, "3/3");
		act.editBox.setText("1");
		act.okBtn.performClick();
		expectPage(act, "1/3");
		act.editBox.setText("2");
		act.okBtn.performClick();
		expectPage(act, "2/3");

		// Leaving stores the page; the book opens there again.
		controller.pause().stop().destroy();
		BookReadFenEditActivity again = open().get();
		expectPage(again, "2/3");
		assertNotNull(again.pdfBitmap);
	}
}
