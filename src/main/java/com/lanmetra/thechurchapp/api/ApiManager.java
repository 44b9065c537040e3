/*
 * A lazily created singleton that builds setup and feed request URLs, sends them through HttpTask
 * and retries failures. loadAppSetup makes the app key's ApplicationInstance current, may fetch
 * its app states, then requests the setup document from hosts[hostIndex]; parseSetupJson loads it
 * into the instance and reports through ResultCallback. loadFeedWithRequest may route a feed
 * through the configured wrapper URL and hands results to FeedCallback. Setup and feed failures
 * share one attempt counter, host index and exhausted flag, reset by resetState. It also keeps the
 * default app key and referrer flag in shared preferences and builds a debug report for the
 * feedback form.
 */
package com.lanmetra.thechurchapp.api;

import android.content.SharedPreferences;
import android.util.Log;
import android.util.Pair;

import com.lanmetra.thechurchapp.MainActivity;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.auth.AuthProvider;
import com.lanmetra.thechurchapp.handlers.app.AppHandler;
import com.lanmetra.thechurchapp.handlers.common.ViewState;
import com.lanmetra.thechurchapp.handlers.favorites.FavoritesHandler;
import com.lanmetra.thechurchapp.handlers.favorites.FavoritesManager;
import com.lanmetra.thechurchapp.handlers.favorites.FavoritesType;
import com.lanmetra.util.AppUtil;
import com.lanmetra.util.ApplicationInstance;
import com.lanmetra.util.NetUtil;
import com.lanmetra.util.NetworkUtil;
import com.lanmetra.util.StringUtils2;
import com.lanmetra.util.http.HttpCallback;
import com.lanmetra.util.http.HttpOptions;
import com.lanmetra.util.http.HttpTask;
import com.lanmetra.util.cache.LocalCache;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONException;

public class ApiManager {
	private static ApiManager instance = null;
	/**
	 * Retry order for setup calls; advanceHost steps through these, and hostIndex picks the one
	 * used as the subdomain.
	 */
	private static final String[] hosts = { "api", "api1", "api2" };
	/**
	 * Both counters are shared by setup and feed retries, so a feed failure also moves the host
	 * used by the next setup call.
	 */
	private int hostIndex = 0, attempts = 0;
	/**
	 * Set by advanceHost once attempts reach the host count; the failure handlers then report the
	 * error instead of retrying.
	 */
	private Boolean exhausted;
	/**
	 * One shared instance serves every formatDate call; the 'Z' pattern letter appends the numeric
	 * zone offset.
	 */
	private static SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");

	/**
	 * Starts with cleared retry state, formats dates in the device's default zone, and logs the
	 * device's build properties.
	 */
	private ApiManager() {
		resetState();
		formatter.setTimeZone(TimeZone.getDefault());

		Log.d("Vendor", "android.os.Build.DEVICE: " + android.os.Build.DEVICE);
		Log.d("Vendor", "android.os.Build.MANUFACTURER: " + android.os.Build.MANUFACTURER);
		Log.d("Vendor", "android.os.Build.MODEL: " + android.os.Build.MODEL);
		Log.d("Vendor", "android.os.Build.PRODUCT: " + getDeviceProduct());
		Log.d("Vendor", "android.os.Build.BRAND: " + android.os.Build.BRAND);
		Log.d("Vendor", "android.os.Build.DISPLAY: " + android.os.Build.DISPLAY);
		Log.d("Vendor", "android.os.Build.VERSION.RELEASE: " + android.os.Build.VERSION.RELEASE);
	}

	public static ApiManager getInstance() {
		if (instance == null) {
			instance = new ApiManager();
		}
		return instance;
	}

	private String formatDate() {
		Date activationDate = AppUtil.getCurrentDate();
		return formatter.format(activationDate);
	}

	/**
	 * Sends both uid and suiid when an install uid exists, for example "uid=U&suiid=S", otherwise
	 * only "suiid=S".
	 */
	private String buildUserParam() {
		String uid = AppUtil.getAppInstallUid();
		String suiid = AppUtil.getUserInstallId();
		return uid != null ? String.format("uid=%s&suiid=%s", uid, suiid) : String.format("suiid=%s", suiid);
	}

	/**
	 * UTF-8 is a charset every Java platform must support, so the catch only satisfies the checked
	 * exception; if it ever ran, the input would be returned unencoded.
	 */
	private String urlEncode(String url) {
		try {
			url = URLEncoder.encode(url, "UTF-8");
		}
		catch (UnsupportedEncodingException e) {
		}
		return url;
	}

