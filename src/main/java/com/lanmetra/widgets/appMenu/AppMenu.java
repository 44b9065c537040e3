/*
 * Wraps the activity's existing content view in a DrawerLayout side menu, fills a main list from
 * the AppMenuHandler rows and an optional favorites list, and draws the bottom bars and the badge.
 * The constructor runs the setup steps in a fixed order. createDrawer comes first because every
 * later step finds its views inside the attached drawer. A tapped row only records a pending
 * position and closes the drawer; the toggle's onDrawerClosed then calls openRow, which navigates
 * and appends the row index to a static history list shared by all instances. getCurrentRowIndex
 * reads the last history entry to decide the highlighted row, saveState and restoreState copy that
 * history per ApplicationStructure, and a local broadcast receiver redraws the bars on favorites
 * refreshes until destroy releases it.
 */
package com.lanmetra.widgets.appMenu;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanmetra.thechurchapp.ApplicationStructure;
import com.lanmetra.thechurchapp.BaseActivity;
import com.lanmetra.thechurchapp.DebugActivity;
import com.lanmetra.thechurchapp.MainActivity;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.AppResources.R;
import com.lanmetra.thechurchapp.dataObjects.ColorPalette;
import com.lanmetra.thechurchapp.dataObjects.Header;
import com.lanmetra.thechurchapp.dataObjects.HeaderItem;
import com.lanmetra.thechurchapp.handlers.app.AppHandler;
import com.lanmetra.thechurchapp.handlers.common.ActionHandler;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.common.NavigationItem;
import com.lanmetra.thechurchapp.handlers.favorites.FavoritesAdapter;
import com.lanmetra.thechurchapp.handlers.favorites.FavoritesHandler;
import com.lanmetra.thechurchapp.handlers.favorites.FavoritesManager;
import com.lanmetra.thechurchapp.handlers.favorites.FavoritesType;
import com.lanmetra.thechurchapp.handlers.table.TableRow;
import com.lanmetra.thechurchapp.handlers.table.TableRowAdapter;
import com.lanmetra.util.ApplicationInstance;
import com.lanmetra.util.ColorUtils;
import com.lanmetra.util.ScreenUtils;
import com.lanmetra.util.StringUtils2;
import com.lanmetra.util.ViewUtils;
import com.lanmetra.util.cache.LocalCache;
import com.lanmetra.util.image.ImageLoader;
import com.lanmetra.util.touch.ControlTouchListener;
import com.lanmetra.widgets.SideMenuHeaderView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Serves as the item click listener for both the menu list and the favorites list; onItemClick
 * tells them apart by comparing the parent view with favoritesList.
 */
public class AppMenu implements AdapterView.OnItemClickListener {

    //region Constants

    public enum MenuSection {
        DEFAULT,
        FAVORITES
    }

    //endregion

    //region Fields

    /**
     * The current activity
     */
    BaseActivity activity = null;

    /**
     * The navigation drawer toggle.
     */
    private ActionBarDrawerToggle drawerToggle = null;

    /**
     * The drawer list view.
     */
    private ListView menuList = null;

    /**
     * The favorites drawer list view.
     */
    private ListView favoritesList = null;

    /**
     * The drawer layout.
     */
    DrawerLayout drawerLayout = null;

    /**
     * The menuHandler providing data to fill the menu.
     */
    private AppMenuHandler menuHandler = null;

    /**
     * Provides data to fill the favorites drawer.
     */
    private FavoritesHandler favoritesHandler = null;

    /**
     * The navigation history will be a simple list of menu indices.
     */
    private static ArrayList<Integer> navigationHistory = new ArrayList<>();

    /**
     * The list adapter handling display of the menu row data.
     */
    private MenuItemAdapter menuAdapter = null;

    /**
     * The list adapter handling display of the favorite rows.
     */
    private FavoritesAdapter favoritesAdapter = null;

    /**
     * The ratio of the width of the menu to the screen width
     */
    private float menuWidthRatio = 0.84f;

    /**
     * The max content width of the menu.
     */
    private int maxContentWidth = (int)TheChurchApp.getInstance().getResources().getDimension(R.dimen.app_menu_max_content_width);

    /**
     * The content width.
     */
    private int contentWidth = Math.min((int) (menuWidthRatio * ScreenUtils.getScreenWidth()), maxContentWidth);

    /**
     * The primaryAccent menu color.
     */
    private int accentColor = -1;

    /**
     * The primary menu color.
     */
    private int primaryColor = -1;

    /**
     * An index for the next menu item to load when the menu closes. This allows us to wait until the
     * menu is shut before navigating to the next destination.
     */
    private int pendingPosition = -1;

    /**
     * A property keeping track of the current section. This is used to set the pendingPosition.
     */
    private MenuSection currentSection = MenuSection.DEFAULT;

