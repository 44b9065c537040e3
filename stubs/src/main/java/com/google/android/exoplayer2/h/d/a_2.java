/*
 * Stand-in for ExoPlayer 2 (not served by any registry), under the renamed names the app calls:
 * h.d.a_2 is DefaultSsChunkSource and a_3 its Factory.
 */
package com.google.android.exoplayer2.h.d;

public final class a_2 {
    public static final class a_3 {
        public a_3(com.google.android.exoplayer2.k.f.a_2 dataSourceFactory) {
        }
    }
}
