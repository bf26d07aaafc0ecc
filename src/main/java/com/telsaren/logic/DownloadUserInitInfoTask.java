/*
 * Loads the user's initial info, reconciles the application's sync state with it, then broadcasts
 * "versionUpdate". Each sync key already held in system.syncModel is either updated from the
 * server's map or, if the server no longer lists it, removed. Server keys that are not held
 * locally are not added.
 */
package com.telsaren.logic;

import android.content.Intent;
import android.os.AsyncTask;

import com.telsaren.PXSystem;
import com.telsaren.entity.userz.UserInitInfo;
import com.telsaren.logic.http.HttpConnectHelper;
import com.telsaren.logic.http.HttpParams;

import java.util.ArrayList;

public class DownloadUserInitInfoTask extends AsyncTask<HttpParams, Integer, String>{

	private PXSystem system;
	
	public DownloadUserInitInfoTask(PXSystem system){
		this.system = system;
	}
	
	@Override
	protected String doInBackground(HttpParams... params) {
		String info = HttpConnectHelper.doPost("http://g.server.example:80/m/user/init/my/info", params[0]);
		return info;
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		if(result != null){
			UserInitInfo userInfo = new UserInitInfo();
			userInfo.setJson(result);
			ArrayList<String> deletes =  new ArrayList<String>();
			// Keys are only collected here and removed in a second loop, because removing from the
			// key set while iterating over it would throw ConcurrentModificationException.
			for(String key:system.syncModel.getSyncs().keySet()){
				if(!userInfo.getSyncs().containsKey(key)){
					deletes.add(key);
				}else{
					system.putSyncState(key, userInfo.getSyncs().get(key));
				}
			}
			//去除已经不存在的网站
			for(int i=0;i<deletes.size();i++){
				if(system.syncModel.getSyncs().containsKey(deletes.get(i))){
					system.syncModel.getSyncs().remove(deletes.get(i));
				}
			}
			// Replaced only on a non-null reply; on failure the old info stays and no broadcast is
			// sent.
			system.userInitInfo = userInfo;
			Intent intent = new Intent("versionUpdate");
			system.sendBroadcast(intent);
		}
	}

}
