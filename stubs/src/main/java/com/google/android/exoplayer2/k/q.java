/*
 * Stand-in for ExoPlayer 2 (not served by any registry), under the renamed names the app calls:
 * k.q is HttpDataSource and q.a_2 its Factory.
 */
package com.google.android.exoplayer2.k;

public interface q extends f {
    interface a_2 extends f.a_2 {
    }
}
