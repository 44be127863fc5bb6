/*
 * Opens a URL as a stream, optionally sending a cookie, and keeps the full contents of jar: URLs
 * in a process-wide map so that each one is downloaded once. The first thread to ask for a jar:
 * key puts a lock object in the map, reads the bytes, and then replaces the lock with the byte
 * array. Other threads that find the lock wait on it and check the map again until bytes appear.
 * Non-jar URLs are read straight from the connection.
 */
package com.dallator.eong.util;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;

public class ResourceLoader {
   /**
    * Maps URL strings either to a byte[] once the load is done, or to a plain Object used as a
    * lock while a load is in progress.
    */
   private static HashMap cache = new HashMap();

   public static InputStream openCachedStream(final URL url, boolean cacheInJarFile, String cookie)
           throws IOException {
      if (url == null) {
         return null;
      }
      try {
         URLConnection connection = url.openConnection();
         connection.setDefaultUseCaches(true);
         connection.setUseCaches(true);

         if (cookie != null) {
            connection.setRequestProperty("Cookie", cookie);
         }

         if (!cacheInJarFile) {
            return connection.getInputStream();
         }

         String key = url.toString();

         if (!key.startsWith("jar:")) {
            return connection.getInputStream();
         }

         byte[] classBytes = null;

         do {
            Object value;
            synchronized (cache) {
               value = cache.get(key);
            }

            if (null == value) {
               boolean responsibleForLoad = false;
               Object lock;

               // Only one thread can install the lock object for a key, so exactly one thread
               // becomes responsible for loading it.
               synchronized (cache) {
                  // Someone could have put a value while we were getting the global
                  // lock.
                  if (null == (lock = cache.get(key))) {
                     // We are responsible for loading the resource
                     cache.put(key, lock = new Object());
                     responsibleForLoad = true;
                  }
               }

               if (responsibleForLoad) {
                  synchronized (lock) {
                     try {
                        classBytes = ReadAllStream.readAllBytes(connection.getInputStream());
                        // Replacing the lock with the bytes lets waiting threads pick them up on
                        // their next pass through the loop.
                        synchronized (cache) {
                           cache.put(key, classBytes);
                        }
                        return new ByteArrayInputStream(classBytes);
                     } catch (IOException ioex) {
                        // The key is removed on failure, so a later caller starts a new load
                        // instead of waiting on a lock that will never be replaced.
                        synchronized (cache) {
                           cache.remove(key);
                        }
                        throw ioex;
                     } finally {
                        // Wakes waiting threads whether the load succeeded or failed.
                        lock.notifyAll();
                     }
                  }
               }
            } else if (value instanceof byte[]) {
               classBytes = (byte[]) value;
            } else {
               synchronized (value) {
                  // Make sure that the object is still locked and no one
                  // else could have removed it.
                  Object current;
                  synchronized (cache) {
                     current = cache.get(key);
                  }
                  if (value == current) {
                     // No one should interrupt/notify but wait to be notfied.
                     try {
                        // Waits at most 99 ms and then reads the map again, so a missed notify
                        // only delays a waiter and does not block it.
                        value.wait(99);

                     } catch (InterruptedException iex) {
                        // reloop
                     }
                  }
               }
            }
         }
         // Hopefully this loop will never be touched if everything works fine
         while (null == classBytes);

         return new ByteArrayInputStream(classBytes);
      } catch (Exception e) {
         String msg = "Could not load \"" + url + "\"" + (cookie != null ? " (Cookie: \"" + cookie + "\")" : "") + " because the file can not be found.";
         if (e instanceof IOException) throw (IOException) e;
         return null;
      }
   }

   /**
    * A class to read a whole byte array stream at once.
    */
   static class ReadAllStream extends BufferedInputStream {

      /**
       * Reads the whole stream into the BufferedInputStream's own buffer. Marking with an
       * unlimited read limit makes skip buffer every byte instead of discarding it, so count ends
       * up as the total length and buf holds the data from index 0.
       */
      static byte[] readAllBytes(InputStream stream) throws IOException {
         ReadAllStream ras = new ReadAllStream(stream);
         try {
            ras.mark(Integer.MAX_VALUE);
            while (ras.skip(Integer.MAX_VALUE) > 0) {
               // just looping
            }
            byte[] result = new byte[ras.count];
            System.arraycopy(ras.buf, 0, result, 0, ras.count);
            return result;
         } finally {
            ras.close();
         }
      }

      private ReadAllStream(InputStream stream) {
         super(stream);
      }
   }
}
