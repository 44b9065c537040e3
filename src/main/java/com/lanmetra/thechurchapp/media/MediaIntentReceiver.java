/*
 * Turns system media broadcasts into AudioPlayer calls. Audio-becoming-noisy pauses active
 * playback, and media-button key presses map to play, pause, toggle, next, previous and stop. Play
 * and pause both go through handleMediaKey, which records a tracking event and, for a stream,
 * stops instead of pausing.
 */
package com.lanmetra.thechurchapp.media;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.view.KeyEvent;

public class MediaIntentReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Sent when audio output is about to become noisy, such as when headphones are unplugged.
        // The pause is only issued if something is actually playing.
        if (action.equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
            if (AudioPlayer.getInstance().isActivelyPlaying()) {
                handleMediaKey(KeyEvent.KEYCODE_MEDIA_PAUSE);
            }
        } else if (action.equals(Intent.ACTION_MEDIA_BUTTON)) {
            // android KeyEvent
            KeyEvent keyEvent = (KeyEvent) intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
            // Only key-down events are handled, so a single press is not acted on twice when the
            // key-up arrives.
            if (keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                AudioPlayer player = AudioPlayer.getInstance();
                switch (keyEvent.getKeyCode()) {
                    case KeyEvent.KEYCODE_MEDIA_PLAY: {
                        handleMediaKey(KeyEvent.KEYCODE_MEDIA_PLAY);
                        break;
                    }
                    case KeyEvent.KEYCODE_MEDIA_PAUSE: {
                        handleMediaKey(KeyEvent.KEYCODE_MEDIA_PAUSE);
                        break;
                    }
                    case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                    case KeyEvent.KEYCODE_HEADSETHOOK: {
                        // Toggle keys, including a headset hook button, pause while actively
                        // playing and otherwise resume.
                        int keyCode = player.isActivelyPlaying() ? KeyEvent.KEYCODE_MEDIA_PAUSE : KeyEvent.KEYCODE_MEDIA_PLAY;
                        handleMediaKey(keyCode);
                        break;
                    }
                    case KeyEvent.KEYCODE_MEDIA_NEXT: {
                        player.fastForward();
                        break;
                    }
                    case KeyEvent.KEYCODE_MEDIA_PREVIOUS: {
                        player.rewind();
                        break;
                    }
                    case KeyEvent.KEYCODE_MEDIA_STOP: {
                        // Stop first leaves the foreground and then pauses only if playback is
                        // still active.
                        player.stopForeground();
                        if (player.isActivelyPlaying()) {
                            handleMediaKey(KeyEvent.KEYCODE_MEDIA_PAUSE);
                        }
                        break;
                    }
                }
            }
        }
    }

    /**
     * Handles only PAUSE and PLAY. Any other key code does nothing, not even tracking.
     */
    private void handleMediaKey(int keyCode) {
        AudioPlayer player = AudioPlayer.getInstance();
        if (keyCode == KeyEvent.KEYCODE_MEDIA_PAUSE) {
            player.trackEvent("pause");
            // A negative duration is taken to mean a stream with no known length, so pausing is
            // replaced by stopping.
            if (player.getDuration() < 0) {
                // streaming - keyboard pause is equivalent to stop
                player.stopPlayback();
            } else {
                AudioPlayer.pauseAll();
            }
        } else if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY) {
            player.trackEvent("play");
            player.resume();
        }
    }
}
