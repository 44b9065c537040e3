/*
 * Stand-in for ExoPlayer 2 (not served by any registry), under the renamed names the app calls:
 * h.d.d is SsMediaSource (SmoothStreaming); it only carries the URI to the player.
 */
package com.google.android.exoplayer2.h.d;

import android.net.Uri;

public final class d implements com.google.android.exoplayer2.h.h {
    private final Uri uri;

    public d(android.net.Uri uri, com.google.android.exoplayer2.k.f.a_2 manifestDataSourceFactory, com.google.android.exoplayer2.h.d.a_2.a_3 chunkSourceFactory, android.os.Handler eventHandler, Object eventListener) {
        this.uri = uri;
    }

    @Override
    public Uri getUri() {
        return uri;
    }
}
