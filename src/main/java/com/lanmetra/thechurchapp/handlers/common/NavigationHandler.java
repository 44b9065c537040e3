/*
 * Builds and launches screen handlers. Static factories turn a handler-type string, taken from
 * JSON, a deep-link URI or a parcel, into a concrete NavigationHandler subclass by substring
 * matching. navigate then turns a handler into an Intent that carries the handler itself as a
 * parcel, aimed at FragmentHostActivity unless a subclass names another target. Deep links pass
 * through getSapHandlerFromUri, which base64-decodes a path segment into handler JSON, and then
 * through queueSapHandler, which gives the handler to the running activity on the UI thread or
 * parks it in TheChurchApp.handlerQueue. The fragment hooks for loading, error and data-ready all
 * go through getFragment, which returns null here, so they do nothing unless a subclass supplies a
 * fragment.
 */
package com.lanmetra.thechurchapp.handlers.common;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Base64;
import android.util.Log;

import com.google.gson.JsonObject;
import com.google.gson.annotations.Expose;
import com.lanmetra.thechurchapp.ApplicationStructure;
import com.lanmetra.thechurchapp.FragmentHostActivity;
import com.lanmetra.thechurchapp.MainActivity;
import com.lanmetra.thechurchapp.SplashActivity;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.auth.AuthBrowserHandler;
import com.lanmetra.thechurchapp.auth.AuthLoginHandler;
import com.lanmetra.thechurchapp.auth.AuthProvider;
import com.lanmetra.thechurchapp.dataObjects.BackNavigation;
import com.lanmetra.thechurchapp.dataObjects.DisplayOptions;
import com.lanmetra.thechurchapp.dataObjects.Header;
import com.lanmetra.thechurchapp.handlers.app.AppHandler;
import com.lanmetra.thechurchapp.handlers.appDetail.AppDetailHandler;
import com.lanmetra.thechurchapp.handlers.authentication.AuthenticationHandler;
import com.lanmetra.thechurchapp.handlers.bible.BibleHandler;
import com.lanmetra.thechurchapp.handlers.browser.BrowserHandler;
import com.lanmetra.thechurchapp.handlers.browser.ExternalBrowserHandler;
import com.lanmetra.thechurchapp.handlers.browser.InternalBrowserHandler;
import com.lanmetra.thechurchapp.handlers.detail.MediaDetailHandler;
import com.lanmetra.thechurchapp.handlers.eventDetail.EventDetailHandler;
import com.lanmetra.thechurchapp.handlers.feedback.FeedbackHandler;
import com.lanmetra.thechurchapp.handlers.inbox.InboxDetailHandler;
import com.lanmetra.thechurchapp.handlers.inbox.InboxHandler;
import com.lanmetra.thechurchapp.handlers.location.LocationsHandler;
import com.lanmetra.thechurchapp.handlers.more.MoreHandler;
import com.lanmetra.thechurchapp.handlers.notes.NoteHandler;
import com.lanmetra.thechurchapp.handlers.notes.NoteListHandler;
import com.lanmetra.thechurchapp.handlers.pdf.PDFHandler;
import com.lanmetra.thechurchapp.handlers.playlist.PlaylistHandler;
import com.lanmetra.thechurchapp.handlers.reader.ReaderHandler;
import com.lanmetra.thechurchapp.handlers.rss.RssHandler;
import com.lanmetra.thechurchapp.handlers.settings.SettingsHandler;
import com.lanmetra.thechurchapp.handlers.sharing.ShareHandler;
import com.lanmetra.thechurchapp.handlers.sharing.TwitterHandler;
import com.lanmetra.thechurchapp.handlers.subtabs.SubtabsHandler;
import com.lanmetra.thechurchapp.handlers.system.EmailHandler;
import com.lanmetra.thechurchapp.handlers.system.PhoneHandler;
import com.lanmetra.thechurchapp.handlers.table.CarouselTableHandler;
import com.lanmetra.thechurchapp.handlers.table.TableHandler;
import com.lanmetra.thechurchapp.handlers.table.TableRow;
import com.lanmetra.thechurchapp.handlers.user.AppUserHandler;
import com.lanmetra.thechurchapp.media.MediaDownloadsHandler;
import com.lanmetra.thechurchapp.s_7NXQJS.R;
import com.lanmetra.util.ApplicationInstance;
import com.lanmetra.util.AppUtil;
import com.lanmetra.util.NetUtil;
import com.lanmetra.util.NetworkUtil;
import com.lanmetra.util.StringUtils2;
import com.lanmetra.widgets.showcase.PromptHandler;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.http.message.BasicHeader;

