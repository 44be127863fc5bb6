package com.dallator.util.url;

import java.net.URLStreamHandler;

/**
 * A URL stream handler for some protocols, registered with a URLStreamHandlerProvider.
 */
public abstract class URLProtocolHandler extends URLStreamHandler {

  /**
   * Returns the protocols (URL schemes) this handler opens.
   */
  public abstract String[] protocolsHandled();
}
