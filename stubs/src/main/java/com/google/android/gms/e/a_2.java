/*
 * Stand-in for Play services' security provider installer (ProviderInstaller, renamed e.a_2; not
 * served for a host without Play services). The platform's own security provider stays in place.
 */
package com.google.android.gms.e;

import android.content.Context;

public class a_2 {
    /** installIfNeeded. */
    public static void a(Context context) {
    }
}
