/*
 * Groups file-system helpers for the app's data: folder paths under the app's private files
 * folder, enumeration, deletion, copying, path string splitting and zip packing. Every folder
 * getter goes through subFolder, which turns an empty parent into an empty result, so a missing
 * context makes the whole chain return "". The enumeration methods append to a caller's list, so
 * several calls can accumulate into one list. Most errors are swallowed; only the zip methods
 * throw.
 */
package com.elratix.androidchess.utils;

import android.content.Context;

import com.elratix.androidchess.MyApplication;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * File and folder helpers, and the app's data folders. Every folder lives under
 * getFilesDir()/RootFolder; the getters return absolute paths without a trailing separator, or ""
 * when there is no application context yet (callers skip an empty path).
 */
public class FileUtils {

	private static final String KTempFolder = "Temp";

	/**
	 * Created eagerly; the class keeps no fields, so the shared instance is just a handle.
	 */
	private static FileUtils instance = new FileUtils();

	public static FileUtils getInstance() {
		return instance;
	}

	private FileUtils() {
	}

	// ---------------------------------------------------------------- data folders

	public String getRootFolder() {
		Context context = MyApplication.getAppContext();
		if (context == null) {
			return "";
		}
		// getFilesDir may give null, which is handled like a missing context.
		File files = context.getFilesDir();
		if (files == null) {
			return "";
		}
		return files.getAbsolutePath() + File.separator + Global.KRootFolder;
	}

	private String subFolder(String parent, String name) {
		// An empty parent yields an empty child, so a failure at the root reaches every derived
		// folder.
		if (parent == null || parent.length() == 0) {
			return "";
		}
		return parent + File.separator + name;
	}

	public String getUserDataRootFolder() {
		return subFolder(getRootFolder(), Global.KUserDataRootFolder);
	}

	public String getChessManualRootFolder() {
		return subFolder(getRootFolder(), Global.KChessManualRootFolder);
	}

	public String getChessFenRootFolder() {
		return subFolder(getRootFolder(), Global.KChessFenRootFolder);
	}

	public String getTempRootFolder() {
		return subFolder(getRootFolder(), KTempFolder);
	}

	public String getBookUtilFolder() {
		return subFolder(getRootFolder(), Global.KBookUtilFolder);
	}

	/** The bundled manual library (unpacked from R.raw.chessmanual). */
	public String getChessManualFolderV1() {
		return subFolder(getChessManualRootFolder(), Global.KChessManualFolderV1);
	}

	/** The bundled endgame library (unpacked from R.raw.chessfen). */
	public String getChessFenFolderV1() {
		return subFolder(getChessFenRootFolder(), Global.KChessFenFolderV1);
	}

	public String getUserSavedFenFolder() {
		return subFolder(getUserDataRootFolder(), Global.KUserDataChessFen);
	}

	public String getUserSavedChessManualFolder() {
		return subFolder(getUserDataRootFolder(), Global.KUserDataChessManual);
	}

	public String getUserFavoriteFenFolder() {
		return subFolder(getUserDataRootFolder(), Global.KUserDataChessFenFavorite);
	}

	public String getUserFavoriteManualFolder() {
		return subFolder(getUserDataRootFolder(), Global.KUserDataChessManualFavorite);
	}

	public String getUserDownloadFenFolder() {
		return subFolder(getUserDataRootFolder(), Global.KUserDataDownloadChessFen);
	}

	public String getUserDownloadChessManualFolder() {
		return subFolder(getUserDataRootFolder(), Global.KUserDataDownloadChessManual);
	}

	public String getUserDownloadChessBookFolder() {
		return subFolder(getUserDataRootFolder(), Global.KUserDataDownloadChessBook);
	}

	public String getPlaySavedGameFolder() {
		return subFolder(getUserDataRootFolder(), Global.KUserDataPlaySavedGame);
	}

	public String getDeduceSavedGameFolder() {
		return subFolder(getUserDataRootFolder(), Global.KUserDataDeduceSavedGame);
	}

	// ---------------------------------------------------------------- files and folders

	/** True for an existing file or folder. */
	public boolean fileExist(String path) {
		if (path == null || path.length() == 0) {
			return false;
		}
		return new File(path).exists();
	}

	/** Creates the folder and any missing parents; true when the folder exists afterwards. */
	public boolean forceDirectoryPath(String path) {
		if (path == null || path.length() == 0) {
			return false;
		}
		File f = new File(path);
		if (f.isDirectory()) {
			return true;
		}
		// mkdirs also returns false when the folder appeared meanwhile, e.g. made by another
		// thread, so isDirectory is checked again.
		return f.mkdirs() || f.isDirectory();
	}

