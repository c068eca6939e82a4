/*
 * One screen drives two subclasses, and loadMode is true only for EditPGNLoad. postInit wires the
 * header, the filter box and the list, then opens the file-name dialog at once. Every invalid name
 * reopens that dialog, so the screen stays until a name works or the user cancels. In load mode,
 * PGNFile.getGameInfo indexes the file's games once, shownGames is rebuilt on each filter change,
 * and a tapped entry is read back by its byte range. In save mode nothing is listed: the game is
 * appended and the screen closes.
 */
package com.elratix.androidchess.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.elratix.androidchess.BaseActivity;
import com.elratix.androidchess.R;
import com.elratix.androidchess.gamelogic.Pair;
import com.elratix.androidchess.utils.FileUtils;
import com.elratix.androidchess.utils.Global;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Loads a game from, or saves one to, a plain PGN file in the user's saved chess manual folder.
 * EditPGNLoad asks for a file name, lists the file's games (narrowed by the filter box) and returns
 * the tapped one as RESULT_OK with the extra "pgn". EditPGNSave is started with the extra "pgn",
 * asks for a file name and appends the game to that file.
 */
public class EditPGN extends BaseActivity {
	View mainView;
	TextView hintView;
	EditText filterEdit;
	ListView gameList;
	boolean loadMode;
	PGNFile pgnFile;
	/**
	 * All games of the loaded file, in file order; empty until a file has been loaded.
	 */
	ArrayList<PGNFile.GameInfo> games = new ArrayList<PGNFile.GameInfo>();
	/**
	 * The games shown, in list order, after filtering.
	 */
	ArrayList<PGNFile.GameInfo> shownGames = new ArrayList<PGNFile.GameInfo>();

	@Override
	protected View initContentView(Bundle savedInstanceState) {
		loadMode = this instanceof EditPGNLoad;
		mainView = View.inflate(this, R.layout.select_game, null);
		hintView = (TextView) mainView.findViewById(R.id.select_game_hint);
		filterEdit = (EditText) mainView.findViewById(R.id.select_game_filter);
		gameList = (ListView) mainView.findViewById(android.R.id.list);
		return mainView;
	}

	@Override
	protected void postInit(Bundle savedInstanceState) {
		super.postInit(savedInstanceState);
		setLeftBtnListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!Global.needReturn(v)) {
					goback();
				}
			}
		});
		hideRightBtn();
		setHeaderTitle(getString(loadMode ? R.string.select_pgn_file : R.string.select_pgn_file_save));
		// Hidden until fileNameEntered has loaded a file, so the filter appears only once there is
		// something to filter.
		filterEdit.setVisibility(View.GONE);
		filterEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Re-filters on every edit; before a file is loaded, games is empty and the list
				// stays empty.
				showGames();
			}
		});
		gameList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				selectGame(position);
			}
		});
		askFileName();
	}

	/**
	 * Asks for the file name; cancelling leaves the screen.
	 */
	void askFileName() {
		View view = View.inflate(this, R.layout.create_pgn_file, null);
		final EditText nameEdit = (EditText) view.findViewById(R.id.create_pgn_filename);
		new AlertDialog.Builder(this)
				.setTitle(R.string.filename)
				.setView(view)
				.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Surrounding spaces are trimmed before the name is checked.
						fileNameEntered(nameEdit.getText().toString().trim());
					}
				})
				.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						finish();
					}
				})
				.show();
	}

	void showMessage(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}

	void fileNameEntered(String name) {
		// An empty name simply asks again, without a message.
		if (name.length() == 0) {
			askFileName();
			return;
		}
		// A slash is refused, so the file always lies directly in the chess manual folder.
		if (name.contains("/")) {
			showMessage(getString(R.string.slash_not_allowed));
			askFileName();
			return;
		}
		// The case is ignored: "Games.PGN" is kept as is, while "games" becomes "games.pgn".
		if (!name.toLowerCase(Locale.US).endsWith(".pgn")) {
			name = name + ".pgn";
		}
		String folder = FileUtils.getInstance().getUserSavedChessManualFolder();
		String path = folder + File.separator + name;
		if (loadMode) {
			// A directory with that name also fails.
			if (!FileUtils.getInstance().fileExist(path) || new File(path).isDirectory()) {
				showMessage(getString(R.string.COMMON_LOAD_FAILURE) + ": " + name);
				askFileName();
				return;
			}
			pgnFile = new PGNFile(path);
			Pair<PGNFile.GameInfoResult, ArrayList<PGNFile.GameInfo>> p = pgnFile.getGameInfo(null, null);
			// A file with no games is rejected just like an unreadable one, so the list is never
			// empty after a successful load.
			if (p == null || p.first != PGNFile.GameInfoResult.OK || p.second == null || p.second.isEmpty()) {
				showMessage(getString(R.string.not_a_pgn_file) + ": " + name);
				askFileName();
				return;
			}
			games = p.second;
			hintView.setText(name + " - " + getString(R.string.select_pgn_game));
			filterEdit.setVisibility(View.VISIBLE);
			showGames();
		} else {
			String pgn = getIntent().getStringExtra("pgn");
			FileUtils.getInstance().forceDirectoryPath(folder);
			// An empty or missing "pgn" extra counts as a failed save and the file is not touched.
			boolean ok = pgn != null && pgn.length() > 0 && new PGNFile(path).appendPGN(pgn);
			showMessage(getString(ok ? R.string.game_saved : R.string.failed_to_save_game));
			finish();
		}
	}

	/**
	 * Lists the games whose description contains the filter text (ignoring case).
	 */
	void showGames() {
		String filter = filterEdit.getText().toString().trim().toLowerCase(Locale.US);
		// New lists are built each time, so row positions in shownGames always match the adapter
		// rows built from names.
		shownGames = new ArrayList<PGNFile.GameInfo>();
		ArrayList<String> names = new ArrayList<String>();
		for (PGNFile.GameInfo gi : games) {
			// A null info is shown and matched as an empty string, so it only passes an empty
			// filter.
			String text = gi.info == null ? "" : gi.info;
			if (filter.length() == 0 || text.toLowerCase(Locale.US).contains(filter)) {
				shownGames.add(gi);
				names.add(text);
			}
		}
		gameList.setAdapter(new ArrayAdapter<String>(this, R.layout.select_game_list_item, names));
	}

	void selectGame(int position) {
		// Ignores taps that come before a file is loaded and positions outside the current
		// filtered list.
		if (pgnFile == null || position < 0 || position >= shownGames.size()) {
			return;
		}
		String pgn = pgnFile.readOneGame(shownGames.get(position));
		if (pgn == null || pgn.length() == 0) {
			showMessage(getString(R.string.failed_to_read_pgn_data));
			return;
		}
		Intent intent = new Intent();
		intent.putExtra("pgn", pgn);
		setResult(RESULT_OK, intent);
		finish();
	}
}
