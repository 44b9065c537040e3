/*
 * Base for handlers that are built from a JSON description, load a feed by URL or by cache key,
 * and fill their own fields from the response. The static CreateHandler methods choose
 * ContentHandler or NavigationHandler by the "type" key, and Gson then fills that same instance,
 * because createGsonBuilder's instance creator returns this. loadData passes this as the
 * FeedLoadListener to ApiManager, and FeedLoaded parses XML with getParser or JSON with parseJson,
 * then calls onParseCompleted or loadDataFailed. On an auth error it asks the AuthProvider to
 * refresh and waits for an "authProviderEvent" local broadcast, and a successful refresh resets
 * dataState and reloads. dataState is the shared state that stops duplicate loads.
 */
package com.lanmetra.thechurchapp.handlers.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Parcel;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Base64;
import android.util.Log;

import com.google.gson.GsonBuilder;
import com.google.gson.InstanceCreator;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.api.ApiManager;
import com.lanmetra.thechurchapp.api.FeedLoadListener;
import com.lanmetra.thechurchapp.api.ContentParser;
import com.lanmetra.thechurchapp.auth.AuthProvider;
import com.lanmetra.thechurchapp.auth.AuthProvider.EventType;
import com.lanmetra.thechurchapp.handlers.favorites.FavoritesType;
import com.lanmetra.thechurchapp.handlers.favorites.FavoritesManager;
import com.lanmetra.util.ApplicationInstance;
import com.lanmetra.util.FormatUtil;
import com.lanmetra.util.NetworkUtil;
import com.lanmetra.util.StringUtils2;
import com.lanmetra.util.adapters.UtilTypeAdapter;
import com.lanmetra.util.http.HttpOptions;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;

/**
 * Extends BaseObservable so that notifyChange after a parse updates any data-bound views.
 */
public class ActionHandler extends android.databinding.BaseObservable implements FeedLoadListener {


	// enums

	public enum DataState {
		/**
		 * loadData moves NOT_LOADED to DOWNLOADING, onParseCompleted moves it to
		 * DOWNLOAD_COMPLETE, loadDataFailed moves it to DOWNLOAD_FAILED, and a successful auth
		 * refresh puts it back to NOT_LOADED.
		 */
		NOT_LOADED,
		DOWNLOADING,
		DOWNLOAD_COMPLETE,
		DOWNLOAD_FAILED
	}

	public enum LoadFailure {
		/**
		 * Passed to loadDataFailed, which ignores it in this class; the shown code passes only
		 * AUTH_FAILED and NONE.
		 */
		AUTH_FAILED, DISABLED, EMPTY, NONE
	}


	// constants

	public static final String TAG = "ActionHandler";

	// json string keys
	public static final String JSON_KEY_HANDLER = "handler";
	public static final String JSON_KEY_CONTENTURL = "contentUrl";
	public static final String JSON_KEY_URL = "url";
	private static final String JSON_KEY_TYPE = "type";

	// json string values
	private static final String JSON_VALUE_CONTENT = "content";

	/**
	 * On an error status, a body of 6 or more characters is still parsed, while a body of 5 or
	 * fewer goes straight to loadDataFailed.
	 */
	public static final int MIN_RESPONSE_CONTENT_LENGTH = 5;


	// variables

	@Expose @SerializedName("url") protected Uri feedUri = null;
	/**
	 * Written to JSON but never read from it, so parsing a response never overwrites the handler
	 * name.
	 */
	@Expose(deserialize = false) @SerializedName("handler") protected String handlerName = null;
	/**
	 * When set, it takes priority over feedUri, and loadData reads the cached feed instead of
	 * sending a request.
	 */
	@Expose @SerializedName("assetKey") public String feedCacheKey = null;
	@Expose public HashMap<String, String> headers = null;
	@Expose public String authProviderId;
	@Expose public List<String> authProviderIds;
	public DataState dataState = DataState.NOT_LOADED;
	/**
	 * Together with hasAttemptedAuthRefresh, it limits refreshAuthCredentialsWithProviderIds to at
	 * most two provider calls.
	 */
	public boolean hasAttemptedAuthLogin = false;
	public boolean hasAttemptedAuthRefresh = false;
	public boolean isValidatingAuth = false;
	@Expose public String command;
	@Expose public JsonElement initData;


