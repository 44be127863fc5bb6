package com.dallator.util.url;

import java.net.URLStreamHandlerFactory;

/**
 * Holds the stream handler factory that URLs of a view are opened with, so that protocol
 * handlers (for example for protected repositories) can be plugged in without changing the
 * JVM-wide handlers.
 */
public class URLManager {

  private final URLStreamHandlerFactory urlStreamHandlerFactory = new URLStreamHandlerProvider();

  /**
   * Returns the factory, a URLStreamHandlerProvider that protocol handlers can be added to.
   */
  public URLStreamHandlerFactory getUrlStreamHandlerFactory() {
    return urlStreamHandlerFactory;
  }
}