/**
 * A root handler that can be navigated to.
 */
public class NavigationHandler extends ActionHandler implements Parcelable {

    private final static String TAG = NavigationHandler.class.getSimpleName();

    /** The intent key used to pass along the association to a root app */
    public static final String KEY_INTENT_ASSOCIATED_APPKEY = "associated_appkey";

    /** The intent key used to pass along the association to a media search page */
    public static final String KEY_INTENT_ASSOCIATED_MEDIA_SEARCH = "associated_mediasearch";

    /** The intent key used to ask for the action bar to be suppressed */
    public static final String KEY_INTENT_SUPPRESS_ACTIONBAR = "suppress_actionbar";

    /** The key used to pass a handler parcel through to a FragmentHostActivity */
    public static final String KEY_HANDLER_PARCEL = "keyHandlerParcel";

    /**
     * Parcelable needs this public static creator to rebuild handlers from an Intent; it sends
     * every read through createParceledHandler, so the handler comes back as the subclass its name
     * selects.
     */
    public static final Parcelable.Creator<NavigationHandler> CREATOR = new NavigationHandler.HandlerCreator();

    @Expose
    public Header header;

    @Expose
    public BackNavigation backNavigation;

    /**
     * Starts as Undefined; checkFeedUri can switch it to PDF, forceExternal can switch
     * InternalBrowser to ExternalBrowser, and reuse resets it.
     */
    protected HandlerType type = HandlerType.Undefined;

    /**
     * Stays null unless a setter succeeds; a malformed string leaves the previous value in place.
     */
    protected URL shortUrl;

    /**
     * Sent with every launch intent under the "modifier" key and carried over by copy.
     */
    private String modifier;

    /**
     * The trimmed name as first given to setHandlerName; toString returns it, so it reads null
     * after reuse.
     */
    private String originalHandler;

    /**
     * String pairs copied into the launch intent by putExtrasInIntent; setExtra keeps blank keys
     * and values out of it.
     */
    protected HashMap<String, String> extras = new HashMap<String, String>();

    /**
     * Only copy and reuse touch this field; copy carries it over to the new handler.
     */
    private Context context;

    protected NavigationHandler() {
    }

    /**
     * A "list" handler is built from the whole JSON by TableHandler; any other type goes through
     * the string factory with the "url" field. The exception is a browser-type handler whose
     * "contentUrl" is a PDF: it is rebuilt as "pdf" using contentUrl instead.
     */
    public static NavigationHandler CreateHandler(JsonObject handlerJson) {
        String sharedHandlerType = StringUtils2.getString(handlerJson, "handler");

        NavigationHandler handler = null;
        if ("list".equals(sharedHandlerType)) {
            handler = TableHandler.CreateHandler(handlerJson);
        } else {
            String url = StringUtils2.getString(handlerJson, "url");
            String contentUrl = StringUtils2.getString(handlerJson, "contentUrl");
            if (contentUrl != null && NavigationHandler.isPDF(Uri.parse(contentUrl))) {
                // The lower-casing makes any browser variant match here, so "internalBrowser" with
                // a PDF contentUrl becomes name "pdf" with url set to contentUrl; a non-browser
                // type keeps its own url and name.
                if (sharedHandlerType != null && sharedHandlerType.toLowerCase().contains("browser")) {
                    sharedHandlerType = "pdf";
                    url = contentUrl;
                }
            }

            handler = NavigationHandler.CreateHandler(sharedHandlerType, url);
        }

        return handler;
    }

