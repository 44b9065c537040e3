/*
 * Stand-in for ExoPlayer 2 (not served by any registry), under the renamed names the app calls:
 * e.c_2 is DefaultExtractorsFactory.
 */
package com.google.android.exoplayer2.e;

public final class c_2 {
}
