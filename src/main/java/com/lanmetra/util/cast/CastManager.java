package com.lanmetra.util.cast;

import android.content.Context;
import android.view.Menu;
import android.view.MenuItem;

import com.google.android.gms.cast.i;
import com.lanmetra.thechurchapp.AppResources.R;
import com.lanmetra.thechurchapp.api.PlayTrackingData;
import com.lanmetra.thechurchapp.dataObjects.ImageSet;
import com.lanmetra.thechurchapp.dataObjects.MediaSet;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.playlist.PlaylistHandler;
import com.lanmetra.util.Logger;
import com.lanmetra.util.SharingData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * The app's single door to the cast device. Senders (the AudioPlayer) register a CastSession and
 * get the device's connection changes and player events through it. Nothing is available before
 * initialize. Player states follow the cast media status: 1 idle, 2 playing, 3 paused,
 * 4 buffering; idle reason 1 means the media finished.
 */
public class CastManager {
    /**
     * Cast states: 1 no devices available, 2 not connected, 3 connecting, 4 connected.
     */
    public static final int CAST_STATE_NO_DEVICES = 1;
    public static final int CAST_STATE_CONNECTED = 4;
    private static final String KEY_TITLE = "title";
    private static final String KEY_SUBTITLE = "subtitle";
    private static final String KEY_SAP_ID = "sapId";
    private static final String KEY_DURATION = "durationMs";

    private static boolean initialized = false;
    private static final List<CastSession> sessions = new ArrayList<>();
    private static final CastSession idleSession = new CastSession(null);
    /** The route buttons added to menus, which show while a device is connected. */
    private static final Set<MenuItem> castButtons = Collections.newSetFromMap(new WeakHashMap<MenuItem, Boolean>());

    /**
     * The device's player status as the player reads it.
     */
    public static class MediaStatus {
        private final int idleReason;

        MediaStatus(int idleReason) {
            this.idleReason = idleReason;
        }

        public int getIdleReason() {
            return idleReason;
        }
    }

    private static final CastDevice.Listener deviceListener = new CastDevice.Listener() {
        @Override
        public void onConnectionChanged(boolean connected) {
            Logger.log("CastManager", connected ? "Cast device connected" : "Cast device disconnected");
            for (MenuItem button : new ArrayList<>(castButtons)) {
                button.setVisible(connected);
            }
            for (CastSession session : new ArrayList<>(sessions)) {
                session.onConnectionChanged(connected);
            }
        }

        @Override
        public void onPlayerStateChanged(int playerState) {
            for (CastSession session : new ArrayList<>(sessions)) {
                session.onPlayerStateChanged(playerState);
            }
        }

        @Override
        public void onPlayRequested() {
            for (CastSession session : new ArrayList<>(sessions)) {
                session.onPlayRequested();
            }
        }

        @Override
        public void onError() {
            Logger.log("CastManager", "Cast device reported an error");
            for (CastSession session : new ArrayList<>(sessions)) {
                session.onError();
            }
        }
    };

    public static void initialize() {
        if (!initialized) {
            initialized = true;
            CastDevice.setListener(deviceListener);
            // A player made before casting was available registers its session now.
            com.lanmetra.thechurchapp.media.AudioPlayer.initCast();
        }
    }

    public static boolean isAvailable() {
        return initialized;
    }

    public static void addSession(CastSession session) {
        if (session != null && !sessions.contains(session)) {
            sessions.add(session);
        }
    }

    public static void removeSession(CastSession session) {
        sessions.remove(session);
    }

    /**
     * The first registered session, or an idle one with no listener, so the state can always be
     * read.
     */
    public static CastSession getCurrentSession() {
        return sessions.isEmpty() ? idleSession : sessions.get(0);
    }

    public static int getCastState() {
        return isConnected() ? CAST_STATE_CONNECTED : CAST_STATE_NO_DEVICES;
    }

    public static void endSession() {
        if (isConnected()) {
            CastDevice.disconnect();
        }
    }

    public static boolean isConnected() {
        return initialized && CastDevice.isConnected();
    }

