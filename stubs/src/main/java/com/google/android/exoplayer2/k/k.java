/*
 * Stand-in for ExoPlayer 2 (not served by any registry), under the renamed names the app calls:
 * k.k is DefaultBandwidthMeter.
 */
package com.google.android.exoplayer2.k;

public final class k {
}