    /**
     * Converts the URL through its external form so all overloads end in the Uri factory; a null
     * URL stays null.
     */
    public static NavigationHandler CreateHandler(String handlerType, URL url) {
        return CreateHandler(handlerType, url != null ? Uri.parse(url.toExternalForm()) : null);
    }

    public static NavigationHandler CreateHandler(String handlerType, String url) {
        return CreateHandler(handlerType, url != null ? Uri.parse(url) : null);
    }

    /**
     * Matching is by substring and the first branch that matches wins, so the order of the checks
     * decides the result. Only "app" is compared as a whole word, ignoring case; every other check
     * is case-sensitive. A null name or one that matches no branch yields null.
     */
    public static NavigationHandler CreateHandler(String sharedHandlerType, Uri url) {
        // throw out bad handler names
        if (sharedHandlerType == null) {
            return null;
        }

        NavigationHandler handler = null;

        // A PDF feed URI wins over any name, so even a "grid" handler pointing at a PDF becomes a
        // PDFHandler.
        if (sharedHandlerType.contains("pdf") || isPDF(url)) {
            handler = new PDFHandler();
        } else if (sharedHandlerType.contains("subtabs")) {
            handler = new SubtabsHandler();
        } else if (sharedHandlerType.contains("grid")) {
            // Only "grid" passes a display style; "grouped", "plain", "table" and "list" all get
            // the default TableHandler.
            handler = new TableHandler(DisplayOptions.Style.Grid);
        } else if (sharedHandlerType.contains("grouped")) {
            handler = new TableHandler();
        } else if (sharedHandlerType.contains("plain")) {
            handler = new TableHandler();
        } else if (sharedHandlerType.contains("carousel")) {
            handler = new CarouselTableHandler();
        } else if (sharedHandlerType.contains("reader")) {
            handler = new ReaderHandler();
        } else if (sharedHandlerType.contains("table")) {
            handler = new TableHandler();
        } else if (sharedHandlerType.contains("list")) {
            handler = new TableHandler();
        } else if (sharedHandlerType.contains("authBrowser")) {
            handler = new AuthBrowserHandler();
        } else if (sharedHandlerType.contains("authLogin")) {
            handler = new AuthLoginHandler();
        } else if (sharedHandlerType.contains("authenticator")) {
            handler = new AuthenticationHandler();
        } else if (sharedHandlerType.contains("appDetail")) {
            handler = new AppDetailHandler();
        } else if (sharedHandlerType.contains("detail")) {
            handler = new MediaDetailHandler();
        } else if (sharedHandlerType.contains("eventDetail")) {
            handler = new EventDetailHandler();
        } else if (sharedHandlerType.contains("mediaDetail")) {
            handler = new MediaDetailHandler();
        } else if (sharedHandlerType.contains("internalBrowser")) {
            handler = new InternalBrowserHandler();
        } else if (sharedHandlerType.contains("externalBrowser")) {
            handler = new ExternalBrowserHandler();
        } else if (sharedHandlerType.contains("browser")) {
            handler = new BrowserHandler();
        } else if (sharedHandlerType.contains("rss")) {
            handler = new RssHandler();
        } else if (sharedHandlerType.contains("atom")) {
            handler = new RssHandler();
        } else if (sharedHandlerType.contains("bible")) {
            handler = new BibleHandler();
        } else if (sharedHandlerType.contains("locations")) {
            handler = new LocationsHandler();
        } else if (sharedHandlerType.contains("more")) {
            handler = new MoreHandler();
        } else if (sharedHandlerType.contains("audio")) {
            handler = new PlaylistHandler(HandlerType.PlayAudio);
        } else if (sharedHandlerType.contains("video")) {
            handler = new PlaylistHandler(HandlerType.PlayVideo);
        } else if (sharedHandlerType.contains("rtsp")) {
            handler = new PlaylistHandler(HandlerType.PlayVideo);
        } else if (sharedHandlerType.contains("mediaDownloads")) {
            handler = new MediaDownloadsHandler();
        } else if (sharedHandlerType.contains("email")) {
            handler = new EmailHandler();
        } else if (sharedHandlerType.contains("phone")) {
            handler = new PhoneHandler();
        } else if (sharedHandlerType.contains("twitter")) {
            handler = new TwitterHandler();
        } else if (sharedHandlerType.contains("defaultShare")) {
            handler = new ShareHandler(ShareHandler.ShareType.DEFAULT_SHARE);
        } else if (sharedHandlerType.contains("htmlShare")) {
            handler = new ShareHandler(ShareHandler.ShareType.HTML_SHARE);
        } else if (sharedHandlerType.equalsIgnoreCase("app")) {
            handler = new AppHandler();
        } else if (sharedHandlerType.contains("home")) {
            handler = new ApplicationStructure();
        } else if (sharedHandlerType.contains("inboxDetail")) {
            handler = new InboxDetailHandler();
        } else if (sharedHandlerType.contains("inbox")) {
            // "notes" is tested before "note" because "notes" also contains "note"; in the same
            // way "inboxDetail" comes before "inbox".
            handler = new InboxHandler();
        } else if (sharedHandlerType.contains("notes")) {
            handler = new NoteListHandler();
        } else if (sharedHandlerType.contains("note")) {
            handler = new NoteHandler();
        } else if (sharedHandlerType.contains("settings")) {
            handler = new SettingsHandler();
        } else if (sharedHandlerType.contains("appUser")) {
            handler = new AppUserHandler();
        } else if (sharedHandlerType.contains("feedback")) {
            handler = new FeedbackHandler();
        } else if (sharedHandlerType.contains("prompt")) {
            handler = new PromptHandler();
        } else if (sharedHandlerType.contains("nohandler")) {
            // "nohandler" gives a bare base handler, which still launches FragmentHostActivity
            // with the name and feed URI.
            handler = new NavigationHandler();
        }

        // unknown handler names yield no handler
        if (handler == null) {
            return null;
        }

        // setHandlerName trims the name and records it as the original name, so "  grid " is
        // stored as "grid".
        handler.setHandlerName(sharedHandlerType);

        if (url != null) {
            // Assigned directly rather than through setFeedUri, so checkFeedUri does not run and
            // the type is left as the constructor set it.
            handler.feedUri = url;
        }

        return handler;
    }

