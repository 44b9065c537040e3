package com.lanmetra.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MenuItem.OnMenuItemClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.lanmetra.thechurchapp.ErrorActivity;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.AppResources.R;
import com.lanmetra.thechurchapp.api.ApiManager;
import com.lanmetra.thechurchapp.auth.AuthProvider;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.favorites.FavoritesHandler;
import com.lanmetra.thechurchapp.handlers.favorites.FavoriteState;
import com.lanmetra.thechurchapp.handlers.favorites.FavoritesManager;
import com.lanmetra.thechurchapp.handlers.favorites.FavoritesType;
import com.lanmetra.thechurchapp.handlers.playlist.PlaylistLibrary;
import com.lanmetra.thechurchapp.handlers.table.TableRow;
import com.lanmetra.thechurchapp.media.AudioPlayer;
import com.lanmetra.widgets.TCAShareActionProvider;
import com.lanmetra.widgets.appMenu.AppMenuHandler;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Calendar;
import java.util.Date;
import java.util.UUID;

public class AppUtil {
	
	/**
	 * A cached reference to the current app context.
	 */
	private static Context currentContext = null;
	
	/**
	 * A cached reference to the main ActionBar icon.
	 */
	private static int cachedActionBarIconId = 0;
	
	/**
	 * A cached reference to the main notification small icon.
	 */
	private static int cachedNotificationIconId = 0;
	
	/**
	 * Returns the float value of the given resource id, or 1 if the resource is not a float.
	 */
	public static float getResourceFloat(int resourceId) {
		TypedValue value = new TypedValue();
		// Passing true resolves resource references, so a float reached through an alias is still
		// read as a float.
		TheChurchApp.getInstance().getResources().getValue(resourceId, value, true);
		if (value.type == TypedValue.TYPE_FLOAT) {
			// if value type is float, then use getFloat()
			return value.getFloat();
		} else {
			// otherwise, fall back to 1
			return 1.0F;
		}
	}	
	
	/**
	 * If the given context is an activity with an associated (embedded) ApplicationInstance,
	 * it is returned. Otherwise null is returned.
	 */
	public static ApplicationInstance getAssociatedInstance(Context context) {
		ApplicationInstance instance = null;
		if (context instanceof Activity) {
			String appKey = ((Activity)context).getIntent().getStringExtra("associated_appkey");
			// Both checks are needed: the extra must be non-empty and an instance must already be
			// registered under that key, otherwise the result stays null.
			if (StringUtils2.isNotEmpty(appKey) && ApplicationInstance.hasInstanceForKey(appKey)) {
				instance = ApplicationInstance.getInstance(appKey);
			}
		}
		return instance;		
	}
	
