/*
 * Holds one app key's configuration, parsed from a setup JSON response: string constants, display
 * options and palettes, triggers, auth providers, the app user and a delayed load of the
 * local-cache manifest. Instances live in a static list used as a stack, with index 0 as the root
 * and the last entry as the top. The static methods choose the current, root, home, previous and
 * search-provider instances by position in that list, and in utility builds index 1 acts as home.
 * setCurrentInstance, popInstance and popTo trim the list, while saveStack and
 * restoreSavedAppStack copy it aside and later rebuild it above the root.
 */
package com.lanmetra.util;

import android.graphics.Color;
import android.os.Handler;
import android.util.Log;

import com.lanmetra.thechurchapp.ApplicationStructure;
import com.lanmetra.thechurchapp.MainActivity;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.s_7NXQJS.R;
import com.lanmetra.thechurchapp.api.ApiManager;
import com.lanmetra.thechurchapp.auth.AuthManager;
import com.lanmetra.thechurchapp.dataObjects.ColorPalette;
import com.lanmetra.thechurchapp.dataObjects.DisplayOptions;
import com.lanmetra.thechurchapp.handlers.app.AppHandler;
import com.lanmetra.thechurchapp.handlers.user.AppUserHandler;
import com.lanmetra.util.cache.LocalCache;
import com.lanmetra.util.cast.CastManager;
import com.lanmetra.util.trigger.TriggerKey;
import com.lanmetra.util.trigger.TriggerManager;
import com.lanmetra.widgets.showcase.ShowcaseContentHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.http.message.BasicHeader;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends AppHandler and overrides its push token URL, title, launch-origin and display-options
 * getters; appKey is not declared here and comes from AppHandler.
 */
public class ApplicationInstance extends AppHandler {
    /**
     * Top-level keys of the setup JSON; the block_app_launch, url and hash keys are read inside
     * the cache_manifest object, and sessionid and structure_url are read from the parsed
     * constants.
     */
    private static final String KEY_MANIFEST = "cache_manifest";
    private static final String KEY_MANIFEST_BLOCKLAUNCH = "block_app_launch";
    private static final String KEY_MANIFEST_URL = "url";
    private static final String KEY_MANIFEST_HASH = "hash";
    private static final String KEY_DISPLAYOPTIONS = "displayOptions";
    private static final String KEY_TRIGGERS = "triggers";
    private static final String KEY_AUTH_PROVIDERS = "auth_providers";
    public static final String KEY_PUSH_TOKEN_URL = "push_token_url";
    private static final String KEY_STRUCTURE_URL = "structure_url";
    private static final String KEY_APP_USER = "app_user";
    private static final String KEY_SESSIONID = "sessionid";

    private static final String TAG = "ApplicationInstance";

    /**
     * Wait before the manifest is initialized when launch is not blocked, in milliseconds: 20000
     * ms is 20 seconds.
     */
    private static final int DOWNLOAD_MANIFEST_DELAY = 20000;

    /**
     * Static, so one user is shared by every instance, and parseJsonData on any instance replaces
     * it.
     */
    private static AppUserHandler appUser;
    private HashMap<String, String> constants;
    private AuthManager authManager = null;
    private ApplicationStructure structure = null;

    public DisplayOptions displayOptions = new DisplayOptions();
    private LocalCache localCache;
    private TriggerManager triggerManager = null;

    public ShowcaseContentHandler activeShowcaseHandler = null;

    private boolean blockAppLaunch;

    /**
     * currentInstance indexes into this list; -1 means unset, and getCurrentInstance clamps any
     * out-of-range value to the last index.
     */
    private static ArrayList<ApplicationInstance> instances = new ArrayList<>();
    private static ArrayList<ApplicationInstance> savedAppStack;
    private static int currentInstance = -1;

    /**
     * True when the list is non-empty and this object is not at index 0, so an instance that is
     * not in the list at all also counts as a sub app.
     */
    public boolean getIsSubApp() {
        return (instances != null && instances.size() > 0 ? instances.get(0) != this : false);
    }

    public static int getInstanceCount() {
        return (instances != null ? instances.size() : 0);
    }

    public static ApplicationInstance getHomeInstance() {
        // With at least two instances in a utility build, index 1 is home; otherwise the root is.
        // For example, list [A, B, C] gives B in a utility build and A otherwise.
        return (!ApiManager.isAppUtilityBuild() || instances == null || instances.size() <= 1 ? getRootInstance() : instances.get(1));
    }

