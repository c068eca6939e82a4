/*
 * Wraps one shared AsyncHttpClient for two jobs: text requests whose replies go back through a
 * CusCallback, and file downloads that are stored on disk. doGet passes through
 * sendChessRequestUtf8, which checks the url and callback and then sends the request through get
 * or post with a handler tagged by task name and param. downloadFile sends a GET whose success
 * handler runs reallOnSuccess on a new thread, which Base64-decodes the reply, AES-decrypts it,
 * unzips it, re-encrypts the first pgn file and writes it to savePath. Afterwards a broadcast and
 * a toast are posted to the current activity after a 500 ms delay. Headers added by setHeaders
 * stay on the shared client for every later request.
 */
package com.elratix.androidchess;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Base64;
import android.widget.RelativeLayout;

import com.elratix.androidchess.utils.AESUtilsV2;
import com.elratix.androidchess.utils.ChessToast;
import com.elratix.androidchess.utils.FileUtils;
import com.elratix.androidchess.utils.Global;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Map;

import org.apache.http.Header;

public class HttpHelper {
	
	/**
	 * Carries the task name and param so both callbacks can echo them to CusCallback;
	 * getChessHandlerUtf8 sets them after construction.
	 */
	public abstract class ChessResponseHandlerUtf8 extends TextHttpResponseHandler{
		public String taskName;
		public int param;
	}
	
	/**
	 * Its infor field supplies the save path and file name to reallOnSuccess and the file name to
	 * the result messages.
	 */
	public abstract class ChessResponseHandlerDownload extends TextHttpResponseHandler{
		public DownloadConnectionInfo infor;
		
		/**
		 * Returns true only once the final file write completes; an empty reply, a failed decrypt
		 * or a failed re-encrypt leaves suc false.
		 */
		boolean reallOnSuccess(String s){
			boolean suc=false;
			if(s!=null&&s.length()>0){
				byte aes[]=s.getBytes();
				byte orgData[]=android.util.Base64.decode(aes,Base64.DEFAULT);
				if(orgData!=null&&orgData.length>0){
					byte zipData[]=null;
					try {
						// A decrypt exception is swallowed, so zipData stays null and every later
						// step is skipped.
						zipData=AESUtilsV2.aesDecryptByBytes(orgData, Global.KEncryptPasswrod);
					}catch(Exception e2){
					}
					if(zipData!=null&&zipData.length>0){

						byte testOrg[]=null;
						try{
							// The decrypted bytes are treated as a zip archive, written to a
							// temporary file and unpacked into a scratch folder, and both are
							// deleted at the end of this block.
							String zipfile=FileUtils.getInstance().getTempRootFolder()+File.separator+"downloadTemp.pgn";
							String unzipfolder=FileUtils.getInstance().getTempRootFolder()+File.separator+"ttt";
							FileUtils.getInstance().forceDirectoryPath(unzipfolder);
							FileOutputStream output=new FileOutputStream(zipfile);
							try{
								output.write(zipData);
							}finally{
								output.close();
							}
							FileUtils.getInstance().UnZipFolder(zipfile, unzipfolder);
							ArrayList<String> fileArray=new ArrayList<String>();
							// Only the first pgn file found is read; any other files in the
							// archive are ignored.
							FileUtils.getInstance().enumAllFileInPath(fileArray, unzipfolder, "pgn");
							if(fileArray.size()>0){
								FileInputStream input=new FileInputStream(fileArray.get(0));
								try{
									testOrg=new byte[input.available()];
									input.read(testOrg);
								}finally{
									input.close();
								}
							}
							FileUtils.getInstance().deleteFile(zipfile);
							FileUtils.getInstance().deleteFolderAll(new File(unzipfolder));
						}catch(Exception e){
							// Any unzip or read failure leaves testOrg null.
							testOrg=null;
						}

						if(zipData!=null&&zipData.length>0){
							try{
								// Re-encrypts the extracted pgn bytes with the same key, so the
								// saved file is Base64 text of AES ciphertext of the plain pgn,
								// not of the zip.
								byte encryptedData[]=AESUtilsV2.aesEncryptToBytes(testOrg, Global.KEncryptPasswrod);
								if(encryptedData!=null&&encryptedData.length>0){
									byte newaes[]=android.util.Base64.encode(encryptedData, Base64.DEFAULT);
									if(newaes!=null&&newaes.length>0){
										// An existing savePath is deleted recursively before it is
										// recreated, so every other file in that folder is lost.
										if(FileUtils.getInstance().fileExist(infor.savePath)){
											File f=new File(infor.savePath);
											FileUtils.getInstance().deleteFolderAll(f);
										}
										FileUtils.getInstance().forceDirectoryPath(infor.savePath);
										// For example, savePath "/x/games" and fileName "opening1"
										// give "/x/games/opening1.pgn".
										String filepath=infor.savePath+File.separator+infor.fileName+".pgn";
										FileOutputStream out=new FileOutputStream(filepath);
										try{
											out.write(newaes);
										}finally{
											out.close();
										}
										suc=true;
									}
								}
							}catch(Exception e){
							}
						}
					}
				}
			}
			return suc;
		}
	}
	