	/**
	 * Deletes the "sap" notification channel.
	 */
	public static void removeSapNotificationChannel() {
		// Notification channels exist only from API 26, so on older versions this does nothing.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
			// notification channels only exist on API 26+
			NotificationManager notificationManager = (NotificationManager) TheChurchApp.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
			notificationManager.deleteNotificationChannel("sap");
		}
	}
	
	/**
	 * Shows a toast message
	 */
	public static void showToast(Context context, String message) {
		Toast.makeText(context, message, Toast.LENGTH_SHORT).show();			
	}
	
	/**
	 * Shows a popup alert message
	 */
	public static void showAlert(Context context, String title, String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(title);
		builder.setMessage(message);
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	/**
	 * Attempts to open the given URL in the appropriate browser
	 */
	public static void openUrlInBrowser(Context context, URL linkUrl) {
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(linkUrl.toExternalForm()));
			context.startActivity(intent);
		} catch (Exception ex) {
			showToast(context, "Could not launch browser");
			Log.e("AppUtil", "Intent calling external browser failed", ex);
		}
	}	
	
	/**
	 * Updates the title and visibility of favorites menu items.
	 */
	public static void updateFavoritesMenuItems(Menu menu) {
		ApplicationInstance instance = ApplicationInstance.getCurrentInstance();
		FavoritesHandler appsHandler = FavoritesManager.getInstance().getHandler(FavoritesType.APPS);

		// favorites menu items
		MenuItem menuItem = menu.findItem(R.id.menuitem_favorites_addremove);
		if (menuItem != null) {
			// The item is hidden unless favorites are ready and enabled, the current instance has
			// a key, and that key differs from the default app key, compared ignoring case.
			boolean showMenuItem = false;
			
			// only show these menu items if appropriate
			if (appsHandler.state == FavoriteState.READY_FOR_ACTION && 
				ApplicationInstance.getRootInstance().isFavoritesEnabled() &&
				instance.appKey != null &&
				!instance.appKey.equalsIgnoreCase(ApiManager.getDefaultAppKey())) {
				
				// toggle title based on whether this instance has been added to favorites
				boolean showAdd = !appsHandler.hasResource(instance);
				// The title is decided by membership now; the click listener checks membership
				// again when tapped.
				int titleResId = showAdd ? R.string.favorites_action_add : R.string.favorites_action_remove;
				menuItem.setTitle(titleResId);
	
				showMenuItem = true;
			}			
			menuItem.setVisible(showMenuItem);
		}
		
		menuItem = menu.findItem(R.id.menuitem_set_as_home);
		if (menuItem != null) {
			boolean showMenuItem = false;
			
			// only show these menu items if appropriate
			if (appsHandler.state == FavoriteState.READY_FOR_ACTION && 
				ApplicationInstance.getRootInstance().isFavoritesEnabled() &&
				instance.appKey != null &&
				!instance.appKey.equalsIgnoreCase(ApiManager.getDefaultAppKey()) &&
				instance.canBecomeHome()) {
				
				// Same conditions as the favorites item, plus the instance must be able to become
				// home.
				showMenuItem = true;
			}			
			menuItem.setVisible(showMenuItem);			
		}		
	}

	/**
	 * Updates the actionbar menu items based on the current context.
	 */
	public static void updateActionBarMenu(Menu menu, Context context) {
		// check if the current activity's actionbar should be updated or not
		boolean updateActionBar = true;
		if (context instanceof Activity) {
			Activity activity = (Activity)context;
			if (activity.getIntent() != null) {
				Intent intent = activity.getIntent();
				// any value of suppress_actionbar suppresses the update
				if (intent.getStringExtra("suppress_actionbar") != null) {
					updateActionBar = false;
				}				
			}
		}
		if (updateActionBar) {
			// Only menus that are actually updated become the target of refreshOptionsMenu.
			currentContext = context;
			
			boolean showNowplaying = AudioPlayer.getInstance().isPlaybackActive() || AudioPlayer.getInstance().hasSavedPlaylist();
			MenuItem menuItem = menu.findItem(R.id.nowPlayingButton);
			// The item is added only when missing and removed only when present, so repeated calls
			// leave at most one now-playing item.
			if (menuItem == null && showNowplaying) {
				menuItem = menu.add(Menu.NONE, R.id.nowPlayingButton, Menu.NONE, R.string.nowplaying_button);
				menuItem.setIcon(R.drawable.title_bar_now_playing);
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			} else if (menuItem != null && !showNowplaying) {
				menu.removeItem(R.id.nowPlayingButton);                    
			}
			
			menuItem = menu.findItem(R.id.menuitem_search);
			// Search is hidden on activities opened with the media search association extra.
			boolean showSearch = ApplicationInstance.getSearchProviderInstance().isSearchEnabled() && !isMediaSearchAssociated(context);
			if (menuItem != null) {
				if (!showSearch) {
					menu.removeItem(R.id.menuitem_search);
				}
			} else {
				if (showSearch) {
					// Order 1 places search after items added with order 0.
					menuItem = menu.add(Menu.NONE, R.id.menuitem_search, 1, R.string.button_search);
					menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					menuItem.setIcon(R.drawable.button_actionbar_search);
				}
			}			
		}
	}
	
	public static void setStartMargin(ViewGroup.MarginLayoutParams layoutParams, int startMargin) {
		if (layoutParams != null) {
			// Start and end margins exist from API 17; older versions fall back to left and right,
			// which are not mirrored for right-to-left layouts.
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
				layoutParams.setMarginStart(startMargin);
			} else {
				layoutParams.leftMargin = startMargin;
			}
		}
	}
	
	public static void setEndMargin(ViewGroup.MarginLayoutParams layoutParams, int endMargin) {
		if (layoutParams != null) {
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
				layoutParams.setMarginEnd(endMargin);
			} else {
				layoutParams.rightMargin = endMargin;
			}
		}
	}
	
	/**
	 * Shows the soft keyboard for the given view and context.
	 */
	public static void showSoftKeyboard(EditText view, Context context) {
		if (view != null) {
			InputMethodManager mgr = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
			mgr.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
		}
	}	
	
	/**
	 * Shows a toast message using the app context
	 */
	public static void showAppToast(String message) {
		Toast.makeText(TheChurchApp.getInstance().getApplicationContext(), message, Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * Retrieves the app Context
	 */
	public static Context getAppContext() {
		return TheChurchApp.getInstance();
	}
	
	/**
	 * Does nothing.
	 */
	public static void emptyStub(Context context, String message) { }

	/**
	 * Provides an email form pre-populated with values
	 */
	public static void sendEmail(Context context, String subject, String content) {
        try {
			Intent intent = new Intent(Intent.ACTION_SEND);
			if (subject != null)
				intent.putExtra(Intent.EXTRA_SUBJECT, subject);
			if (content != null)
				intent.putExtra(Intent.EXTRA_TEXT, content);
			intent.setType("plain/text");
			((Activity)context).startActivity(Intent.createChooser(intent, context.getString(R.string.email_chooser)));
        } catch (Exception ex) {
        	showToast(context, "Could not launch email application");
			Log.e("AppUtil", "Could not send email", ex);
        }
	}

	/**
	 * Adds a default set of kebab menu items
	 */
	public static void addKebabMenuItems(Menu menu, Context context) {
		// The whole default set is built only once per menu, keyed on the presence of the title
		// item.
		if (menu.findItem(R.id.kebab_menu_title) == null) {
			// first add any custom menu items that come from the main config
			AppMenuHandler appMenu = new AppMenuHandler();
			appMenu.feedCacheKey = "kebab_menu";
			appMenu.loadData();
			
			// title
			if (menu.findItem(R.id.kebab_menu_title) == null) {
				MenuItem menuItem = menu.add(Menu.NONE, R.id.kebab_menu_title, 0, ApplicationInstance.getCurrentInstance().getTitle());
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
				// disable it so it can't be clicked
				menuItem.setEnabled(false);
			}				

			// now add any custom rows from a config
			int menuItemId = 1;
			if (appMenu.rows != null && appMenu.rows.size() > 0) {
				for(final TableRow row: appMenu.rows) {
					
					// sharing data
					SharingData sharingData = row.getSharingData();
					// A sharing row without content gets no item and does not consume an id.
					// Example: rows [share with content, empty share, navigation] get ids 1 and 2,
					// and the favorites item then gets order 3.
					if (sharingData != null) {
						if (sharingData.hasContent()) {
							if (menu.findItem(menuItemId) == null) {
								MenuItem menuItem = menu.add(Menu.NONE, menuItemId, menuItemId, row.getName());
								menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
								
								MenuItemCompat.setActionProvider(menuItem, new TCAShareActionProvider(context));
								TCAShareActionProvider.setupMenuItem(context, menuItem, sharingData, null);
							}
							menuItemId++;
						}						
					} else {
						// otherwise create a menuitem that will cause navigation
						if (menu.findItem(menuItemId) == null) {
							MenuItem menuItem = menu.add(Menu.NONE, menuItemId, menuItemId, row.getName());
							menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
							menuItem.setOnMenuItemClickListener(new OnMenuItemClickListener() {
								@Override
								public boolean onMenuItemClick(MenuItem menuItem) {
									// Navigation uses the app context, not the activity that owns
									// the menu.
									if (row.getHandler() instanceof NavigationHandler) {
										((NavigationHandler)row.getHandler()).navigate(getAppContext());
									}
									return true;
								}
							});
						}
						menuItemId++;
					}				
				}
			}
			
			// favorites handling
			if (menu.findItem(R.id.menuitem_favorites_addremove) == null) {
				// Added hidden; updateFavoritesMenuItems decides visibility and title.
				MenuItem menuItem = menu.add(Menu.NONE, R.id.menuitem_favorites_addremove, menuItemId, R.string.favorites_action_add);
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
				menuItem.setVisible(false);
				menuItem.setOnMenuItemClickListener(new OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem menuItem) {
						ApplicationInstance instance = ApplicationInstance.getCurrentInstance();
						FavoritesHandler appsHandler = FavoritesManager.getInstance().getHandler(FavoritesType.APPS);						
						// Membership is read at click time, so the tap always toggles the current
						// state.
						boolean showAdd = !appsHandler.hasResource(instance);
						if (showAdd) {
							appsHandler.add(instance);
						} else {
							appsHandler.remove(instance);
						}
						return true;
					}
				});				
			}
			// Incremented even when the favorites item already exists, so set-as-home always comes
			// one order later.
			menuItemId++;

			if (menu.findItem(R.id.menuitem_set_as_home) == null) {
				MenuItem menuItem = menu.add(Menu.NONE, R.id.menuitem_set_as_home, menuItemId, R.string.favorites_action_set_as_home);
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
				menuItem.setVisible(false);
				menuItem.setOnMenuItemClickListener(new OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem menuItem) {
						ApplicationInstance instance = ApplicationInstance.getCurrentInstance();
						// Checked again at click time because the instance may have changed since
						// the menu was shown.
						if (instance.canBecomeHome()) {
							instance.dispatchPromptForSetAsHome();
						}
						return true;
					}
				});
			}
		}
	}

	public static void notifyStub(final String str) {
		emptyStub(TheChurchApp.getInstance(), str);
	}

	/**
	 * Returns true if the given context refers to an activity that is associated with media search.
	 */
	public static boolean isMediaSearchAssociated(Context context) {
		if (!(context instanceof Activity)) {
			return false;
		}
		
		Activity activity = (Activity)context;
		String associated = activity.getIntent().getStringExtra("associated_mediasearch");
		if (StringUtils2.isNotEmpty(associated)) {			
			return true;
		}
		
		return false;
	}
	
	/**
	 * Attempts to locate icon resource with given name and returns the id of the found resource.
	 * If not found, the default icon is returned.
	 */
	private static int getIconResourceId(String resourceName) {
		// The drawable is looked up in the same package as the default icon.
		String packageName = TheChurchApp.getInstance().getResources().getResourcePackageName(R.mipmap.icon);		
		int id = TheChurchApp.getInstance().getResources().getIdentifier(resourceName, "drawable", packageName);
		// getIdentifier returns 0 when no resource has that name; the default icon is used
		// instead.
		if (id == 0) { id = R.mipmap.icon; }
		return id;
	}
	
	/**
	 * Opens search page in an internal browser
	 */
	public static void openSearch() {
		if (ApplicationInstance.getSearchProviderInstance().isSearchEnabled()) {
			NavigationHandler handler = NavigationHandler.CreateHandler("internalBrowser", ApplicationInstance.getSearchProviderInstance().getSearchUrl());
			// With no handler, the search page is not opened and nothing is reported.
			if (handler != null) {
				
				// pass on the id of the search provider's auth provider, if any
				AuthProvider authProvider = ApplicationInstance.getSearchProviderInstance().getAuthManager().getActiveProvider();
				handler.authProviderId = authProvider != null ? authProvider.providerId : null;
				
				// sets the associated app and media search parameters
				handler.setExtraWithRootAppAssociation();
				handler.setExtraWithMediaSearchAssociation();
				handler.setExtraWithSuppressActionBar();
				
				handler.navigate(TheChurchApp.getCurrentActivity());
			}
		}		
	}

	/**
	 * Starts the ErrorActivity class, optionally showing artwork indicating a possible issue
	 * if no internet connection is available.
	 */
	public static void startErrorActivity(Context context) {
		boolean isOnline = NetUtil.isOnline();
		boolean hasDownloads = PlaylistLibrary.hasCompletedDownloads();
		
		Intent intent = new Intent(context, ErrorActivity.class);
		// NO_HISTORY keeps the error screen off the back stack; CLEAR_TOP removes activities above
		// an existing ErrorActivity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("showDefaultRetryAction", true);
		// Now playing stays useful offline only if some download has finished.
		intent.putExtra("showNowPlayingButton", isOnline || hasDownloads);
		// Offline gets the no-internet artwork and text with an empty title; online leaves the
		// ErrorActivity defaults.
		if (!isOnline) {
            intent.putExtra("errorBackgroundImage", R.drawable.indicator_nointernet);
            intent.putExtra("errorTitleId", R.string.empty_string);
            intent.putExtra("errorTextId", R.string.failure_offline_text);
        }
				
		context.startActivity(intent);
	}

	public static void openUrlString(Context context, String url) {
		URL linkUrl = null;
		try {
			linkUrl = new URL(url);
		} catch (MalformedURLException e) {
			Log.e("AppUtil", "Malformed URL", e);
		}
		openUrlInBrowser(context, linkUrl);
	}
	
	/**
	 * Returns the version code string for this app.
	 */
	public static String getVersionCode() {
		PackageManager packageManager = getAppContext().getPackageManager();
		String packageName = getAppContext().getPackageName();
		int versionCode;
		// Returned as is when the package lookup fails.
		String myVersionCode = "Unavailable";
		try {
			PackageInfo pInfo = packageManager.getPackageInfo(packageName, 0);
			versionCode = pInfo.versionCode;
			myVersionCode = Integer.toString(versionCode);
		} catch (PackageManager.NameNotFoundException e) {
			Log.e("VersionCode", e.toString());
		}
		return myVersionCode;
	}

	/**
	 * Opens dialpad to place voice call 
	 */
	public static void dialPhoneNumber(Context context, String phoneNumber) {
		// Every non-digit is stripped, including a leading plus. Example: "+1 (555) 0100" becomes
		// "15550100".
		String tel = phoneNumber.replaceAll("\\D", "");
        try {
			Intent intent = new Intent(Intent.ACTION_DIAL);
			intent.setData(Uri.parse("tel:" + tel));			
			context.startActivity(intent);
        } catch (Exception ex) {
        	showToast(context, context.getString(R.string.error_cannot_place_call));			
			Log.e("AppUtil", "Call failed to " + tel, ex);
        }
	}

	/**
	 * Returns true if Google PlayServices are available, false otherwise.
	 */
	public static boolean isPlayServicesAvailable(Context context) {
		// Only a result of 0 counts as available.
		return com.google.android.gms.common.c_2.a().a(context) == 0;
	}

	/**
	 * Retrieves the package name
	 */
	public static String getPackageName() {
		return getAppContext().getPackageName();
	}
	
	/**
	 * Updates the security provider if Play Services are available.
	 */
	public static void updateSecurityProvider(Context context) {		
		if (isPlayServicesAvailable(context)) {
			// A failure is logged without the exception and not rethrown, so startup continues
			// either way.
			try {
				com.google.android.gms.e.a_2.a(context);
			} catch (Exception ex) {
				Log.e("SecurityException", "Could not update Security Provider.");
			}			
		}		
	}
	
	/**
	 * Returns the current date
	 */
	public static Date getCurrentDate() {
		Calendar calendar = Calendar.getInstance();
		Date currentDate = calendar.getTime();
		return currentDate;
	}
	
	/**
	 * Returns the current time in millis
	 */
	public static long getCurrentTimeMillis() {
		return getCurrentDate().getTime();
	}

	/**
	 * Returns a string containing the app's install uid.
	 */
	public static String getAppInstallUid() {
		long installUid = TheChurchApp.getPreferences().getLong("app_install_uid", 0);
		// 0 is the default for a missing key; any value not above 0 is treated as absent and
		// yields null.
		if (installUid > 0) {
			return String.valueOf(installUid);
		}
		return null;
	}
	
	/**
	 * Returns a string containing a unique id for this installation.
	 */
	public static String getUserInstallId() {
		// if no user install id exists, create and save one
		SharedPreferences pref = TheChurchApp.getPreferences();
		String install_id = pref.getString("user_install_id", null);

		// Generated on first call and saved with a synchronous commit, so later calls return the
		// same id.
		if (install_id == null) {
			install_id = UUID.randomUUID().toString();
			SharedPreferences.Editor editor = pref.edit();
			editor.putString("user_install_id", install_id);
			editor.commit();
		}
		
		return install_id;
	}

	/**
	 * Refreshes the options menu for the current activity.
	 */
	public static void refreshOptionsMenu() {
		// Only AppCompat activities are refreshed; any other cached context is ignored.
		if (currentContext != null && currentContext instanceof AppCompatActivity) {
			((AppCompatActivity)currentContext).supportInvalidateOptionsMenu();
		}
	}

	/**
	 * Returns the resource id for the ActionBar icon.
	 */
	public static int getActionBarIconResId() {
		// 0 means not yet looked up. The lookup never yields 0 because it falls back to the
		// default icon, so it runs once per process.
		if (cachedActionBarIconId == 0) {
			cachedActionBarIconId = getIconResourceId("icon_actionbar_app");
		}
		return cachedActionBarIconId;
	}
	
	/**
	 * Returns the resource id for the main notification small icon.
	 */
	public static int getNotificationIconResId() {
		// Cached in the same way as the action bar icon.
		if (cachedNotificationIconId == 0) {
			cachedNotificationIconId = getIconResourceId("icon_notification");
		}
		return cachedNotificationIconId;
	}
		
}
