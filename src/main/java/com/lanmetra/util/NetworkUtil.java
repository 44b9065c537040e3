/*
 * Collects request headers in one shared static list and applies them to outgoing HTTP requests,
 * with small helpers for status codes, response bodies, encoding and app-specific URI checks.
 * addDefaultHeaders refreshes three app headers through setHeader, which replaces by name.
 * buildHeaders, applyHeaders and appendHeaders each call it first, then copy the list into a map,
 * a URLConnection or a pair list. Most access to the list synchronizes on the list itself.
 */
package com.lanmetra.util;

import android.net.Uri;
import android.net.UrlQuerySanitizer;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.Pair;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.util.http.HttpOptions;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.message.BasicHeader;

public class NetworkUtil {

	//
	// Private Static Fields
	//

	private static List<Header> pendingHeaders = new LinkedList<Header>();

	//
	// Static Methods
	//

	public static boolean hasStatusCode(HttpResponse response, int statusCode) {
		// Returns false for a null response instead of throwing.
		return response != null && response.getStatusLine().getStatusCode() == statusCode;
	}

	public static boolean isAuthError(int status) {
		// Only 401 and 403 count; other 4xx codes do not.
		switch (status) {
			case HttpStatus.SC_FORBIDDEN:
			case HttpStatus.SC_UNAUTHORIZED:
				return true;
		}
		return false;
	}
	
	public static boolean isErrorStatus(int status) {
		// True for every 4xx and 5xx status.
		return status >= 400;
	}

	/**
	 * Reads an HttpResponse and returns the response body as a string.
	 */
	public static String readResponseBody(HttpResponse response) {
		String body = null;
		try {
			BufferedReader rd = new BufferedReader(
					new InputStreamReader(response.getEntity().getContent(), "UTF-8"));

			StringBuilder ret = new StringBuilder();

			String line;
			// Each line gets "\n", so CRLF endings become LF and a body without a final newline
			// gains one. On IOException null is returned and any partial text is dropped.
			while ((line = rd.readLine()) != null) {
				ret.append(line);
				ret.append("\n");
			}

			body = ret.toString();
		} catch (IOException e) {
			Log.e("NetworkUtil", e.toString());
		}
		return body;
	}

	public static Map<String, String> buildHeaders(HttpOptions options) {
		Map<String, String> headers = null;

		// Refreshes the defaults first so the map carries the current app keys and launch count.
		NetworkUtil.addDefaultHeaders();

		synchronized (NetworkUtil.pendingHeaders) {
			if (NetworkUtil.pendingHeaders != null && NetworkUtil.pendingHeaders.size() > 0) {
				headers = new HashMap<String, String>();
				for (Header header : NetworkUtil.pendingHeaders) {
					headers.put(header.getName(), header.getValue());
				}
			}
		}

		// Option headers are put after the pending ones, so on a name clash the per-request value
		// wins. The map stays null only when both sources are empty.
		if (options != null) {
			if (options.headers != null && options.headers.size() > 0) {
				if (headers == null) {
					headers = new HashMap<String, String>();
				}
				for (Header header : options.headers) {
					headers.put(header.getName(), header.getValue());
				}
			}
		}

		return headers;
	}

	public static void addDefaultHeaders() {
		// add the default headers
		setHeader(new BasicHeader("sap-active-appkey", ApplicationInstance.getCurrentInstance().getAppKey()));
		// Because setHeader replaces by name, calling this before each request keeps one copy of
		// each default header instead of piling up duplicates.
		setHeader(new BasicHeader("sap-root-appkey", ApplicationInstance.getRootInstance().getAppKey()));
		setHeader(new BasicHeader("sap-launch-count", String.format("%d", TheChurchApp.getLaunchCount())));
	}

	public static void applyHeaders(URLConnection connection) {
		NetworkUtil.addDefaultHeaders();
		// Every pending header, defaults included, is copied onto the connection as a request
		// property.
		NetworkUtil.setRequestHeaders(NetworkUtil.pendingHeaders, connection);
	}

	public static void appendHeaders(List<Pair<String, String>> pairs) {
		// add the default headers
		NetworkUtil.addDefaultHeaders();

		// add all the other headers
		synchronized (NetworkUtil.pendingHeaders) {
			for (Header header : NetworkUtil.pendingHeaders) {
				pairs.add(Pair.create(header.getName(), header.getValue()));
			}
		}
		// Connectivity is computed fresh on each call and goes only into the pair list, never into
		// the pending headers.
		pairs.add(Pair.create("connectivity", NetUtil.getNetworkDescription()));
	}

