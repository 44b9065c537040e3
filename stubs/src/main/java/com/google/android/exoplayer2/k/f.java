/*
 * Stand-in for ExoPlayer 2 (not served by any registry), under the renamed names the app calls:
 * k.f is DataSource and f.a_2 its Factory.
 */
package com.google.android.exoplayer2.k;

public interface f {
    interface a_2 {
    }
}
