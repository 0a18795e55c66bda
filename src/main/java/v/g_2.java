/*
 * Gives the font code three helpers: a single-thread executor, an asynchronous run that answers on
 * the caller's looper, and a blocking run with a time-out.
 */
package v;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/** The executor helpers of the font requests. */
class g_2 {

    /** One named thread at the given priority, ended after keepAliveMs without work. */
    static ThreadPoolExecutor a(String name, int priority, int keepAliveMs) {
        // With core size 0, at most one thread and an unbounded queue, the pool never has more
        // than one thread, so tasks run one at a time in the order they are submitted.
        ThreadPoolExecutor executor = new ThreadPoolExecutor(0, 1, keepAliveMs,
                TimeUnit.MILLISECONDS, new LinkedBlockingDeque<>(), runnable -> {
                    Thread thread = new Thread(runnable, name);
                    thread.setPriority(priority);
                    return thread;
                });
        // allowCoreThreadTimeOut throws IllegalArgumentException if keepAliveMs is not greater
        // than zero.
        executor.allowCoreThreadTimeOut(true);
        return executor;
    }

    /**
     * Runs the callable on the executor and hands its result (null if it threw) to the consumer
     * on the caller's looper.
     */
    static <T> void b(Executor executor, Callable<T> callable, x.a_2<T> consumer) {
        // The looper is taken on the calling thread; a caller without one, such as a plain worker
        // thread, gets its answer on the main thread.
        Looper looper = Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper();
        Handler handler = new Handler(looper);
        executor.execute(() -> {
            T result;
            try {
                result = callable.call();
            } catch (Exception e) {
                result = null;
            }
            // The result is copied into a local that is never reassigned, because the posted
            // lambda can only capture an effectively final value.
            T delivered = result;
            handler.post(() -> consumer.accept(delivered));
        });
    }

    /** Runs the callable and waits at most timeoutMs; a time-out throws InterruptedException. */
    static <T> T c(ExecutorService executor, Callable<T> callable, int timeoutMs) throws InterruptedException {
        Future<T> future = executor.submit(callable);
        try {
            // get blocks the caller for up to timeoutMs; an interrupt during the wait also throws
            // InterruptedException.
            return future.get(timeoutMs, TimeUnit.MILLISECONDS);
        } catch (ExecutionException e) {
            // The callable's own exception is rethrown unchecked, with the original as its cause.
            throw new RuntimeException(e.getCause());
        } catch (TimeoutException e) {
            // A time-out ends only the wait; the submitted task is not cancelled and keeps
            // running.
            throw new InterruptedException("timeout");
        }
    }
}