	/**
	 * Returns null for null input; a "type" of "content" gives a ContentHandler, and any other or
	 * missing type gives a NavigationHandler. It only picks the concrete class; the String
	 * overload then fills its fields.
	 */
	public static ActionHandler CreateHandler(JsonObject res) {
		ActionHandler handler = null;

		if (res != null) {
			String type = StringUtils2.getJsonString(res, JSON_KEY_TYPE);

			if (JSON_VALUE_CONTENT.equals(type)) {
				handler = ContentHandler.CreateHandler(res);
			} else {
				handler = NavigationHandler.CreateHandler(res);
			}

		}

		return handler;
	}


	/**
	 * Uses the first array element that yields a handler. Any exception, such as input that is not
	 * an array or an element that is not an object, makes the result null.
	 */
	public static ActionHandler CreateHandler(String jsonString) {
		ActionHandler rtn = null;
		try {
			final JsonArray jsonArray = new JsonParser().parse(jsonString).getAsJsonArray();
			int numItems = jsonArray.size();
			JsonObject handlerJson = null;
			for (int i = 0; i < numItems && rtn == null; i++) {
				handlerJson = jsonArray.get(i).getAsJsonObject();
				rtn = CreateHandler(handlerJson);
			}
			if (rtn != null) {
				// The return value of fromJson is dropped because the instance creator makes Gson
				// write into rtn itself.
				rtn.createGsonBuilder().registerTypeAdapterFactory(HandlerTypeAdapterFactory.INSTANCE).create().fromJson(handlerJson, rtn.getClass());
			}
		} catch (Exception e) {
			rtn = null;
		}
		return rtn;
	}

	/**
	 * The first path segment must be URL-safe Base64 of one handler JSON object. A decode failure
	 * leaves sapString null, and only a NavigationHandler result is returned; anything else gives
	 * null.
	 */
	public static ActionHandler createSapActionItem(Uri uri) {
		if (NetworkUtil.isSapUri(uri) || NetworkUtil.isLanmetraSapUri(uri)) {
			String sapString = null;
			List<String> segs = uri.getPathSegments();
			if (segs != null && segs.size() > 0) {
				String str1 = segs.get(0);
				try {
					sapString = new String(Base64.decode(str1, Base64.URL_SAFE));
				} catch (Exception e) { }
			}
			if (StringUtils2.isNotEmpty(sapString)) {
				// sapString is actually a json string of the handler
				ActionHandler rtn = null;

				// Wraps the single object so the array parser accepts it, for example {"type":"x"}
				// becomes [{"type":"x"}].
				sapString = String.format("[%s]", sapString);
				try {
					rtn = CreateHandler(sapString);
				} catch (Exception e) { }
				if (rtn != null && rtn instanceof NavigationHandler) {
					return rtn;
				}
			}
		}
		return null;
	}


	@Override
	public void FeedLoadError(Exception ex) {
		if (ex != null) {
			ex.printStackTrace();
			Log.e(TAG, "Feed Load Error: " + ex.toString());
		}

		// Always reports NONE, never AUTH_FAILED, whatever the exception was.
		loadDataFailed(LoadFailure.NONE);
	}


