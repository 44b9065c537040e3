/*
 * Stand-in for ExoPlayer 2 (not served by any registry), under the renamed names the app calls:
 * g_2 is ExoPlayerFactory.
 */
package com.google.android.exoplayer2;

import android.content.Context;

import com.google.android.exoplayer2.j.c_2;

public final class g_2 {
    private g_2() {
    }

    /** newSimpleInstance(context, trackSelector). */
    public static t a(Context context, c_2 trackSelector) {
        return new t(context, trackSelector);
    }
}
