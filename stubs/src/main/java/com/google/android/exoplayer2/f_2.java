/*
 * Stand-in for ExoPlayer 2 (not served by any registry), under the renamed names the app calls:
 * f_2 is the ExoPlayer interface and f_2.a_2 its EventListener.
 */
package com.google.android.exoplayer2;

import com.google.android.exoplayer2.h.m;
import com.google.android.exoplayer2.j.g;

public interface f_2 {
    interface a_2 {
        /** Timeline changed. */
        void a(u timeline, Object manifest);

        /** Tracks changed. */
        void a(m trackGroups, g trackSelections);

        /** Loading started or stopped. */
        void a(boolean isLoading);

        /** Play-when-ready or playback state (1 idle, 2 buffering, 3 ready, 4 ended) changed. */
        void a(boolean playWhenReady, int playbackState);

        /** Playback failed. */
        void a(e_2 error);

        /** Position jumped (a seek was processed). */
        void a();

        /** Playback parameters changed. */
        void a(o playbackParameters);
    }
}
