package com.lanmetra.thechurchapp.handlers.browser;

import com.lanmetra.thechurchapp.handlers.common.HandlerType;

/**
 * A page opened outside the app, in the system's browser (ACTION_VIEW).
 */
public class ExternalBrowserHandler extends BrowserHandler {

    public ExternalBrowserHandler() {
        super();
        this.type = HandlerType.ExternalBrowser;
        this.style = BrowserStyle.External;
    }
}
