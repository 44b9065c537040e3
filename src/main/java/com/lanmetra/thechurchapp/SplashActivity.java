/*
 * Entry activity: it starts a new session, then routes by device type. Tablets get an error
 * screen. Phones open either the app utility activity or, after looking for a deep link in the
 * launch intent, the main activity. Deep links become action handlers queued on NavigationHandler.
 * An https link that no local handler matches is resolved asynchronously, first by a HEAD request
 * for a short-url header and then by a second request for the link definition. The main activity
 * is launched without waiting for these requests, so a handler they find later is only queued.
 */
package com.lanmetra.thechurchapp;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;

import com.lanmetra.thechurchapp.AppResources.R;
import com.lanmetra.thechurchapp.api.ApiManager;
import com.lanmetra.thechurchapp.handlers.common.ActionHandler;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.util.Logger;
import com.lanmetra.util.NetworkUtil;
import com.lanmetra.util.ScreenUtils;
import com.lanmetra.util.StringUtils2;
import com.lanmetra.util.http.HttpCache;
import com.lanmetra.util.http.HttpCallback;
import com.lanmetra.util.http.HttpOptions;
import com.lanmetra.util.http.HttpTask;

import java.util.Map;

public class SplashActivity extends Activity {

    /**
     * Runs first in onCreate, before any routing. Clearing the analytics session keys and issuing
     * a new session id makes every splash launch begin a fresh session.
     */
    private void initApp()
    {
        logDeviceInfo();

        getWindow().setFormat(PixelFormat.RGBA_8888);

        TheChurchApp.clearSessionPrefs();
        TheChurchApp.refreshSessionId();
    }

    private void logDeviceInfo()
    {
        final String tag = "SplashActivity";
        
        Logger.debug(tag, getPackageName());

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Logs the size as width x height in pixels, for example "1080x1920", followed by the full
        // metrics dump.
        Logger.debug(tag, dm.widthPixels + "x" + dm.heightPixels);
        Logger.debug(tag, dm.toString());
    }

    private void launchAppUtility()
    {
        // The isFinishing guard stops a second launch while this activity is already being torn
        // down.
        if (!isFinishing())
        {
            Intent launchUtilityIntent = new Intent(this, AppUtilityActivity.class);
            // CLEAR_TOP drops any activities above an existing utility activity instead of
            // stacking a new one on top.
            launchUtilityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(launchUtilityIntent);
            finish();
        }
    }

    /**
     * Used only for tablets. The title is the empty string resource, so only the text shows.
     * NO_HISTORY keeps the error activity off the back stack once the user leaves it.
     */
    private void launchErrorScreen()
    {
        Intent errorIntent = new Intent(this, ErrorActivity.class);
        errorIntent.putExtra("showOptionsMenu", false);
        errorIntent.putExtra("errorTitleId", R.string.empty_string);
        errorIntent.putExtra("errorTextId", R.string.error_phoneonly);
        errorIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(errorIntent);
        finish();
    }

    private void handleDeepLink()
    {
        if (!isFinishing())
        {
            // Registers this activity as current and clears the stored pause time before the main
            // activity is started.
            TheChurchApp.onActivityResumed(this);

            final String tag = "SplashActivity";
            // A null uri means no deep link, so control falls straight through to launching the
            // main activity.
            final Uri uri = getIntent().getData();
            if (uri != null)
            {
                // try to find a registered handler for the deep link
                ActionHandler handler = NavigationHandler.getSapHandlerFromUri(uri);
                if (handler != null)
                {
                    // queue local handler to launch once main activity has launched
                    NavigationHandler.queueSapHandler(handler);
                }
                else if ("https".equals(uri.getScheme()))
                {
                    // not a local handler, so query api for short link
                    final HttpOptions opts = new HttpOptions();
                    // HEAD is enough because only the X-Sap-Short-Url response header is read.
                    // The follow-up request is a GET, since its body is read.
                    opts.method = "HEAD";
                    new HttpTask(new HttpCallback()
                        {
                            @Override
                            public void onRawResponse(byte[] data, int statusCode, Map<String, String> headers)
                            {
                                String short_url;
                                // Missing headers leave the short url null; the second request is
                                // sent only when the status is not an error and the header parsed
                                // to a uri.
                                if (headers != null)
                                {
                                    short_url = headers.get("X-Sap-Short-Url");
                                }
                                else
                                {
                                    short_url = null;
                                }

                                final Uri uri = StringUtils2.parseUri(tag, short_url);
                                if (!NetworkUtil.isErrorStatus(statusCode) && uri != null)
                                {
                                    // query api for deep link definition
                                    new HttpTask(new HttpCallback()
                                        {
                                            @Override
                                            public void onResponse(String apiResponse)
                                            {
                                                // try to find a registered handler for the deep link
                                                ActionHandler handler = NavigationHandler.getSapHandlerFromUri(StringUtils2.parseUri(tag, apiResponse));
                                                if (handler != null)
                                                {
                                                    // The cache entry for the short url is removed once
                                                    // that url has produced a handler.
                                                    HttpCache.remove(uri.toString());

                                                    // queue local handler to launch once main activity has launched
                                                    NavigationHandler.queueSapHandler(handler);
                                                }
                                            }
                                        }).execute(uri.toString(), null, null);
                                }
                            }

                            @Override
                            public void onResponse(String apiResponse)
                            {
                                // try to find a registered handler for the deep link
                                ActionHandler handler = NavigationHandler.getSapHandlerFromUri(StringUtils2.parseUri(tag, apiResponse));
                                if (handler != null)
                                {
                                    HttpCache.remove(uri.toString());

                                    // queue local handler to launch once main activity has launched
                                    NavigationHandler.queueSapHandler(handler);
                                }
                            }
                        }).execute(uri.toString(), null, opts);
                }
            }

            // Runs whether or not a deep link resolved, and before the async lookups finish;
            // CLEAR_TOP and finish keep the splash off the back stack.
            MainActivity.launch("YOUR_APP_KEY", this, Intent.FLAG_ACTIVITY_CLEAR_TOP);
            finish();
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // properly initialize app
        initApp();

        boolean isTablet = ScreenUtils.isTablet();
        if (!isTablet)
        {
            // Phones are locked to portrait, either way up, before the next screen is chosen.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
            if (ApiManager.isAppUtilityBuild())
            {
                launchAppUtility();
            }
            else
            {
                handleDeepLink();
            }
        }
        else // tablet
        {
            // Tablets get only the error screen and never reach deep-link handling or the main
            // activity.
            launchErrorScreen();
        }
    }

    @Override
    public void onStop()
    {
        super.onStop();
        // Records the stop time, which TheChurchApp.onActivityStarted compares against its 12-hour
        // restart limit.
        TheChurchApp.markPaused();
    }
}
