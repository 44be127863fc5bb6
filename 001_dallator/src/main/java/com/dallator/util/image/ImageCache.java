package com.dallator.util.image;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * The image data a view has loaded, by URL, so that an image used several times is read once;
 * and whether the view loads images synchronously.
 */
public class ImageCache {

  private final Map storage = Collections.synchronizedMap(new HashMap());
  private boolean synchronousLoading;

  /**
   * Creates the cache of a view root (the owner is not kept).
   */
  public ImageCache(Object owner) {
  }

  /**
   * Returns the map from URL text to the loaded bytes.
   */
  public Map getStorage() {
    return storage;
  }

  public boolean isSynchronousLoading() {
    return synchronousLoading;
  }

  public void setSynchronousLoading(boolean synchronousLoading) {
    this.synchronousLoading = synchronousLoading;
  }

  /**
   * Forgets all loaded image data.
   */
  public void clear() {
    storage.clear();
  }

  /**
   * Takes over the loading mode and the loaded data of the other cache.
   */
  public void copyFrom(ImageCache other) {
    if (other != null && other != this) {
      synchronousLoading = other.synchronousLoading;
      synchronized (other.storage) {
        storage.putAll(other.storage);
      }
    }
  }
}
