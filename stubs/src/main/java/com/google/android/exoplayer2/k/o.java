/*
 * Stand-in for ExoPlayer 2 (not served by any registry), under the renamed names the app calls:
 * k.o is DefaultHttpDataSourceFactory (user agent, transfer listener).
 */
package com.google.android.exoplayer2.k;

public final class o implements q.a_2 {
    public o(String userAgent, Object listener) {
    }
}
