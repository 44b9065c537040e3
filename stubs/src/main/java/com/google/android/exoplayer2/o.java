/*
 * Stand-in for ExoPlayer 2 (not served by any registry), under the renamed names the app calls:
 * o is PlaybackParameters, of which the app reads nothing.
 */
package com.google.android.exoplayer2;

public class o {
}