    /*
        Deep Linking Handlers 
     */

    public static ActionHandler getSapHandlerFromUri(Uri uriData) {
        // Both the URI scheme and the "sap" host must match, and there must be at least one path
        // segment; anything else yields null without decoding.
        if (uriData == null || (!"sap7nxqjs".equals(uriData.getScheme()) && !"lanmetra"
                .equals(uriData.getScheme()))) {
            return null;
        }

        // the sapLink uses the sap host
        if (!"sap".equals(uriData.getHost()) || uriData.getPathSegments() == null || uriData.getPathSegments().size() <= 0) {
            return null;
        }

        // and it needs to have an encoded string as a path
        final String encodedBase64 = uriData.getPathSegments().get(0);

        return getSapHandlerFromBase64String(encodedBase64);
    }

    /**
     * Decode failures and parse failures are both swallowed, so a bad string yields null rather
     * than an exception. Any headers the parsed handler declares are installed through
     * NetworkUtil.setHeader before it is returned, and this happens whether or not the caller goes
     * on to navigate.
     */
    public static ActionHandler getSapHandlerFromBase64String(String encodedBase64) {

        // decode the base64 string and validate
        String handlerJson = null;
        NavigationHandler handler = null;

        if (StringUtils2.isNotEmpty(encodedBase64)) {
            try {
                // URL_SAFE matches the alphabet a URI path segment can carry.
                handlerJson = new String(Base64.decode(encodedBase64, Base64.URL_SAFE));
            } catch (Exception e) {
            }
        }

        if (StringUtils2.isNotEmpty(handlerJson)) {
            // Wraps the single decoded object in brackets before it goes to
            // ActionHandler.CreateHandler; a string that still fails to parse leaves actionHandler
            // null.
            final String fixedJson = String.format("[%s]", handlerJson);
            ActionHandler actionHandler = null;

            try {
                actionHandler = ActionHandler.CreateHandler(fixedJson);
                Log.d(TAG, "ActionHandler is " + (actionHandler == null ? "NULL" : "NOT NULL"));
            } catch (Exception e) {
            }

            // Only navigation handlers are returned; any other ActionHandler kind, and its
            // headers, are dropped.
            if (actionHandler != null && actionHandler instanceof NavigationHandler) {
                // setup any custom headers
                if (actionHandler.headers != null) {
                    for (Map.Entry<String, String> headerEntry : actionHandler.headers.entrySet()) {
                        NetworkUtil.setHeader(new BasicHeader(headerEntry.getKey(), headerEntry.getValue()));
                    }
                }

                handler = (NavigationHandler) actionHandler;
            }
        }
        return handler;
    }

