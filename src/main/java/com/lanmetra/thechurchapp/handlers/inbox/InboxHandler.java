/*
 * Loads the inbox feed page by page and tracks when the inbox was last read. A static read time is
 * kept in memory and in shared preferences: loadSavedReadTime copies the stored value in,
 * saveReadTime stamps the current time and writes it, and InboxRowAdapter compares row dates to
 * it. Each request posts a JSON body with the current page number. The first page goes through the
 * base table load and its error handling, while later pages, asked for by loadMore, are parsed in
 * place and pushed to the fragment. Loading stops with DISABLED when notifications are off, and an
 * empty result shows EMPTY.
 */
package com.lanmetra.thechurchapp.handlers.inbox;

import android.content.SharedPreferences;
import android.os.Parcel;

import com.google.gson.annotations.Expose;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.api.ApiManager;
import com.lanmetra.thechurchapp.handlers.common.ActionHandler;
import com.lanmetra.thechurchapp.handlers.common.HandlerFragment;
import com.lanmetra.thechurchapp.handlers.common.HandlerType;
import com.lanmetra.thechurchapp.handlers.settings.SettingsHandler;
import com.lanmetra.thechurchapp.handlers.table.TableHandler;
import com.lanmetra.util.AppUtil;
import com.lanmetra.util.http.HttpOptions;

import java.util.Map;

public class InboxHandler extends TableHandler {

  public static final String JSON_VALUE = "inbox";

  private static final String TAG = "InboxHandler";

  /**
   * 0 means no read time is known; InboxRowAdapter then styles every row as unread.
   */
  private static long lastReadTime = 0;

  private static final String INBOX_LAST_READ_TIME_KEY = "inbox_last_read_time";

  public static long getLastReadTime() {
    return lastReadTime;
  }

  public static void loadSavedReadTime() {
    SharedPreferences savedPrefs = TheChurchApp.getPreferences();
    // Falls back to 0 when nothing has been saved yet.
    lastReadTime = savedPrefs.getLong(INBOX_LAST_READ_TIME_KEY, 0);
  }

  public static void saveReadTime() {
    lastReadTime = AppUtil.getCurrentDate().getTime();

    SharedPreferences savedPrefs = TheChurchApp.getPreferences();
    SharedPreferences.Editor edit = savedPrefs.edit();
    edit.putLong(INBOX_LAST_READ_TIME_KEY, lastReadTime);
    // commit writes synchronously, so the saved time is on disk when this returns.
    edit.commit();
  }

  protected HandlerFragment fragment = null;

  public boolean inboxEnabled = false;

  /**
   * Pages start at 1; loadMore increments this before each later request.
   */
  private int pageCount = 1;
  /**
   * Row count after the previous successful parse, used to detect whether a page added anything.
   */
  private int prevItemCount = 0;
  public boolean canLoadMore = false;

  @Expose
  public String settingsUrl = null;

  public InboxHandler() {
    super();
    this.type = HandlerType.Inbox;
    this.handlerName = JSON_VALUE;
  }

  @Override
  public HttpOptions getHttpURLConnectionOptions() {
    HttpOptions options = new HttpOptions();
    options.contentType = "application/json";
    // For example, page 2 produces the body {"items":{"page":2}}.
    String itemsDictString = String.format("{\"items\":{\"page\":%d}}", pageCount);
    options.body = itemsDictString.getBytes();
    return options;
  }

  @Override
  public boolean parseJson(String jsonData) {
    boolean didParse = super.parseJson(jsonData);
    if (didParse) {
      // More pages are offered only when the row count grew: 0 rows before and 20 after gives
      // true, while 20 before and 20 after gives false.
      canLoadMore = tableRows != null && prevItemCount < tableRows.size();
      if (tableRows != null) {
        prevItemCount = tableRows.size();
      }
    }

    return didParse;
  }

  @Override
  public boolean loadData() {
    // The setting is recorded so InboxFragment.shouldAutoLoad can detect a later change.
    inboxEnabled = SettingsHandler.notificationsEnabled(null);
    boolean result = false;
    if (!inboxEnabled) {
      // No request is made here, and false is returned.
      getFragment().showError(ActionHandler.LoadFailure.DISABLED);
    } else {
      result = super.loadData(getFeedSource());
    }

    return result;
  }

  @Override
  public void FeedLoaded(String data, int statusCode, Map<String, String> headers) {
    // Only the first page goes through the base load; later pages are parsed here, and the
    // fragment is updated only if its view exists.
    if (pageCount == 1) {
      super.FeedLoaded(data, statusCode, headers);
    }
    else {
      this.parseJson(data);

      InboxFragment fragment = (InboxFragment) getFragment();
      if (fragment != null && fragment.getView() != null) {
        fragment.configurePageTransformer();
      }
    }
  }

  public void loadMore() {
    // The counter is raised before getHttpURLConnectionOptions builds the body, so the request
    // asks for the next page.
    pageCount += 1;

    ApiManager apiManager = ApiManager.getInstance();

    // load the next page
    apiManager.loadFeedWithRequest(getFeedSource(), getHandlerName(), this, getHttpURLConnectionOptions());
  }

  @Override
  public void loadDataFailed(ActionHandler.LoadFailure loadFailure) {
    // Failures on pages after the first are not passed on, so an existing list is not replaced by
    // an error screen.
    if (pageCount == 1) {
      super.loadDataFailed(loadFailure);
    }
  }

  @Override
  protected void onParseCompleted() {
    // A null or empty row list shows the EMPTY error instead of the normal completion.
    boolean isEmpty = tableRows == null || tableRows.size() == 0;
    if (isEmpty) {
      getFragment().showError(ActionHandler.LoadFailure.EMPTY);
    } else {
      super.onParseCompleted();
    }
  }

  // <editor-fold desc="fragment management">
  @Override
  public void resetFragment() {
    fragment = null;
  }

  @Override
  public HandlerFragment getFragment() {
    if (fragment == null) {
      fragment = new InboxFragment(this);
    }
    return fragment;
  }
  // </editor-fold>

  // <editor-fold desc="parcelable">
  @Override
  public void writeToParcel(Parcel out, int flags) {
    super.writeToParcel(out, flags);
    // settingsUrl is written after the base fields, and readFromParcel must read it back in the
    // same order.
    out.writeString(settingsUrl);
  }

  @Override
  public void readFromParcel(Parcel in) {
    super.readFromParcel(in);
    settingsUrl = in.readString();
  }

  @Override
  public Class<?> getTargetActivityClass() {
    return InboxActivity.class;
  }
  // </editor-fold>
}
