package com.dallator.eong.util;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;

/**
 * Opens URL streams and keeps the content of jar: URLs in a shared in-memory cache.
 */
public class CachedUrlReader {

    /**
     * Maps a URL string to a lock object while it is loading, then to its byte[] content.
     */
    private static HashMap cache = new HashMap();

    private static Object cached(String urlString) {
        synchronized (cache) {
            return cache.get(urlString);
        }
    }

    /**
     * Returns null when url is null or doCache is false; only jar: URLs are served from the cache.
     */
    public static InputStream openCachedStream(URL url, boolean doCache, String cookie) throws IOException {
        if (url != null) {
            try {
                URLConnection connection = url.openConnection();
                connection.setDefaultUseCaches(true);
                connection.setUseCaches(true);
                if (cookie != null) {
                    connection.setRequestProperty("Cookie", cookie);
                }
                if (!doCache) {
                    return null;
                }

                String urlString = url.toString();
                // only content loaded from jar: URLs is cached
                if (!urlString.startsWith("jar:")) {
                    return connection.getInputStream();
                }

                byte[] bytes = null;
                do {
                    // see if we can get a cached value
                    Object value = cached(urlString);
                    // Only the thread that puts the placeholder into the map loads the content;
                    // others wait on that placeholder.
                    if (null == value) {
                        // create a slot to hold loaded data
                        boolean owner = false;
                        synchronized (cache) { // handle race condition
                            if (null == (value = cache.get(urlString))) {
                                cache.put(urlString, value = new Object());
                                owner = true;
                            }
                        }

                        if (owner) {
                            // need to load url into cache

                            synchronized (value) { // notify waiting threads later

                                try { // load cache
                                    bytes = ReadAllStream.readFully(connection.getInputStream());
                                    synchronized (cache) {
                                        cache.put(urlString, bytes);
                                    }
                                } catch (IOException e) {
                                    // A failed load removes the placeholder so a later call can
                                    // try again, and notifyAll wakes the waiting threads.
                                    synchronized (cache) {
                                        cache.remove(urlString);
                                    }
                                    throw e;
                                } finally {
                                    value.notifyAll();
                                }
                            }
                            break;
                        }
                    } else if (value instanceof byte[]) { // we got data
                        bytes = (byte[])value;
                    } else { // wait for other thread to load value
                        synchronized (value) { // check to see if another thread just
                                                // got data

                            if (value == cached(urlString)) {
                                try { // wait for data
                                    value.wait(99);
                                } catch (InterruptedException e) {
                                    Thread.currentThread().interrupt();
                                    throw new InterruptedIOException("Interrupted while waiting for \"" + url + "\"");
                                }
                            }
                        }
                    }
                } while (null == bytes);
                return new ByteArrayInputStream(bytes);
            } catch (Exception e) {
                String msg = "Could not load \"" + url + "\"" + (cookie != null ? " (Cookie: \"" + cookie + "\")" : "") + " because the file can not be found.";
                // IOExceptions are thrown on; other exceptions are wrapped in an IOException.
                if (e instanceof IOException) {
                    throw (IOException)e;
                }
                throw new IOException(msg, e);
            }
        }
        return null;
    }

    // ======================================================================
    static class ReadAllStream extends BufferedInputStream {

        /**
         * Reads the whole stream into a byte array.
         * 
         * @param stream
         *            to read.
         * @return <code>byte[]</code> of data in <code>stream</code>.
         * @throws IOException
         *             whenever raised by <code>stream</code>.
         */
        static byte[] readFully(InputStream stream) throws IOException {
            ReadAllStream readAll = new ReadAllStream(stream);
            byte[] bytes;
            try {
                // Marking with the largest limit makes BufferedInputStream grow its buffer to keep
                // every byte read, so buf holds the whole stream after skipping.
                readAll.mark(Integer.MAX_VALUE); // keep everything read in the internal buffer
                while (0 < readAll.skip(Integer.MAX_VALUE)) { // skip until end-of-stream
                }
                bytes = new byte[readAll.count]; // copy internal buffer into result
                System.arraycopy(readAll.buf, 0, bytes, 0, readAll.count);
            } finally {
                readAll.close();
            }
            return bytes;
        }

        private ReadAllStream(InputStream stream) {
            super(stream);
        }

    } // end class ReadAllStream

}
