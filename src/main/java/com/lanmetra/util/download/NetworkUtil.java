package com.lanmetra.util.download;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.util.crypto.HashUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads URLs to files on background threads. The file is complete on disk before
 * onDownloadComplete; start, completion, failure and cancellation are told on the main thread,
 * progress on the download thread.
 */
public class NetworkUtil {

	private static final String TAG = "DownloadUtil";

	public interface DownloadCallback {
		/** Asked on the main thread before the download starts; false skips it silently. */
		boolean shouldBeginDownload(String url, String filePath, Object info);

		void onProgressChanged(String url, Object info, long bytesComplete, long totalBytes, long timeRemaining);

		/** bytes is null: the data is in the file at filePath. */
		void onDownloadComplete(byte[] bytes, String url, String filePath, Object info);

		void onDownloadFailed(String url, String filePath, Object info);

		void onDownloadCancelled(String url, String filePath, Object info);
	}

	private static final ExecutorService executor = Executors.newFixedThreadPool(3);
	private static final Handler mainHandler = new Handler(Looper.getMainLooper());
	private static final Set<String> active = Collections.synchronizedSet(new HashSet<String>());
	private static final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());

	/**
	 * The owner's own directory under the app's files directory (created if missing), without a
	 * trailing slash.
	 */
	public static String getStorageDirectory(Class<?> owner) {
		File dir = new File(TheChurchApp.getInstance().getFilesDir(), owner.getSimpleName());
		dir.mkdirs();
		return dir.getPath();
	}

	/**
	 * A file in dirName (under the files directory) named from the MD5 of the URL, keeping the
	 * URL's extension, so one URL always maps to one file.
	 */
	public static String getDownloadPath(String dirName, String url) {
		File dir = new File(TheChurchApp.getInstance().getFilesDir(), dirName);
		dir.mkdirs();
		String name = HashUtil.hash(url);
		String path = url.replaceAll("[?#].*$", "");
		int dot = path.lastIndexOf('.');
		if (dot > path.lastIndexOf('/') && path.length() - dot <= 6) {
			name += path.substring(dot);
		}
		return new File(dir, name).getPath();
	}

	public static boolean isDownloading(String url) {
		return url != null && active.contains(url);
	}

	/**
	 * A running or queued download of url stops, its partial file is deleted and the callback gets
	 * onDownloadCancelled.
	 */
	public static void cancelDownload(String url) {
		if (url != null && active.contains(url)) {
			cancelled.add(url);
		}
	}

	public static void downloadFile(final String url, final Object info, final DownloadCallback callback, final String filePath) {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				if (callback != null && !callback.shouldBeginDownload(url, filePath, info)) {
					return;
				}
				active.add(url);
				executor.execute(new Runnable() {
					@Override
					public void run() {
						final int result = downloadTo(url, info, callback, filePath);
						active.remove(url);
						cancelled.remove(url);
						if (callback == null) {
							return;
						}
						mainHandler.post(new Runnable() {
							@Override
							public void run() {
								if (result == 1) {
									callback.onDownloadComplete(null, url, filePath, info);
								} else if (result == 0) {
									callback.onDownloadFailed(url, filePath, info);
								} else {
									callback.onDownloadCancelled(url, filePath, info);
								}
							}
						});
					}
				});
			}
		});
	}

	/**
	 * Downloads on the calling thread; true when the file is complete.
	 */
	public static boolean downloadNow(String url, Object info, DownloadCallback callback, String filePath) {
		return downloadTo(url, info, callback, filePath) == 1;
	}

	/**
	 * Downloads on the calling thread. 1 when the file is written, 0 on failure (or an error
	 * status), -1 when cancelled; the file is removed unless complete.
	 */
	static int downloadTo(String url, Object info, DownloadCallback callback, String filePath) {
		File file = new File(filePath);
		File parent = file.getParentFile();
		if (parent != null) {
			parent.mkdirs();
		}
		InputStream in = null;
		OutputStream out = null;
		int result = 0;
		try {
			URLConnection connection = new URL(url).openConnection();
			connection.setConnectTimeout(30000);
			connection.setReadTimeout(30000);
			if (connection instanceof HttpURLConnection && ((HttpURLConnection) connection).getResponseCode() >= HttpURLConnection.HTTP_BAD_REQUEST) {
				throw new IOException("HTTP " + ((HttpURLConnection) connection).getResponseCode());
			}
			long total = connection.getContentLength();
			long startTime = System.currentTimeMillis();
			long done = 0;
			in = connection.getInputStream();
			out = new FileOutputStream(file);
			byte[] buffer = new byte[16384];
			int count;
			result = 1;
			while ((count = in.read(buffer)) != -1) {
				if (cancelled.contains(url)) {
					result = -1;
					break;
				}
				out.write(buffer, 0, count);
				done += count;
				if (callback != null) {
					long elapsed = System.currentTimeMillis() - startTime;
					long remaining = (total > 0 && done > 0) ? elapsed * (total - done) / done : -1;
					callback.onProgressChanged(url, info, done, total, remaining);
				}
			}
		} catch (Exception e) {
			Log.d(TAG, "Download failed: " + url + " " + e);
			result = 0;
		} finally {
			try {
				if (in != null) in.close();
			} catch (IOException e) {
				result = result == 1 ? 0 : result;
			}
			try {
				if (out != null) out.close();
			} catch (IOException e) {
				result = result == 1 ? 0 : result;
			}
		}
		if (result != 1) {
			file.delete();
		}
		return result;
	}
}