	/** Deletes a file; a missing file is not an error. */
	public void deleteFile(String path) {
		if (path == null || path.length() == 0) {
			return;
		}
		File f = new File(path);
		// Folders are left alone here; deleteFolderAll removes them.
		if (f.isFile()) {
			f.delete();
		}
	}

	/** Deletes the folder with everything in it (or a plain file). */
	public void deleteFolderAll(File folder) {
		if (folder == null || !folder.exists()) {
			return;
		}
		// Children go first because File.delete removes only empty folders; listFiles is null for
		// a plain file, which is then deleted directly. Failed deletions are ignored.
		File[] children = folder.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteFolderAll(child);
			}
		}
		folder.delete();
	}

	/** Copies src over dst; failures are ignored (a partial dst is removed). */
	public void copyFile(String src, String dst) {
		InputStream in = null;
		OutputStream out = null;
		try {
			in = new FileInputStream(src);
			out = new FileOutputStream(dst);
			copyStream(in, out);
		}
		catch (IOException e) {
			// Any IOException, including failure to open src, ends with dst deleted; out is closed
			// first and cleared so the finally block skips it.
			closeQuietly(out);
			out = null;
			deleteFile(dst);
		}
		finally {
			closeQuietly(in);
			closeQuietly(out);
		}
	}

	/** Appends the absolute paths of the immediate sub-folders of dir, sorted by name. */
	public void enumShallowFolderInPath(ArrayList<String> out, String dir) {
		File[] children = listSorted(dir);
		for (File child : children) {
			if (child.isDirectory()) {
				out.add(child.getAbsolutePath());
			}
		}
	}

	/** Appends the absolute paths of all folders below dir, at any depth (parents before children). */
	public void enumAllSubFolderInPath(ArrayList<String> out, String dir) {
		// Depth-first: each folder is added before its own sub-folders, e.g. a, a/x, b.
		File[] children = listSorted(dir);
		for (File child : children) {
			if (child.isDirectory()) {
				out.add(child.getAbsolutePath());
				enumAllSubFolderInPath(out, child.getAbsolutePath());
			}
		}
	}

	/**
	 * Appends the absolute paths of the files directly in dir whose extension is ext (given
	 * without the dot, compared ignoring case), sorted by name. Sub-folders are not searched.
	 */
	public void enumAllFileInPath(ArrayList<String> out, String dir, String ext) {
		// Example: ext PGN gives .pgn and matches game.PGN; a null ext gives a lone dot, matching
		// only names that end in one.
		String suffix = "." + (ext == null ? "" : ext.toLowerCase());
		File[] children = listSorted(dir);
		for (File child : children) {
			if (child.isFile() && child.getName().toLowerCase().endsWith(suffix)) {
				out.add(child.getAbsolutePath());
			}
		}
	}

	private File[] listSorted(String dir) {
		if (dir == null || dir.length() == 0) {
			return new File[0];
		}
		// listFiles is null for a missing path, a plain file or an I/O error, and all give an
		// empty array; the sort uses File's natural order, which compares path strings.
		File[] children = new File(dir).listFiles();
		if (children == null) {
			return new File[0];
		}
		Arrays.sort(children);
		return children;
	}

	// ---------------------------------------------------------------- path strings

	/** The last component of a file or folder path, extension kept. */
	public String extractFileNameFromPath(String path) {
		if (path == null) {
			return "";
		}
		// Trailing slashes are stripped first so /a/b/ gives b; only '/' is treated as a
		// separator.
		String p = stripTrailingSeparator(path);
		int index = p.lastIndexOf('/');
		return index < 0 ? p : p.substring(index + 1);
	}

	/** The parent folder of a path, without a trailing separator ("" when there is none). */
	public String extractFolderFromPath(String path) {
		if (path == null) {
			return "";
		}
		String p = stripTrailingSeparator(path);
		int index = p.lastIndexOf('/');
		if (index < 0) {
			return "";
		}
		// Examples: /a/b gives /a, /a gives /, and a bare name gives "".
		if (index == 0) {
			return "/";
		}
		return p.substring(0, index);
	}

	/** A file name without its extension; a name without a dot is returned unchanged. */
	public String getFileNameNoEx(String filename) {
		if (filename == null) {
			return "";
		}
		int dot = filename.lastIndexOf('.');
		int slash = filename.lastIndexOf('/');
		// The dot must come after the first character of the last component: .nomedia and
		// dir/.hidden keep their dot, and a.b/c is unchanged because the dot is in a folder name.
		if (dot > slash + 1) {
			return filename.substring(0, dot);
		}
		return filename;
	}

	private static String stripTrailingSeparator(String path) {
		String p = path;
		// A lone / is kept, so the root path stays /.
		while (p.length() > 1 && p.endsWith("/")) {
			p = p.substring(0, p.length() - 1);
		}
		return p;
	}

	// ---------------------------------------------------------------- zip

	/**
	 * Unpacks zipFile into destFolder (created if missing), keeping the archive's folder
	 * structure. Entries that would land outside destFolder are refused.
	 */
	public static void UnZipFolder(String zipFile, String destFolder) throws Exception {
		File dest = new File(destFolder);
		// A destination that exists as a file, or cannot be made, is an error before the archive
		// is opened.
		if (!dest.isDirectory() && !dest.mkdirs()) {
			throw new IOException("cannot create " + destFolder);
		}
		// The trailing separator stops a sibling such as dest2 from passing the prefix test for
		// dest.
		String destCanonical = dest.getCanonicalPath() + File.separator;
		ZipInputStream zin = new ZipInputStream(new BufferedInputStream(new FileInputStream(zipFile)));
		try {
			ZipEntry entry;
			while ((entry = zin.getNextEntry()) != null) {
				File target = new File(dest, entry.getName());
				// An entry such as ../x resolves outside and stops the unpacking; entries already
				// written stay on disk.
				if (!target.getCanonicalPath().startsWith(destCanonical)) {
					throw new IOException("zip entry outside the target: " + entry.getName());
				}
				// Directory entries only create the folder; file entries are streamed from the
				// current entry until its end.
				if (entry.isDirectory()) {
					target.mkdirs();
				}
				else {
					File parent = target.getParentFile();
					// Parent folders are made even when the archive has no entry for them.
					if (parent != null && !parent.isDirectory()) {
						parent.mkdirs();
					}
					OutputStream out = new BufferedOutputStream(new FileOutputStream(target));
					try {
						copyStream(zin, out);
					}
					finally {
						out.close();
					}
				}
				zin.closeEntry();
			}
		}
		finally {
			zin.close();
		}
	}

	/**
	 * Zips srcFile into zipFile. A file becomes one entry named after it; a folder is stored with
	 * its contents under the folder's name.
	 */
	public void ZipFolder(String srcFile, String zipFile) throws Exception {
		File src = new File(srcFile);
		if (!src.exists()) {
			throw new IOException("missing " + srcFile);
		}
		// An existing zipFile is truncated and overwritten.
		ZipOutputStream zout = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zipFile)));
		try {
			// The top entry is the source's own name, so folder games holding a.pgn gives entries
			// games/ and games/a.pgn.
			addToZip(zout, src, src.getName());
		}
		finally {
			zout.close();
		}
	}

	private void addToZip(ZipOutputStream zout, File file, String entryName) throws IOException {
		if (file.isDirectory()) {
			// A folder becomes an empty entry ending in /, which keeps empty folders in the
			// archive.
			zout.putNextEntry(new ZipEntry(entryName + "/"));
			zout.closeEntry();
			File[] children = file.listFiles();
			if (children != null) {
				// Sorted children give the same entry order on every run.
				Arrays.sort(children);
				for (File child : children) {
					addToZip(zout, child, entryName + "/" + child.getName());
				}
			}
		}
		else {
			zout.putNextEntry(new ZipEntry(entryName));
			InputStream in = new BufferedInputStream(new FileInputStream(file));
			try {
				// copyStream only flushes, so zout stays open for the next entry.
				copyStream(in, zout);
			}
			finally {
				in.close();
			}
			zout.closeEntry();
		}
	}

	private static void copyStream(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[8192];
		int n;
		// With a non-empty buffer, read returns at least one byte or -1 at the end, so the loop
		// ends only at end of stream.
		while ((n = in.read(buffer)) > 0) {
			out.write(buffer, 0, n);
		}
		out.flush();
	}

	/**
	 * Close errors are dropped; this is used where the main failure is already handled or
	 * irrelevant.
	 */
	private static void closeQuietly(java.io.Closeable c) {
		if (c != null) {
			try {
				c.close();
			}
			catch (IOException e) {
			}
		}
	}
}
