/*
 * Holds the alternative media files for one entry and picks which to play as audio and which as
 * video. Each pick walks the items and resolves each item's format from its string on first use.
 * It keeps the item whose format ranks highest in a fixed preference list built lazily per set.
 * compare treats two sets as equal when both picks have equal URLs. Gson reads and writes only
 * Expose fields, and the resolved enum format is not serialized.
 */
package com.lanmetra.thechurchapp.dataObjects;

import android.webkit.MimeTypeMap;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.InstanceCreator;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.lanmetra.util.StringUtils2;

import java.lang.reflect.Type;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

public class MediaSet extends ArrayList<MediaSet.MediaItem> {

    //== preference lists used to pick the audio and video items, built on first use
    private MediaPreference[] audioPreferenceList = null;
    private MediaPreference[] videoPreferenceList = null;

    /**
     * Equal when both references are the same, including both null, or when the audio picks and
     * the video picks of the two sets match by URL.
     */
    public static boolean compare(MediaSet mediaSet, MediaSet otherMediaSet) {
        return mediaSet == otherMediaSet ||
                (mediaSet != null && otherMediaSet != null &&
                        compareMediaItem(mediaSet.getAudioMediaItem(), otherMediaSet.getAudioMediaItem()) &&
                        compareMediaItem(mediaSet.getVideoMediaItem(), otherMediaSet.getVideoMediaItem()));
    }

    private static boolean compareMediaItem(MediaItem mediaItem, MediaItem otherMediaItem) {
        // Two null picks match; a pick with a null URL matches only itself.
        return mediaItem == otherMediaItem ||
                (mediaItem != null && otherMediaItem != null &&
                        mediaItem.url != null && mediaItem.url.equals(otherMediaItem.url));
    }

    private void ensureAudioPreferences() {
        if (audioPreferenceList == null) {
            // Audio ranking, best first: MP3, M4A, AUDIO, then UNKNOWN, so an item with an
            // unrecognised format string can still be chosen.
            audioPreferenceList = new MediaPreference[]{
                    new MediaPreference(MediaFormat.MP3, false, true),
                    new MediaPreference(MediaFormat.M4A, false, true),
                    new MediaPreference(MediaFormat.AUDIO, false, true),
                    new MediaPreference(MediaFormat.UNKNOWN, false, true),
            };
        }
    }

    private void ensureVideoPreferences() {
        if (videoPreferenceList == null) {
            // Video ranking, best first: RTSP, MP4, M3U8, M4V, _3GP, UNKNOWN. UNKNOWN sits in both
            // lists, so one item with an unrecognised format can be both the audio and the video
            // pick.
            videoPreferenceList = new MediaPreference[]{
                    new MediaPreference(MediaFormat.RTSP, true, true),
                    new MediaPreference(MediaFormat.MP4, true, true),
                    new MediaPreference(MediaFormat.M3U8, true, true),
                    new MediaPreference(MediaFormat.M4V, true, true),
                    new MediaPreference(MediaFormat._3GP, true, true),
                    new MediaPreference(MediaFormat.UNKNOWN, true, true),
            };
        }
    }

    /**
     * Returns null for null input. The instance creator supplies the new MediaSet that Gson fills.
     */
    public static MediaSet fromJson(String json) {
        MediaSet mediaSet = null;
        if (json != null) {
            final Type typeOfObjectsList = new TypeToken<MediaSet>() {
            }.getType();

            //== the set itself is created through an instance creator
            final Gson gson = new GsonBuilder().registerTypeAdapter(typeOfObjectsList, new InstanceCreator<MediaSet>() {
                @Override
                public MediaSet createInstance(Type type) {
                    return new MediaSet();
                }
            }).excludeFieldsWithoutExposeAnnotation().create();

            mediaSet = gson.<MediaSet>fromJson(json, typeOfObjectsList);
        }

        return mediaSet;
    }

    /**
     * Maps a MIME type to a file extension through Android's MimeTypeMap, such as "audio/mpeg" to
     * "mp3"; unknown types give null.
     */
    public static String resolveFormatOfMimeType(String mimeType) {
        MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();

        String formatExtension = mimeTypeMap.getExtensionFromMimeType(mimeType);

        return formatExtension;
    }

    /**
     * MediaItem is a non-static inner class, so each instance needs an enclosing MediaSet, which
     * this method supplies.
     */
    public MediaItem CreateMediaItem() {
        return new MediaItem();
    }

    /**
     * Sets the enum format directly, so ensureFormat leaves it alone; null or empty URLs are
     * ignored.
     */
    public void addItem(URL url, MediaFormat format) {
        if (url != null && StringUtils2.isNotEmpty(url.toString())) {
            MediaItem mediaItem = new MediaItem();
            mediaItem.url = url;
            mediaItem.format = format;
            add(mediaItem);
        }
    }

