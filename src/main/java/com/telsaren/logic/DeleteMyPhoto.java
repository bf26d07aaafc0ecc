/*
 * Deletes one of the user's photos and hands the server's reply to a handler. The Context
 * constructor shows a long toast at once. setHandler, and setPhotoId if the receiver needs the id,
 * must be called before the result arrives. The task can also be registered as a dialog cancel
 * listener.
 */
package com.telsaren.logic;

import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.telsaren.R;
import com.telsaren.logic.http.HttpConnectHelper;
import com.telsaren.logic.http.HttpParams;

import org.json.JSONException;
import org.json.JSONObject;

public class DeleteMyPhoto extends AsyncTask<HttpParams, Integer, String> implements DialogInterface.OnCancelListener {
	private Handler handler;
	private String photoId;
	public DeleteMyPhoto(){
			
	}
	public DeleteMyPhoto(Context context){
		Toast.makeText(context, R.string.delete_pic_ing, Toast.LENGTH_LONG).show();
	}
	@Override
	protected String doInBackground(HttpParams... params) {
		String info = HttpConnectHelper.doPost("http://api.photo-host.example:80/m/photo/delete/do", params[0]);
		return info;
	}
	
	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		// With no handler or no reply, nothing is sent.
		if(result != null && handler != null){
			JSONObject json = null;
			try {
				json = new JSONObject(result);
				// getInt and getString throw when code or message is missing, so such replies send
				// no message.
				int code = json.getInt("code");
				String message = json.getString("message");
				Bundle data = new Bundle();
				data.putInt("code", code);
				data.putString("message", message);
				// This is whatever setPhotoId stored, and may be null.
				data.putString("photoId", photoId);
				Message msg = new Message();
				msg.what = 2;
				msg.setData(data);
				handler.sendMessage(msg);
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (NullPointerException e) {
				e.printStackTrace();
			}
		}
	}

	public void setHandler(Handler handler) {
		this.handler = handler;
	}
	/**
	 * Cancelling the dialog cancels the task with interruption, after which AsyncTask skips
	 * onPostExecute.
	 */
	@Override
	public void onCancel(DialogInterface dialog) {
		cancel(true);
	}

	public void setPhotoId(String photoId) {
		this.photoId = photoId;
	}

}
