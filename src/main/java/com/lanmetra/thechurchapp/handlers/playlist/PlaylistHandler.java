/*
 * Backs a media screen that plays an audio or video playlist, getting its items either from a feed
 * it downloads or from the playlist it already holds. `loadData` picks the path: with a feed URI
 * it marks the shared `AudioPlayer` as loading and requests the feed, and `FeedLoaded` later calls
 * `loadPlayer`; without one it calls `loadPlayer` at once. `loadPlayer` weighs this handler's
 * playlist against the player's current and saved playlists, then starts playback on the
 * `AudioPlayer` singleton. `writeToParcel` and `readFromParcel` must stay in the same order:
 * superclass data, the autoPlay byte, sharing data as XML, then JSON.
 */
package com.lanmetra.thechurchapp.handlers.playlist;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Parcel;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.api.ContentParser;
import com.lanmetra.thechurchapp.AppResources.R;
import com.lanmetra.thechurchapp.handlers.common.ActionHandler;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.common.HandlerFragment;
import com.lanmetra.thechurchapp.handlers.common.HandlerType;
import com.lanmetra.thechurchapp.media.MediaActivity;
import com.lanmetra.thechurchapp.media.MediaPlayerFragment;
import com.lanmetra.thechurchapp.media.AudioPlayer;
import com.lanmetra.util.AppUtil;
import com.lanmetra.util.StringUtils2;
import com.lanmetra.util.SharingData;

import java.util.ArrayList;
import java.util.Map;

public class PlaylistHandler extends NavigationHandler {
   private static final String TAG = "PlaylistHandler";
   @Expose
   public ArrayList<PlaylistItem> playlist;
   @Expose
   @SerializedName("selectedIndex")
   public int playlistPosition = -1;
   /**
    * Playback is video when this is true or the handler type is `PlayVideo`.
    */
   public boolean requestsVideo;
   /**
    * Set to true each time `loadData` starts a load, and carried through the parcel as one byte.
    */
   public boolean autoPlay = false;
   public SharingData sharingData = null;
   /**
    * Built lazily by `getFragment`; `resetFragment` nulls it so the next call builds a new
    * `MediaPlayerFragment`.
    */
   protected HandlerFragment fragment = null;

   public PlaylistHandler(HandlerType type) {
      this.type = type;
   }

   public static PlaylistHandler createHandlerForLoadedPlaylist() {
      // The cast relies on `CreateHandler` returning a `PlaylistHandler` for both the "video" and
      // "audio" kinds.
      return (PlaylistHandler)NavigationHandler.CreateHandler(AudioPlayer.getInstance().videoMode?"video":"audio",(Uri)null);
   }

   // Uses the explicit position, else the number after the first space of the handler name.
   private int getOriginalPlaylistPosition() {
      int position = 0;
      if(this.playlistPosition >= 0) {
         position = this.playlistPosition;
      } else {
         String handlerName = this.getHandlerName();
         if(handlerName != null && !handlerName.equals("")) {
            // For example a name of "Track 3" splits into ["Track", "3"] and gives 3; a name with
            // no space gives 0.
            String[] parts = handlerName.split(" ");
            if(parts != null && parts.length > 1) {
               position = StringUtils2.parseInt(TAG, parts[1].trim());
               return position;
            }
         }

         position = 0;
      }

      return position;
   }

   private void loadPlayer() {
      boolean playWhenReady = true;
      AudioPlayer player = AudioPlayer.getInstance();
      if(player != null) {
         // Read up front because both the null-playlist branch and the last comparison need it.
         ArrayList<PlaylistItem> savedPlaylist = AudioPlayer.getInstance().loadSavedPlaylist();
         // Three cases. With no own playlist, it leaves the player alone if the player already
         // holds one, otherwise it adopts the saved one. If its playlist equals the player's, it
         // passes null. If its playlist equals the saved one, it passes the saved instance.
         if(this.playlist == null) {
            if(StringUtils2.isPresent(AudioPlayer.getInstance().getPlaylist())) {
               // Returns before any player field is set, so the current playback and its settings
               // stay as they are.
               return;
            }

            this.playlist = savedPlaylist;
            if(StringUtils2.isPresent(this.playlist)) {
               // A restored saved playlist is not started automatically.
               this.playlistPosition = player.getSavedTrackIndex();
               this.requestsVideo = player.getSavedVideoFlag();
               this.sharingData = PlaylistLibrary.getSavedSharingData("SharingDataAudioPlayer");
               playWhenReady = false;
            }
         } else if(StringUtils2.isPresent(AudioPlayer.getInstance().getPlaylist()) && PlaylistUtil.comparePlaylist(this.playlist, AudioPlayer.getInstance().getPlaylist())) {
            this.playlist = null;
         } else if(StringUtils2.isPresent(savedPlaylist) && PlaylistUtil.comparePlaylist(this.playlist, savedPlaylist)) {
            // From here on the player gets the saved item objects, with their stored state, rather
            // than this handler's copies.
            this.playlist = savedPlaylist;
         }

         // These fields are set before `playPlaylist` so the start it triggers sees them.
         player.playWhenReady = playWhenReady;
         player.playbackCallback = this.sharingData;
         player.playPlaylist(this.playlist, this.playlistPosition, this.type == HandlerType.PlayVideo || this.requestsVideo);
         player.reshuffle();
      }

   }

