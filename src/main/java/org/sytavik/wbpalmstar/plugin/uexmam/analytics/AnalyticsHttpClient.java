/*
 * Sends the plug-in's HTTP requests and returns each response body as a UTF-8 string, or null when
 * anything fails. A GET and a form POST both go through request, which switches to POST only when
 * it is given a form string. The POST method builds that string first by URL-encoding each name
 * and value pair.
 */
package org.sytavik.wbpalmstar.plugin.uexmam.analytics;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

import org.apache.http.NameValuePair;

public class AnalyticsHttpClient {

	/**
	 * Connect and read timeouts in milliseconds: 30 * 1000 is 30 seconds each.
	 */
	private static final int TIMEOUT = 30 * 1000;

	/**
	 * GET请求
	 * 
	 * @return 返回的内容，失败时为null
	 */
	public static String getGetData(String url, Context context) {
		return request(url, null);
	}

	/**
	 * 以表单方式POST请求
	 * 
	 * @return 返回的内容，失败时为null
	 */
	public static String sendPostDataByNameValuePair(String url,
			List<NameValuePair> nameValuePairs, Context context) {
		StringBuilder form = new StringBuilder();
		try {
			for (NameValuePair pair : nameValuePairs) {
				if (form.length() > 0) {
					form.append('&');
				}
				// A null value is sent as an empty one, so pairs (a, null) and (b, "x y") give
				// a=&b=x+y.
				form.append(URLEncoder.encode(pair.getName(), "UTF-8")).append('=')
						.append(URLEncoder.encode(pair.getValue() == null ? "" : pair.getValue(), "UTF-8"));
			}
		} catch (Exception e) {
			return null;
		}
		return request(url, form.toString());
	}

	private static String request(String url, String form) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			// A null form means GET; an empty form, from an empty list, still POSTs with no body.
			if (form != null) {
				conn.setRequestMethod("POST");
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type",
						"application/x-www-form-urlencoded; charset=UTF-8");
				OutputStream out = conn.getOutputStream();
				out.write(form.getBytes("UTF-8"));
				out.close();
			}
			// Any status other than 200, even another 2xx such as 201, yields null.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int n;
			while ((n = in.read(buffer)) != -1) {
				body.write(buffer, 0, n);
			}
			in.close();
			return body.toString("UTF-8");
		} catch (Exception e) {
			return null;
		} finally {
			// The disconnect runs on success, on a non-200 reply and after an exception alike.
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
