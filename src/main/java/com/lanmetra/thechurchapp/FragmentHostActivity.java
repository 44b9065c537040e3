/*
 * Generic activity that shows one HandlerFragment in R.id.fragment_container under the tag
 * FragmentContent. The fragment comes either from TheChurchApp shared data, when
 * startWithFragmentInClass stored it and set isFragmentProvided, or from a NavigationHandler
 * restored across configuration changes or read from the keyHandlerParcel extra. That handler also
 * drives the title click, menu history, phone orientation and, through backNavigation, the chain
 * rebuilt in finish. Subclasses change behaviour by overriding isOptionsMenuEnabled and
 * isBackgroundEnabled.
 */
package com.lanmetra.thechurchapp;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;

import com.lanmetra.thechurchapp.handlers.common.HandlerFragment;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.media.AudioPlayer;
import com.lanmetra.thechurchapp.s_7NXQJS.R;
import com.lanmetra.util.AppUtil;
import com.lanmetra.util.ScreenUtils;
import com.lanmetra.util.ThemeUtil;
import com.bumptech.glide.Glide;
import com.lanmetra.widgets.FadingTextView;
import com.lanmetra.widgets.appMenu.AppMenu;

public class FragmentHostActivity extends BaseActivity
{


    /**
     * Null when the fragment came from shared data; kept across configuration changes through
     * onRetainCustomNonConfigurationInstance.
     */
    protected NavigationHandler handler = null;

    public static void startWithFragment(HandlerFragment frag, Context context)
    {
        startWithFragmentInClass(frag, context, FragmentHostActivity.class);
    }

    public static void startWithFragmentInClass(HandlerFragment frag, Context context, Class<?> clazz)
    {
        // The fragment is handed over through shared app state rather than the intent, and
        // onCreate clears it after taking it.
        TheChurchApp.setSharedData(frag);

        // Initialize the activity
        Intent activityIntent = new Intent(context, clazz);
        // Tells onCreate to read the shared fragment instead of a handler parcel.
        activityIntent.putExtra("isFragmentProvided", true);

        context.startActivity(activityIntent);
    }

    private boolean isSapTimestampExpired()
    {
        // A missing extra never counts as expired.
        String sapTimestamp = getIntent().getStringExtra("sapTimestamp");

        // Example: a stamp of 1000 with now at 4500 gives 3500 ms, over 3000, so it is expired; a
        // difference of exactly 3000 is not.
        long now = System.currentTimeMillis();

        // check if this message envelope has expired after 3 seconds
        return sapTimestamp != null && now - new Long(sapTimestamp) > 3000L;
    }

    protected void showFragment(HandlerFragment fragment)
    {
        // A null fragment, such as when no handler was found, leaves the container empty.
        if (fragment != null)
        {
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();

            // get current fragment so we don't add the another one on top if it's already there
            Fragment currentFragment = fm.findFragmentByTag("FragmentContent");

            // The comparison starts from the new fragment, so a null current fragment fails it and
            // reaches the add branch.
            if (fragment.equals(currentFragment))
            {
                // simply reattach the current fragment
                ft.attach(currentFragment);
            }
            else if (currentFragment != null)
            {
                // replace existing fragment 
                ft.replace(R.id.fragment_container, fragment, "FragmentContent");
            }
            else
            {
                // add in the first fragment instance for this activity
                ft.add(R.id.fragment_container, fragment, "FragmentContent");
            }
            ft.commit();
            // The one page this activity shows is in view, as MainActivity marks its selected tab's.
            fragment.onUserVisibilityChanged(true);
        }
    }

    public void setActionBarVisible(boolean visible)
    {
        ActionBar ab = getSupportActionBar();

        if (ab != null)
        {
            if (visible)
            {
                ab.show();
            }
            else
            {
                ab.hide();
            }
        }
    }

