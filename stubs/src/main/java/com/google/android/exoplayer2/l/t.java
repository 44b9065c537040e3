/*
 * Stand-in for ExoPlayer 2 (not served by any registry), under the renamed names the app calls:
 * l.t is Util (content type from a file name, user agent).
 */
package com.google.android.exoplayer2.l;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.Locale;

public final class t {
    private t() {
    }

    /** Content type of a file name: 0 DASH, 1 SmoothStreaming, 2 HLS, 3 anything else. */
    public static int i(String fileName) {
        String name = fileName.toLowerCase(Locale.US);
        if (name.endsWith(".mpd")) {
            return 0;
        } else if (name.endsWith(".ism") || name.endsWith(".isml") || name.contains(".ism/")) {
            return 1;
        } else if (name.endsWith(".m3u8")) {
            return 2;
        }
        return 3;
    }

    /** "appName/versionName (Linux;Android release)". */
    public static String a(Context context, String applicationName) {
        String versionName;
        try {
            versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            versionName = "?";
        }
        return applicationName + "/" + versionName + " (Linux;Android " + Build.VERSION.RELEASE + ")";
    }
}
