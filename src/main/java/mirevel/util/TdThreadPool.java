/*
 * Thread pool without a task queue: the SynchronousQueue hands each task straight to a thread, so
 * new threads start up to max and tasks beyond that are rejected; idle threads above min end after
 * 60 seconds.
 */
package mirevel.util;

import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * 线程不够时新开线程, 到最大数后拒绝
 */
public class TdThreadPool extends ThreadPoolExecutor {
    public TdThreadPool() {
        // With 0 to Integer.MAX_VALUE threads, this pool in effect never rejects.
        this(0, Integer.MAX_VALUE);
    }

    private TdThreadPool(int min, int max) {
        super(min, max, 60, TimeUnit.SECONDS, new SynchronousQueue<Runnable>());
    }

    public static TdThreadPool createThreadPool(int min, int max) {
        return new TdThreadPool(min, max);
    }
}
