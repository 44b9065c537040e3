package com.lanmetra.util;

import com.lanmetra.util.download.NetworkUtil;

import java.io.File;

/**
 * Synchronous downloads into one storage directory; call it off the main thread.
 */
public class FileDownloader {

	public static File getStorageDir() {
		return new File(NetworkUtil.getStorageDirectory(FileDownloader.class));
	}

	/**
	 * Downloads url to fileName in the storage directory, telling callback (may be null) of the
	 * progress. True when the file is complete.
	 */
	public static boolean download(String url, String fileName, NetworkUtil.DownloadCallback callback) {
		return NetworkUtil.downloadNow(url, null, callback, new File(getStorageDir(), fileName).getPath());
	}
}
