/*
 * Background service that uploads stored crash reports and then stops itself. On creation it
 * starts a thread that concatenates every file in the exception directory into one text. It posts
 * that text with device, app and user details, and deletes the files only when the JSON reply has
 * code 200. The exceptionFiles field carries the listed files from loadExceptionInfo to
 * uploadException, so only files that were sent are deleted.
 */
package com.telsaren;

import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.IBinder;

import com.telsaren.logic.http.HttpConnectHelper;
import com.telsaren.logic.http.HttpParams;
import com.telsaren.logic.utils.PXUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class UploadExceptionService extends Service {
	/**
	 * Set by loadExceptionInfo; files created after the listing are not in it and so survive
	 * deletion.
	 */
	File[] exceptionFiles;
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	public void onCreate() {
		super.onCreate();
		// File and network work runs off the main thread, and stopSelf ends the service once the
		// upload attempt finishes, whatever its outcome.
		Thread thread = new Thread(){
			public void run() {
				super.run();
				uploadException();
				stopSelf();
			}
		};
		thread.start();
	}

	/**
	 * 上传异常
	 */
	private void uploadException() {
		String excepions = loadExceptionInfo();
		// Null means no directory or no files, so no request is made.
		if(excepions!=null) {
			String result = HttpConnectHelper.doPost("http://g.photoapp.example:80/m/feedback/add/do", addParams(excepions));
			if(result!=null) {
				try {
					JSONObject json = new JSONObject(result);
					int status = json.getInt("code");
					// Any other code, a parse failure or a null result leaves the files for the
					// next start.
					if(status == 200) {
						if(exceptionFiles!=null) {
							for(int i = 0;i<exceptionFiles.length;i++) {
								exceptionFiles[i].delete();
							}
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * 加载异常信息
	 * @return
	 */
	private String loadExceptionInfo() {
		String info = null;
		File exceptionParantFile = PXUtil.getDirectFile("/exception");
		if(exceptionParantFile!=null) {
			StringBuffer exceptionsContent = new StringBuffer();
			exceptionFiles = exceptionParantFile.listFiles();
			// listFiles returns null on an IO error, treated the same as an empty directory.
			if(exceptionFiles==null||exceptionFiles.length==0) {
				return info;
			}
			for(int i  =0;i<exceptionFiles.length;i++) {
				// Each file's text is followed by a newline, a dashed separator and a newline; a
				// file that fails to read appends the text "null".
				exceptionsContent.append(loadException(exceptionFiles[i]));
				exceptionsContent.append("\n");
				exceptionsContent.append("--------------------------------");
				exceptionsContent.append("\n");
			}
			return exceptionsContent.toString();
		}
		return info;
	}
	
	/**
	 * Reads the whole file in 1024-byte chunks and decodes it with the platform default charset.
	 */
	private String loadException(File exceptionFile) {
		String info = null;
		try {
			FileInputStream fis = new FileInputStream(exceptionFile);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			int len = -1;
			while((len = fis.read(buf))!=-1) {
				baos.write(buf,0,len);
			}
			if(baos!=null) {
				info = baos.toString();
			}
			baos.flush();
			baos.close();
			fis.close();
			buf = null;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return info;
	}

	private HttpParams addParams(String error) {
		// Stays null if the package lookup fails, and that null is passed to doPost.
		HttpParams params = null;
		try {
			PackageManager manager = this.getPackageManager();
			PackageInfo info = manager.getPackageInfo(this.getPackageName(), 0);
				params = new HttpParams();
				// Credentials are sent only when a user is logged in; anonymous reports omit both
				// fields.
				if(PXSystem.user!=null){
					params.addParam("userId", PXSystem.user.getUserId());
					params.addParam("upwd", PXSystem.user.getAuthorizedCode());
				}
				params.addParam("osId","1");
				params.addParam("mobileOSVer",android.os.Build.VERSION.RELEASE);
				params.addParam("mobileType",android.os.Build.MODEL);
				params.addParam("mobileBrand", android.os.Build.BRAND);
				params.addParam("mobileAppVer",info.versionName);
				params.addParam("osVer", android.os.Build.VERSION.SDK_INT);
				params.addParam("bt", "1");
				params.addParam("content", error);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return params;
	}

}
