/*
 * Hosts a single ErrorFragment built from this activity's intent extras. The showOptionsMenu extra
 * decides whether the companion app menu exists, and the now playing button appears only when both
 * that and showNowPlayingButton are true, each defaulting to true. The fragment is tagged
 * FragmentContent so it is found again after recreation instead of being added twice.
 */
package com.lanmetra.thechurchapp;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.MenuItemCompat;
import android.view.Menu;
import android.view.MenuItem;

import com.lanmetra.thechurchapp.media.AudioPlayer;
import com.lanmetra.thechurchapp.s_7NXQJS.R;
import com.lanmetra.util.ScreenUtils;
import com.lanmetra.widgets.appMenu.AppMenu;

public class ErrorActivity extends BaseActivity
{
    /**
     * Read by onPrepareOptionsMenu and set in onCreate from the intent extras.
     */
    private boolean showNowPlaying = true;

    private ErrorFragment contentFragment = null;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // If it's a phone, then set orientation to portrait.
        if (!ScreenUtils.isTablet())
        {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }

        setContentView(R.layout.fragment_host_activity);

        Bundle extras = getIntent().getExtras();

        // Determine whether user can navigate elsewhere
        boolean showOptionsMenu = extras.getBoolean("showOptionsMenu", true);

        // Setup companion menu, if specified
        if (showOptionsMenu)
        {
            appMenu = AppMenu.create(this);
        }

        // Determine whether to show now playing button
        showNowPlaying = showOptionsMenu && extras.getBoolean("showNowPlayingButton", true);

        TheChurchApp.onActivityResumed(this);

        FragmentManager fm = getSupportFragmentManager();

        if (savedInstanceState != null)
        {
            // After recreation the fragment manager has already restored the fragment, so it is
            // looked up by tag.
            contentFragment = (ErrorFragment) fm.findFragmentByTag("FragmentContent");
        }

        if (contentFragment == null)
        {
            FragmentTransaction transaction = fm.beginTransaction();

            contentFragment = new ErrorFragment();
            // The fragment receives the whole extras bundle as its arguments.
            contentFragment.setArguments(extras);

            transaction.add(R.id.fragment_container, contentFragment, "FragmentContent");
            transaction.commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = true;

        // The drawer toggle gets first refusal; the switch runs only when there is no menu or the
        // toggle did not consume the item.
        if (appMenu == null || appMenu.getDrawerToggle() == null || !appMenu.getDrawerToggle().onOptionsItemSelected(item))
        {
            switch (item.getItemId())
            {
                case android.R.id.home:
                    finish();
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
    protected void onPause()
    {
        super.onPause();
        TheChurchApp.markPaused();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        if (showNowPlaying)
        {
            // The item is added only once, since onPrepareOptionsMenu can run repeatedly on the
            // same menu.
            if (menu.findItem(R.id.nowPlayingButton) == null)
            {
                // Add now playing button to item
                MenuItem nowPlayingItem = menu.add(Menu.NONE, R.id.nowPlayingButton, Menu.NONE, R.string.nowplaying_button);
                nowPlayingItem.setIcon(R.drawable.title_bar_now_playing);
                MenuItemCompat.setShowAsAction(nowPlayingItem, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
            }
        }

        // Returning true keeps the menu shown.
        return true;
    }

    @Override
    public void onResume()
    {
        super.onResume();

        if (appMenu != null)
        {
            // Passes null as the selected handler, since this screen has none.
            appMenu.onHandlerSelected(null);
        }
    }
}