    /**
     * True when connected and a registered sender plays on the cast device.
     */
    public static boolean isCasting() {
        if (isConnected()) {
            for (CastSession session : sessions) {
                if (session.getListener() != null && !session.getListener().isLocalPlayback()) {
                    return true;
                }
            }
        }
        return false;
    }

    public static String getConnectedDeviceName() {
        return isConnected() ? CastDevice.getName() : null;
    }

    public static boolean supportsCapability(int capability) {
        return isConnected() && CastDevice.supportsCapability(capability);
    }

    public static int getPlayerState() {
        return isConnected() ? CastDevice.getPlayerState() : CastDevice.STATE_IDLE;
    }

    public static boolean isPlaying() {
        return getPlayerState() == CastDevice.STATE_PLAYING;
    }

    public static int getDuration() {
        return isConnected() ? CastDevice.getDuration() : 0;
    }

    public static int getPosition() {
        return isConnected() ? CastDevice.getPosition() : 0;
    }

    public static MediaStatus getMediaStatus() {
        return isConnected() ? new MediaStatus(CastDevice.getIdleReason()) : null;
    }

    public static void pause() {
        if (isConnected()) {
            CastDevice.pause();
        }
    }

    public static void seekTo(int position) {
        if (isConnected()) {
            CastDevice.seek(position);
        }
    }

    /**
     * True when the device has this URL loaded; an idle (finished or stopped) load counts only
     * when includeIdle is set.
     */
    public static boolean isMediaLoaded(String url, boolean includeIdle) {
        return url != null && isConnected() && url.equals(CastDevice.getLoadedUrl())
                && (includeIdle || CastDevice.getPlayerState() != CastDevice.STATE_IDLE);
    }

    public static boolean isMediaActive(String url) {
        return isMediaLoaded(url, false);
    }

    /**
     * Media type 1 is a movie (the video item's duration is used), 3 a music track (the audio
     * item's).
     */
    public static i buildMediaMetadata(int mediaType, String sapId, String title, String subtitle, MediaSet media,
                                       ImageSet images, PlayTrackingData trackingData, SharingData sharingData) {
        i metadata = new i(mediaType);
        metadata.putString(KEY_TITLE, title);
        metadata.putString(KEY_SUBTITLE, subtitle);
        metadata.putString(KEY_SAP_ID, sapId);

        MediaSet.MediaItem item = null;
        if (media != null) {
            item = mediaType == 1 ? media.getVideoMediaItem() : media.getAudioMediaItem();
        }
        metadata.putString(KEY_DURATION, Integer.toString(item != null ? (int) (item.duration * 1000.0) : 0));
        return metadata;
    }

    /**
     * A negative start position starts at 0.
     */
    public static void castMedia(String url, i metadata, boolean autoplay, int startPosition) {
        if (isConnected()) {
            int duration = 0;
            if (metadata != null && metadata.getString(KEY_DURATION) != null) {
                duration = Integer.parseInt(metadata.getString(KEY_DURATION));
            }
            Logger.log("CastManager", "Casting " + url);
            CastDevice.load(url, metadata, autoplay, Math.max(startPosition, 0), duration);
        }
    }

    /**
     * The handler that shows what the device plays: the loaded playlist, or null when nothing is
     * cast.
     */
    public static NavigationHandler getNavigationHandler() {
        return isConnected() && CastDevice.getLoadedUrl() != null ? PlaylistHandler.createHandlerForLoadedPlaylist() : null;
    }

    /**
     * Adds the route button once. It shows only while a device is connected, following the
     * connection, and a tap ends that session.
     */
    public static void addCastButton(Menu menu, Context context) {
        if (menu == null || !isAvailable()) {
            return;
        }
        MenuItem item = menu.findItem(R.id.media_route_menu_item);
        if (item == null) {
            item = menu.add(Menu.NONE, R.id.media_route_menu_item, Menu.NONE, R.string.media_route_menu_title);
            item.setIcon(R.drawable.ic_mr_button_connected_30_dark);
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    endSession();
                    menuItem.setVisible(false);
                    return true;
                }
            });
            castButtons.add(item);
        }
        item.setVisible(isConnected());
    }

    public static void setUpMediaRouteMenu(Menu menu, Context context) {
        addCastButton(menu, context);
    }
}
