package com.dallator.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Reads resources (images and other data) from URLs.
 */
public class ResourceLoader {

  public ResourceLoader() {
  }

  /**
   * Returns all bytes of the resource at the URL.
   */
  public byte[] getContent(URL url) throws IOException {
    InputStream in = url.openStream();
    try {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] buffer = new byte[8192];
      int count;
      while ((count = in.read(buffer)) >= 0) {
        out.write(buffer, 0, count);
      }
      return out.toByteArray();
    }
    finally {
      in.close();
    }
  }
}
