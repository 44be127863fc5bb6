/*
 * Extends the base XML editing component with this editor's setup: the constructor wires font
 * mappings, tooltip handlers, comment and change stylesheets, CSS values, context-menu keys,
 * autocorrect and mouse handling, and starts a background thread that builds the spell checker.
 * init(XMLContainer) must be called afterwards to create the thesaurus controller and, when
 * configured, the in-place toolbar. The scroll overrides either defer to the base class or, when
 * the canvas is sized automatically, ask page JavaScript to scroll instead. Wheel events caught on
 * the applet are routed through a forwarding listener to the same wheel handler, unless a source
 * text area holds focus.
 */
package com.dallator.eong;

import com.dallator.edf.ContextTrigger;
import com.dallator.edf.ContextTriggerEvent;
import com.dallator.edf.ContextTriggerListener;
import com.dallator.edf.JXMLComponent;
import com.dallator.edf.UserAgentStyleSheet;
import com.dallator.edf.baseeditor.stylesheets.StyleSheetManager;
import com.dallator.edf.changes.ChangeToolTipHandler;
import com.dallator.edf.comments.CommentToolTipHandler;
import com.dallator.edf.references.BookmarkToolTipHandler;
import com.dallator.edf.references.HyperlinkToolTipHandler;
import com.dallator.edf.sourceview.JEditTextArea;
import com.dallator.edf.tooltip.ReplacedElementToolTipHandler;
import com.dallator.edf.tooltip.ToolTipHandlerList;
import com.dallator.eong.autocorrect.JsonAutoCorrectEngine;
import com.dallator.eong.images.FilterCriteria;
import com.dallator.eong.inplacetoolbar.InplaceToolbar;
import com.dallator.eong.actions.KeyBinder;
import com.dallator.eong.spellcheck.DictionarySpellChecker;
import com.dallator.eong.thesaurus.Thesaurus;
import com.dallator.eong.thesaurus.ThesaurusController;
import com.dallator.eong.util.DictionaryInstaller;
import com.dallator.eong.util.EditorUtilities;
import com.dallator.eong.util.ui.ContextMenu;
import com.dallator.util.SystemToolkit;
import com.dallator.util.awt.AWTToolkit;
import com.dallator.util.url.URLToolkit;
import com.dallator.xml.core.view.css.hyphenation.FopHyphenationEngine;
import com.dallator.xml.replacedElements.EmbedReplacedElementConfig;
import com.dallator.xml.sourceloader.XMLContainer;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.geom.Point2D;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

import javax.swing.JViewport;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

@SuppressWarnings("serial")
public class JXMLComponentExt extends JXMLComponent {

    private Editor editor = null;
    /**
     * Created at field initialisation so the constructor can add accelerators and a listener to it
     * before anything else touches it.
     */
    private ContextTrigger contextTrigger = new ContextTrigger();
    private ContextMenu contextMenu = null;
    private InplaceToolbar inplaceToolbar = null;
    private EditorConfiguration editorConfiguration;
    private DictionaryInstaller spellCheckUtil;
    private ThesaurusController thesaurusHandler = null;
    /**
     * Default provider; the constructor replaces it with the configured first spell checker name
     * when that is non-empty, and initSpellCheck builds an engine only when this equals
     * "wintertree" ignoring case.
     */
    private String spellCheckProvider = "wintertree";
    /**
     * Starts as the JVM default locale's language and is replaced by the configured default spell
     * checker language when that is non-empty.
     */
    private String language = Locale.getDefault().getLanguage();
    /**
     * Property name fired by setshowSemanticElements, so listeners can register for it.
     */
    public final static String SEMANTIC_ELEMENTS_PROPERTY = "showSemanticElements";
    public final static boolean SHOW_SEMANTIC_ELEMENTS_DEFAULT = false;
    /**
     * Starts true; setshowSemanticElements does nothing unless the new value differs from this.
     */
    private boolean semanticElementsShown = true;

