/*
 * Posts one batch request in the background that adds every user id passed to execute. Each id is
 * sent as a repeated targetIds parameter, along with the current user's id and authorization code
 * when a user is signed in.
 */
package com.telsaren.logic;

import android.os.AsyncTask;

import com.telsaren.PXSystem;
import com.telsaren.logic.http.HttpConnectHelper;
import com.telsaren.logic.http.HttpParams;

/**
 * 批量添加相互关注的异步任务
 *
 */
public class AddManyCitesTask extends AsyncTask<String, Integer, String> {
	
	public AddManyCitesTask(){
	}

	@Override
	protected String doInBackground(String... cites) {
		
		HttpParams params=new HttpParams();
		// Without a signed-in user, the request goes out with only the target ids.
		if (PXSystem.user != null) {
			params.addParam("myId", PXSystem.user.getUserId());
			params.addParam("upwd",PXSystem.user.getAuthorizedCode() );
		}
		for(int i=0;i<cites.length;i++){
			params.addParam("targetIds", cites[i]);
		}
		String json=HttpConnectHelper.doPost("http://g.photoshare.example:80/m/user/cite/mult/add/do", params);
		
		return json;
	}


	@Override
	protected void onPostExecute(String result) {

		super.onPostExecute(result);

	}

}
