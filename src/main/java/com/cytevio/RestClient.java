/*
 * Fetches a URL with a GET and parses the whole response body as one JSON object. Any failure
 * becomes a logged error and a null result.
 */
package com.cytevio;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class RestClient {

	/**
	 * Makes the GET request and returns the answer as a JSON object, or null when there is no
	 * connection or the answer is not JSON.
	 */
	public static JSONObject get(String url) {
		// A new client is built on every call, so calls share no connection state.
		HttpClient httpclient = new DefaultHttpClient();
		HttpGet httpget = new HttpGet(url);

		try {
			HttpResponse response = httpclient.execute(httpget);
			// The status code is never checked, so an error response still succeeds if its body
			// parses as a JSON object.
			return new JSONObject(EntityUtils.toString(response.getEntity()));
		} catch (Exception e) {
			HLog.e("RestClient", "GET " + url + " failed: " + e);
			return null;
		}
	}
}
