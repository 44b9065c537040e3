package com.lanmetra.util;

import android.net.Uri;

/**
 * Path helpers.
 */
public class PathUtil {

	/**
	 * Percent-encodes each segment of a path, keeping the "/" separators: "/a b/c" gives
	 * "/a%20b/c". Null gives null.
	 */
	public static String encodePath(String path) {
		return path != null ? Uri.encode(path, "/") : null;
	}
}
