/*
 * Sends HTTP requests for the OAuth classes using HttpURLConnection. Static state is shared by
 * every call in the process: headers set through setRequestHeader are added to all later requests,
 * and the factory from setAuthorization supplies the header for requests that carry a token.
 * openUrl builds the query or body with encodeUrl and postBody, reads the reply and unzips it when
 * it is gzip-encoded. Any status other than 200, and any I/O failure, is thrown as OAuthException.
 */
package com.lanvimex.oauth;

import android.app.AlertDialog;
import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;

/**
 * 访问授权服务的工具：参数编码、公共请求头、Authorization 头与请求发送
 */
public class Utility {

	/**
	 * Separator between multipart parts; it must not appear inside any part's content.
	 */
	private static final String BOUNDARY = "7cd4a6d158c";

	/**
	 * The linked map keeps headers in insertion order, and setting an existing key replaces its
	 * earlier value.
	 */
	private static Map<String, String> mRequestHeader = new LinkedHashMap<String, String>();
	private static HttpHeaderFactory mAuth;

	public static void setRequestHeader(String key, String value) {
		mRequestHeader.put(key, value);
	}

	public static void setAuthorization(HttpHeaderFactory auth) {
		mAuth = auth;
	}

	/**
	 * 参数编码为 key1=value1&key2=value2 形式
	 */
	public static String encodeUrl(OAuthParameters parameters) {
		// A null list gives "", and an empty list also gives "" because the loop never runs.
		if (parameters == null)
			return "";
		StringBuilder sb = new StringBuilder();
		for (int loc = 0; loc < parameters.size(); loc++) {
			if (loc > 0)
				sb.append("&");
			// Example: the pairs (q, "a b") and (n, "1") encode as q=a+b&n=1, since URLEncoder
			// turns a space into +; a null key or value becomes an empty string.
			sb.append(encode(parameters.getKey(loc))).append("=").append(encode(parameters.getValue(loc)));
		}
		return sb.toString();
	}

	private static String encode(String s) {
		try {
			return URLEncoder.encode(s == null ? "" : s, "UTF-8");
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * 发送请求并返回响应内容。GET 的参数放在地址中，POST 的参数放在表单中；
	 * 参数中有 pic 时，以 multipart 上传该路径的文件。有令牌时带上已安装的 Authorization 头
	 */
	public static String openUrl(Context context, String url, String method,
			OAuthParameters params, Token token) throws OAuthException {
		try {
			if (method.equals("GET") && params != null && params.size() > 0)
				url = url + "?" + encodeUrl(params);
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(20000);
			conn.setReadTimeout(20000);
			conn.setRequestMethod(method);
			for (Map.Entry<String, String> header : mRequestHeader.entrySet())
				conn.setRequestProperty(header.getKey(), header.getValue());
			// With a token but no installed factory, or a factory that returns null, no
			// Authorization header is sent.
			if (token != null && mAuth != null) {
				String authHeader = mAuth.getWeiboAuthHeader(method, url, params, null, null, token);
				if (authHeader != null)
					conn.setRequestProperty("Authorization", authHeader);
			}
			if (method.equals("POST")) {
				conn.setDoOutput(true);
				// postBody also sets Content-Type, so it has to run before getOutputStream, after
				// which request headers can no longer be changed.
				byte[] body = postBody(params, conn);
				try (OutputStream os = conn.getOutputStream()) {
					os.write(body);
				}
			}
			int code = conn.getResponseCode();
			// Statuses of 400 and above are read from the error stream, so the server's error body
			// ends up in the exception.
			InputStream is = code < 400 ? conn.getInputStream() : conn.getErrorStream();
			if (is != null && "gzip".equals(conn.getContentEncoding()))
				is = new GZIPInputStream(is);
			String result = is == null ? "" : new String(is.readAllBytes(), "UTF-8");
			// Every status other than 200, including other 2xx and 3xx codes, throws with the body
			// and the status code.
			if (code != HttpURLConnection.HTTP_OK)
				throw new OAuthException(result, code);
			return result;
		} catch (IOException e) {
			throw new OAuthException(e);
		}
	}

	private static byte[] postBody(OAuthParameters params, HttpURLConnection conn) throws IOException {
		String pic = null;
		// If pic appears more than once, the last value wins.
		for (int loc = 0; params != null && loc < params.size(); loc++) {
			if (params.getKey(loc).equals("pic"))
				pic = params.getValue(loc);
		}
		if (pic == null) {
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			return encodeUrl(params).getBytes("UTF-8");
		}
		conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		// Each field other than pic becomes its own part; the file part comes last, followed by
		// the closing boundary.
		for (int loc = 0; loc < params.size(); loc++) {
			String key = params.getKey(loc);
			if (key.equals("pic"))
				continue;
			bos.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + key + "\"\r\n\r\n"
					+ params.getValue(loc) + "\r\n").getBytes("UTF-8"));
		}
		File file = new File(pic);
		bos.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"pic\"; filename=\"" + file.getName()
				+ "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
		// The whole file is read into memory; a missing file throws IOException, which openUrl
		// turns into OAuthException.
		bos.write(Files.readAllBytes(file.toPath()));
		bos.write(("\r\n--" + BOUNDARY + "--\r\n").getBytes("UTF-8"));
		return bos.toByteArray();
	}

	public static void showAlert(Context context, String title, String text) {
		new AlertDialog.Builder(context).setTitle(title).setMessage(text).create().show();
	}
}
