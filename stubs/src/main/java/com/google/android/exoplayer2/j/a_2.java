/*
 * Stand-in for ExoPlayer 2 (not served by any registry), under the renamed names the app calls:
 * j.a_2 is AdaptiveTrackSelection and a_3 its Factory.
 */
package com.google.android.exoplayer2.j;

public final class a_2 {
    public static final class a_3 {
        public a_3(com.google.android.exoplayer2.k.k bandwidthMeter) {
        }
    }
}