    public static ApplicationInstance getRootInstance() {
        // With zero or one instance this defers to getCurrentInstance, which returns the single
        // entry or first adds a placeholder.
        return (instances != null && instances.size() > 1 ? instances.get(0) : getCurrentInstance());
    }

    public static ApplicationInstance getSearchProviderInstance() {
        return (ApiManager.isAppUtilityBuild() && instances != null && instances.size() > 1 ? instances.get(1) : getRootInstance());
    }

    public static ApplicationInstance getPrevInstance() {
        // Second entry from the end of the list, regardless of currentInstance: [A, B, C] gives B,
        // and a single entry gives null.
        return (instances != null && instances.size() > 1 ? instances.get(instances.size() - 2) : null);
    }

    public static void setCurrentInstance(ApplicationInstance instance) {
        ApplicationInstance currentInst = null;

        // Drop every instance above the requested one
        for (int i = instances.size() - 1; i >= 0; i--) {
            currentInst = instances.get(i);
            if (currentInst == instance) {
                currentInstance = i;
                break;
            } else {
                instances.remove(i);
                // Reset so that, after the loop, currentInst is non-null only when a match was
                // found.
                currentInst = null;
            }
        }

        if (currentInst != null) {
            Log.d(TAG, String.format("setCurrentInstance:: App Key: %s Is Sub App: %b", currentInst.getAppKey(), currentInst.getIsSubApp()));
            // A sessionid constant, when present, becomes the sap-session-id header set through
            // NetworkUtil; without it, the header is left as it was.
            if(currentInst.constants.containsKey(KEY_SESSIONID))
            {
                NetworkUtil.setHeader(new BasicHeader("sap-session-id", currentInst.constants.get(KEY_SESSIONID)));
            }
        }
    }

    public static ApplicationInstance popInstance() {
        ApplicationInstance removed = null;

        // Removes the entry at currentInstance, which need not be the last one, and moves the
        // index down by one; with the index at -1 nothing is removed and null is returned.
        if (currentInstance >= 0) {
            if (instances != null) {
                removed = instances.get(currentInstance);
                Log.d(TAG, "Removing instance " + removed.getAppKey());
                instances.remove(currentInstance);
                currentInstance--;
            }
        }

        return removed;
    }

    public static void popTo(ApplicationInstance instance) {
        // Each pass removes the current entry through popInstance, and getCurrentInstance
        // re-clamps the index before every comparison.
        if (getCurrentInstance() != instance) {
            while (getCurrentInstance() != instance) {
                popInstance();
            }
        }
    }

    public static void saveStack() {
        // Copies references into the snapshot; an empty list leaves any earlier snapshot
        // untouched.
        if (instances != null && instances.size() > 0) {
            if (savedAppStack == null) {
                savedAppStack = new ArrayList<ApplicationInstance>();
            }
            savedAppStack.clear();

            for (ApplicationInstance instance : instances) {
                savedAppStack.add(instance);
            }
        }

    }

    public static void restoreSavedAppStack() {
        if (savedAppStack != null && savedAppStack.size() > 0) {
            // Trims back to the live root first, so the snapshot's own index-0 entry is skipped
            // and only entries from index 1 are re-added above it. For example, live [R, X] with
            // saved [R, A, B] becomes [R, A, B].
            popTo(getRootInstance());

            if (savedAppStack.size() > 1) {
                for (int i = 1; i < savedAppStack.size(); i++) {
                    instances.add(savedAppStack.get(i));
                }
            }


            // The restored top becomes current, and the snapshot is cleared so a second restore
            // does nothing.
            currentInstance = instances.size() - 1;
            removeSavedAppStack();
            // In a utility build where only the root remains, the current activity is finished;
            // otherwise a MainActivity is handed the restored instance.
            if (ApiManager.isAppUtilityBuild() && getCurrentInstance() == getRootInstance()) {
                TheChurchApp.getCurrentActivity().finish();
            } else if ((TheChurchApp.getCurrentActivity()) instanceof MainActivity) {
                ((MainActivity)TheChurchApp.getCurrentActivity()).onApplicationInstance(getCurrentInstance());
            }
        }

    }

    public static void removeSavedAppStack() {
        if (savedAppStack != null) {
            savedAppStack.clear();
        }
    }

