/*
 * Fetches the latest version record from the app's server, compares it with the installed version,
 * downloads the package file to the external downloads folder and hands it to the system
 * installer. Each network step runs on its own background thread and reports back only by posting
 * a message code to updateHandler, which turns each code into one UpdateCallback call. Version
 * data is shared through static fields on Utils, so checkUpdate must finish before downloadPackage
 * or update use the package address and name. cancelDownload sets a volatile flag that the
 * download loop reads after each chunk.
 */
package com.qualevik.update;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.qualevik.p2psearcher.Utils;
import com.qualevik.p2psearcher.api.Api;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class UpdateManager {
	private static final int UPDATE_CHECKCOMPLETED = 1;
	private static final int UPDATE_DOWNLOADING = 2;
	private static final int UPDATE_DOWNLOAD_ERROR = 3;
	private static final int UPDATE_DOWNLOAD_COMPLETED = 4;
	private static final int UPDATE_DOWNLOAD_CANCELED = 5;
	private static final int NO_SDCARD = 6;
	

	private Context ctx;
	private String saveFolder = "";
	private Boolean hasNewVersion;
	private volatile Boolean canceled ;   
	private int progress;
	private UpdateCallback callback;

	public interface UpdateCallback
	{
		public void checkUpdateCompleted(Boolean hasnew);
		public void downloadCompleted(Boolean success, CharSequence message);
		public void downloadProgressChanged(int progress);
		public void downloadCanceled();
		public void noSDCard();
	}

	/**
	 * Built with the no-argument Handler constructor, so it binds to the looper of the thread that
	 * constructs the manager and every callback runs on that thread.
	 */
	Handler  updateHandler = new Handler() {  

		@Override
		public void handleMessage(Message msg) {  
			switch (msg.what) {  
			case UPDATE_CHECKCOMPLETED:  
				// The comparison happens here rather than in the worker thread; if the fetch
				// failed, the previous Utils values are compared, and hasNewVersion keeps the
				// false set by checkUpdate.
				if (Utils.new_version_code > Utils.current_version_code) {
					hasNewVersion = true;
				}
				callback.checkUpdateCompleted(hasNewVersion);			
				break;  
			case UPDATE_DOWNLOADING:  
				callback.downloadProgressChanged(progress); 
				break;  
			case UPDATE_DOWNLOAD_ERROR:
				callback.downloadCompleted(false, msg.obj.toString());
				break;
			case UPDATE_DOWNLOAD_COMPLETED:
				callback.downloadCompleted(true, saveFolder);
				break;
			case UPDATE_DOWNLOAD_CANCELED:
				callback.downloadCanceled();
				break;
			case NO_SDCARD:
				callback.noSDCard();
				break;
			default:
				break;
			}
		}  
	};

	public UpdateManager(Context ctx, UpdateCallback callback) {
		this.ctx = ctx;
		this.callback = callback;

		canceled = false;
		getCurVersion();
	

		// When storage is not mounted saveFolder stays empty, and downloadPackage reports
		// NO_SDCARD instead of downloading.
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			File sdDir = Environment.getExternalStorageDirectory();
			saveFolder = sdDir.toString() + "/" + Environment.DIRECTORY_DOWNLOADS;
			
			File dir = new File(saveFolder);
		    if(!dir.exists())
		        dir.mkdir();
		    
		}else
		{
			saveFolder = "";
		}
	}
	
	public String getNewVersionName()
	{
	    return Utils.new_version_name;
	}
	
	public int getNewVersionCode() 
	{
	    return Utils.new_version_code;
	}
	
	public String getWhatsNew() {
	    return Utils.whats_new;
	}
	
	/**
	 * Stores the installed version in Utils; if the package lookup fails it falls back to name
	 * "1.0" and code 100.
	 */
	private void getCurVersion() {
		try {
			PackageInfo pInfo = 
					ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0); 
			Utils.current_version_name = pInfo.versionName;
			Utils.current_version_code = pInfo.versionCode;
		}catch(PackageManager.NameNotFoundException e) {
			Log.e("update", e.getMessage());
			Utils.current_version_name = "1.0";
			Utils.current_version_code = 100;
		}
	}

	public void checkUpdate() {
        hasNewVersion = false;
		new Thread() {
			public void run() {
	
				String verjson;
				try {
		

					// Any failure in the fetch or JSON parsing is only logged, and
					// UPDATE_CHECKCOMPLETED is still posted, so the callback fires exactly once
					// per call.
					verjson = Api.getString(ctx, Utils.getServerAddr(ctx).concat("/action2x.php?action=get_version"));
					
					JSONObject jsonObject = new JSONObject(verjson);
			    	
					Utils.new_version_code = jsonObject.getInt("version_code");
					Utils.new_version_name = jsonObject.getString("version_name");
					Utils.whats_new = jsonObject.getString("whats_new");
					Utils.apk_addr = jsonObject.getString("apk_path");
					Utils.apk_name =  jsonObject.getString ("apk_name"); 
					
				} catch (Exception e) {
					Log.e("update", "" + e.getMessage());
				}
				
				updateHandler.sendEmptyMessage(UPDATE_CHECKCOMPLETED); 

			};
		}.start();
	}

	/**
	 * Hands the downloaded file to an ACTION_VIEW intent typed as an Android package; if the name
	 * is rejected by getApkFile it logs and returns without starting anything.
	 */
	public void update() {
		File apk;
		try {
			apk = getApkFile();
		} catch (IOException e) {
			Log.e("update", "" + e.getMessage());
			return;
		}
		Intent intent = new Intent(Intent.ACTION_VIEW); 
		intent.setDataAndType(Uri.fromFile(apk), 
				"application/vnd.android.package-archive"); 
		ctx.startActivity(intent);
	}

	/**
	 * Throws when the canonical file's parent differs from the canonical form of the literal
	 * parent; for example a name of "." gives saveFolder/., whose canonical form is saveFolder
	 * itself, so its parent no longer matches.
	 */
	private File getApkFile() throws IOException {
		File file = new File(new File(saveFolder), Utils.apk_name);
		File parent = file.getParentFile();
		File canonical = file.getCanonicalFile();
		if (parent == null || canonical.getParentFile() == null
				|| !canonical.getParentFile().equals(parent.getCanonicalFile())) {
			throw new IOException("Invalid package name: " + Utils.apk_name);
		}
		return file;
	}

	public void downloadPackage()  {
		canceled = false;

		new Thread() {
			public void run() {
				if(saveFolder.equals(""))
				{
					updateHandler.sendEmptyMessage(NO_SDCARD); 
					return;
				}
				
				int downLoadFileSize;

				FileOutputStream fos = null;
				InputStream is = null;
				try {
					File ApkFile = getApkFile();
					URL url = new URL(Utils.apk_addr);
					HttpURLConnection conn =(HttpURLConnection) url.openConnection();
					conn.connect();

					int length = conn.getContentLength();
					is = conn.getInputStream();

					// An older copy is deleted before a new output stream is opened.
					if (ApkFile.exists())
					{
					    ApkFile.delete();
					}
					       
					
                    fos = new FileOutputStream(ApkFile);
				    byte[] buf = new byte[512];
				    downLoadFileSize = 0;

					// Reads in 512-byte chunks; progress is bytes so far over the content length,
					// so 1024 of 2048 bytes gives 50, and a progress message is posted before each
					// write, including the final read.
					do {
						int numread = is.read(buf);
						downLoadFileSize += numread;
						progress = (int)(((float)downLoadFileSize / length ) * 100);

						updateHandler.sendMessage(updateHandler.obtainMessage(UPDATE_DOWNLOADING));
						// A read of zero or less marks the end of the stream and posts the
						// completion code.
						if (numread <= 0) {
							updateHandler.sendEmptyMessage(UPDATE_DOWNLOAD_COMPLETED);
							break;
						} 
						fos.write(buf, 0, numread);
					} while (!canceled);
					// On cancel the partial file is only scheduled for deletion when the process
					// exits, not removed now.
					if(canceled) {
						updateHandler.sendEmptyMessage(UPDATE_DOWNLOAD_CANCELED);
						ApkFile.deleteOnExit();
					}

				} catch (Exception e) {
					e.printStackTrace();
					updateHandler.sendMessage(updateHandler.obtainMessage(UPDATE_DOWNLOAD_ERROR, e.getMessage()));

				} finally {
					Log.e("finally", "finally");
					if (fos != null) {
						try {
							fos.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					if (is !=null) {
						try {
							is.close();
						} catch (IOException e) {
							e.printStackTrace();
						}	
					}	
				}
	        }
		}.start();
	}
	
    public void cancelDownload()
    {
        canceled = true;
    }
}
