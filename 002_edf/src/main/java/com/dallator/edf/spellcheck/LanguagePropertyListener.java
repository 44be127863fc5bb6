/*
 * Rechecks the spelling of an element whose language attribute changes. When enabled, it listens
 * for DOMAttrModified mutation events on the document, outside the capture phase. Each such event
 * whose changed attribute the document's CSS configuration treats as a language attribute triggers
 * a recheck of the target element.
 */
package com.dallator.edf.spellcheck;

import com.dallator.css.CSSConfiguration;
import com.dallator.xml.core.model.dom.PSVIDocumentImplExt;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;
import org.w3c.dom.events.MutationEvent;

public class LanguagePropertyListener extends ReSpellCheckListener implements EventListener {

  /*
   * @see com.dallator.edf.spellcheck.ReSpellCheckListener#setEnabled(boolean) */
  @Override
  public void setEnabled(boolean enabled) {
    PSVIDocumentImplExt document = (PSVIDocumentImplExt) getDocument();
    if (document != null) {
      if (enabled) {
        document.addEventListener("DOMAttrModified", this, false);
      } else {
        document.removeEventListener("DOMAttrModified", this, false);
      }
    }

  }

  /*
   * @see org.w3c.dom.events.EventListener#handleEvent(org.w3c.dom.events.Event) */
  @Override
  public void handleEvent(Event evt) {
    String type = evt.getType();
    if (type.equals("DOMAttrModified")) {
      // For DOMAttrModified events the target is the element that owns the attribute. Changes to
      // attributes other than language attributes cause no recheck.
      Element e = (Element) evt.getTarget();
      MutationEvent mutationEvent = (MutationEvent) evt;
      PSVIDocumentImplExt document = (PSVIDocumentImplExt) e.getOwnerDocument();
      CSSConfiguration configuration = (CSSConfiguration) document.getCSSConfiguration();
      // only language attributes are relevant
      if (configuration.isLanguageAttribute(
                                            (Attr) mutationEvent.getRelatedNode())) {
        recheck(e);
      }
    }

  }

}