	public class DownloadConnectionInfo{
		public String httpUrl;
		public String taskName;
		public String fileName;
		public String savePath;
	}
	
	private AsyncHttpClient mClient;
	/**
	 * Counter behind getTaskName: the first name is "httptask100", the next "httptask101".
	 */
	static int taskid=100;
	private static HttpHelper http = null;
	/**
	 * errCode is -1 when the url is empty and -2 for any HTTP failure.
	 */
	public static interface CusCallback {
		/**
		 * 请求失败
		 * @param errCode
		 */
		public void onFailure(String taskName,int param,int errCode);
		/**
		 * 请求成功
		 */
		public void onSuccess(String taskName,int param,byte[] result);
	}
	
	/**
	 * The JSON content type and the 10,000 ms timeout apply to every request made through this
	 * client.
	 */
	private HttpHelper() {
		AsyncHttpClient client = new AsyncHttpClient();
		client.addHeader("Content-Type", "application/json;charset=UTF-8");
		client.setTimeout(10000);
		this.mClient = client;
	}
	
	public String getTaskName(){
		// The class lock keeps format and increment together, so concurrent callers get distinct
		// names.
		synchronized(HttpHelper.class){
			String task=String.format("httptask%d", taskid);
			taskid++;
			return task;
		}
	}
	
	public static HttpHelper getInstance() {
		if (http == null) {
			http = new HttpHelper();
		}
		return http;
	}
	
	public void cancelAllRequests(){
		// Cancels the requests tied to the application context; true lets running ones be
		// interrupted.
		this.mClient.cancelRequests(MyApplication.getAppContext(), true);
	}
	
	/**
	 * Headers accumulate on the shared client and are never removed; returns this for chaining.
	 */
	public HttpHelper setHeaders(Map<String, String> headers) {
		if (headers != null && headers.size() > 0) {
			for (Map.Entry<String, String> entry : headers.entrySet()) {
				this.mClient.addHeader(entry.getKey(), entry.getValue());
			}
		}
		return this;
	}

	private final static String METHOD_GET = "GET";
	private final static String METHOD_POST = "POST";

	/**
	 * Always uses the application context and GET.
	 */
	public boolean doGet(String taskname,int param,String url,RequestParams params,CusCallback callback) {
		return this.sendChessRequestUtf8(MyApplication.getAppContext(), taskname,param,url,params, METHOD_GET, true,true,callback);
	}

	/**
	 * Returns true whatever happens; the outcome reaches the user only through the toast and the
	 * broadcast.
	 */
	public boolean downloadFile(DownloadConnectionInfo infor){
		AsyncHttpResponseHandler handle=getChessHandlerDownload(infor);
		
		// get the data from the internet
        this.mClient.get(null,infor.httpUrl ,handle);
        return true;
	}
	
	final void showInfor(String infor){
		// When no content layout is current, the message is dropped.
		RelativeLayout layout=BaseActivity.getCurrentContentLayout();
		if(layout!=null)
			ChessToast.getInstance().show(layout, infor);
	}
	
