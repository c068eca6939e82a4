/*
 * One activity hosts the play, fight, replay and deduce screens; preInit picks the mode from the
 * intent's feature code and folds several variants into these four. Board taps arrive through
 * moveListener and go to playerMove and DroidChessController; afterMove redraws through updateUI
 * and checks for the end of the game. In computer modes startComputer searches on a background
 * thread and posts the result back to the main thread, where searchId discards results of
 * cancelled searches. A once-a-second clockTick refreshes the clocks and flags timeouts. On pause
 * the game state is written as JSON to the preferences and restored in postInit; file saves and
 * loads use the same state fields.
 */
package com.elratix.androidchess;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elratix.androidchess.activities.EditBoard;
import com.elratix.androidchess.activities.EditPGNLoad;
import com.elratix.androidchess.activities.EditPGNSave;
import com.elratix.androidchess.gamelogic.ComputerPlayer;
import com.elratix.androidchess.gamelogic.Game;
import com.elratix.androidchess.gamelogic.GameTree;
import com.elratix.androidchess.gamelogic.Move;
import com.elratix.androidchess.gamelogic.MoveGen;
import com.elratix.androidchess.gamelogic.Piece;
import com.elratix.androidchess.gamelogic.Position;
import com.elratix.androidchess.gamelogic.TextIO;
import com.elratix.androidchess.utils.AdvUtil;
import com.elratix.androidchess.utils.ChessToast;
import com.elratix.androidchess.utils.ChessUtils;
import com.elratix.androidchess.utils.CommentInforDlg;
import com.elratix.androidchess.utils.CommonDlg;
import com.elratix.androidchess.utils.ConfirmDlgDelegate;
import com.elratix.androidchess.utils.FileUtils;
import com.elratix.androidchess.utils.Global;
import com.elratix.androidchess.utils.Global.AppFeatureType;
import com.elratix.androidchess.utils.NewGameDelegate;
import com.elratix.androidchess.utils.NewGameDialog;
import com.elratix.androidchess.utils.PopupMenuUtil;
import com.elratix.androidchess.utils.PopupVariationMenu;
import com.elratix.androidchess.utils.PreferenceUtil;
import com.elratix.androidchess.utils.SaveDlgDelegate;
import com.elratix.androidchess.utils.SoundUtil;

import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * The game screen of every mode, chosen by the "KAppFeatureKey" extra: play against the computer,
 * free deduction (both sides by hand, also under a book in BookReadActivity), replay of a game
 * ("browsepgn") and endgame fights against the computer ("fightfen").
 */
public class DroidFish extends BaseActivity implements NewGameDelegate {
	/**
	 * In onActivityResult the PGN loader is recognised by its request code, while the game loaders
	 * are matched by the result code they return.
	 */
	static final int KRequestLoadPlay = 20;
	static final int KRequestLoadDeduce = 22;
	static final int KRequestLoadPgn = 30;
	/** Search time caps in ms, by strength index (Global.StrengthArray). */
	static final int[] KSearchTime = new int[] {300, 600, 1200, 2000, 3000};

	View mainView;
	/** Set by BookReadActivity before super.preInit: a deduce board under a book. */
	boolean isDroidForBookRead = false;
	View topToolbarView;
	View headerImageView;
	View textViewScroll;
	TextView moveStepTextView;
	View bookReadRootView;
	View bottomToolbarView;
	ChessBoardPlay cb;
	DroidChessController ctrl;
	SharedPreferences settings;
	/**
	 * Set when a game ends, or when a loaded game is already finished. While set it blocks player
	 * moves, hints, the clock and the computer, until a new game or a take-back clears it.
	 */
	boolean gameAlreadyOver = false;
	/** Rows of the move list ("1. e4 e5"). */
	ArrayList<String> moveStepArray = new ArrayList<String>();
	/** SAN of every move of the current line. */
	ArrayList<String> moveTempArray = new ArrayList<String>();
	/** PGN the current deduce game was started from. */
	String deducePgn = "";
	TextView pgnTextView;

	AppFeatureType feature = AppFeatureType.EPlayWithComputer;
	boolean playerWhite = true;
	String browsePgn;
	String fightPgn;
	ListView moveListView;
	AdapterMoveStep moveAdapter;
	ImageView variationBtn;
	ImageView commentBtn;
	TextView whiteClock;
	TextView blackClock;
	RelativeLayout advContainer;
	Button toolBtn1;
	Button toolBtn2;
	Button toolBtn3;
	Button menuBtn;
	NewGameDialog newGameDlg;
	CommonDlg commonDlg;
	View helpView;
	BroadcastReceiver loadDeduceReceiver;
	BroadcastReceiver editBoardReceiver;
	int bannerState = 0; // 0 undecided, 1 show, 2 no banner

	/**
	 * Main-thread handler: search threads post their results here, and the clock tick and auto
	 * replay are scheduled on it, so game state is changed only on the main thread.
	 */
	final Handler uiHandler = new Handler(Looper.getMainLooper());
	/** Computer search and hint threads; results of an older searchId are dropped. */
	Thread computerThread;
	Thread hintThread;
	/**
	 * Bumped by stopSearch. Each search captures it at start, and its posted result is ignored
	 * once the value has moved on, whether or not the thread reacted to its interrupt.
	 */
	volatile int searchId = 0;
	/**
	 * True from startComputer until its result is handled or the search is dropped; it keeps board
	 * input off and refuses hints meanwhile.
	 */
	boolean thinking = false;

	@Override
	protected void preInit(Bundle savedInstanceState) {
		super.preInit(savedInstanceState);
		settings = PreferenceManager.getDefaultSharedPreferences(this);
		int f = getIntent().getIntExtra(Global.KAppFeatureKey, 0);
		AppFeatureType[] all = AppFeatureType.values();
		// Out-of-range codes fall back to play with the computer. The temp-FEN, answer and preview
		// variants reuse the fight, deduce and replay screens.
		feature = (f >= 0 && f < all.length) ? all[f] : AppFeatureType.EPlayWithComputer;
		if (feature == AppFeatureType.EFightTempFen) {
			feature = AppFeatureType.EFightWithComputer;
		} else if (feature == AppFeatureType.EDeduceTempFen) {
			feature = AppFeatureType.EFreeDeduceFen;
		} else if (feature == AppFeatureType.EFenAnswer || feature == AppFeatureType.EManualPreview) {
			feature = AppFeatureType.EBrowseChessManual;
		}
		if (isDroidForBookRead) {
			feature = AppFeatureType.EFreeDeduceFen;
		}
		// Created here, before the content view exists, so postInit can load a game into it.
		ctrl = new DroidChessController(DroidChessController.readPgnOptions(settings));
	}

