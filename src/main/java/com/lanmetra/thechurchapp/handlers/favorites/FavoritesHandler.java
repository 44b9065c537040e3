/*
 * Keeps a favorites list in sync with a remote service, reusing the table loading of TableHandler.
 * refresh loads rows with a type filter, add sends a JSON POST or PATCH, and remove sends a DELETE
 * to the matching row's URL. Only one request runs at a time: add, remove and refresh start only
 * from allowed states and switch state to ACTION_PENDING. pendingActionType and
 * pendingActionObject record the request so that loadData can choose the URL and
 * getHttpURLConnectionOptions the method and body. Every outcome (error, auth result, HTTP status
 * or finished parse) ends in onPendingActionRequestFinished, which reports, updates push and home
 * settings, and then leaves state at READY_FOR_ACTION; add and remove then start a refresh.
 */
package com.lanmetra.thechurchapp.handlers.favorites;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.lanmetra.thechurchapp.AppResources.R;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.api.ApiManager;
import com.lanmetra.thechurchapp.handlers.app.AppHandler;
import com.lanmetra.thechurchapp.handlers.common.ActionHandler.DataState;
import com.lanmetra.thechurchapp.handlers.table.TableHandler;
import com.lanmetra.thechurchapp.handlers.table.TableRow;
import com.lanmetra.util.AppUtil;
import com.lanmetra.util.ApplicationInstance;
import com.lanmetra.util.NetworkUtil;
import com.lanmetra.util.PushRegistry;
import com.lanmetra.util.StringUtils2;
import com.lanmetra.util.http.HttpOptions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Manages the favorites service.
 */
public class FavoritesHandler extends TableHandler {

    /**
     * Broadcast action sent through LocalBroadcastManager when a refresh finishes successfully.
     */
    public static final String EVENT_TAG = "favoritesEvent";
    public static final String EVENT_TYPE = "eventType";
    //// PRIVATE DATA
    // constants
    private static final int MAX_RETRY_COUNT = 3;
    private static final String TAG = "FavoritesHandler";
    /**
     * Values carried under EVENT_TYPE; only REFRESHED is broadcast here.
     */
    public enum EventType {NONE, REFRESHED;}
    /** The request in flight or last made: the state of the favorites service. */
    public enum PendingActionType {UNKNOWN, NONE, ADD, REMOVE, REFRESH}

    /**
     * Gate for the public actions: add and remove require READY_FOR_ACTION, and refresh also
     * accepts NONE and UNKNOWN.
     */
    public FavoriteState state;
    // members
    private String baseUrl;
    private FavoritesType favoritesType;
    private PendingActionType pendingActionType;
    /**
     * The AppHandler, TableRow or ApplicationInstance being added or removed; cleared whenever a
     * request finishes.
     */
    private Object pendingActionObject;
    private int pendingActionRetryCount;
    private int prevHomeUploadAttemptCount;
    // constants
    private static final String KEY_RESOURCE_ID = "resource_id";
    private static final String KEY_IS_HOME = "is_home";
    private static final String KEY_FILTER_MEDIA_SERIES = "media-series";
    private static final String KEY_FILTER_MEDIA_ITEM = "media-item";
    private static final String KEY_APP = "app";
    private static final String KEY_TYPE = "type";

    //// CONSTRUCTION
    public FavoritesHandler(FavoritesType type) {
        state = FavoriteState.UNKNOWN;
        pendingActionType = PendingActionType.UNKNOWN;
        pendingActionRetryCount = 0;
        prevHomeUploadAttemptCount = 0;
        baseUrl = null;
        favoritesType = FavoritesType.UNKNOWN;

        //// check required data
        this.handlerName = "favorites";
        this.baseUrl = ApplicationInstance.getRootInstance().getFavoritesUrl();
        this.favoritesType = type;
        // Ready immediately, so the first add, remove or refresh is accepted.
        this.state = FavoriteState.READY_FOR_ACTION;

        //// check config
        if (ApplicationInstance.getRootInstance().isFavoritesEnabled()) {
            // Names of missing settings are joined with " and ", e.g. both absent gives
            // "favorites_url and auth_providers".
            List<String> missingList = new ArrayList<String>();
            if (ApplicationInstance.getRootInstance().getFavoritesUrl() == null) {
                missingList.add("favorites_url");
            }
            if (ApplicationInstance.getRootInstance().getAuthManager().getPrimaryProvider() == null) {
                missingList.add("auth_providers");
            }
            Log.d(TAG, String.format("Favorites disabled: Missing %s", TextUtils.join(" and ", missingList)));
		}
	}

