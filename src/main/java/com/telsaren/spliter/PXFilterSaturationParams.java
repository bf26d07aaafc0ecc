/*
 * Holds a single saturation value under the name "saturation" and maps it to and from JSON.
 */
package com.telsaren.spliter;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 滤镜饱和度参数
 * 
 *
 */
public class PXFilterSaturationParams extends PXFilterParams {

	private float saturation;
	
	public PXFilterSaturationParams()
	{
		setName("saturation");
	}
	
	@Override
	public void setJson(JSONObject obj) throws JSONException {
		
		// An absent or null key keeps the current value; getJson always writes the value, which is
		// 0 by default.
		if(obj.isNull("saturation")==false)
		  this.saturation=(float)obj.getDouble("saturation");

	}

	@Override
	public void getJson(JSONObject obj) throws JSONException {
		
		obj.put("saturation", this.saturation);
	}

	public float getSaturation() {
		return saturation;
	}

	public void setSaturation(float saturation) {
		this.saturation = saturation;
	}

}
