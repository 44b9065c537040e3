/*
 * Keeps the app's offline audio library: a static list of playlist items, saved as Base64-encoded
 * JSON in shared preferences, plus a map from each item's audio URL string to the item that is
 * rebuilt whenever the list changes. A single instance is created when the class loads. It
 * restores the saved list, registers with AudioPlayer and schedules a retry of unfinished
 * downloads. downloadItem queues an item and asks NetworkUtil to fetch its art and audio, passing
 * the item as the extra value. NetworkUtil then calls back into the instance, which updates the
 * item's state, saves the list and notifies listeners. A one-time migration moves files off legacy
 * paths and holds off download restarts until it finishes.
 */
package com.lanmetra.thechurchapp.handlers.playlist;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Base64;
import android.util.Log;

import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.handlers.playlist.PlaylistItem.DownloadState;
import com.lanmetra.thechurchapp.media.AudioPlayer;
import com.lanmetra.thechurchapp.s_7NXQJS.R;
import com.lanmetra.util.ApplicationInstance;
import com.lanmetra.util.FileUtil;
import com.lanmetra.util.NetUtil;
import com.lanmetra.util.PlaybackState;
import com.lanmetra.util.SharingData;
import com.lanmetra.util.StringUtils2;
import com.lanmetra.util.download.NetworkUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class PlaylistLibrary implements AudioPlayer.PlayerListener, NetworkUtil.DownloadCallback {
    /**
     * Shows migration progress in a dialog. The migration task finds this fragment by TAG through
     * the current activity's fragment manager, both to update the bar and to dismiss it.
     */
    public static class DownloadMigrationFragment extends DialogFragment {
        public static final String TAG = "DownloadMigration";

        public ProgressDialog getProgressDialog() {
            return (ProgressDialog) getDialog();
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            ProgressDialog dialog = new ProgressDialog(getActivity());
            dialog.setIndeterminate(false);
            dialog.setProgressStyle(1);
            dialog.setMessage(TheChurchApp.getInstance().getResources().getString(R.string.dialog_audio_download_migration_message));
            // The maximum is the library size when the dialog is built. It matches the 1-based
            // index the migration task publishes for each item, so the last item fills the bar.
            dialog.setMax(playlistItems.size());
            return dialog;
        }
    }

    /**
     * onItemUpdated fires for one item's audio progress, completion or failure. onLibraryChanged
     * fires only after itemMap has been rebuilt, so a listener can call getItem at that point and
     * get current results.
     */
    public interface Listener {
        void onItemUpdated(PlaylistItem playlistItem);

        void onLibraryChanged();
    }

    /**
     * This is the preference key under which the whole library is stored, not a file name.
     */
    private static final String MEDIA_LIBRARY_FILE_NAME = "AudioTrackDownloadManager";
    static final String PLAYLIST_ITEM_DOWNLOAD_DIR_NAME = "AudioTrack";
    private static final String PLAYLIST_ITEM_MIGRATION_COMPLETED_KEY = "TCA_3_3_7_AUDIOTRACK_MIGRATION_COMPLETED";
    /**
     * The delay is in milliseconds, so 30 seconds, for both the first restart and each retry while
     * migration runs.
     */
    private static final long RESTART_DOWNLOAD_DELAY = 30000;
    public static final String SHARING_KEY_ITEM = "SharingDataTrack";
    public static final String SHARING_KEY_MEDIA_PLAYER = "SharingDataAudioPlayer";
    private static final String TAG = "PlaylistLibrary";
    /**
     * This instance is the download callback that load hands to NetworkUtil for every request.
     */
    private static PlaylistLibrary instance;
    private static ArrayList<Listener> listeners = new ArrayList();
    /**
     * Maps each item's audio URL string to the item. Only notifyLibraryChanged rebuilds it, so
     * after a list change it lags until that call is made.
     */
    private static HashMap<String, PlaylistItem> itemMap = new HashMap();
    private static ArrayList<PlaylistItem> playlistItems = new ArrayList();
    /**
     * Set while the migration task runs, so that restartDownloads reposts itself instead of
     * loading items the migration is rewriting.
     */
    private static boolean restartDownloadsSuppressed = false;
    /**
     * Holds the time of the last saveState. onPositionChanged saves at most once every 10 seconds
     * after it, and onSeekComplete sets it to 0 so the next position after a seek is saved at
     * once.
     */
    private long lastStateSavedTimestamp;

    static {
        // Created eagerly when the class loads, so the constructor runs on whichever thread first
        // touches PlaylistLibrary. The new Handler() calls there need a Looper on that thread.
        instance = new PlaylistLibrary();
    }

    private PlaylistLibrary() {
        this.lastStateSavedTimestamp = 0;
        // The list and map are filled before the instance registers with the player or schedules
        // restarts.
        restoreState();
        AudioPlayer.addListener(this, true);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                PlaylistLibrary.restartDownloads();
            }
        }, RESTART_DOWNLOAD_DELAY);
    }

    public static void addListener(Listener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /**
     * Migration runs only once. The flag is set when no item has legacy paths, or after the
     * background task ends without an exception, and nothing happens without storage write
     * permission. If the dialog fragment is already attached to the given activity, the call
     * returns without starting another task.
     */
    public static void checkAndMigrateMediaDownloads(Activity activity) {
        SharedPreferences prefs = TheChurchApp.getPreferences();
        if (!prefs.getBoolean(PLAYLIST_ITEM_MIGRATION_COMPLETED_KEY, false) && TheChurchApp.hasPermission("android.permission.WRITE_EXTERNAL_STORAGE")) {
            boolean foundLegacyFiles = false;
            Iterator it = playlistItems.iterator();
            while (it.hasNext()) {
                if (PlaylistUtil.hasLegacyFilePaths((PlaylistItem) it.next())) {
                    foundLegacyFiles = true;
                    break;
                }
            }
            if (!foundLegacyFiles) {
                prefs.edit().putBoolean(PLAYLIST_ITEM_MIGRATION_COMPLETED_KEY, true).apply();
            } else if (activity == null || activity.getFragmentManager().findFragmentByTag(DownloadMigrationFragment.TAG) == null) {
                restartDownloadsSuppressed = true;
                // A dialog appears only for more than one item and when an activity is given, so a
                // single item migrates with no visible progress.
                if (playlistItems.size() > 1 && activity != null) {
                    DownloadMigrationFragment fragment = new DownloadMigrationFragment();
                    fragment.setCancelable(false);
                    fragment.show(activity.getFragmentManager(), DownloadMigrationFragment.TAG);
                }
                // Runs on the thread pool executor rather than the default serial one, so other
                // AsyncTasks do not wait behind the migration.
                new AsyncTask<Void, Integer, Void>() {
                    @Override
                    protected Void doInBackground(Void... params) {
                        try {
                            Iterator it = PlaylistLibrary.playlistItems.iterator();
                            while (it.hasNext()) {
                                PlaylistItem item = (PlaylistItem) it.next();
                                PlaylistUtil.migrateLegacyFilePaths(item);
                                // Progress is 1-based. For example, the third item publishes 3
                                // against a maximum equal to the list size.
                                publishProgress(new Integer[]{Integer.valueOf(PlaylistLibrary.playlistItems.indexOf(item) + 1)});
                            }
                            // Files are deleted before the directory because File.delete fails on
                            // a directory that is not empty.
                            File dir = PlaylistUtil.getLegacyDirectoryWithFriendlyName();
                            if (dir != null) {
                                for (File f : dir.listFiles()) {
                                    f.delete();
                                }
                                dir.delete();
                            }
                            // The flag is written only if every step above succeeded. After an
                            // exception it stays false and the next call migrates again.
                            TheChurchApp.getPreferences().edit().putBoolean(PlaylistLibrary.PLAYLIST_ITEM_MIGRATION_COMPLETED_KEY, true).apply();
                        } catch (Exception e) {
                            Log.e(PlaylistLibrary.TAG, "Audio download migration interrupted: " + e.getMessage());
                        }
                        return null;
                    }

                    @Override
                    protected void onProgressUpdate(Integer... values) {
                        // The dialog is looked up through whichever activity is current at update
                        // time, not the one passed in, which may be gone by then.
                        Activity activity = TheChurchApp.getCurrentActivity();
                        if (activity != null) {
                            DownloadMigrationFragment fragment = (DownloadMigrationFragment) activity.getFragmentManager().findFragmentByTag(DownloadMigrationFragment.TAG);
                            if (fragment != null && fragment.getProgressDialog() != null) {
                                fragment.getProgressDialog().setProgress(values[0].intValue());
                            }
                        }
                    }

                    @Override
                    protected void onPostExecute(Void result) {
                        // Cleared whether or not migration succeeded, so the next scheduled
                        // restartDownloads goes ahead.
                        PlaylistLibrary.restartDownloadsSuppressed = false;
                        Activity activity = TheChurchApp.getCurrentActivity();
                        if (activity != null) {
                            DownloadMigrationFragment fragment = (DownloadMigrationFragment) activity.getFragmentManager().findFragmentByTag(DownloadMigrationFragment.TAG);
                            if (fragment != null && fragment.getProgressDialog() != null && fragment.getProgressDialog().isShowing()) {
                                fragment.dismiss();
                            }
                        }
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
            }
        }
    }

    /**
     * For pending or in-progress items this only asks NetworkUtil to cancel, and nothing is
     * removed here: the item leaves when the cancel arrives. Other states are removed only when
     * their key is in itemMap.
     */
    public static void deleteItem(PlaylistItem item, boolean quietly) {
        switch (item.downloadState) {
            case DOWNLOAD_PENDING:
            case DOWNLOAD_IN_PROGRESS:
                // The cancel is keyed by the audio URL string, or by null when the item has no
                // audio URL.
                NetworkUtil.cancelDownload(NetUtil.urlToStringOr(item.getAudioUrl(), null));
                return;
            case DOWNLOAD_COMPLETE:
            case DOWNLOAD_FAILED:
            case DELETED:
                String uniqueKey = getItemKey(item);
                if (itemMap.containsKey(uniqueKey)) {
                    // itemMap keeps the item until the next notifyLibraryChanged. When quietly is
                    // true, that rebuild and the save are left to the caller, as purgeDeletedItems
                    // does after its loop.
                    playlistItems.remove(item);
                    AudioPlayer.getInstance().handleItemDeleted(item);
                    if (!quietly) {
                        notifyLibraryChanged();
                        saveState();
                    }
                    // The sharing data, the audio file and the art file are removed even on quiet
                    // deletes.
                    removeSavedSharingData(getSharingDataKey(item));
                    FileUtil.deleteFile(item.downloadedFilePath);
                    FileUtil.deleteFile(item.getAudioMediaItemImageDownloadPath());
                    item.clearOfflineData();
                    return;
                }
                return;
            default:
                return;
        }
    }

    /**
     * Queues only an item whose audio URL is not already in the library and whose state is
     * ONLINE_FILE; any other item is ignored. New items go to the front of the list, art is
     * requested before audio, and the list is saved after both requests are made.
     */
    public static void downloadItem(PlaylistItem playlistItem) {
        String uniqueKey = getItemKey(playlistItem);
        if (!itemMap.containsKey(uniqueKey) && playlistItem.downloadState == DownloadState.ONLINE_FILE) {
            // A missing appTitle is filled from the current app's title constant, except in a
            // container app.
            if (!StringUtils2.isNotEmpty(playlistItem.appTitle) && !ApplicationInstance.getCurrentInstance().isContainerApp()) {
                playlistItem.appTitle = ApplicationInstance.getCurrentInstance().getConstant("title");
            }
            playlistItem.downloadState = DownloadState.DOWNLOAD_PENDING;
            playlistItems.add(0, playlistItem);
            // itemMap is rebuilt before the downloads start, so a second downloadItem for the same
            // URL is already ignored.
            notifyLibraryChanged();
            String artUrl = NetUtil.urlToStringOr(playlistItem.getAlbumArtUrl(), null);
            if (artUrl != null) {
                load(artUrl, playlistItem);
            }
            load(playlistItem.getAudioUrlString(), playlistItem);
            saveState();
        }
    }

    public static void downloadItem(PlaylistItem playlistItem, SharingData sharingData) {
        downloadItem(playlistItem);
        // The sharing data is saved under the key built from the audio URL even when downloadItem
        // ignored the item.
        saveSharingData(getSharingDataKey(playlistItem), sharingData);
    }

    /**
     * Returns the stored item with the same audio URL, after resetting its active media item, or
     * the query item itself when none is stored. An item without an audio URL has the key null,
     * which matches only a stored item that also lacks one.
     */
    public static PlaylistItem getItem(PlaylistItem queryItem) {
        String uniqueKey = getItemKey(queryItem);
        if (itemMap.containsKey(uniqueKey)) {
            PlaylistItem result = (PlaylistItem) itemMap.get(uniqueKey);
            result.resetActiveMediaItem();
            return result;
        }
        return queryItem;
    }

    private static String getItemKey(PlaylistItem item) {
        return item.getAudioUrl() != null ? item.getAudioUrl().toString() : null;
    }

    /**
     * Returns the live list, not a copy, so callers see later changes and any change they make
     * alters the library.
     */
    public static List<PlaylistItem> getItems() {
        return playlistItems;
    }

    /**
     * Reverses saveSharingData by Base64-decoding the stored XML. It returns null for an empty key
     * or a missing entry.
     */
    public static SharingData getSavedSharingData(String key) {
        if (!StringUtils2.isNotEmpty(key)) {
            return null;
        }
        String encodedXml = TheChurchApp.getPreferences().getString(key, null);
        SharingData sharingData = null;
        if (encodedXml != null) {
            sharingData = SharingData.fromXml(new String(Base64.decode(encodedXml, 0)));
        }
        return sharingData;
    }

    public static String getSharingDataKey(PlaylistItem item) {
        // The key is "SharingDataTrack-" followed by the audio URL string, so each track has one
        // entry.
        return (item == null || item.getAudioUrl() == null) ? null : String.format("%s-%s", new Object[]{SHARING_KEY_ITEM, item.getAudioUrlString()});
    }

    public static boolean hasCompletedDownloads() {
        Iterator it = playlistItems.iterator();
        while (it.hasNext()) {
            if (((PlaylistItem) it.next()).downloadState == DownloadState.DOWNLOAD_COMPLETE) {
                return true;
            }
        }
        return false;
    }

    public static void load(String url, Object extra) {
        // NetworkUtil derives the destination from the AudioTrack directory and the URL. The extra
        // value comes back in every callback, and that is how the callbacks find the PlaylistItem.
        NetworkUtil.downloadFile(url, extra, instance, NetworkUtil.getDownloadPath(PLAYLIST_ITEM_DOWNLOAD_DIR_NAME, url));
    }

    private void notifyItemUpdated(PlaylistItem item) {
        Iterator it = listeners.iterator();
        while (it.hasNext()) {
            Listener listener = (Listener) it.next();
            if (listener != null) {
                listener.onItemUpdated(item);
            }
        }
    }

    /**
     * itemMap is rebuilt before listeners run, so it matches the list when they query it. If two
     * items share a key, the later one in the list replaces the earlier one in the map.
     */
    private static void notifyLibraryChanged() {
        itemMap.clear();
        Iterator it = playlistItems.iterator();
        while (it.hasNext()) {
            PlaylistItem item = (PlaylistItem) it.next();
            itemMap.put(getItemKey(item), item);
        }
        it = listeners.iterator();
        while (it.hasNext()) {
            ((Listener) it.next()).onLibraryChanged();
        }
    }

    /**
     * Iterates itemMap rather than the list, so deleteItem can remove items from the list during
     * the loop. Quiet deletes leave the rebuild and the save to the single calls at the end.
     */
    public static void purgeDeletedItems() {
        Iterator it = itemMap.values().iterator();
        while (it.hasNext()) {
            PlaylistItem item = (PlaylistItem) it.next();
            if (item.downloadState == DownloadState.DELETED) {
                deleteItem(item, true);
            }
        }
        notifyLibraryChanged();
        saveState();
    }

    public static void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    public static void removeSavedSharingData(String key) {
        if (StringUtils2.isNotEmpty(key)) {
            Editor editor = TheChurchApp.getPreferences().edit();
            editor.remove(key);
            // commit writes synchronously, unlike the apply used for the migration flag.
            editor.commit();
        }
    }

    /**
     * Does nothing while offline, and is not rescheduled in that case. While migration runs it
     * reposts itself every 30 seconds.
     */
    public static void restartDownloads() {
        if (NetUtil.isOnline()) {
            if (restartDownloadsSuppressed) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        PlaylistLibrary.restartDownloads();
                    }
                }, RESTART_DOWNLOAD_DELAY);
                return;
            }
            Log.d(TAG, "Restarting old downloads");
            Iterator it = playlistItems.iterator();
            while (it.hasNext()) {
                PlaylistItem item = (PlaylistItem) it.next();
                // Art is fetched again when the item has an art URL and is pending or complete
                // with its art file missing or empty, or when the item has failed.
                if (item.getAudioMediaItemImageDownloadUrl() != null && (((item.downloadState == DownloadState.DOWNLOAD_PENDING || item.downloadState == DownloadState.DOWNLOAD_COMPLETE) && (!FileUtil.exists(item.getAlbumArtSource()) || FileUtil.fileLength(item.getAlbumArtSource()) == 0)) || item.downloadState == DownloadState.DOWNLOAD_FAILED)) {
                    load(item.getAudioMediaItemImageDownloadUrl().toString(), item);
                }
                // Audio restarts for a pending or in-progress item that NetworkUtil is not
                // currently downloading, for a complete item whose audio file is empty, and for a
                // failed item. The old file is deleted and the state reset to pending before
                // loading.
                if (item.getAudioUrl() != null && (((item.downloadState == DownloadState.DOWNLOAD_PENDING || item.downloadState == DownloadState.DOWNLOAD_IN_PROGRESS) && !NetworkUtil.isDownloading(item.getAudioUrl().toString())) || ((item.downloadState == DownloadState.DOWNLOAD_COMPLETE && FileUtil.fileLength(item.getAudioSource()) == 0) || item.downloadState == DownloadState.DOWNLOAD_FAILED))) {
                    FileUtil.deleteFile(item.downloadedFilePath);
                    item.downloadedFilePath = null;
                    item.downloadState = DownloadState.DOWNLOAD_PENDING;
                    load(item.getAudioUrl().toString(), item);
                }
            }
        }
    }

    private static void restoreState() {
        String base64 = TheChurchApp.getPreferences().getString(MEDIA_LIBRARY_FILE_NAME, null);
        if (base64 != null) {
            String playlistString = new String(Base64.decode(base64, 0));
            playlistItems.clear();
            // Accepts XML or JSON, as chosen by StringUtils2.isXml. saveState writes only JSON.
            List<PlaylistItem> restoredItems = StringUtils2.isXml(playlistString) ? PlaylistUtil.deserializePlaylistFromXML(playlistString) : PlaylistUtil.playlistFromJson(playlistString);
            playlistItems.addAll(restoredItems);
        }
        Log.d(TAG, String.format("There were %d playlist items restored from saved state.", new Object[]{Integer.valueOf(playlistItems.size())}));
        // With nothing saved, the list stays empty and the rebuilt map is empty too.
        notifyLibraryChanged();
    }

    public static void saveSharingData(String key, SharingData data) {
        // Nothing is written for an empty key or data without content, and any existing entry is
        // left as it is.
        if (StringUtils2.isNotEmpty(key) && data != null && data.hasContent()) {
            byte[] xmlBytes = SharingData.toXml(data).getBytes();
            Editor editor = TheChurchApp.getPreferences().edit();
            editor.putString(key, Base64.encodeToString(xmlBytes, 0));
            editor.commit();
        }
    }

    /**
     * Serializes and commits the whole list on every call. The timestamp update at the end is what
     * throttles saves in onPositionChanged.
     */
    public static void saveState() {
        Log.d(TAG, String.format("saveState: There are %d playlist items being saved to current saved state.", new Object[]{Integer.valueOf(playlistItems.size())}));
        String playlistString = PlaylistUtil.playlistToJson(playlistItems);
        Editor editor = TheChurchApp.getPreferences().edit();
        editor.putString(MEDIA_LIBRARY_FILE_NAME, Base64.encodeToString(playlistString.getBytes(), 0));
        editor.commit();
        // instance is still null while the constructor runs, because the static field is assigned
        // only after the constructor returns.
        if (instance != null) {
            instance.lastStateSavedTimestamp = System.currentTimeMillis();
        }
    }

    @Override
    public void onBufferedChanged(int percentage) {
    }

    public void onDownloadCancelled(String name, String path, Object extra) {
        // Only deleteItem cancels, so the cancelled item leaves the library.
        ((PlaylistItem) extra).downloadState = DownloadState.DELETED;
        deleteItem((PlaylistItem) extra, false);
    }

    @Override
    public void onDownloadComplete(byte[] result, String url, String localFileName, Object extra) {
        PlaylistItem downloadItem = (PlaylistItem) extra;
        if (url.equals(NetUtil.urlToStringOr(downloadItem.getAlbumArtUrl(), null))) {
            if (downloadItem.getAudioMediaItem() != null) {
                downloadItem.getAudioMediaItem().imageDownloadPath = localFileName;
            }
            saveState();
        } else if (url.equals(downloadItem.getAudioUrlString())) {
            downloadItem.downloadState = DownloadState.DOWNLOAD_COMPLETE;
            saveState();
            notifyItemUpdated(downloadItem);
        }
    }

    @Override
    public void onDownloadFailed(String url, String name, Object extra) {
        PlaylistItem downloadItem = (PlaylistItem) extra;
        // Only an audio failure marks the item failed, as only audio completion marks it
        // complete; art that failed is missing, and restartDownloads fetches it again.
        if (url != null && url.equals(downloadItem.getAudioUrlString())) {
            downloadItem.downloadState = DownloadState.DOWNLOAD_FAILED;
            downloadItem.downloadTimeRemaining = -1;
            saveState();
            notifyItemUpdated(downloadItem);
        }
    }

    @Override
    public void onLocalAudioItemDeleted(PlaylistItem item, AudioPlayer player) {
    }

    public void onPlaybackComplete(PlaylistItem item) {
        // Resets the position so the next play starts from the beginning.
        item.lastPlayedPosition = 0;
        saveState();
    }

    @Override
    public void onPlayerStateChanged(PlaybackState playbackState) {
    }

    @Override
    public void onPositionChanged(PlaylistItem item, int pos, int duration) {
        // Saves only downloaded items, and at most once every 10 seconds after any save. For
        // example, after a save at time 100000 ms, the next position save comes at the first tick
        // after 110000 ms.
        if (item.isDownloadComplete() && System.currentTimeMillis() > this.lastStateSavedTimestamp + 10000) {
            item.lastPlayedPosition = pos;
            saveState();
        }
    }

    @Override
    public void onProgressChanged(String urlString, Object extra, long downloadBytesComplete, long downloadTotalBytes, long downloadTimeRemaining) {
        PlaylistItem playlistItem = (PlaylistItem) extra;
        playlistItem.downloadBytesComplete = downloadBytesComplete;
        playlistItem.downloadTotalBytes = downloadTotalBytes;
        playlistItem.downloadTimeRemaining = downloadTimeRemaining;
        if (urlString.equals(playlistItem.getAudioUrlString())) {
            // The update is posted to the main looper, so listeners always run on the main thread.
            Handler handler = new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    PlaylistLibrary.this.notifyItemUpdated((PlaylistItem) msg.obj);
                }
            };
            handler.sendMessage(handler.obtainMessage(0, playlistItem));
        }
    }

    @Override
    public void onScan(AudioPlayer player) {
    }

    @Override
    public void onSeekComplete(AudioPlayer player) {
        // Zeroing the timestamp makes the next onPositionChanged save immediately.
        this.lastStateSavedTimestamp = 0;
    }

    @Override
    public boolean shouldBeginDownload(String urlString, String localFileName, Object extra) {
        PlaylistItem playlistItem = (PlaylistItem) extra;
        if (urlString.equals(playlistItem.getAudioUrlString()) && playlistItem.downloadedFilePath != localFileName) {
            playlistItem.downloadedFilePath = localFileName;
            saveState();
        }
        return true;
    }
}