    //// PRIVATE ACCESSORS
    private String getCurrentFilterName() {
        // Types other than the three listed give an empty filter, so the refresh URL ends in
        // "filter[type]=".
        String result = "";
        switch (favoritesType) {
            case APPS:
                result = KEY_APP;
                break;

            case MEDIA_ITEMS:
                result = KEY_FILTER_MEDIA_ITEM;
                break;

            case MEDIA_SERIES:
                result = KEY_FILTER_MEDIA_SERIES;
                break;
        }
        return result;
    }

    /**
     * Returns null when the object is the default app or has no resolvable name; otherwise it
     * fills the added or removed format string with the name.
     */
    private String getMessage(Object object, PendingActionType action) {
        String result = null;

        // check app
        boolean suppressMessage = false;
        if (object instanceof AppHandler) {
            AppHandler app = (AppHandler) object;
            suppressMessage = ApiManager.isDefaultApp(app);
        }

        if (!suppressMessage) {
            // attempt to load name
            String name = getNameForObject(object);

            // build message
            if (name != null) {
                int resid = 0;
                if (action == PendingActionType.REMOVE) {
                    resid = R.string.favorites_item_removed_format;
                } else {
                    resid = R.string.favorites_item_added_format;
                }
                String format = TheChurchApp.getInstance().getString(resid);
                result = String.format(format, name);
            }
        }

        return result;
    }

    /**
     * App handlers are named by the title of their registered instance; other objects give null.
     */
    private String getNameForObject(Object object) {
        String result = null;

        if (object instanceof AppHandler) {
            AppHandler handler = (AppHandler) object;
            if (ApplicationInstance.hasInstanceForKey(handler.appKey)) {
                ApplicationInstance instance = ApplicationInstance.getInstance(handler.appKey);
                result = instance.getTitle();
            }
        } else if (object instanceof TableRow) {
            TableRow row = (TableRow) object;
            result = row.getName();
        }

        return result;
    }

    private byte[] getPayloadForPendingAction() {
        byte[] result = null;

        // Only ADD sends a body. It is filled only for an ApplicationInstance, e.g.
        // {"type":"app","resource_id":key,"is_home":true}; any other object sends "{}", encoded
        // with the platform default charset.
        if (pendingActionType == PendingActionType.ADD) {
            Object object = pendingActionObject;

            // create json
            JsonObject json = new JsonObject();
            if (object instanceof ApplicationInstance) {
                // get app and fields
                AppHandler handler = (AppHandler) object;

                JsonPrimitive type = new JsonPrimitive(KEY_APP);
                json.add(KEY_TYPE, type);

                JsonPrimitive resId = new JsonPrimitive(handler.appKey);
                json.add(KEY_RESOURCE_ID, resId);

                JsonPrimitive isHome = new JsonPrimitive(new Boolean(ApiManager.isDefaultApp(handler) ));
                json.add(KEY_IS_HOME, isHome);
            }

            // convert to bytes
            result = json.toString().getBytes();
        }

        return result;
    }

    /**
     * A TableRow that wraps an AppHandler is resolved to that handler first, so app rows and app
     * handlers both compare by appKey; other rows use sapId.
     */
    private String getResourceIdForObject(Object object) {
        String result = null;

        // resolve
        if (object instanceof TableRow) {
            TableRow row = (TableRow) object;
            if (row.getHandler() != null) {
                if (row.getHandler() instanceof AppHandler) {
                    object = row.getHandler();
                }
            }
        }

        // convert
        if (object instanceof AppHandler) {
            AppHandler app = (AppHandler) object;
            result = app.appKey;
        } else if (object instanceof TableRow) {
            TableRow row = (TableRow) object;
            result = row.sapId;
        }

        return result;
    }

