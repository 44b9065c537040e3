/*
 * Stand-in for ExoPlayer 2 (not served by any registry), under the renamed names the app calls:
 * j.c_2 is DefaultTrackSelector and c_2.a_2 its Parameters; nothing is decoded, so no track is selected.
 */
package com.google.android.exoplayer2.j;

public class c_2 {
    private a_2 parameters = new a_2();

    public c_2(com.google.android.exoplayer2.j.a_2.a_3 adaptiveTrackSelectionFactory) {
    }

    /** getParameters. */
    public a_2 a() {
        return parameters;
    }

    /** setParameters. */
    public void a(a_2 parameters) {
        this.parameters = parameters;
    }

    public static final class a_2 {
        /** A copy preferring the given language. */
        public a_2 a(String language) {
            return new a_2();
        }
    }
}
