package com.lanmetra.thechurchapp.handlers.common;

import android.net.Uri;

import com.google.gson.JsonObject;
import com.google.gson.annotations.Expose;
import com.lanmetra.thechurchapp.handlers.browser.BrowserContentHandler;
import com.lanmetra.util.StringUtils2;
import com.lanmetra.widgets.showcase.ShowcaseContentHandler;

/**
 * A handler whose feed is content shown in place (a prompt, a coach mark or a reader's page)
 * rather than a screen navigated to. JSON items with "type":"content" build one; the "handler"
 * name picks the class.
 */
public class ContentHandler extends ActionHandler {

	private static final String TAG = "ContentHandler";

	public interface OnContentLoadedListener {
		void onContentLoaded(ContentHandler handler);
	}

	@Expose
	public String title;

	private OnContentLoadedListener onContentLoadedListener;

	/**
	 * Unknown handler names give null.
	 */
	public static ActionHandler CreateHandler(JsonObject handlerJson) {
		String url = StringUtils2.getString(handlerJson, JSON_KEY_URL);
		return CreateHandler(StringUtils2.getString(handlerJson, JSON_KEY_HANDLER), url != null ? StringUtils2.parseUri(TAG, url) : null);
	}

	public static ContentHandler CreateHandler(String handlerName, Uri url) {
		ContentHandler handler = null;
		if (handlerName != null && handlerName.contains("showcase")) {
			handler = new ShowcaseContentHandler();
		} else if (handlerName != null && handlerName.contains("browser")) {
			// A page shown in a browser view, such as a reader's article.
			handler = new BrowserContentHandler();
		}
		if (handler != null) {
			handler.handlerName = handlerName.trim();
			handler.feedUri = url;
		}
		return handler;
	}

	public void setOnContentLoadedListener(OnContentLoadedListener listener) {
		onContentLoadedListener = listener;
	}

	/**
	 * Content already loaded is handed to the listener again at once, so that it shows each time
	 * it is asked for.
	 */
	@Override
	protected boolean loadData(String endpoint) {
		if (hasData()) {
			onParseCompleted();
			return true;
		}
		return super.loadData(endpoint);
	}

	@Override
	protected void onParseCompleted() {
		super.onParseCompleted();
		if (onContentLoadedListener != null) {
			onContentLoadedListener.onContentLoaded(this);
		}
	}
}