	@Override
	public void FeedLoaded(String response, int statusCode, Map<String, String> responseHeaders) {
		// Starts a credential refresh but still handles this response below; the reload comes
		// later from onAuthRefreshSucceeded. A header of "a,b" gives ["a","b"], and a missing or
		// empty header gives null.
		if (NetworkUtil.isAuthError(statusCode) && StringUtils2.isNotEmpty(authProviderId)) {
			// refresh auth token and try again
			String res_provider_ids = responseHeaders.get("sap_login_provider_ids");

			List<String> provider_ids = null;
			if (StringUtils2.isNotEmpty(res_provider_ids)) {
				provider_ids = Arrays.asList(res_provider_ids.split(","));
			}

			refreshAuthCredentialsWithProviderIds(provider_ids, false);

		}

		boolean isComplete = false;
		Exception ex = null;
		if (!NetworkUtil.isErrorStatus(statusCode) || (response != null && response.length() > MIN_RESPONSE_CONTENT_LENGTH)) {

			try {
				// The base getParser returns null, so in this class an XML body leaves isComplete
				// false and reports failure.
				if (StringUtils2.isXml(response)) {
					ContentParser parser = getParser();
					if (parser != null) {
						parser.parse(response, this);
						isComplete = true;
					}
				} else {
					isComplete = parseJson(response);
				}
			} catch (Exception e) {
				ex = e;
			}

			if (isComplete) {
				onParseCompleted();
			} else {
				// Passes an empty Exception when parsing simply did not complete, so FeedLoadError
				// still has something to log.
				FeedLoadError(ex != null ? ex : new Exception());
			}
			// Runs after either parse outcome; the short-error branch below does not notify.
			notifyChange();
		} else {
			final LoadFailure loadFailure = NetworkUtil.isAuthError(statusCode) ? LoadFailure.AUTH_FAILED : LoadFailure.NONE;
			loadDataFailed(loadFailure);
		}
	}


	/**
	 * Returns a new {@code GsonBuilder} with the type adapters used during (de)serialization.
	 * It excludes all fields without {@code @Expose} annotations and deserializes into this instance.
	 */
	public GsonBuilder createGsonBuilder() {
		// Captured for the InstanceCreator, so any fromJson through this builder fills this
		// handler instead of constructing a new one.
		ActionHandler self = this;
		return new GsonBuilder().excludeFieldsWithoutExposeAnnotation()
				.registerTypeAdapterFactory(CommonTypeAdapter.FACTORY)
				.registerTypeAdapterFactory(ColorPaletteMapAdapter.FACTORY)
				.registerTypeAdapterFactory(DateAdapter.FACTORY)
				.registerTypeAdapterFactory(UriTypeAdapter.factory)
				.registerTypeAdapterFactory(UrlTypeAdapter.factory)
				.registerTypeAdapterFactory(UtilTypeAdapter.FACTORY)
				.registerTypeAdapter(getClass(), new InstanceCreator<ActionHandler>() {
					@Override
					public ActionHandler createInstance(Type type) {
						return self;
					}
				});
	}


	// getters

	public int describeContents() {
		return 0;
	}


	/**
	 * Overloads rather than overrides equals(Object), so it is chosen only where the argument's
	 * static type is ActionHandler. It needs the same concrete class and equal handler name, feed
	 * source and cache key.
	 */
	public boolean equals(ActionHandler handler) {
		return !(handler == null || !getClass().equals(handler.getClass()))
				&& (FormatUtil.equalsNullSafe(getHandlerName(), handler.getHandlerName())
				&& FormatUtil.equalsNullSafe(getFeedSource(), handler.getFeedSource())
				&& FormatUtil.equalsNullSafe(feedCacheKey, handler.feedCacheKey));

	}

	public String getFeedSource() {
		// Gives "" for a missing URI, so two handlers with null URIs compare equal in equals.
		return getFeedUri() != null ? getFeedUri().toString() : "";
	}

	public Uri getFeedUri() {
		return feedUri;
	}

	public String getHandlerName() {
		return handlerName;
	}

