/*
 * Batch screen that walks PGN folders under external storage and either checks that every game
 * parses or packs the parsed games into encrypted product files. Each start path collects
 * subfolders, drops those without a .pgn file, resets the shared volatile cancelWork flag and
 * starts a worker thread. The worker reads each folder's first PGN file game by game and posts
 * progress and alerts to the UI thread. Build runs pass batches of games to savePgnWith. onCreate
 * must run first, because it sets the encryption password and the parsing options.
 */
package com.elratix.androidchess;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.elratix.androidchess.activities.PGNFile;
import com.elratix.androidchess.gamelogic.Game;
import com.elratix.androidchess.gamelogic.Pair;
import com.elratix.androidchess.utils.AESUtilsV2;
import com.elratix.androidchess.utils.ChessUtils;
import com.elratix.androidchess.utils.FileUtils;
import com.elratix.androidchess.utils.Global;
import com.elratix.androidchess.utils.NewGameDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

public class TestActivity extends Activity {

	NewGameDialog newGameDlg;
	
	/**
	 * Subfolder names below getStorageDir(): pub is the source for verify and build, test is the
	 * other verify source, and pgnproduct receives build output.
	 */
	final String KQiPuRootFolder = "pub";
	final String KQiPuRootFolder1 = "test";
	final String KQipuProduct = "pgnproduct";
	final String KQiJuRootFolder = "qiju";
	final String KQiJuRootFolderNet = "qijunet";
	final String KQiPuRootFoldernet = "qipunet";

	
	final String KQipuProductNet = "productnet";
	final String KQijuProduct = "qijuproduct";
	final String KQijuProductNet = "qijuproductnet";
	
	/**
	 * Source root for both build buttons. realBuildPgn also replaces this prefix in each source
	 * folder to get the output folder. It is computed while the instance is constructed, before
	 * onCreate runs.
	 */
	final String manualRootpath = getStorageDir() + File.separator + KQiPuRootFolder;
	
	/**
	 * Set by the cancel button on the UI thread and polled by the worker before each game, so
	 * volatile makes the write visible to the worker. Every start path resets it to false before
	 * starting its thread.
	 */
	volatile boolean cancelWork = false;
	/**
	 * Parsing options read by all worker threads; onCreate fills them from the default shared
	 * preferences.
	 */
	private PGNOptions pgnOptions = new PGNOptions();
	TextView status;
	
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		// The password must be set before any build runs, because savePgnWith encrypts with
		// Global.KEncryptPasswrod.
		Global.KEncryptPasswrod = JniUtil.getPW(this);
		
