/*
 * Parses the list of sync targets into a map keyed by syncId, and can merge bind states from
 * another parsed page. A missing code key, or a SyncEntity that fails to parse, stops parsing
 * through the catches below.
 */
package com.telsaren.entity;

import java.util.HashMap;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SyncPageModel extends PageModel {
	private static final long serialVersionUID = 1L;
	private HashMap<String,SyncEntity> syncs;
	
	public SyncPageModel(){
		syncs=new HashMap<String,SyncEntity>();
	}
	@Override
	public void setJson(String jsonStr) {
		JSONObject json;
		try {
			json = new JSONObject(jsonStr);			
			this.setCode(json.getInt("code"));
			if(!json.isNull("message")){
				this.setMessage(json.getString("message"));
			}
			if(!json.isNull("sync")){
				JSONArray array=json.getJSONArray("sync");
				for(int i=0;i<array.length();i++){
					SyncEntity sync=new SyncEntity();
					sync.setJson(array.getString(i));
					// Entries with the same syncId overwrite each other, so the last one in the
					// array wins.
					syncs.put(sync.getSyncId(), sync);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}catch (NullPointerException e) {
			e.printStackTrace();
		}
	}
	public HashMap<String, SyncEntity> getSyncs() {
		return syncs;
	}
	/**
	 * Removes by map key, which is the syncId.
	 */
	public void removeSync(String name){
		this.syncs.remove(name);
	}
	public void setSyncs(HashMap<String, SyncEntity> syncs) {
		this.syncs = syncs;
	}
	/**
	 * Only isbind is copied, and only for keys present in both maps; other fields and extra keys
	 * are ignored.
	 */
	public void changeSyncState(SyncPageModel sync){
		if(sync.getSyncs()!=null){
			Set<String> keys=sync.getSyncs().keySet();
			for(String key:keys){
				if(syncs.containsKey(key)){
					syncs.get(key).setIsbind(sync.getSyncs().get(key).isIsbind());
				}
			}
		}
	}
	/**
	 * 是否有任一同步已绑定
	 * @return
	 */
	public boolean isAnySync(){
		// Stops at the first bound entry, so the result is true if any entry is bound and false
		// for an empty map.
		for(SyncEntity entriy:syncs.values()){
			if(entriy.isIsbind()){
				return entriy.isIsbind();
			}
		}
		return false;
	}
}
