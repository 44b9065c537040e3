/*
 * Stand-in for ExoPlayer 2 (not served by any registry), under the renamed names the app calls:
 * d.a.b_2 is the OkHttp extension's OkHttpDataSourceFactory (over the served okhttp3).
 */
package com.google.android.exoplayer2.d.a;

import com.google.android.exoplayer2.k.q;

import okhttp3.Call;

public final class b_2 implements q.a_2 {
    public b_2(Call.Factory callFactory, String userAgent, Object listener) {
    }
}