	@Override
	protected View initContentView(Bundle savedInstanceState) {
		if (Global.getgInstance().screenType == Global.DeviceScreenType.EDevicePad) {
			mainView = View.inflate(this, R.layout.pad_main_medium, null);
		} else {
			mainView = View.inflate(this, R.layout.main, null);
		}
		topToolbarView = mainView.findViewById(R.id.top_toolbar_id);
		headerImageView = mainView.findViewById(R.id.header_image_id);
		textViewScroll = mainView.findViewById(R.id.pgn_text_view_scroll_id);
		pgnTextView = (TextView) mainView.findViewById(R.id.pgn_text_view_id);
		moveStepTextView = (TextView) mainView.findViewById(R.id.moveStepNum);
		bookReadRootView = mainView.findViewById(R.id.book_read_root_view_id);
		bottomToolbarView = mainView.findViewById(R.id.bottom_toolbar_id);
		cb = (ChessBoardPlay) mainView.findViewById(R.id.chessboard);
		moveListView = (ListView) mainView.findViewById(R.id.moveList);
		variationBtn = (ImageView) mainView.findViewById(R.id.variation_exist_btn);
		commentBtn = (ImageView) mainView.findViewById(R.id.comment_image);
		whiteClock = (TextView) mainView.findViewById(R.id.white_clock);
		blackClock = (TextView) mainView.findViewById(R.id.black_clock);
		advContainer = (RelativeLayout) mainView.findViewById(R.id.adv_container);
		toolBtn1 = (Button) mainView.findViewById(R.id.toolBarBtn1);
		toolBtn2 = (Button) mainView.findViewById(R.id.toolBarBtn2);
		toolBtn3 = (Button) mainView.findViewById(R.id.toolBarBtn3);
		menuBtn = (Button) mainView.findViewById(R.id.toolBarButtonMenu);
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

		bookReadRootView.setVisibility(isDroidForBookRead ? View.VISIBLE : View.GONE);
		if (isDroidForBookRead) {
			moveListView.setVisibility(View.GONE);
		}
		// The adapter holds moveStepArray itself; updateUI refills that list in place and
		// forceUpdateListView notifies, so the field must never be reassigned.
		moveAdapter = new AdapterMoveStep(moveStepArray);
		moveListView.setAdapter(moveAdapter);
		variationBtn.setVisibility(View.INVISIBLE);
		commentBtn.setVisibility(View.INVISIBLE);
		variationBtn.setOnClickListener(variationListener);
		commentBtn.setOnClickListener(commentListener);
		updateMoveTextVisibility();

		Button[] buttons = new Button[] {toolBtn1, toolBtn2, toolBtn3, menuBtn};
		for (Button b : buttons) {
			b.setTypeface(ChessUtils.getInstance().getChessFont());
			b.setOnClickListener(toolbarListener);
		}
		menuBtn.setText(getString(R.string.TOOLBAR_MENU_TITLE));
		cb.setOnMoveListener(moveListener);

		switch (feature) {
			case EPlayWithComputer:
				setHeaderTitle(getString(R.string.MAIN_VIEW_TITLE_PLAY));
				setToolbarTitles(R.string.TOOLBAR_PLAY_NEW_GAME, R.string.TOOLBAR_PLAY_TAKE_BACK, R.string.TOOLBAR_PLAY_HINT);
				// A saved play state takes precedence; otherwise game mode "2" means the player
				// takes black, and the game starts from the standard FEN.
				if (!restorePlayState()) {
					playerWhite = !"2".equals(readGameMode());
					startNewGame(1, Global.startPosFEN);
				}
				break;
			case EFightWithComputer:
				setHeaderTitle(getString(R.string.MAIN_VIEW_TITLE_PLAY_ENDGAME));
				setToolbarTitles(R.string.TOOLBAR_PLAY_TAKE_BACK, R.string.TOOLBAR_PLAY_HINT, R.string.COMMON_RESTART);
				// The fight extra is parsed as a PGN by restartFight.
				fightPgn = getIntent().getStringExtra("fightfen");
				restartFight();
				break;
			case EBrowseChessManual:
				setHeaderTitle(getString(R.string.MAIN_VIEW_TITLE_REPLAY));
				setToolbarTitles(R.string.TOOLBAR_HISTORY_PREV, R.string.TOOLBAR_HISTORY_AUTO, R.string.TOOLBAR_HISTORY_NEXT);
				browsePgn = getIntent().getStringExtra("browsepgn");
				// A failed load still runs afterNewGame, so the screen shows whatever game ctrl
				// already holds.
				if (!ctrl.newGame(browsePgn, false, 0)) {
					showToast(getString(R.string.COMMON_LOAD_FAILURE));
				}
				afterNewGame();
				break;
			default:
				setHeaderTitle(getString(R.string.MAIN_VIEW_CHESS_DEDUCE_RESEARCH));
				setToolbarTitles(R.string.TOOLBAR_DEDUCE_NEW, R.string.TOOLBAR_DEDUCE_TAKE_BACK, R.string.TOOLBAR_DEDUCE_SAVE);
				// The last PGN loaded for deduce is remembered. A restored state wins; otherwise
				// that PGN is used, or the start position wrapped into a PGN when none is
				// remembered.
				deducePgn = PreferenceUtil.getString(this, PreferenceUtil.KFreeDeduceLoadPgnText, "");
				if (!restoreDeduceState()) {
					if (deducePgn == null || deducePgn.length() <= 0) {
						deducePgn = ChessUtils.getInstance().buildPgnWithFen(Global.startPosFEN);
					}
					startNewGame(2, deducePgn);
				}
				// Receivers are registered only in deduce mode and are unregistered in onDestroy.
				registerDeduceReceivers();
				break;
		}

		if (!isDroidForBookRead) {
			showHelpMask();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (cb != null) {
			cb.updatePieceDirection();
			updateMoveTextVisibility();
			// The clock restarts on resume only in a live game outside replay. onPause stops it,
			// so time spent in the background is not charged.
			if (!gameAlreadyOver && feature != AppFeatureType.EBrowseChessManual) {
				ctrl.startClock();
			}
			// Removing before posting ensures that repeated resumes never leave two tick loops
			// running.
			uiHandler.removeCallbacks(clockTick);
			uiHandler.post(clockTick);
			showBanner();
		}
	}

	@Override
	protected void onPause() {
		if (cb != null) {
			// The clock is stopped before saveGameState, so the saved times include the time used
			// up to the pause.
			stopAutoTimer();
			uiHandler.removeCallbacks(clockTick);
			ctrl.stopClock();
			saveGameState();
			if (AdvUtil.getInstance() != null && advContainer != null) {
				AdvUtil.getInstance().hideBannerAdvInContentView(advContainer);
			}
		}
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Dropping the search first means a result that arrives late is ignored; computerMoved
		// also checks isFinishing.
		stopSearch();
		uiHandler.removeCallbacksAndMessages(null);
		if (loadDeduceReceiver != null) {
			unregisterReceiver(loadDeduceReceiver);
			loadDeduceReceiver = null;
		}
		if (editBoardReceiver != null) {
			unregisterReceiver(editBoardReceiver);
			editBoardReceiver = null;
		}
		super.onDestroy();
	}

	@Override
	protected void goback() {
		// Back closes the topmost layer first (the new-game dialog, the help mask, then the board
		// over a book), and only then leaves, dropping any search.
		if (newGameDlg != null && newGameDlg.dlgShown()) {
			newGameDlg.hideDlg();
		} else if (helpView != null && helpView.getParent() != null) {
			hideHelpMask();
		} else if (isDroidForBookRead && cb.getVisibility() == View.VISIBLE) {
			hideBookReadBoard();
		} else {
			stopSearch();
			finish();
		}
	}

	void setToolbarTitles(int id1, int id2, int id3) {
		toolBtn1.setText(getString(id1));
		toolBtn2.setText(getString(id2));
		toolBtn3.setText(getString(id3));
	}

	String readGameMode() {
		try {
			return settings.getString(PreferenceUtil.KGameModeKey, "1");
		} catch (Exception e) {
			return "1";
		}
	}

	boolean isComputerMode() {
		return feature == AppFeatureType.EPlayWithComputer || feature == AppFeatureType.EFightWithComputer;
	}

	/**
	 * Replay never accepts moves, deduce modes accept both colours, and computer modes accept only
	 * the player's colour.
	 */
	boolean isHumanTurn() {
		if (feature == AppFeatureType.EBrowseChessManual) {
			return false;
		}
		return !isComputerMode() || ctrl.whiteMove() == playerWhite;
	}

	int computerStrength() {
		if (feature == AppFeatureType.EFightWithComputer) {
			// The fight and play strengths are kept under separate keys with different defaults.
			return settings.getInt(PreferenceUtil.KPrefFightStrengthKey, Global.StrengthArray[2]);
		}
		return settings.getInt(PreferenceUtil.KPrefStrengthKey, Global.StrengthArray[1]);
	}

	/** The hint level is a strength value; its list starts at "hard". */
	int hintStrength() {
		return settings.getInt(PreferenceUtil.KPrefHintStrengthKey, Global.StrengthArray[2]);
	}

	/**
	 * Only play and deduce have a clock; the fight and replay screens always get 0.
	 */
	int timeControlPref() {
		if (feature == AppFeatureType.EPlayWithComputer) {
			return settings.getInt(PreferenceUtil.KPrefTimeControlKey, 0);
		}
		if (feature == AppFeatureType.EFreeDeduceFen) {
			return settings.getInt(PreferenceUtil.KPrefTimeControlDeduceKey, 0);
		}
		return 0;
	}

	// ------------------------------------------------------------------ new games

	/**
	 * Starts a new game of the current mode: type 1 = text is a FEN, otherwise a PGN. The game
	 * begins at the start of the PGN, except in play mode, which continues from its end.
	 */
	void startNewGame(int type, String pgn) {
		stopSearch();
		// type == 1 makes newGame read the text as a FEN; any other type reads it as a PGN.
		if (!ctrl.newGame(pgn, type == 1, timeControlPref())) {
			showToast(getString(R.string.COMMON_LOAD_FAILURE));
			return;
		}
		if (feature == AppFeatureType.EPlayWithComputer) {
			// Play mode continues from the end of the loaded line, so a saved game resumes where
			// it stopped.
			ctrl.gotoPly(-1);
		}
		afterNewGame();
	}

	/** Common end of every new or restored game. */
	void afterNewGame() {
		stopSearch();
		stopAutoTimer();
		// A game loaded in a finished position is marked over at once, so neither the clock nor
		// the computer starts.
		gameAlreadyOver = ctrl.getGameState() != Game.GameState.ALIVE;
		if (isComputerMode()) {
			// In computer modes the board is turned so that the player's colour is at the bottom.
			cb.setFlipped(!playerWhite);
		}
		updateUI();
		if (!gameAlreadyOver && feature != AppFeatureType.EBrowseChessManual) {
			ctrl.startClock();
			// When the player has black, the computer moves first right away.
			if (isComputerMode() && !isHumanTurn()) {
				startComputer();
			}
		}
	}

	/** Fight: the player takes the side to move of the position the PGN starts from. */
	void restartFight() {
		// The PGN is parsed into a throwaway controller only to take its start position. The real
		// game then restarts from that FEN without a clock, and the player takes whichever side is
		// to move there; a start FEN with black to move makes the player black and flips the
		// board.
		DroidChessController tmp = new DroidChessController(ctrl.pgnOptions);
		if (!tmp.newGame(fightPgn, false, 0)) {
			showToast(getString(R.string.COMMON_LOAD_FAILURE));
			// On failure the current game stays, and afterNewGame only refreshes the screen.
			afterNewGame();
			return;
		}
		String fen = TextIO.toFEN(tmp.tree().startPos);
		ctrl.newGame(fen, true, 0);
		playerWhite = ctrl.whiteMove();
		afterNewGame();
	}

	@Override
	public void didFinishedNewGameSettingWith(int sideType, int levelPly, String fenField, int timeControl) {
		newGameDlg = null;
		// An empty FEN field means the standard start position.
		String fen = (fenField == null || fenField.length() <= 0) ? Global.startPosFEN : fenField;
		SharedPreferences.Editor editor = settings.edit();
		if (feature == AppFeatureType.EPlayWithComputer) {
			// sideType 2 is stored as game mode "2" (player is black); any other value is stored
			// as "1".
			editor.putString(PreferenceUtil.KGameModeKey, sideType == 2 ? "2" : "1");
			editor.putInt(PreferenceUtil.KPrefStrengthKey, levelPly);
			editor.putInt(PreferenceUtil.KPrefTimeControlKey, timeControl);
			editor.commit();
			playerWhite = sideType != 2;
			startNewGame(1, fen);
		} else {
			editor.putInt(PreferenceUtil.KPrefTimeControlDeduceKey, timeControl);
			editor.commit();
			// In deduce mode the chosen FEN is wrapped into a PGN, which startDeduceFromPgn also
			// remembers for the next launch.
			startDeduceFromPgn(ChessUtils.getInstance().buildPgnWithFen(fen));
		}
		SoundUtil.playSound(SoundUtil.Sound.START);
	}

	@Override
	public void customFenClicked() {
		startEditBoard();
	}

	@Override
	public void loadDeduceGame() {
		newGameDlg = null;
		Intent intent = new Intent(this, DeduceFenSelectionActivity.class);
		intent.putExtra("loadusage", isDroidForBookRead ? ChessManualListActivity.ChessListUsageType.EChessListUsageBookDeduce.ordinal()
				: ChessManualListActivity.ChessListUsageType.EChessListUsageDeduce.ordinal());
		startActivity(intent);
	}

	void showNewGameDialog() {
		if (newGameDlg != null && newGameDlg.dlgShown()) {
			return;
		}
		if (feature == AppFeatureType.EPlayWithComputer) {
			newGameDlg = new NewGameDialog(NewGameDialog.NewGameType.ENewPlayGame, "2".equals(readGameMode()) ? 2 : 1,
					computerStrength(), timeControlPref());
		} else {
			newGameDlg = new NewGameDialog(NewGameDialog.NewGameType.ENewDeduceGame, 1, computerStrength(), timeControlPref());
		}
		newGameDlg.showWithActivity(mContentView, this);
	}

	void startEditBoard() {
		Intent intent = new Intent(this, EditBoard.class);
		Bundle bundle = new Bundle();
		// Edit type 0 with the current FEN; in deduce mode the editor's result comes back as the
		// broadcast handled by editBoardReceiver.
		bundle.putInt("EditType", 0);
		bundle.putString("EditTempFen", ctrl.getFEN());
		intent.putExtras(bundle);
		startActivity(intent);
	}

	/** A deduce game loaded from a library, a FEN or the board editor. */
	void startDeduceFromPgn(String pgn) {
		startNewGame(2, pgn);
		// Remembered both in the field and in the preference that postInit reads on the next
		// launch of the deduce screen.
		deducePgn = pgn;
		PreferenceUtil.saveString(this, PreferenceUtil.KFreeDeduceLoadPgnText, pgn);
	}

	void registerDeduceReceivers() {
		loadDeduceReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// A deduce game picked from a library arrives as a broadcast carrying its PGN;
				// empty results are ignored.
				String pgn = intent.getStringExtra("loaddeduceresult");
				if (pgn != null && pgn.length() > 0) {
					startDeduceFromPgn(pgn);
					SoundUtil.playSound(SoundUtil.Sound.START);
				}
			}
		};
		registerAppReceiver(loadDeduceReceiver, "com.hangxunspace.freechess.loaddeducefen");
		// Under a book, BookReadFenEditActivity has its own board editor and receiver.
		if (!isDroidForBookRead) {
			editBoardReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					String fen = intent.getStringExtra("newgameresult");
					// While the new-game dialog is open the board is its custom board.
					if (fen != null && fen.length() > 0 && (newGameDlg == null || !newGameDlg.dlgShown())) {
						startDeduceFromPgn(ChessUtils.getInstance().buildPgnWithFen(fen));
						SoundUtil.playSound(SoundUtil.Sound.START);
					}
				}
			};
			registerAppReceiver(editBoardReceiver, "com.hangxunspace.freechess.editboard");
		}
	}

	void registerAppReceiver(BroadcastReceiver receiver, String action) {
		IntentFilter filter = new IntentFilter();
		filter.addAction(action);
		// From API level 33 the receiver is registered as not exported, so broadcasts from other
		// apps do not reach it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, filter);
		}
	}

	// ------------------------------------------------------------------ moves

	ChessBoardPlay.OnMoveListener moveListener = new ChessBoardPlay.OnMoveListener() {
		@Override
		public void onMove(Move m) {
			playerMove(m);
		}

		@Override
		public void onIllegalMove() {
			SoundUtil.playSound(SoundUtil.Sound.ILLEGAL);
		}

		@Override
		public void onSwipe(boolean toLeft) {
			// In replay, a left swipe steps forward and a right swipe steps back. Elsewhere a
			// right swipe takes back, and a left swipe redoes a move only in a live deduce game.
			if (feature == AppFeatureType.EBrowseChessManual) {
				stopAutoTimer();
				if (toLeft) {
					browseNext();
				} else {
					browsePrev();
				}
			} else if (!toLeft) {
				takeBack();
			} else if (feature == AppFeatureType.EFreeDeduceFen && !gameAlreadyOver) {
				// The position before the redo is kept so that moveSound can tell a capture.
				Position before = new Position(ctrl.currPos());
				if (ctrl.redoMove()) {
					afterMove(before, ctrl.lastMove());
				}
			}
		}
	};

	void playerMove(Move m) {
		// Rejects moves while the game is over, on the computer's turn or during a search, with
		// the illegal sound.
		if (gameAlreadyOver || !isHumanTurn() || thinking) {
			SoundUtil.playSound(SoundUtil.Sound.ILLEGAL);
			return;
		}
		// A copy taken before the move, so moveSound can still see what stood on the target
		// square.
		Position before = new Position(ctrl.currPos());
		if (!ctrl.makeMove(m)) {
			SoundUtil.playSound(SoundUtil.Sound.ILLEGAL);
			return;
		}
		afterMove(before, m);
		// After the player's move, the computer answers at once when it is now its turn.
		if (!gameAlreadyOver && isComputerMode() && !isHumanTurn()) {
			startComputer();
		}
	}

	/** Updates the screen after a move and plays its sound, or ends the game. */
	void afterMove(Position before, Move m) {
		updateUI();
		// checkGameOver runs first; when the game has ended, endGame plays the result sound
		// instead of the move sound.
		if (!checkGameOver() && m != null) {
			SoundUtil.playSound(moveSound(before, m));
		}
	}

	SoundUtil.Sound moveSound(Position before, Move m) {
		int p = before.getPiece(m.from);
		// A pawn landing on the en passant square counts as a capture even though that square is
		// empty.
		boolean capture = before.getPiece(m.to) != Piece.EMPTY
				|| ((p == Piece.WPAWN || p == Piece.BPAWN) && m.to == before.getEpSquare());
		// A check sound takes precedence over a capture.
		if (MoveGen.inCheck(ctrl.currPos())) {
			return SoundUtil.Sound.CHECK;
		}
		return capture ? SoundUtil.Sound.CAPTURE : SoundUtil.Sound.MOVE;
	}

	void startComputer() {
		// stopSearch bumps searchId first, so the id captured next belongs to this search and any
		// earlier result is dropped.
		stopSearch();
		final int id = searchId;
		// Copies of the position and of the hash history, so the thread never reads the live game,
		// which the main thread goes on changing.
		final Position pos = new Position(ctrl.currPos());
		final List<Long> history = new ArrayList<Long>(ctrl.game.positionHashes());
		final int strength = computerStrength();
		long maxTime = KSearchTime[Global.getIndexForStrength(strength)];
		if (ctrl.hasClock()) {
			// With a clock, the search gets at most a thirtieth of the remaining time and never
			// less than 100 ms. Example: 60 000 ms left at strength index 4 (cap 3000) gives
			// min(3000, 2000) = 2000.
			maxTime = Math.max(100, Math.min(maxTime, ctrl.getRemainingTime(pos.whiteMove) / 30));
		}
		final long time = maxTime;
		thinking = true;
		// While thinking is set, board input is off until the result is handled.
		updateInputEnabled();
		computerThread = new Thread(new Runnable() {
			@Override
			public void run() {
				// The search runs off the main thread; its move is handed back through uiHandler
				// together with the id it started with.
				final Move m = ComputerPlayer.findMove(pos, history, strength, time);
				uiHandler.post(new Runnable() {
					@Override
					public void run() {
						computerMoved(id, m);
					}
				});
			}
		});
		computerThread.start();
	}

	void computerMoved(int id, Move m) {
		// Results of a superseded search, or those arriving while the activity finishes, are
		// ignored; stopSearch has already cleared thinking.
		if (id != searchId || isFinishing()) {
			return;
		}
		thinking = false;
		if (gameAlreadyOver) {
			return;
		}
		Position before = new Position(ctrl.currPos());
		// A null move, or one the game rejects, ends the computer's turn without a move;
		// checkGameOver then reports the end of the game if the position is final.
		if (m == null || !ctrl.makeMove(m)) {
			updateUI();
			checkGameOver();
			return;
		}
		afterMove(before, m);
	}

	/** Drops any running search or hint. */
	void stopSearch() {
		searchId++;
		thinking = false;
		if (computerThread != null) {
			computerThread.interrupt();
			computerThread = null;
		}
		if (hintThread != null) {
			hintThread.interrupt();
			hintThread = null;
		}
	}

	void takeBack() {
		if (feature == AppFeatureType.EBrowseChessManual) {
			return;
		}
		// Recorded before undoing. In a computer game where it was the player's turn, the
		// computer's reply and the player's own move are both taken back, so the player is to move
		// again: after 1. e4 e5 with the player white, e5 and then e4 are undone.
		boolean wasHumanTurn = isHumanTurn() && !thinking;
		if (!ctrl.undoMove()) {
			// With nothing to undo, only the screen is refreshed.
			updateUI();
			return;
		}
		stopSearch();
		if (isComputerMode() && wasHumanTurn && ctrl.lastMove() != null) {
			ctrl.undoMove();
		}
		// A take-back reopens a finished game and restarts its clock.
		gameAlreadyOver = false;
		ctrl.startClock();
		updateUI();
		SoundUtil.playSound(SoundUtil.Sound.MOVE);
		// If the computer is to move after the undo, for example after its own first move as
		// white, it plays again.
		if (isComputerMode() && !isHumanTurn()) {
			startComputer();
		}
	}

	void showHint() {
		if (gameAlreadyOver || !isHumanTurn() || thinking) {
			showToast(getString(R.string.MOVE_HINT_NOT_AVAILABLE));
			return;
		}
		final int id = searchId;
		final Position pos = new Position(ctrl.currPos());
		final List<Long> history = new ArrayList<Long>(ctrl.game.positionHashes());
		final int strength = hintStrength();
		// Only the hint thread is replaced here; searchId is not bumped, so a running computer
		// search is not affected.
		if (hintThread != null) {
			hintThread.interrupt();
		}
		hintThread = new Thread(new Runnable() {
			@Override
			public void run() {
				final Move m = ComputerPlayer.findMove(pos, history, strength, KSearchTime[Global.getIndexForStrength(strength)]);
				uiHandler.post(new Runnable() {
					@Override
					public void run() {
						// A hint is shown only if no search was cancelled meanwhile and the
						// position is still the one searched. It is drawn as the last-move frame
						// and is replaced by the next updateUI.
						if (id != searchId || isFinishing() || !pos.equals(ctrl.currPos())) {
							return;
						}
						if (m == null) {
							showToast(getString(R.string.MOVE_HINT_NOT_AVAILABLE));
						} else {
							cb.setSelection(m.from, m.to);
						}
					}
				});
			}
		});
		hintThread.start();
	}

	/** Ends the game when its state says so; returns true if over. */
	boolean checkGameOver() {
		Game.GameState state = ctrl.getGameState();
		if (state == Game.GameState.ALIVE) {
			return false;
		}
		endGame(state);
		return true;
	}

	void endGame(Game.GameState state) {
		gameAlreadyOver = true;
		stopSearch();
		ctrl.stopClock();
		// Draws keep winner 0 and pick a reason text; wins leave reason unused.
		int winner = 0; // 1 white, 2 black, 0 draw
		int reason = 0;
		switch (state) {
			case WHITE_MATE:
			// As with mate, the state names the winner: clockTick passes BLACK_TIME when white's
			// time runs out.
			case WHITE_TIME:
				winner = 1;
				break;
			case BLACK_MATE:
			case BLACK_TIME:
				winner = 2;
				break;
			case WHITE_STALEMATE:
			case BLACK_STALEMATE:
				reason = R.string.PLAY_DRAW_REASON_1;
				break;
			case DRAW_REP:
				reason = R.string.PLAY_DRAW_REASON_2;
				break;
			case DRAW_50:
				reason = R.string.PLAY_DRAW_REASON_3;
				break;
			// Every remaining state is shown as a draw with the general reason.
			default:
				reason = R.string.PLAY_DRAW_REASON_4;
				break;
		}
		String msg;
		SoundUtil.Sound sound;
		if (winner == 0) {
			msg = getString(R.string.GAME_RESULT_PLAYER_DRAW) + "\n" + getString(reason);
			sound = SoundUtil.Sound.DRAW;
		} else if (!isComputerMode()) {
			msg = getString(winner == 1 ? R.string.GAME_RESULT_WHITE_WIN : R.string.GAME_RESULT_BLACK_WIN);
			sound = SoundUtil.Sound.WIN;
		} else if ((winner == 1) == playerWhite) {
			msg = getString(R.string.GAME_RESULT_PLAYER_WIN);
			sound = SoundUtil.Sound.WIN;
			if (feature == AppFeatureType.EFightWithComputer) {
				Intent intent = new Intent();
				intent.setAction(Global.FightWinBroadcastAction);
				sendBroadcast(intent);
			}
		} else {
			msg = getString(R.string.GAME_RESULT_PLAYER_LOSS);
			sound = SoundUtil.Sound.LOSS;
		}
		updateUI();
		SoundUtil.playSound(sound);
		showMessageDlg(msg);
		// The large ad, for the screens whose banner draw allowed ads (it shows only once loaded).
		if (bannerState == 1) {
			AdvUtil.getInstance().showLargeAdvInContentView(rootLayout);
		}
	}

	// ------------------------------------------------------------------ clocks

	Runnable clockTick = new Runnable() {
		@Override
		public void run() {
			// A timeout is checked only for the side to move, since only its time runs. The tick
			// reschedules itself every second until onPause or onDestroy removes it.
			if (ctrl.hasClock() && ctrl.clockRunning() && !gameAlreadyOver) {
				boolean white = ctrl.whiteMove();
				if (ctrl.getRemainingTime(white) <= 0) {
					endGame(white ? Game.GameState.BLACK_TIME : Game.GameState.WHITE_TIME);
				}
			}
			updateClocks();
			uiHandler.postDelayed(clockTick, 1000);
		}
	};

	void updateClocks() {
		int vis = ctrl.hasClock() && feature != AppFeatureType.EBrowseChessManual ? View.VISIBLE : View.INVISIBLE;
		whiteClock.setVisibility(vis);
		blackClock.setVisibility(vis);
		if (vis == View.VISIBLE) {
			whiteClock.setText(getString(R.string.white) + " " + timeText(ctrl.getRemainingTime(true)));
			blackClock.setText(getString(R.string.black) + " " + timeText(ctrl.getRemainingTime(false)));
		}
	}

	static String timeText(long ms) {
		// Rounds up to whole seconds, so a side shows 0:00 only when its time is gone. Example: 61
		// 001 ms gives 62 s, shown as "1:02".
		long secs = (ms + 999) / 1000;
		return String.format("%d:%02d", secs / 60, secs % 60);
	}

	// ------------------------------------------------------------------ screen updates

	void updateUI() {
		GameTree tree = ctrl.tree();
		// The board gets a copy, so the game's own position is never shared with the view.
		cb.setPosition(new Position(ctrl.currPos()));
		Move last = ctrl.lastMove();
		if (last != null) {
			cb.setSelection(last.from, last.to);
		} else {
			// At the root there is no last move, so the frames are cleared.
			cb.setSelection(-1, -1);
		}
		moveTempArray.clear();
		moveTempArray.addAll(ctrl.currentMoves());
		moveStepArray.clear();
		// Rows are numbered from the start position's move number. A line that starts with black
		// opens with "n... san". Example: from the standard start, e4 e5 Nf3 gives the rows "1. e4
		// e5" and "2. Nf3".
		Position start = tree.startPos;
		int number = start.fullMoveCounter;
		boolean white = start.whiteMove;
		StringBuilder row = null;
		for (String san : moveTempArray) {
			if (white) {
				row = new StringBuilder(String.format("%d. %s", number, san));
				// The row stays open so the following black move is appended to the same list
				// entry.
				moveStepArray.add(row.toString());
			} else {
				if (row == null) {
					moveStepArray.add(String.format("%d... %s", number, san));
				} else {
					row.append(" ").append(san);
					moveStepArray.set(moveStepArray.size() - 1, row.toString());
				}
				number++;
				row = null;
			}
			white = !white;
		}
		StringBuilder text = new StringBuilder();
		for (String s : moveStepArray) {
			if (text.length() > 0) {
				text.append(" ");
			}
			text.append(s);
		}
		pgnTextView.setText(text.toString());
		forceUpdateListView();
		if (last == null) {
			moveStepTextView.setText("");
		} else {
			Position p = ctrl.currPos();
			// Shows the number of the last move played. After black's move the counter has already
			// advanced, so 1 is subtracted when white is to move: after 1. e4 e5 the counter is 2,
			// and 1 is shown.
			moveStepTextView.setText(String.format("%d", p.whiteMove ? p.fullMoveCounter - 1 : p.fullMoveCounter));
		}
		if (feature == AppFeatureType.EBrowseChessManual) {
			// In replay, the variation button shows when more than one continuation exists, and
			// the comment button when the current node has text.
			variationBtn.setVisibility(tree.variations().size() > 1 ? View.VISIBLE : View.INVISIBLE);
			commentBtn.setVisibility(currentComment().length() > 0 ? View.VISIBLE : View.INVISIBLE);
		}
		updateClocks();
		updateInputEnabled();
	}

	void updateInputEnabled() {
		// Board input is on only in a live game, with no search running, on the human's turn.
		cb.setInputEnabled(!gameAlreadyOver && !thinking && isHumanTurn());
	}

	void forceUpdateListView() {
		if (moveAdapter != null) {
			moveAdapter.notifyDataSetChanged();
			if (moveStepArray.size() > 0) {
				// Scrolls to the last row so that the latest move is visible.
				moveListView.setSelection(moveStepArray.size() - 1);
			}
		}
	}

	void updatePieceDirection() {
		cb.updatePieceDirection();
	}

	void updateMoveTextVisibility() {
		if (isDroidForBookRead) {
			return;
		}
		// Reads the global flag that the deduce menu item toggles; the book-read screen never
		// shows this text.
		textViewScroll.setVisibility(Global.getgInstance().disableMoveStepText == 1 ? View.GONE : View.VISIBLE);
	}

	void showToast(String msg) {
		ChessToast.getInstance().show(mContentView, msg);
	}

	void showMessageDlg(String msg) {
		// Any message dialog still shown is closed before the new one replaces the reference.
		if (commonDlg != null && commonDlg.isShownInParent()) {
			commonDlg.closeSelf();
		}
		commonDlg = new CommonDlg(new ConfirmDlgDelegate() {
			@Override
			public void didFinishConfirm() {
			}
		});
		commonDlg.setContent(msg);
		commonDlg.setBtn1Title(getString(R.string.OK));
		commonDlg.show(mContentView);
	}

	/** Shows the swipe help once per mode. */
	void showHelpMask() {
		String key;
		switch (feature) {
			case EPlayWithComputer:
				key = PreferenceUtil.KFirstTimeShowSwipHelpPlay;
				break;
			case EFightWithComputer:
				key = PreferenceUtil.KFirstTimeShowSwipHelpFight;
				break;
			case EBrowseChessManual:
				key = PreferenceUtil.KFirstTimeShowSwipHelpBrowse;
				break;
			default:
				key = isDroidForBookRead ? PreferenceUtil.KFirstTimeShowSwipHelpDeduceBook : PreferenceUtil.KFirstTimeShowSwipHelpDeduce;
				break;
		}
		// Shown once per mode, with separate flags for deduce with and without a book. The flag is
		// saved before showing, so the mask is not shown again even if the screen closes while it
		// is up.
		if (PreferenceUtil.getBoolean(this, key, false) || (helpView != null && helpView.getParent() != null)) {
			return;
		}
		PreferenceUtil.saveBool(this, key, true);
		helpView = View.inflate(this, R.layout.left_right_tip_view, null);
		TextView left = (TextView) helpView.findViewById(R.id.left_arrow_text_id);
		TextView right = (TextView) helpView.findViewById(R.id.right_arrow_text_id);
		TextView up = (TextView) helpView.findViewById(R.id.up_arrow_text_id);
		if (feature == AppFeatureType.EBrowseChessManual) {
			left.setText(getString(R.string.CHESS_LEFT_RIGHT_SWIPE_LEFT_TIP));
			right.setText(getString(R.string.CHESS_LEFT_RIGHT_SWIPE_RIGHT_TIP));
		} else {
			left.setText(getString(R.string.CHESS_LEFT_RIGHT_SWIPE_LEFT_TIP1));
			right.setText(getString(R.string.CHESS_LEFT_RIGHT_SWIPE_RIGHT_TIP1));
			// In computer modes a left swipe does nothing, so its tip is hidden.
			if (isComputerMode()) {
				left.setVisibility(View.INVISIBLE);
			}
		}
		up.setText(getString(R.string.CHESS_LEFT_RIGHT_SWIPE_UP_TIP));
		helpView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideHelpMask();
			}
		});
		mContentView.addView(helpView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT));
	}

	void hideHelpMask() {
		if (helpView != null && helpView.getParent() != null) {
			((ViewGroup) helpView.getParent()).removeView(helpView);
		}
	}

	/** Back closes the help first, also under a book, whose onKeyDown goes straight to the board. */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && helpView != null && helpView.getParent() != null) {
			hideHelpMask();
			return true;
		}
		return super.dispatchKeyEvent(event);
	}

	void showBanner() {
		AdvUtil adv = AdvUtil.getInstance();
		// The book-read screen never shows a banner.
		if (adv == null || adv.adViewLayout == null || advContainer == null || isDroidForBookRead) {
			return;
		}
		// Decided once per activity instance from the mode's scale, so later resumes keep the same
		// choice.
		if (bannerState == 0) {
			int scale;
			switch (feature) {
				case EPlayWithComputer:
					scale = Global.onePlayScale;
					break;
				case EFightWithComputer:
					scale = Global.fightScale;
					break;
				case EBrowseChessManual:
					scale = Global.browsePlayScale;
					break;
				default:
					scale = Global.twoPlayScale;
					break;
			}
			bannerState = Global.neeShowAdmob(scale) ? 1 : 2;
		}
		if (bannerState == 1) {
			// The shared banner view is detached from its previous parent before being added here,
			// since a view can have only one parent.
			ViewParent parent = adv.adViewLayout.getParent();
			if (parent instanceof ViewGroup) {
				((ViewGroup) parent).removeView(adv.adViewLayout);
			}
			adv.showBannerAdvInContentView(advContainer);
		}
	}

	// ------------------------------------------------------------------ book reading hooks

	/** Closes the board over a book; BookReadActivity restores its reader. */
	protected void hideBookReadBoard() {
		cb.setVisibility(View.GONE);
		bottomToolbarView.setVisibility(View.GONE);
	}

	/** Modify board under a book; BookReadFenEditActivity opens its own editor. */
	protected void modifyBoardForBookRead() {
		startEditBoard();
	}

	// ------------------------------------------------------------------ toolbar and menu

	View.OnClickListener toolbarListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (Global.needReturn(v)) {
				return;
			}
			int id = v.getId();
			if (id == R.id.toolBarButtonMenu) {
				showMenu();
				return;
			}
			// The same button position means a different action in each mode; the titles were set
			// to match by setToolbarTitles in postInit.
			int index = id == R.id.toolBarBtn1 ? 1 : (id == R.id.toolBarBtn2 ? 2 : 3);
			switch (feature) {
				case EPlayWithComputer:
					if (index == 1) {
						showNewGameDialog();
					} else if (index == 2) {
						takeBack();
					} else {
						showHint();
					}
					break;
				case EFightWithComputer:
					if (index == 1) {
						takeBack();
					} else if (index == 2) {
						showHint();
					} else {
						restartFight();
						SoundUtil.playSound(SoundUtil.Sound.START);
					}
					break;
				case EBrowseChessManual:
					if (index == 1) {
						stopAutoTimer();
						browsePrev();
					} else if (index == 2) {
						// The auto-replay state is read from the button's title.
						if (isAutoPlaying()) {
							stopAutoTimer();
						} else {
							startAutoTimer();
						}
					} else {
						stopAutoTimer();
						browseNext();
					}
					break;
				default:
					if (index == 1) {
						showNewGameDialog();
					} else if (index == 2) {
						takeBack();
					} else {
						showSaveDialog();
					}
					break;
			}
		}
	};

	void addMenuItem(ArrayList<PopupMenuUtil.MenuItem> items, int titleId, View.OnClickListener listener) {
		// MenuItem is an inner class, so it is created through the PopupMenuUtil instance.
		PopupMenuUtil.MenuItem item = PopupMenuUtil.getInstance().new MenuItem();
		item.title = getString(titleId);
		item.listener = listener;
		items.add(item);
	}

	/** Load a game from a PGN file, or save the current one into a PGN file. */
	void addPgnFileItems(ArrayList<PopupMenuUtil.MenuItem> items) {
		addMenuItem(items, R.string.pgn_load, new View.OnClickListener() {
			public void onClick(View v) {
				// The chosen PGN comes back in onActivityResult under KRequestLoadPgn and starts a
				// new game.
				startActivityForResult(new Intent(DroidFish.this, EditPGNLoad.class), KRequestLoadPgn);
			}
		});
		addMenuItem(items, R.string.pgn_save, new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(DroidFish.this, EditPGNSave.class);
				intent.putExtra("pgn", ctrl.getPGN());
				startActivity(intent);
			}
		});
	}

	ArrayList<PopupMenuUtil.MenuItem> buildMenu() {
		ArrayList<PopupMenuUtil.MenuItem> items = new ArrayList<PopupMenuUtil.MenuItem>();
		switch (feature) {
			case EPlayWithComputer:
				addMenuItem(items, R.string.save_game, new View.OnClickListener() {
					public void onClick(View v) {
						showSaveDialog();
					}
				});
				addMenuItem(items, R.string.PLAY_BOARD_MENU_LOAD_GAME, new View.OnClickListener() {
					public void onClick(View v) {
						startLoadGame();
					}
				});
				addPgnFileItems(items);
				addMenuItem(items, R.string.PLAY_BOARD_MENU_RED_BLACK_SWITCH, new View.OnClickListener() {
					public void onClick(View v) {
						switchSides();
					}
				});
				break;
			case EFightWithComputer:
				addMenuItem(items, R.string.FIGHT_BOARD_MENU_FEN_ANSWER, new View.OnClickListener() {
					public void onClick(View v) {
						Intent intent = new Intent(DroidFish.this, ReferenceAnswerActivity.class);
						intent.putExtra("answerpgn", fightPgn);
						startActivity(intent);
					}
				});
				addMenuItem(items, R.string.FEN_FIGHT_RESTART_ENDGAME, new View.OnClickListener() {
					public void onClick(View v) {
						restartFight();
						SoundUtil.playSound(SoundUtil.Sound.START);
					}
				});
				addMenuItem(items, R.string.PLAY_BOARD_MENU_SAVE_ENDGAME, new View.OnClickListener() {
					public void onClick(View v) {
						showSaveDialog();
					}
				});
				addMenuItem(items, R.string.TOOLBAR_PLAY_TAKE_BACK, new View.OnClickListener() {
					public void onClick(View v) {
						takeBack();
					}
				});
				addMenuItem(items, R.string.TOOLBAR_PLAY_HINT, new View.OnClickListener() {
					public void onClick(View v) {
						showHint();
					}
				});
				break;
			case EBrowseChessManual:
				addMenuItem(items, R.string.PLAY_BOARD_SAVE_CHESS_MANUAL_TITLE, new View.OnClickListener() {
					public void onClick(View v) {
						showSaveDialog();
					}
				});
				break;
			default:
				if (isDroidForBookRead) {
					addMenuItem(items, R.string.CHESS_MANUAL_BOOK_MAIN_MENU_HIDE_BOARD, new View.OnClickListener() {
						public void onClick(View v) {
							hideBookReadBoard();
						}
					});
				}
				addMenuItem(items, R.string.PLAY_BOARD_MENU_MODIFY_BOARD, new View.OnClickListener() {
					public void onClick(View v) {
						if (isDroidForBookRead) {
							modifyBoardForBookRead();
						} else {
							startEditBoard();
						}
					}
				});
				addMenuItem(items, R.string.PLAY_BOARD_MENU_LOAD_GAME, new View.OnClickListener() {
					public void onClick(View v) {
						startLoadGame();
					}
				});
				if (!isDroidForBookRead) {
					addPgnFileItems(items);
					boolean hidden = Global.getgInstance().disableMoveStepText == 1;
					// The label offers the opposite of the current move-text visibility; the
					// toggle updates the global flag and then the screen.
					addMenuItem(items, hidden ? R.string.DEDUCE_VIEW_SHOW_CHESS_REPLAY_TEXT : R.string.DEDUCE_VIEW_HIDE_CHESS_REPLAY_TEXT,
							new View.OnClickListener() {
								public void onClick(View v) {
									Global.getgInstance().updateParamDisableMoveStepText(
											Global.getgInstance().disableMoveStepText == 1 ? 0 : 1);
									updateMoveTextVisibility();
								}
							});
				}
				break;
		}
		// History, flip and settings are added after the mode's own items in every mode.
		addMenuItem(items, R.string.PLAY_BOARD_MENU_GAME_HISTORY, new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(DroidFish.this, GameReplayActivity.class);
				intent.putExtra("currentpgn", ctrl.getPGN());
				startActivity(intent);
			}
		});
		addMenuItem(items, R.string.PLAY_BOARD_MENU_FLIP_BOARD, new View.OnClickListener() {
			public void onClick(View v) {
				cb.setFlipped(!cb.isFlipped());
			}
		});
		addMenuItem(items, R.string.option_settings, new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(DroidFish.this, SettingActivity.class));
			}
		});
		return items;
	}

	void showMenu() {
		PopupMenuUtil.getInstance().showMenuInBoard(cb, PopupMenuUtil.MenuOrientation.EMenuShowUp, buildMenu());
	}

	void switchSides() {
		// Not allowed once the game is over. If the new side leaves the computer to move, it
		// starts thinking at once.
		if (gameAlreadyOver) {
			return;
		}
		stopSearch();
		playerWhite = !playerWhite;
		cb.setFlipped(!playerWhite);
		updateUI();
		if (!isHumanTurn()) {
			startComputer();
		}
	}

	void startLoadGame() {
		Intent intent = new Intent(this, LoadPlayGameActivity.class);
		boolean play = feature == AppFeatureType.EPlayWithComputer;
		intent.putExtra("gametype", play ? LoadPlayGameActivity.LoadGameType.ELoadPlayGame.ordinal()
				: LoadPlayGameActivity.LoadGameType.ELoadDeduceGame.ordinal());
		// The request code tells which kind of game to load; play and deduce use different saved
		// lists.
		startActivityForResult(intent, play ? KRequestLoadPlay : KRequestLoadDeduce);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A result without data, such as a cancelled load, is ignored.
		if (data == null) {
			return;
		}
		if (requestCode == KRequestLoadPgn) {
			String pgn = data.getStringExtra("pgn");
			if (pgn != null && pgn.length() > 0) {
				startNewGame(2, pgn);
			}
		} else if (resultCode == KRequestLoadPlay || resultCode == KRequestLoadDeduce) {
			// GameData carries the PGN and GameTime the JSON state. A missing or unreadable state
			// falls back to an empty object, so restoreGame uses its defaults.
			byte[] gameData = data.getByteArrayExtra("GameData");
			byte[] gameTime = data.getByteArrayExtra("GameTime");
			if (gameData != null && gameData.length > 0) {
				JSONObject state;
				try {
					state = new JSONObject(gameTime == null ? "{}" : new String(gameTime, "UTF-8"));
				} catch (Exception e) {
					state = new JSONObject();
				}
				try {
					if (!restoreGame(new String(gameData, "UTF-8"), state)) {
						showToast(getString(R.string.COMMON_LOAD_FAILURE));
					}
				} catch (Exception e) {
					showToast(getString(R.string.COMMON_LOAD_FAILURE));
				}
			}
		}
	}

	// ------------------------------------------------------------------ browse

	boolean browseNext() {
		GameTree tree = ctrl.tree();
		// Returns false at the end of the line. showBrowseManualEnd also stops auto replay, so the
		// auto callback stops rescheduling.
		if (tree.variations().size() <= 0) {
			showBrowseManualEnd();
			return false;
		}
		Position before = new Position(ctrl.currPos());
		tree.goForward(-1);
		afterBrowseMove(before);
		// Also reports the end as soon as the move just shown has no continuation, so auto replay
		// stops on the last move without an extra tick.
		if (tree.variations().size() <= 0) {
			showBrowseManualEnd();
			return false;
		}
		return true;
	}

	void browsePrev() {
		GameTree tree = ctrl.tree();
		// At the root there is no move to step back over.
		if (tree.currentNode.move != null) {
			tree.goBack();
			updateUI();
			SoundUtil.playSound(SoundUtil.Sound.MOVE);
		}
	}

	void afterBrowseMove(Position before) {
		updateUI();
		Move m = ctrl.lastMove();
		if (m != null) {
			SoundUtil.playSound(moveSound(before, m));
		}
	}

	void showBrowseManualEnd() {
		stopAutoTimer();
		String result = ctrl.tree().getPGNResultString();
		String show = getString(R.string.GAME_HISTORY_LAST_STEP_INDICATE);
		// The result "*" means no result and is not shown.
		if (result != null && result.length() > 0 && result.compareTo("*") != 0) {
			show += "\n" + result;
		}
		showToast(show);
	}

	String currentComment() {
		GameTree.Node node = ctrl.tree().currentNode;
		StringBuilder sb = new StringBuilder();
		if (node.preComment != null && node.preComment.trim().length() > 0) {
			sb.append(node.preComment.trim());
		}
		if (node.postComment != null && node.postComment.trim().length() > 0) {
			if (sb.length() > 0) {
				sb.append("\n");
			}
			sb.append(node.postComment.trim());
		}
		return sb.toString();
	}

	View.OnClickListener commentListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			String text = currentComment();
			if (text.length() > 0) {
				CommentInforDlg.showCommentWindow(v, text);
			}
		}
	};

	View.OnClickListener variationListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			stopAutoTimer();
			GameTree tree = ctrl.tree();
			List<Move> moves = tree.variations();
			ArrayList<PopupVariationMenu.VariationMenuItem> items = new ArrayList<PopupVariationMenu.VariationMenuItem>();
			Position pos = ctrl.currPos();
			// The menu lists at most 10 continuations, and opens only when there are at least two.
			for (int i = 0; i < moves.size() && i < 10; i++) {
				final int index = i;
				PopupVariationMenu.VariationMenuItem item = PopupVariationMenu.getInstance().new VariationMenuItem();
				item.title = TextIO.moveToString(pos, moves.get(i), false, false);
				item.listener = new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						selectVariation(index);
					}
				};
				items.add(item);
			}
			if (items.size() > 1) {
				PopupVariationMenu.getInstance().showVariationMenu(v, items);
			}
		}
	};

	/** Plays the index-th alternative of the next move. */
	void selectVariation(int index) {
		GameTree tree = ctrl.tree();
		if (index < 0 || index >= tree.variations().size()) {
			return;
		}
		Position before = new Position(ctrl.currPos());
		// goForward takes the chosen continuation by index instead of the default one.
		tree.goForward(index);
		afterBrowseMove(before);
		if (tree.variations().size() <= 0) {
			showBrowseManualEnd();
		}
	}

	Runnable autoCallback = new Runnable() {
		@Override
		public void run() {
			if (browseNext()) {
				int value = PreferenceUtil.getInt(DroidFish.this, PreferenceUtil.KSettingChessManualPlaySpeed, 2);
				// A speed setting of v waits (v + 1) seconds; the default 2 waits 3000 ms.
				uiHandler.postDelayed(autoCallback, (value + 1) * 1000);
			}
		}
	};

	boolean isAutoPlaying() {
		// The auto-replay state is kept only in the button text, which startAutoTimer and
		// stopAutoTimer set.
		return feature == AppFeatureType.EBrowseChessManual
				&& toolBtn2.getText().toString().compareTo(getString(R.string.TOOLBAR_HISTORY_AUTO_STOP)) == 0;
	}

	void startAutoTimer() {
		stopAutoTimer();
		// The first step is posted with no delay; later steps are scheduled by autoCallback
		// itself.
		uiHandler.postDelayed(autoCallback, 0);
		toolBtn2.setText(getString(R.string.TOOLBAR_HISTORY_AUTO_STOP));
	}

	void stopAutoTimer() {
		// Cancels any pending step; only replay has an auto button whose title needs resetting.
		uiHandler.removeCallbacks(autoCallback);
		if (feature == AppFeatureType.EBrowseChessManual && toolBtn2 != null) {
			toolBtn2.setText(getString(R.string.TOOLBAR_HISTORY_AUTO));
		}
	}

	// ------------------------------------------------------------------ saving

	/** Target folder and suffix of the save dialog of the current mode. */
	String saveFolder() {
		switch (feature) {
			case EPlayWithComputer:
				return FileUtils.getInstance().getPlaySavedGameFolder();
			case EFightWithComputer:
				return FileUtils.getInstance().getUserSavedFenFolder();
			case EBrowseChessManual:
				return FileUtils.getInstance().getUserSavedChessManualFolder();
			default:
				return FileUtils.getInstance().getDeduceSavedGameFolder();
		}
	}

	/**
	 * Fight and replay both save with the manual suffix.
	 */
	String saveSuffix() {
		switch (feature) {
			case EPlayWithComputer:
				return "." + Global.KUserDataPlayGameSuffix;
			case EFreeDeduceFen:
				return "." + Global.KUserDataTwoPlayerSuffix;
			default:
				return "." + Global.KChessManualSuffix;
		}
	}

	String savePath(String name) {
		return saveFolder() + File.separator + name + saveSuffix();
	}

	void showSaveDialog() {
		commonDlg = new CommonDlg(new SaveDlgDelegate() {
			@Override
			public boolean fileExist(String name) {
				// A name that is already taken warns and returns true; existing files are not
				// overwritten here.
				if (FileUtils.getInstance().fileExist(savePath(name))) {
					showToast(getString(R.string.PLAY_BOARD_SAVE_WARNING_NAME_EXIST));
					return true;
				}
				return false;
			}

			@Override
			public void saveWithName(String name) {
				if (saveGameWithName(name)) {
					showToast(getString(R.string.COMMON_SAVE_SUCCEED));
				} else {
					showToast(getString(R.string.SAVE_ERROR));
				}
			}
		});
		// The default name is the current time as yyyyMMddHHmmss. In replay the game's own name is
		// used instead, with path separators replaced so it stays a single file name.
		String name = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
		switch (feature) {
			case EFightWithComputer:
				commonDlg.setTitle(getString(R.string.PLAY_BOARD_MENU_SAVE_ENDGAME));
				commonDlg.setContent(getString(R.string.PLAY_BOARD_SAVE_FEN_TEXT));
				commonDlg.setInputHintText(getString(R.string.PLAY_BOARD_SAVE_FEN_INPUT_NAME));
				break;
			case EBrowseChessManual:
				commonDlg.setTitle(getString(R.string.PLAY_BOARD_SAVE_CHESS_MANUAL_TITLE));
				commonDlg.setContent(getString(R.string.PLAY_BOARD_SAVE_CHESS_MANUAL_INFO));
				commonDlg.setInputHintText(getString(R.string.PLAY_BOARD_SAVE_CHESS_MANUAL_FILE_NAME));
				String title = ctrl.tree().pgnname;
				if (title != null && title.trim().length() > 0) {
					name = title.trim().replace(File.separatorChar, '_');
				}
				break;
			case EPlayWithComputer:
				commonDlg.setTitle(getString(R.string.save_game));
				commonDlg.setContent(getString(R.string.PLAY_BOARD_SAVE_GAME_DLG_INFO));
				commonDlg.setInputHintText(getString(R.string.PLAY_BOARD_SAVE_GAME_NAME));
				break;
			default:
				commonDlg.setTitle(getString(R.string.save_game));
				commonDlg.setContent(getString(R.string.DEDUCE_SAVE_GAME_DLG_INFO));
				commonDlg.setInputHintText(getString(R.string.DEDUCE_SAVE_GAME_DLG_FILE_NAME));
				break;
		}
		commonDlg.setInputText(name);
		commonDlg.setBtn1Title(getString(R.string.PLAY_BOARD_SAVE_BUTTON_TITLE));
		commonDlg.show(mContentView);
	}

	/**
	 * Play and deduce games are a serialized HashMap {"gamedata": PGN, "timelimit": state}, as
	 * LoadPlayGameActivity reads them; manuals and endgames are plain PGN text, as the saved lists
	 * read them.
	 */
	boolean saveGameWithName(String name) {
		// Creates the folder if needed before the file is opened.
		FileUtils.getInstance().forceDirectoryPath(saveFolder());
		String path = savePath(name);
		try {
			FileOutputStream fos = new FileOutputStream(path);
			if (feature == AppFeatureType.EPlayWithComputer || feature == AppFeatureType.EFreeDeduceFen) {
				HashMap<String, byte[]> map = new HashMap<String, byte[]>();
				map.put("gamedata", ctrl.getPGN().getBytes("UTF-8"));
				map.put("timelimit", gameState(false).toString().getBytes("UTF-8"));
				ObjectOutputStream oos = new ObjectOutputStream(fos);
				oos.writeObject(map);
				oos.close();
			} else {
				// Manuals and endgames write the PGN text as it was loaded, not the moves played
				// on the board since.
				String pgn = feature == AppFeatureType.EBrowseChessManual ? browsePgn : fightPgn;
				fos.write(pgn.getBytes("UTF-8"));
			}
			fos.close();
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	// ------------------------------------------------------------------ game state

	/** Colour, clocks and position in the line; with the PGN when withPgn. */
	JSONObject gameState(boolean withPgn) {
		JSONObject o = new JSONObject();
		try {
			// The clock is stopped to fold the running period into the stored times, then
			// restarted, so the saved wt/bt are exact at this moment.
			boolean running = ctrl.clockRunning();
			ctrl.stopClock();
			o.put("white", playerWhite);
			o.put("tc", ctrl.timeControl);
			o.put("wt", ctrl.whiteTime);
			o.put("bt", ctrl.blackTime);
			// The position in the line; restoreGame replays it with gotoPly.
			o.put("ply", ctrl.plyCount());
			if (withPgn) {
				o.put("pgn", ctrl.getPGN());
			}
			if (running) {
				ctrl.startClock();
			}
		} catch (Exception e) {
		}
		return o;
	}

	String stateKey() {
		// Only play and deduce keep a state between launches; deduce under a book uses its own
		// key.
		if (feature == AppFeatureType.EPlayWithComputer) {
			return PreferenceUtil.KGameStateKey;
		}
		if (feature == AppFeatureType.EFreeDeduceFen) {
			return isDroidForBookRead ? PreferenceUtil.KGameStateBookReadDeduceKey : PreferenceUtil.KGameStateFreeDeduceKey;
		}
		return null;
	}

	void saveGameState() {
		String key = stateKey();
		if (key != null) {
			PreferenceUtil.saveString(this, key, gameState(true).toString());
		}
	}

	boolean restorePlayState() {
		return restoreSavedState();
	}

	boolean restoreDeduceState() {
		return restoreSavedState();
	}

	boolean restoreSavedState() {
		String key = stateKey();
		// Modes without a key restore nothing.
		String text = key == null ? "" : PreferenceUtil.getString(this, key, "");
		if (text == null || text.length() <= 0) {
			return false;
		}
		try {
			JSONObject o = new JSONObject(text);
			// Preference states hold their own PGN; a missing "pgn" throws, and the restore fails.
			return restoreGame(o.getString("pgn"), o);
		} catch (Exception e) {
			return false;
		}
	}

	/** Continues a saved game: its PGN, the player's colour, the clocks and the current move. */
	boolean restoreGame(String pgn, JSONObject state) {
		stopSearch();
		// Missing fields fall back: tc to the current preference, ply to -1 (end of line), times
		// to the full time control, and colour to the current one.
		int tc = state.optInt("tc", timeControlPref());
		if (!ctrl.newGame(pgn, false, tc)) {
			return false;
		}
		ctrl.gotoPly(state.optInt("ply", -1));
		// The times are set after newGame, which resets both clocks to the full time control, and
		// before afterNewGame, which may start the clock.
		ctrl.whiteTime = state.optLong("wt", ctrl.timeControl);
		ctrl.blackTime = state.optLong("bt", ctrl.timeControl);
		playerWhite = state.optBoolean("white", playerWhite);
		afterNewGame();
		// A restored game whose clock has already run out is treated as over, without the result
		// dialog; the clock or computer that afterNewGame may have started is stopped again.
		if (ctrl.hasClock() && (ctrl.getRemainingTime(true) <= 0 || ctrl.getRemainingTime(false) <= 0)) {
			gameAlreadyOver = true;
			stopSearch();
			ctrl.stopClock();
			updateUI();
		}
		return true;
	}
}
