/*
 * FIFO of completion callbacks that is drained on each flush. Callbacks are removed one at a time
 * under the lock but invoked outside it. Flag c marks a flush in progress, so a nested or
 * concurrent flush returns at once while the running loop also picks up callbacks added meanwhile.
 * If no callback was ever added, a flush does nothing.
 */
package com.google.android.gms.f;

import java.util.ArrayDeque;
import java.util.Queue;

final class g<TResult>
{
    private final Object a = new Object();
    private Queue<f<TResult>> b;
    private boolean c;

    public final void a(f<TResult> callback)
    {
        synchronized (a)
        {
            if (b == null) {
                b = new ArrayDeque();
            }
            b.add(callback);
            return;
        }
    }

    public final void a(b_2<TResult> task)
    {
        synchronized (a)
        {
            if ((b == null) || (c)) {
                return;
            }
            c = true;
        }
        // Drain the queue, notifying each callback outside the lock
        while (true)
        {
            f<TResult> callback;
            synchronized (a)
            {
                callback = b.poll();
                if (callback == null)
                {
                    c = false;
                    break;
                }
            }
            callback.a(task);
        }
    }
}
