/*
 * Reports playback of a playlist item to the API callback URL. Constructing with an item creates a
 * playId and a pending play instance. The first valid trackPlayPosition posts that instance once
 * to play/track, then posts the exposed state to play/position each time the position enters a new
 * five-minute segment. trackEvent posts single events, and toJson and fromJson round-trip only the
 * exposed fields.
 */
package com.lanmetra.thechurchapp.api;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lanmetra.thechurchapp.handlers.playlist.PlaylistItem;
import com.lanmetra.thechurchapp.media.AudioPlayer;
import com.lanmetra.util.AppUtil;
import com.lanmetra.util.NetUtil;

import java.util.ArrayList;

public class PlayTrackingData {
    public final static String EVENT_PLAY = "play";
    public final static String EVENT_PAUSE = "pause";
    
    private class PlayInstance {
        public String playId;
        @SerializedName("sapid")
        public String sapId;
        public String url;
        public String format;
    }
    
    @Expose
    public String playId;
    @Expose
    public ArrayList<Integer> segmentLog;
    @Expose
    public long segmentLength;  //in milliseconds
    @Expose
    public boolean isOffline;
    
    /**
     * Set to null once posted. It is also null after the no-argument constructor or fromJson, so
     * those objects never post a play instance.
     */
    private PlayInstance playInstance = null;
    /**
     * If ApiManager returns null, the cache stays empty and is queried again on the next call.
     */
    private String callbackUrl = null;
    
    public PlayTrackingData() {}
    
    public PlayTrackingData(PlaylistItem playlistItem) {
        initialize();
        playInstance.sapId = playlistItem.getActiveMediaItemSapId();
        playInstance.url = playlistItem.getActiveMediaItemUrlString();
        playInstance.format = AudioPlayer.getInstance().videoMode ? "video" : "audio";
    }
    
    private String getCallbackUrl() {
        if (this.callbackUrl == null) {
            this.callbackUrl = ApiManager.getInstance().getCallbackUrl();
        }
        
        return this.callbackUrl;
    }
    
    private void initialize() {
        // For example, install id "abc" at 12345 ms gives the playId "abc.12345".
        this.playId = String.format("%s.%s", AppUtil.getUserInstallId(), System.currentTimeMillis());
        // 5 × 60 × 1000 = 300000 ms.
        this.segmentLength = (long)(5 * 60 * 1000);
        this.segmentLog = new ArrayList<Integer>();
        this.playInstance = new PlayInstance();
        this.playInstance.playId = this.playId;
    }
    
    private void trackPlayInstance() {
        String callbackUrl = getCallbackUrl();
        
        if (callbackUrl != null) {
            String url = String.format("%splay/track", callbackUrl);
            Gson gson = new GsonBuilder().create();
            // The "NewPlay." prefix keeps this record from merging with the position uploads,
            // which use the bare playId. With 0 retries it is queued only while offline, and a
            // failed send is not retried.
            AsyncDataUploader.upload(url, gson.toJson(this.playInstance), String.format("NewPlay.%s", this.playId), 0);
        }
    }
    
    public String toJson() {
        GsonBuilder gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation();
        return gson.create().toJson(this);
    }
    
    public void trackEvent(String event, long position) {
        String callbackUrl = getCallbackUrl();
        
        if (callbackUrl != null) {
            String url = String.format("%splay/event", callbackUrl);
            // Passing a null upload id means events are dropped while offline instead of being
            // queued.
            String data = String.format("{\"playId\":\"%s\",\"event\":\"%s\", \"position\":%d}", this.playId, event, position);
            
            AsyncDataUploader.upload(url, data, null, 0);
        }
    }
    
    public void trackPlayPosition(long position) {
        String callbackUrl = getCallbackUrl();
        
        // Negative positions are ignored entirely, including the one-time play instance post.
        if (position >= 0 && callbackUrl != null) {
            //if the playInstance is not null, log it now.
            if (this.playInstance != null) {
                trackPlayInstance();
                //null playInstance so it's only logged once
                this.playInstance = null;
            }
            
            // For example, 620000 ms / 300000 = segment 2.
            int segment = (int)(position / this.segmentLength);
            
            // A segment is logged only when it differs from the last entry. Seeking from segment 2
            // back to 0 turns [0,1,2] into [0,1,2,0].
            if (this.segmentLog.size() == 0 || segment != this.segmentLog.get(this.segmentLog.size() - 1)) {
                this.segmentLog.add(segment);
                this.isOffline = !NetUtil.isOnline();
                
                String url = String.format("%splay/position", callbackUrl);
                String data = toJson();
                // Each upload carries the whole log under the playId, so a newer queued position
                // replaces an older one without losing segments.
                AsyncDataUploader.upload(url, data, this.playId, 0);
            }
        }
    }
    
    /**
     * Restores only the exposed fields, so the play instance and callback URL start out null.
     */
    public static PlayTrackingData fromJson(String json) {
        GsonBuilder gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation();
        return gson.create().fromJson(json, PlayTrackingData.class);
    }
}
