/*
 * Hosts the media controls view and keeps it in step with the shared AudioPlayer singleton.
 * onCreateView builds a MediaControlsLayout and subscribes a property callback, so any AudioPlayer
 * property change refreshes that view; onDestroy unsubscribes it. Resume and pause flip
 * AudioPlayer's enabled flag: it is false while this screen is in front and true once the screen
 * leaves. The view is refreshed on each flip. If nothing is playing and no playlist is saved when
 * the screen resumes, the hosting activity is closed.
 */
package com.lanmetra.thechurchapp.media;

import android.annotation.SuppressLint;
import android.databinding.Observable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lanmetra.thechurchapp.handlers.common.HandlerFragment;
import com.lanmetra.thechurchapp.handlers.playlist.PlaylistHandler;

public class MediaPlayerFragment extends HandlerFragment {
    // ==========================================================================================
    // MEMBER VARIABLES

    private MediaControlsLayout videoFrame = null;

    /**
     * Runs for every AudioPlayer property change; the null check covers changes that arrive before
     * onCreateView has built the view.
     */
    private Observable.OnPropertyChangedCallback propertyCallback = new Observable.OnPropertyChangedCallback() {
        @Override
        public void onPropertyChanged(Observable sender, int propertyId) {
            if (MediaPlayerFragment.this.videoFrame != null) {
                MediaPlayerFragment.this.videoFrame.refreshViews();
            }
        }
    };

    // ==========================================================================================
    // CON/DESTRUCTION

    public MediaPlayerFragment() {
        super();
    }

    /**
     * The lint suppression covers this non-default fragment constructor; the handler goes straight
     * to HandlerFragment.
     */
    @SuppressLint("ValidFragment")
    public MediaPlayerFragment(PlaylistHandler mediaPlayerHandler) {
        super(mediaPlayerHandler);
    }

    // ==========================================================================================
    // TRIGGERED METHODS

    // casting is turned off before the options menu is built
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        this.castEnabled = false;
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle args) {
        this.videoFrame = new MediaControlsLayout(this.getActivity());

        // Paired with the removal in onDestroy.
        AudioPlayer.getInstance().addOnPropertyChangedCallback(this.propertyCallback);

        return this.videoFrame;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        AudioPlayer.getInstance().removeOnPropertyChangedCallback(this.propertyCallback);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Setting enabled back to true while paused makes MediaVideoFrame.updateAttachState choose
        // DETACHED, since it attaches only when enabled is false.
        AudioPlayer.getInstance().enabled = true;
        if (this.videoFrame != null) {
            this.videoFrame.refreshViews();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // With no active playback and no saved playlist there is nothing to control, so the
        // activity is finished instead of showing empty controls.
        if (!AudioPlayer.getInstance().isPlaybackActive() && !AudioPlayer.getInstance().hasSavedPlaylist()) {
            this.getActivity().finish();
        }
        else {
            AudioPlayer.getInstance().enabled = false;
            if (this.videoFrame != null) {
                this.videoFrame.refreshViews();
            }
        }
    }

    @Override
    public int getPriority() {
        return 4;
    }
}
