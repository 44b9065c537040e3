/*
 * Checks completion rules on c_2 and the b_2 its a() returns, with listeners run on the calling
 * thread. A listener added before or after completion is called once. A second completion is
 * refused or throws. A failed task keeps the exact exception it was failed with.
 */
package com.google.android.gms.f;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import org.junit.Test;

/** A task completes once, and each listener hears of it once. */
public class TaskCompletionTest
{
    /**
     * Runs each listener at once on the calling thread, so an assertion right after a call already
     * sees that listener's effect.
     */
    private final Executor direct = Runnable::run;

    @Test
    public void listenersAreCalledOnceAlsoWhenAddedAfterCompletion()
    {
        c_2<String> source = new c_2<>();
        b_2<String> task = source.a();
        List<String> calls = new ArrayList<>();
        task.a(direct, t -> calls.add("before"));
        assertFalse(task.a());

        source.a("done");
        assertTrue(task.a());
        assertEquals(List.of("before"), calls);

        // This listener is added after completion and must run as soon as it is added, without
        // repeating the earlier one.
        task.a(direct, t -> calls.add("after"));
        assertEquals(List.of("before", "after"), calls);
    }

    @Test
    public void aSecondCompletionIsRefused()
    {
        c_2<String> source = new c_2<>();
        // The b(...) overloads report a refused completion by returning false; a(...) is expected
        // to throw IllegalStateException instead.
        assertTrue(source.b("first"));
        assertFalse(source.b("second"));
        assertFalse(source.b(new Exception("late")));
        try {
            source.a("third");
            fail("completing twice must throw");
        } catch (IllegalStateException expected) {
        }
    }

    @Test
    public void aFailedTaskReportsItsException()
    {
        c_2<String> source = new c_2<>();
        Exception failure = new Exception("failed");
        List<b_2<String>> seen = new ArrayList<>();
        source.a().a(direct, seen::add);
        source.a(failure);
        assertFalse(source.a().a());
        assertSame(failure, source.a().b());
        assertEquals(1, seen.size());
        try {
            // The cast selects the Exception overload of b, which must reject null with
            // NullPointerException even though the task is already finished.
            source.b((Exception) null);
            fail("a null exception must be refused");
        } catch (NullPointerException expected) {
        }
    }
}
