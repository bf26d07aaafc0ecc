/*
 * Holds a pending upload that can be serialized: the main data string, request params, forward and
 * state values, and for GIFs the frame list and delay. When setGifDatas gets a list, it also sets
 * the main data.
 */
package com.telsaren.entity;

import com.telsaren.logic.http.HttpParams;

import java.io.Serializable;
import java.util.ArrayList;

public class UploadTask implements Serializable{
	private static final long serialVersionUID = 1L;
	private String data;
	private HttpParams params;
	private int forward;
	private int state;
	private ArrayList<String> gifDatas;
	private boolean isGif;
	private int gifDelay;
	public String getData() {
		return data;
	}
	public void setData(String data) {
		this.data = data;
	}
	public HttpParams getParams() {
		return params;
	}
	public void setParams(HttpParams params) {
		this.params = params;
	}
	public int getState() {
		return state;
	}
	public void setState(int state) {
		this.state = state;
	}
	public int getForward() {
		return forward;
	}
	public void setForward(int forward) {
		this.forward = forward;
	}
	public ArrayList<String> getGifDatas() {
		return gifDatas;
	}
	public void setGifDatas(ArrayList<String> gifDatas,boolean isGifFromPhone) {
		if(!isGifFromPhone){
			this.gifDatas = gifDatas;
		}else{
			this.gifDatas=new ArrayList<String>();
			// Frames from the phone are copied in reverse order: [f1, f2, f3] is stored as [f3,
			// f2, f1], and the caller's list is left as it was.
			for(int i=gifDatas.size()-1;i>=0;i--){
				this.gifDatas.add(gifDatas.get(i));
			}
		}
		if(this.gifDatas!=null){
			// data takes the first element of the argument list as passed, so in the reversed case
			// it is f1, not the first stored frame; an empty list throws here.
			this.data=gifDatas.get(0);
		}
	}
	public boolean isGif() {
		return isGif;
	}
	public void setGif(boolean isGif) {
		this.isGif = isGif;
	}
	public int getGifDelay() {
		return gifDelay;
	}
	public void setGifDelay(int gifDelay) {
		this.gifDelay = gifDelay;
	}
}
