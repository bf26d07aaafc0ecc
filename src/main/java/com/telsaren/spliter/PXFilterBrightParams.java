/*
 * Holds light and contrast values for each colour channel of the colour filter and converts them
 * to and from JSON. Each of red, green and blue is a ChannelParams that is created only when first
 * needed, either because setJson finds its key or because the two-argument setter is called. The
 * "colorFilter" name set in the constructor is the name FilterProgramRecord.read matches to build
 * this type.
 */
package com.telsaren.spliter;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 增强亮度的参数
 * 
 *
 */
public class PXFilterBrightParams extends PXFilterParams {

	private ChannelParams red;
	private ChannelParams green;
	private ChannelParams blue;
	
	public PXFilterBrightParams()
	{
		setName("colorFilter");
	}
	
	@Override
	public void setJson(JSONObject obj) throws JSONException {
		if(obj!=null)
		{
			// A missing or null channel key leaves that channel as it was; a present key is read
			// as a string and reparsed by ChannelParams.
			if(obj.isNull("red")==false)
			{
				if(this.red==null)
				{
					this.red=new ChannelParams();
				}
				
				this.red.setJson(obj.getString("red"));
			}
			
			if(obj.isNull("green")==false)
			{
				if(this.green==null)
				{
					this.green=new ChannelParams();
				}
				
				this.green.setJson(obj.getString("green"));
			}
			
			if(obj.isNull("blue")==false)
			{
				if(this.blue==null)
				{
					this.blue=new ChannelParams();
				}
				
				this.blue.setJson(obj.getString("blue"));
			}
		}
	}

	@Override
	public void getJson(JSONObject obj) throws JSONException {
		
		
		// Channels that were never set are left out, so they stay null after a write and read
		// round trip.
		if(this.red!=null) obj.put("red", this.red.getJson());
		if(this.green!=null) obj.put("green", this.green.getJson());
		if(this.blue!=null) obj.put("blue", this.blue.getJson());
	}

	public ChannelParams getRed() {
		return red;
	}

	public void setRed(ChannelParams red) {
		this.red = red;
	}
	
	/**
	 * Creates the channel on demand, unlike setRed(ChannelParams), which replaces the channel and
	 * may set it to null.
	 */
	public void setRed(int light,float contrast)
	{
		if(this.red==null) 
			this.red=new ChannelParams();
		
		this.red.light=light;
		this.red.contrast=contrast;
	}

	public ChannelParams getGreen() {
		return green;
	}

	public void setGreen(ChannelParams green) {
		this.green = green;
	}
	public void setGreen(int light,float contrast)
	{
		if(this.green==null) 
			this.green=new ChannelParams();
		
		this.green.light=light;
		this.green.contrast=contrast;
	}
	public ChannelParams getBlue() {
		return blue;
	}

	public void setBlue(ChannelParams blue) {
		this.blue = blue;
	}
	public void setBlue(int light,float contrast)
	{
		if(this.blue==null) 
			this.blue=new ChannelParams();
		
		this.blue.light=light;
		this.blue.contrast=contrast;
	}
	public class ChannelParams
	{
		public int light;
		public float contrast;
		
		public void setJson(String objStr) throws JSONException
		{
			// Keys absent from the object keep their current values, which start at 0 and 0.0 for
			// a new channel.
			JSONObject obj=new JSONObject(objStr);
			
			if(obj.isNull("light")==false)
			  this.light=obj.getInt("light");
			
			if(obj.isNull("contrast")==false)
			  this.contrast=(float)obj.getDouble("contrast");
		}
		
		public JSONObject getJson() throws JSONException
		{
			JSONObject obj=new JSONObject();
			
			obj.put("light", this.light);
			obj.put("contrast", this.contrast);
			return obj;
		}
	}

}
