package com.lanmetra.util;

import android.content.Context;
import android.media.AudioManager;

import com.lanmetra.thechurchapp.TheChurchApp;

/**
 * Holds the audio focus for the player while it plays. A permanent loss pauses, a short loss
 * pauses while the player is busy and resumes when the focus comes back, and a loss that allows
 * ducking lowers the volume until the focus returns.
 */
public class TransportController implements AudioManager.OnAudioFocusChangeListener {

    public interface Listener {
        void onRemoteStateChanged(PlaybackState state);
    }

    public interface Callback {
        boolean isBusy();

        void setVolume(float volume);
    }

    private static final float DUCK_VOLUME = 0.2f;

    public Listener listener;
    public Callback callback;
    public boolean scanningForward = false;
    public boolean scanningBack = false;
    private boolean pausedByFocusLoss = false;

    public TransportController() {
    }

    private AudioManager getAudioManager() {
        return (AudioManager) TheChurchApp.getInstance().getSystemService(Context.AUDIO_SERVICE);
    }

    public void onPlaybackStarted() {
        pausedByFocusLoss = false;
        AudioManager am = getAudioManager();
        // A granted request brings no AUDIOFOCUS_GAIN, so a ducked volume is restored here.
        if (am != null && am.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED
                && callback != null) {
            callback.setVolume(1.0f);
        }
    }

    public void onPlaybackStopped() {
        pausedByFocusLoss = false;
        AudioManager am = getAudioManager();
        if (am != null) {
            am.abandonAudioFocus(this);
        }
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        Logger.log("TransportController", "Audio focus change: " + focusChange);
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                if (callback != null) {
                    callback.setVolume(1.0f);
                }
                if (pausedByFocusLoss && listener != null) {
                    pausedByFocusLoss = false;
                    listener.onRemoteStateChanged(PlaybackState.Started);
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
                pausedByFocusLoss = false;
                if (listener != null) {
                    listener.onRemoteStateChanged(PlaybackState.Paused);
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                if (callback != null && callback.isBusy() && listener != null) {
                    pausedByFocusLoss = true;
                    listener.onRemoteStateChanged(PlaybackState.Paused);
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                if (callback != null) {
                    callback.setVolume(DUCK_VOLUME);
                }
                break;
        }
    }
}
