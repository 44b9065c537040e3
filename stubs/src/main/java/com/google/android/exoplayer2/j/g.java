/*
 * Stand-in for ExoPlayer 2 (not served by any registry), under the renamed names the app calls:
 * j.g is TrackSelectionArray: a is its length, a(int) one selection.
 */
package com.google.android.exoplayer2.j;

public final class g {
    public final int a;
    private final f[] selections;

    public g(f... selections) {
        this.selections = selections;
        this.a = selections.length;
    }

    public f a(int index) {
        return selections[index];
    }
}
