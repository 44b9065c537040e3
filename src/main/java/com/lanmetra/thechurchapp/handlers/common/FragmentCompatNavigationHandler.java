package com.lanmetra.thechurchapp.handlers.common;

import com.lanmetra.thechurchapp.api.ContentCallback;

/**
 * A handler shown by a HandlerActivity instead of a fragment. The activity registers itself as the
 * callback, which is told to refresh once the handler's data is parsed.
 */
public class FragmentCompatNavigationHandler extends NavigationHandler {

	private ContentCallback contentCallback = null;

	public void setHandlerFragmentCompatCallback(ContentCallback callback) {
		this.contentCallback = callback;
	}

	@Override
	protected void onParseCompleted() {
		super.onParseCompleted();
		if (contentCallback != null) {
			contentCallback.refreshContent();
		}
	}
}
