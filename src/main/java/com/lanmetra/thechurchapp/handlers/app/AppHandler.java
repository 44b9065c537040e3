/*
 * Routes navigation to an app by its key and builds two opt-in prompts. navigate takes one of
 * three paths from the inherited command field: register the device for push, make the keyed app
 * the default handler, or open the app (or go to its home section if it is already current). Each
 * dispatch method builds a two-button showcase prompt. Its first button carries a fresh AppHandler
 * with appKey and command set, so tapping it feeds back into navigate, while its second button has
 * no handler.
 */
package com.lanmetra.thechurchapp.handlers.app;

import android.content.Context;
import android.content.Intent;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lanmetra.thechurchapp.MainActivity;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.api.ApiManager;
import com.lanmetra.thechurchapp.dataObjects.DisplayOptions;
import com.lanmetra.thechurchapp.dataObjects.ImageSet;
import com.lanmetra.thechurchapp.handlers.common.HandlerType;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.common.NavigationItem;
import com.lanmetra.thechurchapp.handlers.common.NavigationItemStates;
import com.lanmetra.util.ApplicationInstance;
import com.lanmetra.util.AppUtil;
import com.lanmetra.util.PushRegistry;
import com.lanmetra.util.StringUtils2;
import com.lanmetra.widgets.showcase.PromptHandler;
import com.lanmetra.widgets.showcase.ShowcaseContentHandler;

import java.util.ArrayList;

public class AppHandler extends NavigationHandler {

	private static final String TAG = "AppHandler";
	
	/**
	 * These command values are matched against the inherited command field in navigate; any other
	 * value, including null, falls through to the open-app path.
	 */
	public static final String COMMAND_ENABLE_PUSH_NOTIFICATIONS = "enablePushNotifications";
	public static final String COMMAND_SET_AS_HOME = "setAsHome";

	/**
	 * Key of the target app, read from JSON "appkey"; while it is null, every branch of navigate
	 * does nothing.
	 */
	@Expose
	@SerializedName("appkey")
	public String appKey = null;

	@Expose
	@SerializedName("is_home")
	public boolean isHome;

	@Expose
	public NavigationItemStates states;

	/**
	 * Not serialized; while it is null, supportsPushNotifications returns false.
	 */
	public String pushTokenUrl;

	public AppHandler() {
		type = HandlerType.App;
		handlerName = "app";
	}

	public AppHandler(String appKey) {
		type = HandlerType.App;
		handlerName = "app";
		this.appKey = appKey;
	}

	@Override
	public boolean hasData() {
		return true;
	}

	/**
	 * Always false here, so in this class it never blocks push support.
	 */
	public boolean isLaunchedFromNetworkApp() {
		return false;
	}

	public String getPushTokenUrl() {
		return pushTokenUrl;
	}

	public void setPushTokenUrl(String pushTokenUrl) {
		this.pushTokenUrl = pushTokenUrl;
	}

	/**
	 * All four checks must pass: not an app-utility build, not launched from a network app, a push
	 * token URL set, and Play Services available.
	 */
	public boolean supportsPushNotifications() {
		return !ApiManager.isAppUtilityBuild() && !isLaunchedFromNetworkApp() && getPushTokenUrl() != null
				&& AppUtil.isPlayServicesAvailable(TheChurchApp.getInstance());
	}

	public DisplayOptions getDisplayOptions() {
		return null;
	}

