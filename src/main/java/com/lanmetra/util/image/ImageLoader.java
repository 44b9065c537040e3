package com.lanmetra.util.image;

import android.content.Context;
import android.support.v4.app.Fragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;

/**
 * Entry point of the Glide request API: hands back Glide's RequestManager for a context or a
 * fragment, whose load(...) chains build and start the image requests.
 */
public class ImageLoader {

	public static RequestManager with(Context context) {
		return Glide.with(context);
	}

	public static RequestManager with(Fragment fragment) {
		return Glide.with(fragment);
	}
}
