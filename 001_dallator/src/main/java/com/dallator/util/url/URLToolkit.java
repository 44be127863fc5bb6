package com.dallator.util.url;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Base64;

import org.xml.sax.InputSource;

/**
 * Static helpers for URLs and URIs: class path resources, resolving relative URLs, turning file
 * paths into URLs, cleaning URI text and making data URIs.
 */
public class URLToolkit {

  protected URLToolkit() {
  }

  /**
   * Returns the resource with the name relative to the package of the class (or absolute with a
   * leading slash), or null if there is none.
   */
  public static URL getResource(Class type, String name) {
    return type.getResource(name);
  }

  /**
   * Returns the URL for the text.
   */
  public static URL newURL(String spec) throws MalformedURLException {
    return new URL(spec);
  }

  /**
   * Returns the URL of spec resolved against the base URL text (spec alone if base is null).
   */
  public static URL newURL(String base, String spec) throws MalformedURLException {
    return base != null ? new URL(new URL(base), spec) : new URL(spec);
  }

  /**
   * Returns the URL of spec resolved against the base URL (spec alone if base is null).
   */
  public static URL newURL(URL base, String spec) throws MalformedURLException {
    return new URL(base, spec);
  }

  /**
   * Returns the file URL of the local path.
   */
  public static URL newFileURL(String path) throws MalformedURLException {
    return new File(path).toURI().toURL();
  }

  /**
   * Returns the URL of the text: a URL with a scheme as it is, anything else (a local path,
   * also one with a drive letter) as a file URL.
   */
  public static URL makeURL(String text) throws MalformedURLException {
    int colon = text.indexOf(':');
    if (colon > 1) {
      try {
        return new URL(text);
      }
      catch (MalformedURLException e) {
        // not a URL with a known scheme: taken as a path below
      }
    }
    return newFileURL(text);
  }

  /**
   * Returns the URI of the text after escaping the characters a URI may not hold as they are
   * (spaces, non-ASCII characters, ...); percent escapes already in the text are kept.
   */
  public static URI getCleanURI(String text) throws URISyntaxException {
    StringBuffer buffer = new StringBuffer(text.length());
    for (int i = 0; i < text.length(); i++) {
      char ch = text.charAt(i);
      if (ch == '\\') {
        buffer.append('/');
      }
      else if (ch <= 0x20 || ch >= 0x7f || "\"<>^`{|}".indexOf(ch) >= 0) {
        byte[] bytes = String.valueOf(ch).getBytes(java.nio.charset.StandardCharsets.UTF_8);
        if (Character.isHighSurrogate(ch) && i + 1 < text.length()) {
          bytes = text.substring(i, i + 2).getBytes(java.nio.charset.StandardCharsets.UTF_8);
          i++;
        }
        for (int j = 0; j < bytes.length; j++) {
          buffer.append('%');
          buffer.append(Character.toUpperCase(Character.forDigit((bytes[j] >> 4) & 0xf, 16)));
          buffer.append(Character.toUpperCase(Character.forDigit(bytes[j] & 0xf, 16)));
        }
      }
      else {
        buffer.append(ch);
      }
    }
    return new URI(buffer.toString());
  }

  /**
   * Returns the URL of the URI.
   */
  public static URL uriToUrl(URI uri) throws MalformedURLException {
    return uri.toURL();
  }

  /**
   * Returns a SAX input source reading from the URL.
   */
  public static InputSource makeInputSource(String url) {
    return new InputSource(url);
  }

  /**
   * Returns a base64 data URI holding the bytes with the content type
   * (application/octet-stream if it is null).
   */
  public static String makeDataURI(byte[] content, String contentType) {
    return "data:" + (contentType != null ? contentType : "application/octet-stream") + ";base64,"
        + Base64.getEncoder().encodeToString(content);
  }
}
