/*
 * Wraps one Commons HttpClient request. A constructor builds the client and a GET or POST method
 * for a URL, the addParams and addFile methods queue form fields and file parts, and one of the
 * excute methods sends them. The three send methods differ in how they encode the body and read
 * the reply: form fields returning text, a form body returning the bytes as a stream, or a
 * multipart body returning text. Each one shuts down the connection manager in its finally block,
 * and stop aborts the method.
 */
package com.telsaren.logic.http;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.SimpleHttpConnectionManager;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.multipart.FilePart;
import org.apache.commons.httpclient.methods.multipart.MultipartRequestEntity;
import org.apache.commons.httpclient.methods.multipart.Part;
import org.apache.commons.httpclient.methods.multipart.StringPart;
import org.apache.commons.httpclient.params.HttpClientParams;

/**
 * 使用Commons HttpClient连接http服务器
 */
public class HttpClientConnect {
	public static final String REQUEST_METHOD_GET = "GET";
	public static final String REQUEST_METHOD_POST = "POST";
	public static final String HTTP_SPECIAL_DIVIDER = "_SPECIAL";
	// 缓冲区大小
	public static final int BUFFER_SIZE = 512;
	// httpclient对象
	private HttpClient client;
	// 操作对象，提供了get和post操作
	private HttpMethod method;
	// http请求参数
	private ArrayList<NameValuePair> params;
	// 需要上传的文件
	private ArrayList<FilePart> fileParts;

	/**
	 * Defaults: passes true as the connection manager's flag and uses 10000 ms for both timeouts.
	 */
	public HttpClientConnect(String url, String requestMethod) {
		this(url, requestMethod, true, 10000);
	}

	public HttpClientConnect(String url, String requestMethod, boolean closeTimeOut) {
		this(url, requestMethod, closeTimeOut, 10000);
	}

	/**
	 * Sets UTF-8 as the content charset. Only a positive timeout is applied, to both the connect
	 * and the socket read timeout; zero or a negative value leaves the library defaults.
	 * closeTimeOut is passed straight to SimpleHttpConnectionManager.
	 */
	public HttpClientConnect(String url, String requestMethod, boolean closeTimeOut, int timeout) {
		client = new HttpClient(new HttpClientParams(), new SimpleHttpConnectionManager(closeTimeOut));
		client.getParams().setParameter("http.protocol.content-charset", "utf-8");
		if (timeout > 0) {
			client.getParams().setParameter("http.connection.timeout", timeout);
			client.getParams().setParameter("http.socket.timeout", timeout);
		}
		createMethod(url, requestMethod);
	}

	/**
	 * 创建Get或Post
	 * 
	 * @param url
	 * @param requestMethod
	 */
	private void createMethod(String url, String requestMethod) {
		// The match is exact and case-sensitive, so any string other than "GET" or "POST" leaves
		// method null.
		if (requestMethod.equals(REQUEST_METHOD_GET)) {
			method = new GetMethod(url);
			method.getParams().setContentCharset("utf-8");
		} else if (requestMethod.equals(REQUEST_METHOD_POST)) {
			method = new PostMethod(url);
			method.getParams().setContentCharset("utf-8");
		}
	}

	/**
	 * 增加post参数
	 * 
	 * @param params
	 */
	public void addParams(HashMap<String, Object> params) {
		// Entries with null values are dropped and the others are converted with toString. Their
		// order follows the HashMap's iteration order, not the order they were inserted.
		if (this.params == null) {
			this.params = new ArrayList<NameValuePair>();
		}
		for (String key : params.keySet()) {
			Object value = params.get(key);
			// 如果参数为空，则不做记录
			if (value == null)
				continue;
			NameValuePair param = new NameValuePair(key, value.toString());
			this.params.add(param);
		}
	}

	/**
	 * 增加post参数
	 * 
	 * @param params
	 */
	public void addParams(HttpParams params) {
		// A null HttpParams is ignored. Entries with a null key or value are skipped, and any
		// "upwd" entry added by the HttpParams constructor is copied like the rest.
		if (params != null) {
			if (this.params == null) {
				this.params = new ArrayList<NameValuePair>();
			}
			for (int i = 0; i < params.getParams().size(); i++) {
				HttpParams.Param param = params.getParams().get(i);
				// 如果参数为空，则不做记录
				if (param == null || param.key == null || param.value == null)
					continue;
				NameValuePair paramstr = new NameValuePair(param.key, param.value);
				this.params.add(paramstr);
			}
		}
	}

	/**
	 * 增加post参数
	 * 
	 * @param key
	 * @param value
	 */
	public void addParams(String key, Object value) {
		if (params == null) {
			params = new ArrayList<NameValuePair>();
		}
		// Unlike the other overloads, this one does not skip a null value; value.toString() throws
		// NullPointerException.
		NameValuePair param = new NameValuePair(key, value.toString());
		params.add(param);
	}

