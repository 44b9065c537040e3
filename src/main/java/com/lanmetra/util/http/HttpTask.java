package com.lanmetra.util.http;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.lanmetra.util.NetworkUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.TreeMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * One HTTP request with HttpURLConnection on a background thread; the callback gets the result
 * on the main thread. The request carries NetworkUtil's global headers, then the options' headers,
 * content type, authorization and body. HttpURLConnection has no PATCH, so PATCH goes out as POST
 * with "X-HTTP-Method-Override: PATCH".
 */
public class HttpTask {

	private static final String TAG = "HttpTask";
	private static final int TIMEOUT_MS = 30000;

	private static final ExecutorService executor = Executors.newCachedThreadPool();
	private static final Handler mainHandler = new Handler(Looper.getMainLooper());

	private final HttpCallback callback;

	public HttpTask(HttpCallback callback) {
		this.callback = callback;
	}

	/**
	 * The second argument is not used (every caller passes null). Null options mean a plain GET.
	 */
	public void execute(final String url, final Object unused, final HttpOptions options) {
		// The headers are read on the calling thread: the app instances they name are made on the main thread.
		final Map<String, String> headers = NetworkUtil.buildHeaders(options);
		executor.execute(new Runnable() {
			@Override
			public void run() {
				perform(url, options, headers);
			}
		});
	}

	public void request(String url, Object unused, HttpOptions options) {
		execute(url, unused, options);
	}

	private void perform(String url, HttpOptions options, Map<String, String> headers) {
		String method = (options != null && options.method != null) ? options.method : "GET";
		boolean cacheable = ("GET".equals(method) || "HEAD".equals(method)) && (options == null || options.body == null);

		HttpCache.Entry cached = cacheable ? HttpCache.get(url) : null;
		if (cached != null) {
			deliverResponse(cached.data, cached.statusCode, cached.headers);
			return;
		}

		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(TIMEOUT_MS);
			connection.setReadTimeout(TIMEOUT_MS);
			if ("PATCH".equals(method)) {
				connection.setRequestMethod("POST");
				connection.setRequestProperty("X-HTTP-Method-Override", "PATCH");
			} else {
				connection.setRequestMethod(method);
			}

			if (headers != null) {
				for (Map.Entry<String, String> header : headers.entrySet()) {
					connection.setRequestProperty(header.getKey(), header.getValue());
				}
			}
			if (options != null && options.contentType != null) {
				connection.setRequestProperty("Content-Type", options.contentType);
			}
			if (options != null && options.authorization != null) {
				connection.setRequestProperty("Authorization", options.authorization);
			}
			if (options != null && options.body != null) {
				connection.setDoOutput(true);
				connection.setFixedLengthStreamingMode(options.body.length);
				OutputStream out = connection.getOutputStream();
				try {
					out.write(options.body);
				} finally {
					out.close();
				}
			}

			int statusCode = connection.getResponseCode();
			InputStream in = statusCode >= HttpURLConnection.HTTP_BAD_REQUEST ? connection.getErrorStream() : connection.getInputStream();
			byte[] data = in != null ? readAll(in) : new byte[0];
			Map<String, String> responseHeaders = readHeaders(connection);

			if (cacheable && statusCode < HttpURLConnection.HTTP_BAD_REQUEST) {
				HttpCache.put(url, data, statusCode, responseHeaders);
			}
			deliverResponse(data, statusCode, responseHeaders);
		} catch (final Exception e) {
			Log.d(TAG, "Request failed: " + url + " " + e);
			deliverFailure(e);
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	/**
	 * All bytes of the stream, which is closed after.
	 */
	public static byte[] readAll(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int count;
			while ((count = in.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}
			return out.toByteArray();
		} finally {
			in.close();
		}
	}

	/**
	 * Repeated headers are joined with ", "; the status line (null name) is left out. Names are
	 * looked up in any letter case, as HTTP header names are.
	 */
	private static Map<String, String> readHeaders(HttpURLConnection connection) {
		Map<String, String> headers = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
		for (Map.Entry<String, List<String>> field : connection.getHeaderFields().entrySet()) {
			if (field.getKey() != null && field.getValue() != null) {
				StringBuilder value = new StringBuilder();
				for (String part : field.getValue()) {
					if (value.length() > 0) {
						value.append(", ");
					}
					value.append(part);
				}
				headers.put(field.getKey(), value.toString());
			}
		}
		return headers;
	}

	private void deliverResponse(final byte[] data, final int statusCode, final Map<String, String> headers) {
		if (callback == null) {
			return;
		}
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				callback.onRawResponse(data, statusCode, headers);
				callback.onResponse(data, statusCode, headers);
				if (statusCode < HttpURLConnection.HTTP_BAD_REQUEST) {
					String body = new String(data, Charset.forName("UTF-8"));
					callback.onResponse(body);
					callback.onStringResult(body);
				}
			}
		});
	}

	private void deliverFailure(final Exception e) {
		if (callback == null) {
			return;
		}
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				callback.onFailure(e);
				callback.onError(e);
			}
		});
	}
}
