/*
 * Turns a playlist XML feed into PlaylistItems on a PlaylistHandler using Android's SAX element
 * listeners. parse gives the handler a fresh playlist and registers a listener for each field of a
 * song. Each listener writes into the item at the current index, which getCurrentItem creates on
 * demand. When a song element ends, its item is marked ONLINE_FILE and the index advances, so the
 * next song's fields fill a new item.
 */
package com.lanmetra.thechurchapp.handlers.playlist;

import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.util.Log;
import android.util.Xml;

import com.lanmetra.thechurchapp.api.ContentParser;
import com.lanmetra.thechurchapp.dataObjects.Header;
import com.lanmetra.thechurchapp.dataObjects.ImageSet;
import com.lanmetra.thechurchapp.dataObjects.MediaSet.MediaFormat;
import com.lanmetra.thechurchapp.dataObjects.MediaSet.MediaItem;
import com.lanmetra.thechurchapp.handlers.common.ActionHandler;
import com.lanmetra.thechurchapp.handlers.playlist.PlaylistItem.DownloadState;
import com.lanmetra.util.StringUtils2;

import java.util.ArrayList;

public class PlaylistParser implements ContentParser {
    private static final String ALBUM_ART = "albumart";
    private static final String ARTIST = "artist";
    private static final String DATA = "data";
    private static final String DOWNLOADABLE = "downloadable";
    private static final String DURATION = "duration";
    private static final String HEADER = "header";
    private static final String LINK = "link";
    private static final String NAME = "name";
    private static final String SONG = "song";
    private static final String SONGS = "songs";
    private static final String TAG = "PlaylistParser";
    private static final String TITLE = "title";
    /**
     * Namespace under which a song may carry its albumart element; the same literal is repeated at
     * that listener.
     */
    static final String DOUBLE_NAMESPACE = "http://dashboard.thechurchapp.org/platform/feeds/schemas/double/";
    private PlaylistHandler playlistHandler = null;
    /**
     * Position in the handler's playlist of the song currently being parsed.
     */
    private int index = 0;

    /**
     * Appends an empty PlaylistItem when the list is shorter than index + 1. For example, at index
     * 2 with two items, a third is added. Returns null before parse has set a handler.
     */
    public PlaylistItem getCurrentItem() {
        if (this.playlistHandler == null || this.playlistHandler.playlist == null) {
            return null;
        }
        if (this.playlistHandler.playlist.size() < this.index + 1) {
            this.playlistHandler.playlist.add(new PlaylistItem());
        }
        return (PlaylistItem) this.playlistHandler.playlist.get(this.index);
    }

    public String getIdentity() {
        return TAG;
    }