    public static ApplicationInstance getCurrentInstance() {
        if (instances == null) {
            instances = new ArrayList<>();
        }
        if (instances.size() == 0) {
            // Guarantees the list is never empty here, so the get below has an entry to return.
            instances.add(new ApplicationInstance("YOUR_APP_KEY"));
        }

        // Clamps an unset or stale index to the top: with three entries and currentInstance 5, it
        // becomes 2.
        if (currentInstance < 0 || currentInstance > (instances.size() - 1)) {
            currentInstance = instances.size() - 1;
        }
        return instances.get(currentInstance);
    }

    public static ApplicationInstance getInstance(String appKey) {
        if (instances == null) {
            instances = new ArrayList<>();
        }
        ApplicationInstance ret = null;
        ApplicationInstance currentInst;
        // Searches from the top with a case-insensitive key match, so among duplicates the highest
        // one wins.
        for (int i = instances.size() - 1; i >= 0; i--) {
            currentInst = instances.get(i);
            if (currentInst.getAppKey().equalsIgnoreCase(appKey)) {
                ret = currentInst;
                break;
            }
        }
        if (ret == null) {
            // A missing key is appended as a new top entry, but currentInstance is not moved to
            // it.
            ret = new ApplicationInstance(appKey);
            instances.add(ret);
        }
        return ret;
    }

    public static boolean hasInstanceForKey(String appKey) {
        boolean ret = false;
        // Unlike getInstance, this only searches and never creates; a null key gives false.
        if (appKey != null && instances != null) {

            for (ApplicationInstance instance : instances) {
                if (instance.getAppKey().equalsIgnoreCase(appKey)) {
                    ret = true;
                    break;
                }
            }
        }
        return ret;
    }

    public AppUserHandler getAppUser() {
        if (appUser == null) {
            appUser = new AppUserHandler();
        }
        return appUser;
    }

    public static ApplicationInstance getInstanceForTheming() {
        // Prefers the instance AppUtil associates with the current activity, falls back to the
        // current instance, and makes sure a theme palette exists before returning it.
        ApplicationInstance ret = AppUtil.getAssociatedInstance(TheChurchApp.getCurrentActivity());

        if (ret == null) {
            ret = ApplicationInstance.getCurrentInstance();
        }

        if (ret != null) {
            ret.getDisplayOptions().ensureThemePalette();
        }
        return ret;
    }

    public static ColorPalette getSideMenuThemePalette() {
        ColorPalette ret = null;
        // Uses the current instance directly, not the activity-associated one that getThemePalette
        // uses.
        DisplayOptions theDisplayOptions = getCurrentInstance().getDisplayOptions();
        theDisplayOptions.ensureThemePalette();
        ret = theDisplayOptions.getPalette("theme");
        return ret;
    }

    public static ColorPalette getThemePalette() {
        ColorPalette ret = null;
        ApplicationInstance instanceForTheming = ApplicationInstance.getInstanceForTheming();
        instanceForTheming.displayOptions.ensureThemePalette();
        ret = instanceForTheming.displayOptions.getPalette("theme");
        return ret;
    }

    public ApplicationInstance(String appKey) {
        this.appKey = appKey;
        constants = new HashMap<>();
        authManager = new AuthManager();
        this.triggerManager = new TriggerManager();
    }

