/*
 * Plays a playlist either on the local player or on a Cast device, and keeps one process-wide
 * instance that the UI, the notification service and the Cast session all share. Commands such as
 * play, pause, seekTo and playNext check the current PlaybackState, act on the local player or
 * CastManager, and then move the state on through setState, which notifies every PlayerListener
 * and data-binding observer. Callbacks from the local player, Cast transport events and
 * remote-control buttons feed back into the same transitions: Preparing, Prepared, Started,
 * PlaybackCompleted, then the next item. A progress task reposts itself while playback runs,
 * publishing the position, saving playback state to SharedPreferences and recording play tracking.
 * setPlaylist must run before prepareCurrentItem, because every step reads the item through
 * currentIndex.
 */
package com.lanmetra.thechurchapp.media;

import android.Manifest;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.RemoteControlClient;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.ContextCompat;
import android.util.Base64;
import android.util.Log;
import android.view.accessibility.CaptioningManager;
import android.widget.ImageView;

import okhttp3.OkHttpClient;

import com.google.android.exoplayer2.e_2;
import com.google.android.exoplayer2.f_2;
import com.google.android.exoplayer2.g_2;
import com.google.android.exoplayer2.h.h;
import com.google.android.exoplayer2.j.g;
import com.google.android.exoplayer2.k.k;
import com.google.android.exoplayer2.k.m;
import com.google.android.exoplayer2.k.o;
import com.google.android.exoplayer2.k.q;
import com.google.android.exoplayer2.t;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.api.PlayTrackingData;
import com.lanmetra.thechurchapp.dataObjects.MediaSet;
import com.lanmetra.thechurchapp.handlers.playlist.PlaylistHandler;
import com.lanmetra.thechurchapp.handlers.playlist.PlaylistItem;
import com.lanmetra.thechurchapp.handlers.playlist.PlaylistLibrary;
import com.lanmetra.thechurchapp.handlers.playlist.PlaylistUtil;
import com.lanmetra.thechurchapp.s_7NXQJS.R;
import com.lanmetra.util.AppUtil;
import com.lanmetra.util.ApplicationInstance;
import com.lanmetra.util.BitmapUtils;
import com.lanmetra.util.ImageLoader;
import com.lanmetra.util.NetUtil;
import com.lanmetra.util.PlaybackState;
import com.lanmetra.util.SharingData;
import com.lanmetra.util.StringUtils2;
import com.lanmetra.util.TransportController;
import com.lanmetra.util.cast.CastListener;
import com.lanmetra.util.cast.CastManager;
import com.lanmetra.util.cast.CastSession;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class AudioPlayer extends android.databinding.BaseObservable implements f_2.a_2, TransportController.Listener, TransportController.Callback, CastListener {
    /**
     * Set and cleared only by serviceConnection, so it is true only after the asynchronous bind
     * has completed and before a disconnect or stopPlaybackService.
     */
    boolean serviceBound;
    /**
     * Null until the bind started by bindPlaybackService completes; startPlayback, the
     * notification icon and the artwork updates all check it before use.
     */
    MediaPlaybackService playbackService;
    private t player;
    /**
     * Created lazily by getInstance and set back to null by releaseOnAppClose, so the next
     * getInstance builds a fresh player.
     */
    private static AudioPlayer instance;
    /**
     * Listeners registered with keepListener; they outlive releaseOnAppClose and are copied into
     * listenerMap each time initPlayer runs.
     */
    private static HashMap<String, PlayerListener> globalListeners = new HashMap<>();
    /**
     * Keyed by listener class name plus hashCode, so adding the same object twice keeps one entry;
     * set to null on release, which turns notifyListeners into a no-op.
     */
    private HashMap<String, PlayerListener> listenerMap;
    private com.google.android.exoplayer2.k.f.a_2 dataSourceFactory;
    /**
     * Chooses the path for every command: true sends control to CastManager, false to the local
     * player; onCastStateChanged and initCast keep it in step with the Cast connection.
     */
    private boolean castMode;

    private static boolean ready = false;

    /**
     * Mode of playback. If Google Cast is active, playback is performed by the cast device. Otherwise, playback is performed by the local Android device.
     */
    @Override
    public boolean isLocalPlayback() {
        // Cast mode and local playback are exclusive, so this is simply the inverse of castMode.
        return !this.castMode;
    }

    class ListenerNotifier {
        /**
         * Anonymous subclasses override this with one callback; notifyListeners calls it once per
         * registered listener.
         */
        public void notifyListener(PlayerListener listener) {

        }
    }

    /**
     * Acts on the shared instance rather than on a particular caller, and counts as a user pause,
     * so listeners see the Paused state; it does nothing before the first getInstance.
     */
    public static void pauseAll() {
        if (instance != null) {
            instance.pause(true);
        }
    }

    /**
     * Constants for the Repeat modes
     */
    public enum RepeatMode {
        REPEAT_NONE,    //No repeating enabled
        REPEAT_ONE,     //One song/episode is repeated
        REPEAT_ALL      //The whole playlist is repeated
    }

    /**
     * Global timing constants
     */
    private static final long POSITION_UPDATE_INTERVAL = 1000; //Update progress every second


    private CastSession castSession = null;
    private Handler handler = new Handler();
    private PlaybackState state = PlaybackState.Idle;
    private ArrayList<PlaylistItem> playlist = new ArrayList<>();
    public boolean enabled = false;
    private boolean showingFullPlayer = false;
    private int currentIndex = 0;
    private int bufferedPercent = 0;
    /**
     * Milliseconds, with -1 meaning unknown; stopPlayback resets it to -1, and togglePlayPause
     * stops instead of pausing while it is negative.
     */
    private int duration = -1;
    /**
     * Consecutive player errors; play() and a non-empty setPlaylist reset it, and the error
     * callback stops retrying once hasTooManyErrors reports more than 3.
     */
    private int errorCount = 0;
    /**
     * The URL actually handed to the player, which may be a local file or asset URI instead of the
     * item's remote URL; handleItemDeleted compares it with the deleted file path.
     */
    private String currentUrl = null;
    /**
     * State held before the current seek, restored or acted on by completeSeek; also read by
     * isPreparing to treat a seek during preparation as still preparing.
     */
    private PlaybackState stateBeforeSeek = PlaybackState.Idle;
    private Handler progressHandler = new Handler();
    /**
     * Position in ms to restore once the item is ready; set from lastPlayedPosition in
     * startPreparing and reset to -1 by completeSeek, so the resume seek happens once.
     */
    private int resumePosition = -1;
    /**
     * Set when a pause arrives during preparation, so onPrepared stops the item instead of leaving
     * it Prepared or starting it.
     */
    private boolean prepareCanceled = false;
    private boolean isBufferingFlag = false;
    private boolean captionsOn = false;
    private boolean popupShowing = false;
    private boolean canScan = false;
    /**
     * Guards the progress task from starting a second save while savePlaybackState is running.
     */
    private boolean savingState = false;
    private long lastSaveTime = 0;
    /**
     * Zero means no scan is running; getScanStepMs stamps it with the start time, and stop,
     * stopPlayback and endScan clear it.
     */
    private long scanStartTime = 0;
    private long lastTrackingTime = 0;
    /**
     * Position reported by getPosition while seeking or scanning, so the UI shows the requested
     * position before the player reaches it.
     */
    private int seekTarget = 0;
    private boolean shuffle = false;
    /**
     * Playlist indexes in play order when shuffle is on; null until a non-empty setPlaylist builds
     * it, and shuffleIndex points into it.
     */
    private ArrayList<Integer> shuffleOrder;
    private int shuffleIndex;
    private RepeatMode repeatMode = RepeatMode.REPEAT_NONE;
    private Runnable progressTask;
    public boolean userStopped = false;
    public SharingData playbackCallback = null;
    public boolean videoMode = false;
    public boolean isLoading = false;
    private boolean playlistLoaded;
    /**
     * When true, preparation flows straight into playback; onTrackCompleted sets it so the next
     * item starts, and pause clears it.
     */
    public boolean playWhenReady = false;
    private RemoteControlClient remoteClient;
    private ComponentName mediaButtonReceiver;

    /**
     * Binding is asynchronous, so playbackService stays null until onServiceConnected;
     * startPlayback retries until this has run.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            MediaPlaybackService.LocalBinder localBinder = (MediaPlaybackService.LocalBinder) service;
            playbackService = localBinder.getService();
            serviceBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            playbackService = null;
            serviceBound = false;
        }
    };

    private TransportController transportController;


    public interface PlayerListener {
        void onPlayerStateChanged(PlaybackState playerState);

        void onSeekComplete(AudioPlayer player);

        void onBufferedChanged(int bufferPercent);

        void onPositionChanged(PlaylistItem playlistItem, int currentPosition, int duration);

        void onLocalAudioItemDeleted(PlaylistItem playlistItem, AudioPlayer player);

        void onScan(AudioPlayer player);
    }


    /**
     * Initialization
     */

    private AudioPlayer() {

        transportController = new TransportController();
        transportController.listener = this;
        transportController.callback = this;

        listenerMap = new HashMap<>();
        urlMap = new HashMap<>();
        progressTask = createProgressTask();
        // Media-button intents and the RemoteControlClient built in updateMediaSession are routed
        // to MediaIntentReceiver through this component.
        mediaButtonReceiver = new ComponentName(TheChurchApp.getInstance(), MediaIntentReceiver.class);


    }

    private h createMediaSource(Uri uri) {

        int type;
        // Only the last path segment is passed on to work out the source type, so query strings do
        // not take part.
        String fileExtension = uri.getLastPathSegment();
        if (StringUtils2.hasText(fileExtension)) {
            type = com.google.android.exoplayer2.l.t.i(fileExtension);
        } else {
            // A last path segment that StringUtils2.hasText rejects falls back to type 3.
            type = 3;
        }
        switch (type) {
            case 0:
                return new com.google.android.exoplayer2.h.b.c_2(uri, dataSourceFactory,
                        new com.google.android.exoplayer2.h.b.f.a_2(dataSourceFactory), handler, null);
            case 1:
                return new com.google.android.exoplayer2.h.d.d(uri, dataSourceFactory,
                        new com.google.android.exoplayer2.h.d.a_2.a_3(dataSourceFactory), handler, null);
            case 2:
                return new com.google.android.exoplayer2.h.c.h(uri, dataSourceFactory, handler, null);
            case 3:
                return new com.google.android.exoplayer2.h.f(uri, dataSourceFactory, new com.google.android.exoplayer2.e.c_2(),
                        handler, null);
            // Any type outside 0 to 3 throws, so a URL the type lookup cannot map fails here
            // before the player is given a source.
            default:
                throw new IllegalStateException("Unsupported type: " + type);
        }
    }


    private void notifyListeners(ListenerNotifier notifyListener) {
        // listenerMap is null after releaseOnAppClose, so notifications sent then are dropped.
        if (listenerMap != null) {
            for (Map.Entry<String, PlayerListener> entry : listenerMap.entrySet()) {
                notifyListener.notifyListener(entry.getValue());
            }
        }
    }

    public static void addListener(PlayerListener listener) {
        // Registers only for the current instance; the listener is lost when the player is
        // released on app close.
        addListener(listener, false);
    }

    public static void addListener(PlayerListener listener, boolean keepListener) {
        if (listener != null) {

            // The key is the class name plus the identity-style hashCode, so removeListener must
            // be given the same object to build the same key.
            String listenerKey = listener.getClass().toString() + Integer.toString(listener.hashCode());

            // getInstance() here creates and initialises the player if none exists yet, so
            // registering a listener also starts the player setup.
            if (!getInstance().listenerMap.containsKey(listenerKey)) {
                getInstance().listenerMap.put(listenerKey, listener);
            }

            if (keepListener && !globalListeners.containsKey(listenerKey)) {
                globalListeners.put(listenerKey, listener);
            }
        }
    }

    private void resetToIdle() {
        // A user-initiated stop, so listeners are told the state went back to Idle.
        stop(true);
    }

    private void loadPreferences() {
        SharedPreferences prefs = TheChurchApp.getPreferences();
        // The stored string must be one of the enum constant names; savePreferences writes it with
        // toString, which for this enum is the constant name.
        repeatMode = RepeatMode.valueOf(prefs.getString("AudioPlayerPrefRepeat", RepeatMode.REPEAT_NONE.toString()));
        shuffle = prefs.getBoolean("AudioPlayerPrefShuffle", false);
    }

    private void savePreferences() {
        SharedPreferences.Editor prefs = TheChurchApp.getPreferences().edit();
        prefs.putString("AudioPlayerPrefRepeat", repeatMode.toString());
        prefs.putBoolean("AudioPlayerPrefShuffle", shuffle);
        // commit writes synchronously, so the new mode is on disk before toggleRepeat or
        // setShuffle returns.
        prefs.commit();
    }

    private void savePlaybackState() {

        savingState = true;
        lastSaveTime = System.currentTimeMillis();

        // The playlist and index are kept only while playback counts as active; after completion
        // or idle, the save below writes a null playlist and index -1, so no session is restored.
        boolean saveIndex = isPlaybackActive() && playlist.size() > 0;
        // Also writes when the list is empty but more than 3 errors have occurred, so the error
        // count is persisted.
        if (playlist.size() > 0 || hasTooManyErrors()) {
            //Save latest info
            String key = ApplicationInstance.getCurrentInstance().getAppKey();
            ArrayList<PlaylistItem> savedList = saveIndex ? playlist : null;
            // The JSON is stored Base64-encoded; loadSavedPlaylist reverses this with
            // Base64.DEFAULT before parsing.
            String playlistJson = Base64.encodeToString(PlaylistUtil.playlistToJson(savedList).getBytes(), Base64.DEFAULT);
            SharedPreferences.Editor editor = TheChurchApp.getPreferences().edit();
            // Keys are prefixed with the app key, so each ApplicationInstance keeps its own saved
            // session.
            editor.putInt(String.format("%s_now_playing_audio_track_index", key), saveIndex ? currentIndex : -1);
            editor.putBoolean(String.format("%s_media_playback_saved_state_requests_video", key), videoMode);
            editor.putString(String.format("%s_now_playing_playlist", key), playlistJson);
            editor.putInt("AudioPlayerErrorCount", errorCount);
            editor.commit();

            PlaylistLibrary.saveSharingData("SharingDataAudioPlayer", playbackCallback);
        }

        savingState = false;
    }

    public RepeatMode getRepeatMode() {
        return repeatMode;
    }

    public void toggleRepeat() {
        if (repeatMode == RepeatMode.REPEAT_NONE) {
            repeatMode = RepeatMode.REPEAT_ALL;
        } else if (repeatMode == RepeatMode.REPEAT_ALL) {
            repeatMode = RepeatMode.REPEAT_ONE;
        } else {
            repeatMode = RepeatMode.REPEAT_NONE;
        }

        savePreferences();
    }

    /**
     * Scanning
     */

    private int getScanStepMs() {
        // The first step of a scan also starts it, so the step grows with the time since the scan
        // began.
        if (!isScanActive()) {
            scanStartTime = new Date().getTime();
        }

        // Worked numbers: at the start the step is 1000 ms; after 2000 ms it is 2000 * 1.5 + 1000
        // = 4000 ms; from 6000 ms on it reaches the 10000 ms cap below.
        int stepMs = (int) ((new Date().getTime() - scanStartTime) * 1.5) + 1000;

        return Math.min(stepMs, 10000);
    }

    /**
     * Cast
     */

    private boolean isCastUrlLoaded() {

        PlaylistItem item = getCurrentItem();

        // True only when CastManager reports the current item's active media URL as loaded;
        // onTransportEvent ignores events otherwise.
        return item != null && CastManager.isMediaLoaded(item.getActiveMediaItemUrlString(), true);
    }

    /**
     * Initializes Google Cast to proxy audio to this instance of the AudioPlayer
     */
    public static void initCast() {
        // The instance check keeps this from creating the player; inside initPlayer it passes
        // because getInstance assigns instance before calling initPlayer.
        if (instance != null && CastManager.isAvailable()) {
            // The session is created and registered only once, so repeated calls do not add
            // duplicate sessions to CastManager.
            if (getInstance().castSession == null) {
                getInstance().castSession = new CastSession(getInstance());
                CastManager.addSession(getInstance().castSession);
            }
            getInstance().castMode = CastManager.isConnected();

            // When Cast is already playing this item, the local state is taken over from the cast
            // device instead of restarting it.
            if (getInstance().castMode && getInstance().isCastActive()) {
                getInstance().resumeCast();
            }
        }
    }

    /**
     * Stops proxying Google Cast to this instance of the AudioPlayer.
     */
    public static void releaseCast() {
        if (instance != null && getInstance().castSession != null) {
            // Removing the session stops CastManager from calling back into this instance;
            // initCast registers a new one later.
            CastManager.removeSession(getInstance().castSession);
            getInstance().castSession = null;
        }
    }

    /**
     * Binds the MediaPlaybackService which runs as a foreground service.
     */
    private void bindPlaybackService() {
        // Skipped once bound; the binding completes later on serviceConnection.
        if (playbackService == null) {
            Context context = TheChurchApp.getInstance();
            context.bindService(new Intent(context, MediaPlaybackService.class), serviceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * Stops the current MediaPlaybackService foreground service and unbinds the service
     */
    private void stopPlaybackService() {

        if (playbackService != null) {
            // The service is stopped directly as well as unbound, because unbinding alone may not
            // end a service that was started.
            playbackService.stopPlayback();
            playbackService.stopSelf();
        }

        if (serviceBound) {
            TheChurchApp.getInstance().unbindService(instance.serviceConnection);
            serviceBound = false;
        }

        // Passing null tears down the RemoteControlClient and media-button receiver when one is
        // registered.
        updateMediaSession(null);

    }

    /**
     * Updates the buffering flag from the state of the player and notifies listeners if it has changed.
     */
    private void updateBufferingState() {
        boolean lastBuffering = isBufferingFlag;

        // Terminal states are never buffering, so the flag is cleared even if the player reports
        // otherwise.
        if (state == PlaybackState.Error || state == PlaybackState.PlaybackCompleted || state == PlaybackState.Stopped) {
            isBufferingFlag = false;
        } else {
            if (isLocalPlayback()) {
                // Local buffering is read from the player's state code, and Cast buffering from
                // CastManager's player state; onTransportEvent's comment lists 4 as buffering.
                isBufferingFlag = getPlayer().a() == 2;
            } else {
                isBufferingFlag = CastManager.getPlayerState() == 4;
            }
        }

        // Only a change notifies data binding, so repeated calls from player callbacks do not
        // refresh the UI.
        if (lastBuffering != isBufferingFlag) {
            notifyChange();
        }
    }

    /**
     * Determines if the progress task should continue at an interval of POSITION_UPDATE_INTERVAL ms
     *
     * @return isProgressTaskActive
     */
    public boolean isActivelyPlaying() {

        boolean isActive = false;

        // Seeking, Preparing, Error, End and PlaybackLocationChanged all return false, which ends
        // the progress task chain until something runs it again.
        if (state != PlaybackState.Stopped) {
            if (state == PlaybackState.Idle || state == PlaybackState.Prepared
                    || state == PlaybackState.Started || state == PlaybackState.Paused
                    || state == PlaybackState.PlaybackCompleted) {

                if (this.castMode) {
                    // In Cast mode the local state must be Started and CastManager must report
                    // this item's media active.
                    isActive = state == PlaybackState.Started && isCastActive();
                } else {
                    isActive = player.b();
                }
            }
        }

        return isActive;
    }


    public static AudioPlayer getInstance() {
        // The constructor and initPlayer run only on first use or after releaseOnAppClose, so all
        // callers share the same player, playlist and listeners.
        if (instance == null) {
            instance = new AudioPlayer();
            instance.initPlayer();
        }
        return instance;
    }

    private void onTrackCompleted() {
        // Set before the next-item handling so that playNext's preparation goes on into playback.
        playWhenReady = true;
        PlaylistItem item = getCurrentItem();

        if (item != null) {

            //Handle Tracking
            if (!castMode && item.playTrackingData != null) {
                item.playTrackingData.trackPlayPosition(item.lastPlayedPosition);
                item.playTrackingData = null;
            }

            //Reset Resume
            int duration = item.getActiveMediaItem() != null ? (int) (item.getActiveMediaItem().duration * 1000.0) : 0;

            // Near the end the resume point is cleared: for a 600 s item (600000 ms), 590000 /
            // 600000 = 0.983 > 0.98 resets to 0, while 580000 gives 0.967 and is kept. An unknown
            // duration also resets it.
            if (duration == 0 || item.lastPlayedPosition / (double) duration > 0.98) {
                item.lastPlayedPosition = 0;
            }
        }

        //Update State
        setState(PlaybackState.PlaybackCompleted);
        updateBufferingState();
        if (!this.castMode) {
            this.player.a(false);
        }
        loadNotificationArt(null);

        //Play Next Handling
        if (!hasNext() && repeatMode == RepeatMode.REPEAT_NONE) {
            updateMediaSession(null);
            // Runs after the state became PlaybackCompleted, which isPlaybackActive does not
            // count, so unless userStopped is set this saves index -1 and a null playlist.
            savePlaybackState();
            resetToIdle();
            AppUtil.refreshOptionsMenu();
            stopForeground();
            if (TheChurchApp.getCurrentActivity() instanceof MediaActivity) {
                TheChurchApp.getCurrentActivity().finish();
            }
        } else {
            playNext();
        }
    }

    private void onPrepared() {
        Log.d("MediaPlayback", "onPrepared.  Media is ready for playback!");

        updateDuration();

        // A pause during preparation set this flag; the state is set to Prepared without notifying
        // so that stopPlayback accepts it and moves to Stopped.
        if (prepareCanceled) {
            Log.d("MediaPlayback", "Prepare has been canceled");
            state = PlaybackState.Prepared;
            stopPlayback();
            prepareCanceled = false;
        } else {
            setState(PlaybackState.Prepared);

            if (playWhenReady) {
                play();
            }
            updateFullPlayerFlag();
        }
    }

    private void updateDuration() {
        int lastDuration = duration;
        if (castMode) {
            // In Cast mode the duration is taken only while the cast device is playing this item;
            // otherwise the last value is kept.
            if (isCastActive()) {
                duration = CastManager.getDuration();
            }
        } else {
            // Locally the duration comes straight from the player's f() value, cast to int.
            duration = (int) player.f();
        }

        if (lastDuration != duration) {
            notifyChange();
        }
    }

    private void startCast() {
        // The SharingData context travels with the cast request; the state is Started only if the
        // cast device already reports this item active.
        getCurrentItem().cast(playbackCallback);
        setState(isCastActive() ? PlaybackState.Started : PlaybackState.Preparing);
        // Restarts the position updates; the task reposts itself only while isActivelyPlaying
        // holds.
        progressTask.run();
    }

    private void startPlayback() {
        // Without a bound service playback cannot go to the foreground, so the service is
        // restarted and play() is retried every 100 ms; each retry passes play()'s state check
        // again before reaching here.
        if (playbackService == null) {

            stopPlaybackService();
            bindPlaybackService();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    play();
                }
            }, 100);

        } else {
            Log.d("MediaPlayback", "mediaPlayer.start (from state = " + state + ")");
            player.a(true);
            setState(PlaybackState.Started);

            //Start Service (begins foreground playback)
            ContextCompat.startForegroundService(playbackService ,new Intent(TheChurchApp.getInstance(), MediaPlaybackService.class));
            updateRemoteState(PlaybackState.Started);
            setNotificationIcon(R.drawable.button_notification_pause);

            //Handle Resume
            if (resumePosition > 0) {
                seekTo(resumePosition);
            }

            // Restarts the self-reposting progress chain, which had stopped while the state was
            // not actively playing.
            progressTask.run();
        }

    }

    private void prepareCurrentItem() {
        PlaylistItem item = getCurrentItem();

        if (item != null) {
            boolean ready = true;

            // Files in this shared media folder need storage permission; the request is
            // asynchronous, so nothing is prepared now and the caller must try again once the user
            // answers.
            if (item.downloadedFilePath != null && item.downloadedFilePath.contains("/Android/data/lanmetra/media/") && !TheChurchApp.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                TheChurchApp.requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                ready = false;
            }

            // When the cast device is already playing this item and no play was requested, the
            // remote session is left as it is rather than reloaded.
            if (castMode && isCastActive() && !playWhenReady) {
                ready = false;
            }

            if (ready) {
                updateMediaSession(item);
                loadNotificationArt(item);
                startPreparing();
            }
        }
    }

    private void initPlayer() {


        k bandwidthMeter = new k();
        com.google.android.exoplayer2.j.a_2.a_3 factory = new com.google.android.exoplayer2.j.a_2.a_3(bandwidthMeter);
        com.google.android.exoplayer2.j.c_2 trackSelector = new com.google.android.exoplayer2.j.c_2(factory);
        String language;

        // The preferred track language comes from the default locale, and on KitKat and later the
        // captioning locale replaces it when set.
        if (Locale.getDefault() != null) {
            language = Locale.getDefault().getLanguage();
        } else {
            language = null;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            CaptioningManager captioningManager = (CaptioningManager) TheChurchApp.getInstance().getSystemService(Context.CAPTIONING_SERVICE);

            if (captioningManager != null && captioningManager.getLocale() != null) {
                language = captioningManager.getLocale().getLanguage();
            }
        }

        // With no language from either source, the track selector keeps its defaults.
        if (language != null) {
            trackSelector.a(trackSelector.a().a(language));
        }

        player = g_2.a(TheChurchApp.getInstance(), trackSelector);
        // Registers this object for the player callbacks implemented at the end of the class.
        player.a(this);

        String userAgent = com.google.android.exoplayer2.l.t.a(TheChurchApp.getInstance(), "APP_KEY");
        q.a_2 manifestDataSourceFactory;

        // Before Lollipop the HTTP data source is built on an OkHttp client; from Lollipop on,
        // class o is used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            manifestDataSourceFactory = new o(userAgent, null);
        } else {
            manifestDataSourceFactory = new com.google.android.exoplayer2.d.a.b_2(new OkHttpClient.Builder().build(), userAgent, null);
        }

        dataSourceFactory = new m(TheChurchApp.getInstance(),
                null, manifestDataSourceFactory);

        // Cast state is read before initCast so a session already connected is picked up at
        // creation.
        castMode = CastManager.isConnected();
        initCast();

        bindPlaybackService();
        // Restores listeners registered with keepListener, including those kept from an instance
        // released earlier.
        listenerMap.putAll(globalListeners);

        loadPreferences();
        // Does nothing here because the playlist is still empty, which also keeps the still-null
        // shuffleOrder from being touched.
        reshuffle();
    }

    private Runnable createProgressTask() {

        // Notify listeners of player position
        final AudioPlayer audioPlayer = this;

        return new Runnable() {
            @Override
            public void run() {
                // When this is false the task does not repost, so the chain stops; startPlayback,
                // startCast, resumeCast and onTransportEvent restart it.
                if (isActivelyPlaying()) {

                    PlaylistItem item = audioPlayer.getCurrentItem();
                    if (item != null) {

                        updateDuration();

                        updatePosition(item);

                        if (player.h() != bufferedPercent) {
                            setBufferedPercent(player.h());
                        }

                        //Save every 10 seconds
                        if (!savingState && System.currentTimeMillis() > lastSaveTime + 10000) {
                            Log.d("MediaPlayback", "Saving media playback state at position: " + item.lastPlayedPosition);
                            savePlaybackState();
                        }

                        // Local tracking every 5 minutes (300000 ms); startPreparing resets
                        // lastTrackingTime to 0, so the first tick of a new item tracks at once.
                        if (!castMode && System.currentTimeMillis() > lastTrackingTime + (60 * 5 * 1000)) {
                            trackPlayPosition(item);
                        }
                    }

                    // Reposted on progressHandler, so each run schedules exactly one follow-up
                    // while playback stays active.
                    progressHandler.postDelayed(this, POSITION_UPDATE_INTERVAL);
                }
            }
        };
    }

    /**
     * stop(false) first returns the state to Idle silently, so the check below normally passes.
     * The resume position comes from the item's last played position. Locally, that seek is issued
     * after the state becomes Preparing and after the source is set (preparing a source starts it
     * from 0), so completeSeek treats it as the resume seek.
     */
    private void startPreparing() {
        stop(false);
        PlaylistItem item = getCurrentItem();
        if (item != null) {
            // A missing URL leaves the state at Error, so the Idle/Stopped branch below is skipped
            // and nothing is prepared.
            if (getCurrentItem().getActiveMediaItemUrlString() == null) {
                setState(PlaybackState.Error);
                updateBufferingState();
            }

            if (state == PlaybackState.Idle || state == PlaybackState.Stopped) {
                resumePosition = item.lastPlayedPosition;
                isBufferingFlag = false;
                lastTrackingTime = 0;
                playlistLoaded = false;
                setState(PlaybackState.Preparing);
                updateFullPlayerFlag();
                // Must run before the source is built, because createMediaSource parses
                // currentUrl.
                resolveSourceUrl();

                //In cast mode, playback is started on the cast device
                if (castMode) {
                    // In Cast mode play() accepts the Preparing state and hands the item to the
                    // cast device.
                    play();
                } else {
                    h mediaSource = createMediaSource(Uri.parse(currentUrl));
                    player.a(mediaSource);
                    if (resumePosition > 0) {
                        seekTo(resumePosition);
                    }
                }
            }
        }
    }

    private void resolveSourceUrl() {

        // The Cast path always uses the remote media URL; only local playback looks for an offline
        // copy.
        currentUrl = getCurrentItem().getActiveMediaItemUrlString();

        if (!castMode) {
            // A completed download replaces the URL only for audio; video still streams from the
            // active URL.
            if (!videoMode && getCurrentItem().isDownloadComplete()) {
                currentUrl = getCurrentItem().getAudioSource();
            }
            // The descriptor is opened only to see whether an offline asset exists; it is closed
            // at once, and errors from closing are ignored.
            AssetFileDescriptor afd = NetUtil.openOfflineFileDescriptor(TheChurchApp.getInstance(), currentUrl);
            if (afd != null) {
                currentUrl = NetUtil.getAssetUri(currentUrl).toString();

                try {
                    afd.close();
                } catch (Exception e) {
                }
            }
        }
    }

    private void resumeCast() {
        // The local state follows whatever the cast device is doing, and the position and duration
        // are read back from it.
        setState(CastManager.isPlaying() ? PlaybackState.Started : PlaybackState.Paused);
        updateDuration();
        updatePosition(getInstance().getCurrentItem());
        progressTask.run();
    }

    private void playSingle(PlaylistItem item) {
        // Resets to Idle with a notification before the playlist changes, so listeners see the old
        // item stop.
        resetToIdle();
        ArrayList<PlaylistItem> newList = new ArrayList<>();
        newList.add(item);
        setPlaylist(newList);
        prepareCurrentItem();
    }

    public static void removeListener(PlayerListener listener) {
        if (listener != null) {
            // Same key as addListener: class name plus hashCode.
            String listenerKey = listener.getClass().toString() + Integer.toString(listener.hashCode());
            // The instance check keeps removal from creating a player just to remove a listener.
            if (instance != null && getInstance().listenerMap.containsKey(listenerKey)) {
                getInstance().listenerMap.remove(listenerKey);
            }

            // Also dropped from the kept set, so a later initPlayer does not restore it.
            if (globalListeners.containsKey(listenerKey)) {
                globalListeners.remove(listenerKey);
            }
        }
    }

    public static void releaseOnAppClose() {
        if (instance != null) {
            // The player is released only when nothing is playing and no scan is running;
            // otherwise, while playback is active, only the state is saved.
            if (!getInstance().isPlaybackActive() && !getInstance().transportController.scanningForward && !getInstance().transportController.scanningBack) {
                // Must come before setPlaylist(null) below empties the list.
                instance.savePlaybackState();
                releaseCast();
                instance.stopPlaybackService();

                Log.d("MediaPlayback", "Releasing Audio Player as the app is closing and it's not in use");
                Log.d("MediaPlayback", "mediaPlayer.release");

                instance.stopPlayback();
                instance.player.b(getInstance());
                instance.player.d();
                // Set directly without notifying, since listenerMap is about to be cleared.
                instance.state = PlaybackState.End;
                instance.listenerMap = null;
                instance.dataSourceFactory = null;
                instance.urlMap = null;
                instance.setPlaylist((List<PlaylistItem>) null);
                instance.currentIndex = 0;
                instance.remoteClient = null;
                // Dropping the instance makes the next getInstance build and initialise a new
                // player; globalListeners are kept for it.
                instance = null;
            } else if (getInstance().isPlaybackActive()) {
                instance.savePlaybackState();
            }

        }
    }


    /**
     * Setters that notify listeners
     */

    public void setState(PlaybackState newState) {
        // Listeners are told only on a real change; code that assigns state directly, as
        // pause(false) and stop(false) do, changes it without any notification.
        if (state != newState) {
            Log.d("MediaPlayback", "Notifying listeners of state change: " + state + "-->" + newState);
            state = newState;
            notifyListeners(new ListenerNotifier() {
                @Override
                public void notifyListener(PlayerListener listener) {
                    listener.onPlayerStateChanged(newState);
                }
            });

            notifyChange();
        }
    }

    private void setBufferedPercent(int percent) {
        bufferedPercent = percent;
        notifyListeners(new ListenerNotifier() {
            @Override
            public void notifyListener(PlayerListener l) {
                // Listeners receive getBufferedPercent, which reports 100 in Cast mode whatever
                // value was stored.
                l.onBufferedChanged(getBufferedPercent());
            }
        });
    }

    /**
     * Notifies listeners of the current playback position and saves the last played position to the playlist item.
     *
     * @param item
     */
    private void updatePosition(final PlaylistItem item) {

        // Items without an active media item are skipped, and no position is stored for them.
        if (item != null && item.getActiveMediaItem() != null) {

            final int position = getPosition();
            final int duration = getDuration();

            // Stores the duration in seconds on the media item: 125500 ms becomes 125.5;
            // onTrackCompleted converts it back to ms.
            item.getActiveMediaItem().duration = duration / 1000f;
            // This saved position is what savePlaybackState persists and startPreparing later
            // resumes from.
            item.lastPlayedPosition = position;

            notifyListeners(new ListenerNotifier() {
                @Override
                public void notifyListener(PlayerListener l) {
                    l.onPositionChanged(item, position, duration);
                }
            });
        }
    }

    /**
     * Media Session
     */

    private void updateRemoteState(PlaybackState eventType) {
        // The RemoteControlClient is used only for local playback; Cast mode leaves it alone.
        if (!castMode) {
            if (remoteClient != null) {

                // Only Started, Paused and Stopped map to remote states; other states leave the
                // remote state unchanged.
                switch (eventType) {
                    case Started:
                        remoteClient.setPlaybackState(RemoteControlClient.PLAYSTATE_PLAYING);
                        break;
                    case Paused:
                        remoteClient.setPlaybackState(RemoteControlClient.PLAYSTATE_PAUSED);
                        break;
                    case Stopped:
                        remoteClient.setPlaybackState(RemoteControlClient.PLAYSTATE_STOPPED);
                        break;
                }
            } else {
                // Without a client, a Started event builds the session; updateMediaSession calls
                // back here with Started once the client exists, so there is no loop.
                if (eventType == PlaybackState.Started) {
                    updateMediaSession(getCurrentItem());
                }
            }
        }
    }

    private void setNotificationIcon(int resourceId) {
        if (playbackService != null) {
            playbackService.setPlayPauseIcon(resourceId);
        }
    }

    private void updateMediaSession(PlaylistItem item) {

        if (!castMode && item != null) {

            AudioManager am = (AudioManager) TheChurchApp.getInstance().getSystemService(Context.AUDIO_SERVICE);
            // Registered on every call so the receiver stays in place when another app has taken
            // media buttons.
            am.registerMediaButtonEventReceiver(mediaButtonReceiver);

            // The client is created once and reused until the session is torn down.
            if (remoteClient == null) {

                Intent mediaButtonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
                mediaButtonIntent.setComponent(mediaButtonReceiver);

                PendingIntent pendingIntent = PendingIntent.getBroadcast(TheChurchApp.getInstance(), 0, mediaButtonIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                remoteClient = new RemoteControlClient(pendingIntent);
                am.registerRemoteControlClient(remoteClient);
            }

            updateRemoteState(PlaybackState.Started);

            remoteClient.setTransportControlFlags(
                    RemoteControlClient.FLAG_KEY_MEDIA_NEXT |
                            RemoteControlClient.FLAG_KEY_MEDIA_PREVIOUS |
                            RemoteControlClient.FLAG_KEY_MEDIA_PLAY |
                            RemoteControlClient.FLAG_KEY_MEDIA_PAUSE |
                            RemoteControlClient.FLAG_KEY_MEDIA_STOP);

            // editMetadata(true) starts from empty metadata, so the old item's title and artwork
            // are cleared before the new ones are set.
            remoteClient.editMetadata(true)
                    .putString(MediaMetadataRetriever.METADATA_KEY_TITLE, item.title)
                    .putString(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST, item.getSubtitle())
                    .apply();

            loadRemoteArtwork(item);
        } else if (remoteClient != null) {
            updateRemoteState(PlaybackState.Stopped);
            AudioManager am = (AudioManager) TheChurchApp.getInstance().getSystemService(Context.AUDIO_SERVICE);
            am.unregisterMediaButtonEventReceiver(mediaButtonReceiver);
            am.unregisterRemoteControlClient(remoteClient);
            remoteClient = null;
        }

    }

    private void loadRemoteArtwork(final PlaylistItem item) {
        if (item != null) {
            String artworkUrl = item.getAlbumArtSource();
            if (StringUtils2.hasText(artworkUrl)) {
                final ArrayList<Bitmap> artwork = new ArrayList<>();
                // The loader fills the list; the first bitmap is read in the callback, and
                // failures leave the artwork unchanged.
                ImageLoader.loadBitmap(artwork, artworkUrl, true, new ImageLoader.ArtworkCallback() {
                    @Override
                    public void onImageFailed(ImageView iv) {

                    }

                    @Override
                    public void onImageLoaded(ImageView iv, boolean fromQueue) {
                        if (artwork.size() > 0) {
                            Bitmap bitmap = artwork.get(0);
                            // The session may have been torn down while the image loaded, hence
                            // the check.
                            if (remoteClient != null) {
                                // editMetadata(false) keeps the title and subtitle already set and
                                // only adds the artwork.
                                remoteClient.editMetadata(false).putBitmap(RemoteControlClient.MetadataEditor.BITMAP_KEY_ARTWORK, BitmapUtils.Converter.convert(bitmap)).apply();
                            }
                        }
                    }
                });
            }
        }
    }

    private void loadNotificationArt(final PlaylistItem item) {
        if (item != null) {
            String albumSource = item.getAlbumArtSource();
            if (StringUtils2.hasText(albumSource)) {
                final ArrayList<Bitmap> artwork = new ArrayList<>();
                ImageLoader.loadBitmap(artwork, albumSource, true, new ImageLoader.ArtworkCallback() {
                    @Override
                    public void onImageFailed(ImageView iv) {

                    }

                    @Override
                    public void onImageLoaded(ImageView iv, boolean fromQueue) {
                        if (artwork.size() > 0) {
                            Bitmap bitmap = artwork.get(0);
                            // The service may have unbound during the load, so the art is set only
                            // if it is still there.
                            if (playbackService != null) {
                                playbackService.setAlbumArt(BitmapUtils.Converter.convert(bitmap));
                            }
                        }
                    }
                });
            }
        } else if (playbackService != null) {
            // A null item clears the notification artwork, as onTrackCompleted does.
            playbackService.setAlbumArt(null);
        }
    }

    /**
     * Tracking
     */

    private void trackPlayPosition(PlaylistItem item) {
        // Tracking data is created on first use, so trackEvent records nothing for an item until
        // its first periodic track.
        if (item.playTrackingData == null) {
            item.playTrackingData = new PlayTrackingData(item);
        }
        item.playTrackingData.trackPlayPosition(item.lastPlayedPosition);
        lastTrackingTime = System.currentTimeMillis();
    }

    /**
     * Handles Media Playback Events
     */

    private void pause(boolean userInitiated) {
        // Prepared counts as pausable only in Cast mode.
        if (state == PlaybackState.Started || state == PlaybackState.Paused || (state == PlaybackState.Prepared && castMode)) {
            playWhenReady = false;
            if (castMode) {
                CastManager.pause();
            } else {
                player.a(false);
            }

            // A user pause notifies listeners; an internal pause changes the state silently.
            if (userInitiated) {
                setState(PlaybackState.Paused);
                stateBeforeSeek = state;
            } else {
                state = PlaybackState.Paused;
            }

            updateFullPlayerFlag();
            updateRemoteState(PlaybackState.Paused);
            setNotificationIcon(R.drawable.button_notification_play);
        } else {
            // A pause during preparation cannot pause the player, so the preparation is marked
            // canceled; in Cast mode onPrepared runs now to stop it at once.
            if (isPreparing()) {
                prepareCanceled = true;
                playWhenReady = false;
                if (castMode) {
                    onPrepared();
                }
                updateRemoteState(PlaybackState.Paused);
                setNotificationIcon(R.drawable.button_notification_play);
            }
        }
    }

    private void stop(boolean userInitiated) {

        bufferedPercent = 0;
        scanStartTime = 0;

        stopForeground();

        // Seeking is converted to Prepared so the stop below can go on.
        if (state == PlaybackState.Seeking) {
            state = PlaybackState.Prepared;
        }

        // States not listed, such as End or PlaybackLocationChanged, skip the reset.
        if (state == PlaybackState.Idle || state == PlaybackState.Prepared
                || state == PlaybackState.Preparing || state == PlaybackState.Started
                || state == PlaybackState.Paused || state == PlaybackState.Stopped
                || state == PlaybackState.PlaybackCompleted || state == PlaybackState.Error) {

            if (!castMode) {
                player.c();
                player.a(false);
            }

            PlaybackState newState = PlaybackState.Idle;

            // Only a user-initiated stop notifies; startPreparing uses the silent form, so
            // listeners never see Idle between items.
            if (userInitiated) {
                setState(newState);
            } else {
                state = newState;
            }

            updateBufferingState();
        }
    }

    /**
     * Settings
     */

    public boolean isShuffle() {
        return shuffle;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * Transport Commands
     */

    public void play() {
        // Other states only log; Preparing is accepted in Cast mode because the cast device
        // prepares and plays in one step.
        if (state == PlaybackState.Prepared || state == PlaybackState.Paused || state == PlaybackState.PlaybackCompleted
                || (castMode && state == PlaybackState.Preparing)) {

            // A successful start clears the error count, so later errors get their retries again.
            errorCount = 0;
            transportController.onPlaybackStarted();
            playWhenReady = true;

            if (castMode) {
                startCast();
            } else {
                startPlayback();
            }

            updateFullPlayerFlag();
        } else {
            Log.d("MediaPlayback", "Could not start from state = " + state);
        }
    }

    public void resume() {
        // Does nothing while already seeking, preparing or started; otherwise plays a ready item,
        // or prepares the current one first.
        if (!isActive()) {
            if (isReadyToPlay()) {
                play();
            } else {
                prepareCurrentItem();
            }
        }
    }

    public void playPrevious() {

        if (hasPrevious()) {
            stopPlayback();

            // With shuffle on, going back steps through shuffleOrder, not through the list order.
            if (shuffle) {
                shuffleIndex--;
                currentIndex = shuffleOrder.get(shuffleIndex);
            } else {
                currentIndex--;
            }

            // The previous item starts from the beginning instead of its saved position.
            getCurrentItem().lastPlayedPosition = 0;
            prepareCurrentItem();
        }
    }

    public void playNext() {

        boolean playItem = false;

        // REPEAT_ONE replays the current item; with shuffle the lookup below maps the unchanged
        // shuffleIndex back to the same index.
        if (repeatMode == RepeatMode.REPEAT_ONE) {
            playItem = true;
            stopPlayback();
        } else if (hasNext()) {
            playItem = true;
            stopPlayback();
            // Both indexes advance; with shuffle the lookup below replaces currentIndex. For
            // example, with shuffleOrder [2, 0, 1], shuffleIndex 0 becomes 1 and currentIndex
            // becomes 0.
            shuffleIndex++;
            currentIndex++;
        } else if (repeatMode == RepeatMode.REPEAT_ALL) {
            playItem = true;
            stopPlayback();
            shuffleIndex = 0;
            currentIndex = 0;
        }

        if (playItem) {
            if (shuffle) {
                currentIndex = shuffleOrder.get(shuffleIndex);
            }

            // The next item always starts from zero.
            getCurrentItem().lastPlayedPosition = 0;
            prepareCurrentItem();
        }
    }

    public void stopPlayback() {
        // PlaybackLocationChanged is accepted so onCastStateChanged can stop playback while
        // switching between local and Cast.
        if (state == PlaybackState.Started || state == PlaybackState.PlaybackCompleted
                || state == PlaybackState.PlaybackLocationChanged || state == PlaybackState.Paused
                || state == PlaybackState.Prepared || state == PlaybackState.Stopped
                || (state == PlaybackState.Preparing && castMode)) {

            transportController.onPlaybackStopped();
            if (!castMode) {
                player.c();
            }

            setState(PlaybackState.Stopped);
            updateBufferingState();
            bufferedPercent = 0;
            // The duration goes back to unknown; updateDuration reads it again for the next item.
            duration = -1;
            scanStartTime = 0;
            updateRemoteState(PlaybackState.Stopped);
            setNotificationIcon(R.drawable.button_notification_play);
        }
    }

    public void togglePlayPause() {
        // Ignored while preparing, so a second tap does not restart the preparation.
        if (!isPreparing()) {
            if (isActivelyPlaying()) {
                trackEvent("pause");
                // With an unknown duration (negative), pausing is replaced by a full stop.
                if (getDuration() < 0) {
                    stopPlayback();
                } else {
                    pauseAll();
                }
            } else {
                trackEvent("play");
                if (isReadyToPlay()) {
                    play();
                } else {
                    prepareCurrentItem();
                }
            }
        }
    }

    public boolean isCaptionsOn() {
        return captionsOn;
    }

    public boolean isPopupShowing() {
        return popupShowing;
    }

    public boolean isScanningActive() {
        return canScan;
    }

    public void endScan() {
        Log.d("MediaPlayback", "endScan");
        // Cleared first so completeSeek's scan check passes and the seek is finalised.
        scanStartTime = 0;
        completeSeek();
    }

    public void reloadPlaylist() {
        // Passes the opposite of videoMode, so playPlaylist does not take its resume path; it
        // flips videoMode and prepares the current index again in the other mode.
        playPlaylist(playlist, currentIndex, !videoMode);
    }

    public void fastForward() {
        if (getCurrentItem() != null) {
            // With several items the button skips tracks; with one it seeks 15000 ms ahead.
            if (playlist.size() > 1) {
                playNext();
            } else {
                seekTo(getPosition() + 15000);
            }
        }
    }

    public void rewind() {
        if (getCurrentItem() != null) {
            if (playlist.size() > 1) {
                playPrevious();
            } else {
                // Near the start the target is negative, for example 10000 - 15000 = -5000, and
                // seekTo ignores negative positions, so nothing moves.
                seekTo(getPosition() - 15000);
            }
        }
    }

    public void stopForeground() {
        if (playbackService != null) {
            playbackService.updateForeground(false);
        }
    }

    public void clearPlayback() {
        // Clears userStopped so isPlaybackActive no longer counts this session.
        userStopped = false;
        stopPlayback();
        // stopPlayback leaves the state at Stopped; the user stop then resets it to Idle and
        // notifies.
        stop(true);
        setPlaylist((List<PlaylistItem>) null);
        stopForeground();
        if (TheChurchApp.getCurrentActivity() instanceof MediaActivity) {
            TheChurchApp.getCurrentActivity().finish();
        }
    }

    public ArrayList<PlaylistItem> loadSavedPlaylist() {
        ArrayList<PlaylistItem> playlist = null;
        ApplicationInstance instance = ApplicationInstance.getCurrentInstance();

        if (instance != null) {
            String playlistEncoded = TheChurchApp.getPreferences().getString(String.format("%s_now_playing_playlist", instance.getAppKey()), null);

            if (playlistEncoded != null) {

                String playlistJson = new String(Base64.decode(playlistEncoded, Base64.DEFAULT));

                // Saved playlists may be XML or JSON; the decoded text picks the parser.
                playlist = StringUtils2.isXml(playlistJson) ? PlaylistUtil.deserializePlaylistFromXML(playlistJson) : PlaylistUtil.playlistFromJson(playlistJson);
            }
        }

        return playlist;
    }

    public boolean hasSavedPlaylist() {
        List<PlaylistItem> playlist = loadSavedPlaylist();
        return playlist != null && playlist.size() > 0;
    }

    public int getSavedTrackIndex() {

        int returnIndex = 0;

        ApplicationInstance i = ApplicationInstance.getCurrentInstance();

        if (i != null) {
            String indexKey = String.format("%s_now_playing_audio_track_index", i.getAppKey());
            // Defaults to 0 when nothing is stored; savePlaybackState writes -1 when playback was
            // not active.
            returnIndex = TheChurchApp.getPreferences().getInt(indexKey, 0);
        }

        return returnIndex;
    }

    public boolean getSavedVideoFlag() {

        boolean isVideo = false;

        ApplicationInstance instance = ApplicationInstance.getCurrentInstance();
        if (instance != null) {
            String videoKey = String.format("%s_media_playback_saved_state_requests_video", instance.getAppKey());
            isVideo = TheChurchApp.getPreferences().getBoolean(videoKey, false);
        }

        return isVideo;
    }

    public void reshuffle() {
        if (playlist.size() > 1 && currentIndex >= 0 && shuffle) {
            // Integer.valueOf makes this remove the value, not the position. Worked example: order
            // [0, 1, 2, 3] with current index 2 drops 2, shuffles the rest, then puts 2 first,
            // giving something like [2, 3, 0, 1].
            shuffleOrder.remove(Integer.valueOf(currentIndex));
            Collections.shuffle(shuffleOrder);
            shuffleOrder.add(0, currentIndex);
            // The current item stays first, so hasPrevious is false and hasNext walks the rest of
            // the shuffled order.
            shuffleIndex = 0;
        }
    }

    /**
     * Transport Controller and player callbacks
     */

    @Override
    public boolean isBusy() {
        return isActive();
    }

    @Override
    public void a() {
        // Called without arguments; it finishes a seek only while the state is still Seeking.
        if (getState() == PlaybackState.Seeking) {
            completeSeek();
        }
    }

    @Override
    public void setVolume(float volume) {
        if (player != null) {
            player.a(volume);
        }
    }

    public void seekTo(int position) {
        // Negative positions and states such as Idle, Stopped or Error are ignored.
        if (position >= 0 && (state == PlaybackState.Prepared || state == PlaybackState.Preparing
                || state == PlaybackState.Started || state == PlaybackState.Paused
                || state == PlaybackState.PlaybackCompleted || state == PlaybackState.Seeking)) {

            // Only the first seek of a series records the earlier state, so repeated scan seeks
            // still restore the state from before the scan.
            if (state != PlaybackState.Seeking) {
                stateBeforeSeek = state;
                setState(PlaybackState.Seeking);
            }

            updateFullPlayerFlag();
            seekTarget = position;
            if (castMode) {
                CastManager.seekTo(position);
            } else {
                Log.d("MediaPlayback", "mediaPlayer.seekTo: " + Integer.toString(position));
                player.a(position);
            }
        }
    }

    @Override
    public void onTransportEvent(int eventType, boolean fromLocalDevice) {
        // Events for other cast media are ignored.
        if (isCastUrlLoaded()) {
            // Event types are cast player states: 1 idle, 2 playing, 3 paused, 4 buffering
            switch (eventType) {
                case 1:
                    // Idle with idle reason 1 is treated as the end of the track; other idle
                    // reasons are ignored.
                    if (CastManager.getMediaStatus().getIdleReason() == 1) {
                        onTrackCompleted();
                    }
                    break;
                case 2:
                case 4:
                    // The first playing or buffering event finishes preparation; without a play
                    // request the cast device is paused again at once.
                    if (state == PlaybackState.Preparing) {
                        onPrepared();
                        if (!playWhenReady) {
                            pauseAll();
                        }
                    } else if (state == PlaybackState.Seeking) {
                        completeSeek();
                    } else if (state != PlaybackState.Started) {
                        setState(PlaybackState.Started);
                        progressTask.run();
                    }
                    updateBufferingState();
                    break;
                case 3:
                    if (state == PlaybackState.Seeking) {
                        completeSeek();
                    } else if (state != PlaybackState.Paused) {
                        setState(PlaybackState.Paused);
                    }
                    updateBufferingState();
                    break;
            }
        }
    }

    @Override
    public boolean hasCastUrl() {
        return isCastUrlLoaded();
    }

    @Override
    public void onCastError() {
        setState(PlaybackState.Error);
        updateBufferingState();
        // Leaves the error state for Idle with a notification, so the item can be played again.
        resetToIdle();
    }

    @Override
    public void onPlayRequested() {
        play();
    }

    /**
     * Restores the state that was active before seeking and notifies listeners that the seek has completed.
     */
    public void completeSeek() {
        // Skipped while scanning, because scanPosition issues many seeks and only endScan's final
        // call should restore the state.
        if (!isScanActive()) {
            // Marks the resume seek from startPreparing: a saved position and a seek started
            // before playback.
            boolean isResuming = resumePosition > 0 && (stateBeforeSeek == PlaybackState.Preparing
                    || stateBeforeSeek == PlaybackState.Prepared || stateBeforeSeek == PlaybackState.Idle);

            PlaylistItem item = getCurrentItem();
            if (item != null) {
                // A resume seek stores the target rather than the player's position, which may not
                // have reached it yet.
                item.lastPlayedPosition = isResuming ? resumePosition : getPosition();
            }

            // Cleared so startPlayback does not seek to the resume point a second time.
            resumePosition = -1;

            // A seek made during preparation stays in Seeking; onPrepared moves it on once the
            // player is ready.
            if (state == PlaybackState.Seeking && !isPreparing()) {
                if (stateBeforeSeek != state && (stateBeforeSeek == PlaybackState.Started || isResuming)) {
                    Log.d("MediaPlayback", "Seek complete! Restarting.");
                    // Set silently to Paused so that play() accepts the state; a resume without a
                    // play request stays paused.
                    state = PlaybackState.Paused;
                    if (isResuming && !playWhenReady) {
                        if (isActivelyPlaying()) {
                            pauseAll();
                        }
                    } else {
                        play();
                    }
                } else if (stateBeforeSeek != PlaybackState.Idle) {
                    state = stateBeforeSeek;
                }
            }
        }

        updateFullPlayerFlag();

        // Listeners are told on every call, scanning included.
        notifyListeners(new ListenerNotifier() {
            @Override
            public void notifyListener(PlayerListener listener) {
                listener.onSeekComplete(AudioPlayer.this);
            }
        });
    }

    /*
     * Logic Flags
     **/

    public boolean isCastActive() {

        PlaylistItem item = getCurrentItem();

        return item != null && CastManager.isMediaActive(item.getActiveMediaItemUrlString());
    }

    public boolean isPlaybackActive() {
        // Stopped and Error count as active so that savePlaybackState keeps the session; Idle,
        // PlaybackCompleted and End do not, unless userStopped is set.
        return state == PlaybackState.Error || state == PlaybackState.Seeking || state == PlaybackState.Prepared
                || state == PlaybackState.Preparing || state == PlaybackState.Paused || state == PlaybackState.Started
                || state == PlaybackState.Stopped || userStopped;
    }

    public boolean isScanActive() {
        return scanStartTime != 0;
    }

    public boolean hasTooManyErrors() {
        // More than 3 means the fourth consecutive error; the error callback then stops retrying.
        return errorCount > 3;
    }

    public boolean hasPrevious() {
        // With shuffle, position is judged by shuffleIndex in shuffleOrder rather than by the list
        // index.
        return (shuffle && shuffleIndex > 0) || (!shuffle && currentIndex > 0);
    }

    public boolean hasNext() {
        return (shuffle && playlist.size() > shuffleIndex + 1) || (!shuffle && playlist.size() > currentIndex + 1);
    }

    public boolean isReadyToPlay() {
        return state == PlaybackState.Prepared || state == PlaybackState.Started
                || state == PlaybackState.Paused || state == PlaybackState.PlaybackCompleted;
    }

    public boolean isPreparing() {
        // A seek started during preparation, such as the resume seek, still counts as preparing.
        return state == PlaybackState.Preparing
                || (state == PlaybackState.Seeking && stateBeforeSeek == PlaybackState.Preparing);
    }

    public boolean isActive() {
        return state == PlaybackState.Seeking || state == PlaybackState.Preparing
                || state == PlaybackState.Started;
    }

    public void setShuffle(boolean shuffle) {
        // Turning shuffle on reshuffles around the current item; turning it off keeps
        // shuffleOrder, and reshuffle does nothing.
        if (this.shuffle != shuffle) {
            this.shuffle = shuffle;
            reshuffle();
            savePreferences();
        }
    }

    /**
     * Getters
     */

    public PlaylistItem getCurrentItem() {
        // An out-of-range index, such as -1 after an empty setPlaylist, gives null; the list entry
        // is resolved through PlaylistLibrary.getItem, so the result need not be the same object
        // as the entry.
        return currentIndex >= 0 && currentIndex < playlist.size()
                ? PlaylistLibrary.getItem(playlist.get(currentIndex))
                : null;
    }

    public List<PlaylistItem> getPlaylist() {
        return playlist;
    }

    public t getPlayer() {
        return player;
    }

    public String getAlbumArtUrl() {
        PlaylistItem item = getCurrentItem();
        return item == null ? null : item.getAlbumArtSource();
    }

    public String getColorHex() {
        PlaylistItem item = getCurrentItem();
        return item == null ? null : item.getActiveColorHex();
    }

    public int getPlaylistSize() {
        return playlist != null ? playlist.size() : 0;
    }

    public int getBufferedPercent() {
        // Cast playback reports full buffering, so scanning can reach the whole duration.
        return castMode ? 100 : bufferedPercent;
    }

    public int getBufferedMs() {
        // Worked example: 50 percent of a 200000 ms duration gives 100000 ms; an unknown duration
        // of -1 makes it negative, and scanPosition then does nothing.
        return (int) ((getBufferedPercent() / 100.0) * getDuration());
    }

    public int getPosition() {

        int position = 0;

        // While seeking or scanning, the requested target is returned instead of the player's
        // position.
        if (state == PlaybackState.Seeking || isScanActive()) {
            position = seekTarget;
        } else if (state == PlaybackState.Idle || state == PlaybackState.Prepared
                || state == PlaybackState.Started || state == PlaybackState.Paused
                || state == PlaybackState.Stopped || state == PlaybackState.PlaybackCompleted) {

            // Preparing, Error and other states not listed return 0.
            if (castMode) {
                position = CastManager.getPosition();
            } else {
                position = (int) player.g();
            }
        }

        return position;
    }

    public PlaybackState getState() {
        return state;
    }

    public int getDuration() {
        return duration;
    }

    public boolean isAudioDownloadable() {
        AudioPlayer player = getInstance();
        PlaylistItem item = player.getCurrentItem();
        MediaSet.MediaItem audio = item != null ? item.getActiveMediaItem() : null;
        return audio != null && audio.isDownloadable()
                && item != null && item.getAudioUrl() != null && item.getAudioUrl() == audio.url;
    }

    public SharingData getPlaybackCallback() {
        return playbackCallback;
    }

    public boolean hasActiveCallback() {

        boolean hasCallback = false;
        // Reads the shared instance's callback, not this object's.
        SharingData data = getInstance().getPlaybackCallback();

        if (data != null) {
            hasCallback = data.hasContent();
        }

        return hasCallback;
    }

    @Override
    public String toString() {
        return String.format("%s\n" +
                        "\tPlaylist Count: %d\n" +
                        "\tCurrent Item Index: %d\n" +
                        "\tCurrent Item Duration: %d\n" +
                        "\tCurrent Item Position: %d\n" +
                        "\tBuffered Percent: %d\n" +
                        "\tState: %s",
                "MediaPlayback",
                playlist.size(),
                currentIndex,
                duration,
                getPosition(),
                bufferedPercent,
                state.toString());
    }

    public void setPlaylistLoaded(boolean playlistLoaded) {
        this.playlistLoaded = playlistLoaded;
        // notifyChange refreshes data-bound views.
        notifyChange();
    }

    public boolean isPlaylistLoaded() {
        return playlistLoaded;
    }

    /**
     * Set by updateFullPlayerFlag: MediaActivity is in front, local video mode, and the player is
     * active.
     */
    public boolean isPlaybackInView() {
        return showingFullPlayer;
    }

    public boolean isBuffering() {
        return isBufferingFlag;
    }

    /**
     * True when the current item has a video media item.
     */
    public boolean hasVideo() {
        PlaylistItem item = getCurrentItem();
        return item != null && item.getVideoMediaItem() != null;
    }

    /**
     * True once a video item is prepared, so its surface can be attached.
     */
    public boolean isVideoReady() {
        return hasVideo() && isReadyToPlay();
    }

    public void setCaptionsOn(boolean captionsOn) {
        this.captionsOn = captionsOn;
        notifyChange();
    }

    public void setPopupShowing(boolean popupShowing) {
        this.popupShowing = popupShowing;
        notifyChange();
    }

    public void setScanning(boolean scanning) {
        this.canScan = scanning;
        notifyChange();
    }

    public void setPlaylist(final List<PlaylistItem> newList) {
        // The identity check matters: clearing the field and then copying from that same list
        // would leave it empty. A non-empty list resets the error count, starts at index 0 and
        // rebuilds shuffleOrder as 0..n-1, then reshuffles it when shuffle is on. A null or empty list
        // leaves both indexes at -1, so getCurrentItem returns null.
        if (newList != playlist) {
            playlist.clear();
            if (newList != null && !newList.isEmpty()) {
                // Entries are copied into the player's own list, so later changes to newList do
                // not change it.
                playlist.addAll(newList);
                errorCount = 0;
                currentIndex = 0;
                shuffleIndex = 0;
                shuffleOrder = new ArrayList<>(playlist.size());
                for (int j = 0; j < playlist.size(); j++) {
                    shuffleOrder.add(j);
                }
                reshuffle();
            } else {
                currentIndex = -1;
                shuffleIndex = -1;
            }
        }
    }

    public void playPlaylist(List<PlaylistItem> playlist, int playlistIndex, boolean forVideo) {
        // Needs either a new list or a current one; with both empty, nothing happens.
        if (StringUtils2.isNotEmpty(playlist) || StringUtils2.isNotEmpty(this.playlist)) {

            // The outgoing session is saved before anything changes.
            if (getCurrentItem() != null) {
                savePlaybackState();
            }

            // An empty argument replays the current list in its current mode.
            if (!StringUtils2.isNotEmpty(playlist)) {
                playlist = this.playlist;
                forVideo = this.videoMode;
            }

            for (PlaylistItem item : playlist) {
                item.resetActiveMediaItem();
                // Items with an unknown download state are treated as online files.
                if (item.downloadState == PlaylistItem.DownloadState.UNKNOWN) {
                    item.downloadState = PlaylistItem.DownloadState.ONLINE_FILE;
                }
            }

            // Clamped to the list: index 7 on 5 items becomes 4, and -2 becomes 0.
            int desiredIndex = Math.min(Math.max(playlistIndex, 0), playlist.size() - 1);
            boolean isResuming = false;

            if (PlaylistUtil.comparePlaylist(this.playlist, playlist)) {
                // Same list, same mode and same index resumes instead of restarting; a mode change
                // alone restarts the item.
                if (this.videoMode == forVideo && currentIndex == desiredIndex) {
                    isResuming = true;
                }
            } else {
                setPlaylist(playlist);
            }

            videoMode = forVideo;

            if (isResuming) {
                resume();
            } else {
                stopPlayback();
                currentIndex = desiredIndex;
                if (shuffle) {
                    // Points shuffleIndex at the chosen item, so the next and previous items
                    // follow the shuffle order from there.
                    shuffleIndex = shuffleOrder.indexOf(desiredIndex);
                }
                prepareCurrentItem();
            }
        }
    }

    public void updateFullPlayerFlag() {
        boolean lastValue = showingFullPlayer;
        // The full player shows only for local video while seeking, preparing or playing, with
        // MediaActivity in front.
        showingFullPlayer = TheChurchApp.getCurrentActivity() instanceof MediaActivity && !castMode && videoMode && isActive();

        // The activity is told only on a change.
        if (showingFullPlayer != lastValue && TheChurchApp.getCurrentActivity() instanceof MediaActivity) {
            ((MediaActivity) TheChurchApp.getCurrentActivity()).setShowingFullPlayer(showingFullPlayer);
        }
    }

    public void playIndex(int position) {

        // Choosing the item already current is ignored, so it is not restarted.
        if (playlist != null && position != currentIndex && position < getPlaylistSize()) {
            stopPlayback();
            currentIndex = position;
            if (shuffle) {
                shuffleIndex = shuffleOrder.indexOf(currentIndex);
            }
            prepareCurrentItem();
        }
    }

    public void scanPosition(boolean reverse) {
        // Needs a known duration and some buffered data; otherwise the request is ignored.
        if (getBufferedMs() > 0) {
            int amount = getScanStepMs();
            int currentPosition = getPosition();
            int max = getBufferedMs();

            Log.i("MediaPlayback", "amount=" + amount + ", position=" + currentPosition + ", reverse=" + reverse);

            if (reverse) {
                currentPosition = Math.max(currentPosition - amount, 0);
            } else {
                // Forward scans are capped at the buffered end, so they never go past loaded data.
                currentPosition = Math.min(currentPosition + amount, max);
            }

            // Reaching either end ends the scan. Worked example: at 500 ms a reverse step of 1000
            // ms gives 0, so endScan runs; at 5000 ms it gives 4000 and seeks there.
            if (currentPosition > 0 && currentPosition < max) {
                seekTo(currentPosition);
            } else {
                endScan();
            }

            // Listeners get onScan on every step, including the final one.
            notifyListeners(new ListenerNotifier() {
                @Override
                public void notifyListener(AudioPlayer.PlayerListener listener) {
                    listener.onScan(AudioPlayer.this);
                }
            });
        }
    }

    @Override
    public void onCastStateChanged(boolean isCasting) {
        //Perform necessary changes to the player If this was a valid change
        if (isCasting && isCastActive()) {
            castMode = isCasting;
            resumeCast();
        } else {

            // On a real switch, a prepared or playing item is stopped through
            // PlaybackLocationChanged, and whether it was playing is kept in playWhenReady.
            if (isReadyToPlay() && castMode != isCasting) {
                playWhenReady = isActivelyPlaying();
                state = PlaybackState.PlaybackLocationChanged;
                stopPlayback();
            }

            castMode = isCasting;

            // Leaving Cast always re-prepares locally; joining Cast re-prepares only if the item
            // was playing.
            if (!isCasting || playWhenReady) {
                prepareCurrentItem();
            }
        }
    }

    /**
     * ExoPlayer Methods
     */

    @Override
    public void a(com.google.android.exoplayer2.u timeline, Object manifest) {

    }

    @Override
    public void a(com.google.android.exoplayer2.h.m trackGroups,
                  g trackSelections) {

    }

    @Override
    public void a(com.google.android.exoplayer2.o playbackParameters) {

    }

    @Override
    public void a(boolean playWhenReady, int state) {
        // Player states: 2 buffering, 3 ready, 4 ended
        switch (state) {
            // The ready state finishes preparation only the first time; later ready events just
            // update buffering.
            case 3:
                if (isPreparing()) {
                    onPrepared();
                }
                updateBufferingState();
                break;
            case 4:
                // Guards against finishing the same track twice when the ended state is reported
                // again.
                if (this.state != PlaybackState.PlaybackCompleted) {
                    onTrackCompleted();
                }
                break;
            case 2:
                updateBufferingState();
                break;
        }
    }

    @Override
    public void a(e_2 error) {
        String errorString;
        // The error type picks which of a(), b() or c() supplies the message; other types log an
        // empty reason.
        switch (error.a) {
            case 0:
                errorString = error.a().getMessage();
                break;
            case 1:
                errorString = error.b().getMessage();
                break;
            case 2:
                errorString = error.c().getMessage();
                break;
            default:
                errorString = "";
                break;
        }
        Log.e("MediaPlayback", "A media player error has occurred.\n" +
                "\tError: " + Integer.toString(error.a) + "\n" +
                "\tReason: " + errorString
        );

        errorCount++;
        setState(PlaybackState.Error);
        updateBufferingState();

        // The first three errors reset to Idle and prepare the same item again; the fourth stays
        // in Error and shows a toast.
        if (hasTooManyErrors()) {
            AppUtil.showAppToast(TheChurchApp.getInstance().getResources().getString(R.string.error_default_title));
        } else {
            resetToIdle();
            prepareCurrentItem();
        }
    }

    @Override
    public void a(boolean isLoading) {

    }

    public void handleItemDeleted(final PlaylistItem item) {

        PlaylistItem current = getCurrentItem();

        // Playback changes only when the deleted file is the one being played locally in audio
        // mode; listeners are told in every case.
        if (item.matches(current)) {
            if (currentUrl != null && currentUrl.equals(item.downloadedFilePath) && !castMode && !videoMode) {
                stopPlayback();

                // When the resolved item differs from the list entry, only the entry's offline
                // data is cleared and the playlist is kept.
                boolean wasMultiItem = playlist.get(currentIndex) != current;

                if (!wasMultiItem) {
                    resetToIdle();
                }

                // Saved after the reset, so the stored session no longer plays the deleted file.
                savePlaybackState();

                if (wasMultiItem) {
                    playlist.get(currentIndex).clearOfflineData();
                } else {
                    setPlaylist((List<PlaylistItem>) null);
                }

                AppUtil.refreshOptionsMenu();
            }
        }

        notifyListeners(new ListenerNotifier() {
            @Override
            public void notifyListener(PlayerListener listener) {
                listener.onLocalAudioItemDeleted(item, AudioPlayer.this);
            }
        });
    }

    /**
     * Plays the given item as a single-item playlist.
     *
     * @param item
     * @param context
     */
    public void playItem(PlaylistItem item, SharingData context) {

        // The context is kept for savePlaybackState and for starting a cast.
        playbackCallback = context;
        playSingle(item);

    }

    @Override
    public void onRemoteStateChanged(PlaybackState state) {
        switch (state) {
            case Started:
                // Remote play resumes or prepares; pause goes through pauseAll as a user pause.
                getInstance().resume();
                break;
            case Paused:
                pauseAll();
                break;
            case Stopped:
                stopPlayback();
                break;
        }
    }

    public void trackEvent(String event) {
        if (!castMode) {
            PlaylistItem item = getCurrentItem();
            long position = getPosition();
            // Events are recorded only once the item has tracking data, which trackPlayPosition
            // creates on the first periodic track.
            if (item != null && item.playTrackingData != null) {
                item.playTrackingData.trackEvent(event, position);
            }
        }
    }

    public void navigatePlaylist(Context context) {
        // Opens the handler for the loaded playlist and navigates to it from the given context.
        PlaylistHandler handler = PlaylistHandler.createHandlerForLoadedPlaylist();
        handler.navigate(context);
    }

    /**
     * URL Map
     */

    private HashMap<String, Uri> urlMap;
}