    /**
     * Builds baseUrl/sapId from the first row whose resource id matches ignoring case, e.g.
     * "B/42". It returns null when nothing matches or the object has no id.
     */
    private String getServiceUrlForObject(Object object) {
        String result = null;

        String resourceId = getResourceIdForObject(object);
        if (tableRows != null) {
            for (TableRow row : tableRows) {
                String rowId = getResourceIdForObject(row);
                if (rowId != null && rowId.equalsIgnoreCase(resourceId)) {
                    if (row.sapId != null) {
                        result = String.format("%s/%s", baseUrl, row.sapId);
                        break;
                    }
                }
            }
        }

        return result;
    }

    private boolean hasResourceId(String resourceId) {
        boolean result = false;

        if (resourceId != null) {
            if (tableRows != null) {
                for (TableRow row : tableRows) {
                    String rowId = getResourceIdForObject(row);
                    if (rowId != null && rowId.equalsIgnoreCase(resourceId)) {
                        result = true;
                        break;
                    }
                }
            }
        }

        return result;
	}

    //// PRIVATE METHODS
    private void onPendingActionRequestFinished() {
        // Cleared whenever a request ends, in both success and error paths.
        hasAttemptedAuthLogin = false;

        // handle actions
        if (state == FavoriteState.ACTION_PENDING) {
            // check for add or remove
            if (pendingActionType == PendingActionType.ADD || pendingActionType == PendingActionType.REMOVE) {
                // update push notifications
                if (pendingActionObject instanceof AppHandler) {
                    AppHandler handler = (AppHandler) pendingActionObject;
                    if (pendingActionType == PendingActionType.ADD) {
                        // Push registration follows the list: adding an app registers it and
                        // removing one unregisters it. Objects other than AppHandler are left
                        // alone.
                        PushRegistry.checkPushRegistration(handler);
                    } else {
                        PushRegistry.unregister(handler);
                    }
                }

                // show message
                String message = getMessage(pendingActionObject, pendingActionType);
                if (StringUtils2.isNotEmpty( message) ) {
                    AppUtil.showAppToast(message);
                }
            } else if (pendingActionType == PendingActionType.REFRESH) {
                // configure push notifications
                if (favoritesType == FavoritesType.APPS) {
                    // After a successful refresh of the apps list, the current app is registered
                    // for push if it is a favorite and has no registration yet.
                    ApplicationInstance instance = ApplicationInstance.getCurrentInstance();
                    if (hasResource(instance)) {
                        if (PushRegistry.getRegistered(instance) == null) {
                            PushRegistry.checkPushRegistration(instance);
                        }
                    }
                }

                // notify
                Intent intent = new Intent(EVENT_TAG);
                intent.putExtra(EVENT_TYPE, EventType.REFRESHED);
                LocalBroadcastManager.getInstance(TheChurchApp.getInstance()).sendBroadcast(intent);
            }
        } else if (state == FavoriteState.ERROR_DEFAULT || state == FavoriteState.ERROR_AUTH) {
            // show error
            if (pendingActionType == PendingActionType.ADD || pendingActionType == PendingActionType.REMOVE) {
                AppUtil.showAppToast(TheChurchApp.getInstance().getString(R.string.error_favorites_update) );
            }
        }

        // cleanup
        pendingActionObject = null;

        // set state
        if (pendingActionType == PendingActionType.ADD || pendingActionType == PendingActionType.REMOVE) {
            state = FavoriteState.READY_FOR_ACTION;
            refresh();
        } else {
            if (favoritesType == FavoritesType.APPS && state == FavoriteState.ACTION_PENDING && pendingActionType == PendingActionType.REFRESH) {
                state = FavoriteState.READY_FOR_ACTION;

                // sync default handler
                AppHandler favoritesDefaultHandler = getHomeHandler();
                String appDefaultHandlerKey = ApiManager.getDefaultAppKey();

                // If the list marks a home app that is not already the default, it becomes the
                // default handler.
                if (tableRows != null && tableRows.size() > 0 && favoritesDefaultHandler != null && !ApiManager.isDefaultApp(favoritesDefaultHandler)) {
                    prevHomeUploadAttemptCount = 0;
                    ApiManager.setDefaultHandler(favoritesDefaultHandler);
                } else {
                    if (tableRows != null && tableRows.size() <= 0) {}
                    // With no home app found and no default key set, a standalone app (not a
                    // utility build, not launched from a network app, not a container) makes
                    // itself the default.
                    if ( !ApiManager.isAppUtilityBuild() && !ApplicationInstance.getCurrentInstance().isLaunchedFromNetworkApp() && !ApplicationInstance.getCurrentInstance().isContainerApp() && !StringUtils2.isNotEmpty(appDefaultHandlerKey) ) {
                        prevHomeUploadAttemptCount = 0;
                        ApiManager.setDefaultHandler(ApplicationInstance.getCurrentInstance());
                    } else if(tableRows != null && tableRows.size() > 0) {
                        prevHomeUploadAttemptCount = 0;
                    }
                }

                ApplicationInstance instance = ApplicationInstance.getRootInstance();
                // Triggers are dispatched only while no showcase handler is active.
                if (instance.activeShowcaseHandler == null && state == FavoriteState.READY_FOR_ACTION) {
                    ApplicationInstance.getCurrentInstance().dispatchTriggers();
                }

            } else {
                // Refreshes of other favorite types, and failed refreshes, end here with no action
                // pending.
                pendingActionType = PendingActionType.NONE;
                state = FavoriteState.READY_FOR_ACTION;
            }
        }
    }