	/**
	 * 增加一个文件上传请求
	 * 
	 * @param name
	 *            参数名称
	 * @param url
	 *            文件路径
	 */
	public void addFile(String name, String url) {
		// A missing or unreadable file, or a null path, is caught and logged. The part is then not
		// added, and a later excuteFile uploads without it.
		try {
			if (fileParts == null) {
				fileParts = new ArrayList<FilePart>();
			}
			File file = new File(url);
			FilePart part = new FilePart(name, file);
			fileParts.add(part);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
	}


	/**
	 * 以POST方式提交参数，返回结果字符串
	 * 
	 * @return
	 */
	public String excute() {
		// result stays null if executeMethod or reading the body throws.
		String result = null;
		try {
			// Each queued NameValuePair is added to the PostMethod as a separate form field.
			if (params != null) {
				for (int i = 0; i < params.size(); i++) {
					// 强制转换为Post，如果get这里会产生异常
					((PostMethod) method).addParameter(params.get(i));
				}
			}
			client.executeMethod(method);

			// 得到返回结果
			result = method.getResponseBodyAsString();

			// 释放连接
			method.releaseConnection();
			// Emptying the queue after a send means a later excute call on this object posts no
			// leftover fields.
			params.clear();
			params = null;
		} catch (HttpException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			e.printStackTrace();
		} finally {
			// 最后关闭连接
			((SimpleHttpConnectionManager) client.getHttpConnectionManager()).shutdown();
		}
		return result;
	}

	/**
	 * 此方法直接读取下载的图片文件 二进制数据
	 * 
	 * @return
	 */
	public InputStream excuteInputStream() {
		InputStream response = null;
		try {
			// Here the fields are set as one request body array through setRequestBody, not added
			// one by one, and the queue is not cleared afterwards.
			if (params != null) {
				NameValuePair[] data = new NameValuePair[params.size()];
				for (int i = 0; i < params.size(); i++) {
					data[i] = params.get(i);
				}
				((PostMethod) method).setRequestBody(data);
			}
			client.executeMethod(method);

			// 读取二进制数据
			byte[] body = method.getResponseBody();
			// The whole reply is read into memory first, so the returned stream stays readable
			// after the connection is released. A null body gives null.
			response = body == null ? null : new ByteArrayInputStream(body);
			// 释放连接
			method.releaseConnection();
			// 最后关闭连接
			((SimpleHttpConnectionManager) client.getHttpConnectionManager()).shutdown();
		} catch (HttpException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			e.printStackTrace();
		} finally {
			// 最后关闭连接
			((SimpleHttpConnectionManager) client.getHttpConnectionManager()).shutdown();
		}
		return response;
	}

	/**
	 * 以POST方式，上传File类型数据
	 * 
	 * @return
	 */
	public String excuteFile() {
		// Sends everything as multipart/form-data, so method must be the PostMethod. The entity
		// reuses the method's params, which carry the UTF-8 charset.
		String result = null;
		try {
			// 最终多组数据集合
			ArrayList<Part> multiParts = new ArrayList<Part>();
			// 写入文件数据
			if (fileParts != null) {
				// File parts go into the body first; the queued fields follow them.
				multiParts.addAll(fileParts);
			}
			// Write 写入辅助数据
			if (params != null) {
				for (int i = 0; i < params.size(); ++i) {
					// Each queued field becomes a StringPart with an explicit UTF-8 charset.
					StringPart param = new StringPart(params.get(i).getName(), params.get(i).getValue(), "utf-8");
					multiParts.add(param);
				}
			}
			// 将集合放入到数组<Part>
			Part[] parts = new Part[multiParts.size()];
			// 获得Post方法
			PostMethod pMethod = (PostMethod) method;
			// 添加实体分类
			pMethod.setRequestEntity(new MultipartRequestEntity(multiParts.toArray(parts), method.getParams()));
			// 保持连接，获得返回结果
			client.executeMethod(method);
			// 得到返回结果
			result = method.getResponseBodyAsString();

			// 释放连接
			method.releaseConnection();
			// 最后关闭连接
			((SimpleHttpConnectionManager) client.getHttpConnectionManager()).shutdown();
		} catch (HttpException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			e.printStackTrace();
		} finally {
			// 最后关闭连接
			((SimpleHttpConnectionManager) client.getHttpConnectionManager()).shutdown();
		}
		return result;
	}

	/**
	 * 停止连接
	 */
	public void stop() {
		try {
			// An IllegalArgumentException from abort is swallowed; other runtime exceptions still
			// reach the caller.
			method.abort();
		} catch (IllegalArgumentException e) {
		}
	}
}
