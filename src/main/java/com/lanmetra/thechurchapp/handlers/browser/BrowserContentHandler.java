package com.lanmetra.thechurchapp.handlers.browser;

import com.lanmetra.thechurchapp.handlers.common.ContentHandler;
import com.lanmetra.util.SharingData;

/**
 * The content of one reader page shown in a browser view: its title (inherited) and what its
 * share menu shares.
 */
public class BrowserContentHandler extends ContentHandler {

    public SharingData sharingData = null;
}
