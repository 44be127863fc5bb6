package com.dallator.edf.editop;

import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.format.Format;
import com.dallator.edf.format.FormatIterator;

/**
 * Base of the operations that apply a format to the elements of an element list (the elements at
 * the caret or in the selection). With a format iterator each element gets the format that
 * follows its own current format instead of the format itself.
 * <p>
 * Subclasses do the work either in performEditOperation or in apply; each of the two runs the
 * other unless it is overridden.
 */
public abstract class FormattingOperation extends EditOperation {

  private ElementList elementList;
  private Format format;
  private FormatIterator formatIterator;

  public FormattingOperation() {
    this(null, null);
  }

  public FormattingOperation(XMLEditorKit editorKit) {
    this(editorKit, null);
  }

  public FormattingOperation(XMLEditorKit editorKit, String defaultPresentationName) {
    super(editorKit, defaultPresentationName);
  }

  /**
   * Sets the elements the format is applied to.
   */
  public void setElementList(ElementList elementList) {
    this.elementList = elementList;
  }

  public ElementList getElementList() {
    return elementList;
  }

  /**
   * Sets the format to apply; an empty format removes the format's property from the elements.
   */
  public void setFormat(Format format) {
    this.format = format;
  }

  public Format getFormat() {
    return format;
  }

  /**
   * Sets the iterator that gives each element the format following its current one; null applies
   * the format itself.
   */
  public void setFormatIterator(FormatIterator formatIterator) {
    this.formatIterator = formatIterator;
  }

  public FormatIterator getFormatIterator() {
    return formatIterator;
  }

  /**
   * Applies the format; the same as apply.
   */
  public void performEditOperation() {
    apply();
  }

  /**
   * Applies the format; the same as performEditOperation.
   */
  public void applyFormatting() {
    performEditOperation();
  }

  /**
   * Returns the format to apply to an element whose current format is the given one: the next
   * format of the iterator, or the format itself without an iterator or a current format.
   */
  protected Format resolveFormat(Format currentFormat) {
    if (formatIterator != null && currentFormat != null) {
      Format next = formatIterator.next(currentFormat);
      if (next != null) {
        return next;
      }
    }
    return format;
  }
}
