package com.lanmetra.thechurchapp.handlers.common;

import android.net.Uri;

import com.google.gson.JsonObject;
import com.google.gson.annotations.Expose;
import com.lanmetra.util.StringUtils2;
import com.lanmetra.widgets.showcase.ShowcaseContentHandler;

/**
 * A handler whose feed is content shown in place (a showcase or prompt), not a screen to navigate
 * to. Items of "type":"content" are built here. A listener hears when the content is ready.
 */
public class ContentHandler extends ActionHandler {
	private static final String TAG = "ContentHandler";

	public static final String HANDLER_SHOWCASE = "showcase";

	public interface OnContentLoadedListener {
		void onContentLoaded(ContentHandler handler);
	}

	@Expose
	public String title = null;

	private OnContentLoadedListener onContentLoadedListener = null;

	/**
	 * Builds the handler named by the item's "handler" with its "url" as the feed. Unknown names
	 * give null.
	 */
	public static ContentHandler CreateHandler(JsonObject res) {
		String name = StringUtils2.getJsonString(res, JSON_KEY_HANDLER);
		Uri url = StringUtils2.parseUri(TAG, StringUtils2.getJsonString(res, JSON_KEY_URL));
		return CreateHandler(name, url);
	}

	public static ContentHandler CreateHandler(String name, Uri url) {
		ContentHandler handler = null;
		if (HANDLER_SHOWCASE.equals(name)) {
			handler = new ShowcaseContentHandler();
		}
		if (handler != null) {
			handler.handlerName = name;
			handler.feedUri = url;
		}
		return handler;
	}

	public void setOnContentLoadedListener(OnContentLoadedListener listener) {
		this.onContentLoadedListener = listener;
	}

	@Override
	protected void onParseCompleted() {
		super.onParseCompleted();
		if (onContentLoadedListener != null) {
			onContentLoadedListener.onContentLoaded(this);
		}
	}
}
