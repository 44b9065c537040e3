/*
 * Stand-in for ExoPlayer 2 (not served by any registry), under the renamed names the app calls:
 * k.m is DefaultDataSourceFactory: local files itself, anything else through the base factory.
 */
package com.google.android.exoplayer2.k;

import android.content.Context;

public final class m implements f.a_2 {
    public final f.a_2 baseDataSourceFactory;

    public m(Context context, Object listener, f.a_2 baseDataSourceFactory) {
        this.baseDataSourceFactory = baseDataSourceFactory;
    }
}
