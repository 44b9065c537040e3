/*
 * Stand-in for ExoPlayer 2 (not served by any registry), under the renamed names the app calls:
 * k.m is DefaultDataSourceFactory; the player stand-in reads its sources itself.
 */
package com.google.android.exoplayer2.k;

import android.content.Context;

public final class m implements f.a_2 {
    public m(Context context, Object listener, f.a_2 baseDataSourceFactory) {
    }
}
