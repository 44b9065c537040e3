/*
 * Stand-in for ExoPlayer 2's SimpleExoPlayer (not served by any registry), under the renamed name
 * t and renamed members the app calls. It decodes and renders nothing: it holds a player's state
 * (idle 1, buffering 2, ready 3, ended 4; play-when-ready; a position that moves with the clock
 * while playing; seeks) and calls its listeners on the main thread as a player does. The duration
 * and video size come from the platform's MediaMetadataRetriever; a source it can't fetch or read
 * is a source error. A source with video reports its size and first rendered frame once ready
 * with a surface set.
 */
package com.google.android.exoplayer2;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.SurfaceView;

import com.google.android.exoplayer2.h.h;
import com.google.android.exoplayer2.h.m;
import com.google.android.exoplayer2.i.k;
import com.google.android.exoplayer2.j.c_2;
import com.google.android.exoplayer2.j.g;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class t implements f_2 {
    /** The duration while it is not known. */
    public static final long TIME_UNSET = Long.MIN_VALUE + 1;

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<f_2.a_2> listeners = new ArrayList<>();
    private int playbackState = 1;
    private boolean playWhenReady;
    private long durationMs = TIME_UNSET;
    private long positionMs;
    private long clockStartMs;
    private int preparation;
    private SurfaceView surfaceView;
    private b_2 videoListener;
    /** The source's video size, {0, 0} when it has no video. */
    private int[] videoSize = {0, 0};
    private boolean firstFrameRendered;

    private final Runnable endOfMedia = new Runnable() {
        @Override
        public void run() {
            positionMs = durationMs;
            setPlaybackState(4);
        }
    };

    /** SimpleExoPlayer.VideoListener: the video size and the first rendered frame. */
    public interface b_2 {
        void a(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio);

        void a();
    }

    t(Context context, c_2 trackSelector) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /** addListener. */
    public void a(f_2.a_2 listener) {
        listeners.add(listener);
    }

    /** removeListener. */
    public void b(f_2.a_2 listener) {
        listeners.remove(listener);
    }

    /** getPlaybackState. */
    public int a() {
        return playbackState;
    }

    /** getPlayWhenReady. */
    public boolean b() {
        return playWhenReady;
    }

    /** setPlayWhenReady: starts or pauses the clock. */
    public void a(boolean playWhenReady) {
        if (this.playWhenReady == playWhenReady) {
            return;
        }
        positionMs = g();
        clockStartMs = SystemClock.elapsedRealtime();
        this.playWhenReady = playWhenReady;
        scheduleEnd();
        // As the player does, a play-when-ready change is told to the listeners at once, on the caller's thread.
        for (f_2.a_2 listener : new ArrayList<>(listeners)) {
            listener.a(playWhenReady, playbackState);
        }
    }

    /** prepare(mediaSource): from the start of the new source, buffering, then ready once the duration is read. */
    public void a(h mediaSource) {
        handler.removeCallbacks(endOfMedia);
        durationMs = TIME_UNSET;
        positionMs = 0;
        final int thisPreparation = ++preparation;
        setPlaybackState(2);
        final Uri uri = mediaSource.getUri();
        final String scheme = uri.getScheme();
        if (scheme == null || "file".equals(scheme) || "content".equals(scheme)) {
            finishPreparing(thisPreparation, uri, readMetadata(uri));
        } else {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    final Object metadata = readMetadata(uri);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            finishPreparing(thisPreparation, uri, metadata);
                        }
                    });
                }
            }, "MediaDuration").start();
        }
    }

    /** {duration in ms (Long) or null when unknown, video size (int[])}, or the source's IOException. */
    private Object readMetadata(Uri uri) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if ("http".equals(uri.getScheme()) || "https".equals(uri.getScheme())) {
                retriever.setDataSource(uri.toString(), new HashMap<String, String>());
            } else {
                retriever.setDataSource(context, uri);
            }
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            String width = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
            String height = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
            int[] size = width != null && height != null
                    ? new int[]{Integer.parseInt(width), Integer.parseInt(height)} : new int[]{0, 0};
            return new Object[]{duration != null ? Long.valueOf(duration) : null, size};
        } catch (RuntimeException e) {
            return new java.io.IOException(e.getMessage(), e);
        } finally {
            try {
                retriever.release();
            } catch (Exception e) {
                // nothing more to free
            }
        }
    }

    private void finishPreparing(int thisPreparation, Uri uri, Object metadata) {
        if (thisPreparation != preparation || playbackState != 2) {
            return;
        }
        if (metadata instanceof java.io.IOException) {
            setPlaybackState(1);
            e_2 error = e_2.source((java.io.IOException) metadata);
            for (f_2.a_2 listener : new ArrayList<>(listeners)) {
                listener.a(error);
            }
            return;
        }
        Object duration = ((Object[]) metadata)[0];
        videoSize = (int[]) ((Object[]) metadata)[1];
        firstFrameRendered = false;
        durationMs = duration instanceof Long ? (Long) duration : TIME_UNSET;
        if (durationMs != TIME_UNSET && positionMs > durationMs) {
            positionMs = durationMs;
        }
        final u timeline = new u(durationMs);
        for (f_2.a_2 listener : new ArrayList<>(listeners)) {
            listener.a(timeline, null);
            listener.a(new m(), new g());
        }
        clockStartMs = SystemClock.elapsedRealtime();
        setPlaybackState(durationMs != TIME_UNSET && positionMs >= durationMs ? 4 : 3);
        scheduleEnd();
        renderFirstFrame();
    }

    /** Once ready with a surface and a video listener, a video source reports its size and first frame. */
    private void renderFirstFrame() {
        if (firstFrameRendered || surfaceView == null || videoListener == null || videoSize[0] <= 0
                || (playbackState != 3 && playbackState != 4)) {
            return;
        }
        firstFrameRendered = true;
        final b_2 listener = videoListener;
        final int[] size = videoSize;
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.a(size[0], size[1], 0, 1f);
                listener.a();
            }
        });
    }

    /** stop: back to idle; the position stays. */
    public void c() {
        positionMs = g();
        preparation++;
        handler.removeCallbacks(endOfMedia);
        setPlaybackState(1);
    }

    /** release: no more callbacks. */
    public void d() {
        positionMs = g();
        preparation++;
        handler.removeCallbacks(endOfMedia);
        listeners.clear();
        playbackState = 1;
    }

    /** getCurrentTrackSelections: nothing is decoded, so none. */
    public g e() {
        return new g();
    }

    /** getDuration in ms, TIME_UNSET when unknown. */
    public long f() {
        return durationMs;
    }

    /** getCurrentPosition in ms. */
    public long g() {
        long position = positionMs;
        if (playbackState == 3 && playWhenReady) {
            position += SystemClock.elapsedRealtime() - clockStartMs;
        }
        if (durationMs != TIME_UNSET && position > durationMs) {
            position = durationMs;
        }
        return position;
    }

    /** getBufferedPercentage: all of it once ready, as nothing is loaded. */
    public int h() {
        return (playbackState == 3 || playbackState == 4) && durationMs != TIME_UNSET ? 100 : 0;
    }

    /** seekTo(ms): the listeners hear of the position jump. */
    public void a(long positionMs) {
        this.positionMs = Math.max(0, durationMs != TIME_UNSET ? Math.min(positionMs, durationMs) : positionMs);
        clockStartMs = SystemClock.elapsedRealtime();
        if (playbackState == 4 && (durationMs == TIME_UNSET || this.positionMs < durationMs)) {
            setPlaybackState(3);
        }
        scheduleEnd();
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (f_2.a_2 listener : new ArrayList<>(listeners)) {
                    listener.a();
                }
            }
        });
    }

    /** setVolume. */
    public void a(float volume) {
    }

    /** setVideoSurfaceView. */
    public void a(SurfaceView surfaceView) {
        this.surfaceView = surfaceView;
        firstFrameRendered = false;
        renderFirstFrame();
    }

    /** clearVideoSurfaceView. */
    public void b(SurfaceView surfaceView) {
        if (this.surfaceView == surfaceView) {
            this.surfaceView = null;
        }
    }

    /** setVideoListener. */
    public void a(b_2 listener) {
        videoListener = listener;
        renderFirstFrame();
    }

    /** clearVideoListener. */
    public void b(b_2 listener) {
        if (videoListener == listener) {
            videoListener = null;
        }
    }

    /** setTextOutput. */
    public void a(k.a_2 output) {
    }

    /** clearTextOutput. */
    public void b(k.a_2 output) {
    }

    private void scheduleEnd() {
        handler.removeCallbacks(endOfMedia);
        if (playbackState == 3 && playWhenReady && durationMs != TIME_UNSET) {
            handler.postDelayed(endOfMedia, Math.max(0, durationMs - g()));
        }
    }

    private void setPlaybackState(int state) {
        if (playbackState != state) {
            if (state == 3) {
                clockStartMs = SystemClock.elapsedRealtime();
            } else {
                positionMs = g();
            }
            playbackState = state;
            notifyStateChanged();
        }
    }

    private void notifyStateChanged() {
        final boolean playWhenReady = this.playWhenReady;
        final int state = this.playbackState;
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (f_2.a_2 listener : new ArrayList<>(listeners)) {
                    listener.a(playWhenReady, state);
                }
            }
        });
    }
}
