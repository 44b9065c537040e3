package com.lanmetra.util;

import android.content.res.ColorStateList;
import android.graphics.Color;

/**
 * Colours from the theme's hex strings, and the contrast checks that decide whether a colour
 * stays visible on another.
 */
public class ColorUtils {

	/**
	 * The lowest contrast ratio (WCAG, 1 to 21) at which two colours count as distinct; the
	 * level asked of large text and controls.
	 */
	private static final double MIN_CONTRAST = 3.0;

	/**
	 * 0 (transparent) for null or malformed text. Accepts "#RRGGBB", "#AARRGGBB", the same
	 * without "#", and colour names.
	 */
	public static int parseColor(String hex) {
		if (hex == null) {
			return 0;
		}
		String s = hex.trim();
		if (s.length() == 0) {
			return 0;
		}
		if (s.charAt(0) != '#' && s.matches("[0-9a-fA-F]{6}|[0-9a-fA-F]{8}")) {
			s = "#" + s;
		}
		try {
			return Color.parseColor(s);
		} catch (IllegalArgumentException e) {
			Logger.debug("ColorUtils", "Invalid color: " + hex);
			return 0;
		}
	}

	public static int toColorInt(String hex) {
		return parseColor(hex);
	}

	public static int toColor(String hex) {
		return parseColor(hex);
	}

	/**
	 * The colour made fully opaque, so text drawn in it does not fade into what is behind;
	 * black when the text is no colour.
	 */
	public static int getReadableColor(String hex) {
		int color = parseColor(hex);
		return color == 0 ? Color.BLACK : (color | 0xFF000000);
	}

	/**
	 * The tint colour as is; 0 (no brand colour) gives dark grey, so a tinted view still shows.
	 */
	public static int resolveColor(int color) {
		return color != 0 ? color : Color.DKGRAY;
	}

	/**
	 * The colour with its alpha replaced, alpha from 0 to 1.
	 */
	public static int withAlpha(int color, float alpha) {
		int a = Math.round(Math.max(0f, Math.min(1f, alpha)) * 255);
		return (color & 0x00FFFFFF) | (a << 24);
	}

	public static String rgbToHex(int r, int g, int b) {
		return String.format("#%02X%02X%02X", r & 0xFF, g & 0xFF, b & 0xFF);
	}

	public static ColorStateList createColorStateList(int color) {
		return ColorStateList.valueOf(color);
	}

	public static boolean isColorEqual(int a, int b) {
		return a == b;
	}

	/**
	 * WCAG contrast ratio of two opaque colours, from 1 (same) to 21 (black on white).
	 */
	private static double contrastRatio(int a, int b) {
		double la = luminance(a);
		double lb = luminance(b);
		return (Math.max(la, lb) + 0.05) / (Math.min(la, lb) + 0.05);
	}

	public static boolean hasContrast(int color, int against) {
		return contrastRatio(color, against) >= MIN_CONTRAST;
	}

	public static boolean hasEnoughContrast(int color, int against) {
		return hasContrast(color, against);
	}

	public static boolean isDistinctColor(int color, int against) {
		return hasContrast(color, against);
	}

	public static boolean isVisibleOn(int color, int against) {
		return hasContrast(color, against);
	}

	/**
	 * True when the two colours are too close to tell apart.
	 */
	public static boolean areSimilar(int a, int b) {
		return !hasContrast(a, b);
	}

	private static double luminance(int color) {
		return 0.2126 * channel(Color.red(color)) + 0.7152 * channel(Color.green(color)) + 0.0722 * channel(Color.blue(color));
	}

	private static double channel(int value) {
		double c = value / 255.0;
		return c <= 0.03928 ? c / 12.92 : Math.pow((c + 0.055) / 1.055, 2.4);
	}
}
