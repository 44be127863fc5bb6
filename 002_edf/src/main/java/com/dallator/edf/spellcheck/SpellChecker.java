package com.dallator.edf.spellcheck;

import com.dallator.edf.JXMLComponent;
import com.dallator.edf.XMLEditorKit;
import com.dallator.xml.core.view.css.ViewRoot;
import com.dallator.xml.core.view.css.text.ViewCharSequence;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

import org.w3c.dom.Element;

/**
 * The spell checker of a <code>JXMLComponent</code>. It checks the words of the document with
 * the component's {@link SpellCheckEngine}: in the background, a few words per tick of its
 * {@link SpellCheckTicker}, and at once for each word finished by typing. Misspelled words get a
 * marker that the view paints; words the user chose to ignore keep an ignore marker in the
 * document. Changes of the text, of language attributes, of the <code>-ro-spellcheck</code> style
 * and of tracked changes queue the affected ranges for another check.
 * <p>
 * The checker works only between {@link #init()} and {@link #release()}, and only while an
 * engine is set; {@link #setEnabled(boolean)} switches the background checking on and off.
 */
public class SpellChecker {

  /**
   * The property fired when checking is switched on or off.
   */
  public static final String ENABLED_PROPERTY = "spellCheckerEnabled";

  /**
   * The property fired when the background checker starts or stops working.
   */
  public static final String BACKGROUND_CHECKER_RUNNING_PROPERTY = "backgroundCheckerRunning";

  /**
   * Milliseconds between two ticks of the background checker.
   */
  private static final int CHECK_INTERVAL = 50;

  /**
   * Milliseconds before the first tick after the checker is started.
   */
  private static final int INITIAL_CHECK_INTERVAL = 500;

  /**
   * Words checked per tick, which bounds the time one tick holds the event thread.
   */
  private static final short WORDS_PER_CHECK = 20;

  /**
   * Characters at which the extended form of a word ends: a word is also accepted with the
   * characters attached to it up to the next blank, such as "e.g.".
   */
  private static final char[] EXTEND_CHARACTERS = {' ', '\t', '\n', '\r', '\u00a0'};

  private final JXMLComponent component;
  private final PropertyChangeSupport changeSupport = new PropertyChangeSupport(this);
  private final SpellCheckerToolkit spellCheckerToolkit = new SpellCheckerToolkit(this);

  private boolean enabled;
  private boolean backgroundCheckerRunning;
  private boolean initialized;

  private SpellCheckTicker ticker;
  private MisspelledMarkerHandler misspelledMarkerHandler;
  private IgnoreMarkerHandler ignoreHandler;
  private SpellCheckMenuItemBuilder menuItemBuilder;
  private ReSpellCheckListener[] recheckListeners;

  public SpellChecker(JXMLComponent component) {
    this.component = component;
  }

  // Life cycle.

  /**
   * Starts the checker on the component's current document: creates the marker handlers and the
   * ticker and attaches the listeners. Nothing happens without a document or an engine, or when
   * the checker is already started.
   */
  public void init() {
    XMLEditorKit editorKit = getEditorKit();
    if (initialized || editorKit == null || editorKit.getDocument() == null || getEngine() == null) {
      return;
    }
    misspelledMarkerHandler = new MisspelledMarkerHandler(this);
    misspelledMarkerHandler.init(component);
    misspelledMarkerHandler.setDOMListenerEnabled(true);
    ignoreHandler = new IgnoreMarkerHandler(editorKit);

    ViewRoot viewRoot = component.getViewRoot();
    if (viewRoot != null) {
      viewRoot.setMisspelledMarkerHandler(misspelledMarkerHandler);
      viewRoot.getMarkerListener().addHandler(ignoreHandler);
    }

    menuItemBuilder = new SpellCheckMenuItemBuilder(this);
    menuItemBuilder.initialize();

    recheckListeners = new ReSpellCheckListener[] {
        new ChangesListListener(), new LanguagePropertyListener(), new SpellCheckNoneStyleListener()};
    for (int i = 0; i < recheckListeners.length; i++) {
      recheckListeners[i].setSpellChecker(this);
      recheckListeners[i].setEnabledState(true);
    }

    ticker = new SpellCheckTicker(this);
    ticker.start();
    initialized = true;
    if (enabled) {
      ticker.setRunning(true);
    }
  }

