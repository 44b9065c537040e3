/*
 * Blurs a bitmap for Glide by shrinking it by the sampling factor and then box-blurring the small
 * copy, so the radius counts in small pixels. equals, hashCode and updateDiskCacheKey all use
 * radius and sampling, so Glide keys its caches per setting.
 */
package com.lanmetra.util.image.transformations;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.annotation.NonNull;

import com.lanmetra.util.BitmapUtils;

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
		// A sampling of zero or less becomes 1, so the divisions in transform never divide by
		// zero.
		this.sampling = Math.max(1, sampling);
	}

	@Override
	protected Bitmap transform(@NonNull BitmapPool pool, @NonNull Bitmap toTransform, int outWidth, int outHeight) {
		// For example, a 400x300 image with sampling 4 gives a 100x75 copy drawn at scale 0.25; a
		// side shorter than sampling still gets one pixel.
		int width = Math.max(1, toTransform.getWidth() / sampling);
		int height = Math.max(1, toTransform.getHeight() / sampling);
		Bitmap small = pool.get(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(small);
		canvas.scale(width / (float) toTransform.getWidth(), height / (float) toTransform.getHeight());
		canvas.drawBitmap(toTransform, 0, 0, new Paint(Paint.FILTER_BITMAP_FLAG));
		// The radius is capped at the copy's larger side, so radius 200 on a 100x75 copy becomes
		// 100.
		return BitmapUtils.boxBlur(small, Math.min(radius, Math.max(width, height)));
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
