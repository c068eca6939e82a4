/*
 * Drives the save and load PGN activities under Robolectric. It answers their file-name dialogs
 * through the shadow dialog API, then checks their toasts, finishing state and result intent. Two
 * games go into one file and are loaded back, filtered and picked, and a missing file must keep
 * the load screen open.
 */
package com.elratix.androidchess.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import com.elratix.androidchess.BaseActivity;
import com.elratix.androidchess.R;
import com.elratix.androidchess.utils.FileUtils;
import com.elratix.androidchess.utils.Global;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class EditPGNTest {
	static final String GAME1 = "[Event \"Club\"]\n[White \"Alice\"]\n[Black \"Bob\"]\n[Result \"1-0\"]\n\n"
			+ "1. e4 e5 2. Qh5 Nc6 3. Bc4 Nf6 4. Qxf7# 1-0\n";
	static final String GAME2 = "[Event \"Club\"]\n[White \"Carol\"]\n[Black \"Dave\"]\n[Result \"0-1\"]\n\n"
			+ "1. f3 e5 2. g4 Qh4# 0-1\n";

	@Before
	public void setUp() {
		// Clears the static activity list and recreates the global instance so each test starts
		// from the same app state.
		BaseActivity.mActivities.clear();
		Global.createInstance();
	}

	/** Types a name into the file-name dialog and presses OK. */
	void enterName(String name) {
		// Takes the most recently shown dialog, so this must run right after the step that opened
		// the name prompt.
		AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(dlg);
		assertTrue(dlg.isShowing());
		((EditText) dlg.findViewById(R.id.create_pgn_filename)).setText(name);
		dlg.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Running the main looper's queued tasks lets the work the click posts, such as a toast or
		// a new dialog, happen before the caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	void save(String pgn, String name) {
		// setup() takes the activity through create, start and resume, and the test expects the
		// name prompt to be showing after that.
		EditPGNSave save = Robolectric.buildActivity(EditPGNSave.class, new Intent().putExtra("pgn", pgn)).setup().get();
		enterName(name);
		assertEquals(save.getString(R.string.game_saved), ShadowToast.getTextOfLatestToast());
		assertTrue(save.isFinishing());
	}

	@Test
	public void saveTwoGamesAndLoadOneBack() {
		File file = new File(FileUtils.getInstance().getUserSavedChessManualFolder(), "club.pgn");
		// Deleting first keeps the game count at two even if an earlier run left the file behind.
		file.delete();
		save(GAME1, "club");
		assertTrue(file.exists());
		// The first name had no extension and this one has it. The load below finds two games, so
		// both saves land in the same file and the second one appends.
		save(GAME2, "club.pgn");

		EditPGNLoad load = Robolectric.buildActivity(EditPGNLoad.class).setup().get();
		enterName("club");
		assertFalse(load.isFinishing());
		ListView list = (ListView) load.findViewById(android.R.id.list);
		assertEquals(2, list.getAdapter().getCount());

		((EditText) load.findViewById(R.id.select_game_filter)).setText("carol");
		assertEquals(1, list.getAdapter().getCount());
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);

		assertTrue(load.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(load).getResultCode());
		String pgn = shadowOf(load).getResultIntent().getStringExtra("pgn");
		assertTrue(pgn, pgn.contains("Carol"));
		assertTrue(pgn, pgn.contains("Qh4#"));
		assertFalse(pgn, pgn.contains("Alice"));
	}

	@Test
	public void missingFileReportsErrorAndStays() {
		new File(FileUtils.getInstance().getUserSavedChessManualFolder(), "nosuchfile.pgn").delete();
		EditPGNLoad load = Robolectric.buildActivity(EditPGNLoad.class).setup().get();
		AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
		enterName("nosuchfile");
		// Only the start of the toast is checked, so text after the load-failure message, such as
		// a reason, may vary.
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith(load.getString(R.string.COMMON_LOAD_FAILURE)));
		assertFalse(load.isFinishing());
		// The name is asked again.
		AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(again != first && again.isShowing());
	}
}
