/*
 * Stand-in for ExoPlayer 2 (not served by any registry), under the renamed names the app calls:
 * h.m is TrackGroupArray; the stand-in never finds tracks, so it is always empty.
 */
package com.google.android.exoplayer2.h;

public final class m {
    public final int a = 0;
}
