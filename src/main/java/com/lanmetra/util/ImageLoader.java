package com.lanmetra.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.LruCache;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;

import com.lanmetra.util.http.HttpTask;

import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads bitmaps from URLs (http, https, file) or local paths on background threads and hands
 * them over on the main thread. Decoded bitmaps are kept in a memory cache by URL; a view that
 * shows a URL's image carries that URL as its tag.
 */
public class ImageLoader {

	private static final String TAG = "ImageLoader";

	/**
	 * Told on the main thread how a load ended. fromCache is true when the bitmap came from the
	 * memory cache without a download.
	 */
	public interface ArtworkCallback {
		void onImageLoaded(ImageView imageView, boolean fromCache);

		void onImageFailed(ImageView imageView);
	}

	private static ExecutorService executor;
	private static LruCache<String, Bitmap> cache;
	private static Handler mainHandler;

	/**
	 * Sets up the loader threads and a memory cache of an eighth of the heap. Loads call it
	 * themselves when needed.
	 */
	public static synchronized void init() {
		if (executor == null) {
			executor = Executors.newFixedThreadPool(4);
			int maxKb = (int) Math.min(Integer.MAX_VALUE, Runtime.getRuntime().maxMemory() / 1024 / 8);
			cache = new LruCache<String, Bitmap>(maxKb) {
				@Override
				protected int sizeOf(String key, Bitmap bitmap) {
					return Math.max(1, bitmap.getByteCount() / 1024);
				}
			};
			mainHandler = new Handler(Looper.getMainLooper());
		}
	}

	public static boolean isValidUrl(String url) {
		if (url == null || url.length() == 0) {
			return false;
		}
		try {
			new URL(url);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	public static boolean isImageLoaded(ImageView imageView, String url) {
		return imageView != null && url != null && url.equals(imageView.getTag());
	}

	public static void loadImage(ImageView imageView, String url, boolean useCache) {
		loadImage(imageView, url, useCache, false, null);
	}

	public static void loadImage(ImageView imageView, String url, boolean useCache, boolean fadeIn) {
		loadImage(imageView, url, useCache, fadeIn, null);
	}

	/**
	 * Shows the image of url in the view once loaded (fading it in when it was downloaded and
	 * fadeIn is set). If the view was given another URL meanwhile, the result is dropped.
	 */
	public static void loadImage(final ImageView imageView, final String url, boolean useCache, final boolean fadeIn, final ArtworkCallback callback) {
		if (imageView == null) {
			return;
		}
		imageView.setTag(url);
		load(url, useCache, new Result() {
			@Override
			public void done(Bitmap bitmap, boolean fromCache) {
				if (url != null && !url.equals(imageView.getTag())) {
					return;
				}
				if (bitmap == null) {
					imageView.setTag(null);
					if (callback != null) {
						callback.onImageFailed(imageView);
					}
					return;
				}
				imageView.setImageBitmap(bitmap);
				if (fadeIn && !fromCache) {
					AlphaAnimation fade = new AlphaAnimation(0f, 1f);
					fade.setDuration(300);
					imageView.startAnimation(fade);
				}
				if (callback != null) {
					callback.onImageLoaded(imageView, fromCache);
				}
			}
		});
	}

	/**
	 * Adds the loaded bitmap to bitmaps, then calls the callback (with a null view).
	 */
	public static void loadBitmaps(final List<Bitmap> bitmaps, String url, boolean useCache, final ArtworkCallback callback) {
		load(url, useCache, new Result() {
			@Override
			public void done(Bitmap bitmap, boolean fromCache) {
				if (bitmap != null) {
					bitmaps.add(bitmap);
				}
				if (callback != null) {
					if (bitmap != null) {
						callback.onImageLoaded(null, fromCache);
					} else {
						callback.onImageFailed(null);
					}
				}
			}
		});
	}

	public static void loadBitmap(ArrayList<Bitmap> bitmaps, String url, boolean useCache, ArtworkCallback callback) {
		loadBitmaps(bitmaps, url, useCache, callback);
	}

	private interface Result {
		void done(Bitmap bitmap, boolean fromCache);
	}

	private static void load(final String url, final boolean useCache, final Result result) {
		init();
		final Bitmap cached = (useCache && url != null) ? cache.get(url) : null;
		if (cached != null || url == null) {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					result.done(cached, cached != null);
				}
			});
			return;
		}
		executor.execute(new Runnable() {
			@Override
			public void run() {
				final Bitmap bitmap = fetch(url);
				if (bitmap != null && useCache) {
					cache.put(url, bitmap);
				}
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						result.done(bitmap, false);
					}
				});
			}
		});
	}

	private static Bitmap fetch(String url) {
		try {
			if (url.startsWith("/")) {
				return BitmapFactory.decodeFile(url);
			}
			URLConnection connection = new URL(url).openConnection();
			connection.setConnectTimeout(30000);
			connection.setReadTimeout(30000);
			byte[] data = HttpTask.readAll(connection.getInputStream());
			return BitmapFactory.decodeByteArray(data, 0, data.length);
		} catch (Exception e) {
			Log.d(TAG, "Image load failed: " + url + " " + e);
			return null;
		}
	}
}
