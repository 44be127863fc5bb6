/*
 * Supplies the editor settings for an XML source text area: a new input handler with its default
 * key bindings, a syntax document, a visible blinking line caret, line and bracket highlighting,
 * and a table of syntax styles. The style table is indexed by the token numbers that the XML token
 * marker produces.
 */
package com.dallator.edf.sourceview;

import java.awt.Color;

class XMLDefaults extends TextAreaDefaults {

  /**
   * Constructs a new <code>XMLDefaults</code> with the default values,
   * a <code>SyntaxDocument</code> and a <code>DefaultInputHandler</code>.
   */
  public XMLDefaults() {
    inputHandler = new DefaultInputHandler();
    inputHandler.addDefaultKeyBindings();
    document = new SyntaxDocument();
    editable = true;

    caretVisible = true;
    caretBlinks = true;
    blockCaret = false;

    cols = 0;
    rows = 0;
    styles = getDefaultSyntaxStyles();
    caretColor = Color.black;
    selectionColor = new Color(0xccccff);
    lineHighlightColor = new Color(0xe0e0e0);
    lineHighlight = true;
    bracketHighlightColor = Color.black;
    bracketHighlight = true;
  }

  /**
   * Returns the default syntax styles, indexed by the token states of
   * <code>XMLTokenMarker</code>.
   */
  public static SyntaxStyle[] getDefaultSyntaxStyles() {
    // Index 0, plain text, stays null. Indexes 1 to 10 follow the marker's token states, and 10 is
    // the type given to an entity left unterminated at the end of a line.
    SyntaxStyle[] styles = new SyntaxStyle[11];

    styles[1] = new SyntaxStyle(new Color(0x003f7f), false, false);
    styles[2] = new SyntaxStyle(new Color(0x990033), false, true);
    styles[6] = new SyntaxStyle(new Color(0x800080), false, true);
    styles[7] = new SyntaxStyle(new Color(0x000000), false, true);
    styles[8] = new SyntaxStyle(new Color(0x009933), false, true);
    styles[3] = new SyntaxStyle(new Color(0x0000ff), false, false);
    styles[4] = new SyntaxStyle(new Color(0x0000ff), false, true);
    styles[5] = new SyntaxStyle(new Color(0x8080ff), false, true);
    styles[9] = new SyntaxStyle(new Color(0x000000), false, true);
    styles[10] = new SyntaxStyle(new Color(0xff0000), false, true);

    return styles;
  }
}
