package com.lanmetra.thechurchapp.handlers.detail;

import com.lanmetra.thechurchapp.api.ContentParser;
import com.lanmetra.thechurchapp.dataObjects.ImageSet;
import com.lanmetra.thechurchapp.dataObjects.MediaSet;
import com.lanmetra.thechurchapp.handlers.common.HandlerFragment;
import com.lanmetra.thechurchapp.handlers.common.HandlerType;
import com.lanmetra.thechurchapp.handlers.playlist.PlaylistItem;
import com.lanmetra.thechurchapp.handlers.sharing.SharingData;
import com.lanmetra.util.ImageSet2;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Handler of a media detail screen: poster, texts, listen/watch buttons and sharing. The media
 * of the feed becomes a one-item playlist for the player.
 */
public class MediaDetailHandler extends DetailHandler {

    /** What the share menu and the player share (filled by ElementBinder). */
    public com.lanmetra.util.SharingData sharingData = new com.lanmetra.util.SharingData();

    /** Twitter, e-mail and buy links of the feed's sharing element, shown by SharingView. */
    public SharingData sharing = null;

    public List<String> alternativeRows = new ArrayList<String>();

    /** A video page that the player still has to resolve. */
    public URL unresolvedVideoUrl = null;

    public ImageSet2 imageResourceSet = null;

    public MediaSet media = null;

    private PlaylistItem playlistItem = null;

    private ArrayList<PlaylistItem> playlist = null;

    public MediaDetailHandler() {
        super();
        type = HandlerType.MediaDetail;
    }

    @Override
    public HandlerFragment getFragment() {
        if (fragment == null) {
            fragment = new MediaDetailFragment(this);
        }
        return fragment;
    }

    @Override
    public ContentParser getParser() {
        return new MediaDetailParser();
    }

    /**
     * Builds the one-item playlist of this detail. The item always exists, with or without media.
     */
    public void initializePlaylist() {
        if (unresolvedVideoUrl != null) {
            if (media == null) {
                media = new MediaSet();
            }
            if (media.getVideoMediaItem() == null) {
                media.addItem(unresolvedVideoUrl, MediaSet.MediaFormat.MP4);
            }
        }

        if (media != null) {
            ImageSet albumArt = ImageSet.CreateFromLegacyResourceSet(imageResourceSet,
                    getImageKind(ImageSet2.ImageKind.ALBUMART) != null ? ImageSet2.ImageKind.ALBUMART : ImageSet2.ImageKind.POSTERIMAGE);
            for (MediaSet.MediaItem item : media) {
                if (item.images == null) {
                    item.images = albumArt;
                }
            }
        }

        playlistItem = new PlaylistItem();
        playlistItem.title = title;
        playlistItem.artist = subtitle;
        playlistItem.alternativeRows = alternativeRows;
        playlistItem.media = media;
        // As the player marks what it plays: an online file, which the Download button can fetch.
        playlistItem.downloadState = PlaylistItem.DownloadState.ONLINE_FILE;

        playlist = new ArrayList<PlaylistItem>();
        playlist.add(playlistItem);
    }

    public PlaylistItem getPlaylistItem() {
        if (playlistItem == null) {
            initializePlaylist();
        }
        return playlistItem;
    }

    public ArrayList<PlaylistItem> getPlaylist() {
        if (playlist == null) {
            initializePlaylist();
        }
        return playlist;
    }

    /**
     * The header's title, else the detail's own title.
     */
    public String getHeaderTitle() {
        return header != null && header.title != null ? header.title : title;
    }

    public boolean hasVideo() {
        return unresolvedVideoUrl != null || (media != null && media.getVideoMediaItem() != null);
    }

    public boolean hasAudio() {
        return media != null && media.getAudioMediaItem() != null;
    }

    /**
     * The poster URL: album art when asked for and present, else the poster image, else the plain
     * image, else the best of the JSON images for the width.
     */
    public URL getImageUrl(boolean albumArt, int width) {
        URL url = null;
        if (albumArt) {
            url = getImageKind(ImageSet2.ImageKind.ALBUMART);
        }
        if (url == null) {
            url = getImageKind(ImageSet2.ImageKind.POSTERIMAGE);
        }
        if (url == null) {
            url = getImageKind(ImageSet2.ImageKind.IMAGE);
        }
        if (url == null && images != null) {
            url = images.getOptimalUrl(width, 0, null);
        }
        return url;
    }

    /**
     * The extra subtitle lines under the subtitle (index 0 to 2); null when absent.
     */
    public String getExtraSubtitle(int index) {
        return alternativeRows != null && index >= 0 && index < alternativeRows.size() ? alternativeRows.get(index) : null;
    }

    /**
     * True when the share menu has something to share; then the sharing view stays hidden.
     */
    public boolean hasActionSheetData() {
        return sharingData != null && sharingData.hasContent();
    }

    private URL getImageKind(ImageSet2.ImageKind kind) {
        return imageResourceSet != null ? imageResourceSet.getUrl(kind) : null;
    }
}
