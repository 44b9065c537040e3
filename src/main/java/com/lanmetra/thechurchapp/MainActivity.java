/*
 * Hosts a church app's main screen. It resolves an app key to a setup feed, parses that feed into
 * an ApplicationStructure, and shows the structure's navigation items as pages of a ViewPager,
 * which can be mirrored as action bar tabs. Control runs onCreate → loadAppByKey → onSuccess or
 * onError → FeedLoaded or FeedLoadError → startAppLaunch → initializeContent, and a splash or
 * loading layout stays up until the pager replaces it. These steps share the structure field,
 * which is retained across configuration changes so a recreated activity can skip the network
 * round trip.
 */
package com.lanmetra.thechurchapp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.databinding.DataBindingUtil;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.google.gson.Gson;
import com.lanmetra.thechurchapp.api.ApiManager;
import com.lanmetra.thechurchapp.api.FeedCallback;
import com.lanmetra.thechurchapp.api.ResultCallback;
import com.lanmetra.thechurchapp.handlers.app.AppHandler;
import com.lanmetra.thechurchapp.handlers.common.ActionHandler;
import com.lanmetra.thechurchapp.handlers.common.HandlerFragment;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.common.NavigationItem;
import com.lanmetra.thechurchapp.handlers.common.ViewState;
import com.lanmetra.thechurchapp.handlers.favorites.FavoritesManager;
import com.lanmetra.thechurchapp.handlers.favorites.FavoritesType;
import com.lanmetra.thechurchapp.handlers.playlist.PlaylistLibrary;
import com.lanmetra.thechurchapp.media.AudioPlayer;
import com.lanmetra.thechurchapp.s_7NXQJS.R;
import com.lanmetra.util.AppShortcutManager;
import com.lanmetra.util.AppUtil;
import com.lanmetra.util.ApplicationInstance;
import com.lanmetra.util.FormatUtil;
import com.lanmetra.util.ScreenUtils;
import com.lanmetra.util.StringUtils2;
import com.lanmetra.util.ThemeUtil;
import com.lanmetra.util.ViewUtils;
import com.lanmetra.util.cast.CastManager;
import com.lanmetra.util.image.ImageLoader;
import com.lanmetra.util.trigger.TriggerKey;
import com.lanmetra.widgets.FadingTextView;
import com.lanmetra.widgets.appMenu.AppMenu;