	private boolean sendChessRequestUtf8(Context context,String taskName,int param,String url,RequestParams params,String method,boolean showSvrErr,boolean needCache,final CusCallback callback){
		// The url is checked first, so an empty url with a callback gets onFailure with -1, while
		// a null callback is only logged.
		if (TextUtils.isEmpty(url)) {
			Global.DLog("url must not be null");
			if(callback!=null){
				callback.onFailure(taskName,param, -1);
			}
			return false;
		}
		if(callback==null){
			Global.DLog("CusCallback must not be null");
			return false;
		}
		Global.DLog("url:" + url);
		Global.DLog("params:" + params);
		// Returns true once a request is queued; a method other than GET or POST sends nothing and
		// still returns true.
		if(method.equals(METHOD_GET)){
			get(context, url, params,getChessHandlerUtf8(taskName,param,showSvrErr,needCache,callback));
		}else if(method.equals(METHOD_POST)){
			post(context, url, params,getChessHandlerUtf8(taskName,param,showSvrErr,needCache,callback));
		}
		return true;
	}
	
	private AsyncHttpResponseHandler getChessHandlerUtf8(final String taskName,final int param,final boolean showSvrErr,final boolean needCache,final CusCallback callback) {
		ChessResponseHandlerUtf8 mHandler=new ChessResponseHandlerUtf8(){
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					String responseString) {
				if(callback!=null){
					// The reply string becomes bytes in the platform default charset.
					callback.onSuccess(this.taskName,this.param, responseString.getBytes());
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					String responseString, Throwable throwable) {
				if(callback!=null){
					 // Every failure maps to -2, and the status code is discarded.
					 callback.onFailure(this.taskName,this.param, -2);
				}
			}
			
		};
		mHandler.taskName=taskName;
		mHandler.param=param;
		return mHandler;
	}
	
	private AsyncHttpResponseHandler getChessHandlerDownload(final DownloadConnectionInfo infor) {
		ChessResponseHandlerDownload mHandle=new ChessResponseHandlerDownload(){
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					final String responseString) {
				// Decoding, unzipping and file writes run on a new thread, away from the thread
				// that delivers onSuccess.
				new Thread(new Runnable(){
					@Override
					public void run() {
						String notify_infor;
						if(reallOnSuccess(responseString)){
							notify_infor=MyApplication.getAppContext().getString(R.string.DOWNLOAD_SUCCEED);
						}else{
							notify_infor=MyApplication.getAppContext().getString(R.string.DOWNLOAD_FAIL);
						}
						final String formatParam=notify_infor;
						// With no current activity, neither the broadcast nor the toast happens.
						if(BaseActivity.getCurrentActivity()!=null){
							BaseActivity.getCurrentActivity().runOnUiThread(new Runnable(){
								@Override
								public void run() {
									synchronized(HttpHelper.class){
										// The Handler is created on the UI thread, so the delayed
										// task runs there; the activity is checked again because
										// it may change during the 500 ms.
										new Handler().postDelayed(new Runnable(){
											@Override
											public void run() {
												if(BaseActivity.getCurrentActivity()!=null){
													Intent myintent=new Intent();
													myintent.setAction("com.hangxunspace.freechess.downloadfinish");
													BaseActivity.getCurrentActivity().sendBroadcast(myintent);
													// The localized message is used as a format string
													// with the file name filled in.
													String notify_infor=String.format(formatParam, infor.fileName);
													showInfor(notify_infor);
												}
											}
										}, 500);
									}
								}
							});
						}
					}
				}).start();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,String responseString, Throwable throwable) {
				// On failure only the fail message is shown, after the same 500 ms delay, and no
				// broadcast is sent.
				synchronized(HttpHelper.class){
					new Handler().postDelayed(new Runnable(){
						@Override
						public void run() {
							if(BaseActivity.getCurrentActivity()!=null){
								String allinfor_temp=BaseActivity.getCurrentActivity().getString(R.string.DOWNLOAD_FAIL);
								String notify_infor=String.format(allinfor_temp, infor.fileName);
								showInfor(notify_infor);
							}
						}
					}, 500);
				}
		    }
		};
		mHandle.infor=infor;
		return mHandle;
	}
	
	private void get(Context context, String url, RequestParams params,AsyncHttpResponseHandler responseHandler) {
		// A null params picks the overload that takes no params.
		if (params == null)
			this.mClient.get(context, url, responseHandler);
		else
			this.mClient.get(context, url, params, responseHandler);
	}

	private void post(Context context, String url, RequestParams params,AsyncHttpResponseHandler responseHandler) {
		if (params == null)
			this.mClient.post(context, url, null, responseHandler);
		else
			this.mClient.post(context, url, params, responseHandler);
	}
}
