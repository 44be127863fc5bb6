/*
 * The images a view root has loaded by URL, each loaded once (on the stream loader's thread,
 * with the getters of the image waiting for the result) and decoded by the AWT image creator or,
 * for TIFF, by Batik.
 * A pool can take over the images of another one, so that a print view need not load them again.
 */
package com.dallator.xml.core.view.css.image;

import com.dallator.util.StreamLoader;
import com.dallator.util.url.ImportHandler;
import com.dallator.xml.core.view.css.ViewRoot;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class ImagePool {

  private static final ImageCreator[] IMAGE_CREATORS = { new AWTImageCreator(true), new BatikTiffImageCreator() };

  private final ViewRoot viewRoot;
  private final Map images = Collections.synchronizedMap(new HashMap());
  private final StreamLoader streamLoader = new StreamLoader();

  public ImagePool(final ViewRoot viewRoot) {
    this.viewRoot = viewRoot;
  }

  /**
   * The image at the URL, loaded on first use.
   */
  public ImageImpl getImage(final URL url) {
    synchronized (images) {
      ImageImpl image = (ImageImpl) images.get(url.toString());
      if (image == null) {
        image = new ImageImpl(url, streamLoader, IMAGE_CREATORS, true, viewRoot);
        images.put(url.toString(), image);
      }
      return image;
    }
  }

  /**
   * The Java image at the URI (resolved against the base URI), or null when it cannot be loaded
   * or is no Java image.
   */
  public java.awt.Image getAWTImg(final String baseURI, final String uri) {
    try {
      final ImageImpl loading = getImage(ImportHandler.resolveUrl(baseURI, uri));
      // the size getters of a pool image wait until loading is over
      loading.getIntrinsicWidth();
      final Image image = loading.getInternalImage();
      return image instanceof JavaImg ? ((JavaImg) image).getJavaImage() : null;
    } catch (MalformedURLException e) {
      viewRoot.logException(e);
      return null;
    }
  }

  /**
   * Takes over the images of the other pool (both pools share them from now on).
   */
  public void shareContent(final ImagePool other) {
    if (other != null && other != this) {
      synchronized (other.images) {
        images.putAll(other.images);
      }
    }
  }

  public void clear() {
    images.clear();
  }
}
