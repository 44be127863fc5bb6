package com.dallator.util.text;

/**
 * A text document in memory with the system id (URL or path) it comes from or goes to and the
 * name of its character encoding.
 */
public class TextSource {

  private String document;
  private String systemId;
  private String encoding;

  public TextSource() {
  }

  /** Returns the text. */
  public String getDocument() {
    return document;
  }

  public void setDocument(String document) {
    this.document = document;
  }

  public String getSystemId() {
    return systemId;
  }

  public void setSystemId(String systemId) {
    this.systemId = systemId;
  }

  /** Returns the name of the character encoding, or null if none is known. */
  public String getEncoding() {
    return encoding;
  }

  public void setEncoding(String encoding) {
    this.encoding = encoding;
  }
}
