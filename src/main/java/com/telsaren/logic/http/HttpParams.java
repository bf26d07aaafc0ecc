/*
 * Holds an ordered list of key/value request parameters. The list begins with an "upwd" entry from
 * the logged-in user's authorized code when there is one. Callers add, replace or remove entries,
 * then pass the list to HttpClientConnect.addParams or use toString to get a URL-encoded query
 * string. setParam relies on Param.equals, which compares a key against any object's toString.
 */
package com.telsaren.logic.http;

import com.telsaren.PXSystem;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

/**
 * HTTP请求参数列表
 */
public class HttpParams implements Serializable {
	private static final long serialVersionUID = 1L;

	private String paramLabel = "%s=%s";
	private String paramDivider = "&";
	private String encodeType = "utf-8";
	private ArrayList<Param> params = new ArrayList<Param>();

	public HttpParams() {
		if(PXSystem.user != null && PXSystem.user.getAuthorizedCode() != null){
			Param param = new Param("upwd", PXSystem.user.getAuthorizedCode());
			params.add(param);
		}
	}

	/**
	 * 向params列表中插入一个新的key-value对
	 * @param key
	 * @param value
	 */
	public void addParam(String key, Object value){
		// Null keys or values are dropped here, while addParam(Param) accepts any Param.
		if(key == null || value == null){
			return;
		}
		params.add(new Param(key, value.toString()));
	}
	/**
	 * 直接向列表插入一个参数
	 * @param param
	 */
	public void addParam(Param param){
		this.params.add(param);
	}

	/**
	 * 向请求参数中增加其他参数列，已实现LIST的追加
	 *
	 * @param params 参数列表
	 */
	public void addParams(ArrayList<Param> params) {
		this.params.addAll(params);
	}

	/**
	 * 更改方法
	 * @param key
	 * @param value
	 */
	public void setParam(String key, Object value) {
		// The first entry whose key matches, found through Param.equals, gets the new value; if
		// none matches, a new entry is appended. A null value throws on the replace path but is
		// dropped by addParam on the append path.
		if (params != null) {
			boolean exits = false;
			for (int i = 0; i < params.size(); i++) {
				if (params.get(i).equals(key)) {
					params.get(i).value = value.toString();
					exits = true;
					break;
				}
			}
			if(exits != true){
				addParam(key, value);
			}
		}
	}

	/**
	 * 删除某一个键相关的键值对
	 * @param key
	 */
	public void removeParam(String key) {
		if (params != null) {
			for (int i = 0; i < params.size(); i++) {
				// Only the first entry with a matching key is removed.
				if (params.get(i).key.equals(key)) {
					params.remove(i);
					break;
				}
			}
		}
	}

	/**
	 * 对Params类的getter/setter
	 */
	public ArrayList<Param> getParams() {
		// Returns the list itself, so changes the caller makes also change this object.
		return params;
	}
	public void setParams(ArrayList<Param> params) {
		this.params = params;
	}

	/**
	 * 将当前的参数列转化为以拼接字符串的格式，比如：upwd=123&other=3
	 */
	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		if (params != null) {
			try {
				// Only values are URL-encoded; keys go in as they are. With entries upwd="ab c"
				// and id="7" the result is upwd=ab+c&id=7, because URLEncoder turns a space into a
				// plus.
				for (int i = 0; i < params.size(); ++i) {
					Param param = params.get(i);
					if (i != 0) {
						sb.append(paramDivider);
					}
					sb.append(String.format(paramLabel, param.key,
							URLEncoder.encode(param.value, encodeType)));
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		return sb.toString();
	}

	/**
	 * 请求参数中的一个键值对
	 */
	class Param implements Serializable{
		private static final long serialVersionUID = 1L;
		String key;
		String value;
		public Param(String key, String value) {
			this.key = key;
			this.value = value;
		}
		@Override
		public boolean equals(Object o) {
			// Compares this key with o.toString(), so a Param equals a plain String with the same
			// text; a null o throws.
			return key.equals(o.toString());
		}
	}
}
