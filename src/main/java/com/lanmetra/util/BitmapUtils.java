package com.lanmetra.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;

import java.io.IOException;
import java.io.InputStream;

/**
 * Bitmap helpers: decoding at a target width, composing and rounding icons, and the blurred
 * background copy of a header image.
 */
public class BitmapUtils {

	public interface BitmapStreamProvider {
		InputStream getBitmapStream() throws IOException;
	}

	/**
	 * Keeps the bitmap data in a form the framework's media metadata and notifications accept
	 * (a software ARGB_8888 copy).
	 */
	public static class Converter {
		public static Bitmap convert(Bitmap bitmap) {
			return process(bitmap);
		}
	}

	/**
	 * A software ARGB_8888 copy of the bitmap, or null for null.
	 */
	public static Bitmap process(Bitmap bitmap) {
		return bitmap != null ? bitmap.copy(Bitmap.Config.ARGB_8888, false) : null;
	}

	/**
	 * Reads the stream twice: once for the size, then decoded with the largest power-of-two
	 * sample size that keeps the width at or above targetWidth. Null when it cannot be read.
	 */
	public static Bitmap decodeBitmap(BitmapStreamProvider provider, int targetWidth) {
		try {
			BitmapFactory.Options bounds = new BitmapFactory.Options();
			bounds.inJustDecodeBounds = true;
			InputStream in = provider.getBitmapStream();
			if (in == null) {
				return null;
			}
			try {
				BitmapFactory.decodeStream(in, null, bounds);
			} finally {
				in.close();
			}

			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inSampleSize = 1;
			while (targetWidth > 0 && bounds.outWidth / (options.inSampleSize * 2) >= targetWidth) {
				options.inSampleSize *= 2;
			}
			in = provider.getBitmapStream();
			try {
				return BitmapFactory.decodeStream(in, null, options);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * The background, then the icon drawn into dst in the tint colour (its alpha kept).
	 */
	public static Bitmap composeIcon(Bitmap background, Bitmap icon, Rect dst, int tintColor) {
		Bitmap result = background.copy(Bitmap.Config.ARGB_8888, true);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
		paint.setColorFilter(new PorterDuffColorFilter(tintColor, PorterDuff.Mode.SRC_IN));
		new Canvas(result).drawBitmap(icon, null, dst, paint);
		return result;
	}

	/**
	 * The source scaled to width x height with corners of the given radius; outside them it is
	 * transparent. A radius of half a square's side gives a circle.
	 */
	public static Bitmap getRoundedCornerBitmap(Bitmap source, int width, int height, float radius) {
		Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Bitmap scaled = Bitmap.createScaledBitmap(source, width, height, true);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setShader(new BitmapShader(scaled, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
		new Canvas(result).drawRoundRect(new RectF(0, 0, width, height), radius, radius, paint);
		return result;
	}

	/**
	 * A blurred, darkened copy of the source for use behind header text: drawn at 1/8 size,
	 * box-blurred, with a 30% black scrim.
	 */
	public static Bitmap createBackgroundBitmap(Bitmap source) {
		int width = Math.max(1, source.getWidth() / 8);
		int height = Math.max(1, source.getHeight() / 8);
		Bitmap small = Bitmap.createScaledBitmap(source, width, height, true).copy(Bitmap.Config.ARGB_8888, true);
		Bitmap blurred = boxBlur(small, 4);
		new Canvas(blurred).drawColor(Color.argb(77, 0, 0, 0));
		return blurred;
	}

	/**
	 * One horizontal and one vertical pass of a moving average over 2 * r + 1 pixels, per channel.
	 */
	public static Bitmap boxBlur(Bitmap bitmap, int r) {
		if (r < 1) {
			return bitmap;
		}
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		int[] pixels = new int[w * h];
		bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
		int[] temp = new int[w * h];
		blurPass(pixels, temp, w, h, r, 1, w);
		blurPass(temp, pixels, h, w, r, w, 1);
		bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
		return bitmap;
	}

	/** Averages along lines of length n (step between pixels), for count lines (lineStep apart). */
	private static void blurPass(int[] in, int[] out, int n, int count, int r, int step, int lineStep) {
		for (int line = 0; line < count; line++) {
			int base = line * lineStep;
			for (int i = 0; i < n; i++) {
				long a = 0, red = 0, g = 0, b = 0;
				int from = Math.max(0, i - r);
				int to = Math.min(n - 1, i + r);
				for (int j = from; j <= to; j++) {
					int p = in[base + j * step];
					a += p >>> 24;
					red += (p >> 16) & 0xff;
					g += (p >> 8) & 0xff;
					b += p & 0xff;
				}
				int k = to - from + 1;
				out[base + i * step] = (int) ((a / k) << 24 | (red / k) << 16 | (g / k) << 8 | (b / k));
			}
		}
	}
}
