/*
 * Provides an executor with one worker thread whose work queue holds a single pending task. A
 * newly submitted task replaces any task still waiting, while a task that is already running is
 * not affected, so at most one task runs and one waits.
 */
package com.dallator.eong.util;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class SingleThreadExecutor extends ThreadPoolExecutor {
    public SingleThreadExecutor() {
        super(1, 1, Long.MAX_VALUE, TimeUnit.DAYS, new LatestTaskQueue());
    }

    // Holds at most one pending task; a newer task replaces the waiting one
    private static class LatestTaskQueue<E> extends ArrayBlockingQueue<E> {
        public LatestTaskQueue() {
            super(1);
        }

        @Override
        public synchronized boolean add(E o) {
            // Clearing first guarantees that the capacity-one queue has room, so the insert
            // succeeds and the newest task wins. The methods are synchronized so that the clear
            // and the insert happen together.
            if (!isEmpty()) {
                clear();
            }
            return super.add(o);
        }

        @Override
        public synchronized boolean offer(E o, long timeout, TimeUnit unit) throws InterruptedException {
            if (!isEmpty()) {
                clear();
            }
            return super.offer(o, timeout, unit);
        }

        @Override
        public synchronized boolean offer(E o) {
            if (!isEmpty()) {
                clear();
            }
            return super.offer(o);
        }

        @Override
        public synchronized void put(E o) throws InterruptedException {
            if (!isEmpty()) {
                clear();
            }
            super.put(o);
        }
    }
}