	@Override
	public void navigate(final Context context, final int parentId, final int titleId) {
		// Both command branches look up the instance by key and act only if it exists and allows
		// the action; an unknown key is silently ignored.
		if (COMMAND_ENABLE_PUSH_NOTIFICATIONS.equals(this.command)) {
			if (this.appKey != null && ApplicationInstance.hasInstanceForKey(this.appKey)) {
				final ApplicationInstance instance = ApplicationInstance.getInstance(this.appKey);
				if (instance.supportsPushNotifications()) {
					PushRegistry.registerDeviceForPush(instance);
				}
			}
		} else if (COMMAND_SET_AS_HOME.equals(this.command)) {
			if (this.appKey != null && ApplicationInstance.hasInstanceForKey(this.appKey)) {
				final ApplicationInstance instance = ApplicationInstance.getInstance(this.appKey);
				if (instance.canBecomeHome()) {
					ApiManager.setDefaultHandler(instance);
				}
			}
		} else if (this.appKey != null) {
			final ApplicationInstance currentInstance = ApplicationInstance.getCurrentInstance();
			// The comparison ignores case, so a key that differs only in case still counts as the
			// current app.
			if (this.appKey.equalsIgnoreCase(currentInstance.getAppKey())) {
				// already inside this app: just go to its home section
				NavigationHandler.navigate("home", (String) null, TheChurchApp.getInstance());
			} else {
				// The key is upper-cased and stored back before launching; NEW_TASK with
				// CLEAR_TASK starts the app on a fresh task and removes the previous back stack.
				this.appKey = this.appKey.toUpperCase();
				MainActivity.launch(this.appKey, context, Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			}
		}
	}

	/**
	 * Shows a custom prompt asking the user to turn on
	 * push notifications for this app.
	 */
	public void dispatchPromptForPushNotification() {
		final ShowcaseContentHandler showcaseContent = new ShowcaseContentHandler();
		showcaseContent.title = "Don't miss anything";
		showcaseContent.body = String.format("Enable notifications to receive updates from %s", this.getTitle());
		final ArrayList<NavigationItem> navigationItems = new ArrayList<>();

		final NavigationItem turnOnNotificationsItem = new NavigationItem();
		turnOnNotificationsItem.title = "Turn on notifications";
		// The new handler's command selects the push-registration branch of navigate, so choosing
		// this button registers this same app key.
		final AppHandler enablePushNotificationsHandler = new AppHandler();
		enablePushNotificationsHandler.appKey = this.appKey;
		enablePushNotificationsHandler.command = AppHandler.COMMAND_ENABLE_PUSH_NOTIFICATIONS;
		turnOnNotificationsItem.setNavigationHandler(enablePushNotificationsHandler);

		final NavigationItem doNotSubscribeItem = new NavigationItem();
		// No navigation handler is attached to this choice.
		doNotSubscribeItem.title = "Not now";

		navigationItems.add(turnOnNotificationsItem);
		navigationItems.add(doNotSubscribeItem);

		showcaseContent.items = navigationItems;

		final ImageSet images = new ImageSet();
		final ImageSet.ImageSpec iconImage = new ImageSet.ImageSpec();
		// Icon side in pixels is 89 scaled by screen density and then truncated; for example,
		// density 2.0 gives 178 and density 1.5 gives 133.
		final int size = (int)(89f * TheChurchApp.getInstance().getResources().getDisplayMetrics().density);
		// The same size fills both dimension slots of the icon URL, which is keyed by appKey, and
		// the spec's width and height.
		iconImage.url = StringUtils2.resolveUrl(TAG,  String.format("https://artwork.imagehost.example/images/cdn/%s/%d/%d/ios/circle.png", this.appKey, size, size));
		iconImage.width = size;
		iconImage.height = size;
		images.add(iconImage);

		showcaseContent.images = images;
		showcaseContent.displayOptions = this.getDisplayOptions();

		// The prompt is shown on whichever activity is current, not on a passed-in context.
		final NavigationHandler showcaseHandler = new PromptHandler(showcaseContent);
		showcaseHandler.navigate(TheChurchApp.getCurrentActivity());
	}
	
	/**
	 * Shows a custom prompt asking if the user would
	 * like this app set as his or her home app.
	 */
	public void dispatchPromptForSetAsHome() {
		final ShowcaseContentHandler showcaseContent = new ShowcaseContentHandler();
		showcaseContent.title = "Your home";
		showcaseContent.body = String.format("%s will be set as your home for %s. It will automatically open when the app launches.", this.getTitle(), ApplicationInstance.getRootInstance().getTitle());
		final ArrayList<NavigationItem> navigationItems = new ArrayList<>();

		final NavigationItem okContinueItem = new NavigationItem();
		okContinueItem.title = "OK, continue";
		// The confirm button's handler carries the set-as-home command, so choosing it runs that
		// branch of navigate for this key.
		final AppHandler setAsHomeHandler = new AppHandler();
		setAsHomeHandler.appKey = this.appKey;
		setAsHomeHandler.command = AppHandler.COMMAND_SET_AS_HOME;
		okContinueItem.setNavigationHandler(setAsHomeHandler);

		final NavigationItem notNowItem = new NavigationItem();
		notNowItem.title = "Not now";

		navigationItems.add(okContinueItem);
		navigationItems.add(notNowItem);

		showcaseContent.items = navigationItems;

		final ImageSet images = new ImageSet();
		final ImageSet.ImageSpec iconImage = new ImageSet.ImageSpec();
		// The icon is sized the same way as in the push prompt.
		final int size = (int)(89f * TheChurchApp.getInstance().getResources().getDisplayMetrics().density);
		iconImage.url = StringUtils2.resolveUrl(TAG,  String.format("https://artwork.imagehost.example/images/cdn/%s/%d/%d/ios/circle.png", this.appKey, size, size));
		iconImage.width = size;
		iconImage.height = size;
		images.add(iconImage);

		showcaseContent.images = images;
		showcaseContent.displayOptions = this.getDisplayOptions();

		final NavigationHandler showcaseHandler = new PromptHandler(showcaseContent);
		showcaseHandler.navigate(TheChurchApp.getCurrentActivity());
	}
}
