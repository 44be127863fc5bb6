package com.dallator.edf.tooltip;

import com.dallator.util.SystemToolkit;

/**
 *  ToolTipBuilder is a helper class that builds a simple HTML string from text 
 *  blocks that can be styled with italic, bold or underlined text and colors.
 *  
 *  Typically an instance of this class is used within a {@link ToolTipHandler} 
 *  implementation to build the tooltip from a given source using the respective 
 *  pattern like:
 *  <pre>
 *    ToolTipBuilder builder = new ToolTipBuilder();
 *    builder.append("b", "Header");
 *    builder.append("i", "Italic: ");
 *    builder.append("ci", "Example");
 *    builder.append("", ", normal font");
 *  </pre>
 *  where the first property of {@link #append(String, String)} is a sequence of 
 *  the following letters:
 *  <ul>
 *  <li><b>b</b> - bold.</li> 
 *  <li><b>i</b> - italic.</li> 
 *  <li><b>u</b> - underline.</li> 
 *  <li><b>c</b> - color (blue).</li> 
 *  </ul>
 * 
 */
public final class ToolTipBuilder {
  
  /**
   *  The internal {@link StringBuilder}.
   */
  private StringBuilder buffer;
  
  
  /**
   *  The current style.
   *  @see #setStyle(String)
   */
  private String style;

  
  /**
   *  Flag indicating a span is opened.
   *  @see #openStyleSpan()
   *  @see #closeStyleSpan()
   */
  private boolean styleOpen;

  
  /**
   *  Creates a new ToolTipBuilder instance.
   */
  public ToolTipBuilder() {
    super();
  }
  
  
  /**
   *  Sets the style for a number of <code>append(String)</code> operations.  
   *
   * @param style
   *  The style as a sequence of letters indicating the properties as defined 
   *  in the class description.
   */
  public void setStyle(String style) {
    // A span is closed only when the style really changes, so consecutive appends in the same
    // style share one span.
    if (!SystemToolkit.objectEquals(style, this.style)) {
      closeStyleSpan();
      this.style = style;
    }
  }
  
  
  /**
   *  Returns the current style. 
   * 
   * @return 
   *  The style as a sequence of letters indicating the properties as defined 
   *  in the class description. 
   */
  public String getStyle() {
    return style;
  }
  

  /**
   *  Inserts and opens a new styled span.
   */
  private void openStyleSpan() {
    // An empty or null style opens no span; letters other than b, i, u and c add no declaration
    // but still open a span.
    if (!styleOpen && style != null && !style.isEmpty()) {
      // At most one span is open at a time; it stays open across appends until the style changes
      // or getText is called.
      styleOpen = true;
      buffer.append("<span style='");
      int len = style.length();
      for (int i=0; i < len; i++) {
        char c = style.charAt(i);
        switch (c) {
        case 'b':
          buffer.append("font-weight: bold;");
          break;
        case 'i':
          buffer.append("font-style: italic;");
          break;
        case 'u':
          buffer.append("text-decoration: underline;");
          break;
        case 'c':
          buffer.append("color: blue;");
          break;
        }
      }
      buffer.append("'>");
    }
  }
  
  
  /**
   *  Closes the current span if any.
   */
  private void closeStyleSpan() {
    if (styleOpen) {
      styleOpen = false;
      buffer.append("</span>");
    }    
  }
  
  
  /**
   *  Appends a text using the current style if any.
   *  
   * @param text
   *  The text to append.
   */
  public void append(String text) {
    // Null or empty text leaves the buffer untouched, so getText can still return null.
    if (text != null && !text.isEmpty()) {
      ensureBuffer();
      openStyleSpan();
      buffer.append(escapeText(text));
    }
  }
  
  
  /**
   *  Appends a text using the specified style.  
   *
   * @param style
   *  The style as a sequence of letters indicating the properties as defined 
   *  in the class description.
   *  
   * @param text
   *  The text to append. 
   */
  public void append(String style, String text) {
    // The style is applied even when the text is empty, which closes any previous span without
    // writing anything.
    setStyle(style);
    if (text != null && !text.isEmpty()) {
      ensureBuffer();
      openStyleSpan();
      buffer.append(escapeText(text));
    }
  }
  
  
  /**
   *  Appends an integer number using the current style if any.
   *  
   * @param number
   *  The number to append.
   */
  public void append(int number) {
    // Numbers need no escaping and are always written, so this alone makes getText non-null.
    ensureBuffer();
    openStyleSpan();
    buffer.append(number);
  }

  
  /**
   *  Inserts a new line unformatted.
   */
  public void newLine() {
    ensureBuffer();
    // The line break is written inside any open span, since the span is not closed first.
    buffer.append("<br/>");
  }
  
  
  /**
   *  Returns the tooltip text as HTML string to show.
   *
   * @return
   *  The HTML string to show or <code>null</code> if no text appended so far.  
   */
  public String getText() {
    if (buffer != null) {
      // Closes the trailing span so the returned markup is balanced; later appends reopen a new
      // span.
      closeStyleSpan();
      return buffer.toString();
    } else {
      return null;
    }
  }

  
  /**
   *  Ensures the internal buffer is created.
   */
  private void ensureBuffer() {
    if (buffer == null) {
      buffer = new StringBuilder();
    }
  }


  /**
   *  Escapes the specified text for use as HTML character content.
   * 
   * @param text
   *  The text to append.
   *  
   * @return
   *  The text with markup characters replaced by character references.
   */
  private String escapeText(String text) {
    int len = text.length();
    StringBuilder sb = new StringBuilder(len + 16);
    for (int i=0; i < len; i++) {
      char c = text.charAt(i);
      switch (c) {
      // Covers all five markup characters so text from attributes cannot open tags or end quoted
      // attribute values.
      case '&':
        sb.append("&amp;");
        break;
      case '<':
        sb.append("&lt;");
        break;
      case '>':
        sb.append("&gt;");
        break;
      case '"':
        sb.append("&quot;");
        break;
      case '\'':
        sb.append("&#39;");
        break;
      default:
        sb.append(c);
        break;
      }
    }
    return sb.toString();
  }
  
  
}
