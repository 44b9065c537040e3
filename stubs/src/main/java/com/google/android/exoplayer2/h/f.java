/*
 * Stand-in for ExoPlayer 2 (not served by any registry), under the renamed names the app calls:
 * h.f is ExtractorMediaSource (progressive files); it only carries the URI to the player.
 */
package com.google.android.exoplayer2.h;

import android.net.Uri;

public final class f implements com.google.android.exoplayer2.h.h {
    private final Uri uri;

    public f(android.net.Uri uri, com.google.android.exoplayer2.k.f.a_2 dataSourceFactory, com.google.android.exoplayer2.e.c_2 extractorsFactory, android.os.Handler eventHandler, Object eventListener) {
        this.uri = uri;
    }

    @Override
    public Uri getUri() {
        return uri;
    }
}
