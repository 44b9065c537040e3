package com.lanmetra.util.http;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Responses to GET and HEAD requests, kept in memory by URL for as long as the server's
 * "Cache-Control: max-age=N" allows. Responses without max-age, or with no-store/no-cache, are
 * not kept. HttpTask answers a request from here while the entry is fresh.
 */
public class HttpCache {

	private static final Pattern MAX_AGE = Pattern.compile("max-age\\s*=\\s*(\\d+)");

	private static final Map<String, Entry> entries = new HashMap<String, Entry>();

	static class Entry {
		final byte[] data;
		final int statusCode;
		final Map<String, String> headers;
		final long expires;

		Entry(byte[] data, int statusCode, Map<String, String> headers, long expires) {
			this.data = data;
			this.statusCode = statusCode;
			this.headers = headers;
			this.expires = expires;
		}
	}

	public static void remove(String url) {
		synchronized (entries) {
			entries.remove(url);
		}
	}

	static Entry get(String url) {
		synchronized (entries) {
			Entry entry = entries.get(url);
			if (entry != null && entry.expires <= System.currentTimeMillis()) {
				entries.remove(url);
				entry = null;
			}
			return entry;
		}
	}

	static void put(String url, byte[] data, int statusCode, Map<String, String> headers) {
		String cacheControl = null;
		if (headers != null) {
			for (Map.Entry<String, String> header : headers.entrySet()) {
				if ("Cache-Control".equalsIgnoreCase(header.getKey())) {
					cacheControl = header.getValue();
				}
			}
		}
		if (cacheControl == null || cacheControl.contains("no-store") || cacheControl.contains("no-cache")) {
			return;
		}
		Matcher matcher = MAX_AGE.matcher(cacheControl);
		if (matcher.find()) {
			long maxAge = Long.parseLong(matcher.group(1));
			if (maxAge > 0) {
				synchronized (entries) {
					entries.put(url, new Entry(data, statusCode, headers, System.currentTimeMillis() + maxAge * 1000));
				}
			}
		}
	}
}