	private String appendReferrerKey(String url) {
		ApplicationInstance currentInstance = ApplicationInstance.getCurrentInstance();

		// apply the global instance's key
		if (isAppUtilityBuild() || (currentInstance != null && !currentInstance.getAppKey().equals("APP_KEY_PLACEHOLDER"))) {
			// Picks the separator from whether a query already exists: "a?x=1" becomes
			// "a?x=1&referrerkey=…", while "a" becomes "a?referrerkey=…".
			url = String.format("%s%sreferrerkey=%s", url, url.contains("?") ? "&" : "?", "APP_KEY_PLACEHOLDER");
		}
		return url;
	}

	public static Boolean isAppUtilityBuild() {
		return "apputility".equals("APP_KEY_PLACEHOLDER");
	}

	/**
	 * Spaces become underscores so the product name stays a single query value, for example "my
	 * phone" becomes "my_phone".
	 */
	private String getDeviceProduct() {
		return android.os.Build.PRODUCT.replaceAll(" ", "_");
	}

	private String buildSetupUrl(String appKey) {
		String setupUrl;

		// A bundled offline setup asset, when present, replaces the network URL, so hostIndex has
		// no effect.
		String offlineSetupPath = findOfflineSetupFile();
		if (offlineSetupPath != null) {
			setupUrl = offlineSetupPath;
		}
		else {
			// The host comes from the setting api.base_url; by default the vendor's, with hosts[hostIndex] as its subdomain.
			String apiBase = String.format(System.getProperty("api.base_url", "https://%s.vendor.example"), hosts[hostIndex]);
			setupUrl = String
					.format("%s/apps/%s/setup?device=%s&v=android_tca_%s&%s&launches=%d&appkey=%s&key=%s_%s&os_v=%s&date=%s", apiBase, appKey,
							getDeviceProduct(), "3.7.5", buildUserParam(), TheChurchApp.getLaunchCount(), appKey, "API_KEY_PLACEHOLDER", appKey, android.os.Build.VERSION.RELEASE,
							formatDate());
		}

		setupUrl = appendReferrerKey(setupUrl);
		return setupUrl;
	}

	/**
	 * A bundled asset for the URL comes first; when there is none and no wrapper_url constant
	 * exists, the URL is returned as is, without the referrer key.
	 */
	private String wrapUrl(String url, String encapsulatedUrl) {
		String destinationUrl = findFeedFile(url);

		if (destinationUrl == null) {
			String wrapUrl = (String) ApplicationInstance.getCurrentInstance().getConstants().get("wrapper_url");
			if (wrapUrl == null) {
				return url;
			}
			else {
				// The original URL and the callback URL are URL-encoded so their own query strings
				// stay inside the destination and handler parameters.
				destinationUrl = String.format("%s?destination=%s&device=%s&v=android_tca_%s&%s&appkey=%s&key=%s_%s&os_v=%s&date=%s&handler=%s", wrapUrl, urlEncode(url), getDeviceProduct(),
						"3.7.5", buildUserParam(), "APP_KEY_PLACEHOLDER", "API_KEY_PLACEHOLDER", "APP_KEY_PLACEHOLDER", android.os.Build.VERSION.RELEASE, formatDate(), urlEncode(encapsulatedUrl));
			}
		}

		destinationUrl = appendReferrerKey(destinationUrl);
		return destinationUrl;
	}

	/**
	 * Returns the asset path when a bundled file exists for the URL, otherwise null so wrapUrl
	 * falls back to the network.
	 */
	private String findFeedFile(String url) {
		String destinationUrl = null;

		if ("" != null) {
			String jsonFile = String.format("%s/%s", "", url);
			if (NetUtil.isAssetPresent(jsonFile)) {
				destinationUrl = jsonFile;
			}
		}
		return destinationUrl;
	}

	private String findOfflineSetupFile() {
		String destinationUrl = null;

		if ("" != null && "" != null) {
			String jsonFile = String.format("%s/%s", "", "");
			Log.d("Vendor", "Checking to see if offline setup file exists: " + jsonFile);
			if (NetUtil.isAssetPresent(jsonFile)) {
				destinationUrl = jsonFile;
			}
		}
		return destinationUrl;
	}

	/**
	 * Called from the constructor, after a setup parse for a non-sub-app, and after every
	 * downloaded feed, so a success restarts the retry cycle at the first host.
	 */
	private void resetState() {
		attempts = 0;
		hostIndex = 0;
		exhausted = false;

	}

	public static boolean isReferrerDispatched() {
		return TheChurchApp.getPreferences().getBoolean("appInstallReferrerDispatched", false);
	}

