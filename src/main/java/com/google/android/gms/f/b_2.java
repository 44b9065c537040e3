/*
 * Abstract result holder: a() reports success, b() the failure exception, and listener
 * registration throws unless a subclass overrides it.
 */
package com.google.android.gms.f;

import java.util.concurrent.Executor;

public abstract class b_2<TResult>
{
    public abstract boolean a();

    public abstract Exception b();

    public b_2<TResult> a(Executor executor, a_2<TResult> onCompleteListener)
    {
        throw new UnsupportedOperationException("addOnCompleteListener is not implemented");
    }
}
