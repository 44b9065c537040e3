/*
 * Hosts a WebView page for a BrowserHandler and intercepts its navigation so that custom-scheme,
 * media, email, phone, PDF, intent and callback links become app actions instead of page loads.
 * The view is created once in onCreateView, and the page loads from onDataReady, which reads the
 * handler URL and intent extras and then applies flags before calling loadPage. A WebViewClient
 * routes page start, finish, error and link events back into this fragment, where currentUrl,
 * pageLoaded, loadFailed and needsReload decide whether loadPage actually reloads. Pages can ask
 * for the device location through a base64 JSON callback URL, and the answer is sent back as a
 * JavaScript call.
 */
package com.lanmetra.thechurchapp.handlers.browser;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.Toast;

import com.google.gson.GsonBuilder;
import com.lanmetra.thechurchapp.AppResources.R;
import com.lanmetra.thechurchapp.api.JsManagerCompat;
import com.lanmetra.thechurchapp.api.ScrollGestureHandler;
import com.lanmetra.thechurchapp.auth.AuthProvider;
import com.lanmetra.thechurchapp.handlers.common.ActionHandler;
import com.lanmetra.thechurchapp.handlers.common.HandlerFragment;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.common.NavigationItem;
import com.lanmetra.util.ApplicationInstance;
import com.lanmetra.util.AppUtil;
import com.lanmetra.util.FormatUtil;
import com.lanmetra.util.LocationProvider;
import com.lanmetra.util.NetUtil;
import com.lanmetra.util.NetworkUtil;
import com.lanmetra.util.StringUtils2;
import com.lanmetra.util.ThemeUtil;
import com.lanmetra.util.http.HttpCallback;
import com.lanmetra.util.http.HttpOptions;
import com.lanmetra.util.http.HttpTask;

import java.net.HttpURLConnection;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * BrowserFragment
 * Displays web content in a WebView.
 */
public class BrowserFragment extends HandlerFragment implements ScrollGestureHandler.GestureCallback {
    private static final String TAG = "BrowserFragment";

    /**
     * Accepts only a JavaScript identifier or a dotted chain of them, so "app.onLocation" passes
     * while "alert(1)" or "a;b" fails and nothing is evaluated.
     */
    private static final Pattern CALLBACK_NAME_PATTERN =
        Pattern.compile("[A-Za-z_$][\\w$]*(\\.[A-Za-z_$][\\w$]*)*");

    private WebView webView;

    /**
     * Set from the hosting intent's "title" extra and returned by getPageTitle; when it is
     * non-empty it wins over the WebView's own document title.
     */
    private String pageTitle;
    /**
     * When non-empty, loadPage shows this HTML from the intent's "content" extra instead of
     * fetching url.
     */
    private String htmlContent;
    private boolean hideNavBar = false;
    private boolean showBrowserBar = false;
    private boolean clickOpensExternalBrowser = false;

    /**
     * When true, handlePageFinished leaves the activity title alone even if no page title was
     * supplied.
     */
    protected boolean titleFetched = false;
    /**
     * Set once the pre-load HTTP check in isAuthReady gets a 200, so later loadPage calls skip the
     * check; cleared when handleSapUrl swaps in a new handler.
     */
    private boolean authChecked = false;
    /**
     * Becomes true after the first onPageFinished; loadPage and showLoading use it to avoid
     * reloading or flashing the loading view for a page already shown.
     */
    protected boolean pageLoaded = false;
    /**
     * Set by failLoad and cleared when loadPage starts a new URL load; while set, showContent is
     * suppressed so the failure view stays up.
     */
    private boolean loadFailed = false;
    /**
     * Set after an auth error or while auth is validating, so the next loadPage fetches url again
     * even if a page already finished.
     */
    private boolean needsReload = false;
    /**
     * Set only from an internal-browser link's interceptBackButton parameter; when true the back
     * key finishes the activity instead of walking WebView history.
     */
    private boolean interceptBackButton = false;

    // The location listener currently in use. Nullify this after
    // the user receives a response for their location request.
    private LocationProvider.LocationListener locationListener = null;

    /**
     * The handler's content URL after scheme normalization, i.e. what loadPage requests;
     * currentUrl instead tracks the page the WebView last started.
     */
    protected String url;
    protected String currentUrl;
    /**
     * Created in initWebView over the WebView and getJsCallback(); sendLocationCallback evaluates
     * its JavaScript through it.
     */
    protected JsManagerCompat jsManager = null;
    private ScrollGestureHandler apiBridge = null;


    public BrowserFragment() {
        super();
    }

    public BrowserFragment(NavigationHandler navHandler) {
        super(navHandler);
    }

    /**
     * Default bridge passed to JsManagerCompat in initWebView; subclasses can override it to
     * expose their own bridge, otherwise null is passed.
     */
    protected JsManagerCompat.JsBridge getJsCallback() {
        return null;
    }

    protected WebView getWebView() {
        return webView;
    }

    @Override
    public int getContentLayout() {
        return R.layout.browser;
    }

    @Override
    public int getPriority() {
        return 4;
    }

    // =======================================
    // fragment overrides
    // =======================================
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i(TAG, "onCreateView()");
        // rootView survives view re-creation, so the page setup and WebView configuration run only
        // the first time; later calls return the existing view.
        if (rootView == null) {
            // default view creation stuff
            super.onCreateView(inflater, container, savedInstanceState);

            // setup the view
            showPage(getCurrentPage());

            // set up the content
            initWebView();
        }

        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();

