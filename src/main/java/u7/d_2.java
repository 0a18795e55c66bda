/*
 * Gives Java callers a static entry to the kotlinx.coroutines flow builder, turning a suspending
 * block that receives a FlowCollector into a cold Flow.
 */
package u7;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.flow.Flow;
import kotlinx.coroutines.flow.FlowCollector;
import kotlinx.coroutines.flow.FlowKt;

public final class d_2 {
    /**
     * Only forwards block to FlowKt.flow and returns its result.
     */
    public static final <T> Flow<T> a(Function2<? super FlowCollector<? super T>, ? super Continuation<? super Unit>, ? extends Object> block) {
        return FlowKt.flow(block);
    }
}
