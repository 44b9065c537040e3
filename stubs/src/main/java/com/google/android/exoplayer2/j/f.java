/*
 * Stand-in for ExoPlayer 2 (not served by any registry), under the renamed names the app calls:
 * j.f is TrackSelection; f() its selected format.
 */
package com.google.android.exoplayer2.j;

import com.google.android.exoplayer2.j_2;

public interface f {
    j_2 f();
}
