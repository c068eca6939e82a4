/*
 * Runs the update check and download without blocking the UI. checkUpdate fetches and parses
 * version.dat on a worker thread, storing serverVersionCode and downloadUrl for the later steps,
 * and posts the outcome to the main looper. A newer version leads to a notice dialog. Accepting it
 * opens a progress dialog and starts downloadApk on another thread, which writes update.apk and
 * posts progress. The final result is also posted: on success installApk hands the file to the
 * installer. cancelUpdate is written by the dialog's cancel button and read by the download loop.
 */
package com.elratix.androidchess;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.elratix.androidchess.utils.FileUtils;
import com.elratix.androidchess.utils.Global;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * Checks the server for a newer version of the app. Beside config.dat the server offers
 * version.dat, a JSON object {"versionCode":N,"versionName":"…","url":"…"}. When N is above the
 * installed versionCode the user is asked to update; the package is then downloaded into the temp
 * folder and handed to the system installer. Requests run on worker threads, results come back
 * on the main looper.
 */
public class UpdateManager {
	public static final String KVersionUrl = Global.KHttpZone + "/myweb/upload/get.action?name=config/androidenglishchess/version.dat";
	/**
	 * Timeout in ms, applied separately to connecting and to each read.
	 */
	static final int KTimeout = 10000;

	private Context mContext;
	private Handler mHandler;
	private int serverVersionCode = 0;
	private String downloadUrl = null;
	private String apkPath = null;
	private ProgressBar mProgress;
	private Dialog mDownloadDialog;
	private volatile boolean cancelUpdate = false;

	public UpdateManager(Context context) {
		this.mContext = context;
		// The handler is bound to the main looper, so the runnables posted from worker threads
		// touch dialogs and toasts on the UI thread.
		this.mHandler = new Handler(Looper.getMainLooper());
	}

	/**
	 * Asks the server for its newest version. With showNoUpdate true the user is also told when
	 * there is no newer version or the server cannot be reached; with false those cases are
	 * silent.
	 */
	public void checkUpdate(final boolean showNoUpdate) {
		new Thread(new Runnable() {
			public void run() {
				// Runs on the worker thread; only the outcome crosses to the main thread through
				// mHandler.
				final boolean succ = readServerVersion();
				mHandler.post(new Runnable() {
					public void run() {
						if (!succ) {
							if (showNoUpdate) {
								showToast(R.string.APP_UPDATE_ERROR);
							}
						}
						else if (serverVersionCode > getVersionCode()) {
							showNoticeDialog();
						}
						else if (showNoUpdate) {
							showToast(R.string.soft_update_no);
						}
					}
				});
			}
		}).start();
	}