		ChessUtils.getInstance().initialize(this);
		
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_test);
		
		Button verifyPgn = findViewById(R.id.verifyPgn);
		verifyPgn.setOnClickListener(verify_pgn_listener);
		
		Button verifyPgn_test = findViewById(R.id.verifyPgn_test);
		verifyPgn_test.setOnClickListener(verify_pgn_listener_test);
		
		Button cancelBtn = findViewById(R.id.cancelBtn);
		cancelBtn.setOnClickListener(cancel_listener);
		
		status = findViewById(R.id.statusTextView);
		
		Button buildPgn = findViewById(R.id.buildPgn);
		buildPgn.setOnClickListener(build_pgn_listener);
		
		Button buildNetPgn = findViewById(R.id.buildNetPgn);
		buildNetPgn.setOnClickListener(build_net_pgn_listener);
		
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		pgnOptions.view.variations = settings.getBoolean("viewVariations", true);
		pgnOptions.view.comments = settings.getBoolean("viewComments", true);
		pgnOptions.view.nag = settings.getBoolean("viewNAG", true);
		pgnOptions.view.headers = settings.getBoolean("viewHeaders", false);
		
		int pieceType = pgnOptions.view.pieceType;
		// Stored as a string preference, so getIntSetting parses it; a non-numeric value throws
		// NumberFormatException here.
		pgnOptions.view.pieceType = getIntSetting(settings, "viewPieceType", 1);

		// Import options
		pgnOptions.imp.variations = settings.getBoolean("importVariations", true);
		pgnOptions.imp.comments = settings.getBoolean("importComments", true);
		pgnOptions.imp.nag = settings.getBoolean("importNAG", true);
		
		// Export options
		pgnOptions.exp.variations = settings.getBoolean("exportVariations", true);
		pgnOptions.exp.comments = settings.getBoolean("exportComments", true);
		pgnOptions.exp.nag = settings.getBoolean("exportNAG", true);
		pgnOptions.exp.playerAction = settings.getBoolean("exportPlayerAction", false);
		pgnOptions.exp.clockInfo = settings.getBoolean("exportTime", false);
	}
	
	/**
	 * Only raises the flag. A running worker notices it at its next game and returns without the
	 * completion alert.
	 */
	View.OnClickListener cancel_listener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			
			cancelWork = true;
		}
	};
	
	/**
	 * Verifies the subfolders of the pub source root.
	 */
	View.OnClickListener verify_pgn_listener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			String rootpath = getStorageDir() + File.separator + KQiPuRootFolder;
			realStartVerify(rootpath);
		}
	};
	
	/**
	 * Verifies the subfolders of the test folder instead of pub.
	 */
	View.OnClickListener verify_pgn_listener_test = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			String rootpath = getStorageDir() + File.separator + KQiPuRootFolder1;
			realStartVerify(rootpath);
		}
	};
	
	
	
	/**
	 * Same as the plain build but with isnet true, so savePgnWith also writes list.txt and zips
	 * the data before encrypting. Folders without a .pgn file are removed walking backwards, so
	 * removing by index does not shift entries still to be checked.
	 */
	View.OnClickListener build_net_pgn_listener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			
			ArrayList<String> allPaths = new ArrayList<String>();
			
			FileUtils.getInstance().enumAllSubFolderInPath(allPaths, manualRootpath);
			
			for (int i = allPaths.size() - 1; i >= 0; i --) {
				String path = allPaths.get(i);
				
				ArrayList<String > array = new ArrayList<String>();
				FileUtils.getInstance().enumAllFileInPath(array, path, "pgn");
				
				if (array.size() <= 0) {
					allPaths.remove(i);
				}
			}
			
			if (allPaths.size() > 0) {
				for (int i = allPaths.size() - 1; i >= 0; i --) {
					String path = allPaths.get(i);
					
					ArrayList<String > array = new ArrayList<String>();
					FileUtils.getInstance().enumAllFileInPath(array, path, "pgn");
					
					if (array.size() <= 0) {
						allPaths.remove(i);
						
					}
				}
				
				cancelWork = false;
				
				new Thread(new Runnable() {
					
					@Override
					public void run() {
						realBuildPgn(allPaths, true, manualRootpath);
					}
				}).start();
			}
		}
	};
	
	/**
	 * Builds plain product files from every subfolder of manualRootpath that holds a .pgn file.
	 * With no subfolders, no thread starts.
	 */
	View.OnClickListener build_pgn_listener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			
			ArrayList<String> allPaths = new ArrayList<String>();
			

			FileUtils.getInstance().enumAllSubFolderInPath(allPaths, manualRootpath);

			if (allPaths.size() > 0) {
				for (int i = allPaths.size() - 1; i >= 0; i --) {
					String path = allPaths.get(i);
					
					ArrayList<String > array = new ArrayList<String>();
					FileUtils.getInstance().enumAllFileInPath(array, path, "pgn");
					
					if (array.size() <= 0) {
						allPaths.remove(i);
					}
				}
				
				
				cancelWork = false;
				
				new Thread(new Runnable() {
					
					@Override
					public void run() {
						realBuildPgn(allPaths, false, manualRootpath);

					}
				}).start();
			}
		}
	};
	
	/**
	 * Shared by both verify buttons: collects the subfolders of rootpath, keeps those with at
	 * least one .pgn file and verifies them on a background thread. With no subfolders, nothing
	 * starts and no alert is shown.
	 */
	private void realStartVerify(String rootpath) {
		ArrayList<String> allPaths = new ArrayList<String>();
		
		FileUtils.getInstance().enumAllSubFolderInPath(allPaths, rootpath);
		
		if (allPaths.size() > 0) {
			for (int i = allPaths.size() - 1; i >= 0; i --) {
				String path = allPaths.get(i);
				
				ArrayList<String > array = new ArrayList<String>();
				FileUtils.getInstance().enumAllFileInPath(array, path, "pgn");
				
				if (array.size() <= 0) {
					allPaths.remove(i);
				}
			}
			
			
			cancelWork = false;
			
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					realVerifyPgn(allPaths);
				}
			}).start();
		}
	}
	
	/**
	 * Worker-thread body of both build buttons. Folders are taken last to first. In each, it
	 * parses every game of the first .pgn file and keeps the games that parse, named from the
	 * parsed tree. It then writes them under the product root in chunks of
	 * Global.KNumberForEveryPgn games. Failures raise an alert and the loop moves on; only
	 * cancelWork ends it early.
	 */
	private void realBuildPgn(ArrayList<String> folders, boolean isnet, String rootFolder) {
		
		for (int i = folders.size() - 1; i >= 0; i --) {
			final String path = folders.get(i);
			
			ArrayList<PgnItem> items = new ArrayList<PgnItem>();
			ArrayList<String> files = new ArrayList<String>();
			FileUtils.getInstance().enumAllFileInPath(files, path, "pgn");
			
			if (files.size() <= 0) {
				final String text = "空目录:" + path;
				showAlertFromThread(text);
			}
			else {
				// More than one file only raises an alert; processing still uses just the first
				// entry.
				if (files.size() >= 2) {
					final String text = "为什么有多个文件:" + files.size() + "." + path;
					showAlertFromThread(text);
				}
				
				final String pgnName = files.get(0);
				
				PGNFile pgnFile = new PGNFile(pgnName);
				
				Pair<PGNFile.GameInfoResult, ArrayList<PGNFile.GameInfo>> p = pgnFile.getGameInfo(null, null);
				// A non-OK result skips the whole folder with an alert.
				if (p.first == PGNFile.GameInfoResult.OK) {
					ArrayList<PGNFile.GameInfo> gamesInFile = p.second;
					
					for (int x = 0; x < gamesInFile.size(); x ++) {	
						
						// Checked once per game, so cancelling stops between games and skips the
						// final alert.
						if (cancelWork) {
							return;
						}
						
						PGNFile.GameInfo infor = gamesInFile.get(x);
						
						String pgn = pgnFile.readOneGame(infor);	
						
						if ((pgn != null) && (pgn.length() > 0)) {
							
							Game game = new Game(null, 12000, 0, 0);
							
							boolean ret = false;
							
							try {
								
								// A false return and any exception both count as a parse failure:
								// the game is logged, alerted and left out of the output.
								ret = game.readPGNForBuildPgn(pgn, pgnOptions);
								
								if (!ret) {
									throw new Exception("parse pgn failure");
								}
								
								
							} catch (Exception e) {
								final String text = "解析game失败:" + x + ": " + pgnName + ":" + pgn;
								Global.DLog(text);
								Global.DLog("\n");
								Global.DLog(pgn);
								
								showAlertFromThread(text);
								
								continue;
							}

							// Reports at games 0, 100, 200 and so on, which keeps UI-thread posts
							// few on large files.
							if (x % 100 == 0) {
								String progress = String.format("%d", x) + ":" + pgnName;
								reportStatus(progress);
							}
							
							
							PgnItem item = new PgnItem();
							// The name comes from the parsed tree, so it is read only after
							// readPGNForBuildPgn succeeds.
							item.name = game.tree.pgnname;
							item.pgn = pgn;
							
							items.add(item);
							
						}
						else {
							final String text = "读game失败:" + x + ": " + pgnName;
							Global.DLog(text);
							showAlertFromThread(text);
						}
					}
					
					if (items.size() <= 0) {
						final String text = "生成的棋谱为空: " + pgnName;
						Global.DLog(text);
						showAlertFromThread(text);
					}
					else {
						
						String productRoot = getStorageDir() + File.separator + KQipuProduct;
						String sourceFolder = FileUtils.getInstance().extractFolderFromPath(pgnName);
						// Mirrors the source layout under the product root. For example,
						// .../qipu/pub/a/b becomes .../qipu/pgnproduct/a/b when rootFolder is
						// .../qipu/pub.
						String targetFolder = sourceFolder.replace(rootFolder, productRoot);
						
						File f = new File(targetFolder);
						// An existing output folder is deleted first, so chunk folders left by an
						// earlier run with more games do not remain.
						if (f.exists() == true) {
							FileUtils.getInstance().deleteFolderAll(f);
						}
						
						
						if (FileUtils.getInstance().forceDirectoryPath(targetFolder) == false) {
							final String text = "创建目录失败: " + targetFolder;
							Global.DLog(text);
							showAlertFromThread(text);
						}
						else {

							String targetPath = null;
							
							// Integer division puts any remainder into the last chunk. If
							// KNumberForEveryPgn were 500, 1250 items give 2 chunks, 0..499 and
							// 500..1249. 300 items give 0, which is raised to 1, so they go into a
							// single file.
							int allPgnNum = items.size() / Global.KNumberForEveryPgn;
							if (allPgnNum == 0) allPgnNum = 1;
							
							// A single chunk keeps the source file name and is written directly
							// into targetFolder.
							if (allPgnNum == 1) {
								String name = FileUtils.getInstance().extractFileNameFromPath(pgnName);
								targetPath = targetFolder + File.separator + name;
								
								this.savePgnWith(items, 0, items.size() - 1, targetFolder, targetPath, isnet, pgnName);
							}
							else {
								int start = 0;
								for (int nn = 0; nn < allPgnNum; nn ++) {
									int end = -1;
									if (nn == (allPgnNum - 1)){
										end = items.size() - 1;
									}
									else {
										end = start + Global.KNumberForEveryPgn - 1;
									}
									
									// Each chunk gets its own subfolder, named from
									// extractFileNameFromPath(targetFolder) with the chunk number
									// (starting at 1) added by addNumForName. A .pgn file of the
									// same name goes inside it.
									String name = FileUtils.getInstance().extractFileNameFromPath(targetFolder);
									String newname = addNumForName(name, nn+1);
									String targetFolderTemp = targetFolder + File.separator + newname;
									String targetPathTemp = targetFolderTemp + File.separator + newname + ".pgn";
									
									FileUtils.getInstance().forceDirectoryPath(targetFolderTemp);
									
									this.savePgnWith(items, start, end, targetFolderTemp, targetPathTemp, isnet, pgnName);
									
									start += Global.KNumberForEveryPgn;
								}
							}
						}
						
					}
					
					
				}
				else {
					final String text = "读pgn文件失败:" + pgnName;
					Global.DLog(text);
					showAlertFromThread(text);
				}
			}	
		}
		
		showAlertFromThread("全部完成!!!");
	}

	/**
	 * Appends num to a name. If componentArrayForString splits it on "---" into two or more parts,
	 * num is appended to each of the first two parts and any further parts are dropped. For
	 * example, parts A and B with num 3 give A3---B3. A null or empty result, or a single part,
	 * gives name followed by num.
	 */
	private String addNumForName(String name, int num) {
		ArrayList<String> array = ChessUtils.getInstance().componentArrayForString(name, "---");
		if ((array != null) && (array.size() > 0)) {
			if (array.size() == 1) {
				return name + num;
			}
			else {
				return array.get(0) + num + "---" + array.get(1) + num;
			}
		}
		else {
			return name + num;
		}
	}
	
	/**
	 * Writes allItems[start..end] (both inclusive) to targetPath as serialized, then AES-encrypted
	 * and Base64-encoded data. Returns true only when that file has been written. For net builds
	 * the data is zipped before encryption, and a Base64 name list goes to list.txt first.
	 */
	boolean savePgnWith(ArrayList<PgnItem> allItems, int start, int end, String targetFolder, String targetPath, boolean isnet, String pgnName) {
		
		// The name list is written before the data file. If that fails, the method only alerts and
		// still goes on to write the data.
		if (isnet) {
			
			{
				ArrayList<String> list = new ArrayList<String>();
				for (int j = start; j <= end; j ++) {
					PgnItem item = allItems.get(j);
					
					list.add(item.name);
				}

				FileUtils.getInstance().forceDirectoryPath(this.getTempDir());
				
				String tempList = this.getTempDir() + File.separator + "ribenren.txt";
				
				String targetList = targetFolder + File.separator + "list.txt";
				try {
					// The list is serialized with ObjectOutputStream into a temp file, and that
					// file's bytes are then Base64-encoded into list.txt.
					FileOutputStream filestream = new FileOutputStream(tempList);
					try {
						ObjectOutputStream stream = new ObjectOutputStream(filestream);
						stream.writeObject(list);
						stream.flush();
						stream.close();
					} finally {
						filestream.close();
					}
					
					
					// 对list文件进行base64编码
					{
						FileInputStream tempstream = new FileInputStream(tempList);
						byte[] buf;
						try {
							int size = tempstream.available();
							buf = new byte[size];
							tempstream.read(buf);
						} finally {
							tempstream.close();
						}
						byte[] encode = Base64.encode(buf, Base64.DEFAULT);
						
						if (encode != null) {
							FileOutputStream outputList = new FileOutputStream(targetList);
							try {
								outputList.write(encode);
								outputList.flush();
							} finally {
								outputList.close();
							}
						}
					}
					
					FileUtils.getInstance().deleteFile(tempList);
				}
				catch (Exception e) {
					String text = "保存文件列表失败: " + pgnName;
					Global.DLog(text);
					showAlertFromThread(text);
				}
			}	
		}
		
		// Copies the inclusive range start..end; end equal to start - 1 gives an empty list.
		ArrayList<PgnItem> items = new ArrayList<PgnItem>();
		for (int cc = start; cc <= end; cc ++) {
			items.add(allItems.get(cc));
		}
		
		{
			String filepath = this.getTempDir() + File.separator + "temp.pgn";
			
			FileUtils.getInstance().forceDirectoryPath(this.getTempDir());
			
			// Removes any leftover temp.pgn from an earlier run before writing a new one.
			FileUtils.getInstance().deleteFile(filepath);
			
			try {
				
				FileOutputStream filestream = new FileOutputStream(filepath);
				try {
					ObjectOutputStream stream = new ObjectOutputStream(filestream);

					stream.writeObject(items);
					stream.flush();
					stream.close();
				} finally {
					filestream.close();
				}
			}
			catch (Exception e) {
				String text = "保存文件Pgn到temp目录失败: " + pgnName;
				Global.DLog(text);
				showAlertFromThread(text);
				
				return false;
			}
				
			String fileTempPath = filepath;
			// For net builds the serialized file is zipped, and the zip, not temp.pgn, is what
			// gets encrypted.
			if (isnet) {
				try {
					String tempZipPath = this.getTempDir() + File.separator + "temp1.zip";
					fileTempPath = tempZipPath;
					
					FileUtils.getInstance().ZipFolder(filepath, tempZipPath);
				} catch (Exception e1) {
					String text = "压缩文件失败: " + pgnName;
					Global.DLog(text);
					showAlertFromThread(text);
					
					return false;
				}
			}
			
			
			// 读出临时文件的内容
			byte[] fileByte = null;
			try {
				
				FileInputStream input = new FileInputStream(fileTempPath);
				try {
					int size = input.available();
					fileByte = new byte[size];
					
					input.read(fileByte);
				} finally {
					input.close();
				}
				
			} catch (Exception e2) {
				String text = "读temp文件失败: " + pgnName;
				Global.DLog(text);
				showAlertFromThread(text);
				
				return false;
			}
			
			// Both temp files are deleted once read; for plain builds the two paths name the same
			// file.
			FileUtils.getInstance().deleteFile(fileTempPath);
			
			FileUtils.getInstance().deleteFile(filepath);
			
			// 对文件内容进行AES加密, 再进行base64编码
			
			byte[] encryptByte = null;
			try {
				
				// A null result and an exception both end the method with false and an alert.
				byte[] encryptByteTemp = AESUtilsV2.aesEncryptToBytes(fileByte, Global.KEncryptPasswrod);
				
				if (encryptByteTemp == null) {
					String text = "加密文件失败1: " + pgnName;
					Global.DLog(text);
					showAlertFromThread(text);
					
					return false;
				}
				else {
					encryptByte = Base64.encode(encryptByteTemp, Base64.DEFAULT);
				}
				
			} catch (Exception e2) {
				String text = "加密文件失败2: " + pgnName;
				Global.DLog(text);
				showAlertFromThread(text);
				
				return false;
			}
			
			
			
			if (encryptByte == null) {
				String text = "加密文件失败2: " + pgnName;
				Global.DLog(text);
				showAlertFromThread(text);
				
				return false;
			}
			else {
				// 编码后的东西保存到指定文件中
				
				FileUtils.getInstance().extractFileNameFromPath(pgnName);
				
				try {
					
					// Overwrites targetPath; true is returned only after the write and the close
					// both succeed.
					FileOutputStream filestream1 = new FileOutputStream(targetPath);
					try {
						filestream1.write(encryptByte);

						filestream1.flush();
					} finally {
						filestream1.close();
					}
					
					return true;
					
				} catch (Exception e2) {
					String text = "保存加密的pgn文件失败: " + pgnName;
					Global.DLog(text);
					showAlertFromThread(text);
					
					return false;
				}
				
			}
		}
		
	}
	
	
	/**
	 * Worker-thread body of the verify buttons. It parses every game of each folder's first .pgn
	 * file with readPGN and reports progress after each game, but writes nothing. Folders are
	 * taken first to last, and the completion alert appears only if the run was not cancelled.
	 */
	private void realVerifyPgn(ArrayList<String> folders) {
		
		for (int i = 0; i < folders.size(); i ++) {
			String path = folders.get(i);
			
			ArrayList<String> files = new ArrayList<String>();
			FileUtils.getInstance().enumAllFileInPath(files, path, "pgn");
			
			if (files.size() <= 0) {
				final String text = "空目录:" + path;
				showAlertFromThread(text);
			}
			else {
				if (files.size() >= 2) {
					final String text = "为什么有多个文件:" + files.size() + "." + path;
					showAlertFromThread(text);
				}
				
				final String pgnName = files.get(0);
				
				PGNFile pgnFile = new PGNFile(pgnName);
				
				Pair<PGNFile.GameInfoResult, ArrayList<PGNFile.GameInfo>> p = pgnFile.getGameInfo(null, null);
				if (p.first == PGNFile.GameInfoResult.OK) {
					ArrayList<PGNFile.GameInfo> gamesInFile = p.second;
					
					for (int x = 0; x < gamesInFile.size(); x ++) {	
						
						if (cancelWork) {
							return;
						}
						
						PGNFile.GameInfo infor = gamesInFile.get(x);
						
						String pgn = pgnFile.readOneGame(infor);	
						
						if ((pgn != null) && (pgn.length() > 0)) {
							
							Game game = new Game(null, 12000, 0, 0);
							
							boolean ret = false;
							
							try {
								
								ret = game.readPGN(pgn, pgnOptions);
								
								if (!ret) {
									throw new Exception("parse pgn failure");
								}
								
								
							} catch (Exception e) {
								final String text = "解析game失败:" + x + ": " + pgnName + pgn;
								Global.DLog(text);
								Global.DLog("\n");
								Global.DLog(pgn);
								
								showAlertFromThread(text);
								
								continue;
							}

							String progress = String.format("%d", x) + ":" + pgnName;
							reportStatus(progress);
							
						}
						else {
							final String text = "读game失败:" + x + ": " + pgnName;
							Global.DLog(text);
							showAlertFromThread(text);
						}
					}
				}
				else {
					final String text = "读pgn文件失败:" + pgnName;
					Global.DLog(text);
					showAlertFromThread(text);
				}
			}	
		}
		
		showAlertFromThread("全部完成!!!");
	}
	
	
    /**
     * Views may be touched only on the UI thread, so the dialog is posted there. Each call opens a
     * separate dialog, so many failures stack many dialogs.
     */
    private void showAlertFromThread(final String text) {
		
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				
				new AlertDialog.Builder(TestActivity .this).setTitle("警告").setMessage(text).show();
			}
		});
	}
    
    /**
     * Posts the text to the status view on the UI thread; a later post replaces the earlier text.
     */
    private void reportStatus(final String text) {
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
		         
				status.setText(text);
			}
		});
	}
    
	/**
	 * Root of every folder used here: the external storage directory plus qipu.
	 */
	private String getStorageDir() {
		
		File file = Environment.getExternalStorageDirectory();
		return file.getAbsolutePath() + File.separator + "qipu";
	}
    
    /**
     * Scratch folder for temp.pgn, temp1.zip and the temporary list file; savePgnWith creates it
     * when needed.
     */
    private String getTempDir() {
    	
 
		return this.getStorageDir() + File.separator + "temp";
    }
	
	/**
	 * Reads a preference stored as a string. The default is formatted as text, so a missing key
	 * parses back to defaultValue.
	 */
	private final int getIntSetting(SharedPreferences settings, String settingName, int defaultValue) {
        String tmp = settings.getString(settingName, String.format("%d", defaultValue));
		return Integer.parseInt(tmp);
	}

}
