/*
 * Stand-in for ExoPlayer 2 (not served by any registry), under the renamed names the app calls:
 * u is the Timeline, here only the duration of the one prepared item.
 */
package com.google.android.exoplayer2;

public class u {
    final long durationMs;

    u(long durationMs) {
        this.durationMs = durationMs;
    }
}
