package com.lanmetra.util.http;

import java.util.Map;

/**
 * Results of an HttpTask, delivered on the main thread. Every method does nothing unless
 * overridden, so a caller overrides only the forms it reads.
 *
 * For a response: onRawResponse, then onResponse(byte[], int, Map) with any status, then, for a
 * status below 400 only, onResponse(String) and onStringResult(String) with the body as UTF-8.
 * For a request that got no response (refused, timed out, bad URL): onFailure, then onError.
 * Header names are as the server sent them; a null map means no headers.
 */
public abstract class HttpCallback {

	public void onRawResponse(byte[] data, int statusCode, Map<String, String> headers) {
	}

	public void onResponse(byte[] data, int statusCode, Map<String, String> headers) {
	}

	public void onResponse(String body) {
	}

	public void onStringResult(String body) {
	}

	public void onFailure(Exception e) {
	}

	public void onError(Exception e) {
	}
}
