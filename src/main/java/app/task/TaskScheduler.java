/*
 * Fixes ThreadPoolExecutor's time unit to seconds and its queue to an unbounded
 * LinkedBlockingQueue. Because that queue never fills, tasks beyond corePoolSize running threads
 * wait in it rather than starting extra threads.
 */
package app.task;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * A thread pool of core and maximum size whose idle extra threads end after keepAliveSeconds;
 * submitted tasks wait in an unbounded queue.
 */
public class TaskScheduler extends ThreadPoolExecutor {

    public TaskScheduler(int corePoolSize, int maximumPoolSize, long keepAliveSeconds) {
        super(corePoolSize, maximumPoolSize, keepAliveSeconds, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
    }
}
