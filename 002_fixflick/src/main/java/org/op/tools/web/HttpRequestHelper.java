/*
 * Sends GET and form-encoded POST requests through Apache HttpClient and returns response bodies
 * as UTF-8 strings. getClient builds a fresh client, GetRequest picks the method object,
 * setPostParams fills a POST body, and executeRequest sends the request and reduces every failure
 * to a logged null. executeGetRequest chains these for a one-off GET and closes the client it
 * made; with executeRequest alone, the caller keeps ownership of the client.
 */
package org.op.tools.web;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.op.tools.logging.Logger;

/** Plain HTTP GET and form POST requests (Apache HttpClient 4.5). */
public class HttpRequestHelper {
	/**
	 * Used for all three limits: connecting, waiting for a pooled connection and waiting between
	 * reads.
	 */
	private static final int TIMEOUT_MS = 15000;

	public HttpClient getClient() {
		RequestConfig rc = RequestConfig.custom().setConnectTimeout(TIMEOUT_MS).setSocketTimeout(TIMEOUT_MS)
				.setConnectionRequestTimeout(TIMEOUT_MS).build();
		// Each call builds a new client, which the caller must close.
		return HttpClients.custom().setDefaultRequestConfig(rc).build();
	}

	/** An HttpPost when post is true, else an HttpGet. */
	public HttpRequestBase GetRequest(String url, boolean post) {
		return post ? new HttpPost(url) : new HttpGet(url);
	}

	/** Sets the parameters as a UTF-8 form body. */
	public void setPostParams(HttpPost post, HashMap<String, String> params) {
		List<NameValuePair> list = new ArrayList<NameValuePair>();
		// HashMap iteration order is unspecified, so the field order in the body may differ from
		// insertion order.
		for (Map.Entry<String, String> e : params.entrySet()) {
			list.add(new BasicNameValuePair(e.getKey(), e.getValue()));
		}
		post.setEntity(new UrlEncodedFormEntity(list, StandardCharsets.UTF_8));
	}

	/** Sends the request; the response body, or null on failure or an error status. */
	public String executeRequest(HttpClient client, HttpUriRequest request) {
		try {
			HttpResponse resp = client.execute(request);
			HttpEntity entity = resp.getEntity();
			// The body is read before the status is checked, so the entity is consumed on every
			// path that gets a response; a response without an entity yields "" rather than null.
			String body = entity == null ? "" : EntityUtils.toString(entity, StandardCharsets.UTF_8);
			int status = resp.getStatusLine().getStatusCode();
			// Bodies of 1xx to 3xx responses are returned as-is; only 400 and above count as
			// failure.
			if (status >= 400) {
				Logger.getLogger().log("HTTP " + status + " from " + request.getURI());
				return null;
			}
			return body;
		} catch (Exception ex) {
			Logger.getLogger().log("HTTP request to " + request.getURI() + " failed: " + ex);
			return null;
		}
	}

	/** The body of a GET request, or null on failure. */
	public String executeGetRequest(String url) {
		try {
			// The cast holds because getClient returns what HttpClients.custom().build() creates.
			CloseableHttpClient client = (CloseableHttpClient) getClient();
			try {
				return executeRequest(client, GetRequest(url, false));
			} finally {
				client.close();
			}
		} catch (Exception ex) {
			Logger.getLogger().log("HTTP GET " + url + " failed: " + ex);
			return null;
		}
	}
}