    @Override
    public void parse(String xml, ActionHandler handler) {
        // A null handler means nothing is parsed and no exception is thrown.
        if (handler != null) {
            // The cast throws ClassCastException for any other ActionHandler type.
            this.playlistHandler = (PlaylistHandler) handler;
            this.playlistHandler.playlist = new ArrayList();
            RootElement root = new RootElement(DATA);
            Element header = root.getChild(HEADER);
            // songs and each song's name are required. android.sax fails the parse when they are
            // missing, and the catch below rethrows that failure as a RuntimeException.
            Element songs = root.requireChild(SONGS);
            Element song = songs.getChild(SONG);
            // Each header title creates a new Header, replacing any earlier one.
            header.getChild(TITLE).setEndTextElementListener(new EndTextElementListener() {
                @Override
                public void end(String body) {
                    PlaylistParser.this.playlistHandler.header = new Header();
                    PlaylistParser.this.playlistHandler.header.title = body;
                }
            });
            song.requireChild(NAME).setEndTextElementListener(new EndTextElementListener() {
                @Override
                public void end(String body) {
                    // name goes through parseText, while artist below uses parseOptionalText.
                    PlaylistParser.this.getCurrentItem().title = StringUtils2.parseText(PlaylistParser.TAG, body);
                }
            });
            song.getChild(ARTIST).setEndTextElementListener(new EndTextElementListener() {
                @Override
                public void end(String body) {
                    PlaylistParser.this.getCurrentItem().artist = StringUtils2.parseOptionalText(PlaylistParser.TAG, body);
                }
            });
            song.getChild(LINK).setEndTextElementListener(new EndTextElementListener() {
                @Override
                public void end(String body) {
                    // ensureMediaSetHasAtLeastOneItem guarantees that media.get(0) exists. The
                    // link becomes that item's URL, with the format set to AUDIO.
                    PlaylistParser.this.getCurrentItem().ensureMediaSetHasAtLeastOneItem();
                    ((MediaItem) PlaylistParser.this.getCurrentItem().media.get(0)).url = StringUtils2.parseUrl(PlaylistParser.TAG, body);
                    ((MediaItem) PlaylistParser.this.getCurrentItem().media.get(0)).format = MediaFormat.AUDIO;
                }
            });
            song.getChild(ALBUM_ART).setEndTextElementListener(new EndTextElementListener() {
                @Override
                public void end(String body) {
                    // A new ImageSet holding one image replaces any earlier one. If both the plain
                    // and the namespaced albumart appear, whichever ends later wins.
                    PlaylistParser.this.getCurrentItem().ensureMediaSetHasAtLeastOneItem();
                    ((MediaItem) PlaylistParser.this.getCurrentItem().media.get(0)).images = new ImageSet();
                    ((MediaItem) PlaylistParser.this.getCurrentItem().media.get(0)).images.addItem(StringUtils2.parseUrl(PlaylistParser.TAG, body), 0, null);
                }
            });
            song.getChild("http://dashboard.thechurchapp.org/platform/feeds/schemas/double/", ALBUM_ART).setEndTextElementListener(new EndTextElementListener() {
                @Override
                public void end(String body) {
                    PlaylistParser.this.getCurrentItem().ensureMediaSetHasAtLeastOneItem();
                    ((MediaItem) PlaylistParser.this.getCurrentItem().media.get(0)).images = new ImageSet();
                    ((MediaItem) PlaylistParser.this.getCurrentItem().media.get(0)).images.addItem(StringUtils2.parseUrl(PlaylistParser.TAG, body), 0, null);
                }
            });
            song.getChild(DURATION).setEndTextElementListener(new EndTextElementListener() {
                @Override
                public void end(String body) {
                    PlaylistParser.this.getCurrentItem().ensureMediaSetHasAtLeastOneItem();
                    ((MediaItem) PlaylistParser.this.getCurrentItem().media.get(0)).duration = StringUtils2.parseDuration(PlaylistParser.TAG, body);
                }
            });
            song.getChild(DOWNLOADABLE).setEndTextElementListener(new EndTextElementListener() {
                @Override
                public void end(String body) {
                    // An empty body leaves the flag as it was. Any other text that is not "true"
                    // in any case sets it to false.
                    if (StringUtils2.isNotEmpty(body)) {
                        PlaylistParser.this.getCurrentItem().ensureMediaSetHasAtLeastOneItem();
                        ((MediaItem) PlaylistParser.this.getCurrentItem().media.get(0)).downloadable = Boolean.parseBoolean(body);
                    }
                }
            });
            song.setEndElementListener(new EndElementListener() {
                @Override
                public void end() {
                    // Advancing the index here is what makes the next song's fields go into a new
                    // item.
                    PlaylistParser.this.getCurrentItem().downloadState = DownloadState.ONLINE_FILE;
                    Log.i(PlaylistParser.TAG, "Finished parsing item: " + PlaylistParser.this.getCurrentItem().title);
                    PlaylistParser.this.index = PlaylistParser.this.index + 1;
                }
            });
            try {
                Xml.parse(xml, root.getContentHandler());
                Log.i(TAG, "Parsed");
            } catch (Exception e) {
                // Any parse failure reaches the caller as an unchecked RuntimeException wrapping
                // the cause.
                throw new RuntimeException(e);
            }
        }
    }
}
