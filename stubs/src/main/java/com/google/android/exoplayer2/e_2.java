/*
 * Stand-in for ExoPlayer 2 (not served by any registry), under the renamed names the app calls:
 * e_2 is ExoPlaybackException: a is its type (0 source, 1 renderer, 2 unexpected).
 */
package com.google.android.exoplayer2;

import java.io.IOException;

public final class e_2 extends Exception {
    public final int a;

    e_2(int type, Throwable cause) {
        super(cause);
        this.a = type;
    }

    static e_2 source(IOException cause) {
        return new e_2(0, cause);
    }

    /** The source's IOException (type 0). */
    public IOException a() {
        return (IOException) getCause();
    }

    /** The renderer's exception (type 1). */
    public Exception b() {
        return (Exception) getCause();
    }

    /** The unexpected RuntimeException (type 2). */
    public RuntimeException c() {
        return (RuntimeException) getCause();
    }
}
