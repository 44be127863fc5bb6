package com.dallator.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.LinkedList;

/**
 * Loads any stream from a given URL or from an opened stream specifically.
 * The loading will occur in an asynchronous manner. After loading the listener passed to
 * the load method will be called back with a {@link StreamEvent}.
 */
public class StreamLoader {

    /**
     * Default name of the thread used for each interal pool item.
     */
    public static final String STREAMLOADERTHREAD_NAME = "StreamLoaderThread";

    private String threadName;
    /**
     * Threads started and not yet finished. Changed only inside synchronized methods.
     */
    private int activeThreads;
    private int maxThreads = 4;
    private LinkedList<StreamLoaderRunnable> pendingRunnables = new LinkedList<StreamLoaderRunnable>();

    /**
     * Creates a stream loader with four threads for loading a stream.
     */
    public StreamLoader() {
        super();
    }

    /**
     * Creates a stream loader using a given number of threads
     * @param threadCount
     * 		number of threads used to load streams
     */
    public StreamLoader(final int threadCount) {
        super();
        this.maxThreads = threadCount;
    }

    /**
     * Sets how many threads to be maximum running in parallel.
     * @param maxThreads number of threads (>=1!) to be maximum currently running
     * @throws IllegalArgumentException when setting a number of threads lower than one
     */
    public synchronized void setMaxThreads(final int maxThreads) {
        if (maxThreads < 1) {
            throw new IllegalArgumentException("number of max threads may not be lower than one");
        }
        this.maxThreads = maxThreads;
    }

    /**
     * Returns the number of threads set to this stream loader
     * @return current number of threads
     */
    public int getMaxThreads() {
        return this.maxThreads;
    }

    /**
     * Sets the thread name used by all threads started by this stream loader.
     * @param name the new name of the threads
     */
    public synchronized void setStreamLoaderThreadName(final String name) {
        this.threadName = name;
    }

    /**
     * Returns the thread name used for the asynchron uploading.
     * @return current name
     */
    public String getStreamLoaderThreadName() {
        return this.threadName != null ? this.threadName : StreamLoader.STREAMLOADERTHREAD_NAME;
    }

    /**
     * Begin loading a stream from a URL as an asynchron call.
     * @param requestURL
     * 		URL of the stream to be loaded.
     * @param listener
     * 		listener to be notified about complete/errorneous loading.
     */
    public void load(final URL requestURL, final StreamListener listener) {
        startOrQueue(requestURL, null, listener);
    }

    /**
     * Begin loading a stream as an asynchron call.
     * @param stream
     * 		stream to be loaded. The stream is closed after it has been read completely.
     * @param listener
     * 		listener to be notified about complete/errorneous loading.
     */
    public void load(final InputStream stream, final StreamListener listener) {
        startOrQueue(null, stream, listener);
    }

    private synchronized void startOrQueue(final URL url, final InputStream stream, final StreamListener listener) {
        // A call without a URL or stream, or without a listener, is ignored and the listener is
        // never called.
        if ((url != null || stream != null) && listener != null) {
            final StreamLoaderRunnable runnable = new StreamLoaderRunnable(url, stream, listener);
            if (this.activeThreads < this.maxThreads) {
                this.activeThreads++;
                startThread(runnable);
            } else {
                // Added at the front and taken from the back, so queued loads start in the order
                // they were requested.
                this.pendingRunnables.addFirst(runnable);
            }
        }
    }

    final synchronized void onRunnableFinished() {
        // The freed slot is handed straight to the next queued load, so the count drops only when
        // the queue is empty.
        this.activeThreads--;

        if (!this.pendingRunnables.isEmpty()) {
            // start the next runnable in the queue
            this.activeThreads++;
            startThread(this.pendingRunnables.removeLast());
        }
    }

    private synchronized void startThread(final StreamLoaderRunnable runnable) {
        final StringBuffer buffer = new StringBuffer();
        // The suffix is the active count at start time, so different threads can share a name.
        buffer.append(getStreamLoaderThreadName()).append('-').append(this.activeThreads);
        new Thread(runnable, buffer.toString()).start();
    }

    final class StreamLoaderRunnable implements Runnable {

        private URL url;
        private InputStream stream;
        private StreamListener listener;

        StreamLoaderRunnable(final URL url, final InputStream stream, final StreamListener listener) {
            super();
            this.url = url;
            this.stream = stream;
            this.listener = listener;
        }

        /**
         * @see java.lang.Runnable#run()
         */
        public void run() {
            try {
                byte[] bytes = null;
                if (this.stream == null) {
                    // The URL is opened on the worker thread, so connection failures reach the
                    // listener through aborted.
                    this.stream = this.url.openStream();
                }
                bytes = readAll(this.stream);
                listener.completed(new StreamEvent(bytes));
            } catch (Throwable e) {
                listener.aborted(e);
            } finally {
                // Always frees the slot, so queued loads still start after a failure.
                onRunnableFinished();
            }
        }

        /**
         * Read everything in the stream
         */
        private byte[] readAll(final InputStream in) throws IOException {
            final ByteArrayOutputStream out = new ByteArrayOutputStream(8192);
            if (in != null) {
                try {
                    final byte[] bytes = new byte[8192];
                    int readBytes = -1;
                    while ((readBytes = in.read(bytes)) != -1) {
                        out.write(bytes, 0, readBytes);
                    }
                } finally {
                    in.close();
                }
            }
            return out.toByteArray();
        }
    }
}
