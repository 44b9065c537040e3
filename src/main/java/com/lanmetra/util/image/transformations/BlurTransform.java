package com.lanmetra.util.image.transformations;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.annotation.NonNull;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

import java.nio.charset.Charset;
import java.security.MessageDigest;

/**
 * Blurs the image: it is drawn at 1/sampling of its size, box-blurred with the given radius (in
 * pixels of that small copy), and Glide scales the result to the target.
 */
public class BlurTransform extends BitmapTransformation {

	private static final String ID = "com.lanmetra.util.image.transformations.BlurTransform";

	private final int radius;
	private final int sampling;

	public BlurTransform(Context context, int radius, int sampling) {
		this.radius = radius;
		this.sampling = Math.max(1, sampling);
	}

	@Override
	protected Bitmap transform(@NonNull BitmapPool pool, @NonNull Bitmap toTransform, int outWidth, int outHeight) {
		int width = Math.max(1, toTransform.getWidth() / sampling);
		int height = Math.max(1, toTransform.getHeight() / sampling);
		Bitmap small = pool.get(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(small);
		canvas.scale(width / (float) toTransform.getWidth(), height / (float) toTransform.getHeight());
		canvas.drawBitmap(toTransform, 0, 0, new Paint(Paint.FILTER_BITMAP_FLAG));
		return boxBlur(small, Math.min(radius, Math.max(width, height)));
	}

	/**
	 * One horizontal and one vertical pass of a moving average over 2 * r + 1 pixels, per channel.
	 */
	static Bitmap boxBlur(Bitmap bitmap, int r) {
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

	@Override
	public boolean equals(Object o) {
		return o instanceof BlurTransform && ((BlurTransform) o).radius == radius && ((BlurTransform) o).sampling == sampling;
	}

	@Override
	public int hashCode() {
		return ID.hashCode() + radius * 1000 + sampling;
	}

	@Override
	public void updateDiskCacheKey(@NonNull MessageDigest messageDigest) {
		messageDigest.update((ID + radius + "_" + sampling).getBytes(Charset.forName("UTF-8")));
	}
}
