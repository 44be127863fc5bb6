package com.dallator.eong.util;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * This is a simple Executor that will only execute the latest submitted task. If
 * an earlier not yet executed task was submitted it will be dropped.
 */
public class LatestTaskExecutor extends ThreadPoolExecutor {

	public LatestTaskExecutor() {
		// One worker thread and a queue of one slot, so only the newest waiting task survives.
		super(1, 1, Long.MAX_VALUE, TimeUnit.DAYS, new LatestOnlyQueue());
	}

	@SuppressWarnings("serial")
	private static class LatestOnlyQueue<E> extends ArrayBlockingQueue<E> {

		// Although one would think that during each step only one method of an ArrayBlockingQueue would be called
		// by the ThreadPoolExecutor, it is safer to
		// (a) expect all methods to be called from different threads
		// (b) make sure all methods in the list are overridden
		// (c) synchronize each method.

		public LatestOnlyQueue() {
			// Capacity one: every insert first clears the slot, dropping any task that has not
			// started yet.
			super(1);
		}

		@Override
		public synchronized boolean add(E e) {
			// override to empty queue before adding e
			if (!isEmpty())
				clear();
			return super.add(e);
		}

		@Override
		public synchronized boolean offer(E e, long timeout, TimeUnit unit) throws InterruptedException {
			// override to empty queue before adding e
			if (!isEmpty())
				clear();
			return super.offer(e, timeout, unit);
		}

		@Override
		public synchronized boolean offer(E e) {
			// override to empty queue before adding e
			if (!isEmpty())
				clear();
			return super.offer(e);
		}

		@Override
		public synchronized void put(E e) throws InterruptedException {
			// override to empty queue before adding e
			if (!isEmpty())
				clear();
			super.put(e);
		}
	}

	public void stopNow() {
		shutdownNow();
	}

}
