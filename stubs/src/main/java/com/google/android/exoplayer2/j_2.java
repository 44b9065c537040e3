/*
 * Stand-in for ExoPlayer 2 (not served by any registry), under the renamed names the app calls:
 * j_2 is Format; f is its sample MIME type.
 */
package com.google.android.exoplayer2;

public class j_2 {
    public final String f;

    public j_2(String sampleMimeType) {
        this.f = sampleMimeType;
    }
}
