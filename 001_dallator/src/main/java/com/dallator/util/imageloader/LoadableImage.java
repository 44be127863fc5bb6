package com.dallator.util.imageloader;

import java.net.URL;

/**
 * An image kind that ExternalImage can try on loaded data: a public class with a no-argument
 * constructor that decodes the data if it is of its kind.
 */
public interface LoadableImage extends LayoutBox {

  /**
   * Decodes the data read from the URL; returns false if the data is not of this kind.
   */
  boolean load(URL url, byte[] data);
}
