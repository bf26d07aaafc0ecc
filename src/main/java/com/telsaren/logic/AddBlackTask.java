/*
 * Runs one blacklist request on its own thread and reports the outcome to a Handler. The caller
 * sets params, handler and kind, and optionally obj, before start(). run posts to the add or
 * cancel endpoint chosen by kind. It then sends a message with what=1, whose data bundle holds
 * "suc" and "kind" and whose obj is the attached object.
 */
package com.telsaren.logic;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.telsaren.logic.http.HttpConnectHelper;
import com.telsaren.logic.http.HttpParams;

import org.json.JSONException;
import org.json.JSONObject;

/** 
 * @description 将一个用户设置为加入黑名单或从黑名单中删除
 */
public class AddBlackTask extends Thread {
	private HttpParams params;
	private Handler handler;
	private int kind;   //0,添加黑名单，1，删除黑名单
	private Object obj;  //成功运行后附带的对象
	
	@Override
	public void run() {
		super.run();
		String url="http://g.photoshare.example:80/m/blacklist/add/do";
		// Only kind 1 picks the cancel endpoint; any other value, including the default 0, adds.
		if(kind==1){
			url="http://g.photoshare.example:80/m/blacklist/cancel/do";
		}
		String json=HttpConnectHelper.doPost(url, params);
		// suc stays false for a null response, a JSON error or any code other than 200.
		boolean suc=false;
		if(json!=null){
			try {
				JSONObject jobj=new JSONObject(json);
				if(jobj.getInt("code")==200){
					suc=true;
				}else{
					suc=false;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		Bundle b=new Bundle();
		b.putBoolean("suc", suc);
		b.putInt("kind", kind);
		Message msg=new Message();
		msg.setData(b);
		msg.what=1;
		if(obj!=null)
			msg.obj=obj;
		// handler must be set before start(), since the message is always sent.
		handler.sendMessage(msg);
	}
	
	public void setHandler(Handler handler) {
		this.handler = handler;
	}

	public void setKind(int kind) {
		this.kind = kind;
	}

	public void setParams(HttpParams params) {
		this.params = params;
	}
	
	public void setObj(Object obj) {
		this.obj = obj;
	}

	

}