    private KeyBinder keyBinder = null;

    public JXMLComponentExt(Editor _editor) {
        super();

        editor = _editor;

        // Font fallback in the view is turned off on Mac and on elsewhere.
        getViewRoot().setFontFallbackEnabled(!SystemToolkit.isMac());
        getLog().setLogger(editor.getLogger());

        // Must be read before createEmbedConfig and the DictionaryInstaller below, since both
        // dereference editorConfiguration.
        editorConfiguration = editor.getEditorConfiguration();

        getViewRoot().setProperty("embed-replaced-element-config", createEmbedConfig());

        spellCheckUtil = new DictionaryInstaller(editorConfiguration, editor.getCodeBase());

        // Maps common Windows and Mac font family names onto the Java logical fonts serif,
        // sansserif and monospaced.
        if (editorConfiguration.isFontFallbackEnabled()) {
            getViewRoot().getFontMatcher().getFontMapper().setFontMapping("Times New Roman", "serif");
            getViewRoot().getFontMatcher().getFontMapper().setFontMapping("Times", "serif");
            getViewRoot().getFontMatcher().getFontMapper().setFontMapping("Arial", "sansserif");
            getViewRoot().getFontMatcher().getFontMapper().setFontMapping("Helvetica", "sansserif");
            getViewRoot().getFontMatcher().getFontMapper().setFontMapping("Courier New", "monospaced");
            getViewRoot().getFontMatcher().getFontMapper().setFontMapping("Courier", "monospaced");
        }
        // Each handler is given this component; they are added to one shared list in the order
        // below.
        ToolTipHandlerList _toolTipList = getToolTipHandlerList();

        _toolTipList.addToolTipHandler(new ReplacedElementToolTipHandler(this));
        _toolTipList.addToolTipHandler(new HyperlinkToolTipHandler(this));
        _toolTipList.addToolTipHandler(new BookmarkToolTipHandler(this));
        _toolTipList.addToolTipHandler(new ChangeToolTipHandler(this));
        _toolTipList.addToolTipHandler(new CommentToolTipHandler(this));

        // configure comments
        URL _stylesUrl;
        // On a malformed stylesheet URL the exception is only printed and the bubble manager is
        // left as it was; construction continues.
        try {
            _stylesUrl = new URL(StyleSheetManager.commentStylesUrl);
            getBubbleManager().setUserAgentStyleSheet(new UserAgentStyleSheet(this, _stylesUrl));
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }

        // configure changes
        try {
            _stylesUrl = new URL(StyleSheetManager.changeStylesUrl);
            getChangeListStyleRange().setUserAgentStyleSheet(new UserAgentStyleSheet(this, _stylesUrl));
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }

        // add some properties
        getCSSApplicationValues().putValue("com/dallator/eong/bookmark-image-url", "url('" + URLToolkit.getResource(FilterCriteria.class, "bookmark.png") + "')");
        // Localised labels are wrapped in double quotes so CSS receives them as string literals,
        // just as the bookmark image is wrapped as url('...').
        getCSSApplicationValues().putValue("L_BUBBLE_DELETION", "\"" + _editor.getLocaleCodeFromString("L_BUBBLE_DELETION") + "\"");
        getCSSApplicationValues().putValue("L_BUBBLE_INSERTION", "\"" + _editor.getLocaleCodeFromString("L_BUBBLE_INSERTION") + "\"");

        // spell checker provider and language
        String _dummy = editorConfiguration.getFirstSpellCheckerName();
        // A null or empty configured value keeps the field defaults set above.
        if (_dummy != null && _dummy.length() > 0) spellCheckProvider = _dummy;
        _dummy = editorConfiguration.getDefaultSpellCheckerLanguage();
        if (_dummy != null && _dummy.length() > 0) language = _dummy;

        setHyphenationEngine(new FopHyphenationEngine());

        // context menu keys
        contextTrigger.addAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F10, InputEvent.SHIFT_MASK));
        contextTrigger.addAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F10, InputEvent.SHIFT_MASK | InputEvent.CTRL_MASK));
        contextTrigger.addAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F10, InputEvent.SHIFT_MASK | InputEvent.CTRL_MASK | InputEvent.ALT_MASK));
        contextTrigger.addAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F10, InputEvent.SHIFT_MASK | InputEvent.CTRL_MASK | InputEvent.META_MASK));
        contextTrigger.setComponent(this);
        contextTrigger.addTriggerListener(new ContextTriggerHandler());

        // create context menu
        contextMenu = new ContextMenu(editor);
        inplaceToolbar = new InplaceToolbar();

        // The engine is built with the configured default language, loaded with any preset
        // corrections, and only then installed on the component.
        JsonAutoCorrectEngine autoCorrectEngine = new JsonAutoCorrectEngine(editorConfiguration.getDefaultLanguage(), editor);
        // The page's preset corrections (autocorrect "presetcorrections", by language) join the
        // learned ones; the configured default language becomes the engine's language once it
        // has corrections for it.
        if (editorConfiguration.getPresetCorrections() != null) {
            EditorUtilities.loadAutoCorrections(autoCorrectEngine, editorConfiguration.getPresetCorrections());
        }
        autoCorrectEngine.setLanguage(editorConfiguration.getDefaultLanguage());
        setAutoCorrectEngine(autoCorrectEngine);

        // Create SpellChecker
        new Thread(new Runnable() {
            // Runs initSpellCheck off the constructing thread, so the spell check engine is set
            // some time after the constructor has returned.
            public void run() {
                initSpellCheck();
            }
        }).start();

        // One handler both requests focus on a left-button press and handles wheel scrolling and
        // zooming.
        MouseWheelHandler mouseWheelHandler = new MouseWheelHandler();
        addMouseListener(mouseWheelHandler);
        addMouseWheelListener(mouseWheelHandler);

        // Wheel events on the applet itself go through ForwardingWheelListener, which either
        // scrolls a focused source text area or hands them to the same handler.
        editor.getApplet().addMouseWheelListener(new ForwardingWheelListener(mouseWheelHandler));

        // Only changes to the "pageMode" property reach PageModeListener.
        addPropertyChangeListener("pageMode", new PageModeListener());

        keyBinder = new KeyBinder(this, editor);
    }

    /**
     * Must follow construction; getThesaurusHandler returns null, and getThesaurus null, until
     * this runs. The in-place toolbar is initialised only when the configuration enables it.
     */
    public void init(XMLContainer source) {
        super.init(source);
        // thesaurus
        thesaurusHandler = new ThesaurusController(this, editorConfiguration, editor.getLogger());
        thesaurusHandler.initialize();

        if (editor.getEditorConfiguration().isInPlaceToolbarEnabled()) {
            inplaceToolbar.init(editor);
        }
    }

    public ContextMenu getContextMenu() {
        return contextMenu;
    }

    public KeyBinder getKeyBinder() {
        return keyBinder;
    }

    public InplaceToolbar getInplaceToolbar() {
        return inplaceToolbar;
    }

    public DictionaryInstaller getSpellCheckAndThesaurusUtil() {
        return spellCheckUtil;
    }

    /**
     * Continuous mode paints a white canvas and both paged modes use the default canvas colour;
     * any other value leaves the background unchanged before the base class applies the mode.
     */
    public void setPageMode(int pageMode) {

        if (pageMode == PAGE_MODE_CONTINUOUS) {
            setCanvasBackground(Color.WHITE);
        } else if (pageMode == PAGE_MODE_SINGLE_SIDED || pageMode == PAGE_MODE_DOUBLE_SIDED) {
            setCanvasBackground(CANVAS_BACKGROUND_DEFAULT_VALUE);
        }
        super.setPageMode(pageMode);
    }

    /**
     * Runs on the background thread started in the constructor. When the configuration lists a
     * dictionary for the current provider and language it is installed first; any exception is
     * logged as a warning and setup carries on with the engine map.
     */
    private void initSpellCheck() {
        if (editorConfiguration.getSpellCheckerDictionary(spellCheckProvider, language) != null) {
            try {
                spellCheckUtil.installDictionary(spellCheckProvider, language, editorConfiguration.getSpellCheckerDictionary(spellCheckProvider, language), editorConfiguration.getSpellCheckerVersion(spellCheckProvider, language), true);
            } catch (Exception e) {
                editor.getLogger().warning("Could not create/access spell check cache directory. Parts of the spell check functionality will be disabled.");
            }
        }

        // Raw map shared as the engine configuration; "propertiesurl" is set for any provider, but
        // the map is used only in the wintertree branch.
        HashMap engineConfig = new HashMap();
        engineConfig.put("propertiesurl", spellCheckUtil.getPropertiesUrl(spellCheckProvider, language, true));
        // For any other provider no engine is created here and the spell checker keeps its
        // previous state.
        if (spellCheckProvider.equalsIgnoreCase("wintertree")) {
            Iterator itLanguages;
            HashMap tempHH = editorConfiguration.getSpellCheckerLanguages("wintertree");
            HashMap tempUrls = new HashMap();
            HashMap tempDict = new HashMap();
            HashMap tempVers = new HashMap();

            // Sized to every key, including a "cachecapacity" entry, but filled from index 0; with
            // keys en, de and cachecapacity the array has length 3, indices 0 and 1 hold languages
            // and index 2 stays null.
            String[] languages = new String[tempHH.keySet().size()];
            String tempLanguage;
            int c = 0;

            for (itLanguages = tempHH.keySet().iterator(); itLanguages.hasNext(); ) {
                tempLanguage = (String) itLanguages.next();
                // The "cachecapacity" entry goes to the engine config and is skipped, so it is
                // not taken as a language. HashMap iteration order is not fixed.
                if (tempLanguage.equalsIgnoreCase("cachecapacity")) {
                    engineConfig.put("cachecapacity", (String) tempHH.get("cachecapacity"));
                    continue;
                }
                // Each language maps to a two-element array: its properties URL and its cached
                // dictionary path.
                tempUrls.put(tempLanguage, new Object[]{spellCheckUtil.getPropertiesUrl("wintertree", tempLanguage, true), spellCheckUtil.getCachedPath("wintertree", tempLanguage, true)});
                tempDict.put(tempLanguage, editorConfiguration.getSpellCheckerDictionary("wintertree", tempLanguage));
                tempVers.put(tempLanguage, editorConfiguration.getSpellCheckerVersion("wintertree", tempLanguage));
                languages[c] = tempLanguage;
                c++;
            }

            engineConfig.put("languages_url", tempUrls);
            engineConfig.put("languages", languages);
            engineConfig.put("languages_dict", tempDict);
            engineConfig.put("languages_version", tempVers);
            // current default
            engineConfig.put("default_basepath", spellCheckUtil.getCachedPath(spellCheckProvider, language, true));
            engineConfig.put("current_language", language);

            // The DictionaryInstaller is handed to the engine as well, so both share the same
            // cache paths.
            setSpellCheckEngine(new DictionarySpellChecker(engineConfig, spellCheckUtil));
            // Whether checking runs as the user types follows the configuration's automatic
            // spellcheck flag.
            getSpellChecker().setEnabled(editorConfiguration.isAutoSpellcheck());
        }
    }

    /**
     * The thesaurus of this component, once it shows a document.
     */
    public Thesaurus getThesaurus() {
        // Returns null until init has created the controller.
        return thesaurusHandler != null ? thesaurusHandler.getThesaurus() : null;
    }

    public ThesaurusController getThesaurusHandler() {
        return thesaurusHandler;
    }

    public boolean getshowSemanticElements() {
        return semanticElementsShown;
    }

    /**
     * The property change is fired even when no style manager exists, in which case semantic
     * styles are neither applied nor removed.
     */
    public void setshowSemanticElements(boolean _shown) {
        if (_shown != semanticElementsShown) {
            boolean oldValue = semanticElementsShown;
            semanticElementsShown = _shown;
            if (editor.getStyleManager() != null) {
                if (_shown) {
                    editor.getStyleManager().applySemanticStyles();
                } else {
                    editor.getStyleManager().removeSemanticStyles();
                }
            }
            firePropertyChange(SEMANTIC_ELEMENTS_PROPERTY, oldValue, _shown);
        }
    }

    /**
     * Receives events from contextTrigger for the accelerators registered in the constructor.
     */
    private class ContextTriggerHandler implements ContextTriggerListener {
        /**
         * Creates and shows a context menu if any clickable items are found a the given
         * trigger point (x/y).
         *
         * @param event the trigger event.
         * @see com.dallator.edf.ContextTriggerListener#handleEvent
         * (com.dallator.edf.ContextTriggerEvent)
         */
        public void handleEvent(final ContextTriggerEvent event) {
            // Work is queued on the event dispatch thread; the menu is rebuilt each time, and the
            // input event is consumed only when the menu has entries, so an empty menu leaves the
            // event to other handlers.
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    inplaceToolbar.deactivateInplaceToolbar();
                    contextMenu.createMenu();
                    if (contextMenu.hasEntries()) {
                        event.getInputEvent().consume();
                        contextMenu.show(event.getComponent(), event.getX(), event.getY());
                    }
                }
            });
        }
    }

    /**
     * Calls the page function scrollToHelper on the editor's JavaScript object with the distance
     * and direction; for example 40 upward sends {40, "up"}.
     */
    private void scrollByJs(final int _distance, final boolean _up) {
        Object[] _params = {_distance, "down"};
        if (_up) {
            _params[1] = "up";
        }
        editor.getJavaScriptManager().call(editor.getJSObjectName() + ".scrollToHelper", _params);
    }

    /**
     * With automatic canvas size the page, not this component, scrolls; the distance is the unit
     * increment times _delta, so an increment of 16 and a delta of 3 sends 48 up.
     */
    @Override
    public void scrollUnitUp(int _delta, boolean _consecutive) {
        if (!editorConfiguration.isAutomaticCanvasSize()) {
            super.scrollUnitUp(_delta, _consecutive);
        } else {
            scrollByJs(getUnitIncrementUp() * _delta, true);
        }
    }

    /**
     * Same choice as scrollUnitUp, using the downward unit increment and direction "down".
     */
    @Override
    public void scrollUnitDown(int _delta, boolean _consecutive) {
        if (!editorConfiguration.isAutomaticCanvasSize()) {
            super.scrollUnitDown(_delta, _consecutive);
        } else {
            scrollByJs(getUnitIncrementDown() * _delta, false);
        }
    }

    /**
     * Same choice as scrollUnitUp, but the distance uses the block increment.
     */
    @Override
    public void scrollBlockUp(int _delta, boolean _consecutive) {
        if (!editorConfiguration.isAutomaticCanvasSize()) {
            super.scrollBlockUp(_delta, _consecutive);
        } else {
            scrollByJs(getBlockIncrementUp() * _delta, true);
        }
    }

    /**
     * Same choice as scrollBlockUp, using the downward block increment and direction "down".
     */
    @Override
    public void scrollBlockDown(int _delta, boolean _consecutive) {
        if (!editorConfiguration.isAutomaticCanvasSize()) {
            super.scrollBlockDown(_delta, _consecutive);
        } else {
            scrollByJs(getBlockIncrementDown() * _delta, false);
        }
    }

    private class MouseWheelHandler extends MouseAdapter implements MouseWheelListener {

        /**
         * Requests focus only for an unconsumed left-button press on the editor's own initialised
         * component that lacks focus and allows focus requests.
         */
        public void mousePressed(MouseEvent event) {
            JXMLComponentExt component;
            if (null != editor && null != (component = editor.getXMLComponent()) && !component.hasFocus() && component.isRequestFocusEnabled() && component.isInitialized() && component == event.getSource() && !event.isConsumed() && MouseEvent.BUTTON1 == event.getButton()) {
                component.requestFocus();
            }
        }

        /**
         * Reacts to mouse wheel movement along a wheel-mouse.
         *
         * @param event <code>MouseWheelEvent</code> containing information about the
         *              wheel-mouse movement including the number of clicks made.
         */
        public void mouseWheelMoved(MouseWheelEvent event) {
            // Shift+wheel zooms around the cursor: the model point under the mouse is taken before
            // the zoom and scrolled back under the same viewport point afterwards. Wheel movement
            // away from the user (negative rotation) zooms in.
            if (event.isShiftDown()) {
                JViewport viewport = getViewport();
                if (viewport != null) {
                    Point viewportPoint = SwingUtilities.convertPoint(JXMLComponentExt.this, event.getX(), event.getY(), viewport);
                    Point2D.Double modelPoint = getPoint(event.getX(), event.getY());
                    if (event.getWheelRotation() < 0) {
                        setZoom(getNextZoom());
                    } else {
                        setZoom(getPreviousZoom());
                    }
                    setZoomModeByZoom();
                    scrollToViewport(modelPoint, viewportPoint.x, viewportPoint.y);
                    event.consume();
                }
            } else if (AWTToolkit.isPrimaryKeyDown(event)) {
                if (event.getWheelRotation() < 0) {
                    increaseZoom();
                } else {
                    decreaseZoom();
                }
                event.consume();
            } else {
                // Plain wheel scrolling moves scroll amount times the absolute rotation, e.g. 3 ×
                // 2 = 6 units; zero rotation and unknown scroll types leave the event unconsumed.
                int rotations = event.getWheelRotation();
                if (rotations != 0) {
                    int scrollingType = event.getScrollType();
                    if (scrollingType == MouseWheelEvent.WHEEL_UNIT_SCROLL) {
                        if (rotations < 0) {
                            scrollUnitUp(event.getScrollAmount() * Math.abs(rotations), true);
                        } else {
                            scrollUnitDown(event.getScrollAmount() * Math.abs(rotations), true);
                        }
                        event.consume();
                    } else if (scrollingType == MouseWheelEvent.WHEEL_BLOCK_SCROLL) {
                        if (rotations < 0) {
                            scrollBlockUp(event.getScrollAmount() * Math.abs(rotations), true);
                        } else {
                            scrollBlockDown(event.getScrollAmount() * Math.abs(rotations), true);
                        }
                        event.consume();
                    }
                }
            }
        }
    }

    private class ForwardingWheelListener implements MouseWheelListener {
        MouseWheelListener delegate = null;

        public ForwardingWheelListener(MouseWheelListener _delegate) {
            delegate = _delegate;
        }

        public void mouseWheelMoved(MouseWheelEvent _wheelEvent) {
            // While a source text area is the focus target it scrolls by the event's units and the
            // event is consumed; otherwise the wheel handler deals with it.
            if (editor.getMainPanel().getFocusTarget() instanceof JEditTextArea) {
                ((JEditTextArea)editor.getMainPanel().getFocusTarget()).scrollLines(_wheelEvent.getUnitsToScroll());
                _wheelEvent.consume();
            } else {
                delegate.mouseWheelMoved(_wheelEvent);
            }
        }
    }

    private class PageModeListener implements PropertyChangeListener {
        public void propertyChange(PropertyChangeEvent evt) {
            // Fractional metrics are off in continuous mode and on in both paged modes; the
            // resolution is then reapplied and the layout validated.
            switch (getPageMode()) {
                case PAGE_MODE_CONTINUOUS:
                    setFractionalMetrics(false);
                    break;
                case PAGE_MODE_SINGLE_SIDED:
                case PAGE_MODE_DOUBLE_SIDED:
                    setFractionalMetrics(true);
                    break;
            }
            EditorUtilities.applyResolution(JXMLComponentExt.this);
            validate();
        }
    }

    /**
     * When editing is disabled, a 60% opaque white layer covers the painted content; it is drawn
     * on a copy of the Graphics, which is disposed so the caller's colour is untouched.
     */
    public void paintComponent(Graphics g) {
        super.paintComponent(g);
        // translucent white overlay when editing is not enabled
        if (!editorConfiguration.isEditable()) {
            Graphics _g2 = g.create();
            _g2.setColor(new Color(1, 1, 1, 0.6f));
            _g2.fillRect(0, 0, getWidth(), getHeight());
            _g2.dispose();
        }

    }


    /**
     * Called from the constructor. Configured object types map a MIME type to an image path
     * resolved against the code base, and a malformed entry is printed and skipped; without
     * configured types a built-in icon set is used.
     */
    private EmbedReplacedElementConfig createEmbedConfig() {
        EmbedReplacedElementConfig _config = new EmbedReplacedElementConfig();
        _config.setBgColor(editorConfiguration.getBackgroundColor());
        _config.setBorderColor(editorConfiguration.getForegroundColor());
        _config.setBorderWidth(editorConfiguration.getBorderWidth());
        if (editorConfiguration.getObjectTypes() != null && !editorConfiguration.getObjectTypes().isEmpty()) {
            Iterator _it = editorConfiguration.getObjectTypes().keySet().iterator();
            while (_it.hasNext()) {
                String _key = (String) _it.next();
                String _value = editorConfiguration.getObjectTypes().get(_key);
                try {
                    _config.addEmbedTypeImage(_key, URLToolkit.newURL(editor.getCodeBase().toString(), _value));
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                }
            }
        } else {
            _config.addEmbedTypeImage("audio/aac", URLToolkit.getResource(FilterCriteria.class, "aac-object.png"));
            _config.addEmbedTypeImage("audio/mid", URLToolkit.getResource(FilterCriteria.class, "mid-object.png"));
            _config.addEmbedTypeImage("audio/ogg", URLToolkit.getResource(FilterCriteria.class, "ogg-object.png"));
            _config.addEmbedTypeImage("audio/wav", URLToolkit.getResource(FilterCriteria.class, "wav-object.png"));
            _config.addEmbedTypeImage("audio/x-mpeg", URLToolkit.getResource(FilterCriteria.class, "mp3-object.png"));
            _config.addEmbedTypeImage("audio/x-ms-wma", URLToolkit.getResource(FilterCriteria.class, "wma-object.png"));
            _config.addEmbedTypeImage("video/mp4", URLToolkit.getResource(FilterCriteria.class, "mp4-object.png"));
            _config.addEmbedTypeImage("video/mpeg", URLToolkit.getResource(FilterCriteria.class, "mpeg-object.png"));
            _config.addEmbedTypeImage("video/quicktime", URLToolkit.getResource(FilterCriteria.class, "qt-object.png"));
            _config.addEmbedTypeImage("video/x-flv", URLToolkit.getResource(FilterCriteria.class, "flv-object.png"));
            _config.addEmbedTypeImage("video/x-ms-wmv", URLToolkit.getResource(FilterCriteria.class, "wmv-object.png"));
            _config.addEmbedTypeImage("video/x-msvideo", URLToolkit.getResource(FilterCriteria.class, "avi-object.png"));
            _config.addEmbedTypeImage("application/x-shockwave-flash", URLToolkit.getResource(FilterCriteria.class, "flash-object.png"));
            _config.addEmbedTypeImage("application/pdf", URLToolkit.getResource(FilterCriteria.class, "pdf-object.png"));
        }
        _config.setDisplayDefaultEmbedImage(editorConfiguration.isDisplayDefaultImage());
        _config.setDefaultImageURL(editorConfiguration.getDefaultImageUrl());
        return _config;
    }

}