        if (webView != null)
            webView.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        if (webView != null) {
            // The WebView pauses and resumes with the fragment so its timers and media follow the
            // fragment lifecycle.
            webView.onResume();

            // Fire the JS level pageshow event when the page becomes visible again.
            webView.loadUrl("javascript:dispatchEvent(new Event('pageshow'));");
        }
    }

    @Override
    public void showContent() {
        // keep the failure state visible once loading has failed
        if (!loadFailed) {
            super.showContent();
        }
    }

    @Override
    public void showLoading() {
        // Shows the loading view only before the first page has finished or after a failure, so
        // later in-page navigation doesn't cover an already visible page.
        if (!pageLoaded || loadFailed) {
            super.showLoading();
        }
    }

    // =======================================
    // private methods
    // =======================================
    protected void initWebView() {
        // Runs once; after the first call the same WebView and jsManager are reused, and later
        // calls do nothing.
        if (webView == null) {
            webView = (WebView) contentView.findViewById(R.id.browser_webview);

            webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
            // The client from createWebViewClient must be set before any load so link
            // interception, page tracking and error handling apply from the first request.
            webView.setWebViewClient(createWebViewClient());

            // enable JS-invoked alerts to work
            webView.setWebChromeClient(new WebChromeClient());

            // get the settings from the WebView
            WebSettings webSettings = webView.getSettings();

            // show or don't show zoom controls
            webSettings.setBuiltInZoomControls(true);
            webSettings.setDefaultTextEncodingName("utf-8");

            // Default zoom density is only applied below KitKat, and plugin state only below Jelly
            // Bean MR2.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                webSettings.setDefaultZoom(WebSettings.ZoomDensity.MEDIUM);
            }

            // JavaScript and DOM storage are required by the injected pageshow event, the location
            // callback and pages that store state.
            webSettings.setDomStorageEnabled(true);
            webSettings.setDisplayZoomControls(false);
            webSettings.setJavaScriptEnabled(true);
            webSettings.setLoadWithOverviewMode(true);
            webSettings.setSupportZoom(true);

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                webSettings.setPluginState(WebSettings.PluginState.ON);
            }

            // handle user zooming the web page (shrinking)
            webSettings.setUseWideViewPort(true);

            // request focus in the downward direction
            webView.requestFocus(View.FOCUS_DOWN);

            // Must run after the WebView is configured, since the bridge is bound to this WebView
            // instance.
            this.jsManager = new JsManagerCompat(getWebView(), getJsCallback());
        }
    }

    private void loadBrowserContent() {
        // Casting a null handler is allowed in Java, so the null check on the next line still
        // covers that case.
        BrowserHandler browserHandler = (BrowserHandler) handler;
        // url is cleared first so an empty handler leaves no stale URL behind for loadPage.
        this.url = null;
        if (handler == null || browserHandler.getContentUri() == null) {
            showError(ActionHandler.LoadFailure.EMPTY);
        } else {
            this.url = browserHandler.getContentUri().toString();

            // A URI with no scheme, such as a bare host and path, is passed through
            // NetUtil.normalizeUri; URLs that already have a scheme are kept as given.
            if (Uri.parse(url).getScheme() == null) {
                url = NetUtil.normalizeUri(Uri.parse(url)).toString();
            }
            Log.d(TAG, "Original URL: " + url);

            // if we have any page content, set the appropriate properties
            Bundle extras = getActivity().getIntent().getExtras();
            // The extras come from the hosting activity's intent, so every fragment in that
            // activity sees the same title and content values.
            if (extras != null) {
                pageTitle = extras.getString("title");
                htmlContent = extras.getString("content");
            }

            // the browser bar is shown by the handler name or by the handler's browser controls flag
            this.showBrowserBar =
                ((handler.getHandlerName() != null && handler.getHandlerName().contains("showBrowserBar")) ||
                    (browserHandler.showBrowserControls));
        }
    }

    private void applyIntentModifiers() {
        // The modifier extra is a whitespace-separated list matched case-insensitively:
        // "HideNavBar  showBrowserBar" sets both flags, unknown words are ignored, and flags are
        // only ever switched on here.
        String modifier = getActivity().getIntent().getStringExtra("modifier");
        if (modifier != null && !modifier.equals("")) {
            String[] modifiers = modifier.split("\\s+");
            for (int i = 0; i < modifiers.length; i++) {
                String item = modifiers[i].toLowerCase();

                if (item.equals("hidenavbar")) {
                    hideNavBar = true;
                } else if (item.equals("showbrowserbar")) {
                    showBrowserBar = true;
                }
            }

            // update the browser bar visibility
            hideBrowserBar();
        }
    }

    @Override
    public void onDataReady() {
        super.onDataReady();

        // The order matters: the URL and flags must be set before the title and bar are applied,
        // and loadPage must come last because it needs url.
        loadBrowserContent();
        applyIntentModifiers();

        // active title stuff
        applyTitle();

        setupBrowserBar();
        hideBrowserBar();

        loadPage();
    }

    protected boolean isAuthReady() {
        // Returns true at once when no auth provider is set, the check already passed, or the API
        // level is 23 or higher, where onReceivedHttpError reports HTTP status codes. Otherwise it
        // starts a background request and returns false, and its callback calls loadPage again.
        if (handler == null || StringUtils2.isBlank(handler.authProviderId) || authChecked || Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // no auth providerId, or already checked auth, or android.webkit.WebViewClient will do the check on api>=23.
            return true;
        } else {
            if (handler != null) {
                HttpOptions options = handler.getHttpURLConnectionOptions();
                new HttpTask(new HttpCallback() {
                    @Override
                    public void onResponse(byte[] data, int httpStatus, Map<String, String> headers) {
                        // The response can arrive after the fragment has been detached, when
                        // getActivity() is null and getResources() cannot be used.
                        if (getActivity() == null) return;
                        if (httpStatus == HttpURLConnection.HTTP_OK) {
                            // Everything is OK. Load the page.
                            authChecked = true;
                            // authChecked is set before calling loadPage, so the nested
                            // isAuthReady returns true and the page actually loads.
                            loadPage();
                        } else {
                            // Handle non 200 status codes as load errors
                            handleLoadError(webView, httpStatus, getResources().getString(R.string.error_content_is_unavailable), headers, url);
                        }
                    }

                    @Override
                    public void onError(Exception e) {
                        // A transport failure is treated as status -1 with no headers, which goes
                        // to handleLoadError as a non-200 response.
                        onResponse(null, -1, null);
                    }
                }).execute(url, null, options);
            }
            return false;
        }
    }

    /**
     * Called from onPageStarted; currentUrl is what handleLoadError compares against to ignore
     * errors from sub-resources and iframes.
     */
    protected void recordPageUrl(WebView view, String url) {
        this.currentUrl = url;
        // Each new page start clears the flag so the handler may again try an auth refresh for
        // this page.
        handler.hasAttemptedAuthRefresh = false;
    }

    protected void handlePageFinished(WebView view, String url) {
        Log.i(TAG, "onPageFinished()");

        // active title stuff
        if (StringUtils2.isEmpty(getPageTitle()) && !titleFetched) {
            String viewTitle = view.getTitle();
            Uri titleUri = StringUtils2.parseUri(TAG, viewTitle);
            // The document title is used unless it parses as a URI whose host contains the app's
            // domain text, so a raw URL title is not shown as the activity title.
            if (titleUri == null || titleUri.getHost() == null || !titleUri.getHost().contains("lanmetra"))
                setActivityTitle(viewTitle);
        }

        showContent();
        view.requestFocus(View.FOCUS_DOWN);

        // Load the page again if the original page finished loading an anchor.
        if (!pageLoaded && url.contains("#")) {
            loadPage();
        }
        pageLoaded = true;
    }

    protected void handleAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
        // Empty here; subclasses may handle HTTP auth requests.
    }

    /**
     * Shared by the API 23+ HTTP error callback, the generic error callback and the pre-M auth
     * check; headers may be null on the last two paths.
     */
    private void handleLoadError(WebView view, int errorCode, String error, Map<String, String> headers, String failingUrl) {
        // Ignore errors for other page loads, iframes, etc.
        if (this.handler == null || !FormatUtil.urlsMatch(this.currentUrl, failingUrl)) return;

        // Auth errors can update the handler's provider from the response headers, clear a token
        // the server rejected, ask for a token refresh and mark the page for reload.
        if (NetworkUtil.isAuthError(errorCode)) {
            // Get authorization params in scope for all error conditions.
            String authParam = FormatUtil.getMapValueIgnoreCase("sap_auth_provider_id", headers);
            if (StringUtils2.isNotBlank(authParam)) {
                handler.authProviderId = authParam;
            }

            if (handler.authProviderId != null) {
                List<String> additionalAuthProviderIds = null;
                authParam = FormatUtil.getMapValueIgnoreCase("sap_login_provider_ids", headers);
                if (StringUtils2.isNotBlank(authParam)) {
                    // The comma-separated header value becomes a list of extra provider ids, for
                    // example "a,b" gives ["a","b"]; blank values leave the list null.
                    additionalAuthProviderIds = Arrays.asList(authParam.split(","));
                }

                // Get wwwAuthErrors if any
                Map<String, String> wwwAuthErrors = FormatUtil.parseAuthenticateHeader(FormatUtil.getMapValueIgnoreCase("WWW-Authenticate", headers));
                if ("invalid_token".equals(wwwAuthErrors.get("error"))) {
                    // The stored token was rejected by the server. Clear it.
                    AuthProvider authProvider = ApplicationInstance.getCurrentInstance().getAuthManager().getProvider(handler.authProviderId);
                    if (authProvider != null) authProvider.clearTokens();
                }

                // Does the current token have insufficient scope for this piece of content?
                boolean insufficientScope = "insufficient_scope".equals(wwwAuthErrors.get("error"));

                // refresh tokens for sap_auth_provider_id and add sap_login_provider_ids if any
                handler.refreshAuthCredentialsWithProviderIds(additionalAuthProviderIds, insufficientScope);
                // needsReload ensures the next loadPage fetches the page again once the refreshed
                // credentials are in place.
                needsReload = true;

                // A Content-Length of 0 to 5 bytes is treated as having no usable error page, so
                // the load fails with AUTH_FAILED; a longer body is left on screen.
                int contentLength = StringUtils2.parseInt(TAG, FormatUtil.getMapValueIgnoreCase("Content-Length", headers));

                // a (nearly) empty error body counts as a failed authentication
                if (contentLength <= 5) {
                    failLoad(ActionHandler.LoadFailure.AUTH_FAILED);
                }
            }
        } else if (this.handler.isValidatingAuth) {
            // Auth is being validated; reload on the next load.
            needsReload = true;
        } else if (getActivity() != null) {
            // A host-lookup failure ends the load with reason NONE; any other error only shows a
            // toast of the generic message plus the description, and the WebView keeps its
            // content.
            if (errorCode == WebViewClient.ERROR_HOST_LOOKUP) {
                // Could not resolve the host.
                failLoad(ActionHandler.LoadFailure.NONE);
            } else {
                Log.e(TAG, String.format("Loading page: %s failed with error code: %d. %s", failingUrl, errorCode, error));
                String message = getActivity().getString(com.lanmetra.thechurchapp.AppResources.R.string.error_sorry);
                Toast.makeText(getActivity(), message + " " + error, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Returns true for any parsed content, even if no request in it was acted on, so the callback
     * URL is consumed and never loaded by the WebView.
     */
    protected boolean handleCallbackContent(BrowserHandler.CallbackContent content) {
        if (content == null) return false;

        // handle requests
        if (content.requests != null) {
            for (BrowserHandler.RequestItem item : content.requests) {
                // Only a GET for the current location with a callback starts work, and only while
                // no listener is pending; further requests wait until the current one has been
                // answered.
                if (item.id == BrowserHandler.RequestItem.RequestId.CURRENT_LOCATION
                        && item.method == BrowserHandler.RequestItem.MethodType.GET
                        && item.callback != null && locationListener == null) {
                    locationListener = new LocationProvider.LocationListener() {

                        @Override
                        public void onLocation(Location location) {
                            BrowserFragment fragment = BrowserFragment.this;
                            if (fragment != null) {
                                // The listener field is cleared before the callback is sent, so a
                                // new location request can be accepted right after this answer.
                                fragment.locationListener = null;
                                fragment.sendLocationCallback(item, location, null);
                            }
                        }

                        @Override
                        public void onError(String errorMessage) {
                            BrowserFragment fragment = BrowserFragment.this;
                            if (fragment != null) {
                                fragment.locationListener = null;
                                fragment.sendLocationCallback(item, null, errorMessage);
                            }
                        }
                    };

                    requestCurrentLocation();
                }
            }
        }

        return true;
    }

    private void requestCurrentLocation() {
        // LocationProvider may answer at once with a last known location; in that case it is sent
        // immediately through the listener, which also clears the field.
        if (locationListener != null) {
            // request has its own callback and will error if permissions are denied
            Location lastLocation = LocationProvider.getInstance().requestLocation(locationListener);
            // assume success if we can get a quick response
            if (lastLocation != null)
                locationListener.onLocation(lastLocation);
        }
    }

    private void sendLocationCallback(BrowserHandler.RequestItem request, Location location, String errorMessage) {
        // sanity check or the run will fail
        if (request == null || request.id != BrowserHandler.RequestItem.RequestId.CURRENT_LOCATION || request.callback == null || !StringUtils2.isNotBlank(request.callback.name))
            return;

        // the callback name must be a plain (optionally dotted) function reference
        if (!CALLBACK_NAME_PATTERN.matcher(request.callback.name).matches())
            return;

        // Arguments are emitted in the callback's declared order. For args [LAT, LNG] with a
        // location at 1.5, 2.5 the script is name(1.5,2.5); with no location both are "0".
        String strArgs = "";
        for (BrowserHandler.CallbackArg arg : request.callback.args) {
            String argValue = "";
            switch (arg.name) {
                case LAT:
                    argValue = location != null ? Double.toString(location.getLatitude()) : "0";
                    break;
                case LNG:
                    argValue = location != null ? Double.toString(location.getLongitude()) : "0";
                    break;
                case ERROR:
                    // The error text is JSON-encoded by Gson, so "Authorization Denied" becomes a
                    // quoted string literal and any quotes inside it are escaped.
                    argValue = errorMessage != null ? new GsonBuilder().create().toJson(errorMessage) : "null";
                    break;
            }

            // compose the arg list
            // each arg is followed by a comma,
            // except for the last one
            strArgs =
                String.format("%s%s%s",
                    // existing values
                    strArgs,
                    // arg
                    argValue,
                    // separator
                    request.callback.args.indexOf(arg) == request.callback.args.size() - 1 ? "" : ","
                );
        }

        // Passes a null result callback, so whatever the page function returns is ignored.
        jsManager.evaluate(String.format("%s(%s)", request.callback.name, strArgs), null);
    }

    private void openViewIntent(String url, String type) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.parse(url), type);
        getActivity().startActivity(intent);
    }

    /**
     * Reached from auth or host-lookup errors; loadFailed keeps showContent from hiding the
     * failure view and lets a later loadPage retry.
     */
    private void failLoad(ActionHandler.LoadFailure reason) {
        // Prevent this page from being reloaded again.
        loadFailed = true;
        // Clearing history means back and forward can't return to pages from before the failure.
        webView.clearHistory();
        this.handler.loadDataFailed(reason);
    }

    /**
     * Parse extra query parameters from the url, after the "link" parameter
     */
    private HashMap<String, String> parseQueryParams(String queryString) {
        // Splits on '&' and then on '=': "a=1&b" gives {a=1, b=""}, a repeated key keeps its last
        // value, and text after a second '=' in a pair is dropped.
        HashMap<String, String> params = new HashMap<>();
        if (!StringUtils2.isEmpty(queryString)) {
            String[] paramItems = queryString.split("&");
            for (int i = 0; i < paramItems.length; i++) {
                String[] paramKeyValue = paramItems[i].split("=");
                params.put(paramKeyValue[0], paramKeyValue.length > 1 ? paramKeyValue[1] : "");
            }
        }

        return params;
    }

    /**
     * create a NavigationItem with a handler
     */
    private NavigationItem createNavigationHandler(String name, String action, String params, HashMap<String, String> extras) {
        // Callers pass the same string as name and action, so the item's name also selects which
        // handler gets created.
        NavigationItem navItem = new NavigationItem(false);
        navItem.setName(name);
        navItem.setNavigationHandler(NavigationHandler.CreateHandler(action, params));
        if (extras != null) {
            for (Map.Entry<String, String> extra : extras.entrySet()) {
                navItem.getNavigationHandler().setExtra(extra.getKey(), extra.getValue());
            }
        }

        return navItem;
    }

    /**
     * Update the browser bar visibility. The title is currently not used.
     *
     * @param title
     */
    private void setBrowserBarTitle(String title) {
        // The title argument is not used; only showBrowserBar decides whether the bar is VISIBLE
        // or GONE.
        View browserBar = findViewInContent(R.id.browser_bar);

        if (browserBar != null) {
            browserBar.setVisibility(showBrowserBar ? View.VISIBLE : View.GONE);
        }
    }

    private boolean handleMp3Url(String url) {
        // Each media check is a substring test anywhere in the URL, so a URL with ".mp3" in its
        // path or query opens in an external audio viewer.
        if (url.contains(".mp3")) {
            openViewIntent(url, "audio/mp3");

            return true;
        } else {
            return false;
        }
    }

    private boolean handleMp4Url(String url) {
        if (url.contains(".mp4")) {
            openViewIntent(url, "video/mp4");
            return true;
        } else {
            return false;
        }
    }

    private boolean handle3gpUrl(String url) {
        if (url.contains(".3gp")) {
            openViewIntent(url, "video/3gp");
            return true;
        } else {
            return false;
        }
    }

    private boolean handleIntentUrl(String url) {
        // load the browser fallback url of an intent:// link
        String actualUrl = null;

        // Case-insensitive; group 2 is the S.browser_fallback_url value up to the next ';'. The
        // value is URL-decoded, so "a%2Fb" becomes "a/b".
        Pattern pt = Pattern.compile("intent://(.+);S.browser_fallback_url=(.+?);(.*)", Pattern.CASE_INSENSITIVE);
        Matcher mr = pt.matcher(url);
        if (mr.matches() && mr.groupCount() >= 2) {
            String fallbackUrl = mr.group(2);
            actualUrl = URLDecoder.decode(fallbackUrl);
        }

        // The fallback is not loaded if the WebView already shows it, which prevents a reload
        // loop, but the link still counts as handled.
        if (actualUrl != null && !actualUrl.equals(webView.getUrl())) {
            webView.loadUrl(actualUrl);
        }

        return actualUrl != null;
    }

    private boolean isLanmetraUrl(String url) {
        // check that the first part of the url
        // starts with lanmetra://
        return Pattern.compile("lanmetra://(.*)", Pattern.CASE_INSENSITIVE).matcher(url).matches();
    }

    /**
     * extends the functionality of the browser handler
     *
     * @param uri
     * @return A class that describes the callback content type
     */
    protected Class getCallbackClass(Uri uri) {
        // Subclasses can override this to deserialize callback URLs into their own CallbackContent
        // subclass; returning null makes handleCallbackUrl skip the URL.
        if (uri != null && "browser".equals(uri.getScheme()) && "callback".equals(uri.getHost())) {
            return BrowserHandler.CallbackContent.class;
        }

        return null;
    }

    /**
     * The whole URL must match the pattern, case-insensitively, and the first group is returned;
     * with no match the default comes back unchanged.
     */
    protected String extractParam(String url, String pattern, String defaultValue) {
        Pattern pt = Pattern.compile(pattern,
            // use case insensitive matching
            Pattern.CASE_INSENSITIVE);
        Matcher mr = pt.matcher(url);
        if (mr.matches() && mr.groupCount() > 0) {
            return mr.group(1);
        }

        return defaultValue;
    }

    private void openLinkInBrowser(String linkUrl) {
        // The link arrives URL-encoded; empty links and about:blank, which getLinkParam returns
        // when link is absent, open nothing.
        linkUrl = URLDecoder.decode(linkUrl);
        if (!StringUtils2.isEmpty(linkUrl) && !linkUrl.toLowerCase().equals("about:blank")) {
            String browserName = "internalBrowser";
            if (clickOpensExternalBrowser) {
                browserName = "externalBrowser";
            }

            NavigationItem newItem = createNavigationHandler(browserName, browserName, linkUrl, null);
            NavigationHandler.loadHandler(TAG, newItem.getNavigationHandler(), getActivity());
        }
    }

    private boolean getBooleanParam(String url, String param, boolean defaultValue) {
        boolean parsedValue = defaultValue;

        try {
            // The captured digit decides the value: "close=1" gives true and "close=0" gives
            // false; with no match, the default "1" or "0" is used, so the current value is kept.
            parsedValue = (new Integer(extractParam(url, param, defaultValue ? "1" : "0")) != 0);
        } catch (NumberFormatException ex) {
            Log.e(TAG, ex.toString());
        }

        return parsedValue;
    }


    private boolean isCloseRequested(String url) {
        // Closing defaults to false, while the other flags below default to their current field
        // values, so parameters left out of a link keep the current setting.
        return getBooleanParam(url, ".+close=([0-1])&*.*", false);
    }

    private String getLinkParam(String url) {
        // The character class matches anything except '&', so the link value runs up to the next
        // '&'; the greedy ".+" picks the last "link=" in the URL.
        return extractParam(url, ".+link=([.[^&]]+)&*.*", "about:blank");
    }

    private boolean isHideNavBarRequested(String url) {
        return getBooleanParam(url, ".+hideNavBar=([0-1])&*.*", hideNavBar);
    }

    private boolean isShowBrowserBarRequested(String url) {
        return getBooleanParam(url, ".+showBrowserBar=([0-1])&*.*", showBrowserBar);
    }

    private boolean isClickOpensExternal(String url) {
        return getBooleanParam(url, ".+clickOpensExternalBrowser=([0-1])&*.*", clickOpensExternalBrowser);
    }

    private String getTitleParam(String url) {
        return URLDecoder.decode(extractParam(url, ".+title=([.[^&]]+)&*.*", ""));
    }

    private boolean isInterceptBackRequested(String url) {
        return getBooleanParam(url, ".+interceptBackButton=([0-1])&*.*", interceptBackButton);
    }

    // Handles:
    // * lanmetra://internalBrowser?link=...&hideNavBar=0&showBrowserBar=0&title=...
    // * lanmetra://internalBrowser?close=1
    private boolean handleInternalBrowserUrl(String url) {
        boolean success = false;
        // Once the URL matches this prefix it is always consumed: a close request finishes the
        // activity, and otherwise all flags are updated before the link is opened.
        if (Pattern.compile("lanmetra://internalBrowser\\?(.*)", Pattern.CASE_INSENSITIVE).matcher(url).matches()) {
            if (isCloseRequested(url)) {
                getActivity().finish();
                success = true;
            } else {
                String link = getLinkParam(url);
                hideNavBar = isHideNavBarRequested(url);

                // Determine if we should change the navigation bar.
                boolean newShowActionBar = !hideNavBar;
                ActionBar appActionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
                // The action bar is only changed when the requested state differs. Hiding it also
                // sets a black background, and showing it resets the theme.
                if (newShowActionBar != appActionBar.isShowing()) {
                    if (newShowActionBar) {
                        ThemeUtil.resetTheme(getActivity());
                        appActionBar.show();
                    } else {
                        ThemeUtil.applyBackgroundColor(getActivity(), null, Color.BLACK);
                        appActionBar.hide();
                    }
                }

                showBrowserBar = isShowBrowserBarRequested(url);
                clickOpensExternalBrowser = isClickOpensExternal(url);
                interceptBackButton = isInterceptBackRequested(url);
                
                // Applies the new showBrowserBar value; the title read from the URL is passed in
                // but not shown.
                setBrowserBarTitle(getTitleParam(url));
                openLinkInBrowser(link);

                success = true;
            }
        }

        return success;
    }

    // Handles:
    // * "browser://callback/serializedObject"
    private boolean handleCallbackUrl(String url) {
        boolean result = false;
        Uri callbackUri = Uri.parse(url);
        Class callbackClass = getCallbackClass(callbackUri);
        if (callbackClass != null) {
            String encodedJsonString = callbackUri.getLastPathSegment();
            if (!StringUtils2.isEmpty(encodedJsonString)) {
                BrowserHandler.CallbackContent content = null;
                try {
                    // The last path segment is URL-safe base64 JSON. A decode or parse failure
                    // leaves content null, so the URL is reported as not handled here.
                    String jsonString = new String(Base64.decode(encodedJsonString, Base64.URL_SAFE));
                    // create the content type based on the callback class
                    content = (BrowserHandler.CallbackContent) new GsonBuilder().create().fromJson(jsonString, callbackClass);
                } catch (Exception ex) { /* type or serialization exception */ }

                result = handleCallbackContent(content);
            }
        }

        return result;
    }

    // Handles:
    // * lanmetra://{name}?link={url}[&key=value...]
    private boolean handleLanmetraLink(String url) {
        boolean result = false;

        // parse the html pattern
        Matcher m = Pattern.compile("lanmetra://([a-zA-Z 0-9]+)\\?link=([.[^&]]+)&?(.*)",
            // use case insensitive matching
            Pattern.CASE_INSENSITIVE).matcher(url);
        if (m.matches()) {
            result = true;
            String navItemName = m.group(1);
            String navItemAction = navItemName;
            String navItemParams = URLDecoder.decode(m.group(2));
            HashMap<String, String> navItemExtras = parseQueryParams(m.group(3));
            NavigationItem newItem = createNavigationHandler(navItemName, navItemAction, navItemParams, navItemExtras);
            NavigationHandler.loadHandler(TAG, newItem.getNavigationHandler(), getActivity());
        }

        return result;
    }

    // Handles:
    // * vnd.youtube:[youtube_uri_path]
    // This will go to the YouTube app if possible.
    private boolean handleYoutubeUrl(String url) {
        boolean result = false;

        // Any URL with this scheme prefix is handed to an ACTION_VIEW intent as-is, so the system
        // chooses YouTube or another app that handles it.
        Matcher youtubeMatcher = Pattern.compile("vnd.youtube:([^\\?]+)?.*", Pattern.CASE_INSENSITIVE).matcher(url);
        if (youtubeMatcher.matches()) {
            Intent ytIntent = new Intent(Intent.ACTION_VIEW);
            ytIntent.setData(Uri.parse(url));
            getActivity().startActivity(ytIntent);
            result = true;
        }

        return result;
    }

    // Handles:
    // * lanmetra action extension
    private boolean handleSapUrl(String url) {
        Uri uri = Uri.parse(url);
        // Only URIs accepted by NetworkUtil.isSapUri or isLanmetraSapUri are handled; everything
        // else goes on to the next handler.
        if (!NetworkUtil.isSapUri(uri) && !NetworkUtil.isLanmetraSapUri(uri)) return false;

        ActionHandler action = ActionHandler.createSapActionItem(uri);
        if (action != null) {
            if (action instanceof BrowserHandler) {
                // swap the current handler for the action and load the new contentUri
                BrowserHandler browserHandler = (BrowserHandler) action;
                // An internal-style browser action takes over this fragment: its handler replaces
                // the current one, and the URL is reloaded in the same WebView.
                if (browserHandler.style == BrowserHandler.BrowserStyle.Internal && browserHandler.contentUri != null) {
                    this.handler = browserHandler;
                    loadBrowserContent();

                    // Resetting pageLoaded and authChecked forces a fresh load and auth check.
                    // currentUrl is set early so errors for the new URL pass the filter in
                    // handleLoadError.
                    pageLoaded = false;
                    authChecked = false;
                    currentUrl = this.url;

                    // load the page
                    loadPage();
                    return true;
                }
            }

            // default action is used if we were unable to handle by setting up a new url with the current webview
            if (action instanceof NavigationHandler) {
                ((NavigationHandler) action).navigate(getActivity());
                return true;
            }
        }
        return false;
    }

    private boolean handleEmailUrl(String url) {
        boolean result = true;

        Matcher m =
            Pattern.compile(
                "lanmetra://email\\?subject=(.+)&address=(.+@.+\\..+)&body=(.+)",
                Pattern.CASE_INSENSITIVE)
                .matcher(url);

        // Subject, address and body must all be present in that order, and each is URL-decoded
        // before it goes into the ACTION_SEND chooser.
        if (m.matches()) {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_EMAIL, new String[]{URLDecoder.decode(m.group(2))});
            intent.putExtra(Intent.EXTRA_SUBJECT, URLDecoder.decode(m.group(1)));
            intent.putExtra(Intent.EXTRA_TEXT, URLDecoder.decode(m.group(3)));
            intent.setType("plain/text");

            String title = getString(com.lanmetra.thechurchapp.AppResources.R.string.email_chooser);
            getActivity().startActivity(Intent.createChooser(intent, title));
        } else
            result = false;

        return result;
    }

    private boolean handlePdfUrl(String url) {
        boolean result = false;

        // pdf navigation
        if (NavigationHandler.isPDF(Uri.parse(url))) {
            NavigationHandler.navigate("pdf", url, getActivity());
            result = true;
        }

        return result;
    }

    /**
     * Handles the telephony scheme. Matches the input URL by the following scheme:
     * <p>
     * lanmetra://phone?number={PHONE_NUMBER}
     *
     * @param url The URL to parse
     * @return True if this method handled the input URL; false otherwise
     */
    private boolean handlePhoneUrl(String url) {
        boolean result = false;

        // Only digits are accepted after number=, so "number=5551234" dials "5551234" and a number
        // with '+' or spaces is not handled here.
        if (Pattern.compile("lanmetra://phone\\?number=[0-9]+", Pattern.CASE_INSENSITIVE).matcher(url).matches()) {
            String phoneStr = url.replace("lanmetra://phone?number=", "");
            AppUtil.dialPhoneNumber(getActivity(), phoneStr);
            result = true;
        }

        return result;
    }

    protected boolean handleCustomUrl(String url) {
        // Short-circuit OR: the first handler that returns true wins, so the cheap media substring
        // checks come before intent, scheme, SAP and callback parsing.
        return (handleMp3Url(url) ||
            handleMp4Url(url) ||
            handle3gpUrl(url) ||
            handleIntentUrl(url) ||
            handlePhoneUrl(url) ||
            handleEmailUrl(url) ||
            handlePdfUrl(url) ||
            handleInternalBrowserUrl(url) ||
            handleLanmetraLink(url) ||
            handleYoutubeUrl(url) ||
            handleSapUrl(url) ||
            handleCallbackUrl(url));
    }

    protected boolean shouldOverrideUrl(WebView view, String url) {
        // Returning true cancels the WebView load. The custom-scheme check also cancels any such
        // link no handler accepted, so it is never requested as a page.
        return handleCustomUrl(url) || isLanmetraUrl(url);
    }

    private WebViewClient createWebViewClient() {
        final BrowserFragment fragment = this;
        return new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return fragment.shouldOverrideUrl(view, url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                fragment.handlePageFinished(view, url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                fragment.recordPageUrl(view, url);
            }

            @Override
            public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
                fragment.handleAuthRequest(view, handler, host, realm);
            }

            // onReceivedHttpError exists only from API 23, which is why isAuthReady runs its own
            // status check on older versions.
            @Override
            @TargetApi(23)
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                fragment.handleLoadError(view, errorResponse.getStatusCode(), errorResponse.getReasonPhrase(),
                        errorResponse.getResponseHeaders(), request.getUrl().toString());
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                fragment.handleLoadError(view, errorCode, description, null, failingUrl);
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // SSL error => cancel the load
                handler.cancel();
            }
        };
    }

    private void loadPage() {
        if (isAuthReady()) {
            if (StringUtils2.isNotEmpty(htmlContent)) {
                // Inline HTML is loaded as a base64 data URL, so characters such as '#' or '%' in
                // the content are not read as URL syntax.
                String htmlPage = String.format("data:text/html;charset=utf-8;base64,%s", Base64.encodeToString(htmlContent.getBytes(), Base64.DEFAULT));
                webView.loadUrl(htmlPage);
                showContent();
            } else if (!pageLoaded || loadFailed || needsReload || webView.getUrl() == null) {
                loadFailed = false;
                needsReload = false;
                Log.i(TAG, "Loading url in webView: " + url);

                // Headers from the handler's HTTP options are sent with the main page request.
                Map<String, String> addedHeaders = NetworkUtil.buildHeaders(handler.getHttpURLConnectionOptions());
                webView.loadUrl(url, addedHeaders);
            }
        }
    }

    /**
     * Handles this.interceptBackButton state.
     *
     * @return true if the activity was finished, false otherwise
     */
    private boolean finishIfInterceptBack() {
        boolean result = false;

        // Finishes the activity when interceptBackButton is set, and the caller uses the result to
        // skip history navigation.
        if (interceptBackButton) {
            getActivity().finish();
            result = true;
        }

        return result;
    }

    private View.OnClickListener backClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The buttons are refreshed after every navigation because canGoBack and
                // canGoForward change with history.
                webView.goBack();
                updateNavButtons();
            }
        };
    }

    private View.OnClickListener forwardClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                webView.goForward();
                updateNavButtons();
            }
        };
    }

    private View.OnClickListener reloadClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                webView.reload();
            }
        };
    }

    private View.OnClickListener actionsClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showActionsDialog();
            }
        };
    }

    /**
     * Show the actions dialog popup
     */
    private void showActionsDialog() {
        // Index 0 opens the current WebView URL in another app, and index 1 emails that URL with
        // the shared subject string.
        final String[] items = new String[]{"Open in Browser", "Mail Link to this Page"};

        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
        dialog.setTitle("Actions")
            .setItems(items, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Context context = getActivity();
                    switch (which) {
                        case 0:
                            AppUtil.openUrlString(context, webView.getUrl());
                            break;

                        case 1:
                            AppUtil.sendEmail(context, context.getString(com.lanmetra.thechurchapp.AppResources.R.string.email_share_subject), webView.getUrl());
                            break;
                    }
                }
            })
            .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                }
            });

        dialog.show();
    }

    protected void setupBrowserBar() {
        // The gesture handler reports touches back through this fragment's GestureCallback
        // methods; onTouch keeps the nav buttons in sync.
        apiBridge = new ScrollGestureHandler(getActivity(), webView, this);

        View browserBar = findViewInContent(R.id.browser_bar);
        if (browserBar != null) {
            ImageButton backBtn = (ImageButton) browserBar.findViewById(R.id.browser_back);
            ImageButton forwardBtn = (ImageButton) browserBar.findViewById(R.id.browser_forward);
            ImageButton reloadBtn = (ImageButton) browserBar.findViewById(R.id.browser_refresh);
            ImageButton actionsBtn = (ImageButton) browserBar.findViewById(R.id.browser_actions);

            updateNavButtons();

            if (backBtn != null)
                backBtn.setOnClickListener(backClickListener());

            if (forwardBtn != null)
                forwardBtn.setOnClickListener(forwardClickListener());

            if (reloadBtn != null)
                reloadBtn.setOnClickListener(reloadClickListener());

            if (actionsBtn != null)
                actionsBtn.setOnClickListener(actionsClickListener());
        }
    }

    protected void updateNavButtons() {
        // Looked up from contentView, so this works whether or not the browser bar is visible;
        // buttons that are missing are skipped.
        ImageButton backButton = (ImageButton) contentView.findViewById(R.id.browser_back);
        ImageButton forwardButton = (ImageButton) contentView.findViewById(R.id.browser_forward);

        if (backButton != null)
            backButton.setEnabled(webView.canGoBack());
        if (forwardButton != null)
            forwardButton.setEnabled(webView.canGoForward());
    }

    /**
     * active title stuff
     */
    protected String getPageTitle() {
        return pageTitle;
    }

    public void applyTitle() {
        String title = getPageTitle();
        if (StringUtils2.isNotEmpty(title)) {
            setActivityTitle(title);
        }
    }

    protected void hideBrowserBar() {
        setBrowserBarTitle(null);
    }

    // =======================================
    // gesture callback overrides
    // =======================================

    @Override
    public void onTap() {
        // nop
    }

    @Override
    public void onTouch(View v, MotionEvent event) {
        // toggle back and forward nav buttons
        updateNavButtons();
    }

    @Override
    public void onFling() {
        // nop
    }

    @Override
    public void onScrollDirection(boolean scrollingDown) {
        // nop
    }

    @Override
    public boolean handleBackKey() {
        // Interception finishes the activity and still falls through to about:blank and false.
        // Without it, a step back in history consumes the key and returns true.
        if (!finishIfInterceptBack() && webView.canGoBack()) {
            webView.goBack();
            return true;
        }

        // nothing to go back to; clear the page
        webView.loadUrl("about:blank");

        return false;
    }

    @Override
    // Result of a permission request
    public void onPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onPermissionsResult(requestCode, permissions, grantResults);

        // Permission results only matter while a location request is waiting; a denial is sent
        // through onError, which clears the listener and sends the error to the page.
        if (locationListener != null) {
            // response from the location permission request
            if (requestCode == 1) {
                // if permission is granted, request the location
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    requestCurrentLocation();
                } else {
                    // the permission was denied
                    locationListener.onError("Authorization Denied");
                }
            }
        }
    }
}