    /**
     * Stores only the format string; it becomes a MediaFormat when the item is next considered for
     * a pick.
     */
    public void addItem(URL url, String format) {
        if (url != null && StringUtils2.isNotEmpty(url.toString())) {
            MediaItem mediaItem = new MediaItem();
            mediaItem.url = url;
            mediaItem.formatString = format;
            add(mediaItem);
        }
    }

    public MediaItem getAudioMediaItem() {
        ensureAudioPreferences();

        MediaItem item = getPreferredMediaItem(audioPreferenceList);

        return item;
    }

    public URL getAudioUrl() {
        MediaItem item = getAudioMediaItem();

        URL url = null;
        if (item != null) {
            url = item.url;
        }

        return url;
    }

    /**
     * The lower preference index wins. On a tie the earlier item stays, since the test is strict.
     * Items whose format appears in no preference are skipped. With the audio list, [MP4 item, M4A
     * item, MP3 item] gives the MP3 item at index 0, while the MP4 item matches nothing. An empty
     * set gives null.
     */
    private MediaItem getPreferredMediaItem(MediaPreference[] list) {
        MediaItem prefItem = null;
        int minIndex = Integer.MAX_VALUE;
        MediaItem currItem;
        for (int index = 0; index < size(); index++) {
            currItem = get(index);
            // Resolves formats lazily here, so an item added with a string gets its enum on the
            // first pick.
            currItem.ensureFormat(MediaFormat.UNKNOWN);

            //== only the first preference matching the item's format is considered
            for (int subIndex = 0; subIndex < list.length; subIndex++) {
                if (list[subIndex].format == currItem.format) {
                    if (list[subIndex].isSupported && subIndex < minIndex) {
                        minIndex = subIndex;
                        prefItem = currItem;
                    }
                    break;
                }
            }
        }

        return prefItem;
    }

    public MediaItem getVideoMediaItem() {
        ensureVideoPreferences();

        MediaItem item = getPreferredMediaItem(videoPreferenceList);

        return item;
    }

    public URL getVideoUrl() {
        MediaItem item = getVideoMediaItem();

        URL url = null;
        if (item != null) {
            url = item.url;
        }

        return url;
    }

    public String toJson() {
        final Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();

        return gson.toJson(this);
    }

    /**
     * _3GP starts with an underscore because an identifier cannot begin with a digit; ensureFormat
     * adds the same prefix to strings such as "3gp".
     */
    public enum MediaFormat {
        _3GP,
        M3U8,
        M4A,
        M4V,
        MP3,
        MP4,
        RTSP,
        AUDIO,
        UNKNOWN
    }

    private class MediaPreference {

        MediaFormat format;
        boolean isVideo;
        boolean isSupported;

        public MediaPreference(MediaFormat format, boolean isVideo, boolean isSupported) {
            this.format = format;
            this.isVideo = isVideo;
            this.isSupported = isSupported;
        }
    }

    /**
     * One media file with its URL, format string, optional images and download details.
     */
    @SuppressWarnings("FieldCanBeLocal")
    public class MediaItem {

        @Expose
        public URL url;
        @Expose
        @SerializedName("format")
        public String formatString;
        @Expose
        @SuppressWarnings("UnusedDeclaration")
        public ImageSet images = null;
        @Expose
        @SuppressWarnings("UnusedDeclaration")
        public String imageDownloadPath;
        @Expose
        public boolean downloadable = true;
        @Expose
        @SuppressWarnings("FieldCanBeLocal")
        @SerializedName("sapid")
        public String sapId;
        @SuppressWarnings("FieldCanBeLocal")
        @Expose
        public double duration;
        /**
         * Gson neither reads nor writes this field; ensureFormat derives it from formatString.
         */
        @Expose(serialize = false, deserialize = false)
        public MediaFormat format = null;

        public void ensureFormat(MediaFormat defaultFormat) {
            // Runs only while format is null, so after the first call later defaults are ignored.
            if (format == null) {
                format = defaultFormat;
                if (StringUtils2.isNotEmpty(formatString)) {
                    //== we have to append something to formatString in case it begins with a number
                    char firstChar = formatString.charAt(0);
                    // "3gp" becomes "_3gp", then "_3GP" after upper-casing, which matches _3GP.
                    if (firstChar >= '0' && firstChar <= '9') {
                        formatString = "_" + formatString;
                    }
                    try {
                        // Locale.US keeps the upper-casing independent of the device language.
                        // valueOf throws for a name not in MediaFormat, such as "mpeg", and the
                        // item keeps the default format.
                        format = Enum.valueOf(MediaFormat.class, formatString.toUpperCase(Locale.US));
                    } catch (Exception e) {
                        // an unrecognized format string keeps the default format
                    }
                }
            }
        }

        public boolean isDownloadable() {
            // Requires the downloadable flag, a URL and a protocol other than rtsp; the flag
            // defaults to true.
            return downloadable && url != null && !url.getProtocol().equals("rtsp");
        }
    }


}
