package com.lanmetra.thechurchapp.handlers.sharing;

import java.net.URL;

/**
 * The sharing element of a detail feed: a Twitter link and post, an e-mail subject and body, and
 * a buy link, each shown by SharingView. This is not com.lanmetra.util.SharingData, which is the
 * text the share menu sends; a detail handler holds both.
 */
public class SharingData {
    public URL twitterUrl;
    public String twitterPost;
    public String emailSubject;
    public String emailBody;
    public URL buyUrl;
    /** The link to share when the feed gives one for every channel. */
    public URL url;

    public SharingData() {
    }
}