    private void initializeLocalCache(JSONObject data) {
        // Stored so callers can read it through getBlockAppLaunch.
        blockAppLaunch = (data.optBoolean(KEY_MANIFEST_BLOCKLAUNCH, false));
        // Load the manifest at once when the app launch waits for it
        int delay = (blockAppLaunch ? 0 : DOWNLOAD_MANIFEST_DELAY);
        final String manifestUrl = data.optString(KEY_MANIFEST_URL, null);
        final String manifestHash = data.optString(KEY_MANIFEST_HASH, null);
        final LocalCache cache = getLocalCache();
        // A Handler made with no arguments binds to the calling thread's Looper, so this must run
        // on a thread that has one.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Runs after the delay with the url and hash captured at parse time; either may be
                // null when its key is absent.
                cache.initializePendingManifest(manifestUrl, manifestHash);
            }
        }, delay);
    }

    @Override
    public String getPushTokenUrl() {
        HashMap<String, String> constants = this.getConstants();
        // Only the exact string "1" enables this; a value such as "true" yields null.
        if("1".equals(constants.get("feature_notifications"))) {
            return constants.get("push_token_url");
        }
        return null;
    }

    private void parseConstants(JSONObject data) throws JSONException {
        // Cleared first, so keys from an earlier setup response do not linger.
        constants.clear();
        Iterator<String> i = data.keys();
        String key, val;
        while (i.hasNext()) {
            key = i.next();

            val = data.getString(key);
            constants.put(key, val);
        }
    }

    /*
     * Triggers
     */
    public void dispatchTriggers() {

        if (!isContainerApp()) {
            // Ends a cast session that reports state 2 when the root has no active showcase
            // handler.
            if (CastManager.isAvailable() && CastManager.getCurrentSession().getState() == 2 && ApplicationInstance.getRootInstance().activeShowcaseHandler == null) {
                CastManager.endSession();
            }
            // Search availability comes from the search-provider instance, not from this one.
            if (ApplicationInstance.getSearchProviderInstance().isSearchEnabled()) {
                getTriggerManager().registerView(TriggerKey.SEARCH, R.id.menuitem_search);
            }
            getTriggerManager().registerView(TriggerKey.KEBABMENU, R.id.overflow_button);
            if (this.canBecomeHome()) {
                getTriggerManager().registerView(TriggerKey.KEBABMENU_FAVORITES, R.id.overflow_button);
            }
        }
        // Runs after the registrations above, so the views registered for search and the overflow
        // menu are already in place when triggers are dispatched against the current activity.
        getTriggerManager().dispatch(TheChurchApp.getCurrentActivity());
    }

    public String getAppStatesUrl(String appKey) {

        String url = null;
        if(StringUtils2.hasText(appKey)) {
            String urlTemplate = getConstant("app_states_template_url");
            if(StringUtils2.hasText(urlTemplate)) {
                // The key is upper-cased before substitution: template "states/{appkey}" with key
                // "abc" gives "states/ABC".
                url = urlTemplate.replace("{appkey}", appKey.toUpperCase());
            }
        }
        return url;
    }

    public void parseJsonData(String jsonData) throws JSONException {
        JSONObject data = new JSONObject(jsonData);

        // Parse constants
        JSONObject jsonConstants = data.getJSONObject("constants");
        if (jsonConstants != null && constants != null) {
            this.parseConstants(jsonConstants);
        }
        // Checked right after the constants are parsed, because structure_url is read from them.
        if (this.getStructureUrl() == null) {
            throw new JSONException("Setup result for appKey \"" + appKey + "\" does not contain structure_url");
        }

        if (data.has(KEY_DISPLAYOPTIONS)) {
            JSONObject theJSONOBJECT = data.getJSONObject(KEY_DISPLAYOPTIONS);
            if (theJSONOBJECT != null) {
                this.displayOptions.parseJson(theJSONOBJECT.toString());
            }
        }
        // Runs even when no displayOptions section was sent, so the defaults still get a theme
        // palette and are validated.
        this.displayOptions.ensureThemePalette();
        this.displayOptions.validate();

        if(data.has(KEY_MANIFEST)) {
            JSONObject theJSONOBJECT = data.getJSONObject(KEY_MANIFEST);
            if (theJSONOBJECT != null) {
                this.initializeLocalCache(theJSONOBJECT);
            }
        }

        // The isNull check makes an explicit JSON null skip this section instead of throwing.
        if (data.has(KEY_TRIGGERS) && !data.isNull(KEY_TRIGGERS)) {
            JSONArray theJSONArray = data.getJSONArray(KEY_TRIGGERS);
            if (theJSONArray != null) {
                triggerManager.loadTriggers(theJSONArray.toString());
            }
        }

        if (data.has(KEY_APP_USER)) {
            JSONObject theJSONOBJECT = data.getJSONObject(KEY_APP_USER);
            if (theJSONOBJECT != null) {
                // Replaces the static user shared by every instance.
                appUser = AppUserHandler.createWithJson(theJSONOBJECT.toString());
            }
        }

        if (data.has(KEY_AUTH_PROVIDERS) && !data.isNull(KEY_AUTH_PROVIDERS)) {
            JSONArray theJSONArray = data.getJSONArray(KEY_AUTH_PROVIDERS);
            if (theJSONArray != null) {
                authManager.loadProviders(theJSONArray.toString());
            }
        }
    }

    /*
     * Getters & Setters
     */
    public String getStructureUrl() {
        String ret = null;
        if (getConstants() != null) {
            ret = getConstants().get(KEY_STRUCTURE_URL);
        }
        return ret;
    }

    public AuthManager getAuthManager() {
        return authManager;
    }

    public boolean getBlockAppLaunch() {
        return blockAppLaunch;
    }

    public void setBlockAppLaunch(boolean value) {
        blockAppLaunch = value;
    }

    public String getConstant(String key) {
        String ret = null;
        if (key != null) {
            // A stored non-null value wins; otherwise "app_version" falls back to a fixed string,
            // and every other key, and a null key, gives null.
            if (constants != null && constants.get(key) != null) {
                ret = constants.get(key);
            } else if (key.equals("app_version")) {
                ret = "3.7.5";
            }
        }
        return ret;
    }

    public HashMap<String, String> getConstants() {
        return constants;
    }

    public String getAppKey() {
        return appKey;
    }

    @Override
    public String getTitle() {
        String ret = getConstant("title");
        // The fixed fallback title applies only to the root instance when its title constant is
        // missing or has no text.
        if(!StringUtils2.hasText(ret) && this == getRootInstance()) {
            ret = "Example Chapel";
        }
        return ret;
    }

    public String getFavoritesUrl() {
        return getConstant("favorites_url");
    }

    public String getSearchUrl() {
        return getConstant("search_url");
    }

    public String getGuestToken() {
        return getConstant("guest_token");
    }

    public boolean isFavoritesEnabled() {
        return false;
    }

    public boolean isSearchEnabled() {
        // Any stored search_url counts, including an empty string.
        return getSearchUrl() != null;
    }

    public boolean canBecomeHome() {
        return false;
    }

    public boolean isContainerApp() {
        return false;
    }

    public boolean isDefaultApp() {
        String defaultKey = ApiManager.getDefaultAppKey();
        // Case-insensitive match, and false when this instance's key is null or the default key
        // has no text.
        return (appKey != null && StringUtils2.hasText(defaultKey) && appKey.equalsIgnoreCase(defaultKey));
    }

    @Override
    public boolean isLaunchedFromNetworkApp() {
        // getPrevInstance is static and looks at the list as a whole, not at the entry below this
        // instance.
        return (this.getIsSubApp() && (this.getPrevInstance() == null || !this.getPrevInstance().isContainerApp()));
    }

    public LocalCache getLocalCache() {
        if (localCache == null) {
            // Created lazily with this instance's key; initializeLocalCache goes through this
            // getter to obtain it.
            localCache = new LocalCache(appKey);
        }
        return localCache;
    }

    public int getTopBarColor() {
        // Returns 0 when there is no topBar palette or its primary color is empty;
        // Color.parseColor throws IllegalArgumentException on a string it cannot parse.
        int ret = 0;
        String topNavBarColorHex = null;
        ColorPalette topNavPalette = displayOptions.getPalette("topBar");
        if (topNavPalette != null) {
            topNavBarColorHex = topNavPalette.primary;
        }

        if (StringUtils2.isNotEmpty(topNavBarColorHex)) {
            ret = Color.parseColor(topNavBarColorHex);
        }
        return ret;
    }

    public int getTintColor() {
        // Same derivation as the top bar color, but read from the brand palette.
        int ret = 0;
        String brandColorHex = null;
        ColorPalette brandPalette = displayOptions.getPalette("brand");
        if (brandPalette != null) {
            brandColorHex = brandPalette.primary;
        }

        if (StringUtils2.isNotEmpty(brandColorHex)) {
            ret = Color.parseColor(brandColorHex);
        }
        return ret;
    }

    public void setTabVisibility(int tabIndex) {
        //no-op
    }

    public void setTintColorHex(String colorHex) {
        // Null or blank input is ignored. Otherwise the method builds a brand palette with a white
        // accent, then calls ensureBarPalettes and validate.
        if (StringUtils2.hasText(colorHex)) {
            ColorPalette tempPalette = new ColorPalette();
            tempPalette.primary = colorHex;
            tempPalette.primaryAccent = "#FFFFFF";
            displayOptions.setPalette("brand", tempPalette);
            displayOptions.ensureBarPalettes();
            displayOptions.validate();
        }
    }

    public ApplicationStructure getStructure() {
        // Created empty on first access.
        if (structure == null) {
            structure = new ApplicationStructure();
        }
        return structure;
    }

    @Override
    public DisplayOptions getDisplayOptions() {
        return displayOptions;
    }

    public TriggerManager getTriggerManager() {
        return triggerManager;
    }

}