	public static void setReferrerDispatched(boolean value) {
		SharedPreferences.Editor edits = TheChurchApp.getPreferences().edit();
		edits.putBoolean("appInstallReferrerDispatched", value);
		// commit() writes the preference synchronously before returning.
		edits.commit();
	}

	public static String getDefaultAppKey() {
		return TheChurchApp.getPreferences().getString("defaultAppKey", "");
	}

	/**
	 * Compares case-insensitively and is false when the handler or its key is null or no default
	 * key is stored.
	 */
	public static boolean isDefaultApp(AppHandler handler) {
		String appKey = getDefaultAppKey();
		return handler != null && handler.appKey != null && StringUtils2.isNotEmpty(appKey) && handler.appKey.equalsIgnoreCase(appKey);
	}

	public static void setDefaultAppKey(String key) {
		SharedPreferences.Editor edits = TheChurchApp.getPreferences().edit();
		edits.putString("defaultAppKey", key);
		edits.commit();
	}

	/**
	 * A null handler stores a null key; otherwise the handler is added to the app favorites unless
	 * it already is the home handler there.
	 */
	public static void setDefaultHandler(AppHandler handler) {
		setDefaultAppKey(handler != null ? handler.appKey : null);

		if (handler != null && handler.appKey != null) {
			FavoritesHandler favoritesHandler = FavoritesManager.getInstance().getHandler(FavoritesType.APPS);
			AppHandler currentHome = favoritesHandler.getHomeHandler();

			// add it to favorites if it's not there
			if (currentHome == null || !currentHome.appKey.equalsIgnoreCase(handler.appKey)) {
				favoritesHandler.add(handler);
			}
		}
	}

	/**
	 * Empty keys still go through onSetupFailure, which retries with the same empty key, so with
	 * three hosts the callback's onError fires after the third attempt.
	 */
	public void loadAppSetup(final String appKey, final ResultCallback callback) {

		if (StringUtils2.isEmpty(appKey)) {
			onSetupFailure(new Exception("App Key Missing"), null, callback);
		}
		else {
			// The instance becomes current before any request so the response handlers can compare
			// their key with the current key and drop responses for an app the user has since
			// left.
			ApplicationInstance.setCurrentInstance(ApplicationInstance.getInstance(appKey));

			if (TheChurchApp.getCurrentActivity() instanceof MainActivity) {
				((MainActivity) TheChurchApp.getCurrentActivity()).showLoadingView();
			}

			// The app-states request runs alongside the setup request; its body is parsed only if
			// the key is still current, and its failures are ignored.
			ApiManager.this.fetchAppStates(appKey, new HttpCallback() {
				@Override
				public void onResponse(byte[] responseData, int statusCode, Map<String, String> headers) {
					if (!NetworkUtil.isErrorStatus(statusCode) && responseData != null) {
						if (appKey.equals(ApplicationInstance.getCurrentInstance().appKey)) {
							ApplicationInstance.getCurrentInstance().parseJson(new String(responseData));

							if (TheChurchApp.getCurrentActivity() instanceof MainActivity) {
								((MainActivity) TheChurchApp.getCurrentActivity()).showLoadingView();
							}
						}
					}
				}
				
				@Override
				public void onFailure(Exception e) {
				}
			});
			
			
			String setupUrl = buildSetupUrl(appKey);
			Log.d("Vendor", "Making API setup call: " + setupUrl);

			ApiManager manager = ApiManager.this;

			// Requests carry the headers of the root instance's first enabled auth provider; with
			// no provider, options stays null and no extra headers are sent.
			AuthProvider authProvider = ApplicationInstance.getRootInstance().getAuthManager().getFirstEnabledProvider();
			HttpOptions options = authProvider != null ? new HttpOptions() : null;
			if (options != null) {
				options.headers = authProvider.getHeaders();
			}

			new HttpTask(new HttpCallback() {

				@Override
				public void onFailure(Exception e) {
					ApiManager.this.onSetupFailure(e, appKey, callback);
				}

				@Override
				public void onResponse(byte[] responseData, int statusCode, Map<String, String> headers) {
					// When no instance exists or another app became current, the response is
					// dropped and the callback is never called.
					if (ApplicationInstance.getInstanceCount() > 0 && appKey.equals(ApplicationInstance.getCurrentInstance().appKey)) {
						if (!NetworkUtil.isErrorStatus(statusCode) && responseData != null) {
							manager.parseSetupJson(new String(responseData), appKey, callback);
						}
						else {
							// An error status or an empty body is handled like a network failure,
							// with a null exception, so it also advances the host and retries.
							onFailure((Exception) null);
						}
					}
				}

			}).request(setupUrl, null, options);
		}
	}

