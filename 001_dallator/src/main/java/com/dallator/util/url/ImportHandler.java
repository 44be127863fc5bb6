package com.dallator.util.url;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;

/**
 * The URL helpers for imported resources: those of URLToolkit (class path resources and more),
 * resolving URLs with the stream handlers of a URLManager, and normalizing URIs.
 */
public class ImportHandler extends URLToolkit {

  protected ImportHandler() {
  }

  /**
   * Returns spec resolved against the base URL text (spec alone if base is null or empty).
   */
  public static URL resolveUrl(String base, String spec) throws MalformedURLException {
    return base != null && base.length() > 0 ? new URL(new URL(base), spec) : new URL(spec);
  }

  /**
   * Returns spec resolved against the base URL, opened through the stream handler the URL
   * manager gives for its protocol (the default handler without a manager).
   */
  public static URL resolveUrl(URL base, String spec, URLManager manager) throws MalformedURLException {
    URL plain = base != null ? new URL(base, spec) : new URL(spec);
    URLStreamHandler handler = handlerFor(plain.getProtocol(), manager);
    return handler != null ? new URL(base, spec, handler) : plain;
  }

  /**
   * Returns the URL of the base text, opened through the stream handler the URL manager gives
   * for its protocol.
   */
  public static URL createBaseUrl(String base, URLManager manager) throws MalformedURLException {
    URL plain = new URL(base);
    URLStreamHandler handler = handlerFor(plain.getProtocol(), manager);
    return handler != null ? new URL(null, base, handler) : plain;
  }

  private static URLStreamHandler handlerFor(String protocol, URLManager manager) {
    if (manager != null) {
      URLStreamHandlerFactory factory = manager.getUrlStreamHandlerFactory();
      if (factory != null) {
        return factory.createURLStreamHandler(protocol);
      }
    }
    return null;
  }

  /**
   * Returns the URL of the text: a URL with a scheme as it is, a local path as a file URL (see
   * URLToolkit.makeURL).
   */
  public static URL toURL(String text) throws MalformedURLException {
    return makeURL(text);
  }

  /**
   * Returns the URI text with "." and ".." segments resolved; text that is no URI comes back
   * unchanged, null as null.
   */
  public static String normalizeURI(String uri) {
    if (uri == null) {
      return null;
    }
    try {
      return new URI(uri).normalize().toString();
    }
    catch (URISyntaxException e) {
      return uri;
    }
  }
}
