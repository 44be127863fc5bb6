package com.dallator.util.text;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.net.URL;
import java.net.URLStreamHandler;
import java.nio.charset.Charset;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xml.sax.InputSource;

/**
 * Loads the text of an XML or (X)HTML document into an XMLSource. The encoding is taken from
 * the input source if it names one, else from a byte order mark, the XML declaration or, for
 * XHTML, a charset in a meta element; UTF-8 otherwise.
 */
public class XMLLoader {

  private static final Pattern XML_DECLARATION_ENCODING = Pattern.compile("^<\\?xml[^>]*?encoding\\s*=\\s*[\"']([A-Za-z0-9._:-]+)[\"']");
  private static final Pattern META_CHARSET = Pattern.compile("<meta[^>]*?charset\\s*=\\s*[\"']?([A-Za-z0-9._:-]+)", Pattern.CASE_INSENSITIVE);

  private boolean xhtml;
  private URLStreamHandler urlStreamHandler;

  public XMLLoader() {
  }

  /**
   * Sets whether the document is (X)HTML, whose meta elements may name the encoding.
   */
  public void setXHTML(boolean xhtml) {
    this.xhtml = xhtml;
  }

  /**
   * Sets the handler a system id URL is opened with (null: the JDK's handler).
   */
  public void setURLStreamHandler(URLStreamHandler handler) {
    this.urlStreamHandler = handler;
  }

  /**
   * Reads the document of the input source: its character stream, else its byte stream, else
   * the resource at its system id.
   */
  public XMLSource load(InputSource input) throws IOException {
    XMLSource source = new XMLSource();
    source.setSystemId(input.getSystemId());
    Reader reader = input.getCharacterStream();
    if (reader != null) {
      try {
        source.setDocument(TextLoader.readAll(reader));
      }
      finally {
        reader.close();
      }
      source.setEncoding(input.getEncoding());
      return source;
    }
    InputStream stream = input.getByteStream();
    if (stream == null) {
      if (input.getSystemId() == null) {
        throw new IOException("The input source has no content and no system id");
      }
      URL url = urlStreamHandler != null ? new URL(null, input.getSystemId(), urlStreamHandler) : new URL(input.getSystemId());
      stream = url.openStream();
    }
    byte[] bytes;
    try {
      bytes = TextLoader.readAll(stream);
    }
    finally {
      stream.close();
    }
    String encoding = input.getEncoding();
    int skip = 0;
    if (encoding == null) {
      if (bytes.length >= 3 && (bytes[0] & 0xff) == 0xef && (bytes[1] & 0xff) == 0xbb && (bytes[2] & 0xff) == 0xbf) {
        encoding = "UTF-8";
        skip = 3;
      }
      else if (bytes.length >= 2 && (bytes[0] & 0xff) == 0xfe && (bytes[1] & 0xff) == 0xff) {
        encoding = "UTF-16BE";
        skip = 2;
      }
      else if (bytes.length >= 2 && (bytes[0] & 0xff) == 0xff && (bytes[1] & 0xff) == 0xfe) {
        encoding = "UTF-16LE";
        skip = 2;
      }
      else {
        encoding = declaredEncoding(new String(bytes, 0, Math.min(bytes.length, 4096), Charset.forName("ISO-8859-1")));
      }
    }
    Charset charset;
    try {
      charset = Charset.forName(encoding);
    }
    catch (IllegalArgumentException e) {
      charset = Charset.forName("UTF-8");
    }
    source.setEncoding(charset.name());
    source.setDocument(new String(bytes, skip, bytes.length - skip, charset));
    return source;
  }

  private String declaredEncoding(String head) {
    Matcher matcher = XML_DECLARATION_ENCODING.matcher(head.trim());
    if (matcher.find()) {
      return matcher.group(1);
    }
    if (xhtml) {
      matcher = META_CHARSET.matcher(head);
      if (matcher.find()) {
        return matcher.group(1);
      }
    }
    return "UTF-8";
  }
}
