/*
 * Stores an ordered list of filter parameter objects as a named JSON array and loads it back.
 * write turns each entry's JSON into one array element and passes the text to writeProgram, which
 * saves it under effects/<name> in the app's files directory. readProgram reads the same relative
 * path, preferring that saved file and falling back to the bundled asset. read parses that text
 * back into typed entries. createFilters or read must run before addParam, because the list is
 * only created there.
 */
package com.telsaren.spliter;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * 滤镜记录
 *
 */
public class FilterProgramRecord {
	
	/**
	 * Null until createFilters or read runs; getFilterParams returns this same list object, not a
	 * copy.
	 */
	private ArrayList<PXFilterParams> filterParams;
	private Context context;
	/**
	 * Relative path pattern shared by saved files and assets, so the program name "warm" maps to
	 * effects/warm.
	 */
	private final String fileParent="effects/%s";
	public FilterProgramRecord(Context context)
	{
		this.context=context;
	}

	public void createFilters()
	{
		if(this.filterParams==null)
		this.filterParams=new ArrayList<PXFilterParams>();
		
		else
			this.filterParams.clear();
	}
	
	public void readParams(String params)
	{
		
	}

	public void addParam(PXFilterParams param)
	{
		this.filterParams.add(param);
	}
	
	public void write(String programName)
	{
		// With no list yet, nothing is written and no file is created.
		if(this.filterParams!=null)
		{
			JSONArray array=new JSONArray();
			for(int i=0;i<this.filterParams.size();i++)
			{
				PXFilterParams param=this.filterParams.get(i);
					array.put(param.getJson());
			}
			writeProgram(programName,array.toString());
		}
	}
	
	public void read(String programName)
	{
		try {
			createFilters();
			String jsonStr=readProgram(programName);
			// readProgram gives null when neither the saved file nor the asset could be read, and
			// the list then stays empty.
			if(jsonStr==null)
				return;
			JSONArray array=new JSONArray(jsonStr);
			for(int i=0;i<array.length();i++)
			{
				String name=array.getJSONObject(i).getString("name");
				// Entries whose name matches neither filter type are skipped; these names are the
				// ones the two parameter classes set in their constructors.
				if(name.equals("colorFilter"))
				{
					PXFilterParams param=new PXFilterBrightParams();
					param.setJson(array.getString(i));
					this.filterParams.add(param);
				}else if(name.equals("saturation"))
				{
					PXFilterParams param=new PXFilterSaturationParams();
					param.setJson(array.getString(i));
					this.filterParams.add(param);
				}
			}
			
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public void writeProgram(String fileName,String json)
	{
		try {
			File file=new File(context.getFilesDir(),String.format(fileParent, fileName));
			// Creates the effects directory on the first save so that the output stream can be
			// opened.
			file.getParentFile().mkdirs();
			FileOutputStream fos=new FileOutputStream(file);
			try {
				fos.write(json.getBytes());
				fos.flush();
			} finally {
				fos.close();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		catch (IOException e) {
			e.printStackTrace();
		}
	
	}
	public String[] getEffectNameList()
	{
		String[] result = null;
		AssetManager am = context.getAssets();
		
		try {
			// Formatting with an empty name yields the effects/ folder itself, so this lists the
			// bundled program names; null comes back on an I/O error.
			result = am.list(String.format(fileParent,""));
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return result;
	}
	
	/**
	 * Returns null if the saved program or asset cannot be opened or read.
	 */
	public String readProgram(String fileName)
	{
		String result = null;
		try {
			fileName=String.format(fileParent,fileName);
			File saved=new File(context.getFilesDir(),fileName);
			InputStream is;
			// A program written by writeProgram takes precedence over the bundled asset of the
			// same name.
			if(saved.exists())
				is=new FileInputStream(saved);
			else
			{
				AssetManager am = context.getAssets();
				is = am.open(fileName);
			}
			int size = is.available();
			byte[] buffer = new byte[size];

			is.read(buffer);
			is.close();
			result = new String(buffer, "utf-8");

		} catch (IOException e) {
			e.printStackTrace();
		}

		return result;
	}

	public ArrayList<PXFilterParams> getFilterParams()
	{
		return this.filterParams;
	}
}
