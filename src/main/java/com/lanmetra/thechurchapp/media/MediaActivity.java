/*
 * Runs the full-screen media player window and keeps its system bars and keep-screen-on setting in
 * step with the AudioPlayer singleton. onCreate lays content out behind the status and navigation
 * bars and syncs the full-player flag. It then registers a property callback on AudioPlayer, which
 * onDestroy removes again. Each property change re-runs updateStatusBarColor, which recolors both
 * bars only when the stored playback state allows it. onResume syncs the full-player flag again
 * every time the activity comes back.
 */
package com.lanmetra.thechurchapp.media;

import android.databinding.Observable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;

import com.lanmetra.thechurchapp.FullscreenFragmentActivity;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.AppResources.R;
import com.lanmetra.util.PlaybackState;

public class MediaActivity extends FullscreenFragmentActivity
{
    //region ##### Instance Variables ###############################

    private PlaybackState state = PlaybackState.Idle;

    //endregion #### End Instance Variables ########################

    //region ##### Listeners ########################################

    private Observable.OnPropertyChangedCallback propertyListener = new Observable.OnPropertyChangedCallback()
    {
        // Every AudioPlayer property change goes to the status bar update, whatever propertyId it
        // carries. The state check inside updateStatusBarColor decides whether the colors actually
        // change.
        @Override
        public void onPropertyChanged(Observable sender, int propertyId)
        {
            updateStatusBarColor();
        }
    };

    //endregion #### End Listeners #################################

    //region ##### Private Methods #################################

    private void updateStatusBarColor()
    {
        // state holds the playback state seen at the previous call and starts as Idle, so the
        // first call always recolors. After that, the bars are recolored only when the previous
        // state was Idle or the player is now Preparing. Example: Started then Paused leaves the
        // bars alone, while Idle then Started recolors them.
        PlaybackState oldState = state;
        state = AudioPlayer.getInstance().getState();
        if (oldState == PlaybackState.Idle || state == PlaybackState.Preparing)
        {
            if (Build.VERSION.SDK_INT >= 21)
            {
                // The bars get a color only when video mode is on and the item has video.
                // Otherwise they are transparent, so the content that onCreate lays under both
                // bars shows through.
                int colorId = AudioPlayer.getInstance().videoMode &&
                        AudioPlayer.getInstance().hasVideo() ? R.color.now_playing_status_bar : R.color.transparent;

                int color = ContextCompat.getColor(TheChurchApp.getInstance(), colorId);
                // Navigation bar and status bar always get the same color.
                getWindow().setNavigationBarColor(color);
                getWindow().setStatusBarColor(color);
            }
        }
    }

    //endregion #### End Private Methods ##########################

    //region ##### Public Methods #################################

    @Override
    protected boolean isOptionsMenuEnabled()
    {
        // Together with onPrepareOptionsMenu returning false, this means the player shows no
        // options menu.
        return false;
    }

    @Override
    public void setupBackground()
    {
        super.setupBackground();
        // Clears whatever window background super may have installed, so the player's own views
        // are the only backdrop drawn.
        getWindow().setBackgroundDrawable(null);
    }

    /**
     * Called by AudioPlayer when the full player starts or stops showing video; the screen stays
     * on while it does.
     */
    public void setShowingFullPlayer(boolean showingFullPlayer)
    {
        // true turns keep-screen-on on and false turns it off.
        setKeepScreenOn(showingFullPlayer);
    }

    //endregion #### End Public Methods ############################

    //region ##### Super Methods ###################################

    @Override
    public void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);

        setActionBarVisible(false);

        // Lets content extend under the status and navigation bars with stable insets. The bars
        // themselves stay visible.
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                        View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        if (Build.VERSION.SDK_INT >= 21)
        {
            // On API 21 and up, this flag is needed for the bar colors set in updateStatusBarColor
            // to take effect.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        }

        // Captures whether playback was in view before updateFullPlayerFlag recomputes it.
        boolean keepScreenOn = AudioPlayer.getInstance().isPlaybackInView();

        AudioPlayer.getInstance().updateFullPlayerFlag();
        // Keep-screen-on is set here only when recomputing left the value unchanged. A change is
        // left to setShowingFullPlayer, which its own comment says AudioPlayer calls.
        if (keepScreenOn == AudioPlayer.getInstance().isPlaybackInView())
        {
            setKeepScreenOn(keepScreenOn);
        }

        // The callback is removed in onDestroy so that the long-lived AudioPlayer singleton stops
        // calling into this activity. The direct call after it applies the first colors without
        // waiting for a property change.
        AudioPlayer.getInstance().addOnPropertyChangedCallback(propertyListener);
        updateStatusBarColor();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        AudioPlayer.getInstance().removeOnPropertyChangedCallback(propertyListener);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Returning false from onPrepareOptionsMenu keeps the menu from being displayed.
        return false;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Re-syncs the full-player flag on every resume, not only at creation.
        AudioPlayer.getInstance().updateFullPlayerFlag();
    }

    //endregion #### End Super Methods #############################
}
