/*
 * Concrete task whose state lives in c (done), d (result) and e (exception), all guarded by lock
 * a. Each completion method sets state under the lock and then flushes the callback queue g
 * outside it. A listener added after completion is queued and flushed at once by d().
 */
package com.google.android.gms.f;

import com.google.android.gms.common.internal.ac;

import java.util.concurrent.Executor;

final class h<TResult>
        extends b_2<TResult>
{
    private boolean c;
    private final Object a = new Object();
    private final g<TResult> b = new g();
    private TResult d;
    private Exception e;

    private final void c()
    {
        // Both a(...) setters call this under lock a before overwriting state, passing ac.a the
        // negated done flag.
        ac.a(!c, "Task is already complete");
    }

    private final void d()
    {
        synchronized (a)
        {
            if (!c) {
                return;
            }
        }
        b.a(this);
    }

    public final b_2<TResult> a(Executor executor, a_2<TResult> listener)
    {
        b.a(new d(executor, listener));
        d();
        return this;
    }

    public final boolean a()
    {
        synchronized (a)
        {
            // Success means complete with no exception, so a null result still counts as success.
            return (c) && (e == null);
        }
    }

    public final Exception b()
    {
        synchronized (a)
        {
            return e;
        }
    }

    /**
     * Unlike a(TResult), an already completed task makes this return false without going through
     * c(), so competing producers can each try once.
     */
    public final boolean b(TResult result)
    {
        synchronized (a)
        {
            if (c) {
                return false;
            }
            c = true;
            d = result;
        }
        b.a(this);
        return true;
    }

    public final void a(TResult result)
    {
        synchronized (a)
        {
            c();
            c = true;
            d = result;
        }
        b.a(this);
    }

    public final boolean b(Exception exception)
    {
        ac.a(exception, "Exception must not be null");
        synchronized (a)
        {
            if (c) {
                return false;
            }
            c = true;
            e = exception;
        }
        b.a(this);
        return true;
    }

    public final void a(Exception exception)
    {
        ac.a(exception, "Exception must not be null");
        synchronized (a)
        {
            c();
            c = true;
            e = exception;
        }
        b.a(this);
    }
}
