/*
 * Extends Glide's request builder so that load, centerCrop, placeholder and transform each apply
 * their option to this same builder and return it as an ImageRequest. A chain that starts from
 * ImageRequests.load can therefore keep calling these methods one after another.
 */
package com.lanmetra.util.image;

import android.content.Context;
import android.graphics.Bitmap;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.request.RequestOptions;

/**
 * A Glide request with the option calls the load chains use.
 */
public class ImageRequest<TranscodeType> extends RequestBuilder<TranscodeType> {

	ImageRequest(Glide glide, RequestManager requestManager, Class<TranscodeType> transcodeClass, Context context) {
		super(glide, requestManager, transcodeClass, context);
	}

	@Override
	public ImageRequest<TranscodeType> load(String string) {
		// Returning this rather than super's result keeps the declared ImageRequest type for the
		// next call in the chain.
		super.load(string);
		return this;
	}

	public ImageRequest<TranscodeType> centerCrop() {
		apply(RequestOptions.centerCropTransform());
		return this;
	}

	public ImageRequest<TranscodeType> placeholder(int resourceId) {
		apply(RequestOptions.placeholderOf(resourceId));
		return this;
	}

	public ImageRequest<TranscodeType> transform(Transformation<Bitmap> transformation) {
		apply(RequestOptions.bitmapTransform(transformation));
		return this;
	}
}
