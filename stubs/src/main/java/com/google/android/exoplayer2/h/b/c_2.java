/*
 * Stand-in for ExoPlayer 2 (not served by any registry), under the renamed names the app calls:
 * h.b.c_2 is DashMediaSource; it only carries the URI to the player.
 */
package com.google.android.exoplayer2.h.b;

import android.net.Uri;

public final class c_2 implements com.google.android.exoplayer2.h.h {
    private final Uri uri;

    public c_2(android.net.Uri uri, com.google.android.exoplayer2.k.f.a_2 manifestDataSourceFactory, com.google.android.exoplayer2.h.b.f.a_2 chunkSourceFactory, android.os.Handler eventHandler, Object eventListener) {
        this.uri = uri;
    }

    @Override
    public Uri getUri() {
        return uri;
    }
}
