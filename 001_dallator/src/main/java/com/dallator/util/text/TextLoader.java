package com.dallator.util.text;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.nio.charset.Charset;

/**
 * Reads a whole text into a TextSource.
 */
public class TextLoader {

  public TextLoader() {
  }

  /**
   * Reads the stream (or, if it is null, the reader) to its end and returns the text with the
   * system id and encoding. A null charset name means UTF-8. The stream is closed.
   */
  public TextSource load(String systemId, InputStream stream, Reader reader, String charsetName) throws IOException {
    TextSource source = new TextSource();
    source.setSystemId(systemId);
    String charset = charsetName != null ? charsetName : "UTF-8";
    source.setEncoding(charset);
    if (stream != null) {
      try {
        source.setDocument(new String(readAll(stream), Charset.forName(charset)));
      }
      finally {
        stream.close();
      }
    }
    else if (reader != null) {
      source.setDocument(readAll(reader));
    }
    return source;
  }

  static byte[] readAll(InputStream stream) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buffer = new byte[8192];
    int count;
    while ((count = stream.read(buffer)) >= 0) {
      out.write(buffer, 0, count);
    }
    return out.toByteArray();
  }

  static String readAll(Reader reader) throws IOException {
    StringBuffer text = new StringBuffer();
    char[] buffer = new char[8192];
    int count;
    while ((count = reader.read(buffer)) >= 0) {
      text.append(buffer, 0, count);
    }
    return text.toString();
  }
}
