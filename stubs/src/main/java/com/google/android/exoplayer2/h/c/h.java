/*
 * Stand-in for ExoPlayer 2 (not served by any registry), under the renamed names the app calls:
 * h.c.h is HlsMediaSource; it only carries the URI to the player.
 */
package com.google.android.exoplayer2.h.c;

import android.net.Uri;

public final class h implements com.google.android.exoplayer2.h.h {
    private final Uri uri;

    public h(android.net.Uri uri, com.google.android.exoplayer2.k.f.a_2 dataSourceFactory, android.os.Handler eventHandler, Object eventListener) {
        this.uri = uri;
    }

    @Override
    public Uri getUri() {
        return uri;
    }
}
