/*
 * Stand-in for ExoPlayer 2 (not served by any registry), under the renamed names the app calls:
 * h.b.f.a_2 is DefaultDashChunkSource.Factory.
 */
package com.google.android.exoplayer2.h.b.f;

public final class a_2 {
    public a_2(com.google.android.exoplayer2.k.f.a_2 dataSourceFactory) {
    }
}
