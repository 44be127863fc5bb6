package com.dallator.util.url;

import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;
import java.util.ArrayList;

/**
 * A stream handler factory that gives, for a protocol, the last registered URLProtocolHandler
 * handling it, or null (the JDK's own handler is then used).
 */
public class URLStreamHandlerProvider implements URLStreamHandlerFactory {

  private final ArrayList handlers = new ArrayList();

  public void addURLProtocolHandler(URLProtocolHandler handler) {
    if (handler != null) {
      handlers.add(handler);
    }
  }

  public URLStreamHandler createURLStreamHandler(String protocol) {
    for (int i = handlers.size() - 1; i >= 0; i--) {
      URLProtocolHandler handler = (URLProtocolHandler)handlers.get(i);
      String[] protocols = handler.protocolsHandled();
      for (int j = 0; protocols != null && j < protocols.length; j++) {
        if (protocols[j].equalsIgnoreCase(protocol)) {
          return handler;
        }
      }
    }
    return null;
  }
}
