package com.lanmetra.util;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.View;

/**
 * Screen facts from the device configuration. Without a context the system resources are used,
 * which carry the configuration of the display.
 */
public class ScreenUtils {

	/**
	 * Smallest screen width, in dp, from which the device counts as a tablet (the sw600dp
	 * resource bucket).
	 */
	private static final int TABLET_MIN_WIDTH_DP = 600;

	public static boolean isTablet() {
		return isTablet(Resources.getSystem().getConfiguration());
	}

	public static boolean isTablet(Context context) {
		return isTablet(context.getResources().getConfiguration());
	}

	private static boolean isTablet(Configuration config) {
		return config.smallestScreenWidthDp >= TABLET_MIN_WIDTH_DP;
	}

	public static DisplayMetrics getDisplayMetrics() {
		return Resources.getSystem().getDisplayMetrics();
	}

	public static int getScreenWidth() {
		return getDisplayMetrics().widthPixels;
	}

	public static Point getScreenSize() {
		DisplayMetrics metrics = getDisplayMetrics();
		return new Point(metrics.widthPixels, metrics.heightPixels);
	}

	/**
	 * The shorter side of the screen in pixels, the largest square that fits in either
	 * orientation.
	 */
	public static int getScreenDimension() {
		DisplayMetrics metrics = getDisplayMetrics();
		return Math.min(metrics.widthPixels, metrics.heightPixels);
	}

	/**
	 * Artwork is requested at the size of the screen's shorter side.
	 */
	public static int getDefaultImageSize() {
		return getScreenDimension();
	}

	/**
	 * True when the height is at least 16:9 of the width, e.g. 1080 x 1920.
	 */
	public static boolean isTallScreen(int width, int height) {
		return width > 0 && (long) height * 9 >= (long) width * 16;
	}

	/**
	 * The part of the window not covered by system bars, in window coordinates.
	 */
	public static Rect getVisibleFrame(View view) {
		Rect rect = new Rect();
		view.getWindowVisibleDisplayFrame(rect);
		return rect;
	}

	/**
	 * The window's insets on the view: the distance of the window's visible frame from each edge of the view.
	 */
	public static Rect getWindowRect(View view) {
		Rect frame = new Rect();
		view.getWindowVisibleDisplayFrame(frame);
		int[] location = new int[2];
		view.getLocationOnScreen(location);
		return new Rect(frame.left - location[0], frame.top - location[1],
				location[0] + view.getWidth() - frame.right, location[1] + view.getHeight() - frame.bottom);
	}

	/**
	 * On phones each handler's fragment chooses its orientation (HandlerFragment.getPriority).
	 */
	public static boolean hasCustomHandlerOrientation() {
		return true;
	}
}