    /**
     * The handler is placed one of three ways: an initialized MainActivity selects it; another
     * non-splash activity navigates to it; otherwise it waits in TheChurchApp.handlerQueue. If the
     * activity is still a splash screen or an uninitialized MainActivity, the handler waits in the
     * queue; a null handler is then dropped.
     */
    public static void queueSapHandler(final ActionHandler sapHandler) {
        // post to the main looper so this always runs on the UI thread
        new Handler(Looper.getMainLooper()).post(new Runnable() {

            @Override
            public void run() {

                ActionHandler handler = sapHandler;
                // A non-navigation handler is treated as null from here on, which includes the
                // selectHandler call below.
                if (handler != null && !(handler instanceof NavigationHandler)) {
                    handler = null;
                }

                NavigationHandler navigationHandler = (NavigationHandler) handler;

                if (navigationHandler != null) {
                    // Tags the deep-link handler with the root app key, so the screen it opens is
                    // linked to the root app.
                    navigationHandler.setExtraWithRootAppAssociation();
                }

                Activity curActivity = TheChurchApp.getCurrentActivity();

                // we don't want to use the splash activity as a main activity
                boolean useAsMainActivity = curActivity != null && !(curActivity instanceof SplashActivity);
                if (useAsMainActivity && curActivity instanceof MainActivity) {
                    // the main activity needs to be initialized before it is used as active
                    useAsMainActivity = ((MainActivity) curActivity).contentInitialized;
                }

                if (useAsMainActivity) {
                    if (curActivity instanceof MainActivity) {
                        ((MainActivity) curActivity).selectHandler(handler);
                    } else {
                        // Outside MainActivity the handler is launched as its own activity; a null
                        // handler shows the content-unavailable toast instead.
                        NavigationHandler.navigateOrShowError(navigationHandler, curActivity, R.string.error_content_is_unavailable, 0);
                    }
                } else {
                    // add it to the queue
                    if (handler != null) {
                        TheChurchApp.handlerQueue.add(handler);
                    }
                }
            }
        });
    }

    // end deep linking section

    public static NavigationHandler createParceledHandler(Parcel in) {
        // The name and URL must be the first two strings in the parcel, because the factory needs
        // them to choose the subclass before that subclass reads the rest.
        String handlerName = in.readString();
        String url = in.readString();
        NavigationHandler nh = NavigationHandler.CreateHandler(handlerName, url != null ? Uri.parse(url) : null);
        // An unknown name still comes back as a plain handler with its name and feed URI, so
        // unparceling never yields null.
        if (nh == null) {
            nh = new NavigationHandler();
            nh.handlerName = handlerName;
            nh.feedUri = url != null ? Uri.parse(url) : null;
        }
        nh.readFromParcel(in);
        return nh;
    }

    /**
     * True only when NetworkUtil.encodePath returns exactly "pdf" for the URI.
     */
    public static boolean isPDF(Uri url) {
        String encodedPath = NetworkUtil.encodePath(url);
        return encodedPath != null && encodedPath.equals("pdf");
    }