	/**
	 * Parses into the instance registered for the key and reports its structure URL on success or
	 * the JSONException on a parse error.
	 */
	private void parseSetupJson(String jsonString, String appKey, final ResultCallback callback) {
		ApplicationInstance newInstance = ApplicationInstance.getInstance(appKey);

		try {
			// Only top-level apps clear the retry state; a sub-app keeps the counters of its
			// parent's cycle.
			if (!newInstance.getIsSubApp()) {
				resetState();
			}

			try {
				// The callback is set as the cache delegate before parsing so the cache can report
				// to it while the data loads.
				newInstance.getLocalCache().setDelegate(callback);
				newInstance.parseJsonData(jsonString);
			}
			catch (JSONException e) {
				// The instance that failed to parse is popped before the error is passed on to the
				// outer catch.
				ApplicationInstance.popInstance();
				throw e;
			}

		}
		catch (JSONException e) {
			callback.onError(e);
			return;
		}

		callback.onSuccess(newInstance.getStructureUrl());
	}

	/**
	 * Retries through loadAppSetup, which rebuilds the setup URL with the new hostIndex.
	 */
	private void onSetupFailure(Exception e, String appKey, ResultCallback callback) {
		advanceHost();

		if (exhausted) {
			callback.onError(e);
		}
		else {
			loadAppSetup(appKey, callback);
		}
	}

	/**
	 * With three hosts, the first failure moves to host 1, the second to host 2, and the third
	 * sets exhausted, so each setup cycle makes at most three requests.
	 */
	private void advanceHost() {
		int hostCount = hosts.length;
		attempts++;

		if (hostCount <= attempts) {
			exhausted = true;
		}
		else {
			hostIndex = (hostIndex + 1) % hostCount;
		}
	}

	public void loadFeed(final String url, final String callbackUrl, final FeedCallback callback) {
		loadFeedWithRequest(url, callbackUrl, callback, null);
	}

	/**
	 * Sends the request with the given options and hands the body, status and headers to
	 * FeedLoaded, or retries on failure until the shared counter is exhausted.
	 */
	public void loadFeedWithRequest(final String url, final String callbackUrl, final FeedCallback callback, final HttpOptions options) {
		// An empty URL goes through the normal failure path, so it retries with the same URL until
		// FeedLoadError is reported.
		if (url == null || url.equals("")) {
			onFeedFailure(new Exception("Feed URL cannot be empty!"), url, callbackUrl, callback);
			return;
		}

		// only requests without a method, GET or HEAD go through the wrapper
		String feedUrl = (options != null && options.method != null && options.method != "GET" && options.method != "HEAD") ? url : wrapUrl(url, callbackUrl); 
				
		
		Log.d("Vendor", "Making API feed call: " + feedUrl);
		
		// The key is captured at request time; both handlers below drop results once a different
		// app has become current.
		final String appKey = ApplicationInstance.getCurrentInstance().appKey;

		final ApiManager manager = ApiManager.this;
		final String requestUrl = feedUrl;

		new HttpTask(new HttpCallback() {

			@Override
			public void onResponse(byte[] responseData, int statusCode, Map<String, String> headers) {

				if (ApplicationInstance.getInstanceCount() > 0 && appKey != null && ApplicationInstance.getCurrentInstance().appKey != null && appKey.equals(ApplicationInstance
						.getCurrentInstance().appKey)) {
					String response = responseData != null ? new String(responseData) : null;
					manager.onFeedDownloaded(response, statusCode, headers, callback);
				}
			}

			@Override
			public void onFailure(Exception e) {
				if (ApplicationInstance.getInstanceCount() > 0 && appKey != null && ApplicationInstance.getCurrentInstance().appKey != null && appKey.equals(ApplicationInstance
						.getCurrentInstance().appKey)) {
					manager.onFeedFailure(e, url, callbackUrl, callback);
				}
			}

		}).request(feedUrl, null, options);
	}

	private void onFeedFailure(Exception e, String url, String callbackUrl, FeedCallback callback) {
		Log.d("Vendor", "Failed to download feed: " + url + " ERROR: " + e.toString());
		advanceHost();

		if (exhausted) {
			callback.FeedLoadError(e);
		}
		else {
			// Retries go through loadFeed, which passes no HttpOptions, so a retry is sent without
			// the original method or headers.
			loadFeed(url, callbackUrl, callback);
		}
	}


