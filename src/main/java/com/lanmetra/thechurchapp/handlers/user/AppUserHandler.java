/*
 * Runs account actions chosen by the command string: logOut signs out every provider and goes
 * home, updateSettings queues a PUT of this handler's JSON to updateUrl, and retryAuthAction asks
 * the matching auth provider for a token with this handler's code. Upload results, success or
 * failure, are sent back as a local broadcast on EVENT_TAG that AppUserFragment listens for. The
 * setting type, and thus the email or password form, comes from the sapId of the first setting.
 * The handler also lazily creates and caches its fragment, keeps a sap token mirrored in shared
 * preferences, and writes and reads its command, settings and updateUrl in a fixed parcel order.
 */
package com.lanmetra.thechurchapp.handlers.user;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;
import com.google.gson.reflect.TypeToken;
import com.lanmetra.thechurchapp.MainActivity;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.api.AsyncDataUploader;
import com.lanmetra.thechurchapp.auth.AuthManager;
import com.lanmetra.thechurchapp.auth.AuthProvider;
import com.lanmetra.thechurchapp.handlers.common.ActionHandler;
import com.lanmetra.thechurchapp.handlers.common.HandlerFragment;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.settings.Setting;
import com.lanmetra.thechurchapp.handlers.settings.SettingTypeAdapter;
import com.lanmetra.util.ApplicationInstance;
import com.lanmetra.util.StringUtils2;

import java.lang.reflect.Type;
import java.util.List;

public class AppUserHandler extends NavigationHandler {

	public static final String										EVENT_TAG						= "AppUserHandlerEvent";
	public static final String										KEY_SETTINGCHANGE_RESPONSE		= "settingChangeResponse";
	public static final String										KEY_SETTING_TYPE				= "settingType";

	private static final String										VALUE_APPUSER_EMAIL				= "app_user_email";
	private static final String										VALUE_APPUSER_PASSWORD			= "app_user_password";

	private static final String										COMMAND_LOGOUT					= "logOut";
	private static final String										COMMAND_UPDATESETTINGS			= "updateSettings";
	private static final String										COMMAND_RETRYAUTHACTION			= "retryAuthAction";

	/**
	 * Android rebuilds Parcelable objects through a static CREATOR field.
	 */
	public static final Parcelable.Creator<NavigationHandler>	CREATOR							= new NavigationHandler.HandlerCreator();

	@Expose
	public String																	code;
	
	// A list of one setting to be updated.
	@Expose
	public List<Setting>															settings;

	@Expose(serialize = false)
	private String																	updateUrl;

	protected HandlerFragment fragment = null;
	private String															sapToken;
	
	public static enum SettingType
	{
		NONE, EMAIL, PASSWORD;
	}

	public static AppUserHandler createWithJson(String json) {
		GsonBuilder gson = new GsonBuilder();
		return gson.create().fromJson(json, AppUserHandler.class);
	}

	/**
	 * Re-runs the navigation that was pending when authentication was needed, once the provider
	 * reports FINISHED; other event types keep the receiver registered.
	 */
	private BroadcastReceiver			RETRY_AUTH_ACTION_RECEIVER	= new BroadcastReceiver() {

																			@Override
																			public void onReceive(Context context, Intent intent) {
																				AuthProvider.EventType e = (AuthProvider.EventType) intent
																						.getSerializableExtra("eventType");
																				if (e == AuthProvider.EventType.FINISHED) {
																					LocalBroadcastManager.getInstance(TheChurchApp.getInstance())
																										.unregisterReceiver(RETRY_AUTH_ACTION_RECEIVER);
																					boolean success = intent.getBooleanExtra("success",
																														false);
																					if (success) {
																						ActionHandler handler = null;
																						try {
																							// The stored handler JSON is wrapped in brackets to
																							// form a one-element JSON array for
																							// ActionHandler.CreateHandler.
																							String json = String.format("[%s]",
																														AuthManager.lastHandlerJson);
																							handler = ActionHandler.CreateHandler(json);
																						} catch (Exception ex) {
																							// we couldn't deserialize the JSON, we won't perform
																							// the navigation
																						}

																						// Any parse failure leaves handler null, and
																						// handlers that are not NavigationHandler are
																						// ignored, so nothing navigates in those cases.
																						if (handler != null && handler instanceof NavigationHandler) {
																							((NavigationHandler) handler).navigate(context);
																						}
																					}
																				}
																			}
																		};

	/**
	 * Success and failure callbacks both send the raw response bytes; AppUserFragment's receiver
	 * decides the outcome from them.
	 */
	private void handleSettingChangeResponse(SettingType settingType, byte[] response) {

		Intent intent = new Intent(EVENT_TAG);
		intent.putExtra(KEY_SETTING_TYPE, settingType);
		intent.putExtra(KEY_SETTINGCHANGE_RESPONSE, response);
		LocalBroadcastManager.getInstance(TheChurchApp.getInstance()).sendBroadcast(intent);
	}

	@Override
	public GsonBuilder createGsonBuilder() {
		// Adds the SettingTypeAdapter factory so settings and their values serialise in the
		// server's format; parceling and the fragment use this builder too.
		return super.createGsonBuilder().registerTypeAdapterFactory(SettingTypeAdapter.FACTORY);
	}