    /**
     * Navigates to a handler if its handler name and feed URI are specified. Otherwise, it simply
     * does nothing.
     */
    public static void loadHandler(String loggingTitle, NavigationHandler navigationHandler, Context context) {
        // A handler with no name or feed URI is skipped without any toast.
        if (navigationHandler != null && navigationHandler.getHandlerName() != null && navigationHandler.getFeedUri() != null) {
            NavigationHandler.navigateOrShowError(navigationHandler, context);
        }
    }

    public static void navigate(TableRow row, Context context) {
        ActionHandler handler = row.getHandler();

        NavigationHandler navigationHandler = null;
        // A row whose handler is missing or not a navigation handler falls through as null and
        // shows the handler-content error.
        if (handler instanceof NavigationHandler) {
            navigationHandler = (NavigationHandler) handler;
        }

        NavigationHandler.navigateOrShowError(navigationHandler, context, R.string.error_handler_content, 0);
    }

    public static void navigate(String handlerName, String url, Context context) {
        NavigationHandler handler = NavigationHandler.CreateHandler(handlerName, url);
        NavigationHandler.navigateOrShowError(handler, context, R.string.error_handler_content, 0);
    }

    public static void navigate(String handlerName, URL url, Context context) {
        NavigationHandler handler = NavigationHandler.CreateHandler(handlerName, url);
        NavigationHandler.navigateOrShowError(handler, context, R.string.error_handler_content, 0);
    }

    public static void navigateOrShowError(NavigationHandler handler, Context context) {
        navigateOrShowError(handler, context, R.string.error_content_is_unavailable, 0);
    }

    /**
     * flags are added to the launch intent. The error toast covers both a null handler and an
     * intent that no activity resolves.
     */
    public static void navigateOrShowError(NavigationHandler handler, Context context, int errorMessageResourceId, int flags) {
        if (handler != null) {
            handler.navigate(context, errorMessageResourceId, flags);
        } else {
            AppUtil.showToast(context, context.getString(errorMessageResourceId));
        }
    }

    private void putExtrasInIntent(Intent intent) {
        Set<Map.Entry<String, String>> set = extras.entrySet();
        for (Map.Entry<String, String> entry : set) {
            // Keys and values are both strings, so the extras arrive in the intent as string
            // extras under the same keys.
            intent.putExtra(entry.getKey().toString(), entry.getValue().toString());
        }
    }

    /**
     * Rebuilds through the factory so the copy has the same subclass, falling back to a plain
     * handler for unknown names. The extras map is new, so adding extras to the copy does not
     * change the source.
     */
    public NavigationHandler copy() {
        NavigationHandler handler = NavigationHandler.CreateHandler(handlerName, feedUri);

        if (handler == null) {
            handler = new NavigationHandler();
            handler.handlerName = handlerName;
            handler.feedUri = feedUri;
        }

        handler.context = context;
        handler.type = type;
        handler.shortUrl = shortUrl;
        handler.modifier = modifier;
        handler.originalHandler = originalHandler;
        handler.extras = new HashMap<String, String>(extras);

        return handler;
    }

    public void forceExternal() {
        // Only the InternalBrowser type is switched; every other type is left alone.
        if (this.type == HandlerType.InternalBrowser) {
            this.type = HandlerType.ExternalBrowser;
        }
    }

    public HandlerFragment getFragment() {
        return null;
    }

    public HandlerType getHandlerType() {
        // valueOf needs the name to match a HandlerType constant exactly; otherwise it throws
        // IllegalArgumentException, and with a null name it throws NullPointerException.
        return HandlerType.valueOf(handlerName);
    }

    public Header.HeaderStyle getHeaderStyle() {
        return header != null ? header.getStyle() : Header.HeaderStyle.NONE;
    }