	/**
	 * Returns null unless a provider for authProviderId exists and supports feedUri. When the
	 * provider gives no "Authorization" header and a guest token exists, it adds "Bearer <token>"
	 * to a new list rather than to the provider's list.
	 */
	public HttpOptions getHttpURLConnectionOptions() {
		HttpOptions options = null;

		AuthProvider authProvider = ApplicationInstance.getCurrentInstance().getAuthManager().getAuthProvider(authProviderId);
		if (authProvider != null && authProvider.supportsUri(feedUri)) {
			options = new HttpOptions();
			options.headers = authProvider.getAuthHeaders();

			// add auth header if there is one
			boolean hasAuthHeader = false;
			if (options.headers != null) {
				for (Header header : options.headers) {
					if ("Authorization".equals(header.getName())) {
						hasAuthHeader = true;
						break;
					}
				}
			}
			if (!hasAuthHeader && ApplicationInstance.getRootInstance().getGuestToken() != null) {
				// go with guest authorization for now

				// bearer header
				final String bearerStr = String.format("Bearer %s", ApplicationInstance.getRootInstance().getGuestToken());
				BasicHeader bearerHeader = new BasicHeader("Authorization", bearerStr);
				ArrayList<Header> headers = new ArrayList<Header>();
				// existing headers
				if (options.headers != null) {
					headers.addAll(options.headers);
				}
				// add bearer token to headers
				headers.add(bearerHeader);
				// update header options with new headers including auth token
				options.headers = headers;
			}
		}

		return options;
	}

	public ContentParser getParser() {
		return null;
	}

	public boolean hasData() {
		return dataState == DataState.DOWNLOAD_COMPLETE;
	}

	public boolean isAuthorized() {
		return ApplicationInstance.getCurrentInstance().getAuthManager().isAuthorized(authProviderId);
	}

	/**
	 * With neither URI nor cache key it fails at once. Otherwise the endpoint may be null, which
	 * the overload accepts when a cache key exists.
	 */
	public boolean loadData() {
		boolean hasUri = true;
		if (feedUri == null && feedCacheKey == null) {
			hasUri = false;
			dataState = DataState.DOWNLOAD_FAILED;
		}
		final String endpoint = feedUri != null ? feedUri.toString() : null;
		return hasUri && loadData(endpoint);
	}


	/**
	 * Returns true without starting a request while already DOWNLOADING or DOWNLOAD_COMPLETE; this
	 * guard prevents duplicate loads.
	 */
	protected boolean loadData(String endpoint) {
		boolean hasEndpoint = true;
		if (endpoint == null && feedCacheKey == null) {
			hasEndpoint = false;
			dataState = DataState.DOWNLOAD_FAILED;
		} else if (dataState != DataState.DOWNLOADING && dataState != DataState.DOWNLOAD_COMPLETE) {
			dataState = DataState.DOWNLOADING;

			ApiManager apiManager = ApiManager.getInstance();
			if (feedCacheKey != null) {
				apiManager.loadCachedFeed(feedCacheKey, getHandlerName(), this);
			} else {
				apiManager.loadFeedWithRequest(endpoint, getHandlerName(), this, this.getHttpURLConnectionOptions());
			}
		}

		return hasEndpoint;
	}

	public void loadDataFailed(LoadFailure typeOfFailure) {
		dataState = DataState.DOWNLOAD_FAILED;
	}


	/**
	 * A successful refresh reloads the data, which works because onReceiveAuthEvent first resets
	 * dataState to NOT_LOADED. It also refreshes the APPS favorites when favorites are enabled.
	 * false does nothing here.
	 */
	protected void onAuthRefreshSucceeded(boolean success) {
		if (success) {
			// try reloading data
			loadData();

			if (ApplicationInstance.getRootInstance().isFavoritesEnabled()) {
				FavoritesManager.getInstance().getHandler(FavoritesType.APPS).refresh();
			}
		}

	}

	protected void onParseCompleted() {
		dataState = DataState.DOWNLOAD_COMPLETE;
	}


