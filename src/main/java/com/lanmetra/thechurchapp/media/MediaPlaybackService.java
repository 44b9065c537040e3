/*
 * Keeps a media notification and the service's foreground status in step with the shared
 * AudioPlayer, which it listens to once started. On a Prepared state, and on every start command,
 * onTrackReady copies the current item's texts into fields and builds and posts the notification.
 * setPlayPauseIcon and setAlbumArt change those same fields and post again. On API 21 and later
 * the notification uses MediaStyle actions; before that it uses two custom RemoteViews layouts.
 * Every button sends an explicit ACTION_MEDIA_BUTTON broadcast carrying a key event to
 * MediaIntentReceiver. onCreate must run first so the NotificationManager exists before
 * updateForeground posts anything.
 */
package com.lanmetra.thechurchapp.media;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.view.KeyEvent;
import android.widget.RemoteViews;

import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.AppResources.R;
import com.lanmetra.thechurchapp.handlers.playlist.PlaylistHandler;
import com.lanmetra.thechurchapp.handlers.playlist.PlaylistItem;
import com.lanmetra.util.AppUtil;
import com.lanmetra.util.ColorUtils;
import com.lanmetra.util.Logger;
import com.lanmetra.util.PlaybackState;
import com.lanmetra.util.cast.CastManager;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class MediaPlaybackService extends Service implements AudioPlayer.PlayerListener {

    /**
     * Returns this service instance to clients that bind within the same process.
     */
    public class LocalBinder extends Binder {
        MediaPlaybackService getService() {
            return MediaPlaybackService.this;
        }
    }

    private final IBinder binder = new LocalBinder();
    /**
     * Scheduled once in onCreate and cancelled by stopTimer. A cancelled java.util.Timer accepts
     * no new tasks.
     */
    private Timer progressTimer = new Timer();

    /**
     * Set only when onTrackReady builds a notification, and cleared whenever the notification is
     * removed. updateForeground(true) posts nothing while it is false, so setAlbumArt or
     * setPlayPauseIcon before a track is ready does not post.
     */
    private boolean notificationShown = false;

    /**
     * Taken from entries 0, 1 and 2 of the current item's text array. Each is null when the array
     * is shorter.
     */
    private String title, subtitle, artist;
    private Bitmap albumArt;
    private int playPauseIcon;

    /**
     * Created lazily by buildNotification. On the MediaStyle path updateNotification discards it
     * before every update so the three addAction calls start from an empty action list instead of
     * piling up.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Obtained in onCreate. updateForeground checks it for null before using it.
     */
    private NotificationManager nm;


    /**
     * Puts a key-down event for keyCode on the given intent and wraps it in a broadcast
     * PendingIntent. Extras do not count when Android matches PendingIntents, so the distinct
     * request codes 1–4 keep prev, play/pause, next and stop as separate PendingIntents.
     * FLAG_UPDATE_CURRENT refreshes the extras of an existing one.
     */
    private PendingIntent createMediaButtonIntent(Intent intent, int keyCode, int requestCode) {
        intent.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        return PendingIntent.getBroadcast(
                TheChurchApp.getInstance(),
                requestCode,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT
        );
    }

    /**
     * Falls back to the app icon when no album art has been set. A null view is ignored.
     */
    private void applyTextAndArt(RemoteViews notificationView) {
        if (notificationView != null) {
            notificationView.setTextViewText(R.id.track_title, title);
            notificationView.setTextViewText(R.id.track_subtitle, subtitle);
            if (albumArt != null) {
                notificationView.setImageViewBitmap(R.id.track_album_art, albumArt);
            } else {
                notificationView.setImageViewResource(R.id.track_album_art, R.mipmap.icon);
            }
        }
    }

    private void bindButton(RemoteViews notificationView, Intent mediaButtonIntent, int viewId, int keyCode, int requestCode) {
        PendingIntent mediaButtonPendingIntent = createMediaButtonIntent(mediaButtonIntent, keyCode, requestCode);
        notificationView.setOnClickPendingIntent(viewId, mediaButtonPendingIntent);
    }

    /**
     * Inflates a custom notification layout and wires its four buttons. The request codes match
     * those used on the MediaStyle path, so each key maps to the same PendingIntent either way.
     */
    private RemoteViews createRemoteViews(int layoutResId) {
        RemoteViews notificationView = new RemoteViews(AppUtil.getPackageName(), layoutResId);
        ComponentName componentName = new ComponentName(TheChurchApp.getInstance(), MediaIntentReceiver.class);
        Intent mediaButtonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
        // The explicit component makes the broadcast reach only MediaIntentReceiver.
        mediaButtonIntent.setComponent(componentName);
        bindButton(notificationView, mediaButtonIntent, R.id.notification_prev, KeyEvent.KEYCODE_MEDIA_PREVIOUS, 1);
        bindButton(notificationView, mediaButtonIntent, R.id.notification_play, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, 2);
        bindButton(notificationView, mediaButtonIntent, R.id.notification_next, KeyEvent.KEYCODE_MEDIA_NEXT, 3);
        // cancel
        bindButton(notificationView, mediaButtonIntent, R.id.notification_close, KeyEvent.KEYCODE_MEDIA_STOP, 4);
        return notificationView;
    }

    private void startTimer() {
        // The first run is immediate, then the task repeats every 5000 ms until stopTimer cancels
        // the timer.
        progressTimer.scheduleAtFixedRate(
                new TimerTask() {
                    @Override
                    public void run() {
                    }
                },
                0,
                5000
        );
    }

    /**
     * With no current item it only cancels the timer and leaves the notification as it is.
     * Otherwise, when showNotification is true, it refreshes the text fields, builds and fills the
     * notification, and marks it shown. The final updateForeground posts the notification, or
     * removes it when showNotification is false, which happens when onPlayerStateChanged passes
     * false while casting.
     */
    private void onTrackReady(boolean showNotification) {
        PlaylistItem currentItem = AudioPlayer.getInstance().getCurrentItem();
        if (currentItem == null) {
            stopTimer();
            return;
        }

        if (showNotification) {
            List<String> textArray = currentItem.getTextArray();

            notificationShown = true;
            title = (textArray != null && textArray.size() > 0) ? textArray.get(0) : null;
            subtitle = (textArray != null && textArray.size() > 1) ? textArray.get(1) : null;
            artist = (textArray != null && textArray.size() > 2) ? textArray.get(2) : null;
            // A newly ready track shows the pause icon on the toggle button.
            playPauseIcon = R.drawable.button_notification_pause;

            buildNotification();
            updateNotification();
        }

        updateForeground(showNotification);
    }

    private void stopTimer() {
        if (progressTimer != null) {
            progressTimer.cancel();
        }
    }

    /**
     * Does nothing if a builder already exists. On Android O and later it creates the
     * low-importance channel only if a channel with that id is missing. Tapping the notification
     * opens the intent of a handler for the loaded playlist.
     */
    private void buildNotification() {

        if (notificationBuilder == null) {

            AppUtil.removeSapNotificationChannel();

            NotificationManager mNotificationManager = (NotificationManager) TheChurchApp.getInstance().
                    getSystemService(Context.NOTIFICATION_SERVICE);

            // The id of the channel.
            String id = "sapMediaPlayer";
            // The user-visible name of the channel.
            CharSequence name = "Media Player";
            // Assigned and used only on Android O and later, where notification channels exist.
            int importance;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                importance = NotificationManager.IMPORTANCE_LOW;
                if (mNotificationManager.getNotificationChannel(id) == null) {
                    NotificationChannel mChannel = new NotificationChannel(id, name, importance);
                    mNotificationManager.createNotificationChannel(mChannel);
                }
            }

            Intent myIntent = PlaylistHandler.createHandlerForLoadedPlaylist().getIntent(this);
            PendingIntent global = PendingIntent.getActivity(this, 0, myIntent, 0);
            notificationBuilder = new NotificationCompat.Builder(TheChurchApp.getInstance(), id)
                    .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                    .setContentIntent(global)
                    .setSmallIcon(AppUtil.getNotificationIconResId())
                    .setShowWhen(false)
                    .setOngoing(true);

            if (supportsMediaStyle()) {
                android.support.v4.media.app.NotificationCompat.MediaStyle mediaStyle = new android.support.v4.media.app.NotificationCompat.MediaStyle()
                        .setShowActionsInCompactView(0, 1, 2);
                notificationBuilder.setStyle(mediaStyle);
            }
        }
    }

    /**
     * MediaStyle is used from API level 21 (Lollipop).
     */
    private boolean supportsMediaStyle() {
        return Build.VERSION.SDK_INT >= 21;
    }

    /**
     * Fills the builder from the stored fields. On API 21 and later the builder is rebuilt first,
     * so text, actions and color are set from scratch. On older versions the same builder is kept
     * and both custom views are replaced.
     */
    private void updateNotification() {
        if (supportsMediaStyle()) {
            notificationBuilder = null;
            buildNotification();
        }

        if (notificationBuilder != null) {
            notificationBuilder.setTicker(title);

            // With more than one playlist item the side buttons show previous/next icons,
            // otherwise 15-second rewind/fast-forward icons. Either way they send PREVIOUS/NEXT,
            // which MediaIntentReceiver turns into rewind() and fastForward().
            boolean hasPlaylist = AudioPlayer.getInstance().getPlaylist().size() > 1;
            int previousIcon = hasPlaylist ? R.drawable.button_notification_previous : R.drawable.button_notification_rewind_15;
            int fastForwardIcon = hasPlaylist ? R.drawable.button_notification_next : R.drawable.button_notification_fastforward_15;

            if (supportsMediaStyle()) {
                // Only ongoing while the player is active, so a paused notification can be swiped
                // away. That swipe fires the delete intent below.
                notificationBuilder.setOngoing(AudioPlayer.getInstance().isActive());
                notificationBuilder.setContentTitle(title);
                notificationBuilder.setContentText(subtitle);
                notificationBuilder.setSubText(artist);
                notificationBuilder.setLargeIcon(albumArt);

                ComponentName componentName = new ComponentName(TheChurchApp.getInstance(), MediaIntentReceiver.class);
                Intent mediaButtonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
                mediaButtonIntent.setComponent(componentName);
                // Dismissing the notification sends STOP with the same request code 4 that the
                // close button uses on the custom layouts.
                PendingIntent cancelButtonPendingIntent = createMediaButtonIntent(mediaButtonIntent, KeyEvent.KEYCODE_MEDIA_STOP, 4);
                notificationBuilder.setDeleteIntent(cancelButtonPendingIntent);
                // prev
                PendingIntent prevPendingIntent = createMediaButtonIntent(mediaButtonIntent, KeyEvent.KEYCODE_MEDIA_PREVIOUS, 1);
                notificationBuilder.addAction(previousIcon, null, prevPendingIntent);
                // toggle play
                PendingIntent togglePendingIntent = createMediaButtonIntent(mediaButtonIntent, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, 2);
                notificationBuilder.addAction(playPauseIcon, null, togglePendingIntent);
                // next
                PendingIntent nextPendingIntent = createMediaButtonIntent(mediaButtonIntent, KeyEvent.KEYCODE_MEDIA_NEXT, 3);
                notificationBuilder.addAction(fastForwardIcon, null, nextPendingIntent);

                // check for color
                int col = 0;
                String colorStr = AudioPlayer.getInstance().getColorHex();
                if (colorStr != null) {
                    col = ColorUtils.parseColor(colorStr);
                }
                // only apply color if it's visible on white
                if (col != 0 && ColorUtils.isVisibleOn(col, Color.WHITE)) {
                    notificationBuilder.setColor(col);
                    notificationBuilder.setColorized(true);
                }
            } else {
                // Before API 21 the normal and expanded notifications are two separate custom
                // layouts, each given its own buttons, icons, text and art.
                RemoteViews notificationView = createRemoteViews(R.layout.notification_audio);
                notificationView.setImageViewResource(R.id.notification_play, playPauseIcon);
                notificationView.setImageViewResource(R.id.notification_prev, previousIcon);
                notificationView.setImageViewResource(R.id.notification_next, fastForwardIcon);
                applyTextAndArt(notificationView);
                notificationBuilder.setCustomContentView(notificationView);

                RemoteViews bigNotificationView = createRemoteViews(R.layout.notification_audio_big);
                bigNotificationView.setImageViewResource(R.id.notification_play, playPauseIcon);
                bigNotificationView.setImageViewResource(R.id.notification_prev, previousIcon);
                bigNotificationView.setImageViewResource(R.id.notification_next, fastForwardIcon);
                applyTextAndArt(bigNotificationView);
                notificationBuilder.setCustomBigContentView(bigNotificationView);
            }
        }
    }

    /**
     * Removes the notification and foreground status and cancels the timer. The Error state calls
     * it just before stopping the service.
     */
    public void stopPlayback() {
        Logger.log("MediaPlaybackService", "onStop");

        updateForeground(false);
        stopTimer();
    }

    /**
     * Reposts with the new icon. While casting, updateForeground(false) removes the notification
     * instead.
     */
    public void setPlayPauseIcon(int iconResId) {
        playPauseIcon = iconResId;

        updateNotification();

        updateForeground(!CastManager.isCasting());
    }

    /**
     * Same flow as setPlayPauseIcon. A null bitmap makes the custom layouts fall back to the app
     * icon.
     */
    public void setAlbumArt(Bitmap albumArt) {
        this.albumArt = albumArt;

        updateNotification();

        updateForeground(!CastManager.isCasting());
    }

    /**
     * When shouldRun is true it posts under a fixed id, so each call replaces the previous
     * notification in place. It stays in the foreground only while the player is active; otherwise
     * stopForeground(false) leaves the notification showing. When shouldRun is false it removes
     * foreground status, cancels the notification and clears notificationShown.
     */
    public void updateForeground(boolean shouldRun) {
        if (shouldRun) {
            if (notificationBuilder != null && nm != null && notificationShown) {

                Notification n = notificationBuilder.build();
                nm.notify(R.string.audio_service_started, n);

                if (AudioPlayer.getInstance().isActive()) {
                    startForeground(R.string.audio_service_started, n);
                } else {
                    stopForeground(false);
                }
            }
        } else {
            stopForeground(false);
            if (nm != null) {
                nm.cancel(R.string.audio_service_started);
            }
            notificationShown = false;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onLocalAudioItemDeleted(PlaylistItem playlistItem, AudioPlayer player) {
    }

    @Override
    public void onPlayerStateChanged(PlaybackState newState) {
        // Prepared shows the notification unless casting. Error tears the notification down and
        // stops the service.
        if (newState == PlaybackState.Prepared) {
            onTrackReady(!CastManager.isCasting());
        } else if (newState == PlaybackState.Error) {
            stopPlayback();
            stopSelf();
        }
    }

    @Override
    public void onPositionChanged(PlaylistItem currentItem, int position, int duration) {
    }

    @Override
    public void onScan(AudioPlayer player) {
    }

    @Override
    public void onSeekComplete(AudioPlayer player) {

    }

    @Override
    public void onBufferedChanged(int percent) {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger.log("MediaPlaybackService", "onStart");
        // A START_STICKY service can be restarted with a null intent. In that case the service
        // stops instead of showing a notification.
        if (intent == null) {
            stopSelf();
        } else {
            AudioPlayer.addListener(this);
            // Registers for player state changes, then shows the notification for whatever item is
            // current.
            onTrackReady(true);
        }
        return START_STICKY;
    }

    @Override
    public void onCreate() {
        // Must run before any updateForeground call, because posting is skipped while nm is null.
        nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        startTimer();
    }

    /**
     * Pauses every player, stops listening, removes the notification and cancels the timer.
     */
    @Override
    public void onDestroy() {
        Logger.log("MediaPlaybackService", "onDestroy");
        AudioPlayer.pauseAll();
        AudioPlayer.removeListener(this);

        updateForeground(false);
        stopTimer();
    }
}