    private void updateServiceUrl() {
        switch (pendingActionType) {
            case REFRESH:
                // For example, a base URL "B" with type APPS gives "B?filter[type]=app".
                feedUri = StringUtils2.parseUri(TAG, String.format("%s?filter[%s]=%s", baseUrl, KEY_TYPE, getCurrentFilterName()));
                break;

            case ADD:
                // An object already in the list is updated at its own row URL (PATCH in the HTTP
                // options); a new one is posted to the base URL.
                if (hasResource(pendingActionObject)) {
                    feedUri = StringUtils2.parseUri(TAG, getServiceUrlForObject(pendingActionObject));
                } else {
                    feedUri = StringUtils2.parseUri(TAG, baseUrl);
                }
                break;

            case REMOVE:
                feedUri = StringUtils2.parseUri(TAG, getServiceUrlForObject(pendingActionObject));
                break;

            case NONE:
            default:
                break;
        }
	}

    //// PUBLIC OVERRIDES
    @Override
    public void FeedLoadError(Exception e) {
        super.FeedLoadError(e);

        // The count starts at 0 for each action, so a failing request is retried three times, four
        // attempts in all, before reporting ERROR_DEFAULT.
        if (pendingActionRetryCount < MAX_RETRY_COUNT) {
            pendingActionRetryCount++;
            // Marked not loaded before each reload, as every request path in this class does.
            dataState = DataState.NOT_LOADED;
            loadData();
        } else {
            state = FavoriteState.ERROR_DEFAULT;
            onPendingActionRequestFinished();
        }
    }

    @Override
    public void FeedLoaded(String url, int responseCode, Map<String, String> responseHeaders) {
		// An auth error with a provider set asks for new credentials, passing the comma-separated
		// ids from the header. For example, "a,b" gives [a, b], and a missing header gives null.
		// The result comes back through onAuthRefreshSucceeded.
		if( NetworkUtil.isAuthError(responseCode) && StringUtils2.isNotEmpty(authProviderId)) {
			String providersString = responseHeaders.get( "sap_login_provider_ids" );
			List<String> providers = null;
			if( StringUtils2.isNotEmpty(providersString) ) {
				providers = Arrays.asList( providersString.split("," ));
			}

			refreshAuthCredentialsWithProviderIds(providers, false);
		}
		else if( responseCode >= 400 ) {
			// Other 4xx and 5xx responses are not retried; the count is pushed to the maximum.
			pendingActionRetryCount = MAX_RETRY_COUNT;
			state = FavoriteState.ERROR_DEFAULT;
			onPendingActionRequestFinished();
		}
        // if we're adding or removing, we don't need to parse the response we would ordinarily need to parse.
		else if ( pendingActionType == PendingActionType.ADD || pendingActionType == PendingActionType.REMOVE) {
			onPendingActionRequestFinished();
		}
		else {
			// Refresh responses go to the table parser, and completion arrives in
			// onParseCompleted.
			super.FeedLoaded(url, responseCode, responseHeaders);
		}
	}

    //// PUBLIC METHODS
    public void add(Object object) {
        // Calls made while another request is pending are dropped, not queued.
        if (state == FavoriteState.READY_FOR_ACTION) {
            pendingActionRetryCount = 0;
            state = FavoriteState.ACTION_PENDING;
            pendingActionType = PendingActionType.ADD;
            pendingActionObject = object;
            dataState = DataState.NOT_LOADED;
            loadData();
        }
    }

