/*
 * Runs compute on a separate thread and hands its result back. The constructor builds the thread
 * without starting it, and start launches it. When compute returns, its value is stored, the
 * thread reference is cleared and onFinished is queued on the Swing event thread. The
 * ThreadHolder, shared under its own lock, also serves as the "still running" flag that
 * awaitResult and cancel read.
 */
package com.dallator.util.swing;

import javax.swing.SwingUtilities;

public abstract class BackgroundWorker {
	private static class ThreadHolder {
		private Thread thread;

		ThreadHolder(final Thread thread) {
			this.thread = thread;
		}

		synchronized Thread getThread() {
			return thread;
		}

		synchronized void clearThread() {
			thread = null;
		}
	}

	private Object result;
	private ThreadHolder worker;

	protected synchronized Object getResult() {
		return result;
	}

	private synchronized void setResult(final Object result) {
		this.result = result;
	}

	public abstract Object compute();

	public void onFinished() {
		// empty
	}

	public void cancel() {
		final Thread thread = worker.getThread();
		if (thread != null) {
			thread.interrupt();
		}
		worker.clearThread();
	}

	public Object awaitResult() {
		while (true) {
			final Thread thread = worker.getThread();
			if (thread == null) {
				return getResult();
			}
			try {
				thread.join();
			} catch (final InterruptedException exc) {
				Thread.currentThread().interrupt();
				return null;
			}
		}
	}

	public BackgroundWorker() {
		final Runnable finishedRunnable = new Runnable() {
			public void run() {
				onFinished();
			}
		};

		final Runnable workRunnable = new Runnable() {
			public void run() {
				// If compute throws, the finally block still clears the thread so awaitResult
				// stops waiting, but onFinished is never scheduled.
				try {
					setResult(compute());
				} finally {
					worker.clearThread();
				}

				SwingUtilities.invokeLater(finishedRunnable);
			}
		};

		final Thread thread = new Thread(workRunnable);
		worker = new ThreadHolder(thread);
	}

	public void start() {
		final Thread thread = worker.getThread();
		if (thread != null) {
			thread.start();
		}
	}
}
