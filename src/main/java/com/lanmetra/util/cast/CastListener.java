package com.lanmetra.util.cast;

/**
 * What a cast session reports to the player it proxies: connection changes, the cast device's
 * player events, errors and play requests from the device.
 */
public interface CastListener {
    /**
     * True while playback runs on this device rather than on the cast device.
     */
    boolean isLocalPlayback();

    /**
     * Event types are cast player states: 1 idle, 2 playing, 3 paused, 4 buffering.
     */
    void onTransportEvent(int eventType, boolean fromLocalDevice);

    /**
     * True when the cast device has this listener's current media loaded.
     */
    boolean hasCastUrl();

    void onCastError();

    /**
     * The cast device asked for playback while it has none of this listener's media.
     */
    void onPlayRequested();

    void onCastStateChanged(boolean isCasting);
}
