/*
 * Keeps an append-only JSON array of strings in the file that PXUtil.getFileByPath resolves for a
 * given head name. writeCacheData reads the current file, appends one string and rewrites the
 * whole array; readCacheData parses the file and feeds each element to the entity's setJson in
 * file order; deleteCache removes the file. All methods are static and share no state but that
 * file.
 */
package com.telsaren.logic.utils;

import com.telsaren.entity.PXEntity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;

public class TabCacheUtil {

	/**
	 * If the file exists but can't be opened, a new array holding only data is written over it; if
	 * its content isn't a valid JSON array, nothing is written.
	 */
	public static void writeCacheData(String data,String head){
		File cacheFile=PXUtil.getFileByPath(null, head, null);
		if(cacheFile.exists()){
			String cacheContent=readCache(cacheFile);
			if(cacheContent!=null){
				addToCache(data, cacheFile,cacheContent);
			}else{
				addToCache(data, cacheFile, null);
			}
		}else{
			addToCache(data, cacheFile, null);
		}
		
		
	}
	/**
	 * A null entity throws before the file is touched; a missing file, an unopenable file or
	 * unparsable content yields false.
	 */
	public static boolean readCacheData(String head,PXEntity entity){
		boolean isGet=false;
		if(entity==null){
			throw new NullPointerException("target is null");
		}
		File cacheFile=PXUtil.getFileByPath(null, head, null);
		if(cacheFile.exists()){
			String cacheContent=readCache(cacheFile);
			if(cacheContent==null){
				return isGet;
			}
			try {
				JSONArray cacheArray=new JSONArray(cacheContent);
				for (int i=0;i<cacheArray.length();i++){
					String cache=cacheArray.getString(i);
					entity.setJson(cache);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				return isGet;
			}
		}
		// After a successful parse the result is whether the file still exists.
		isGet=cacheFile.exists();
		return isGet;
		
		
	}
	/** 删除缓存
	 * @param head 缓存文件名
	 */
	public static void deleteCache(String head){
		File cacheFile=PXUtil.getFileByPath(null, head, null);
		if(cacheFile.exists()){
			cacheFile.delete();
		}
	}
	
	
	
	
	/**
	 * Example: content ["a"] with data "b" writes ["a","b"].
	 */
	private static void addToCache(String data,File cacheFile,String cacheContent){
		try {
			JSONArray cacheArray=null;
			if(cacheContent!=null){
				cacheArray=new JSONArray(cacheContent);
			}else{
				cacheArray=new JSONArray();
			}
			cacheArray.put(data);
			writeCache(cacheFile, cacheArray);
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	
	
	
	private static void writeCache(File cacheFile,JSONArray cacheArray){
		FileOutputStream fos=null;
		try {
			 fos=new FileOutputStream(cacheFile);
			 // FileOutputStream truncates the file, so the whole array replaces the old content,
			 // encoded in the platform default charset.
			 fos.write(cacheArray.toString().getBytes());
			
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}finally{
			if(fos!=null){
				try {
					fos.flush();
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	private static String readCache(File cacheFile) {
		BufferedReader br = null;
		StringBuffer sb=null;
		try{
			 br=new BufferedReader(new FileReader(cacheFile));
			 String data=null;
			 sb=new StringBuffer();
			 while((data=br.readLine())!=null){
				 sb.append(data);
				 // Line breaks are turned into "\n", which the JSON parser treats as whitespace;
				 // null is returned only when the file can't be opened.
				 sb.append("\n");
			 }
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}finally{
			if(br!=null){
				try {
					br.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			
		}
		if(sb==null){
			return null;
		}else{
			return sb.toString(); 
		}
	}
	
	
}