	/**
	 * Acts only on FINISHED and only when some provider is enabled. Unregistering here means each
	 * registration handles a single finish.
	 */
	protected EventType onReceiveAuthEvent(Intent intent) {
		EventType eventType = EventType.NONE;

		if (ApplicationInstance.getCurrentInstance().getAuthManager().getFirstEnabledProvider() != null) {
			eventType = (EventType) intent.getSerializableExtra("eventType");
			switch (eventType) {
				case FINISHED:
					isValidatingAuth = false;

					unregisterAuthReceiver();

					boolean success = intent.getBooleanExtra("success", false);
					if (success) {
						dataState = DataState.NOT_LOADED;
						onAuthRefreshSucceeded(true);
					} else {
						// auth refresh failed
						if (dataState != DataState.DOWNLOAD_COMPLETE) {
							loadDataFailed(LoadFailure.AUTH_FAILED);
						}
						onAuthRefreshSucceeded(false);
					}

					break;
				default:
					break;
			}
		}


		return eventType;
	}

	/**
	 * Returns true whenever no exception is thrown; parse errors propagate to FeedLoaded's catch.
	 */
	public boolean parseJson(String json) {
		createGsonBuilder().registerTypeAdapterFactory(HandlerTypeAdapterFactory.INSTANCE).create().fromJson(json, getClass());
		return true;
	}

	public void readFromParcel(Parcel in) {
		authProviderId = in.readString();

		ArrayList<String> list = new ArrayList<String>();
		in.readStringList(list);
		// An empty parcelled list comes back as null.
		authProviderIds = list.size() > 0 ? list : null;

		feedCacheKey = in.readString();
		// Enum.valueOf throws if the string is not a DataState name.
		dataState = Enum.valueOf(ActionHandler.DataState.class, in.readString());
	}

	/**
	 * Traced for a user with a SAP token: the first call sets login=false and refresh=true and
	 * refreshes normally; the second sets login=true and forces standard login; later calls do
	 * nothing. Without a token, the first call forces standard login and later calls do nothing.
	 */
	public void refreshAuthCredentialsWithProviderIds(List<String> providerIds, boolean forceStandardLogin) {
		// only retry once
		if (!hasAttemptedAuthLogin) {
			// check to see if logged in for standard auth method
			hasAttemptedAuthLogin = hasAttemptedAuthRefresh || !StringUtils2.isNotEmpty(ApplicationInstance.getCurrentInstance().getAppUser().getSapToken());
			hasAttemptedAuthRefresh = true;

			// try logging in through provider
			AuthProvider authProvider = ApplicationInstance.getCurrentInstance().getAuthManager().getAuthProvider(authProviderId);
			if (authProvider != null) {
				isValidatingAuth = true;
				registerAuthReceiver();
				authProvider.refreshCredentials(null, providerIds, hasAttemptedAuthLogin || forceStandardLogin);
			}
		}
	}


	protected void registerAuthReceiver() {
		// Local broadcasts stay inside the app process.
		LocalBroadcastManager.getInstance(TheChurchApp.getInstance()).registerReceiver(AUTH_PROVIDER_RECEIVER,
				new IntentFilter("authProviderEvent"));
	}

	public String toJson() {
		return createGsonBuilder().create().toJson(this);
	}

	protected void unregisterAuthReceiver() {
		LocalBroadcastManager.getInstance(TheChurchApp.getInstance()).unregisterReceiver(AUTH_PROVIDER_RECEIVER);
	}


	public void writeToParcel(Parcel out, int flags) {
		String feedUriString = feedUri != null ? feedUri.toString() : null;
		out.writeString(handlerName);
		out.writeString(feedUriString);
		out.writeString(authProviderId);
		out.writeStringList(authProviderIds);
		out.writeString(feedCacheKey);
		out.writeString(dataState.name());
	}


	/**
	 * One receiver per handler instance, so each handler registers and unregisters its own.
	 */
	private BroadcastReceiver AUTH_PROVIDER_RECEIVER = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			onReceiveAuthEvent(intent);
		}
	};

}