    public void addFragment(HandlerFragment fragment)
    {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // The fragment may customize the transaction before it is added, and the back stack entry
        // is skipped when the transaction disallows it.
        fragment.onFragmentTransaction(ft);
        ft.add(R.id.fragment_container, fragment);
        if (ft.isAddToBackStackAllowed())
        {
            ft.addToBackStack(null);
        }

        ft.commit();
    }

    public void setKeepScreenOn(final boolean keepOn)
    {
        // Create a new handler to allow UI to change from another views thread.
        Handler handler = new Handler(Looper.getMainLooper());

        // Window flags must change on the UI thread, so the change is posted to the main looper
        // and runs later, not during this call.
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                if (keepOn)
                {
                    // Keep screen on.
                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
                else
                {
                    // Screen can turn off.
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
            }
        });
    }

    protected boolean isOptionsMenuEnabled()
    {
        return true;
    }

    public void setupBackground()
    {
        // When disabled, the window background is removed entirely instead of themed.
        if (isBackgroundEnabled())
        {
            ThemeUtil.applyInstanceTheme(this);
        }
        else
        {
            getWindow().setBackgroundDrawable(null);
        }
    }

    protected boolean isBackgroundEnabled()
    {
        return true;
    }

    @Override
    public void finish()
    {
        // super.finish runs first, so the navigation below starts new activities while this one is
        // already finishing.
        super.finish();

        // a handler with back navigation rebuilds its chain when leaving
        if (handler != null && handler.backNavigation != null)
        {
            // Example: leaving a handler whose chain ends in handler X goes home first and then
            // opens X on top.
            NavigationHandler navigationHandler = handler.backNavigation.getLastNavigationHandler();

            if (navigationHandler != null)
            {
                // navigate to root
                NavigationHandler.navigate("home", (String) null, this);
                // navigate to end of chain
                navigationHandler.navigate(this);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.fragment_host_activity);

        HandlerFragment fragment = null;

        // Registered as resumed already in onCreate, and onResume repeats the call.
        TheChurchApp.onActivityResumed(this);

        // Setup companion menu, if necessary
        if (isOptionsMenuEnabled())
        {
            // Subclasses returning false from isOptionsMenuEnabled leave appMenu null, which the
            // menu methods below check.
            appMenu = AppMenu.create(this);
        }

        // Use a 32-bit window format.
        this.getWindow().setFormat(PixelFormat.RGBA_8888);

        Intent activityIntent = getIntent();
        // use the sharedData if arguments say is available
        if (activityIntent.getBooleanExtra("isFragmentProvided", false) && TheChurchApp.getSharedData() != null)
        {
            // The shared fragment is taken once and cleared, so a later activity does not pick it
            // up again; handler stays null on this path.
            fragment = (HandlerFragment) TheChurchApp.getSharedData();
            TheChurchApp.setSharedData(null);
        }
        else // otherwise restore the handler or read it from the intent
        {
            // After a configuration change the retained handler comes back here, which also skips
            // the expiry check.
            handler = (NavigationHandler) getLastCustomNonConfigurationInstance();

            if (handler == null && isSapTimestampExpired())
            {
                // stale launch intent: restart the app instead
                TheChurchApp.restartApp(this);
                // Returns before the fragment and action bar setup, leaving this activity without
                // content.
                return;
            }

            if (handler == null)
            {
                // getParcelableExtra returns null when the extra is missing, which leaves the
                // container empty.
                handler = activityIntent.getParcelableExtra("keyHandlerParcel");
            }

            if (handler != null)
            {
                fragment = handler.getFragment();

                // Data loading starts each time the activity is created, including after a
                // configuration change.
                handler.loadData();

                FadingTextView titleView = (FadingTextView) findViewById(R.id.actionbar_title);
                if (titleView != null)
                {
                    titleView.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            handler.onActionItemClicked(R.id.actionbar_title);
                        }
                    });
                    // The click listener is always attached, but clickable follows whether the
                    // handler supports the title action.
                    titleView.setClickable(handler.supportsActionItem(R.id.actionbar_title));
                }
            }
        }

        ActionBar ab = getSupportActionBar();

        if (ab != null)
        {
            // Any non-null suppress_actionbar string hides the bar whatever its value, and
            // background setup is then skipped.
            boolean suppressActionBar = getIntent() != null && getIntent().getStringExtra("suppress_actionbar") != null;
            if (suppressActionBar)
            {
                setActionBarVisible(false);
            }
            else
            {
                ab.setDisplayHomeAsUpEnabled(true); // Enable back button

                setupBackground();
            }
        }

        showFragment(fragment);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        // The menu is torn down on every destroy, including configuration changes.
        if (appMenu != null)
        {
            appMenu.destroy();
        }

        if (isFinishing())
        {
            // Shared data is cleared only when the activity is really leaving, not on rotation.
            TheChurchApp.clearSharedData();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        boolean handled;

        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            HandlerFragment content = (HandlerFragment) getSupportFragmentManager().findFragmentByTag("FragmentContent");

            // Back finishes when a content fragment exists and does not take the press itself;
            // a fragment that took it keeps it, and without one the default handling runs.
            if (content != null && !content.handleBackKey())
            {
                finish();
                handled = true;
            }
            else
            {
                handled = content != null || super.onKeyDown(keyCode, event);
            }
        }
        else
        {
            handled = super.onKeyDown(keyCode, event);
        }

        return handled;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = true;

        // The drawer toggle gets first refusal; the switch runs only when it did not consume the
        // item or there is no menu.
        if (appMenu == null || appMenu.getDrawerToggle() == null || !appMenu.getDrawerToggle().onOptionsItemSelected(item))
        {
            switch (item.getItemId())
            {
                case android.R.id.home:
                    finish();
                    break;
                case R.id.menuitem_search:
                    AppUtil.openSearch();
                    break;
                case R.id.nowPlayingButton:
                    AudioPlayer.getInstance().navigatePlaylist(this);
                    break;
                default:
                    handled = super.onOptionsItemSelected(item);
            }
        }

        return handled;
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // activity finishing
        if (isFinishing() && appMenu != null)
        {
            // Remove handler from menu history
            appMenu.removeFromHistory(handler);
        }

        // Runs on every pause, finishing or not.
        TheChurchApp.markPaused();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        AppUtil.updateActionBarMenu(menu, this);

        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        // Permission results reach only the tagged content fragment; fragments added by
        // addFragment have no tag and are not reached.
        HandlerFragment content = (HandlerFragment) getSupportFragmentManager().findFragmentByTag("FragmentContent");

        if (content != null)
        {
            content.onPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();

        TheChurchApp.onActivityResumed(this);

        if (appMenu != null)
        {
            appMenu.onHandlerSelected(handler);
        }

        // On phones, use the fragment's orientation or sensor portrait
        if (!ScreenUtils.isTablet())
        {
            if (ScreenUtils.hasCustomHandlerOrientation())
            {
                // The handler's fragment, not the shown tagged one, supplies the orientation, and
                // with no handler nothing is requested.
                HandlerFragment content = (HandlerFragment) (handler != null ? handler.getFragment() : null);

                if (content != null)
                {
                    // The getPriority value is passed straight through as the requested
                    // orientation constant.
                    setRequestedOrientation(content.getPriority());
                }
            }
            else
            {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
            }
        }

    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // The returned object comes back through getLastCustomNonConfigurationInstance in the next
        // onCreate, so the handler survives rotation without re-reading the intent.
        return this.handler;
    }

    @Override
    protected void onStart()
    {
        // Notified before super.onStart, unlike the resume call which follows super.
        TheChurchApp.onActivityStarted(this);

        super.onStart();
    }

    @Override
    public void onTrimMemory(int level)
    {
        super.onTrimMemory(level);
        // Forwards the memory level to Glide so its caches shrink with the system's request.
        Glide.get(this).onTrimMemory(level);
    }
}
