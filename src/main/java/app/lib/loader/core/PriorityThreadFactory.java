/*
 * Names each thread with the prefix and a counter starting at 1, marks it non-daemon and gives it
 * the set priority; the atomic counter keeps names distinct when threads are requested
 * concurrently.
 */
package app.lib.loader.core;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Makes numbered non-daemon threads at one priority.
 */
public class PriorityThreadFactory implements ThreadFactory {

    private final AtomicInteger threadNumber = new AtomicInteger(1);
    private final int threadPriority;
    private final String threadNamePrefix;

    public PriorityThreadFactory(int threadPriority, String threadNamePrefix) {
        this.threadPriority = threadPriority;
        this.threadNamePrefix = threadNamePrefix;
    }

    @Override
    public Thread newThread(Runnable r) {
        Thread t = new Thread(r, threadNamePrefix + threadNumber.getAndIncrement());
        t.setDaemon(false);
        t.setPriority(threadPriority);
        return t;
    }
}
