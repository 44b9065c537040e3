package com.lanmetra.util;

import java.util.Locale;

public class PathUtil {

	/**
	 * The lower-case file extension of a path, which callers compare with types such as "pdf".
	 * Example: "/files/Guide.PDF" gives "pdf". Null when the last segment has no extension.
	 */
	public static String encodePath(String path) {
		if (path == null) {
			return null;
		}
		String name = path.substring(path.lastIndexOf('/') + 1);
		int dot = name.lastIndexOf('.');
		return dot >= 0 && dot < name.length() - 1 ? name.substring(dot + 1).toLowerCase(Locale.US) : null;
	}
}
