/*
 * Calls g_2, r1_2 and u7.d_2 from Java, passing lambdas as coroutine blocks, and checks the
 * results only through kotlinx.coroutines' own Job and Flow methods. Each test builds its own
 * scope and jobs, so nothing is shared between tests.
 */
package r7;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;

import kotlin.Unit;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CompletableJob;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.Job;
import kotlinx.coroutines.flow.Flow;

import org.junit.Test;

/** r7.g_2 and r1_2 on kotlinx.coroutines' jobs, u7.d_2 on its flows. */
public class CoroutinesTest {

    @Test
    public void launchRunsItsBlockWithGivenOrDefaultArguments() {
        // The unconfined dispatcher runs a started coroutine in the calling thread until it first
        // suspends, so blocks that never suspend have finished when the call returns; that is why
        // isCompleted can be asserted at once.
        CoroutineScope scope = CoroutineScopeKt.CoroutineScope(Dispatchers.getUnconfined());
        List<String> ran = new ArrayList<>();
        Job job = g_2.a(scope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, (s, continuation) -> {
            ran.add("a");
            return Unit.INSTANCE;
        });
        // With CoroutineStart.LAZY this block must not run yet, so the list still holds only a
        // after this call.
        Job lazy = g_2.b(scope, null, CoroutineStart.LAZY, (s, continuation) -> {
            ran.add("b");
            return Unit.INSTANCE;
        }, 1, null);
        assertTrue(job.isCompleted());
        assertEquals(List.of("a"), ran);
        // start returns true because this call is the one that starts the lazy job, and its block
        // then runs at once on the unconfined dispatcher.
        assertTrue(lazy.start());
        // With null for both context and start and 3 as the trailing int, the test expects a job
        // that has already run, as in the DEFAULT case.
        Job byDefault = g_2.b(scope, null, null, (s, continuation) -> {
            ran.add("c");
            return Unit.INSTANCE;
        }, 3, null);
        assertTrue(byDefault.isCompleted());
        assertEquals(List.of("a", "b", "c"), ran);
    }

    @Test
    public void jobsCancelAndEnsureActive() {
        CompletableJob parent = r1_2.b(null, 1, null);
        CompletableJob child = r1_2.a(parent);
        r1_2.f(child);
        r1_2.e(child);
        // Before this cancel, f on the child and e on the child returned normally; afterwards the
        // child is cancelled along with its parent, and f and e throw CancellationException.
        r1_2.c(parent, new CancellationException("stop"));
        assertTrue(parent.isCancelled());
        assertTrue(child.isCancelled());
        assertThrows(CancellationException.class, () -> r1_2.f(child));
        assertThrows(CancellationException.class, () -> r1_2.e(parent));

        // Mask bit 1 leaves the parent out.
        CompletableJob fresh = r1_2.a(null);
        // Called with 0, the existing job becomes the new job's parent.
        assertSame(fresh, r1_2.b(fresh, 0, null).getParent());
        CompletableJob free = r1_2.b(fresh, 1, null);
        assertNull(free.getParent());
        // Cancelling free leaves fresh active, which holds only because free was created without a
        // parent.
        r1_2.d(free, new CancellationException("ignored"), 1, null);
        assertTrue(free.isCancelled());
        assertFalse(fresh.isCancelled());
    }

    @Test
    public void flowEmitsWhatItsBlockEmits() throws InterruptedException {
        // The block emits twice and returns the second emit's result as its own; the collector
        // must see both values in order.
        Flow<String> flow = u7.d_2.a((collector, continuation) -> {
            collector.emit("first", continuation);
            return collector.emit("second", continuation);
        });
        List<String> collected = new ArrayList<>();
        // runBlocking holds the test thread until collection ends, so the list is complete when
        // the assertion runs.
        BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, (scope, continuation) ->
                flow.collect((value, c) -> {
                    collected.add(value);
                    return Unit.INSTANCE;
                }, continuation));
        assertEquals(List.of("first", "second"), collected);
    }
}
