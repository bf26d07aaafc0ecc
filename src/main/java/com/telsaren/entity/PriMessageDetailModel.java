/*
 * Parses one page of private message replies from a JSON response into the inherited page fields,
 * a time string and a list of reply details. Keys that are absent or null are skipped. A JSON
 * error stops parsing and leaves the fields already set.
 */
package com.telsaren.entity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PriMessageDetailModel extends PageModel {
	private static final long serialVersionUID = 1L;
	private ArrayList<PriMessageDetail> details;
	
	private String time;
	
	public PriMessageDetailModel(){
		details=new ArrayList<PriMessageDetail>();
	}
	@Override
	public void setJson(String jsonStr) {
		JSONObject json;
		try {
			json = new JSONObject(jsonStr);
			if(!json.isNull("code")){
				this.setCode(json.getInt("code"));
			}
			if(!json.isNull("message")){
				this.setMessage(json.getString("message"));
			}
			if(!json.isNull("pageView")){
				this.setPageView(json.getJSONObject("pageView"));
			}
			if(!json.isNull("time")){
				this.time=json.getString("time");
			}
			// The list is not cleared first, so calling setJson again adds more replies to the
			// earlier ones.
			if(!json.isNull("replies")){
				JSONArray array=json.getJSONArray("replies");
				for(int i=0;i<array.length();i++){
					PriMessageDetail detail=new PriMessageDetail();
					detail.setJson(array.getString(i));
					// Inserting at index 0 reverses the server order: replies [a, b, c] are stored
					// as [c, b, a].
					details.add(0, detail);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	public ArrayList<PriMessageDetail> getDetails() {
		return details;
	}
	public void setDetails(ArrayList<PriMessageDetail> details) {
		this.details = details;
	}
	public String getTime() {
		return time;
	}
	public void setTime(String time) {
		this.time = time;
	}
	
}
