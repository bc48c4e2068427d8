/*
 * Every task goes straight to Background; the returned executor ignores its name and thread count,
 * and counts running tasks so awaitTermination waits for them.
 */
package kd.bos.threads;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.AbstractExecutorService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

import kd.bos.stub.Background;

/**
 * Stand-in of the Cosmic platform's ThreadPools (not Kingdee code): all work runs through
 * {@link Background}, which carries the caller's RequestContext and lets the runner wait for it.
 */
public final class ThreadPools {

    private ThreadPools() {
    }

    public static void executeOnceIncludeRequestContext(String name, Runnable task) {
        Background.submit(task);
    }

    public static ExecutorService newExecutorService(String poolName, int threads) {
        return new BackgroundExecutorService();
    }

    /** 提交到 Background 的线程池；关闭后不再接收任务。 */
    private static final class BackgroundExecutorService extends AbstractExecutorService {

        private volatile boolean shutdown;
        private int active;

        @Override
        public void execute(Runnable command) {
            synchronized (this) {
                if (shutdown) {
                    throw new RejectedExecutionException("pool is shut down");
                }
                active++;
            }
            Background.submit(() -> {
                try {
                    command.run();
                } finally {
                    synchronized (this) {
                        active--;
                        notifyAll();
                    }
                }
            });
        }

        @Override
        public synchronized void shutdown() {
            shutdown = true;
        }

        @Override
        public synchronized List<Runnable> shutdownNow() {
            // Unlike the usual JDK executors, shutdownNow here interrupts no running task; each
            // one runs to completion.
            shutdown = true;
            return Collections.emptyList();
        }

        @Override
        public boolean isShutdown() {
            return shutdown;
        }

        @Override
        public synchronized boolean isTerminated() {
            return shutdown && active == 0;
        }

        @Override
        public synchronized boolean awaitTermination(long timeout, TimeUnit unit) throws InterruptedException {
            long deadline = System.nanoTime() + unit.toNanos(timeout);
            while (!isTerminated()) {
                long left = TimeUnit.NANOSECONDS.toMillis(deadline - System.nanoTime());
                if (left <= 0) {
                    return false;
                }
                wait(left);
            }
            return true;
        }
    }
}