	/**
	 * The URL serves as the cache key; a hit is delivered as a feed with status -1 and null
	 * headers so callers can tell it came from the cache.
	 */
	public void loadCachedFeed(String url, String callbackUrl, FeedCallback callback) {
		byte[] responseData = null;

		//if you pass in a cache key, load the string from the cache
		if (url != null) {
			responseData = LocalCache.getCachedFile(url);
		}

		if (responseData != null) {
			String response = new String(responseData);
			onFeedDownloaded(response, -1, null, callback);
		}
		else {
			String keyString;
			// The message names the key when no URL was given and the file when the cache had no
			// entry for it.
			if (url == null) {
				keyString = "key";
			}
			else {
				keyString = "file";
			}
			callback.FeedLoadError(new Exception(String.format("Feed cache %s should not be empty!", keyString)));
		}
	}

	private void onFeedDownloaded(String response, int status, Map<String, String> headers, FeedCallback callback) {
		Log.d("Vendor", "Downloaded feed: " + "\n" + response);

		resetState();
		callback.FeedLoaded(response, status, headers);
	}

	/**
	 * Requests app states only when the current instance is not the root, matches the key and has
	 * no navigation item for the LOADING state yet.
	 */
	private void fetchAppStates(String appKey, HttpCallback callback) {
		if (ApplicationInstance.getCurrentInstance() != null &&
				ApplicationInstance.getCurrentInstance() != ApplicationInstance.getRootInstance() &&
				ApplicationInstance.getCurrentInstance().appKey != null &&
				ApplicationInstance.getCurrentInstance().appKey.equals(appKey) &&
				(ApplicationInstance.getCurrentInstance().states == null || ApplicationInstance.getCurrentInstance().states.getNavigationItemForState(ViewState.LOADING) == null)) {
			String stateUrl = ApplicationInstance.getRootInstance().getAppStatesUrl(appKey);

			new HttpTask(callback).request(stateUrl, null, null);
		}
	}

	/**
	 * Returns null when the current instance has no settings_url constant; getCallbackUrl below
	 * does the same for callback_url.
	 */
	public String getSettingsUrl() {
		return (String) ApplicationInstance.getCurrentInstance().getConstants().get("settings_url");
	}

	public String getCallbackUrl() {
		return (String) ApplicationInstance.getCurrentInstance().getConstants().get("callback_url");
	}

	/* gather debug info */

	public static void addAppInfo(List<Pair<String, String>> entry) {
		// Requires a current instance; the current key is added only when it differs from the base
		// key, and push_token_url only when that constant exists.
		String currentAppKey = ApplicationInstance.getCurrentInstance().getAppKey();

		entry.add(Pair.create("app build version", android.os.Build.VERSION.RELEASE));
		entry.add(Pair.create("app key", "APP_KEY_PLACEHOLDER"));

		//append the current app key if it differs from the base app
		if (!currentAppKey.equals("APP_KEY_PLACEHOLDER")) {
			entry.add(Pair.create("current app key", currentAppKey));
		}

		HashMap<String, String> constants = ApplicationInstance.getCurrentInstance().getConstants();
		if (constants.containsKey("push_token_url")) {
			entry.add(Pair.create("push_token_url", constants.get("push_token_url")));
		}

	}

	/**
	 * Sections are appended in a fixed order: network headers, app info, analytics parameters,
	 * then cache data.
	 */
	public static ArrayList<Pair<String, String>> collectDebugInfo() {
		ArrayList<Pair<String, String>> debugData = new ArrayList<Pair<String, String>>();

		NetworkUtil.appendHeaders(debugData);
		addAppInfo(debugData);
		TheChurchApp.addAnalyticsParams(debugData);
		LocalCache.debugAppendCacheData(debugData);

		return debugData;
	}

	public static String buildDebugReport() {
		StringBuilder builder = new StringBuilder();
		ArrayList<Pair<String, String>> data = collectDebugInfo();

		for (Pair<String, String> pair : data) {
			// Each pair becomes "first,second" ended by a carriage return, for example ("app key",
			// "K") gives "app key,K\r"; values are not escaped.
			builder.append(pair.first).append(',').append(pair.second).append('\r');
		}
		return builder.toString();
	}

	public static String getFeedbackUrl() {

		String query = buildDebugReport();

		// All slashes are removed from the report before it is URL-encoded into the form field.
		query = query.replaceAll("/", "");

		return String.format("https://vendor.forms.example/forms/feedback/def/field139=%s", NetworkUtil.urlEncode(query));
	}
}
