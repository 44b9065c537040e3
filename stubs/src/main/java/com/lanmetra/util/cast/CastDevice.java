package com.lanmetra.util.cast;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

/**
 * Stand-in for a Google Cast receiver (a TV or speaker reached through Play services' cast
 * framework), which cannot run here. No device is found until a caller connects one by name; it
 * then takes load, pause and seek, keeps a position that runs while it plays, and reports
 * each change of its player state to its listener on the main thread, as a remote device would.
 * Player states: 1 idle, 2 playing, 3 paused, 4 buffering. Idle reasons: 0 none, 1 finished,
 * 2 canceled, 4 error. Capabilities: 1 video out, 4 audio out.
 */
public final class CastDevice {

    public interface Listener {
        void onConnectionChanged(boolean connected);

        void onPlayerStateChanged(int playerState);

        void onPlayRequested();

        void onError();
    }

    public static final int STATE_IDLE = 1;
    public static final int STATE_PLAYING = 2;
    public static final int STATE_PAUSED = 3;
    public static final int IDLE_REASON_NONE = 0;
    public static final int IDLE_REASON_ERROR = 4;

    private static Listener listener;
    private static String name;
    private static int capabilities;
    private static String loadedUrl;
    private static int playerState = STATE_IDLE;
    private static int idleReason = IDLE_REASON_NONE;
    private static int duration = 0;
    private static int basePosition = 0;
    private static long playingSince = 0;

    private CastDevice() {
    }

    public static void setListener(Listener deviceListener) {
        listener = deviceListener;
    }

    /**
     * Makes a device with the given name and capability bits found and connected.
     */
    public static void connect(String deviceName, int deviceCapabilities) {
        name = deviceName;
        capabilities = deviceCapabilities;
        clearMedia();
        post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onConnectionChanged(true);
                }
            }
        });
    }

    public static void disconnect() {
        if (name != null) {
            name = null;
            capabilities = 0;
            clearMedia();
            post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onConnectionChanged(false);
                    }
                }
            });
        }
    }

    public static boolean isConnected() {
        return name != null;
    }

    public static String getName() {
        return name;
    }

    public static boolean supportsCapability(int capability) {
        return isConnected() && (capabilities & capability) == capability;
    }

    /**
     * A null URL fails the load and reports an error; otherwise the media starts at the given
     * position, playing when autoplay is set and paused when not.
     */
    public static void load(String url, Object mediaMetadata, boolean autoplay, int position, int mediaDuration) {
        if (!isConnected()) {
            return;
        }
        if (url == null) {
            clearMedia();
            idleReason = IDLE_REASON_ERROR;
            post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onError();
                    }
                }
            });
            return;
        }
        loadedUrl = url;
        duration = Math.max(mediaDuration, 0);
        basePosition = Math.max(position, 0);
        idleReason = IDLE_REASON_NONE;
        setPlayerState(autoplay ? STATE_PLAYING : STATE_PAUSED);
    }

    public static void pause() {
        if (loadedUrl != null && playerState != STATE_PAUSED) {
            setPlayerState(STATE_PAUSED);
        }
    }

    public static void seek(int position) {
        if (loadedUrl != null) {
            basePosition = Math.max(position, 0);
            if (playerState == STATE_PLAYING) {
                playingSince = SystemClock.elapsedRealtime();
            }
            notifyState();
        }
    }

    public static String getLoadedUrl() {
        return loadedUrl;
    }

    public static int getPlayerState() {
        return playerState;
    }

    public static int getIdleReason() {
        return idleReason;
    }

    public static int getDuration() {
        return duration;
    }

    public static int getPosition() {
        int position = basePosition;
        if (playerState == STATE_PLAYING) {
            position += (int) (SystemClock.elapsedRealtime() - playingSince);
        }
        return duration > 0 ? Math.min(position, duration) : position;
    }

    private static void setPlayerState(int state) {
        if (playerState == STATE_PLAYING) {
            basePosition = getPosition();
        }
        playerState = state;
        if (state == STATE_PLAYING) {
            playingSince = SystemClock.elapsedRealtime();
        }
        notifyState();
    }

    private static void notifyState() {
        final int state = playerState;
        post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onPlayerStateChanged(state);
                }
            }
        });
    }

    private static void clearMedia() {
        loadedUrl = null;
        playerState = STATE_IDLE;
        idleReason = IDLE_REASON_NONE;
        duration = 0;
        basePosition = 0;
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
