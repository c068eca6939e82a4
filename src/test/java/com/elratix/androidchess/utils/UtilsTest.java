/*
 * Checks the file, zip, AES, sorting and music helpers under Robolectric. Test files are written
 * and read as UTF-8 under the app's temp folder and zipped and unzipped through FileUtils. The
 * bundled raw archives are decoded in the order unzip, base64, AES, then Java deserialisation. The
 * music test reads the private player by reflection while activities start and stop.
 */
package com.elratix.androidchess.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.content.Context;
import android.media.MediaPlayer;
import android.util.Base64;

import com.elratix.androidchess.MyApplication;
import com.elratix.androidchess.PGNOptions;
import com.elratix.androidchess.PgnItem;
import com.elratix.androidchess.R;
import com.elratix.androidchess.gamelogic.Game;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {
	private final FileUtils fu = FileUtils.getInstance();

	private static void write(String path, String text) throws Exception {
		FileOutputStream out = new FileOutputStream(path);
		out.write(text.getBytes(StandardCharsets.UTF_8));
		out.close();
	}

	private static String read(String path) throws Exception {
		return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
	}

	@Test
	public void zipFolderAndUnzipRoundTrip() throws Exception {
		String temp = fu.getTempRootFolder();
		// The folder name mixes Chinese characters with the --- separator, so entry names must
		// survive non-ASCII text in the archive.
		assertTrue(fu.forceDirectoryPath(temp + File.separator + "src" + File.separator + "开局---Openings" + File.separator + "Sub"));
		String leaf = temp + File.separator + "src" + File.separator + "开局---Openings";
		write(leaf + File.separator + "a.pgn", "1. e4 e5 *");
		write(leaf + File.separator + "Sub" + File.separator + "b.pgn", "1. d4 d5 *");
		write(leaf + File.separator + "note.txt", "x");

		String zip = temp + File.separator + "t.zip";
		fu.ZipFolder(leaf, zip);
		String dest = temp + File.separator + "dest";
		FileUtils.UnZipFolder(zip, dest);

		ArrayList<String> top = new ArrayList<String>();
		fu.enumShallowFolderInPath(top, dest);
		// Zipping a folder keeps that folder as the archive's top entry, so the target holds one
		// folder with the same name.
		assertEquals(1, top.size());
		assertEquals("开局---Openings", fu.extractFileNameFromPath(top.get(0)));
		ArrayList<String> pgns = new ArrayList<String>();
		fu.enumAllFileInPath(pgns, top.get(0), "pgn");
		// Only a.pgn is found, so the test expects the extension listing to stay at the given
		// level and skip note.txt.
		assertEquals(1, pgns.size());
		assertEquals("1. e4 e5 *", read(pgns.get(0)));
		ArrayList<String> all = new ArrayList<String>();
		fu.enumAllSubFolderInPath(all, dest);
		// The listing holds the unpacked folder and its Sub folder, with Sub second.
		assertEquals(2, all.size());
		assertEquals("1. d4 d5 *", read(all.get(1) + File.separator + "b.pgn"));

		// One file, as TestActivity zips temp.pgn and HttpHelper unpacks it again.
		fu.ZipFolder(leaf + File.separator + "a.pgn", zip);
		String one = temp + File.separator + "one";
		FileUtils.UnZipFolder(zip, one);
		// A single zipped file sits at the archive root, so it unpacks straight into the target
		// folder.
		assertEquals("1. e4 e5 *", read(one + File.separator + "a.pgn"));

		fu.deleteFolderAll(new File(temp + File.separator + "src"));
		fu.deleteFolderAll(new File(dest));
		fu.deleteFile(zip);
		// Deleting the zip again after it is already gone must not throw.
		fu.deleteFile(zip);
		assertFalse(fu.fileExist(dest));
		assertFalse(fu.fileExist(zip));
		fu.deleteFolderAll(new File(one));
	}

	@Test
	public void unzipRefusesEntriesOutsideTheTarget() throws Exception {
		String temp = fu.getTempRootFolder();
		fu.forceDirectoryPath(temp);
		String zip = temp + File.separator + "evil.zip";
		java.util.zip.ZipOutputStream z = new java.util.zip.ZipOutputStream(new FileOutputStream(zip));
		// An entry name starting with ../ points to the parent of the target folder.
		z.putNextEntry(new java.util.zip.ZipEntry("../evil.txt"));
		z.write(1);
		z.close();
		try {
			FileUtils.UnZipFolder(zip, temp + File.separator + "in");
			fail("entry outside the target was written");
		}
		catch (Exception e) {
		}
		// Any exception above counts as a refusal. This line then checks that nothing was written
		// in the target's parent.
		assertFalse(fu.fileExist(temp + File.separator + "evil.txt"));
	}

	/** The shipped libraries, unpacked and read the way ChessMainActivity and ChessManualListActivity do. */
	@Test
	@SuppressWarnings("unchecked")
	public void bundledLibrariesUnpackAndDecrypt() throws Exception {
		Context c = MyApplication.getAppContext();
		int[] raws = { R.raw.chessmanual, R.raw.chessfen };
		String[] folders = { fu.getChessManualFolderV1(), fu.getChessFenFolderV1() };
		for (int i = 0; i < raws.length; i++) {
			String tempFile = fu.getTempRootFolder() + File.separator + "templib.pgn";
			fu.forceDirectoryPath(fu.getTempRootFolder());
			InputStream in = c.getResources().openRawResource(raws[i]);
			// available() is taken as the whole resource size, and the assertion checks that one
			// read really returns all of it.
			byte[] buffer = new byte[in.available()];
			assertEquals(buffer.length, in.read(buffer));
			in.close();
			FileOutputStream fos = new FileOutputStream(tempFile);
			fos.write(buffer);
			fos.close();
			assertTrue(fu.forceDirectoryPath(folders[i]));
			FileUtils.UnZipFolder(tempFile, folders[i]);
			fu.deleteFile(tempFile);

			ArrayList<String> leaves = new ArrayList<String>();
			fu.enumShallowFolderInPath(leaves, folders[i]);
			// Each archive must hold two library folders whose names contain ---, each folder with
			// one pgn file.
			assertEquals(2, leaves.size());
			for (String leaf : leaves) {
				assertTrue(fu.extractFileNameFromPath(leaf).contains("---"));
				ArrayList<String> files = new ArrayList<String>();
				fu.enumAllFileInPath(files, leaf, "pgn");
				assertEquals(1, files.size());
				byte[] text = Files.readAllBytes(new File(files.get(0)).toPath());
				// The pgn file holds base64 text. Decoding it and decrypting with the same key
				// string must give the bytes of a serialised list of PgnItem.
				byte[] data = AESUtilsV2.aesDecryptByBytes(Base64.decode(text, Base64.DEFAULT), "REPLACE_WITH_KEY");
				ArrayList<PgnItem> items = (ArrayList<PgnItem>) new ObjectInputStream(new ByteArrayInputStream(data)).readObject();
				assertTrue(items.size() >= 3);
				for (PgnItem item : items) {
					assertTrue(item.name != null && item.name.length() > 0);
					Game game = new Game(null, 0, 0, 0);
					assertTrue(item.name, game.readPGN(item.pgn, new PGNOptions()));
					// Index 1 is the second raw archive, and every game in it must start from a
					// FEN tag.
					if (i == 1) {
						assertTrue(item.pgn.contains("[FEN "));
					}
				}
			}
		}
	}

	@Test
	public void aesRoundTripAndWrongKey() throws Exception {
		byte[] plain = "Fifteen bytes!! and some more text".getBytes(StandardCharsets.UTF_8);
		byte[] enc = AESUtilsV2.aesEncryptToBytes(plain, "REPLACE_WITH_KEY");
		// The 34-byte plaintext is padded up to three 16-byte AES blocks, and the output carries
		// nothing else.
		assertEquals(48, enc.length);
		assertArrayEquals(plain, AESUtilsV2.aesDecryptByBytes(enc, "REPLACE_WITH_KEY"));
		byte[] wrong = null;
		try {
			wrong = AESUtilsV2.aesDecryptByBytes(enc, "ANOTHER_16CH_KEY");
		}
		catch (Exception e) {
		}
		// A wrong key may either throw or return other bytes; the test only forbids getting the
		// plaintext back.
		assertFalse(wrong != null && java.util.Arrays.equals(plain, wrong));
		try {
			AESUtilsV2.aesEncryptToBytes(plain, "short");
			// Here the key's length, not its content, is what must cause the exception.
			fail("a key that is not 16 bytes was accepted");
		}
		catch (Exception e) {
		}
	}

	/** On a device in Chinese, folders sort by their Chinese part, with Chinese collation (jia before yi). */
	@Test
	@Config(qualifiers = "zh-rCN")
	public void chineseLocaleSortsByTheChineseName() {
		ChessUtils cu = ChessUtils.getInstance();
		ArrayList<String> folders = new ArrayList<String>(Arrays.asList("/lib/乙---A", "/lib/甲---B"));
		// Full paths are compared, so the sort must look past /lib/ to the folder name. The Latin
		// parts after --- would give the opposite order.
		assertEquals(Arrays.asList("/lib/甲---B", "/lib/乙---A"), cu.sortStringArray(folders));
		ArrayList<String> names = new ArrayList<String>(Arrays.asList("乙", "甲"));
		assertEquals(Arrays.asList("甲", "乙"), cu.realSortStringArray(names));
	}

	private static MediaPlayer playerOf(BackgroundMusic music) throws Exception {
		Field f = BackgroundMusic.class.getDeclaredField("player");
		// The player field is private, so the test reads it through reflection.
		f.setAccessible(true);
		return (MediaPlayer) f.get(music);
	}

	/** The app pauses the music in the background and resumes it only while KDisableBackgroundMusic is 0. */
	@Test
	public void backgroundMusicFollowsTheDisablePref() throws Exception {
		// The shadow player needs media info for a data source before it can prepare. This gives
		// every source a 6000 ms duration and no preparation delay.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(6000, 0));
		Context c = MyApplication.getAppContext();
		PreferenceUtil.saveInt(c, "KDisableBackgroundMusic", 0);
		BackgroundMusic music = BackgroundMusic.getInstance(c);
		assertTrue(BackgroundMusic.IsInstanceCreated());
		music.playDefaultMusic();
		MediaPlayer player = playerOf(music);
		assertNotNull(player);
		assertTrue(player.isLooping());
		assertTrue(player.isPlaying());

		// The app comes to the foreground (first started activity) and goes to the background.
		ActivityController<Activity> screen = Robolectric.buildActivity(Activity.class).setup();
		assertTrue(player.isPlaying());
		// Tearing down the only activity sends the app to the background, which must pause the
		// player.
		screen.pause().stop().destroy();
		assertFalse(player.isPlaying());

		PreferenceUtil.saveInt(c, "KDisableBackgroundMusic", 1);
		screen = Robolectric.buildActivity(Activity.class).setup();
		// With the pref at 1, coming back to the foreground must leave the player paused.
		assertFalse(player.isPlaying());
		screen.pause().stop().destroy();

		PreferenceUtil.saveInt(c, "KDisableBackgroundMusic", 0);
		screen = Robolectric.buildActivity(Activity.class).setup();
		// Once the pref is back at 0, the next foreground start resumes the same player object.
		assertTrue(player.isPlaying());
		screen.pause().stop().destroy();
		assertFalse(player.isPlaying());
	}
}
