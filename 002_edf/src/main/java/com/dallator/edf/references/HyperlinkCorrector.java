package com.dallator.edf.references;

import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.autocorrect.listener.WordFinishedTriggerListener;
import com.dallator.edf.autocorrect.trigger.WordFinishedEvent;
import com.dallator.edf.block.Block;
import com.dallator.edf.format.FormatDescriptor;
import com.dallator.edf.inline.InlineFormatting;
import com.dallator.util.dom.BoundaryContainer;
import com.dallator.util.text.Span;
import com.dallator.xml.core.view.css.text.ViewCharSequence;

import java.util.regex.Pattern;

/**
 * Turns a typed web or mail address into a hyperlink when the word after it is begun: the run of
 * non-blank characters before the character that finished the word is linked if it starts with
 * a scheme ("http://", "https://", "ftp://", "mailto:") or with "www."; "www." addresses get the
 * "http://" scheme. Text already in a hyperlink is left alone; trailing punctuation stays outside
 * the link.
 */
public class HyperlinkCorrector extends WordFinishedTriggerListener {

  private static final Pattern ADDRESS = Pattern.compile("(?i)((https?|ftp)://|mailto:|www\\.)[^\\s]+");

  public HyperlinkCorrector(XMLEditorKit editorKit) {
    super(editorKit);
  }

  public boolean isConsuming() {
    return false;
  }

  public void handleEvent(WordFinishedEvent event) {
    XMLEditorKit editorKit = getEditorKit();
    ReferenceToolkit referenceToolkit = editorKit.getReferenceToolkit();
    FormatDescriptor hrefDescriptor = referenceToolkit.getHyperlinkAnchorIdDescriptor();
    Span triggered = event.getSpanWithTriggerSign();
    if (hrefDescriptor == null || triggered == null || event.getStart() == null) {
      return;
    }
    ViewCharSequence view = getViewCharSequence();
    int end = triggered.getEnd() - 1;
    int start = end;
    while (start > 0 && !Character.isWhitespace(view.charAt(start - 1)) && view.charAt(start - 1) != '\u00a0') {
      start--;
    }
    String address = view.subSequence(start, end).toString();
    // Punctuation at the end of a sentence is not part of the address.
    while (address.length() > 0 && ".,;:!?)".indexOf(address.charAt(address.length() - 1)) >= 0) {
      address = address.substring(0, address.length() - 1);
    }
    if (!ADDRESS.matcher(address).matches()) {
      return;
    }
    BoundaryContainer range = view.getBoundaryContainer(start, start + address.length());
    if (range == null || referenceToolkit.findHyperlinkAnchorIdValue(range.getStartContainer()) != null) {
      return;
    }
    String url = address.toLowerCase().startsWith("www.") ? "http://" + address : address;
    InlineFormatting formatting = new InlineFormatting(editorKit);
    formatting.setBlock(new Block(range.getStartBoundaryPoint(), editorKit));
    formatting.setRange(range);
    formatting.setFormat(hrefDescriptor.getFormat(url));
    formatting.setRecorderByChangeToolkit();
    formatting.perform();
  }
}
