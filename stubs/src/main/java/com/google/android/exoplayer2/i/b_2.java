/*
 * Stand-in for ExoPlayer 2 (not served by any registry), under the renamed names the app calls:
 * i.b_2 is Cue, one piece of subtitle text.
 */
package com.google.android.exoplayer2.i;

public class b_2 {
    public final CharSequence text;

    public b_2(CharSequence text) {
        this.text = text;
    }
}
