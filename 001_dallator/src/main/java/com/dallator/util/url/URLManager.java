package com.dallator.util.url;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;

/**
 * Holds the stream handler factory that URLs of a view are opened with, so that protocol
 * handlers (for example for protected repositories) can be plugged in without changing the
 * JVM-wide handlers. It is itself a stream handler: a URL made with it opens through the
 * handler the factory gives for the URL's protocol, or through the JDK's handler.
 */
public class URLManager extends URLStreamHandler {

  private final URLStreamHandlerFactory urlStreamHandlerFactory = new URLStreamHandlerProvider();

  /**
   * Returns the factory, a URLStreamHandlerProvider that protocol handlers can be added to.
   */
  public URLStreamHandlerFactory getUrlStreamHandlerFactory() {
    return urlStreamHandlerFactory;
  }

  protected URLConnection openConnection(URL url) throws IOException {
    URLStreamHandler handler = urlStreamHandlerFactory.createURLStreamHandler(url.getProtocol());
    URL target = handler != null ? new URL(null, url.toExternalForm(), handler) : new URL(url.toExternalForm());
    return target.openConnection();
  }
}