    /**
     * Receiver for favorites events.
     */
    private BroadcastReceiver favoritesReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Delegates to handleFavoritesEvent; the event type it returns is not used here.
            handleFavoritesEvent(intent);
        }
    };

    //endregion

    //region Construction

    public AppMenu(Context context, AppMenuHandler menuHandler) {
        // The cast assumes the context is a BaseActivity; create() checks this before it calls the
        // constructor.
        this.activity = (BaseActivity)context;
        this.menuHandler = menuHandler;
        // Must run first. It moves the content view into the drawer and attaches the drawer to the
        // window, so the findViewById lookups in the following steps can reach the menu views.
        createDrawer();
        // Sets accentColor and primaryColor, which setupBadge (through refreshBars) later uses to
        // tint the logo, so this has to come before refreshBars.
        applyThemeColors();
        setupDrawerToggle();
        // Uses contentWidth, which setupBadge also uses to derive the logo width, so the container
        // and the logo stay consistent.
        sizeMenuContainer();
        setupMenuList();
        setupFavoritesList();
        refreshBars();
        // Registered last. destroy() must be called to unregister it, because the local broadcast
        // manager is tied to the application object rather than to the activity.
        registerFavoritesReceiver();
    }

    /**
     * Handle favorites event.
     *
     * @param intent The intent.
     */
    private FavoritesHandler.EventType handleFavoritesEvent(Intent intent) {
        // Reads the event type the favorites broadcast stores under the "eventType" extra. Only
        // REFRESHED triggers work, and only while the activity reports itself active, so the bars
        // of a background activity are left alone.
        FavoritesHandler.EventType pendingType = (FavoritesHandler.EventType)intent.getSerializableExtra("eventType");
        switch(pendingType) {
            case REFRESHED:
                if(activity != null && activity.isActive()) {
                    refreshBars();
                }
                break;
        }
        return pendingType;
    }

    /**
     * Create the AppMenu with the given data.
     *
     * @param context The context for this menu. Should be the current activity.
     * @return The AppMenu.
     */
    public static AppMenu create(Context context) {
        AppMenu appMenu = null;
        // Returns null when the context is not an active BaseActivity, so callers must handle a
        // missing menu.
        if(context != null && context instanceof BaseActivity && ((BaseActivity) context).isActive()) {
            AppMenuHandler handler = new AppMenuHandler();
            // Data must be loaded before construction, because setupMenuList reads handler.rows
            // and addMenuHeader reads handler.header during the constructor.
            handler.loadData();
            appMenu = new AppMenu(context, handler);
        }
        return appMenu;
    }

    /**
     * Lock the drawer closed or unlock it.
     * @param context The context.
     * @param lock Whether to lock closed.
     */
    public static void lockDrawer(Context context, boolean lock) {
        // Works on any AppCompatActivity by looking up main_drawer_layout. It does nothing if the
        // context is another type or the drawer is not found.
        if(context instanceof AppCompatActivity) {
            AppCompatActivity activity = (AppCompatActivity)context;
            DrawerLayout drawerLayout = (DrawerLayout) activity.findViewById(R.id.main_drawer_layout);
            // LOCK_MODE_LOCKED_CLOSED keeps the drawer shut against swipes; LOCK_MODE_UNLOCKED
            // restores normal gestures.
            int lockMode = (lock) ? DrawerLayout.LOCK_MODE_LOCKED_CLOSED : DrawerLayout.LOCK_MODE_UNLOCKED;
            if(drawerLayout != null) {
                drawerLayout.setDrawerLockMode(lockMode);
            }
        }
    }

    //endregion

    //region List handling

    private void setSelectedIndex(TableRowAdapter adapter, int position) {
        // A null adapter is ignored. This covers favoritesAdapter when favorites are disabled and
        // menuAdapter when the handler had no rows.
        if(adapter != null) {
            adapter.selectedCount = position;
            adapter.notifyDataSetChanged();
        }
    }

    private void openRow(MenuSection section, int position) {
        // Negative positions are skipped, which covers the -1 sentinel that pendingPosition holds
        // when nothing is pending.
        if(position >= 0) {
            ActionHandler handler = null;
            if(section == MenuSection.FAVORITES) {
                // If search is enabled, there is no action row to start, so we do not modify position.
                if(position > 0 || ApplicationInstance.getSearchProviderInstance().isSearchEnabled()) {
                    int modifiedPosition = (ApplicationInstance.getSearchProviderInstance().isSearchEnabled()) ? position : position - 1;
                    handler = favoritesHandler.tableRows.get(modifiedPosition).getHandler();
                }
            }
            else {
                handler = menuHandler.rows.get(position).getHandler();
            }

            // Only NavigationHandler instances navigate; any other handler type is ignored.
            // ApplicationStructure and AppHandler skip the root-app extra, and every other
            // navigation handler gets it before navigating.
            if(handler instanceof NavigationHandler) {
                if (!(handler instanceof ApplicationStructure) && !(handler instanceof AppHandler)) {
                    ((NavigationHandler)handler).setExtraWithRootAppAssociation();
                }
                ((NavigationHandler)handler).navigate(activity);
                // Passing zero for both animations suppresses the activity transition that
                // navigate just started.
                activity.overridePendingTransition(0, 0);
                if(section == MenuSection.DEFAULT) {
                    // Only main-menu taps enter the history, and an index equal to the last entry
                    // is not added again. For example, history [2, 5] stays the same when 5 is
                    // reopened and becomes [2, 5, 2] when 2 is opened.
                    if (navigationHistory.size() == 0 || navigationHistory.get(navigationHistory.size() - 1) != position) {
                        navigationHistory.add(position);
                    }
                }
            }
        }
    }

    public static void resetHistory() {
        // Assigns a new list rather than clearing the old one, so getCurrentRowIndex falls back to
        // its default row for every menu.
        navigationHistory = new ArrayList<Integer>();
    }

    /**
     * Histories kept for each structure when its activity finishes, for restoreState.
     */
    private static final Map<ApplicationStructure, ArrayList<Integer>> savedHistories = new WeakHashMap<>();

    public void saveState(ApplicationStructure structure) {
        if (structure != null) {
            // Stores a copy, so later navigation does not change the saved list. The WeakHashMap
            // holds the structure weakly, so the entry can disappear once nothing else references
            // that structure.
            savedHistories.put(structure, new ArrayList<Integer>(navigationHistory));
        }
    }

    /**
     * Brings back the history saved for the structure, if any, and redraws the bars.
     */
    public void restoreState(ApplicationStructure structure) {
        // Copies again on restore, so the saved list stays untouched as navigation continues. If
        // nothing was saved, the current history is kept, and the bars are redrawn in either case.
        ArrayList<Integer> saved = structure != null ? savedHistories.get(structure) : null;
        if (saved != null) {
            navigationHistory = new ArrayList<Integer>(saved);
        }
        refreshBars();
    }

    public void refresh() {
        // Public entry point for redrawing the explore bar, the favorites bar and the badge.
        refreshBars();
    }

    //endregion

    //region Drawer setup

    /**
     * Create the drawer to wrap the content view.
     */
    private void createDrawer() {
        // The drawer is inflated without a parent, so it is attached later through addView in this
        // method.
        LayoutInflater inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        drawerLayout = (DrawerLayout)inflater.inflate(getDrawerLayoutId(),
                null);
        drawerLayout.setDrawerShadow(R.drawable.shadow_drawermenu_right, GravityCompat.START);
        FrameLayout contentContainer = ((FrameLayout)drawerLayout.findViewById(getContentContainerId()));
        // With shouldUseWindowDecor true, the decor view's first child moves into the drawer, so
        // the drawer also covers the action bar area. Otherwise only the child of
        // android.R.id.content is moved.
        ViewGroup content = (shouldUseWindowDecor()) ? (ViewGroup)activity.getWindow().getDecorView() :
                (ViewGroup)activity.findViewById(android.R.id.content);

        // Move the existing content view into the drawer's content container.
        View contentView = content.getChildAt(0);
        // The view must leave its old parent before it is added to the container; adding a view
        // that still has a parent throws IllegalStateException.
        content.removeView(contentView);
        contentContainer.addView(contentView);
        content.addView(drawerLayout);
    }

    /**
     * Apply the theme colors.
     */
    private void applyThemeColors() {
        if(activity != null) {
            // Colors are kept in fields as well as applied, because setupBadge later tints the
            // logo with accentColor.
            ColorPalette palette = ApplicationInstance.getSideMenuThemePalette();
            accentColor = ColorUtils.parseColor(palette.primaryAccent);
            primaryColor = ColorUtils.parseColor(palette.primary);
            View menuContainer = activity.findViewById(R.id.app_menu_container);
            if(menuContainer != null) {
                menuContainer.setBackgroundColor(primaryColor);
            }
            View badgeContainer = activity.findViewById(R.id.app_menu_badge_container);
            if(badgeContainer != null) {
                badgeContainer.setBackgroundColor(primaryColor);
            }
            View chevron = activity.findViewById(R.id.badge_chevron);
            if(chevron != null) {
                ViewCompat.setBackgroundTintList(chevron, ColorStateList.valueOf(accentColor));
            }
        }
    }

    /**
     * Set the size of the menu container.
     */
    private void sizeMenuContainer() {
        // The container's width is fixed to contentWidth. For example, on a 1080 px screen, 0.84 ×
        // 1080 gives 907 px, which is then capped by the max content width dimension. The cast
        // assumes the container's parent is the DrawerLayout.
        RelativeLayout menuContainer = (activity != null) ? ((RelativeLayout)activity.findViewById(R.id.app_menu_container)) : null;
        if(menuContainer != null) {
            DrawerLayout.LayoutParams layoutParams = (DrawerLayout.LayoutParams)menuContainer.getLayoutParams();
            layoutParams.width = contentWidth;
            menuContainer.setLayoutParams(layoutParams);

            // Set up pre-draw listener.
            if(shouldUseWindowDecor()) {
                // In decor mode the menu container can extend under the system bars. This listener
                // pads it back inside the window's visible display frame once it has been laid
                // out.
                menuContainer.getViewTreeObserver().addOnPreDrawListener(
                        new ViewTreeObserver.OnPreDrawListener() {
                            @Override
                            public boolean onPreDraw() {
                                // Before layout, the width and height are 0. The listener then
                                // stays registered and checks again on the next frame, and
                                // returning true lets each draw continue.
                                if (menuContainer.getWidth() > 0 && menuContainer.getHeight() > 0) {
                                    if (menuContainer.getViewTreeObserver().isAlive()) {
                                        // Removes itself after the first measured pass, so the
                                        // margins are computed only once.
                                        menuContainer.getViewTreeObserver().removeOnPreDrawListener(this);
                                    }

                                    RelativeLayout currentContainer = (activity != null) ? ((RelativeLayout)activity.findViewById(R.id.app_menu_container)) : null;
                                    if (currentContainer != null) {
                                        DrawerLayout.LayoutParams layoutParams = (DrawerLayout.LayoutParams) currentContainer.getLayoutParams();
                                        Rect screenRect = new Rect();
                                        currentContainer.getWindowVisibleDisplayFrame(screenRect);
                                        // The top margin equals the frame's top, and the bottom
                                        // margin is whatever lies below the frame's bottom. For
                                        // example, a 1920 px container with a frame from 63 to
                                        // 1794 gets margins of 63 and 126.
                                        layoutParams.topMargin = screenRect.top;
                                        layoutParams.bottomMargin = menuContainer.getHeight() - screenRect.bottom;
                                        currentContainer.setLayoutParams(layoutParams);
                                    }
                                }
                                return true;
                            }
                        });
            }
        }
    }

    /**
     * The header is added before the adapter is set, which ListView requires on older Android
     * versions. The initial highlight comes from the history through getCurrentRowIndex. If there
     * are no rows, no adapter is set, but the click listener is still attached.
     */
    private void setupMenuList() {
        this.menuList = (ListView)drawerLayout.findViewById(this.getListId());
        if (menuList != null) {
            addMenuHeader();
            if(menuHandler.rows != null) {
                menuAdapter = new MenuItemAdapter(activity, ImageLoader.with(activity), getItemLayoutId(), menuHandler.rows);
                menuAdapter.selectedCount = getCurrentRowIndex();
                menuList.setAdapter(menuAdapter);
            }
            menuList.setOnItemClickListener(this);
        }
    }

    private void setupFavoritesList() {
        // When favorites are disabled, favoritesList, favoritesHandler and favoritesAdapter stay
        // null. setSelectedIndex and destroy tolerate that.
        if(ApplicationInstance.getRootInstance().isFavoritesEnabled()) {
            favoritesList = (ListView) drawerLayout.findViewById(R.id.favorites_list);
            if (favoritesList != null) {
                ColorPalette palette = ApplicationInstance.getSideMenuThemePalette();
                favoritesList.setBackgroundColor(ColorUtils.parseColor(palette.primary));
                addFavoritesHeader();

                // openRow later reads this handler's tableRows for favorites taps, so it must be
                // set before the list can receive clicks.
                favoritesHandler = FavoritesManager.getInstance().getHandler(FavoritesType.APPS);
                favoritesAdapter = new FavoritesAdapter(activity, ImageLoader.with(activity));
                // Paired with unregisterFavoritesReceiver in destroy().
                favoritesAdapter.registerFavoritesReceiver();
                favoritesList.setAdapter(favoritesAdapter);
                favoritesList.setOnItemClickListener(this);
            }
        }
    }

    private void addFavoritesHeader() {
        // With search disabled, the header acts as a "Search" entry whose tap opens the first
        // navigation item and closes the drawer. With search enabled, it is a plain "Favorites"
        // title with no tap action.
        boolean useSearchHeader = !ApplicationInstance.getSearchProviderInstance().isSearchEnabled();
        int layoutId = (useSearchHeader) ? R.layout.favorites_menu_header : R.layout.favorites_menu_header_without_search_action;
        View header = ViewUtils.inflate(layoutId, null, activity);
        ColorPalette palette = ApplicationInstance.getSideMenuThemePalette();
        header. setBackgroundColor(ColorUtils.parseColor(palette.primary));
        TextView headerTitle = (TextView)header.findViewById(android.support.v4.R.id.title);
        if(headerTitle != null) {
            headerTitle.setTextColor(ColorUtils.parseColor((useSearchHeader) ? palette.secondaryAccent : palette.primaryAccent));
            headerTitle.setText((useSearchHeader) ? "Search" : "Favorites");
        }
        View contentContainer = header.findViewById(R.id.content_container);
        if(contentContainer != null && useSearchHeader) {
            contentContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openFirstItem();
                    drawerLayout.closeDrawer(Gravity.START);
                }
            });
        }
        ImageButton closeButton = (ImageButton)header.findViewById(R.id.close_button);
        if(closeButton != null) {
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Hiding the favorites list uncovers the main menu list underneath while the
                    // drawer stays open.
                    ViewUtils.setVisible(activity.findViewById(R.id.favorites_list), false, activity);
                }
            });
        }
        // The header is added as not selectable, so tapping it produces no onItemClick call, and
        // its place is removed from positions through getHeaderViewsCount.
        this.favoritesList.addHeaderView(header, null, false);
    }

    /**
     * Package-visible and final so the explore bar listener can call it. It navigates from the
     * application's current activity rather than from this menu's activity, and does nothing when
     * the structure has no items or the first item has no handler.
     */
    final void openFirstItem() {
        List<NavigationItem> items = ApplicationInstance.getRootInstance().getStructure().navigationItems;
        NavigationHandler handler = (items != null && items.size() > 0) ? items.get(0).getNavigationHandler() : null;
        if (handler != null) {
            handler.setExtraWithRootAppAssociation();
            handler.navigate(TheChurchApp.getCurrentActivity());
        }
    }

    /**
     * Refresh the bottom bars.
     */
    private void refreshBars() {
        // Also runs after each favorites refresh event and after restoreState, so each step
        // re-reads the current instance and palette and replaces the touch listeners.
        setupExploreBar();
        setupFavoritesBar();
        setupBadge();
    }

    /**
     * Setup explore bar.
     */
    private void setupExploreBar() {
        if(activity != null) {
            View bar = activity.findViewById(R.id.app_menu_explore_bar);
            // The bar is set invisible before it is configured; the title, icon and listener below
            // are still applied to it.
            ViewUtils.setVisible(bar, false);
            if(bar != null) {
                View divider = bar.findViewById(R.id.divider);
                if(divider != null) {
                    divider.setBackgroundColor(ColorUtils.parseColor(ApplicationInstance.getSideMenuThemePalette().block));
                }

                // The favorites wording and icon are used only when both favorites and search are
                // enabled; otherwise the bar reads "Explore".
                boolean favoritesEnabled = ApplicationInstance.getRootInstance().isFavoritesEnabled() && ApplicationInstance.getSearchProviderInstance().isSearchEnabled();
                ViewUtils.setText(bar, android.support.v4.R.id.title, (favoritesEnabled) ? "Favorites" : "Explore", false);
                ViewUtils.setTextColor(bar, android.support.v4.R.id.title, ApplicationInstance.getSideMenuThemePalette().secondaryAccent);
                ImageView imageView = (ImageView)bar.findViewById(R.id.search_image);
                if(imageView != null) {
                    imageView.setImageResource((favoritesEnabled) ? R.drawable.button_favorites_open : R.drawable.button_explore_open);
                }
                bar.setOnTouchListener(new ExploreBarTouchListener(this, activity));
            }
        }
    }

    /**
     * Setup favorites bar.
     */
    private void setupFavoritesBar() {
        if(activity != null) {
            View favoritesBar = activity.findViewById(R.id.app_menu_favorites_bar);
            boolean favoritesEnabled = ApplicationInstance.getRootInstance().isFavoritesEnabled();
            // The bar is shown only when favorites are enabled, and it is filled only in that
            // case.
            ViewUtils.setVisible(favoritesBar, favoritesEnabled);
            if(favoritesEnabled && favoritesBar != null) {
                ViewUtils.setText(favoritesBar, R.id.row_name, ApplicationInstance.getCurrentInstance().getTitle(), false);

                // Determine if we are in a home app.
                AppHandler homeHandler = FavoritesManager.getInstance().getHandler(FavoritesType.APPS).getHomeHandler();
                boolean isHome = false;
                // The home marker appears when the current app's key matches the home handler's
                // key, ignoring case.
                if(homeHandler != null && homeHandler.appKey.equalsIgnoreCase(ApplicationInstance.getCurrentInstance().appKey)) {
                    // We are currently in the home app.
                    isHome = true;
                }
                ViewUtils.setVisible(favoritesBar.findViewById(R.id.home_indicator), isHome);
                ViewUtils.setVisible(favoritesBar.findViewById(R.id.home_indicator_shadow), isHome);
                ImageView imageView = (ImageView)favoritesBar.findViewById(R.id.row_indicator);
                if(imageView != null) {
                    // The pixel size from the dimension fills both size slots in the artwork URL,
                    // and the app key is uppercased in the path.
                    int resize = TheChurchApp.getInstance().getResources().getDimensionPixelSize(R.dimen.favorites_icon_size);
                    String artworkUrlFormat = "https://artwork.vendor.example/images/cdn/%s/%d/%d/ios/circle.png";
                    String artworkURL = String.format(artworkUrlFormat, ApplicationInstance.getCurrentInstance().appKey.toUpperCase(), resize, resize);
                    // Glide loads the image with a center crop and a 400 ms cross-fade into the
                    // row indicator.
                    ImageLoader.with(activity).load(artworkURL).apply(com.bumptech.glide.request.RequestOptions.centerCropTransform()).transition(com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions.withCrossFade(400)).into(imageView);
                }
                favoritesBar.setOnTouchListener(new FavoritesBarTouchListener(this, this.activity));
                tintFavoritesBar();
            }
        }
    }

    /**
     * Tint the favorites bar.
     */
    private void tintFavoritesBar() {
        if(activity != null) {
            View favoritesBar = activity.findViewById(R.id.app_menu_favorites_bar);
            if(favoritesBar != null) {
                // The title takes the palette's secondaryAccent, the same color the explore bar
                // title uses.
                ViewUtils.setTextColor(favoritesBar, R.id.row_name, ApplicationInstance.getSideMenuThemePalette().secondaryAccent);
            }
        }
    }

    /**
     * Setup the app badge.
     */
    private void setupBadge() {
        if(activity != null) {
            // The cast and the calls that follow assume the badge container exists in the drawer
            // layout.
            FrameLayout badgeContainer = (FrameLayout)activity.findViewById(R.id.app_menu_badge_container);
            ViewUtils.setVisible(badgeContainer, true);
            badgeContainer.setOnTouchListener(createBadgeListener());
            if(!StringUtils2.isNotEmpty("http://pi.vendor.example/app-badge/vendor")) {
                badgeContainer.setForeground(null);
                ViewUtils.setVisible(badgeContainer.findViewById(R.id.badge_chevron), false);
            }
            else {
                ViewUtils.setVisible(badgeContainer.findViewById(R.id.badge_chevron), true);
            }
            int padding = activity.getResources().getDimensionPixelSize(R.dimen.app_menu_badge_padding);
            int chevronWidth = activity.getResources().getDimensionPixelSize(R.dimen.app_menu_badge_chevron_width);
            // The logo fills what remains after the padding on both sides and the chevron. For
            // example, 800 − 2 × 16 − 24 gives 744 px. The same width is passed as the cache
            // lookup size.
            int logoWidth = contentWidth - 2 * padding - chevronWidth;
            ImageView badgeLogoImageView = (ImageView)badgeContainer.findViewById(R.id.badge_logo);
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams)badgeLogoImageView.getLayoutParams();
            layoutParams.width = logoWidth;
            badgeLogoImageView.setLayoutParams(layoutParams);
            Bitmap badgeBitmap = LocalCache.getCachedBitmap("menu_branding", logoWidth);
            badgeLogoImageView.setImageBitmap(badgeBitmap);
            // Tinted with the accentColor that applyThemeColors stored, which is why that step
            // runs earlier in the constructor.
            ViewUtils.setTint(badgeLogoImageView, accentColor);
        }
    }

    /**
     * Add menuHandler header.
     */
    private void addMenuHeader() {
        View header = null;
        // An ICON-style header is built with SideMenuHeaderView. Tapping it opens header item 0,
        // and its settings button opens item 1. Each closes the drawer only when a handler exists.
        // Any other style, or no header, gets a plain inflated layout with no listeners.
        if(menuHandler != null && menuHandler.header != null && menuHandler.header.getStyle() == Header.HeaderStyle.ICON) {
            final AppMenu menu = this;
            header = new SideMenuHeaderView.Builder(activity).setHeader(menuHandler.header)
                    .setLayoutResId(R.layout.app_menu_icon_header).build();
            header.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final HeaderItem item = menu.menuHandler.header.getItem(0);
                    final NavigationHandler handler = (item != null) ? item.getNavigationHandler() : null;
                    if(handler != null) {
                        handler.setExtraWithRootAppAssociation();
                        handler.navigate(activity);
                        AppMenu.this.drawerLayout.closeDrawer(Gravity.START);
                    }
                }
            });
            ImageButton settingsButton = (ImageButton)header.findViewById(R.id.settings_button);
            if(settingsButton != null) {
                settingsButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        final HeaderItem item = menu.menuHandler.header.getItem(1);
                        final NavigationHandler handler = (item != null) ? item.getNavigationHandler() : null;
                        if (handler != null) {
                            handler.setExtraWithRootAppAssociation();
                            handler.navigate(activity);
                            AppMenu.this.drawerLayout.closeDrawer(Gravity.START);
                        }
                    }
                });
            }
        }
        else {
            header = ViewUtils.inflate(R.layout.app_menu_header, null, this.activity);
        }
        // Added as not selectable, so onItemClick positions start at the first row once
        // getHeaderViewsCount is subtracted.
        menuList.addHeaderView(header, null, false);
    }

    //endregion

    //region MenuTouchListener

    private MenuTouchListener createBadgeListener() {
        // The badge listener opens the badge link on tap and keeps the inherited long hold that
        // opens the debug screen.
        return new BadgeTouchListener(this, activity);
    }

    /**
     * Touch listener that opens the debug view on a long hold.
     */
    class MenuTouchListener extends ControlTouchListener {

        /**
         * This is an inner class, so the subclasses in other files construct it with
         * appMenu.super(context). Their onLongPress then reaches this menu's activity.
         */
        public MenuTouchListener(Context context) {
            super(context);
            holdTime = 5000L;
            longPressTime = 0L;
        }

        @Override
        public void onTap(View v) {
            // Override in subsequently defined subclasses.
        }

        /**
         * Open debug view.
         *
         * @param v The view.
         */
        @Override
        public void onLongPress(View v) {
            // None of the subclasses override this method, so a long hold on the badge, the
            // explore bar or the favorites bar opens DebugActivity.
            Intent intent = new Intent(activity, DebugActivity.class);
            activity.startActivity(intent);
        }

        @Override
        public void onRelease(View v) {
        }

        @Override
        public void onCancel(View v) {
        }
    }

    //endregion

    //region Abstract methods

    /**
     * Get the resId of the layout to use for the drawer.
     *
     * @return The resId.
     */
    protected int getDrawerLayoutId() {
        // A protected hook that subclasses can override. createDrawer reads it before any other
        // view exists.
        return R.layout.drawer_wrapper;
    }

    /**
     * Select the specified row in the menu list.
     *
     * @param position The list index.
     */
    public void selectRow(int position) {
        // Positions are adapter indexes with the header excluded. The call does nothing when
        // menuAdapter was never created.
        setSelectedIndex(menuAdapter, position);
    }

    /**
     * Remove the row of the given handler from the navigation history.
     *
     * @param navHandler The NavigationHandler to remove.
     */
    public void removeFromHistory(NavigationHandler navHandler){
        // Finds the first row whose handler equals navHandler, then removes only the latest
        // occurrence of that row index from the history. For example, history [1, 3, 1] with the
        // handler on row 1 becomes [1, 3].
        if(AppMenu.navigationHistory.size() == 0) return;
        for (int i = 0; i < menuHandler.rows.size(); i++) {
            TableRow row = menuHandler.rows.get(i);
            if(row.getHandler() != null && row.getHandler().equals(navHandler)) {
                int historyIndex = AppMenu.navigationHistory.size() - 1;
                while(historyIndex >= 0) {
                    int listIndex = AppMenu.navigationHistory.get(historyIndex);
                    if(listIndex == i) {
                        break;
                    }
                    historyIndex--;
                }
                if(historyIndex >= 0) {
                    AppMenu.navigationHistory.remove(historyIndex);
                }
                break;
            }
        }
    }

    /**
     * Get the item layoutId for menu rows.
     *
     * @return The layoutId.
     */
    protected int getItemLayoutId() {
        return R.layout.app_menu_item;
    }

    /**
     * Set the selected row and enable or disable drawerIndicator.
     *
     * @param handler NavigationHandler for the current activity.
     */
    public void onHandlerSelected(NavigationHandler handler) {
        // Always select the current row.
        this.selectRow(getCurrentRowIndex());

        // Update drawer indicator state.
        if(drawerToggle != null && handler != null) {
            // Enable drawerIndicator for menu rows and for MainActivity.
            boolean exit = false;
            // The indicator is enabled for MainActivity or when the handler matches a menu row;
            // otherwise the toggle shows an up arrow. A match on a row other than the current one
            // appends it and highlights it. For example, history [0] with a match on row 4 becomes
            // [0, 4].
            boolean enableNav = activity instanceof MainActivity;
            if(menuHandler.rows != null) {
                for (int i = 0; i < menuHandler.rows.size() && !exit; i++) {
                    TableRow row = menuHandler.rows.get(i);
                    if(row.getHandler() != null && row.getHandler().equals(handler)) {
                        // Add this to navigation history.
                        if(i != getCurrentRowIndex()) {
                            navigationHistory.add(Integer.valueOf(i));
                            selectRow(i);
                        }
                        exit = true;
                        enableNav = true;
                    }
                }
            }
            drawerToggle.setDrawerIndicatorEnabled(enableNav);
        }
    }

    /**
     * This is the resId that should be used to find the CONTENT_CONTAINER in the drawer layout.
     *
     * @return The resId of the content container
     */
    protected int getContentContainerId() {
        // The container inside the drawer layout that receives the moved content view.
        return R.id.content_container;
    }

    /**
     * This is the resId that should be used to find the DrawerList ListView in the drawer layout.
     *
     * @return The resId of the DrawerList
     */
    protected int getListId() {
        // The ListView that setupMenuList fills from the handler rows.
        return R.id.drawer_list;
    }

    /**
     * Whether the drawer should attempt to replace the window content view
     *
     * @return Whether the drawer should attempt to replace the window content view
     */
    protected boolean shouldUseWindowDecor() {
        // Returning false makes createDrawer wrap only the child of android.R.id.content and skips
        // the pre-draw margin adjustment in sizeMenuContainer.
        return true;
    }

    /**
     * Destroy all resources.
     */
    public void destroy() {
        // Releases both local broadcast registrations: the one made by the constructor and the one
        // made in setupFavoritesList.
        unregisterFavoritesReceiver();
        if(null != favoritesAdapter) {
            favoritesAdapter.unregisterFavoritesReceiver();
        }
    }

    //endregion

    //region Setup

    /**
     * Setup the drawerToggle.
     */
    public void setupDrawerToggle() {
        // Creates the toggle only when there is a support action bar and no toggle yet, so repeat
        // calls do nothing.
        if(activity.getSupportActionBar() != null && drawerToggle == null) {
            drawerToggle = new ActionBarDrawerToggle(activity, drawerLayout, R.string.app_menu_open,
                    R.string.app_menu_close) {
                @Override
                public void onDrawerClosed(View view) {
                    super.onDrawerClosed(view);
                    activity.invalidateOptionsMenu(); // Creates call to activity.onPrepareOptionsMenu().

                    // Hiding the favorites list on close makes the drawer reopen on the main list.
                    ViewUtils.setVisible(activity.findViewById(R.id.favorites_list), false);

                    // Navigation is deferred until the drawer has fully closed. The position is
                    // then reset, so one tap navigates only once.
                    if (pendingPosition != -1) {
                        openRow(currentSection, pendingPosition);
                        pendingPosition = -1;
                    }
                }

                @Override
                public void onDrawerOpened(View drawerView) {
                    super.onDrawerOpened(drawerView);
                    activity.invalidateOptionsMenu(); // Creates call to activity.onPrepareOptionsMenu().
                    // Opening the drawer discards any navigation left pending from an earlier tap.
                    pendingPosition = -1;
                    View focusView = drawerView;
                    // Moves focus into the drawer and hides the soft keyboard, so input fields in
                    // the content lose the keyboard while the menu is open.
                    focusView.requestFocus();
                    InputMethodManager inputMgr = (InputMethodManager) TheChurchApp.getInstance().getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputMgr.hideSoftInputFromWindow(focusView.getWindowToken(), 0);
                }

                @Override
                public void onDrawerStateChanged(int newState) {
                    super.onDrawerStateChanged(newState);
                    // When the user starts dragging, the pending tap is cancelled and the
                    // highlight returns from the tapped row to the current row.
                    if (newState == DrawerLayout.STATE_DRAGGING) {
                        pendingPosition = -1;
                        selectRow(getCurrentRowIndex());
                    }
                }
            };

            // Set the drawer toggle as the DrawerListener
            drawerLayout.addDrawerListener(drawerToggle);

            // Matches the indicator icon to the drawer's current open or closed state.
            drawerToggle.syncState();
        }
    }

    //endregion

    //region Getters


    /**
     * Get the index of the current row.
     *
     * @return The index of the current row, or -1 if there is none.
     */
    public int getCurrentRowIndex() {
        // With an empty history, the default is row 0 only when the first row's handler is an
        // ApplicationStructure, and -1 otherwise. The last history entry wins, so history [0, 3]
        // returns 3.
        int selectedNavIdx = (menuHandler.rows != null && menuHandler.rows.size() > 0 && menuHandler.rows.get(0).getHandler() instanceof ApplicationStructure) ? 0 : -1;
        if(navigationHistory.size() > 0) {
            selectedNavIdx = navigationHistory.get(navigationHistory.size() - 1);
        }
        return selectedNavIdx;
    }

    public ActionBarDrawerToggle getDrawerToggle() {
        // Returns null when setupDrawerToggle found no support action bar.
        return drawerToggle;
    }

    //endregion

    //region BroadcastReceiver

    public void registerFavoritesReceiver() {
        // The action string has to match the one the favorites broadcasts are sent with, or
        // handleFavoritesEvent never runs.
        LocalBroadcastManager.getInstance(TheChurchApp.getInstance()).registerReceiver(favoritesReceiver, new IntentFilter("favoritesEvent"));
    }

    public void unregisterFavoritesReceiver() {
        LocalBroadcastManager.getInstance(TheChurchApp.getInstance()).unregisterReceiver(favoritesReceiver);
    }

    //endregion

    //region OnItemClickListener

    /**
     * Open the selected view.
     *
     * @param parent   AdapterView.
     * @param position Position in the list.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Header views take the first positions, so subtracting getHeaderViewsCount turns a list
        // position into a row index. With one header, position 3 becomes row 2.
        if (parent instanceof ListView) {
            // The header will increase the position by 1 so we need to decrement it here.
            ListView listView = (ListView)parent;
            position = (listView != null) ? position - listView.getHeaderViewsCount() : position;
            MenuSection section = (parent == favoritesList) ? MenuSection.FAVORITES : MenuSection.DEFAULT;

            // When search is disabled, the first favorites position is not a table row, so it is skipped.
            if((section == MenuSection.FAVORITES && position != 0) || !(section == MenuSection.FAVORITES) || ApplicationInstance.getSearchProviderInstance().isSearchEnabled()) {
                TableRowAdapter adapter = (section == MenuSection.FAVORITES) ? favoritesAdapter : menuAdapter;
                setSelectedIndex(adapter, position);

                // Close the drawer and open the corresponding menu item.
                if (drawerLayout != null) {
                    // Wait until the menu closes to do the navigation.
                    pendingPosition = position;
                    currentSection = section;
                    drawerLayout.closeDrawer(Gravity.START);
                }
            }
        }
    }

    //endregion
}
