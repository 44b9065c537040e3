/*
 * Producer-side wrapper that owns one h task and forwards each completion call to it, while a()
 * hands consumers the read-only b_2 view.
 */
package com.google.android.gms.f;

public class c_2<TResult> {

    private final h<TResult> a = new h<>();

    public b_2<TResult> a() {
        return a;
    }

    public void a(TResult result) {
        a.a(result);
    }

    public boolean b(TResult result) {
        return a.b(result);
    }

    public void a(Exception exception) {
        a.a(exception);
    }

    public boolean b(Exception exception) {
        return a.b(exception);
    }
}
