/*
 * Navigation handler for RSS lists: it sets its type to RSSList, holds the parsed articles and
 * channel title, and supplies an RssParser to parse the feed. Its fragment is created lazily and
 * cached until resetFragment clears it.
 */
package com.lanmetra.thechurchapp.handlers.rss;

import com.lanmetra.thechurchapp.api.ContentParser;
import com.lanmetra.thechurchapp.handlers.common.HandlerFragment;
import com.lanmetra.thechurchapp.handlers.common.HandlerType;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;

import java.util.ArrayList;
import java.util.List;

public class RssHandler extends NavigationHandler {

  @SuppressWarnings("unused")
  private static final String TAG = "RssHandler";

  protected HandlerFragment fragment = null;

  /** The list of articles */
  public List<RssItem> messages = null;

  /** Title of the channel */
  public String title = null;

  public RssHandler() {
    super();

    type = HandlerType.RSSList;

    messages = new ArrayList<>();
  }

  @Override
  public HandlerFragment getFragment() {
    // The cached fragment is reused on later calls, and a new one is built only after
    // resetFragment sets it to null.
    if (fragment == null) {
      fragment = new RssFragment(this);
    }
    return fragment;
  }

  @Override
  public ContentParser getParser() {
    return new RssParser();
  }

  @Override
  public boolean loadData() {
    return loadData(feedUri.toString().replace("feed://", "http://"));
  }

  @Override
  public void resetFragment() {
    fragment = null;
  }
}