	public static void setRequestHeaders(List<Header> pendingHeaders, URLConnection connection) {
		if (connection != null && pendingHeaders != null) {
			for (Header header : pendingHeaders) {
				connection.setRequestProperty(header.getName(), header.getValue());
			}
		}
	}

	public static void addHeader(Header header) {
		// Appends without checking names, so a direct call can leave two headers with one name;
		// setHeader is the replacing path and calls this while holding the list lock.
		pendingHeaders.add(header);
	}

	public static void setHeader(Header header) {
		if (pendingHeaders != null && header != null) {
			// see if we have an existing value
			synchronized (pendingHeaders) {
				Header lastHeader = null;
				for (Header h : pendingHeaders) {
					// The name match is case-sensitive and stops at the first hit; the new header
					// is appended at the end of the list.
					if (h.getName().equals(header.getName())) {
						lastHeader = h;
						break;
					}
				}
				if (lastHeader != null) {
					// if we do, remove the old one before we add the new
					pendingHeaders.remove(lastHeader);
				}
				addHeader(header);
			}
		}
	}

	/**
	 * Url-safe utf-8 url encoding.
	 */
	public static String urlEncode(String path) {
		try {
			// Form encoding turns spaces into "+".
			return URLEncoder.encode(path, "UTF-8");
		}
		catch (UnsupportedEncodingException ex) {
			Log.e("NetworkUtil", ex.toString());
		}
		// Reached only when UTF-8 is unsupported, in which case the raw input is returned.
		return path;
	}

	public static String encodePath(Uri uri) {
		return uri != null ? PathUtil.encodePath(uri.getPath()) : null;
	}

	public static String encodeUriComponent(String input) {
		String encoded = null;
		try {
			encoded = URLEncoder.encode(input, "UTF-8");
		}
		catch (UnsupportedEncodingException ex) {
			// Do nothing.
		}
		
		// Rewrites form encoding into URI-component form: "a b*~" encodes to "a+b*%7E" and leaves
		// here as "a%20b%2A~". A literal '+' in the input was already turned into %2B, so each '+'
		// seen here stands for a space.
		StringBuilder builder = new StringBuilder(encoded.length());
		for (int i = 0; i < encoded.length(); i++) {
			char next = encoded.charAt(i);
			
			if (next == '*') {
				builder.append("%2A");
			}
			else if (next == '+') {
				builder.append("%20");
			}
			else if (next == '%' && i + 1 < encoded.length() && encoded.charAt(i + 1) == '7' && encoded.charAt(i + 2) == 'E') {
				builder.append('~');
				i += 2;
			}
			else {
				builder.append(next);
			}
		}
		
		return builder.toString();
	}
	
	public static void disconnectAsync(final HttpURLConnection connection) {

		if (connection != null) {

			// new Handler() needs a Looper on the current thread, so one is prepared if missing;
			// the disconnect is then posted to this thread's queue instead of running inline.
			if (Looper.myLooper() == null)
				Looper.prepare();

			final Handler handler = new Handler();
			handler.post(new Runnable() {
				@Override
				public void run() {
					if (connection != null)
						connection.disconnect();

					if (Looper.myLooper() != null)
						Looper.myLooper().quit();

				}
			});
		}
	}

	public static boolean isLanmetraSapUri(Uri uri) {
		return uri != null && "lanmetra".equals(uri.getScheme()) && "sap".equals(uri.getHost());
	}

	public static boolean isSapUri(Uri uri) {
		return uri != null && "sap7nxqjs".equals(uri.getScheme()) && "sap".equals(uri.getHost());
	}

	public static String toJsonParams(String query) {
		// Each parameter name keeps one value, as the sanitizer returns it, and Gson writes the
		// result as a flat JSON object of strings.
		UrlQuerySanitizer sanitizer = new UrlQuerySanitizer(query);
		Gson gson = new GsonBuilder().create();
		HashMap<String, String> map = new HashMap<String, String>();
		for(String parameter : sanitizer.getParameterSet()) {
			map.put(parameter, sanitizer.getValue(parameter));
		}
		return gson.toJson(map);
	}
}
