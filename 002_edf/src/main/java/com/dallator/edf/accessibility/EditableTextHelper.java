/*
 * Maps character-index edits from assistive technologies onto editor kit and caret calls.
 * getEditorKit gives null unless the component is initialized and editable, and every editing
 * method checks it first. Reversed ranges are put in order with min and max. Cut, paste and
 * formatting first select the range and then act.
 */
package com.dallator.edf.accessibility;

import com.dallator.edf.JXMLComponent;
import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.caret.Caret;
import com.dallator.edf.editop.GenericFormatting;
import com.dallator.edf.format.StyleFormat;
import com.dallator.xml.core.view.css.text.ViewCharSequence;

import java.awt.Color;

import javax.swing.text.AttributeSet;
import javax.swing.text.StyleConstants;

/**
 * Lets assistive technologies edit the text of the component by character indexes of the view's
 * text: read, insert, delete, replace, select, cut and paste ranges, and format a range with the
 * font attributes of an attribute set (as CSS properties of the inline content).
 */
public class EditableTextHelper {

  private final JXMLComponent component;

  public EditableTextHelper(JXMLComponent component) {
    this.component = component;
  }

  /**
   * Null here makes each editing method below do nothing on a component that is read-only or not
   * yet initialized.
   */
  private XMLEditorKit getEditorKit() {
    return component.isInitialized() && component.isEditable() ? component.getEditorKit() : null;
  }

  private ViewCharSequence getText() {
    return component.isInitialized() ? component.getViewCharSequence() : null;
  }

  public String readRange(int start, int end) {
    ViewCharSequence text = getText();
    if (text != null) {
      // The range is put in order and clipped to the text; for example readRange(8, 3) on five
      // characters reads from 3 to 5.
      int from = Math.max(0, Math.min(start, end));
      int to = Math.min(text.length(), Math.max(start, end));
      // An empty or fully out-of-range span gives null rather than an empty string.
      if (from < to) {
        return text.substring(from, to);
      }
    }
    return null;
  }

  public void insertText(int index, String string) {
    XMLEditorKit editorKit = getEditorKit();
    if (editorKit != null && string != null) {
      editorKit.insertString(index, string, "Insert Text");
    }
  }

  public void removeRange(int start, int end) {
    XMLEditorKit editorKit = getEditorKit();
    if (editorKit != null && start != end) {
      editorKit.delete(Math.min(start, end), Math.max(start, end), "Delete");
    }
  }

  public void replaceRange(int start, int end, String string) {
    XMLEditorKit editorKit = getEditorKit();
    if (editorKit != null && string != null) {
      editorKit.replaceString(Math.min(start, end), Math.max(start, end), string, "Replace");
    }
  }

  public void replaceAllText(String string) {
    ViewCharSequence text = getText();
    if (text != null) {
      // A null string counts as empty, so replaceAllText(null) deletes all text through
      // replaceRange.
      replaceRange(0, text.length(), string != null ? string : "");
    }
  }

  public void selectRange(int start, int end) {
    Caret caret = component.getCaret();
    if (caret != null && component.isInitialized()) {
      caret.select(Math.min(start, end), Math.max(start, end));
    }
  }

  public void cutRange(int start, int end) {
    if (getEditorKit() != null) {
      // The range is selected before cut() is called, so the selection must be set first.
      selectRange(start, end);
      component.cut();
    }
  }

  public void pasteAt(int index) {
    if (getEditorKit() != null) {
      // Selecting the empty range index..index puts the caret at the index before paste() is
      // called.
      selectRange(index, index);
      component.paste();
    }
  }

  /**
   * Formats the range with the font family, size, weight, style, decoration and color of the
   * attribute set.
   */
  public void applyAttributes(int start, int end, AttributeSet attributes) {
    XMLEditorKit editorKit = getEditorKit();
    if (editorKit == null || attributes == null || start == end) {
      return;
    }
    // The range is selected once here. Each defined attribute below then runs its own applyStyle
    // call.
    selectRange(start, end);
    if (attributes.isDefined(StyleConstants.FontFamily)) {
      applyStyle(editorKit, "font-family", StyleConstants.getFontFamily(attributes));
    }
    if (attributes.isDefined(StyleConstants.FontSize)) {
      // The point size gets a unit; a size of 12 becomes "12pt".
      applyStyle(editorKit, "font-size", StyleConstants.getFontSize(attributes) + "pt");
    }
    if (attributes.isDefined(StyleConstants.Bold)) {
      applyStyle(editorKit, "font-weight", StyleConstants.isBold(attributes) ? "bold" : "normal");
    }
    if (attributes.isDefined(StyleConstants.Italic)) {
      applyStyle(editorKit, "font-style", StyleConstants.isItalic(attributes) ? "italic" : "normal");
    }
    if (attributes.isDefined(StyleConstants.Underline) || attributes.isDefined(StyleConstants.StrikeThrough)) {
      // Underline and strike-through are joined into one value: both give "underline
      // line-through", and neither gives "none".
      String decoration = StyleConstants.isUnderline(attributes) ? "underline" : "";
      if (StyleConstants.isStrikeThrough(attributes)) {
        decoration = decoration.length() > 0 ? decoration + " line-through" : "line-through";
      }
      applyStyle(editorKit, "text-decoration", decoration.length() > 0 ? decoration : "none");
    }
    if (attributes.isDefined(StyleConstants.Foreground)) {
      Color color = StyleConstants.getForeground(attributes);
      // OR with 0x1000000 forces seven hex digits, and substring(1) drops the leading 1. RGB
      // 0x00ff00 thus becomes "1 00ff00" and then "#00ff00", keeping its leading zeros, with alpha
      // masked off.
      applyStyle(editorKit, "color", "#" + Integer.toHexString(0x1000000 | (color.getRGB() & 0xffffff)).substring(1));
    }
  }

  /**
   * A new GenericFormatting over the kit's inline-level elements is built for each property, so
   * each call is a separate edit named "Format".
   */
  private void applyStyle(XMLEditorKit editorKit, String property, String value) {
    GenericFormatting formatting = new GenericFormatting(editorKit);
    formatting.setElementList(editorKit.getInlineLevelElements());
    formatting.setFormat(new StyleFormat(property, value));
    formatting.setRecorderByChangeToolkit();
    formatting.setPresentationName("Format");
    formatting.perform();
  }
}