    public Intent getIntent(Context context) {
        Intent intent = new Intent(context, getTargetActivityClass());

        // Normalizing writes back into feedUri, so the handler itself keeps the normalized URI,
        // not just the intent.
        if (feedUri != null && !feedUri.equals(Uri.EMPTY)) {
            feedUri = NetUtil.normalizeUri(feedUri);
        }

        // The handler travels as a parcel, so the target activity rebuilds it through CREATOR.
        intent.putExtra(KEY_HANDLER_PARCEL, this);
        intent.putExtra("modifier", modifier);

        // The root app and the home structure do not inherit associations; other handlers launched
        // from an activity pick up the calling activity's app key and media search. This must run
        // before putExtrasInIntent so that these extras are included.
        if (context instanceof Activity && !(this instanceof AppHandler) && !(this instanceof ApplicationStructure)) {
            // carry the associations of the calling activity over to this handler
            Activity contextActivity = (Activity) context;

            String associatedRootAppKey = contextActivity.getIntent().getStringExtra(KEY_INTENT_ASSOCIATED_APPKEY);
            if (associatedRootAppKey != null) {
                this.setExtra(KEY_INTENT_ASSOCIATED_APPKEY, associatedRootAppKey);
            }

            String associatedMediaSearch = contextActivity.getIntent().getStringExtra(KEY_INTENT_ASSOCIATED_MEDIA_SEARCH);
            if (associatedMediaSearch != null) {
                this.setExtra(KEY_INTENT_ASSOCIATED_MEDIA_SEARCH, associatedMediaSearch);
            }
        }

        putExtrasInIntent(intent);

        // an application context has no current task, so a new one is needed
        if (context instanceof Application) {
            // Without a new-task flag, startActivity from a non-activity context fails.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        return intent;
    }

    public URL getShortUrl() {
        return shortUrl;
    }

    public Class<?> getTargetActivityClass() {
        return FragmentHostActivity.class;
    }

    public String getTitle() {
        return header != null ? header.title : null;
    }

    @Override
    public boolean loadData(String loggingTitle) {
        // The state is read before super runs, so loading is shown only when the load started and
        // actually changed the state, not on a load that was already running or skipped.
        DataState priorState = this.dataState;

        boolean result = super.loadData(loggingTitle);
        if (result && priorState != this.dataState) {
            HandlerFragment fragment = getFragment();
            if (fragment != null) {
                fragment.showLoading();
            }
        }

        return result;
    }

    @Override
    public void loadDataFailed(LoadFailure failure) {
        // The base failure handling runs first, then the fragment, if any, is asked to show the
        // error.
        super.loadDataFailed(failure);

        HandlerFragment fragment = getFragment();
        if (fragment != null) {
            fragment.showError(failure);
        }
    }

    public void navigate(Context context) {
        navigate(context, R.string.error_content_is_unavailable, 0);
    }

    public void navigate(Context context, int errorMessageResourceId, int flags) {
        boolean navigationSucceeded = false;

        Intent intent = getIntent(context);
        // resolveActivity checks that some activity can take the intent before startActivity, so
        // an unresolvable target produces the toast rather than an exception.
        if (intent != null && intent.resolveActivity(context.getPackageManager()) != null) {
            intent.addFlags(flags);
            context.startActivity(intent);
            navigationSucceeded = true;
        }

        if (!navigationSucceeded) {
            AppUtil.showToast(context, context.getString(errorMessageResourceId));
        }
    }

    /**
     * Override this if you support any ActionBar items other than the app icon.
     */
    public boolean onActionItemClicked(int actionItemId) {
        return false;
    }

    @Override
    protected void onParseCompleted() {
        super.onParseCompleted();

        HandlerFragment fragment = getFragment();
        // The data-ready callback is skipped while the fragment has no view.
        if (fragment != null && fragment.getView() != null) {
            fragment.onDataReady();
        }
    }

    @Override
    protected AuthProvider.EventType onReceiveAuthEvent(Intent intent) {
        AuthProvider.EventType eventType = super.onReceiveAuthEvent(intent);

        // Only the LOADING event shows the loading view; all other events are passed back
        // unchanged.
        switch (eventType) {
            case LOADING:
                HandlerFragment fragment = getFragment();
                if (fragment != null) {
                    fragment.showLoading();
                }

                break;
            default:
                break;
        }

        return eventType;
    }

    public void resetFragment() {

    }

    /**
     * Clears the navigation state so the instance can be filled again; header and backNavigation
     * are not touched here.
     */
    public void reuse() {
        context = null;
        type = HandlerType.Undefined;
        feedUri = null;
        shortUrl = null;
        modifier = null;
        handlerName = null;
        originalHandler = null;
        extras.clear();
    }

    public void setExtra(String key, String value) {
        // Keys and values are trimmed. A pair that is blank after trimming is dropped, and a null
        // key or value throws from trim(). A repeated key overwrites the earlier value.
        String newKey = key.trim();
        String newValue = value.trim();
        if (!"".equals(newKey) && !"".equals(newValue)) {
            extras.put(newKey, newValue);
        }
    }

    public void setExtraWithMediaSearchAssociation() {
        if (!(this instanceof AppHandler)) {
            // The value stored is the root app key. AppHandler is skipped here and in the two
            // methods below.
            this.setExtra(KEY_INTENT_ASSOCIATED_MEDIA_SEARCH, ApplicationInstance.getRootInstance().getAppKey());
        }
    }

    public void setExtraWithRootAppAssociation() {

        if (!(this instanceof AppHandler)) {
            this.setExtra(KEY_INTENT_ASSOCIATED_APPKEY, ApplicationInstance.getRootInstance().getAppKey());
        }
    }

    public void setExtraWithSuppressActionBar() {
        if (!(this instanceof AppHandler)) {
            // Uses the root app key as the value, so the extra is non-blank and setExtra keeps it.
            this.setExtra(KEY_INTENT_SUPPRESS_ACTIONBAR, ApplicationInstance.getRootInstance().getAppKey());
        }
    }

    public void setFeedUri(Uri url) {
        feedUri = url;
        checkFeedUri();
    }

    public void setFeedUri(String url) {
        // A null or empty string leaves the feed URI unchanged; otherwise the trimmed string is
        // parsed and checked for PDF.
        if (StringUtils2.isNotEmpty(url)) {
            setFeedUri(Uri.parse(url.trim()));
        }
    }

    public void setFeedUri(URL url) {
        // Unlike the string overload, this one does not guard against null: a null URL throws.
        feedUri = Uri.parse(url.toExternalForm());
        checkFeedUri();
    }

    public final void setHandlerName(String handlerName) {
        // final so every subclass records originalHandler the same way. A null name throws from
        // trim().
        this.handlerName = handlerName.trim();
        originalHandler = this.handlerName;
    }

    public void setShortUrl(String shortUrl) {
        try {
            // An empty string leaves the current value; a malformed one is logged and also leaves
            // it.
            if (StringUtils2.isNotEmpty(shortUrl)) {
                this.shortUrl = new URL(shortUrl);
            }
        } catch (MalformedURLException e) {
            Log.e(TAG, e.toString());
        }
    }

    public void setShortUrl(URL shortUrl) {
        this.shortUrl = shortUrl;
    }

    public void setTitle(String title) {
        // Creates the header on first use, so a title can be set on a handler parsed without one.
        if (header == null) {
            header = new Header();
        }

        header.title = title;
    }

    /**
     * Return true if you support any ActionBar items other than the app icon.
     */
    public boolean supportsActionItem(int actionItemId) {
        return false;
    }

    @Override
    public String toString() {
        return originalHandler;
    }

    /**
     * Can only raise the type to PDF; a later non-PDF URI does not reset it.
     */
    private void checkFeedUri() {
        String encodedPath = NetworkUtil.encodePath(getFeedUri());
        if (encodedPath != null && encodedPath.equals("pdf"))
            type = HandlerType.PDF;
    }

    /**
     * Declared as a raw Parcelable.Creator, so createFromParcel and newArray return Object and
     * forward to the typed readHandler and createArray.
     */
    public static class HandlerCreator implements Parcelable.Creator {
        public NavigationHandler readHandler(Parcel in) {
            return NavigationHandler.createParceledHandler(in);
        }

        public NavigationHandler[] createArray(int size) {
            return new NavigationHandler[size];
        }

        @Override
        public Object[] newArray(int size) {
            return createArray(size);
        }

        @Override
        public Object createFromParcel(Parcel in) {
            return readHandler(in);
        }
    }
}
