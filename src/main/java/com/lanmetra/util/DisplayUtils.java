package com.lanmetra.util;

import android.graphics.Point;
import android.util.DisplayMetrics;

/**
 * Turns layout sizes into pixel sizes of the display. The display size is read once and kept
 * until reset, e.g. when the app restarts.
 */
public class DisplayUtils {

	private static DisplayUtils instance;

	private Point screenSize;

	public static synchronized DisplayUtils getInstance() {
		if (instance == null) {
			instance = new DisplayUtils();
		}
		return instance;
	}

	public synchronized void reset() {
		screenSize = null;
	}

	/**
	 * A layout size in pixels; MATCH_PARENT and WRAP_CONTENT (negative) take the screen's width
	 * or height. Example: (MATCH_PARENT, 120) on a 1080 px wide screen gives (1080, 120).
	 */
	public synchronized Point scaleSize(Point size) {
		if (screenSize == null) {
			DisplayMetrics metrics = ScreenUtils.getDisplayMetrics();
			screenSize = new Point(metrics.widthPixels, metrics.heightPixels);
		}
		int x = size.x >= 0 ? size.x : screenSize.x;
		int y = size.y >= 0 ? size.y : screenSize.y;
		return new Point(x, y);
	}
}