	private boolean readServerVersion() {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(KVersionUrl).openConnection();
			conn.setConnectTimeout(KTimeout);
			conn.setReadTimeout(KTimeout);
			// Any status other than 200 counts as a failed check, just like a network or parse
			// error.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return false;
			}
			InputStream input = conn.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte buf[] = new byte[1024];
			int count;
			while ((count = input.read(buf)) != -1) {
				out.write(buf, 0, count);
			}
			input.close();
			// The whole body is read into memory and decoded as UTF-8 before parsing. A missing
			// versionCode throws here and turns into a false result.
			JSONObject obj = new JSONObject(out.toString("UTF-8"));
			serverVersionCode = obj.getInt("versionCode");
			// The url is optional. A missing url leaves downloadUrl null, and showDownloadDialog
			// then reports an error instead of downloading.
			downloadUrl = obj.optString("url", null);
			return true;
		}
		catch (Exception e) {
			return false;
		}
		finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	private int getVersionCode() {
		try {
			return mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionCode;
		}
		catch (Exception e) {
			return 0;
		}
	}

	/**
	 * Dialogs need an activity: the application context passed by Global falls back to the
	 * activity in front.
	 */
	private Activity getActivity() {
		Activity act = null;
		if (mContext instanceof Activity) {
			act = (Activity) mContext;
		}
		else {
			act = BaseActivity.getCurrentActivity();
		}
		// A finishing activity is treated like no activity at all, so no dialog is built on a
		// window that is going away.
		if (act == null || act.isFinishing()) {
			return null;
		}
		return act;
	}

	private void showToast(int resId) {
		Toast.makeText(mContext, resId, Toast.LENGTH_SHORT).show();
	}

	private void showNoticeDialog() {
		Activity act = getActivity();
		// With no activity in front, the offer to update is silently dropped.
		if (act == null) {
			return;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(act);
		builder.setTitle(R.string.soft_update_title);
		builder.setMessage(R.string.soft_update_info);
		builder.setPositiveButton(R.string.soft_update_updatebtn, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				showDownloadDialog();
			}
		});
		builder.setNegativeButton(R.string.soft_update_later, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.create().show();
	}

	private void showDownloadDialog() {
		Activity act = getActivity();
		if (act == null || downloadUrl == null || downloadUrl.length() == 0) {
			showToast(R.string.APP_UPDATE_ERROR);
			return;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(act);
		builder.setTitle(R.string.soft_update_title);
		View v = LayoutInflater.from(act).inflate(R.layout.softupdate_progress, null);
		mProgress = (ProgressBar) v.findViewById(R.id.update_progress);
		builder.setView(v);
		builder.setNegativeButton(R.string.soft_update_cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				cancelUpdate = true;
			}
		});
		// Not cancelable, so only the cancel button can close the dialog, and that button also
		// sets cancelUpdate.
		builder.setCancelable(false);
		mDownloadDialog = builder.create();
		mDownloadDialog.show();
		// Reset before the worker starts, so a cancel from an earlier download does not stop this
		// one.
		cancelUpdate = false;
		new Thread(new Runnable() {
			public void run() {
				downloadApk();
			}
		}).start();
	}

	private void downloadApk() {
		boolean succ = false;
		HttpURLConnection conn = null;
		String folder = FileUtils.getInstance().getTempRootFolder();
		FileUtils.getInstance().forceDirectoryPath(folder);
		// The package always goes to the same file name in the temp folder, so each download
		// overwrites the previous one.
		apkPath = folder + File.separator + "update.apk";
		try {
			conn = (HttpURLConnection) new URL(downloadUrl).openConnection();
			conn.setConnectTimeout(KTimeout);
			conn.setReadTimeout(KTimeout);
			if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
				int length = conn.getContentLength();
				InputStream input = conn.getInputStream();
				FileOutputStream output = new FileOutputStream(apkPath);
				byte buf[] = new byte[4096];
				long total = 0;
				int count;
				// cancelUpdate is volatile and checked before every 4096-byte chunk, so a cancel
				// stops the loop after at most one more chunk.
				while (!cancelUpdate && (count = input.read(buf)) != -1) {
					output.write(buf, 0, count);
					total += count;
					// Progress is posted only when the server sent a content length. Example: 2048
					// of 8192 bytes gives 25.
					if (length > 0) {
						final int progress = (int) (total * 100 / length);
						mHandler.post(new Runnable() {
							public void run() {
								mProgress.setProgress(progress);
							}
						});
					}
				}
				output.close();
				input.close();
				// A cancelled download counts as failed. A non-200 response skips this block
				// entirely and leaves succ false as well.
				succ = !cancelUpdate;
			}
		}
		catch (Exception e) {
			succ = false;
		}
		finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
		if (!succ) {
			// A partial or failed file is deleted so it is never offered for installation.
			FileUtils.getInstance().deleteFile(apkPath);
		}
		final boolean done = succ;
		mHandler.post(new Runnable() {
			public void run() {
				if (mDownloadDialog != null && mDownloadDialog.isShowing()) {
					mDownloadDialog.dismiss();
				}
				if (done) {
					installApk();
				}
				else if (!cancelUpdate) {
					showToast(R.string.APP_UPDATE_ERROR);
				}
			}
		});
	}

	private void installApk() {
		File apkfile = new File(apkPath);
		if (!apkfile.exists()) {
			return;
		}
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(apkfile), "application/vnd.android.package-archive");
		// NEW_TASK is needed because mContext may be the application context rather than an
		// activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			mContext.startActivity(intent);
		}
		catch (Exception e) {
			showToast(R.string.APP_UPDATE_ERROR);
		}
	}
}
