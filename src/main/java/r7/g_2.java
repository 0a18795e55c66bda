package r7;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Job;

/**
 * Each method passes its arguments unchanged to the same-named method of BuildersKt. Java can't
 * call launch$default, so b applies its defaults as it does: mask bit 1 leaves the context
 * empty, bit 2 starts by default.
 */
public final class g_2 {

	public static Job b(CoroutineScope scope, CoroutineContext context, CoroutineStart start, Function2 block, int mask, Object marker) {
		return BuildersKt.launch(scope, (mask & 1) != 0 ? EmptyCoroutineContext.INSTANCE : context,
				(mask & 2) != 0 ? CoroutineStart.DEFAULT : start, block);
	}

	public static final Job a(CoroutineScope scope, CoroutineContext context, CoroutineStart start,
			Function2<? super CoroutineScope, ? super Continuation<? super Unit>, ? extends Object> block) {
		return BuildersKt.launch(scope, context, start, block);
	}
}
