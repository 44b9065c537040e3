/*
 * Tracks, per app key, whether the user agreed to push notifications, and drives device
 * registration and token upload. The app-key-to-Boolean map is stored as JSON in shared
 * preferences and reloaded before every read or write, so the static field mirrors the stored
 * copy. checkPushRegistration is the entry point: it re-sends the token for registered apps or
 * prompts once for unknown ones. registerDeviceForPush then reuses a cached token or fetches one
 * in the background before sendTokenToServer posts it.
 */
package com.lanmetra.util;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.google.gson.GsonBuilder;
import com.google.gson.InstanceCreator;
import com.google.gson.reflect.TypeToken;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.handlers.app.AppHandler;
import com.lanmetra.util.http.HttpTask;

import java.lang.reflect.Type;
import java.util.HashMap;

public class PushRegistry {
	
	/**
	 * A missing key means never asked, false means prompted but not registered, and true means
	 * registered.
	 */
	private static HashMap<String, Boolean> registry = new HashMap<String, Boolean>();
	/**
	 * Set when a background registration starts and never cleared in this class, so at most one
	 * such registration starts per process.
	 */
	private static boolean registering = false;
	
	private static void loadRegistry() {
			String registryString = TheChurchApp.getPreferences().getString("pushNotificationAppKeyRegistry", null);
			// With no stored JSON, the in-memory map is kept as it is.
			if(registryString != null) {
				GsonBuilder builder = createGson();
				registry = builder.create().fromJson(registryString, registryType());
			}
	}

    public static void checkPushRegistration(AppHandler appHandler) {
        // Skipped while the root instance has an active showcase handler. Storing false before
        // dispatching the prompt makes the prompt appear only once per app key; an app already
        // marked false gets no action.
        if (ApplicationInstance.getRootInstance().activeShowcaseHandler == null && appHandler != null && appHandler.supportsPushNotifications()) {
            if (PushRegistry.isRegistered(appHandler)) {
                PushRegistry.registerDeviceForPush(appHandler);
            } else if (PushRegistry.getRegistered(appHandler) == null) {
                PushRegistry.setRegistered(appHandler, false);
                appHandler.dispatchPromptForPushNotification();
            }
        }
    }
    
    public static void sendTokenToServer(AppHandler app, String token) {
    	postPushToken(app, token);
        // in container mode, post to both the current app and the container app
    	if (ApplicationInstance.getRootInstance().isContainerApp() && app != ApplicationInstance.getRootInstance()) {
    		postPushToken(ApplicationInstance.getRootInstance(), token);
        }
    }
    
	public static Boolean getRegistered(AppHandler handler) {
		if(handler != null && handler.appKey != null) {
			loadRegistry();
			return registry.get(handler.appKey);
		} else 
			return null;
	}

    public static boolean isRegistered(AppHandler handler) {
        Boolean registered = getRegistered(handler);
        // An unknown (null) entry reads as not registered.
        return registered != null ? registered : false;
    }
	
	private static void setRegistered(AppHandler handler, boolean registered) {
		if(handler != null && handler.appKey != null) {
			loadRegistry();
			// Reloading before the change and saving after it keeps a stale in-memory map from
			// overwriting keys stored elsewhere.
			registry.put(handler.appKey, new Boolean(registered));
			saveRegistry();
		}
	}
	
	public static void unregister(AppHandler handler) {
		if(handler != null && handler.appKey != null) {
			loadRegistry();
			registry.remove(handler.appKey);
			saveRegistry();
		}
	}
	
	private static void saveRegistry() {
		GsonBuilder builder = createGson();
		String json = builder.create().toJson(registry, registryType());
		SharedPreferences.Editor editor = TheChurchApp.getPreferences().edit();
		editor.putString("pushNotificationAppKeyRegistry", json);
		// commit() writes synchronously, so the preferences are on disk when this returns.
		editor.commit();
	}
	
	public static void registerDeviceForPush(AppHandler handler) {

		if (handler == null || !handler.supportsPushNotifications()) {
			return;
		}

		// The app is marked registered before any token exists, so a failed fetch still leaves
		// true, and a checkPushRegistration in a new process tries again.
		setRegistered(handler, true);

		final SharedPreferences prefs = TheChurchApp.getPreferences();

		String token = prefs.getString("PushDeviceToken", null);
		String lastAppVersion = prefs.getString("PushAppVersion", null);

		// The cached token is tied to the version code, so an app update forces a new
		// registration.
		final String appVersion = AppUtil.getVersionCode();

		// look for cached token.
		if (appVersion.equals(lastAppVersion) && token != null) {
			// If the token exists and we are still on same app version.
			sendTokenToServer(handler, token);
		} else {
			// Save/Register new Token

			final AppHandler finalAppHandler = handler;

			if ("GCM_SENDER_ID_PLACEHOLDER".length() > 0 && !registering) {
				registering = true;

				new AsyncTask<Void, Void, Void>() {
					@Override
					protected Void doInBackground(Void... params) {
						try {
							Log.d("PushUtil", "Trying to register for push notifications");
							com.google.android.gms.gcm.GoogleCloudMessaging gcm = com.google.android.gms.gcm.GoogleCloudMessaging.getInstance(TheChurchApp.getInstance());

							String token = gcm.register("GCM_SENDER_ID_PLACEHOLDER");
							if (token != null) {
								Log.d("PushUtil", "Got token");
								// Persist the regID - no need to register again.
								SharedPreferences.Editor editor = prefs.edit();
								// Token and version are saved together so the cache check above
								// matches on the next call.
								editor.putString("PushDeviceToken", token);
								editor.putString("PushAppVersion", appVersion);
								editor.commit();

								// Send this token to server as well
								sendTokenToServer(finalAppHandler, token);
							}
						}
						catch (Exception ex) {
							// If there is an error, don't just keep trying to register.
							String msg = "Failed to register for push notifications: " + ex.getMessage();
							Log.e("PushUtil", msg);
						}
						return null;
					}
				}.execute(new Void[0]);
			}
		}
	}

	private static void postPushToken(AppHandler handler, String token) {
		if (handler != null && handler.getPushTokenUrl() != null) {
			// The token goes out as a query parameter alongside the user install id.
			String url = String.format("%s?token=%s&suiid=%s", handler.getPushTokenUrl(), token, AppUtil.getUserInstallId());
			HttpTask request = new HttpTask(null);
			request.execute(url, null, null);
		}
	}
	
	private static Type registryType() {
		return new TypeToken<HashMap<String, Boolean>>() {}.getType();
	}
	
	private static GsonBuilder createGson() {
		GsonBuilder builder = new GsonBuilder();
		// Supplies a HashMap<String, Boolean> factory for the registry type that both load and
		// save use.
		builder.registerTypeAdapter(registryType(), new InstanceCreator<HashMap<String,Boolean>>() {
		    @Override
		    public HashMap<String, Boolean> createInstance(Type type) {
		        return new HashMap<String, Boolean>();
		    }
		});

		return builder;
	}

}
