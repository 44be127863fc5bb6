package com.dallator.util.text;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;

/**
 * Writes the text of a TextSource in its encoding (UTF-8 if it names none) to its system id: a
 * file URL or path, or a URL whose connection accepts output.
 */
public class TextSaver {

  public TextSaver() {
  }

  public void save(TextSource source) throws IOException {
    String systemId = source.getSystemId();
    if (systemId == null) {
      throw new IOException("The text source has no system id");
    }
    File file = toFile(systemId);
    OutputStream out;
    if (file != null) {
      out = new FileOutputStream(file);
    }
    else {
      URLConnection connection = new URL(systemId).openConnection();
      connection.setDoOutput(true);
      out = connection.getOutputStream();
    }
    write(source, out);
  }

  /**
   * Writes the text to a new temporary file (deleted when the JVM ends) and returns it.
   */
  public File saveTemporary(TextSource source, String prefix, String suffix) throws IOException {
    File file = File.createTempFile(prefix, suffix);
    file.deleteOnExit();
    write(source, new FileOutputStream(file));
    return file;
  }

  private static void write(TextSource source, OutputStream out) throws IOException {
    try {
      String encoding = source.getEncoding() != null ? source.getEncoding() : "UTF-8";
      String text = source.getDocument() != null ? source.getDocument() : "";
      out.write(text.getBytes(Charset.forName(encoding)));
    }
    finally {
      out.close();
    }
  }

  private static File toFile(String systemId) {
    if (systemId.startsWith("file:")) {
      try {
        return new File(new URI(systemId));
      }
      catch (URISyntaxException e) {
        return new File(systemId.substring(5));
      }
      catch (IllegalArgumentException e) {
        return new File(systemId.substring(5));
      }
    }
    int colon = systemId.indexOf(':');
    return colon > 1 ? null : new File(systemId);
  }
}
