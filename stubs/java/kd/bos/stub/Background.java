package kd.bos.stub;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.context.RequestContext;

/**
 * Stand-in of the Cosmic platform's background execution (not Kingdee code): every piece of background work
 * (thread pools, dispatched schedule tasks) runs here, on daemon threads, with the RequestContext of the
 * thread that submitted it. {@link #awaitIdle(long)} lets the runner wait until nothing is running.
 */
public final class Background {

    private static final AtomicInteger THREAD_NO = new AtomicInteger();
    private static final ExecutorService POOL = Executors.newCachedThreadPool(r -> {
        Thread thread = new Thread(r, "background-" + THREAD_NO.incrementAndGet());
        thread.setDaemon(true);
        return thread;
    });
    private static final Object LOCK = new Object();
    private static int running;

    private Background() {
    }

    /** Runs the work on a background thread, carrying the caller's RequestContext. */
    public static void submit(Runnable work) {
        RequestContext context = RequestContext.get();
        synchronized (LOCK) {
            running++;
        }
        try {
            POOL.execute(() -> {
                RequestContext.set(context);
                try {
                    work.run();
                } catch (Throwable t) {
                    Out.line("exception", t);
                    t.printStackTrace();
                } finally {
                    RequestContext.set(null);
                    finished();
                }
            });
        } catch (RuntimeException e) {
            finished();
            throw e;
        }
    }

    /**
     * Waits until no submitted work is running (work submitted by running work counts too).
     *
     * @return true when idle, false when the time ran out first
     */
    public static boolean awaitIdle(long seconds) {
        long deadline = System.currentTimeMillis() + seconds * 1000L;
        synchronized (LOCK) {
            while (running > 0) {
                long left = deadline - System.currentTimeMillis();
                if (left <= 0) {
                    return false;
                }
                try {
                    LOCK.wait(left);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return false;
                }
            }
            return true;
        }
    }

    private static void finished() {
        synchronized (LOCK) {
            running--;
            LOCK.notifyAll();
        }
    }
}
