package com.lanmetra.thechurchapp.handlers.browser;

/**
 * A page shown in the app's browser screen.
 */
public class InternalBrowserHandler extends BrowserHandler {

    public InternalBrowserHandler() {
        super();
        this.style = BrowserStyle.Internal;
    }
}
