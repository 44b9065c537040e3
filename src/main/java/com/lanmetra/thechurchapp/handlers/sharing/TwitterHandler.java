package com.lanmetra.thechurchapp.handlers.sharing;

import com.lanmetra.thechurchapp.handlers.browser.ExternalBrowserHandler;

/**
 * Opens a Twitter link (a post or a share page) outside the app, in the system's browser or the
 * Twitter app.
 */
public class TwitterHandler extends ExternalBrowserHandler {

    public TwitterHandler() {
        super();
    }
}
