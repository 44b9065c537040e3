/*
 * Opens a showcase dialog as a navigation action: it uses the supplied ShowcaseContentHandler or
 * creates one from the feed URI, starts loading, and the content-loaded listener shows a
 * ShowcaseDialog built on that handler.
 */
package com.lanmetra.widgets.showcase;

import android.content.Context;

import com.lanmetra.thechurchapp.handlers.common.ContentHandler;
import com.lanmetra.thechurchapp.handlers.common.HandlerType;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;

public class PromptHandler extends NavigationHandler {

	private ShowcaseContentHandler showcaseHandler = null;

	public PromptHandler() {
		type = HandlerType.Prompt;
	}

	public PromptHandler(ShowcaseContentHandler showcaseHandler) {
		type = HandlerType.Prompt;
		this.showcaseHandler = showcaseHandler;
	}

	@Override
	public void navigate(final Context context, int returnCode, int flags) {
		if (feedUri != null || showcaseHandler != null) {

			// A handler given to the constructor takes precedence; the feed is used to create one
			// only when none exists yet.
			if (feedUri != null && showcaseHandler == null) {
				ContentHandler handler = ContentHandler.CreateHandler("showcase", feedUri);
				if (handler instanceof ShowcaseContentHandler)
					showcaseHandler = (ShowcaseContentHandler) handler;
			}

			// Attached before loadData so the listener is in place however soon loading finishes.
			showcaseHandler.setOnContentLoadedListener(new ContentHandler.OnContentLoadedListener() {

				@Override
				public void onContentLoaded(ContentHandler handler) {
					if (context != null) {
						ShowcaseDialog showcaseDialog = new ShowcaseDialog(context, showcaseHandler);
						showcaseDialog.show();
					}
				}
			});
			showcaseHandler.loadData();
		}
	}
}