	@Override
	public HandlerFragment getFragment() {
		// Created once and reused until resetFragment drops it.
		if (fragment == null)
			fragment = new AppUserFragment(this);
		return fragment;
	}

	public String getSapToken() {
		// An empty in-memory token is refilled from the sap_token preference when that key exists;
		// otherwise null or the empty value is returned.
		if (StringUtils2.isEmpty(sapToken)) {
			SharedPreferences prefs = TheChurchApp.getPreferences();
			if (prefs.contains("sap_token")) {
				sapToken = prefs.getString("sap_token", null);
			}
		}
		return sapToken;
	}

    public SettingType getSettingType() {
		SettingType settingType = SettingType.NONE;
		if (StringUtils2.isNotEmpty(settings)) {
			// Only the first setting decides: app_user_password means PASSWORD, app_user_email
			// means EMAIL, anything else or an empty list means NONE.
			String key = settings.get(0).sapId;
			if (VALUE_APPUSER_PASSWORD.equals(key)) {
				settingType = SettingType.PASSWORD;
			} else if (VALUE_APPUSER_EMAIL.equals(key)) {
				settingType = SettingType.EMAIL;
			}

		}
		return settingType;
	}

	@Override
	public void navigate(Context context, int requestCode, int roundRobinPosition) {

		if (COMMAND_LOGOUT.equals(command)) {
			ApplicationInstance.getCurrentInstance().getAuthManager().logoutAll();
			NavigationHandler.navigate("home", (String) null, TheChurchApp.getInstance());
		} else if (COMMAND_UPDATESETTINGS.equals(command) && StringUtils2.isNotEmpty(settings)) {

			Setting setting = settings.get(0);
			if (setting.value != null) {

				// Captured before the upload is queued so the asynchronous callbacks report the
				// type the upload was sent for.
				final SettingType settingType = this.getSettingType();

				final AsyncDataUploader.QueuedUpload queuedUpload = new AsyncDataUploader.QueuedUpload();
				queuedUpload.authProviderId = authProviderId;
				queuedUpload.url = this.updateUrl;
				// The body is this handler's JSON, including the setting value AppUserFragment
				// wrote just before calling navigate.
				queuedUpload.data = this.toJson();
				queuedUpload.method = "PUT";
				// The id is Settings_ followed by the setting's feature type name, so every change
				// of that feature type shares the same upload id.
				queuedUpload.uploadId = String.format("Settings_%s", setting.featureType.name());

				queuedUpload.listener = new AsyncDataUploader.QueuedUpload.UploadCallback() {
					@Override
					public void onQueueItemComplete(AsyncDataUploader.QueuedUpload item, byte[] response) {
						handleSettingChangeResponse(settingType, response);
					}

					@Override
					public void onQueueItemFailed(AsyncDataUploader.QueuedUpload item, byte[] data) {
						handleSettingChangeResponse(settingType, data);
					}
				};

				AsyncDataUploader.getInstance().queueItem(queuedUpload);
				// The item is queued first and then the queue is told to send.
				AsyncDataUploader.transmitQueuedItems();
			} else {
				// With no value yet, as on first opening, the base navigation runs, which
				// presumably shows the setting screen.
				super.navigate(context, requestCode, roundRobinPosition);
			}
		} else if (COMMAND_RETRYAUTHACTION.equals(command) && authProviderId != null) {
			AuthProvider authProvider = ApplicationInstance.getCurrentInstance().getAuthManager().findProvider(authProviderId);
			if (authProvider != null) {
				// The retry receiver is only registered from MainActivity and only when a previous
				// handler's JSON is saved to re-run.
				boolean isLoginView = context instanceof MainActivity;
				if (isLoginView && StringUtils2.isNotEmpty(AuthManager.lastHandlerJson)) {
					LocalBroadcastManager.getInstance(TheChurchApp.getInstance())
										.registerReceiver(RETRY_AUTH_ACTION_RECEIVER, new IntentFilter("authProviderEvent"));
				}
				// The pending provider id is set before requesting the token so the auth manager
				// can match the result to this provider.
				ApplicationInstance.getCurrentInstance().getAuthManager().pendingProviderId = authProviderId;
				authProvider.requestToken(String.format("code=%s", this.code));
			}
		}
	}

	@Override
	public void readFromParcel(Parcel in) {
		// Fields are read in exactly the order writeToParcel writes them: base fields, command,
		// settings JSON, updateUrl; any change must be made to both methods.
		super.readFromParcel(in);

		command = in.readString();

		String settingsJson = in.readString();
		Type settingsType = new TypeToken<List<Setting>>() {}.getType();
		settings = createGsonBuilder().create().fromJson(settingsJson, settingsType);
		updateUrl = in.readString();
	}

	@Override
	public void resetFragment() {
		fragment = null;
	}

	public void setSapToken(String sapToken) {
		this.sapToken = sapToken;
		SharedPreferences.Editor editor = TheChurchApp.getPreferences().edit();
		if (StringUtils2.isNotEmpty(this.sapToken)) {
			editor.putString("sap_token", this.sapToken);
		} else {
			editor.remove("sap_token");
		}
		// commit writes the preference synchronously, so the token is stored before this method
		// returns.
		editor.commit();
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		super.writeToParcel(out, flags);

		out.writeString(command);

		String settingsJson = createGsonBuilder().create().toJson(this.settings);
		out.writeString(settingsJson);
		out.writeString(updateUrl);
	}

	
}