   @Override
   public void FeedLoadError(Exception exception) {
      super.FeedLoadError(exception);
      // pauseAll already ran before the feed request, so playback is cleared rather than
      // left paused.
      AudioPlayer.getInstance().clearPlayback();
      AppUtil.showAppToast(TheChurchApp.getInstance().getResources().getString(R.string.error_default_title));
   }

   @Override
   public void FeedLoaded(String data, int statusCode, Map<String, String> headers) {
      super.FeedLoaded(data, statusCode, headers);
      // The `isLoading` flag was set in `loadData` before the request; it is cleared here only
      // when parsing gave data.
      if(this.hasData()) {
         AudioPlayer.getInstance().isLoading = false;
         AudioPlayer.getInstance().notifyChange();
         this.loadPlayer();
      }

   }

   @Override
   public HandlerFragment getFragment() {
      if(this.fragment == null) {
         this.fragment = new MediaPlayerFragment(this);
      }

      return this.fragment;
   }

   @Override
   public Intent getIntent(Context context) {
      Intent intent = super.getIntent(context);
      // FLAG_ACTIVITY_SINGLE_TOP | FLAG_ACTIVITY_REORDER_TO_FRONT
      intent.addFlags(537001984);
      return intent;
   }

   @Override
   public ContentParser getParser() {
      return new PlaylistParser();
   }

   @Override
   public Class<?> getTargetActivityClass() {
      return MediaActivity.class;
   }

   @Override
   public boolean loadData() {
      boolean result = true;
      // Does nothing while a download is running or done, so repeated calls don't start another
      // load. A failed download returns false and is not retried.
      if(this.dataState != ActionHandler.DataState.DOWNLOADING && this.dataState != ActionHandler.DataState.DOWNLOAD_COMPLETE) {
         if(this.dataState == ActionHandler.DataState.DOWNLOAD_FAILED) {
            result = false;
         } else {
            this.autoPlay = true;
            // The position is settled before either branch, so both the feed path and the direct
            // path use it.
            this.playlistPosition = this.getOriginalPlaylistPosition();
            if(this.feedUri != null) {
               // Other playback is paused and the loading flag raised first; `FeedLoaded` or
               // `FeedLoadError` then ends that state.
               AudioPlayer.pauseAll();
               AudioPlayer.getInstance().isLoading = true;
               AudioPlayer.getInstance().notifyChange();
               this.loadData(this.feedUri.toString());
            } else {
               // With no feed, the state is marked complete at once, so later `loadData` calls
               // skip this block.
               this.dataState = ActionHandler.DataState.DOWNLOAD_COMPLETE;
               this.loadPlayer();
               HandlerFragment handlerFragment = this.getFragment();
               // The fragment is notified only once its view exists.
               if(handlerFragment != null && handlerFragment.getView() != null) {
                  handlerFragment.onDataReady();
               }
            }
         }
      }

      return result;
   }

   @Override
   public void readFromParcel(Parcel parcel) {
      super.readFromParcel(parcel);
      boolean autoPlayValue;
      // Reads the byte that `writeToParcel` wrote after the superclass data: 1 means true, any
      // other value false.
      if(parcel.readByte() == 1) {
         autoPlayValue = true;
      } else {
         autoPlayValue = false;
      }

      this.autoPlay = autoPlayValue;
      this.sharingData = SharingData.fromXml(parcel.readString());
      // Read last because `writeToParcel` writes `toJson` last.
      this.parseJson(parcel.readString());
   }

   @Override
   public void resetFragment() {
      this.fragment = null;
   }

   @Override
   public void writeToParcel(Parcel parcel, int flags) {
      byte trueByte = 1;
      super.writeToParcel(parcel, flags);
      if(this.autoPlay) {
         // After the superclass write, the `flags` parameter is reused to hold the autoPlay byte,
         // 1 or 0.
         flags = trueByte;
      } else {
         flags = 0;
      }

      parcel.writeByte((byte)flags);
      String sharingDataString;
      if(this.sharingData != null) {
         sharingDataString = SharingData.toXml(this.sharingData);
      } else {
         // A null sharing object is written as a null string, so the string count read back stays
         // the same.
         sharingDataString = null;
      }

      parcel.writeString(sharingDataString);
      parcel.writeString(this.toJson());
   }
}
