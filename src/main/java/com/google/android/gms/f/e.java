/*
 * Runnable posted to d's executor; under d's lock it passes the task to d's listener if one is
 * still set.
 */
package com.google.android.gms.f;

final class e
        implements Runnable
{
    private b_2 a;
    private d b;

    e(d callback, b_2 task)
    {
        b = callback;
        a = task;
    }

    public final void run()
    {
        synchronized (b.b)
        {
            if (b.c != null) {
                b.c.a(a);
            }
            return;
        }
    }
}
