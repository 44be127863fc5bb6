package com.dallator.util.imageloader;

import com.dallator.util.ResourceLoader;

import java.awt.Graphics2D;
import java.io.IOException;
import java.net.URL;
import java.util.Map;

/**
 * An image read from a URL: the data is taken from the storage (a map from URL text to bytes)
 * or read through the resource loader and stored, and then handed to each of the named image
 * classes (LoadableImage implementations) in turn until one decodes it. Names of classes that are
 * not there are skipped.
 */
public class ExternalImage implements LayoutBox {

  private final URL url;
  private LayoutBox image;
  private Throwable error;

  /**
   * Loads the image at once; the callback (may be null) runs when loading is over, whether an
   * image class decoded the data or not.
   */
  public ExternalImage(URL url, ResourceLoader loader, String[] imageClassNames, Map storage, Runnable callback) {
    this.url = url;
    try {
      byte[] data = storage != null ? (byte[])storage.get(url.toString()) : null;
      if (data == null) {
        data = loader.getContent(url);
        if (storage != null) {
          storage.put(url.toString(), data);
        }
      }
      for (int i = 0; image == null && i < imageClassNames.length; i++) {
        LoadableImage candidate = create(imageClassNames[i]);
        if (candidate != null && candidate.load(url, data)) {
          image = candidate;
        }
      }
    }
    catch (IOException e) {
      error = e;
    }
    finally {
      if (callback != null) {
        callback.run();
      }
    }
  }

  private static LoadableImage create(String className) {
    try {
      Object instance = Class.forName(className).getDeclaredConstructor().newInstance();
      return instance instanceof LoadableImage ? (LoadableImage)instance : null;
    }
    catch (ReflectiveOperationException e) {
      return null;
    }
    catch (LinkageError e) {
      return null;
    }
  }

  public URL getURL() {
    return url;
  }

  /**
   * Returns the error that kept the data from being read, or null.
   */
  public Throwable getError() {
    return error;
  }

  public int getWidth() {
    return image != null ? image.getWidth() : -1;
  }

  public int getHeight() {
    return image != null ? image.getHeight() : -1;
  }

  public boolean isLoaded() {
    return image != null && image.isLoaded();
  }

  public void paint(Graphics2D g, int x, int y) {
    if (image != null) {
      image.paint(g, x, y);
    }
  }

  public void draw(Graphics2D g, int x, int y, int width, int height) {
    if (image != null) {
      image.draw(g, x, y, width, height);
    }
  }
}
