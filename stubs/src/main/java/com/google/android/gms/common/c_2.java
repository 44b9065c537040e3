/*
 * Stand-in for Play services' availability check (GoogleApiAvailability, renamed c_2; not served
 * for a host without Play services). Answers whether the Play services package is installed:
 * 0 (SUCCESS) when it is, 1 (SERVICE_MISSING) when not.
 */
package com.google.android.gms.common;

import android.content.Context;
import android.content.pm.PackageManager;

public class c_2 {
    private static final c_2 INSTANCE = new c_2();

    public static c_2 a() {
        return INSTANCE;
    }

    /** isGooglePlayServicesAvailable. */
    public int a(Context context) {
        try {
            context.getPackageManager().getPackageInfo("com.google.android.gms", 0);
            return 0;
        } catch (PackageManager.NameNotFoundException e) {
            return 1;
        }
    }
}
