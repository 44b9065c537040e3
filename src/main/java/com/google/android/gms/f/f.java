/*
 * Callback contract: g calls a(task) on each queued callback when it flushes.
 */
package com.google.android.gms.f;

interface f<TResult>
{
    public abstract void a(b_2<TResult> task);
}
