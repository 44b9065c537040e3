/*
 * Stand-in for ExoPlayer 2 (not served by any registry), under the renamed names the app calls:
 * i.k is TextRenderer and k.a_2 its Output (the cues to show).
 */
package com.google.android.exoplayer2.i;

import java.util.List;

public final class k {
    public interface a_2 {
        void a(List<b_2> cues);
    }
}
