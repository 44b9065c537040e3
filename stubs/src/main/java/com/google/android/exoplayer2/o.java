/*
 * Stand-in for ExoPlayer 2 (not served by any registry), under the renamed names the app calls:
 * o is PlaybackParameters (speed and pitch).
 */
package com.google.android.exoplayer2;

public class o {
    public final float speed;
    public final float pitch;

    public o(float speed, float pitch) {
        this.speed = speed;
        this.pitch = pitch;
    }
}
