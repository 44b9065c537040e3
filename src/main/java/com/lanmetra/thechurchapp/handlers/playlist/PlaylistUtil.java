package com.lanmetra.thechurchapp.handlers.playlist;

import android.os.Environment;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.lanmetra.thechurchapp.handlers.common.DateAdapter;
import com.lanmetra.thechurchapp.handlers.common.HandlerType;
import com.lanmetra.thechurchapp.handlers.common.UriTypeAdapter;
import com.lanmetra.thechurchapp.handlers.common.UrlTypeAdapter;
import com.lanmetra.thechurchapp.dataObjects.MediaSet;
import com.lanmetra.util.download.NetworkUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Saving, restoring and comparing playlists. The saved form is the JSON of the exposed
 * PlaylistItem fields; the older saved form is the playlist feed XML that PlaylistParser reads.
 */
public class PlaylistUtil {
    private static final String TAG = "PlaylistUtil";

    private static Gson createGson() {
        return new GsonBuilder().excludeFieldsWithoutExposeAnnotation()
                .registerTypeAdapterFactory(DateAdapter.FACTORY)
                .registerTypeAdapterFactory(UriTypeAdapter.factory)
                .registerTypeAdapterFactory(UrlTypeAdapter.factory)
                .create();
    }

    /**
     * A null list is written as an empty array, so the result is never null. A media item's format
     * is written through formatString, which ensureFormat reads back, so a restored item is picked
     * as audio or video as before and matches the item it was saved from.
     */
    public static String playlistToJson(List<PlaylistItem> playlist) {
        if (playlist != null) {
            for (PlaylistItem item : playlist) {
                if (item != null && item.media != null) {
                    for (MediaSet.MediaItem mediaItem : item.media) {
                        if (mediaItem.format != null && mediaItem.formatString == null) {
                            mediaItem.formatString = mediaItem.format.name();
                        }
                    }
                }
            }
        }
        return createGson().toJson(playlist != null ? playlist : new ArrayList<PlaylistItem>());
    }

    /**
     * Unreadable or empty input gives an empty list.
     */
    public static ArrayList<PlaylistItem> playlistFromJson(String json) {
        ArrayList<PlaylistItem> playlist = null;
        try {
            playlist = createGson().fromJson(json, new TypeToken<ArrayList<PlaylistItem>>() {
            }.getType());
        } catch (Exception e) {
            Log.e(TAG, "Unable to read playlist JSON: " + e.getMessage());
        }
        return playlist != null ? playlist : new ArrayList<PlaylistItem>();
    }

    /**
     * Unreadable input gives an empty list.
     */
    public static ArrayList<PlaylistItem> deserializePlaylistFromXML(String xml) {
        PlaylistHandler handler = new PlaylistHandler(HandlerType.PlayAudio);
        try {
            new PlaylistParser().parse(xml, handler);
        } catch (Exception e) {
            Log.e(TAG, "Unable to read playlist XML: " + e.getMessage());
        }
        return handler.playlist != null ? handler.playlist : new ArrayList<PlaylistItem>();
    }

    /**
     * True when both lists have the same size and their items match pairwise; two null lists are
     * equal.
     */
    public static boolean comparePlaylist(List<PlaylistItem> a, List<PlaylistItem> b) {
        if (a == b) {
            return true;
        }
        if (a == null || b == null || a.size() != b.size()) {
            return false;
        }
        for (int i = 0; i < a.size(); i++) {
            PlaylistItem item = a.get(i);
            if (item == null ? b.get(i) != null : !item.matches(b.get(i))) {
                return false;
            }
        }
        return true;
    }

    private static boolean isLegacyPath(String path) {
        return path != null && path.contains(PlaylistItem.LEGACY_DOWNLOAD_DIR);
    }

    public static boolean hasLegacyFilePaths(PlaylistItem item) {
        return item != null && (isLegacyPath(item.downloadedFilePath) || isLegacyPath(item.getAudioMediaItemImageDownloadPath()));
    }

    /**
     * Moves the item's downloaded audio and image out of the legacy directory to the paths the
     * library downloads to now, points the item at them and saves the library with them.
     */
    public static void migrateLegacyFilePaths(PlaylistItem item) throws IOException {
        if (!hasLegacyFilePaths(item)) {
            return;
        }
        if (isLegacyPath(item.downloadedFilePath)) {
            item.downloadedFilePath = moveFile(item.downloadedFilePath, item.getAudioUrlString());
        }
        MediaSet.MediaItem audio = item.getAudioMediaItem();
        if (audio != null && isLegacyPath(audio.imageDownloadPath)) {
            String imageUrl = item.getAlbumArtUrl() != null ? item.getAlbumArtUrl().toString() : audio.imageDownloadPath;
            audio.imageDownloadPath = moveFile(audio.imageDownloadPath, imageUrl);
        }
        PlaylistLibrary.saveState();
    }

    private static String moveFile(String oldPath, String url) throws IOException {
        String newPath = NetworkUtil.getDownloadPath(PlaylistLibrary.PLAYLIST_ITEM_DOWNLOAD_DIR_NAME, url);
        File source = new File(oldPath);
        if (source.exists()) {
            File target = new File(newPath);
            if (target.getParentFile() != null) {
                target.getParentFile().mkdirs();
            }
            if (!source.renameTo(target)) {
                throw new IOException("Unable to move " + oldPath + " to " + newPath);
            }
        }
        return newPath;
    }

    /**
     * The legacy download directory on external storage, or null when it does not exist.
     */
    public static File getLegacyDirectoryWithFriendlyName() {
        File dir = new File(Environment.getExternalStorageDirectory(), PlaylistItem.LEGACY_DOWNLOAD_DIR);
        return dir.isDirectory() ? dir : null;
    }
}
