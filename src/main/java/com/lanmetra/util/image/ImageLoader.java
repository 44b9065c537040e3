package com.lanmetra.util.image;

import android.content.Context;
import android.support.v4.app.Fragment;


/**
 * Entry point of the Glide request API: hands back the app's ImageRequests for a context or a
 * fragment, whose load(...) chains build and start the image requests.
 */
public class ImageLoader {

	public static ImageRequests with(Context context) {
		return ImageRequests.get(context);
	}

	public static ImageRequests with(Fragment fragment) {
		return ImageRequests.get(fragment.getContext());
	}
}
