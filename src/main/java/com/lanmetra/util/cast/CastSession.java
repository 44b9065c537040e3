package com.lanmetra.util.cast;

/**
 * One sender's registration with CastManager: device events are passed on to its listener. The
 * state is the cast state of the device connection (see CastManager.getCastState).
 */
public class CastSession {
    private final CastListener listener;

    public CastSession(CastListener listener) {
        this.listener = listener;
    }

    public CastListener getListener() {
        return listener;
    }

    public int getState() {
        return CastManager.getCastState();
    }

    void onConnectionChanged(boolean connected) {
        if (listener != null) {
            listener.onCastStateChanged(connected);
        }
    }

    void onPlayerStateChanged(int playerState) {
        if (listener != null) {
            listener.onTransportEvent(playerState, false);
        }
    }

    void onPlayRequested() {
        if (listener != null && !listener.hasCastUrl()) {
            listener.onPlayRequested();
        }
    }

    void onError() {
        if (listener != null) {
            listener.onCastError();
        }
    }
}
