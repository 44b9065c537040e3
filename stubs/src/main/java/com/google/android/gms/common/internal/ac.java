package com.google.android.gms.common.internal;

/**
 * Stand-in for Play services' precondition helper (not served by any registry under this name):
 * the state and null checks that com.google.android.gms.f.h calls.
 */
public final class ac
{
    private ac()
    {
    }

    public static void a(boolean expression, Object errorMessage)
    {
        if (!expression) {
            throw new IllegalStateException(String.valueOf(errorMessage));
        }
    }

    public static <T> T a(T reference, Object errorMessage)
    {
        if (reference == null) {
            throw new NullPointerException(String.valueOf(errorMessage));
        }
        return reference;
    }
}
