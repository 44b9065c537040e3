package com.lanmetra.util;

import java.io.File;

public class FileUtil {

	/**
	 * True for an absolute path on the device, such as a file of the cache directory; false for
	 * a path relative to the assets, such as "LocalCache/logo.png".
	 */
	public static boolean isFilePath(String path) {
		return path != null && path.startsWith("/");
	}

	public static boolean exists(String path) {
		return path != null && new File(path).exists();
	}

	/**
	 * 0 when the file does not exist.
	 */
	public static long fileLength(String path) {
		return path != null ? new File(path).length() : 0;
	}

	/**
	 * True when the file is gone afterwards.
	 */
	public static boolean deleteFile(String path) {
		if (path == null) {
			return false;
		}
		File file = new File(path);
		return !file.exists() || file.delete();
	}
}
