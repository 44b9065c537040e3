/*
 * Stand-in for ExoPlayer 2 (not served by any registry), under the renamed names the app calls:
 * h.h is MediaSource. The stand-in sources only carry their URI; nothing is fetched or decoded.
 */
package com.google.android.exoplayer2.h;

import android.net.Uri;

public interface h {
    Uri getUri();
}