  /**
   * Stops the checker and detaches it from the document; the markers go with it.
   */
  public void release() {
    if (!initialized) {
      return;
    }
    initialized = false;
    ticker.setRunning(false);
    ticker.stop();
    ticker = null;
    for (int i = 0; i < recheckListeners.length; i++) {
      recheckListeners[i].setEnabledState(false);
      recheckListeners[i].setSpellChecker(null);
    }
    recheckListeners = null;

    ViewRoot viewRoot = component.getViewRoot();
    if (viewRoot != null) {
      viewRoot.getMarkerListener().removeHandler(ignoreHandler);
      if (viewRoot.getMisspelledMarkerHandler() == misspelledMarkerHandler) {
        viewRoot.setMisspelledMarkerHandler(null);
      }
    }
    misspelledMarkerHandler.setDOMListenerEnabled(false);
    misspelledMarkerHandler.release();
    misspelledMarkerHandler = null;
    ignoreHandler = null;
    menuItemBuilder = null;
    setBackgroundCheckerRunning(false);
  }

  // Enabled state.

  public boolean isEnabled() {
    return enabled;
  }

  /**
   * Switches checking on or off. Switching it on queues the whole document for checking.
   */
  public void setEnabled(boolean enabled) {
    if (this.enabled != enabled) {
      this.enabled = enabled;
      if (initialized) {
        if (enabled) {
          ticker.createRangeLists();
        }
        ticker.setRunning(enabled);
      }
      changeSupport.firePropertyChange(ENABLED_PROPERTY, !enabled, enabled);
    }
  }

  public boolean isBackgroundCheckerRunning() {
    return backgroundCheckerRunning;
  }

  void setBackgroundCheckerRunning(boolean running) {
    if (backgroundCheckerRunning != running) {
      backgroundCheckerRunning = running;
      changeSupport.firePropertyChange(BACKGROUND_CHECKER_RUNNING_PROPERTY, !running, running);
    }
  }

  /**
   * Removes all misspelled markers; they come back as the words are checked again.
   */
  public void removeAllMisspelledMarker() {
    if (misspelledMarkerHandler != null) {
      misspelledMarkerHandler.removeAllMarker();
    }
  }

  // Parts.

  public XMLEditorKit getEditorKit() {
    return component.getEditorKit();
  }

  public SpellCheckEngine getEngine() {
    return component.getSpellCheckEngine();
  }

  public ViewCharSequence getViewCharSequence() {
    return component.getViewCharSequence();
  }

  public SpellCheckerToolkit getSpellCheckerToolkit() {
    return spellCheckerToolkit;
  }

  /**
   * Returns the language of the text in the given element.
   */
  public String getLanguage(Element element) {
    return spellCheckerToolkit.getLanguage(element);
  }

  SpellCheckTicker getTicker() {
    return ticker;
  }

  MisspelledMarkerHandler getMisspelledMarkerHandler() {
    return misspelledMarkerHandler;
  }

  MisspelledMarkerHandler getWrongHandler() {
    return misspelledMarkerHandler;
  }

  IgnoreMarkerHandler getIgnoreHandler() {
    return ignoreHandler;
  }

  /**
   * Returns the builder of the suggestion menu items, or null while the checker is not started.
   */
  public SpellCheckMenuItemBuilder getMenuItemBuilder() {
    return menuItemBuilder;
  }

  int getCheckInterval() {
    return CHECK_INTERVAL;
  }

  int getInitialCheckInterval() {
    return INITIAL_CHECK_INTERVAL;
  }

  short getWordsPerCheck() {
    return WORDS_PER_CHECK;
  }

  char[] getExtendCharacters() {
    return EXTEND_CHARACTERS;
  }

  // Property change listeners.

  public void addPropertyChangeListener(String propertyName, PropertyChangeListener listener) {
    changeSupport.addPropertyChangeListener(propertyName, listener);
  }

  public void removePropertyChangeListener(String propertyName, PropertyChangeListener listener) {
    changeSupport.removePropertyChangeListener(propertyName, listener);
  }
}
