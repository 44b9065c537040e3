package com.lanmetra.util.image;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.LifecycleListener;
import com.bumptech.glide.manager.RequestManagerTreeNode;

import java.util.Collections;
import java.util.Set;

/**
 * The app's Glide request manager: its requests are ImageRequests, which add the option calls
 * (centerCrop, placeholder, transform) that the load chains use. It lives as long as the app.
 */
public class ImageRequests extends RequestManager {

	private static ImageRequests instance;

	private ImageRequests(Context context) {
		super(Glide.get(context), new Lifecycle() {
			@Override
			public void addListener(LifecycleListener listener) {
				listener.onStart();
			}

			@Override
			public void removeListener(LifecycleListener listener) {
			}
		}, new RequestManagerTreeNode() {
			@Override
			public Set<RequestManager> getDescendants() {
				return Collections.emptySet();
			}
		}, context);
	}

	static synchronized ImageRequests get(Context context) {
		if (instance == null) {
			instance = new ImageRequests(context.getApplicationContext());
		}
		return instance;
	}

	@Override
	public <ResourceType> ImageRequest<ResourceType> as(Class<ResourceType> resourceClass) {
		return new ImageRequest<>(glide, this, resourceClass, context);
	}

	@Override
	public ImageRequest<Drawable> load(String string) {
		return as(Drawable.class).load(string);
	}
}
