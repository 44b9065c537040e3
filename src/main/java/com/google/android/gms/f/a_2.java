package com.google.android.gms.f;

/**
 * Completion listener of a task: h hands each one to d, which calls it once the task is complete.
 */
public interface a_2<TResult>
{
    public abstract void a(b_2<TResult> task);
}
