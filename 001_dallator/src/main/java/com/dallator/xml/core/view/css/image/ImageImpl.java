package com.dallator.xml.core.view.css.image;

import com.dallator.util.StreamEvent;
import com.dallator.util.StreamListener;
import com.dallator.util.StreamLoader;
import com.dallator.util.exceptions.DallaTorException;
import com.dallator.xml.core.view.css.ViewRoot;

import java.awt.Graphics2D;
import java.net.URL;
import java.util.ArrayList;

/**
 * An internal, platform-independent implementation of a CSS Image.
 * This image loads the image as an independent stream,
 * as bytes, using the given {@link StreamLoader}.
 * Then the image-data is fed into the {@link ImageCreator}s
 * to decode it into an image which is
 * used for drawing the image.
 */
public class ImageImpl implements Image {

  /**
   * The object used for synchronization.
   */
  private final Object lock = new Object();

  /**
   * The blocking attribute
   */
  private final boolean blocking;

  /**
   * Indicates whether loading has been finished completely.
   * Use in conjunction with 'lock' ...
   */
  private boolean finished;

  /**
   * Indicates whether loading has failed.
   */
  private boolean failed;

  /**
   * The maybe loaded (or not yet loaded image) object.
   */
  private Image image;
  
  /** The intrinsic size of the loaded image, or -1 if not loaded. */
  private int width = -1, height = -1;
  
  /**
   * Holds the registered load listeners
   * or null, if no listeners are set.
   */
  private ArrayList<ImageLoadListener> listeners;

  /**
   * Creates a new image and starts loading it.
   * When blocking is true, then accesses of the image properties
   * block until the resource is loaded.
   * @param sourceURL The URL of the image source
   * @param streamLoader The loader used to retrieve the image data
   * @param imageCreators The creators tried in turn to decode the image data
   * @param blocking Whether accesses of the image properties wait for the loading
   * @param viewRoot The view root used for logging
   */
  public ImageImpl(URL sourceURL, StreamLoader streamLoader, ImageCreator[] imageCreators,
      boolean blocking, ViewRoot viewRoot)  {
    this.blocking = blocking;
    // Loading may complete on another thread or synchronously inside this call; the lock-guarded
    // setters handle either case.
    streamLoader.load(sourceURL, new StreamLoaderListener(viewRoot, sourceURL, imageCreators));
  }

  /**
   * Notifies this implementation of a loaded image.
   */
  final void setLoadedImage(URL absoluteURL, byte[] data, Image img) {
    synchronized (lock) {
      // Only the first outcome counts; a later completion or abort is ignored.
      if (finished) return;
      finished = true;
      failed = false;
      try {
        this.image = img;
        this.width = img.getIntrinsicWidth();
        this.height = img.getIntrinsicHeight();
        // Listeners run while the lock is held, so they must not block waiting on this image from
        // another thread.
        notifyChanged();
      } finally {
        // Waiters exist only for blocking images, so non-blocking ones skip the notify.
        if (blocking) {
          lock.notifyAll();
        }
      }
    }
  }

  /**
   * Notifies this implementation of a failed image loading.
   */
  final void setLoadFailed(URL absoluteURL, Throwable ex, byte[] data, ViewRoot viewRoot) {
    synchronized (lock) {
      if (finished) return;
      finished = true;
      failed = true; 
      try {
        image = null;
        width = -1;
        height = -1;
        if (ex != null) {
          viewRoot.getLog().resourceWarning("Image %%url%% could not be loaded", absoluteURL.toString(),
              ex);
          // Throwables that are not Exceptions, such as Errors, also terminate the whole
          // rendering, besides being logged.
          if (!(ex instanceof Exception)) {
            viewRoot.setTerminatingException(
                new DallaTorException("Error during image loading: " + ex, ex));
          }
        } else {
          viewRoot.getLog().resourceWarning("Image %%url%% (" +
              ((data != null) ? Integer.toString(data.length) : "0") + " bytes) could not be decoded.",  absoluteURL.toString(), null );
        }
        notifyAborted();
      } finally {
        if (blocking) {
          lock.notifyAll();
        }
      }
    }
  }

  /**
   * Waits until the image loading has finished, if this image is blocking.
   */
  private final void waitUntilLoaded() {
    if (blocking) {
      synchronized (lock) {
        // Interrupts are swallowed and the wait continues, so a blocking getter returns only once
        // loading has finished.
        while (!finished) {
          try {
            lock.wait();
          } catch (InterruptedException ex) {
          }
        }
      }
    }
  }

  /**
   * @return Tells whether the image has an actual intrinsic width.
   */
  public boolean hasIntrinsicWidth() {
    return true;
  }