	public AppHandler getHomeHandler() {
		AppHandler result = null;
		
		// search for home handler
		if (tableRows != null) {
			// The loop does not stop at the first match, so the last row whose app has isHome set
			// wins.
			for (TableRow currentRow : tableRows) {
				if (currentRow.getHandler() instanceof AppHandler) {
					AppHandler app = (AppHandler) currentRow.getHandler();
					if (app.isHome) {
						result = app;
					}
				}
			}
		}
		
		return result;
	}
	
	@Override
	public HttpOptions getHttpURLConnectionOptions() {
		HttpOptions options = super.getHttpURLConnectionOptions();
		
		switch (pendingActionType) {
			case ADD:
				// configure
				options.contentType = "application/json";
				// PATCH when the object already has a row in the list, POST otherwise, matching
				// the URL chosen in updateServiceUrl.
				options.method = (hasResource(pendingActionObject)) ? "PATCH" : "POST";
				options.body = getPayloadForPendingAction();
				break;
				
			case REMOVE:
				options.method = "DELETE";
				break;
				
			case NONE:
			case REFRESH:
			default:
				break;
		}
		
		return options;
	}
	
	public boolean hasResource(Object object) {
		String resourceId = getResourceIdForObject(object);
		return hasResourceId(resourceId);
	}
	
    //// OVERRIDES
    @Override
    public boolean loadData()
    {
        boolean loaded = false;

        //// check for feature flag
        if (ApplicationInstance.getRootInstance().isFavoritesEnabled())
        {
            //// set auth provider id
            authProviderId = ApplicationInstance.getRootInstance().getAuthManager().getPrimaryProvider().providerId;

            //// update service url
            updateServiceUrl();

            //// attempt to load data
            loaded = super.loadData();
        }
        else
        {
            //// mark loading as successful
            //// execute any necessary actions (this ends the current request)
            loaded = true;
            // With favorites switched off no request is sent; the pending action is finished right
            // away and reported as loaded.
            onPendingActionRequestFinished();
        }

        return loaded;
    }

    @Override
    protected void onAuthRefreshSucceeded(boolean providersChanged)
    {
        // Only a change of providers is worth retrying the same request; otherwise the action ends
        // as ERROR_AUTH.
        if (providersChanged) {
            // providers changed.. need to reset
            dataState = DataState.NOT_LOADED;
            loadData();
        } else {
            state = FavoriteState.ERROR_AUTH;
            onPendingActionRequestFinished();
        }
    }


	@Override
	protected void onParseCompleted() {
		super.onParseCompleted();
		// A refresh ends only after the base class has built the rows, so the home-app and push
		// steps see the new list.
		onPendingActionRequestFinished();
    }
	
	@Override
	public boolean parseJson(String json) {
		// If we just removed all favorites, set table rows to null
		if(tableRows != null && (json == null || json.length() <= 5)) {
			tableRows = null;
		}

		super.parseJson(json);
		return true;
	}
		
	public void refresh() {
		// ACTION_PENDING is the case that blocks here in practice, because the error states are
		// reset to READY_FOR_ACTION before onPendingActionRequestFinished returns.
		switch (state) {
            case READY_FOR_ACTION:
                // fall through

            case NONE:
                // fall through

            case UNKNOWN:
                // refresh service
                pendingActionRetryCount = 0;
                pendingActionType = PendingActionType.REFRESH;
                state = FavoriteState.ACTION_PENDING;
                dataState = DataState.NOT_LOADED;
                loadData();
                break;

            case ACTION_PENDING:
                // fall through
            case ERROR_DEFAULT:
                // fall through
            case ERROR_AUTH:
                // do nothing
                break;
		}
	}
	
	public void remove(Object object) {
		// Same gate and setup as add; the DELETE goes to the URL of the matching row.
		if (state == FavoriteState.READY_FOR_ACTION) {
			pendingActionRetryCount = 0;
			pendingActionType = PendingActionType.REMOVE;
			pendingActionObject = object;
			state = FavoriteState.ACTION_PENDING;
			dataState = DataState.NOT_LOADED;
			loadData();
		}
	}
}
