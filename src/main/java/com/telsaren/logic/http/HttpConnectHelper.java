/*
 * Wraps HTTP calls that block the caller. doPost and doGet build an HttpClientConnect and return
 * its result string. getConnection opens a raw connection with the shared timeouts, for code that
 * streams the body itself.
 */
package com.telsaren.logic.http;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

/**
 * http请求工具，同步执行，需在非UI线程中调用
 */
public class HttpConnectHelper {
	/**
	 * 超时时间
	 */
	private static final int TIMEOUT = 10000;

	/**
	 * 以POST方式提交参数
	 * 
	 * @return 返回结果字符串，失败返回null
	 */
	public static String doPost(String url, HttpParams params) {
		HttpClientConnect connect = new HttpClientConnect(url, HttpClientConnect.REQUEST_METHOD_POST);
		connect.addParams(params);
		return connect.excute();
	}

	/**
	 * 以GET方式请求
	 * 
	 * @return 返回结果字符串，失败返回null
	 */
	public static String doGet(String url) {
		HttpClientConnect connect = new HttpClientConnect(url, HttpClientConnect.REQUEST_METHOD_GET);
		// excute()结束时会清空参数列表，GET也需要一个(空的)参数列表
		connect.addParams(new HashMap<String, Object>());
		return connect.excute();
	}

	/**
	 * 打开一个http连接，由调用者设置请求方式并连接
	 */
	public static HttpURLConnection getConnection(URL url) throws IOException {
		// openConnection does not connect yet. The first call that needs the response, such as
		// getResponseCode, does so after the caller sets the method.
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		// TIMEOUT is in milliseconds and applies to both connecting and reading, so each may wait
		// up to 10 seconds.
		connection.setConnectTimeout(TIMEOUT);
		connection.setReadTimeout(TIMEOUT);
		return connection;
	}
}