  /**
   * @return Tells whether the image has an actual intrinsic height.
   */
  public boolean hasIntrinsicHeight() {
    return true;
  }

  /**
   * Retrieves the intrinsic width.
   * The image is discarded on negative or null values instead
   * of treating these in a fall-back manner.
   * @return The intrinsic width of the image or -1
   * if hasIntrinsicWidth() returns <code>false</code>.
   */
  public int getIntrinsicWidth() {
    waitUntilLoaded();
    return width;
  }

  /**
   * Retrieves the intrinsic height.
   * The image is discarded on negative or null values instead
   * of treating these in a fall-back manner.
   * @return The intrinsic height of the image or -1
   * if hasIntrinsicHeight() returns <code>false</code>.
   */
  public int getIntrinsicHeight() {
    waitUntilLoaded();
    return height;
  }

  /**
   * Fetch the image to draw.
   * @return The decoded image, or <code>null</code>
   * if not loaded yet.
   */
  public Image getInternalImage() {
    // Not synchronized and does not wait, so it may return null even for a blocking image that is
    // still loading.
    return image;
  }

  /**
   * Draws the image, if it has been loaded.
   * @param g The graphics destination
   * @param left Left offset of the drawing destination. Typically
   * <code>(float) left() + paddingLeft + borderLeft</code>.
   * @param top Top offset of the drawing destination.
   * @param w Final width of the image (which might result
   * from the intrinsic size and crop).
   * @param h Final height of the image.
   */
  public void draw(Graphics2D g, float left, float top, float w, float h) {
    if (image != null) {
      image.draw(g, left, top, w, h);
    }
  }

  /**
   * Adds a listener.
   * It is not an error if this image might be currently been loaded
   * or if it has already been loaded (in the second case, the listener
   * will be notified immediately in the same thread).
   * The listener can be removed, using {@link #removeListener(ImageLoadListener)}.
   */
  final void addListener(ImageLoadListener listener) {
    synchronized (lock) {
      // A late listener is answered immediately with the final outcome instead of being stored, so
      // it can never miss the notification.
      if (finished) {
        if (failed) {
          listener.aborted();
        } else {
          listener.changed();
        }
      } else {
        if (listeners == null) {
          listeners = new ArrayList<ImageLoadListener>();
        }
        listeners.add(listener);
      }
    }
  }

  /**
   * Removes a load listener.
   * @param listener The ImageLoadListener to remove
   */
  final void removeListener(ImageLoadListener listener) {
    synchronized (lock) {
      if (listeners != null) {
        listeners.remove(listener);
      }
    }
  }

  /**
   * Notifies the change of this image.
   * The listener will be notified in the current thread.
   * The listener can be removed, using {@link #removeListener(ImageLoadListener)}.
   */
  private void notifyChanged() {
    if (listeners != null) {
      int l = listeners.size();
      for (int i = 0; i < l; i++) {
        listeners.get(i).changed();
      }
    }
  }

  private void notifyAborted() {
    // Like notifyChanged, this is called only with the lock held.
    if (listeners != null) {
      int l = listeners.size();
      for (int i = 0; i < l; i++) {
        listeners.get(i).aborted();
      }
    }
  }

  final class StreamLoaderListener implements StreamListener {

    private final ViewRoot viewRoot;
    private final URL url;
    private final ImageCreator[] imageCreators;

    public StreamLoaderListener(ViewRoot viewRoot, URL url, ImageCreator[] imageCreators) {
      this.viewRoot = viewRoot;
      this.url = url;
      this.imageCreators = imageCreators;
    }

    public void completed(StreamEvent event) {
      byte[] data = event.getData();
      Image newImage = decodeImage(data);
      if (newImage != null) {
        setLoadedImage(url, data, newImage);
      } else {
        setLoadFailed(url, null, data, viewRoot);
      }
    }

    public void aborted(Throwable exception) {
      setLoadFailed(url, exception, null, viewRoot);
    }

    /**
     * Creators are tried in order. A result without a positive intrinsic width and height counts
     * as undecodable, and the next creator is tried.
     */
    private Image decodeImage(byte[] imageData) {
      for (int i = 0; i < imageCreators.length; i++) {
        try {
          Image img = imageCreators[i].createImage(url, imageData, viewRoot);
          if (img != null && img.getIntrinsicWidth() > 0 && img.getIntrinsicHeight() > 0) {
            return img;
          }
        } catch (Exception ex) {
          // silently ignored
        } catch (Throwable ex) {
          // An Error from a creator flags the rendering as terminating, yet the loop still goes on
          // to the remaining creators.
          viewRoot.setTerminatingException(new DallaTorException(
              "Error during image decoding: " + ex, ex));
        }
      }
      return null;
    }

  }

}