import java.net.URL;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class MainActivity extends BaseActivity implements FeedCallback, ResultCallback {
	/**
	 * Set in onCreate; startAppLaunch measures the splash time against it.
	 */
	private long startTime = 0;
	private int selectedTab = 0;
	private TabPagerAdapter pagerAdapter = null;
	private ApplicationStructure structure = null;
	private View.OnClickListener titleClickListener = null;
	/**
	 * Becomes true at the end of initializeContent; the delayed runnable in startAppLaunch and
	 * showLoadingView both check it, so built content is neither rebuilt nor covered by a loading
	 * layout.
	 */
	public boolean contentInitialized = false;

	/**
	 * Saves the current app stack before switching, so a Cancel on the loading view can restore
	 * it; initializeContent discards the saved stack once content is built. Sub apps open
	 * SubAppMainActivity instead, and the key travels as the "appKey" extra that onCreate reads.
	 */
	public static void launch(String appKey, Context context, int intentFlags) {
		ApplicationInstance.saveStack();
		ApplicationInstance appInstance = ApplicationInstance.getInstance(appKey);
		Class activityClass = MainActivity.class;
		if (appInstance.getIsSubApp()) {
			activityClass = SubAppMainActivity.class;
		}

		Intent intent = new Intent(context, activityClass);
		intent.addFlags(intentFlags);
		intent.putExtra("appKey", appKey);
		context.startActivity(intent);
		// Zero enter and exit animations make the switch look like an in-place swap; a
		// non-Activity context has no pending transition to override.
		if (context instanceof Activity) {
			((Activity)context).overridePendingTransition(0, 0);
		}
	}

	/**
	 * Supplies the pager with one fragment per navigation item, up to five, and with the bottom
	 * bar enabled keeps action bar tabs in step with the pager. Tab callbacks and pager callbacks
	 * both end in selectPage, which loads the page's data and tells its fragment it is visible.
	 */
	public static class TabPagerAdapter extends FragmentStatePagerAdapter implements ViewPager.OnPageChangeListener, ActionBar.TabListener {
		private List<NavigationItem> navigationItems = null;
		private final MainActivity activity;
		private final ViewPager pager;
		private final ActionBar actionBar;

		public TabPagerAdapter(MainActivity activity, ViewPager pager) {
			super(activity.getSupportFragmentManager());
			this.actionBar = activity.getSupportActionBar();
			this.activity = activity;
			this.pager = pager;
			this.pager.setAdapter(this);
			this.pager.addOnPageChangeListener(this);
		}

		public NavigationItem currentNavigationItem() {
			int position = this.getCurrentPosition();
			// Returns null only for a negative pager position; it expects setNavigationItems to
			// have supplied a non-null list.
			NavigationItem currentNavItem = (position >= 0) ? navigationItems.get(position) : null;
			return currentNavItem;
		}

		private void notifyFragmentDeselected(int position) {
			// getItem asks the handler for a fragment instead of looking up the attached one, so
			// the hide notice goes to whatever fragment the handler returns.
			Fragment oldFragment = this.getItem(position);
			if (oldFragment != null && oldFragment instanceof HandlerFragment) {
				((HandlerFragment) oldFragment).onUserVisibilityChanged(false);
			}
		}

		public void setCurrentPage(int index) {
			int currentPosition = this.getCurrentPosition();
			// The old page is told it is hidden only when a valid, different page was current, so
			// selecting the same index again sends no hide.
			if (currentPosition >= 0 && currentPosition != index) {
				this.notifyFragmentDeselected(currentPosition);
			}
			selectPage(index);
		}

		public void setNavigationItems(List<NavigationItem> navigationItems) {
			this.navigationItems = navigationItems;
			if (navigationItems != null && ApplicationInstance.getCurrentInstance().displayOptions.showBottomBar) {
				int index = 0;
				for (NavigationItem item : this.navigationItems) {
					// Only the first five items get tabs, matching getCount; a name longer than
					// ten characters, such as an eleven-letter one, is broken near its middle onto
					// two lines to fit the tab.
					if (index < 5) {
						String name = item.getName();
						if (name != null && name.length() > 10) {
							name = FormatUtil.breakLineNearMiddle(name);
						}
						ActionBar.Tab tab = this.actionBar.newTab().setText(name).setTabListener(this);
						actionBar.addTab(tab);
						index++;
					} else {
						break;
					}
				}
			}
			// Also runs for a null list, which drops the pager to zero pages.
			this.notifyDataSetChanged();
		}

		public int getCurrentPosition() {
			return this.pager.getCurrentItem();
		}

		private void loadPageData(int position) {
			// Throws on a null list; both callers check navigationItems first.
			NavigationHandler handler = this.navigationItems.get(position).getNavigationHandler();
			if (handler != null) {
				handler.loadData();
			}
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Before the page's fragment is destroyed, its item is given handler.copy(), so a
			// later getItem for that position asks the copy for a fragment, not the handler that
			// owned the destroyed one.
			if (this.navigationItems != null) {
				NavigationItem item = this.navigationItems.get(position);
				NavigationHandler handler = item.getNavigationHandler();
				if (handler != null) {
					item.setNavigationHandler(handler.copy());
				}
				super.destroyItem(container, position, object);
			}
		}

		@Override
		public int getCount() {
			int count = 0;
			if (this.navigationItems != null) {
				// Example: eight navigation items give min(8, 5) = 5 pages, and items past the
				// fifth are never paged.
				count = Math.min(this.navigationItems.size(), 5);
			}
			return count;
		}

		@Override
		public Fragment getItem(int position) {
			Fragment fragment = null;
			if (this.navigationItems != null) {
				Log.d("MainActivity", "getItem(" + position + ")");
				NavigationHandler handler = this.navigationItems.get(position).getNavigationHandler();
				// An item without a handler still gets a page, an ErrorFragment, so page positions
				// stay aligned with list indexes.
				if (handler != null) {
					fragment = handler.getFragment();
				} else {
					fragment = new ErrorFragment();
				}
			}
			return fragment;
		}

		@Override
		public void onPageScrollStateChanged(int state) {}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

		@Override
		public void onPageSelected(int position) {
			if (this.navigationItems != null) {
				Log.d("MainActivity", "onPageSelected(" + position + ")");
				// In tab mode the tab is selected to match the swiped page; without tabs,
				// setCurrentPage runs the same selection path a tab tap would.
				if (ApplicationInstance.getCurrentInstance().displayOptions.showBottomBar) {
					actionBar.setSelectedNavigationItem(position);
					loadPageData(position);
				} else {
					setCurrentPage(position);
				}
			}
		}

		@Override
		public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {}

		private void selectPage(int position) {
			if (this.navigationItems != null) {
				Log.d("MainActivity", "onTabSelected(" + position + ")");
				this.pager.setCurrentItem(position);
				loadPageData(position);
				if (ApplicationInstance.getCurrentInstance().displayOptions.showBottomBar) {
					this.activity.onResult(ApplicationInstance.getCurrentInstance().getTitle());
				}
				Fragment fragment = this.getItem(position);
				if (fragment != null && fragment instanceof HandlerFragment) {
					((HandlerFragment) fragment).onUserVisibilityChanged(true);
				}
				NavigationHandler handler = this.navigationItems.get(position).getNavigationHandler();
				// The title becomes clickable only if the page's handler supports the title action
				// item; a page without a handler leaves the previous setting as it was.
				if (handler != null) {
					this.activity.setTitleClickable(handler.supportsActionItem(R.id.actionbar_title));
				}
			}
		}

		@Override
		public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
			selectPage(tab.getPosition());
		}

		@Override
		public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
			// The tab position is also the pager position, so the fragment being left is found by
			// index.
			notifyFragmentDeselected(tab.getPosition());
		}
	}

	/**
	 * Clears the action bar's own title so only the custom title view shows text, and starts that
	 * view unclickable. The listener is stored, not attached: setTitleClickable attaches it per
	 * page, and on each click it looks up the handler of the page current at that moment.
	 */
	private void initTitleBar() {
		FadingTextView titleView = (FadingTextView) this.findViewById(R.id.actionbar_title);
		this.getSupportActionBar().setTitle(null);
		if (titleView != null) {
			ApplicationInstance instance = ApplicationInstance.getCurrentInstance();
			titleView.setText(instance.getTitle());
			titleView.setClickable(false);
		}
		final MainActivity activity = this;
		this.titleClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				NavigationItem currentNavItem = (activity.pagerAdapter != null) ? activity.pagerAdapter.currentNavigationItem() : null;
				NavigationHandler handler = (currentNavItem != null) ? currentNavItem.getNavigationHandler() : null;
				if (handler != null) {
					handler.onActionItemClicked(R.id.actionbar_title);
				}
			}
		};
	}

	/**
	 * Builds the pager screen from this.structure, which must already be set, and does nothing
	 * while the activity is not active.
	 */
	private void initializeContent() {
		Log.i("MainActivity", "initializeContent()");
		ApplicationInstance.removeSavedAppStack();
		if (this.isActive()) {
			if (!ScreenUtils.isTablet()) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
			}
			// A queued app handler switches to another app instead of showing this one's content
			for (ActionHandler actionHandler : TheChurchApp.handlerQueue) {
				if (actionHandler instanceof AppHandler) {
					// Returning right after the removal means the for-each never advances over the
					// changed list, and none of this app's content is built.
					TheChurchApp.handlerQueue.remove(actionHandler);
					AppHandler appHandler = (AppHandler)actionHandler;
					if (StringUtils2.hasValue(appHandler.appKey)) {
						this.loadAppByKey(appHandler.appKey);
					}
					return;
				}
			}

			ViewPager pager = new ViewPager(this);
			this.pagerAdapter = new TabPagerAdapter(this, pager);
			pager.setId(R.id.viewPager);
			// With at most five pages, a limit of four keeps every page alive, since from any page
			// the others are at most four positions away.
			pager.setOffscreenPageLimit(4);
			this.pagerAdapter.setNavigationItems(this.structure.navigationItems);

			if (this.hasAppMenu()) {
				this.appMenu = AppMenu.create(this);
			}

			final ActionBar actionBar = this.getSupportActionBar();
			if (ApplicationInstance.getCurrentInstance().displayOptions.showTopBar) {
				ThemeUtil.resetTheme(this);
			}
			if (actionBar != null) {
				if (this.appMenu != null && this.appMenu.getDrawerToggle() != null) {
					// With a drawer toggle the menu button is registered for the side menu
					// trigger; without one the home-as-up arrow is turned off.
					ApplicationInstance.getCurrentInstance().getTriggerManager().registerView(TriggerKey.SIDEMENU, R.id.app_menu_button);
				} else {
					actionBar.setDisplayHomeAsUpEnabled(false);
				}

				// Tab mode lets the action bar drive selection; without tabs the first page is
				// selected by hand so its data loads and its fragment is told it is visible.
				if (ApplicationInstance.getCurrentInstance().displayOptions.showBottomBar) {
					actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
				} else if (this.pagerAdapter.getCurrentPosition() <= 0) {
					this.pagerAdapter.setCurrentPage(0);
				}

				if (ApplicationInstance.getCurrentInstance().displayOptions.showTopBar) {
					if (!actionBar.isShowing()) {
						actionBar.show();
					} else {
						pager.postDelayed(new Runnable() {
							@Override
							public void run() {
								actionBar.show();
							}
						}, 100);
					}
				}
			}

			// Remaining queued handlers run in queue order, taking the head and removing it before
			// selecting it, so the loop ends only when the queue is empty.
			while (TheChurchApp.handlerQueue.size() > 0) {
				ActionHandler actionHandler = TheChurchApp.handlerQueue.get(0);
				TheChurchApp.handlerQueue.remove(actionHandler);
				this.selectHandler(actionHandler);
			}

			this.setContentView(pager);

			CastManager.initialize();

			// The app favorites list is refreshed only while the home instance is the current one.
			if (ApplicationInstance.getCurrentInstance() == ApplicationInstance.getHomeInstance()) {
				FavoritesManager.getInstance().getHandler(FavoritesType.APPS).refresh();
			}

			this.contentInitialized = true;
		}
	}

	private void showDebugMode() {
		AppUtil.notifyStub("Debug mode is ON");
	}

	@Override
	public void FeedLoadError(Exception e) {
		Log.e("MainActivity", "Structure Load Error: " + e.toString());
		// Only an active activity opens the error screen and finishes; otherwise the error is only
		// logged.
		if (this.isActive()) {
			AppUtil.startErrorActivity(this);
			this.finish();
		}
	}

	@Override
	public void FeedLoaded(String feed, int statusCode, Map<String, String> responseHeaders) {
		// Content that looks like XML goes through the structure's StructureParser, anything else
		// through a Gson made from the structure's own builder. Any exception drops the structure
		// and hands off to FeedLoadError; on success the launch count rises only for a standalone,
		// non-sub app, and startAppLaunch runs unless the instance blocks launch.
		boolean result = false;
		Exception error = null;
		this.structure = ApplicationInstance.getCurrentInstance().getStructure();
		try {
			if (StringUtils2.isXml(feed)) {
				StructureParser parser = (StructureParser) this.structure.getParser();
				// With no parser the structure is left as it was and the load still counts as a
				// success.
				if (parser != null) {
					parser.parse(feed, this.structure);
				}
			} else {
				Gson gson = this.structure.createGsonBuilder().create();
				gson.fromJson(feed, this.structure.getClass());
			}
			result = true;
		} catch (Exception e) {
			error = e;
		}
		if (!result) {
			if (error == null) {
				error = new Exception("Structure failed to load");
			}
			this.structure = null;
			this.FeedLoadError(error);
		} else {
			if (!ApiManager.isAppUtilityBuild() && !ApplicationInstance.getCurrentInstance().getIsSubApp()) {
				TheChurchApp.incrementLaunchCount();
			}

			if (!ApplicationInstance.getCurrentInstance().getBlockAppLaunch()) {
				this.startAppLaunch();
			}
		}
	}

	/**
	 * Searches the whole navigation list, not just the five paged items, by equals. A match
	 * switches to that tab or page; with no match the handler opens as its own screen, stamped
	 * with the current time in milliseconds under "sapTimestamp" and given an error string
	 * resource for navigateOrShowError.
	 */
	public void selectHandler(ActionHandler handler) {
		if (handler != null && handler instanceof NavigationHandler) {
			NavigationHandler navigationHandler = (NavigationHandler) handler;
			// Find the tab that shows this handler, if any.
			int position = -1;

			if (this.structure != null && this.structure.navigationItems != null) {
				List<NavigationItem> navigationItems = this.structure.navigationItems;
				for (int index = 0; index < navigationItems.size(); index++) {
					NavigationItem item = navigationItems.get(index);
					NavigationHandler navHandler = item.getNavigationHandler();
					if (navigationHandler.equals(navHandler)) {
						position = index;
						break;
					}
				}
			}
			if (position >= 0) {
				ActionBar actionBar = this.getSupportActionBar();
				// Selection goes through the action bar in tab mode so onTabSelected reaches
				// selectPage; without tabs the adapter is moved directly.
				if (actionBar != null && ApplicationInstance.getCurrentInstance().displayOptions.showBottomBar) {
					actionBar.setSelectedNavigationItem(position);
				} else if (this.pagerAdapter != null) {
					this.pagerAdapter.setCurrentPage(position);
				}
			} else {
				navigationHandler.setExtra("sapTimestamp", String.valueOf(System.currentTimeMillis()));
				NavigationHandler.navigateOrShowError(navigationHandler, this, R.string.error_content_is_unavailable, 0);
			}
		}
	}

	/**
	 * Reuses an instance's already loaded structure, resetting each handler's fragment so the new
	 * pager gets fresh ones; an instance without content is loaded again from its app key. A null
	 * instance is ignored.
	 */
	public void onApplicationInstance(ApplicationInstance instance) {
		if (instance != null) {
			this.initTitleBar();
			if (instance.getStructure() != null && instance.getStructure().hasContent()) {
				this.structure = instance.getStructure();
				for (NavigationItem item : this.structure.navigationItems) {
					NavigationHandler handler = item.getNavigationHandler();
					if (handler != null) {
						handler.resetFragment();
					}
				}
				this.initializeContent();
			} else {
				this.loadAppByKey(instance.appKey);
			}
		}
	}

	@Override
	public void onError(Exception e) {
		// The app key lookup failed; a null exception is logged as unknown.
		String errorString = (e != null) ? e.toString() : "unknown";
		Log.e("MainActivity", "App Key Resolver Error: " + errorString);
		if (this.isActive()) {
			AppUtil.startErrorActivity(this);
			this.finish();
		}
	}

	@Override
	public void onSuccess(String feedResourceId) {
		// The resolved feed id is loaded under the name "setup", and this activity receives
		// FeedLoaded or FeedLoadError.
		ApiManager apiManager = ApiManager.getInstance();
		apiManager.loadFeed(feedResourceId, "setup", this);
	}

	public void setTitleClickable(boolean clickable) {
		FadingTextView titleView = (FadingTextView) this.findViewById(R.id.actionbar_title);
		if (titleView != null) {
			titleView.setClickable(clickable);
			// The listener is detached when not clickable, so a page whose handler lacks the title
			// item gets no title taps.
			titleView.setOnClickListener(clickable ? this.titleClickListener : null);
		}
	}

	@Override
	public void onResponse(boolean success, String message) {
		// Success continues the launch only once a structure exists; failure on an active activity
		// goes to the error screen.
		if (success) {
			if (this.structure != null) {
				this.startAppLaunch();
			}
		} else if (this.isActive()) {
			AppUtil.startErrorActivity(this);
			this.finish();
		}
	}

	public void loadAppByKey(String appKey) {
		ApiManager apiManager = ApiManager.getInstance();
		apiManager.loadAppSetup(appKey, this);
	}

	/**
	 * An override returning false builds no AppMenu, and initializeContent then turns off
	 * home-as-up.
	 */
	protected boolean hasAppMenu() {
		return true;
	}

	/**
	 * Needs a non-null structure. Applies the header tint, loads shortcut data only for a
	 * standalone non-sub app, then builds content no sooner than two seconds after onCreate.
	 */
	public void startAppLaunch() {
		if (this.structure.header != null) {
			ApplicationInstance.getCurrentInstance().setTintColorHex(this.structure.header.tintColorHex);
		}
		if (!ApiManager.isAppUtilityBuild() && !ApplicationInstance.getCurrentInstance().getIsSubApp()) {
			AppShortcutManager.getInstance().loadData();
		}
		long now = new Date().getTime();
		long elapsed = now - this.startTime;
		// Example: reached 600 ms after onCreate, initializeContent is posted with a 1400 ms
		// delay; reached at 2500 ms, it runs at once.
		if (elapsed > 2000) {
			this.initializeContent();
		} else {
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					// A Cancel on the loading view may have put the root app's content up meanwhile.
					if (!contentInitialized) {
						initializeContent();
					}
				}
			}, 2000 - elapsed); // keep the splash up for at least 2 seconds since onCreate
		}
	}

	/**
	 * A root app uses the splash and a sub app the app loading view; which one is on screen is
	 * judged by whether loading_image_view exists. Example: a sub app launched over the splash
	 * finds no loading image, takes the screen for the splash and sets app_loading_view; a root
	 * app over the splash sees no change and keeps it.
	 */
	public void showLoadingView() {
		int currentLayoutId = R.layout.app_loading_view;
		if (!this.contentInitialized) {		// never replace initialized content with a loading view
			View currentLoadingView = findViewById(R.id.loading_image_view);
			if (currentLoadingView == null) {
				currentLayoutId = R.layout.splash;
			}
			int loadingLayoutId = R.layout.app_loading_view;
			if (!ApplicationInstance.getCurrentInstance().getIsSubApp()) {
				loadingLayoutId = R.layout.splash;
			}
			// Only set the content view if the layout id has changed.
			if (currentLayoutId != loadingLayoutId) {
				DataBindingUtil.setContentView(this, loadingLayoutId);
			}

			// Only show content for the new loading view type, not the simple splash view.
			if (loadingLayoutId != R.layout.splash) {
				NavigationItem loadingItem = null;
				// Image and text come from the instance's LOADING state item; without one no image
				// is loaded and the text is set to null.
				if (ApplicationInstance.getCurrentInstance().states != null) {
					loadingItem = ApplicationInstance.getCurrentInstance().states.getNavigationItemForState(ViewState.LOADING);
				}

				ImageView imageView = (ImageView)this.findViewById(R.id.loading_image_view);
				if (imageView != null) {
					int imageSize = this.getResources().getDimensionPixelSize(R.dimen.app_loading_view_image_size);
					URL imageUrl = null;
					if (loadingItem != null && loadingItem.images != null) {
						imageUrl = loadingItem.images.getOptimalUrl(imageSize, imageSize, "icon_circle");
					}
					if (imageUrl != null) {
						ImageLoader.with(this).load(imageUrl.toString())
								.transition(DrawableTransitionOptions.withCrossFade(400))
								.listener(new RequestListener<Drawable>() {
									@Override
									public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
										return false;
									}

									@Override
									public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
										// The container is shown only when Glide delivers the
										// image, so a failed load never shows it; returning false
										// lets Glide still put the drawable into the view.
										ViewUtils.setVisible(findViewById(R.id.loading_image_view_container), true);
										return false;
									}
								}).into(imageView);
					}
				}

				TextView textView = (TextView)this.findViewById(R.id.loading_text_view);
				if (textView != null) {
					String loadingText = null;
					if (loadingItem != null) {
						loadingText = loadingItem.title;
					}
					ViewUtils.setTextAndVisible(textView, loadingText, true);
				}

				Button cancelButton = (Button)this.findViewById(R.id.loading_cancel_button);
				if (cancelButton != null) {
					cancelButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Restores the app stack saved by launch.
							ApplicationInstance.restoreSavedAppStack();
						}
					});
				}
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Resets the clock that startAppLaunch measures against, then either rebuilds content from
		// a structure retained across a configuration change or hides the action bar, shows the
		// splash and starts loading by app key.
		Log.i("MainActivity", "starting onCreate()");
		super.onCreate(savedInstanceState);
		TheChurchApp.onActivityResumed(this);
		this.contentInitialized = false;
		// refresh session id
		TheChurchApp.refreshSessionId();
		this.startTime = new Date().getTime();
		this.overridePendingTransition(0, 0);
		this.getWindow().setFormat(PixelFormat.RGBA_8888);
		// On a recreate with a retained structure the restored view hierarchy is kept instead of
		// going back to the splash layout.
		if (savedInstanceState == null || this.getLastCustomNonConfigurationInstance() == null) {
			DataBindingUtil.setContentView(this, R.layout.splash);
		}

		this.initTitleBar();
		PlaylistLibrary.checkAndMigrateMediaDownloads(this);
		AppUtil.updateSecurityProvider(this);
		this.structure = (ApplicationStructure) this.getLastCustomNonConfigurationInstance();

		if (this.structure != null && this.structure.hasContent()) {
			this.initializeContent();
		} else {
			if (!ScreenUtils.isTablet()) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
			}

			ActionBar actionBar = this.getSupportActionBar();
			if (actionBar != null) {
				actionBar.hide();
			}

			// The splash spinner is revealed two seconds after onCreate.
			int splashSpinnerDelay = 2000;
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					ViewUtils.setVisible(MainActivity.this.findViewById(R.id.splash_spinner), true, MainActivity.this);
				}
			}, splashSpinnerDelay);
			String appKey = this.getIntent().getStringExtra("appKey");
			// Without an "appKey" extra, non-utility builds fall back to a built-in key, while
			// utility builds pass null on to loadAppByKey.
			if (appKey == null && !ApiManager.isAppUtilityBuild()) {
				appKey = "YOUR_APP_KEY";
			}

			this.loadAppByKey(appKey);
			Log.i("MainActivity", "finishing onCreate()");
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (this.isFinishing()) {
			// Pop the instance unless this is the app utility build and the current instance is not a loaded subapp
			boolean resetCurrentInstance = !(ApiManager.isAppUtilityBuild() &&
					(!ApiManager.isAppUtilityBuild() || ApplicationInstance.getInstanceCount() <= 0 || !ApplicationInstance.getCurrentInstance().getIsSubApp()));
			// Traced case by case: outside the utility build the instance is always popped; in the
			// utility build it is popped only when at least one instance exists and the current
			// one is a sub app.
			if (resetCurrentInstance) {
				ApplicationInstance.popInstance();
			}

			TheChurchApp.clearSharedData();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			ActionBar actionBar = this.getSupportActionBar();
			if (actionBar != null && this.pagerAdapter != null) {
				int index = this.pagerAdapter.getCurrentPosition();
				Fragment fragment = this.pagerAdapter.getItem(index);
				// Let the current fragment consume the back key.
				result = fragment != null && fragment instanceof HandlerFragment && ((HandlerFragment) fragment).handleBackKey();
			}
		}

		// Other keys, and back presses the current fragment does not handle, go to the default
		// activity handling.
		if (!result) {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		// The drawer toggle gets first claim on the item, so the home button reaches the menu
		// before the switch sees it.
		if (this.appMenu != null && this.appMenu.getDrawerToggle() != null) {
			result = this.appMenu.getDrawerToggle().onOptionsItemSelected(item);
		}
		if (!result) {
			switch (item.getItemId()) {
				case R.id.menuitem_search:
					AppUtil.openSearch();
					result = true;
					break;
				case R.id.nowPlayingButton:
					AudioPlayer.getInstance().navigatePlaylist(this);
					result = true;
					break;
				default:
					result = super.onOptionsItemSelected(item);
					break;
			}
		}
		return result;
	}

	@Override
	public void onPause() {
		super.onPause();
		// Menu state is saved only when finishing, and onResume restores it from the same
		// structure.
		if (this.isFinishing() && this.appMenu != null) {
			this.appMenu.saveState(this.structure);
		}
		TheChurchApp.markPaused();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		AppUtil.updateActionBarMenu(menu, this);
		return true;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Permission results go only to the current page's fragment, and only when it is a
		// HandlerFragment; the superclass is not called.
		if (this.pagerAdapter != null) {
			int index = this.pagerAdapter.getCurrentPosition();
			Fragment fragment = this.pagerAdapter.getItem(index);
			if (fragment != null && fragment instanceof HandlerFragment) {
				((HandlerFragment)fragment).onPermissionsResult(requestCode, permissions, grantResults);
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		TheChurchApp.onActivityResumed(this);
		AppMenu.resetHistory();
		if (this.appMenu != null) {
			this.appMenu.restoreState(this.structure);
		}
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// The structure returned here is what onCreate reads back through
		// getLastCustomNonConfigurationInstance.
		return this.structure;
	}

	@Override
	public void onStart() {
		TheChurchApp.onActivityStarted(this);
		super.onStart();
		// The debug notice shows once, because first launch is disabled right after it.
		if (TheChurchApp.isFirstLaunch()) {
			this.showDebugMode();
			TheChurchApp.disableFirstLaunch();
		}
	}

	@Override
	public void onTrimMemory(int level) {
		super.onTrimMemory(level);
		// Glide's memory caches are trimmed at the same level the system reports.
		com.bumptech.glide.Glide.get(this).trimMemory(level);
	}
}
