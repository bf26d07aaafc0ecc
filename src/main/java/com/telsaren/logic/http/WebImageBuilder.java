/*
 * Fetches a URL with GET and returns the whole body as bytes, or null on failure.
 */
package com.telsaren.logic.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 通过url下载图片(或其他文件)的二进制数据
 */
public class WebImageBuilder {

	/**
	 * GET请求url
	 * 
	 * @return 下载的数据，失败返回null
	 */
	public byte[] returnByte(String url) {
		byte[] data = null;
		HttpURLConnection connection = null;
		try {
			connection = HttpConnectHelper.getConnection(new URL(url));
			connection.setRequestMethod("GET");
			// A non-200 status leaves data null, the same result as an IOException.
			if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
				InputStream is = connection.getInputStream();
				// The whole body is buffered in memory, so the returned array is as large as the
				// download.
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				byte[] buf = new byte[1024];
				int len = -1;
				while ((len = is.read(buf)) != -1) {
					baos.write(buf, 0, len);
				}
				is.close();
				data = baos.toByteArray();
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// Runs on every path, including the failures.
			if (connection != null) {
				connection.disconnect();
			}
		}
		return data;
	}
}
