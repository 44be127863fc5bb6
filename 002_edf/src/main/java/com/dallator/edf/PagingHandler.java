package com.dallator.edf;

import java.awt.event.ActionListener;

import javax.swing.Timer;

import org.w3c.dom.Document;
import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;
import org.w3c.dom.events.EventTarget;

/**
 * Keeps the pages of paged media up to date while the document is edited: the pages are cut as
 * the boxes are laid out, and edits change only the boxes they touch, so after editing has paused
 * for a moment the refresh listener is called to lay the boxes out again. Only while paged.
 */
public class PagingHandler {

  /** The pause after the last edit, in milliseconds. */
  public static final int REFRESH_DELAY = 1000;

  private final JXMLComponent component;
  private final Timer refreshTimer;
  private final ChangeListener changeListener = new ChangeListener();
  private EventTarget document;
  private boolean paged;

  public PagingHandler(JXMLComponent component, ActionListener refreshListener) {
    this.component = component;
    refreshTimer = new Timer(REFRESH_DELAY, refreshListener);
    refreshTimer.setRepeats(false);
  }

  /**
   * Starts following the edits of the component's document.
   */
  public void start() {
    stop();
    Document current = component.getDocument();
    if (current instanceof EventTarget) {
      document = (EventTarget) current;
      document.addEventListener("DOMSubtreeModified", changeListener, false);
      document.addEventListener("DOMCharacterDataModified", changeListener, false);
    }
  }

  /**
   * Stops following the document; a pending refresh is dropped.
   */
  public void stop() {
    refreshTimer.stop();
    if (document != null) {
      document.removeEventListener("DOMSubtreeModified", changeListener, false);
      document.removeEventListener("DOMCharacterDataModified", changeListener, false);
      document = null;
    }
  }

  public void enablePaged() {
    paged = true;
  }

  public void disablePaged() {
    paged = false;
    refreshTimer.stop();
  }

  public boolean isPaged() {
    return paged;
  }

  final class ChangeListener implements EventListener {
    public void handleEvent(Event event) {
      if (paged) {
        refreshTimer.restart();
      }
    }
  }
}
