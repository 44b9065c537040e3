/*
 * Queued completion callback that, when fired, posts an e runnable to its executor; both the check
 * here and e's run lock b, so a null listener means no delivery.
 */
package com.google.android.gms.f;

import java.util.concurrent.Executor;

final class d<TResult> implements f<TResult>
{
    final Object b;
    private final Executor a;
    a_2<TResult> c;

    public d(Executor executor, a_2<TResult> listener)
    {
        b = new Object();
        a = executor;
        c = listener;
    }

    public final void a(b_2<TResult> task)
    {
        synchronized (b)
        {
            if (c == null)
            {
                return;
            }
        }
        a.execute(new e(this, task));
    }
}
