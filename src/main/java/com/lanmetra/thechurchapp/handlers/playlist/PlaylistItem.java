/*
 * Holds one playlist entry: its display text, its media set, its download state and file path, and
 * its last play position. Fields marked `@Expose` go through Gson, while download progress values
 * exist only in memory. Most accessors go through `getMediaSet`, which creates an empty set when
 * `media` is null, and then use the audio item or the "active" item. The active item is picked
 * from the player's `videoMode` on first use and cached until `resetActiveMediaItem`.
 * `isDownloadComplete` decides whether `getAudioSource` returns the local file or the remote URL.
 */
package com.lanmetra.thechurchapp.handlers.playlist;

import android.widget.Toast;

import com.google.android.gms.cast.i;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.api.PlayTrackingData;
import com.lanmetra.thechurchapp.dataObjects.ImageSet;
import com.lanmetra.thechurchapp.dataObjects.MediaSet;
import com.lanmetra.thechurchapp.media.AudioPlayer;
import com.lanmetra.thechurchapp.AppResources.R;
import com.lanmetra.util.cast.CastManager;
import com.lanmetra.util.ScreenUtils;
import com.lanmetra.util.NetUtil;
import com.lanmetra.util.StringUtils2;
import com.lanmetra.util.SharingData;

import java.net.URL;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class PlaylistItem extends android.databinding.BaseObservable {
   public static final String LEGACY_DOWNLOAD_DIR = "/Android/data/appvendor/media/";
   private static final String TAG = "PlaylistItem";
   @Expose
   public String appTitle;
   /**
    * Cache for the result of `CastManager.buildMediaMetadata`, filled by `getCastMediaMetadata`.
    */
   private i castMediaMetadata = null;
   @Expose
   public DownloadState downloadState = DownloadState.UNKNOWN;
   @Expose
   @SerializedName("audioDownloadPath")
   public String downloadedFilePath;
   public long downloadTotalBytes = 0L;
   public long downloadBytesComplete = 0L;
   /**
    * -1 means the time left is unknown; `clearOfflineData` resets it to -1.
    */
   public long downloadTimeRemaining = -1L;
   @Expose
   public Date date;
   @Expose
   @SerializedName("playPosition")
   public int lastPlayedPosition = -1;
   @Expose
   public MediaSet media;
   @Expose
   public PlayTrackingData playTrackingData = null;
   @Expose
   @SerializedName("subtitle")
   public String artist;
   @Expose
   public String title;
   @Expose
   @SerializedName("extraSubtitles")
   public List<String> alternativeRows;
   /**
    * Once set, this stays on the audio or video item picked at that moment, even if `videoMode`
    * changes later, until `resetActiveMediaItem` clears it.
    */
   private MediaSet.MediaItem activeMediaItem = null;

   private i getCastMediaMetadata(SharingData sharingData) {
      // The cached metadata is reused only while casting is active; otherwise it is rebuilt on
      // every call, picking up the current mode, titles and sharing data.
      if(this.castMediaMetadata == null || !AudioPlayer.getInstance().isCastActive()) {
         int mediaType;
         if(AudioPlayer.getInstance().videoMode) {
            mediaType = 1;
         } else {
            mediaType = 3;
         }

         String sapId;
         if(this.getActiveMediaItem() != null) {
            sapId = this.getActiveMediaItem().sapId;
         } else {
            sapId = null;
         }

         // Each rebuild makes a new `PlayTrackingData` from this item's current state.
         this.castMediaMetadata = CastManager.buildMediaMetadata(mediaType, sapId, this.title, this.getSubtitle(), this.media, this.getActiveAlbumArtImages(), new PlayTrackingData(this), sharingData);
      }

      return this.castMediaMetadata;
   }

   private MediaSet getMediaSet() {
      // Because of this, `getMediaSet` never returns null, and callers need only check the item it
      // yields.
      if(this.media == null) {
         this.media = new MediaSet();
      }

      return this.media;
   }

   public void cast(SharingData sharingData) {
      // Streams the active item's remote URL, not `downloadedFilePath`.
      CastManager.castMedia(this.getActiveMediaItemUrlString(), this.getCastMediaMetadata(sharingData), true, this.lastPlayedPosition);
   }

   /**
    * Clears the local audio path and the audio item's local image path, then sets ONLINE_FILE.
    * After that, `getAudioSource` and `getAlbumArtSource` fall back to remote URLs.
    */
   public void clearOfflineData() {
      this.downloadedFilePath = null;
      if(this.getAudioMediaItem() != null) {
         this.getAudioMediaItem().imageDownloadPath = null;
      }

      this.downloadTimeRemaining = -1L;
      this.downloadState = DownloadState.ONLINE_FILE;
   }

   public void ensureMediaSetHasAtLeastOneItem() {
      // Adds one new item when `media` is null or has nothing at index 0. For example, a null
      // `media` becomes a new set holding a single created item.
      if(this.media == null || this.media.get(0) == null) {
         if(this.media == null) {
            this.media = new MediaSet();
         }

         this.media.add(this.media.CreateMediaItem());
      }

   }

   public ImageSet getActiveAlbumArtImages() {
      MediaSet.MediaItem mediaItem = this.getActiveMediaItem();
      ImageSet images;
      if(mediaItem != null) {
         images = mediaItem.images;
      } else {
         images = null;
      }

      return images;
   }

   public String getActiveColorHex() {
      ImageSet.ImageSpec imageSpec = this.getActiveImageSpec();
      String color;
      if(imageSpec != null) {
         color = imageSpec.color;
      } else {
         color = null;
      }

      return color;
   }

   public ImageSet.ImageSpec getActiveImageSpec() {
      ImageSet images = null;
      MediaSet.MediaItem mediaItem = this.getActiveMediaItem();
      if(mediaItem != null) {
         images = mediaItem.images;
      }

      ImageSet.ImageSpec spec;
      if(images != null) {
         spec = images.getOptimalImageSpec(-1, 0, null);
      } else {
         spec = null;
      }

      return spec;
   }

   public MediaSet.MediaItem getActiveMediaItem() {
      // Chosen once from the player mode. A video-mode first call caches the video item even for
      // later audio playback.
      if(this.activeMediaItem == null) {
         MediaSet.MediaItem mediaItem;
         if(AudioPlayer.getInstance().videoMode) {
            mediaItem = this.getMediaSet().getVideoMediaItem();
         } else {
            mediaItem = this.getMediaSet().getAudioMediaItem();
         }

         this.activeMediaItem = mediaItem;
      }

      return this.activeMediaItem;
   }

   public String getActiveMediaItemSapId() {
      MediaSet.MediaItem mediaItem = this.getActiveMediaItem();
      String sapId;
      if(mediaItem != null) {
         sapId = mediaItem.sapId;
      } else {
         sapId = null;
      }

      return sapId;
   }

   public String getActiveMediaItemUrlString() {
      MediaSet.MediaItem mediaItem = this.getActiveMediaItem();
      URL url;
      if(mediaItem != null) {
         url = mediaItem.url;
      } else {
         url = null;
      }

      return NetUtil.urlToStringOr(url, (String)null);
   }

   public ImageSet getAlbumArtImages() {
      // Always uses the audio item, unlike `getActiveAlbumArtImages`, which follows the player's
      // mode.
      MediaSet.MediaItem mediaItem = this.getMediaSet().getAudioMediaItem();
      ImageSet images;
      if(mediaItem != null) {
         images = mediaItem.images;
      } else {
         images = null;
      }

      return images;
   }

   public String getAlbumArtSource() {
      // The local downloaded image path wins; the remote album-art URL is used only when there is
      // no local path.
      String source = this.getAudioMediaItemImageDownloadPath();
      if(source == null) {
         source = NetUtil.urlToStringOr(this.getAlbumArtUrl(), (String)null);
      }

      return source;
   }

   public URL getAlbumArtUrl() {
      return this.getAlbumArtUrlForWidth(-1);
   }

   public URL getAlbumArtUrlForWidth(int width) {
      ImageSet images = this.getAlbumArtImages();
      URL url;
      if(images != null) {
         url = images.getOptimalUrl(width, 0, (String)null);
      } else {
         url = null;
      }

      return url;
   }

   public String getAlternativeRow(int index) {
      String row;
      // An index at or past the list size, or a null list, gives null.
      if(this.alternativeRows != null && index < this.alternativeRows.size()) {
         row = (String)this.alternativeRows.get(index);
      } else {
         row = null;
      }

      return row;
   }

   public MediaSet.MediaItem getAudioMediaItem() {
      return this.getMediaSet().getAudioMediaItem();
   }

   public String getAudioMediaItemImageDownloadPath() {
      MediaSet.MediaItem mediaItem = this.getAudioMediaItem();
      String path;
      if(mediaItem != null) {
         path = mediaItem.imageDownloadPath;
      } else {
         path = null;
      }

      return path;
   }

   public URL getAudioMediaItemImageDownloadUrl() {
      MediaSet.MediaItem mediaItem = this.getAudioMediaItem();
      ImageSet images;
      if(mediaItem != null) {
         images = mediaItem.images;
      } else {
         images = null;
      }

      URL url = null;
      if(images != null) {
         // Asks for an image at the default screen image size in both dimensions.
         url = images.getOptimalUrl(ScreenUtils.getDefaultImageSize(), ScreenUtils.getDefaultImageSize(), (String)null);
      }

      return url;
   }

   public String getAudioSource() {
      String source;
      // The local file is used only when the download is complete and a path exists; anything else
      // streams from the remote URL.
      if(this.isDownloadComplete()) {
         source = this.downloadedFilePath;
      } else {
         source = this.getAudioUrlString();
      }

      return source;
   }

   public URL getAudioUrl() {
      return this.getMediaSet().getAudioUrl();
   }

   public String getAudioUrlString() {
      return NetUtil.urlToStringOr(this.getAudioUrl(), (String)null);
   }

   // Artist if present, else the formatted date, else the first alternative row.
   public String getSubtitle() {
      String subtitle = null;
      if(StringUtils2.isPresent(this.artist)) {
         subtitle = this.artist;
      } else if(this.date != null) {
         // For example, a blank artist and a set date give the formatted date, and the alternative
         // rows are never reached.
         subtitle = DateFormat.getDateInstance(1).format(this.date);
      } else if(this.alternativeRows != null && this.alternativeRows.size() > 0) {
         subtitle = (String)this.alternativeRows.get(0);
      }

      return subtitle;
   }

   public List<String> getTextArray() {
      // Unlike `getSubtitle`, this keeps every present value in the order title, artist, date,
      // first extra row. For example, title "A" with no artist or date and rows ["x", "y"] gives
      // ["A", "x"].
      ArrayList list = new ArrayList();
      if(StringUtils2.isPresent(this.title)) {
         list.add(this.title);
      }

      if(StringUtils2.isPresent(this.artist)) {
         list.add(this.artist);
      }

      if(this.date != null) {
         list.add(DateFormat.getDateInstance(1).format(this.date));
      }

      if(this.alternativeRows != null && this.alternativeRows.size() > 0) {
         list.add(this.alternativeRows.get(0));
      }

      return list;
   }

   public MediaSet.MediaItem getVideoMediaItem() {
      return this.getMediaSet().getVideoMediaItem();
   }

   public boolean isDownloadComplete() {
      boolean complete;
      if(StringUtils2.isPresent(this.downloadedFilePath) && this.downloadState == DownloadState.DOWNLOAD_COMPLETE) {
         complete = true;
      } else {
         complete = false;
      }

      return complete;
   }

   public boolean isDownloadable() {
      MediaSet.MediaItem mediaItem = this.getMediaSet().getAudioMediaItem();
      boolean downloadable;
      if(mediaItem != null) {
         downloadable = mediaItem.isDownloadable();
      } else {
         downloadable = false;
      }

      return downloadable;
   }

   public boolean isNew() {
      boolean isNew;
      // True only for a downloaded item that has never been played.
      if(this.isDownloadComplete() && this.lastPlayedPosition < 0) {
         isNew = true;
      } else {
         isNew = false;
      }

      return isNew;
   }

   public boolean matches(PlaylistItem item) {
      boolean matches = false;
      if(item == this) {
         matches = true;
      } else if(item != null) {
         // Apart from the same-object case, items match only when `MediaSet.compare` says their
         // media sets match; titles and dates are ignored.
         if(MediaSet.compare(this.media, item.media)) {
            matches = true;
         }
      }

      return matches;
   }

   public void resetActiveMediaItem() {
      this.activeMediaItem = null;
   }

   public void showToastUnableToDownload() {
      String trackName;
      if(StringUtils2.isPresent(this.title)) {
         // The title is shown in double quotes, with a fixed phrase when the title is absent.
         trackName = String.format("\"%s\"", new Object[]{this.title});
      } else {
         trackName = "This audio";
      }

      // The resource string is a format with one placeholder, filled with the track name built
      // above.
      String message = String.format(TheChurchApp.getInstance().getResources().getString(R.string.audioTrackUnableToDownload), new Object[]{trackName});
      Toast.makeText(TheChurchApp.getInstance(), message, 1).show();
   }

   public static enum DownloadState {
      /**
       * UNKNOWN is the field default. In this class only `clearOfflineData` assigns a value,
       * ONLINE_FILE, and only DOWNLOAD_COMPLETE is tested.
       */
      UNKNOWN,
      ONLINE_FILE,
      DOWNLOAD_PENDING,
      DOWNLOAD_IN_PROGRESS,
      DOWNLOAD_COMPLETE,
      DOWNLOAD_FAILED,
      DELETED
   }
}
