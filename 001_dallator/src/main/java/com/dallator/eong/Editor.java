/*
 * Wraps an applet and brings the editor up and down around it. init starts a background thread
 * whose InitializationTask copies applet parameters into an EditorConfiguration and then builds
 * locale strings, the JavaScript bridge, the main panel, the document manager and optional modules
 * in a fixed order, finally setting loaded so the splash pane fades. Most other public methods
 * either forward to the applet or return components built there, so they yield null until that
 * thread reaches them. User preferences live in a JSON file under the user's home directory, and
 * destroy releases everything on the event thread.
 */
package com.dallator.eong;

import com.dallator.edf.JXMLComponent;
import com.dallator.edf.XMLAction;
import com.dallator.edf.baseeditor.LoggerHolder;
import com.dallator.edf.baseeditor.crossref.CrossReferenceSettings;
import com.dallator.edf.baseeditor.stylesheets.StyleSheetManager;
import com.dallator.edf.baseeditor.locale.LocaleStrings;
import com.dallator.edf.caret.CaretEvent;
import com.dallator.edf.caret.CaretListener;
import com.dallator.edf.comments.CommentList;
import com.dallator.eong.api.APIWrapper;
import com.dallator.eong.autocorrect.AutoCorrectManager;
import com.dallator.eong.actions.ActionPool;
import com.dallator.eong.images.FilterCriteria;
import com.dallator.eong.javascript.JavaScriptManager;
import com.dallator.eong.modules.VersioTrackModule;
import com.dallator.eong.repository.RepositoryManager;
import com.dallator.eong.styletemplates.EditorStyleActionBinder;
import com.dallator.eong.util.BrowserWorkarounds;
import com.dallator.util.BuildVersion;
import com.dallator.util.StringToolkit;
import com.dallator.util.SystemToolkit;
import com.dallator.util.action.ActionToolkit;
import com.dallator.util.awt.AWTToolkit;
import com.dallator.util.url.URLToolkit;
import com.dallator.xml.core.view.css.BoxView;
import com.dallator.xml.core.view.css.ViewRoot;
import com.dallator.xml.sourceloader.XMLContainer;

import java.applet.AppletContext;
import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.swing.Action;
import javax.swing.JApplet;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * State here is shared by the initialization thread and the event thread (timers, caret events,
 * destroy); the component fields below are filled in during initialization and nulled again on
 * destroy.
 */
public class Editor extends LoggerHolder {

    public final static String DOCUMENT_MANAGER = "DocumentManager";

    public final static String EONG_NAME = "edit-on NG";

    public final static String DALLATOR_EONG_NAME = "Examplesoft edit-on NG";

    public final static String EONG_MAJOR_VERSION = "3";

    /**
     * Resolved once when the class loads, from the user's home directory; ensureDataDirectory
     * creates it on demand, and the preferences file eong_user_preferences is read and written
     * inside it.
     */
    public final static File EONG_DATA_DIRECTORY = new File(
            SystemToolkit.getUserHome() + File.separatorChar + ".examplesoft"
                    + File.separatorChar + "eong" + File.separatorChar);

    public final static boolean VERIFY_LICENSE_KEY = true;

    public final static int DEMO_MODE_TIMER = 300;

    /**
     * Drives the splash fade at a 10 ms period; created by SplashGlassPane.showSplash and stopped
     * and nulled by the fade itself, by SplashGlassPane.release or by DestroyTask, whichever runs
     * first.
     */
    private Timer splashTimer = null;

    /**
     * Set by the SaveTask constructor when autosave is enabled; only DestroyTask stops it, so
     * autosave keeps firing until the editor is destroyed.
     */
    private Timer saveTimer = null;

    // the applet instance
    private JApplet applet = null;

    // true if Editor has been initialized
    private static boolean initialized = false;

    // main panel for holding all sub panels
    private MainPanel mainPanel;

    /**
     * Only created on the first initialization in this JVM, so it can stay null; DestroyTask
     * checks for that before releasing it.
     */
    SplashGlassPane splashScreen = null;

    private XMLContainer xmlContainer = null;

    private EditorStyleActionBinder styleTemplateHandler = null;

    private BreadCrumbHandler breadCrumbHandler;

    private CrossReferenceSettings crossReferencesHandler;

    private String jsObjectName = "";

    // JavaScript caller

    private JavaScriptManager javaScriptManager = null;

    // Document manager

    private DocumentManager documentManager = null;

    // EditorKitExt configuration
    private EditorConfiguration editorConfiguration = null;

    private RepositoryManager repositoryManager = null;

    // API wrapper
    public APIWrapper apiWrapper = null;

    // Locale class instance for getting localized strings
    public LocaleStrings localeCode = null;

    /**
     * Every field made by createXMLTextField is remembered here so DestroyTask can detach its
     * action; the list only grows.
     */
    private ArrayList<JTextField> textFields = new ArrayList<>();

    /**
     * Last page count and caret page number sent to the page script; the caret listener sends an
     * update only when one of them differs, and both start at zero.
     */
    private int lastPageCount = 0;

    private int lastPageNumber = 0;

    BrowserWorkarounds browserWorkarounds = null;

    /**
     * Set at the end of the initialization thread and read by the splash timer on the event
     * thread; the fade cannot begin until it is true.
     */
    private boolean loaded = false;

    /**
     * Minimum time, counted from the splash's first paint, before the fade may begin.
     */
    private int splashDelayMillis = 1000;

    /**
     * Holds the listener that initAutoCorrect registers on the caret of the XML component.
     */
    private CaretListener caretListener = null;

    /**
     * Null means no preferences are held: setUserPreferences then takes the incoming object as a
     * whole instead of merging into it.
     */
    private JSONObject userPreferences = null;

    /**
     * True when the configuration turned preferences off; saveUserPreferences and
     * loadUserPreferences then do nothing.
     */
    private boolean preferencesDisabled = false;

    /**
     * Set when an existing preferences file could not be parsed; from then on setUserPreferences
     * parses but drops every update, so the unreadable file stays as it is on disk.
     */
    private boolean preferencesLoadFailed = false;

    /**
     * Created during initialization only when licensed and the diff classes are on the class path,
     * or set from outside through setVersioTrackModule.
     */
    private VersioTrackModule versioTrackModule = null;

    private StyleSheetManager styleManager = null;

    /**
     * Toggled by start and stop and only reported by isStopped; none of the shown code pauses work
     * because of it.
     */
    private boolean stopped = false;

    /**
     * Installs the platform look and feel before any panel is built here, so every component
     * created later picks it up; a failure is printed and the default look and feel stays in
     * place.
     */
    public Editor(Main applet) {
        try {
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch (Exception e) {
            e.printStackTrace();
        }
        // All forwarding methods below dereference this field, so they throw NullPointerException
        // once DestroyTask has nulled it; isActive alone checks for null and then returns false.
        this.applet = applet;
    }

    public void init() {
        // Returns at once: the whole setup runs on a new plain thread, so callers cannot expect
        // the components to exist when this returns.
        new Thread(new InitializationTask()).start();
    }


    public boolean isStopped() {
        return this.stopped;
    }

    public void start() {
        this.stopped = false;
    }

    public void stop() {
        this.stopped = true;
    }


    public VersioTrackModule getVersioTrackModule() {
        return this.versioTrackModule;
    }

    public void setVersioTrackModule(VersioTrackModule versioTrackModule) {
        this.versioTrackModule = versioTrackModule;
    }

    public void destroy() {
        try {
            // Blocks the calling thread until DestroyTask has run on the event dispatch thread; an
            // interruption or a failure inside the task is only printed, so destroy never throws
            // for them.
            SwingUtilities.invokeAndWait(new DestroyTask());
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
    }

    public Editor getEditor() {
        return this;
    }

    public ActionPool getActionPool() {
        // Delegates to the main panel, so this and the other mainPanel getters throw
        // NullPointerException before initMainPanel has run or after destroy.
        return this.mainPanel.getActionPool();
    }

    public MainPanel getMainPanel() {
        return this.mainPanel;
    }

    public JXMLComponentExt getXMLComponent() {
        return this.mainPanel.getXMLComponent();
    }

    public XMLContainer getXMLContainer() {
        return this.xmlContainer;
    }

    public APIWrapper getAPIWrapper() {
        return apiWrapper;
    }

    public JavaScriptManager getJavaScriptManager() {
        return javaScriptManager;
    }

    public XHTMLEditorKitExt getXHTMLEditorKitExt() {
        return this.mainPanel.getEditorKit();
    }

    public Action getAction(String name) {
        return getActionPool().getAction(name);
    }

    public XMLAction getXMLAction(String name) {
        Action action = this.getActionPool().getAction(name);
        // Returns null both when no action has that name and when the action found is not an
        // XMLAction.
        if (action instanceof XMLAction) {
            return (XMLAction) action;
        }
        return null;
    }

    public DocumentManager getDocumentManager() {
        return this.documentManager;
    }

    public BreadCrumbHandler getBreadCrumbHandler() {
        return this.breadCrumbHandler;
    }

    public StyleSheetManager getStyleManager() {
        return styleManager;
    }

    public EditorStyleActionBinder getStyleTemplateHandler() {
        return this.styleTemplateHandler;
    }

    public CrossReferenceSettings getCrossReferencesHandler() {
        return this.crossReferencesHandler;
    }

    public RepositoryManager getRepositoryManager() {
        // Created lazily on first use and then reused; DestroyTask nulls the field, so a call
        // after destroy builds a fresh instance.
        if (null == this.repositoryManager) {
            this.repositoryManager = new RepositoryManager(this);
        }
        return this.repositoryManager;
    }

    public String getJSObjectName() {
        return jsObjectName;
    }

    public void setJSObjectName(String jsObjectName) {
        this.jsObjectName = jsObjectName;
    }

    public EditorConfiguration getEditorConfiguration() {
        return this.editorConfiguration;
    }


    public BrowserWorkarounds getBrowserWorkarounds() {
        return this.browserWorkarounds;
    }

    /**
     * Creates a text field bound to the XML action of the given name.
     * @param actionCommand - the action command name
     */
    public JTextField createXMLTextField(String actionCommand) {
        final XMLAction action = getXMLAction(actionCommand);
        JTextField field = new JTextField();
        field.setAction(action);
        // ActionToolkit.synchronize links the field to the action's StringState property.
        ActionToolkit.synchronize(action, "StringState",
                field);
        // Recorded so DestroyTask can later clear the field's action.
        textFields.add(field);
        return field;
    }

    public JSONObject getUserPreferences() {
        return this.userPreferences;
    }

    /**
     * Accepts a JSON object string, optionally wrapped in one pair of parentheses, merges it into
     * the held preferences and writes them to disk. Keys whose new value is a JSONArray and that
     * already exist get the new elements appended; any other key is replaced or added. Example:
     * held {"recent":[1],"zoom":2} plus new {"recent":[3],"zoom":4} gives
     * {"recent":[1,3],"zoom":4}. Malformed JSON is printed and otherwise ignored.
     */
    public void setUserPreferences(String jsonUserPreferences) {
        if (jsonUserPreferences.startsWith("(")) {
            // Only the leading character is tested, but both the first and the last characters are
            // removed, so ({"a":1}) becomes {"a":1}.
            jsonUserPreferences = jsonUserPreferences.substring(1,
                    jsonUserPreferences.length() - 1);
        }
        // Convert String to JSONObject.
        try {
            // Parsing comes first, so a string that is not a JSON object throws JSONException here
            // and leaves the held preferences untouched.
            JSONObject newUserPrefs = new JSONObject(jsonUserPreferences);


            // If userPreferences can't be loaded don't actually save them.

            if (this.preferencesLoadFailed) {
                return;
            }


            // If user preferences were empty, just set the passed in preferences.

            if (this.userPreferences == null) {
                // The new object itself becomes the held preferences, so later merges modify it in
                // place.
                this.userPreferences = newUserPrefs;
                this.saveUserPreferences(this.userPreferences);
                return;
            }

            // add the passed in user preference values to the already existing values.

            @SuppressWarnings("rawtypes")
            Iterator keysIterator = newUserPrefs.keys();
            String key = null;
            while (keysIterator.hasNext()) {
                key = (String)keysIterator.next();
                Object value = newUserPrefs.get(key);
                // The array append needs both an array value and an existing key; when the key is
                // not yet held, or the new value is not an array, the put below stores the new
                // value whole.
                if (value instanceof JSONArray  && this.userPreferences.has(key)) {
                    for (int x = 0; x < ((JSONArray) value).length(); x++) {
                        ( (JSONArray) this.userPreferences.get(key)).put( ( (JSONArray) value).get(x));
                    }
                }
                else
                {
                    this.userPreferences.put(key, value);
                }
            }

            // save new user preferences file.

            this.saveUserPreferences(this.userPreferences);
            // Logged after saving, indented by four spaces; only the incoming object is logged,
            // not the merged result.
            getLogger().finest(newUserPrefs.toString(4));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void clearUserPreferences() {
        // Writes an empty object to the file before dropping the in-memory copy, so the next
        // setUserPreferences call starts from the new object alone; nothing is written when
        // preferences are disabled.
        this.saveUserPreferences(new JSONObject());
        this.userPreferences = null;
    }

    public void setJavaLocale(String localeStr) {
        // Same optional parentheses stripping as in setUserPreferences.
        if (localeStr.startsWith("(")) {
            localeStr = localeStr.substring(1, localeStr.length() - 1);
        }
        // Decodes the HTML apostrophe entity back to a plain apostrophe before handing the string
        // to LocaleStrings; other entities pass through as they are.
        localeStr = localeStr.replaceAll("&#39;", "'");
        localeCode.setLocale(localeStr);
    }

    public LocaleStrings getLocaleCode() {
        return this.localeCode;
    }

    /**
     * Returns the localized string of the given key.
     */
    public String getLocaleCodeFromString(final String key) {
        // Throws NullPointerException before initCoreComponents creates the locale strings and
        // after destroy.
        return this.localeCode.getString(key);
    }

    /**
     * Besides testing, this records every non-empty parameter it probes in the configuration, so
     * editorConfiguration must already exist; the initialization thread creates it first. Null and
     * empty values both count as absent and are not recorded.
     */
    private boolean hasParameter(final String name) {
        String value = getParameter(name);
        boolean result = value != null && value.length() != 0;
        if (result) {
            editorConfiguration.setParameter(name, value);
        }
        return result;
    }

    public JCheckBoxMenuItem createXMLCheckBoxMenuItem(
            final String actionCommand) {
        final XMLAction action = getXMLAction(actionCommand);
        final JCheckBoxMenuItem checkBoxMenuItem = new JCheckBoxMenuItemExt(
                action);
        // Selection follows the action's SelectedState property; the subclass makes programmatic
        // clicks fire without the usual press delay.
        ActionToolkit.synchronize(action, "SelectedState", checkBoxMenuItem);
        return checkBoxMenuItem;
    }

    public void add(JPanel panel, String params) {
        // This and the methods down to setSize forward to the wrapped applet unchanged.
        this.applet.add(panel, params);
    }

    public void paint(Graphics g) {
        this.applet.paint(g);
    }

    public boolean isActive() {
        // The null check lets this return false after destroy instead of throwing.
        return this.applet != null && this.applet.isActive();
    }

    public JApplet getApplet() {
        return this.applet;
    }

    public AppletContext getAppletContext() {
        return this.applet.getAppletContext();
    }

    public URL getCodeBase() {
        return this.applet.getCodeBase();
    }

    public Container getContentPane() {
        return this.applet.getContentPane();
    }

    public URL getDocumentBase() {
        return this.applet.getDocumentBase();
    }

    public int getHeight() {
        return this.applet.getHeight();
    }

    public Point getLocation() {
        return this.applet.getLocation();
    }

    public String getParameter(String name) {
        return this.applet.getParameter(name);
    }

    public Dimension getSize() {
        return this.applet.getSize();
    }

    public int getWidth() {
        return this.applet.getWidth();
    }

    public Window getWindow() {
        // Returns null when the applet has no window ancestor.
        return SwingUtilities.windowForComponent(this.applet);
    }

    public void setEnabled(boolean enabled) {
        this.applet.setEnabled(enabled);
    }

    public void setSize(int width, int height) {
        this.applet.setSize(width, height);
    }

    public void setSize(Dimension d) {
        this.applet.setSize(d);
    }

    /**
     * Runs the whole setup on the thread started by init; the order of its steps matters because
     * each step uses fields set by earlier ones.
     */
    private class InitializationTask implements Runnable {

        public void run() {
            try {

                AWTToolkit.enableSourceURLDataFlavors();
                getLogger().info("Loading " + DALLATOR_EONG_NAME + " version " + new BuildVersion().toString());

                // Created before any parameter is probed, because hasParameter writes into this
                // configuration.
                editorConfiguration = new EditorConfiguration(Editor.this);

                // The CONFIG string is loaded before applyParameters, so the individual parameters
                // are set after it.
                if (hasParameter("CONFIG")) {
                    String configParameters = getParameter("CONFIG");
                    editorConfiguration.loadConfig(configParameters);
                }

                // Continuous page mode gets a white background; every other page mode gets the
                // default canvas colour.
                if (editorConfiguration.getPageSides() == JXMLComponent.PAGE_MODE_CONTINUOUS) {
                    getContentPane().setBackground(Color.WHITE);
                } else {
                    getContentPane().setBackground(
                            JXMLComponent.CANVAS_BACKGROUND_DEFAULT_VALUE);
                }

                // Display initializing screen only if the initialize was not called once before.
                if (!initialized) {
                    // initialized is static, so only the first Editor initialized in this JVM
                    // shows the splash; later ones skip it and splashTimer stays null.
                    splashScreen = new SplashGlassPane();
                    applet.setGlassPane(splashScreen);
                    splashScreen.showSplash();
                }

                // Parameters go in before initCoreComponents because it reads isDocumentPalette,
                // and the later steps read autosave, preferences and autocorrect settings from the
                // configuration.
                applyParameters();

                // Must precede initJavaScript: it sets jsObjectName from the JSOBJECT parameter,
                // which the JavaScriptManager is built with, and it creates the locale strings.
                initCoreComponents();

                initJavaScript();

                initMainPanel();

                // initAutoCorrect uses the main panel's editor kit and XML component, so it has to
                // follow initMainPanel.
                initAutoCorrect();


                // pass the code base URL to the configuration.
                editorConfiguration.setBaseUrl(mainPanel.getEditor().getCodeBase());

                // Created only after the main panel exists; the style sheet manager and the
                // comment and change wiring below all take this document manager.
                documentManager = new DocumentManager(Editor.this);

                styleManager = new StyleSheetManager(
                        mainPanel.getEditorKit(), documentManager,
                        editorConfiguration);

                mainPanel.getEditorKit().initActionModules();

                // One CommentList instance is shared by the component's comment style range and
                // the kit's comment toolkit, so both see the same comments.
                final CommentList commentList = documentManager.getCommentList();
                mainPanel.getXMLComponent()
                        .getCommentListStyleRange()
                        .setCommentList(commentList);
                mainPanel.getEditorKit().getCommentToolkit()
                        .setCommentList(commentList);
                mainPanel.getXMLComponent().getCommentListStyleRange()
                        .setDisplayMode(editorConfiguration.getAnnotationModePreference());

                if (getEditorConfiguration().isLicensed()) {
                    try {
                        // Class.forName with initialize false only checks that the class is
                        // present without running its static setup; when it is absent the call
                        // throws, the catch logs a warning and versioTrackModule stays null.
                        if (Class.forName("com.dallator.edf.diffmodule.compare.DiffManager", false, this.getClass().getClassLoader()) != null){
                            versioTrackModule = new VersioTrackModule(
                                    mainPanel.getEditorKit(),
                                    mainPanel.getEditor());
                        }
                    } catch (Throwable t) {
                        t.printStackTrace();
                        getLogger().warning("Versiotrack JAR was not loaded.");
                    }
                }
                // Checked separately, so a module supplied through setVersioTrackModule before
                // this point is also initialized and its actions added.
                if (versioTrackModule != null) {
                    versioTrackModule.init();
                    mainPanel.getActionPool().addActions(versioTrackModule.getVersioTrackActionList());
                    mainPanel.getActionPool().addActions(versioTrackModule.getComparisonRequirement());
                }

                // When licensed, the document manager's change list is shared by the change
                // toolkit and the change style range, and change tracking is switched on.
                if (editorConfiguration.isLicensed()) {
                    mainPanel.getEditorKit().getChangeToolkit()
                            .setChangeList(getDocumentManager().getChangeList());
                    mainPanel.getXMLComponent()
                            .getChangeListStyleRange()
                            .setChangeList(getDocumentManager().getChangeList());
                    mainPanel.getEditorKit().getTrackChangesModule().activate();
                }

                // The document is initialized after all modules and lists are wired, and only then
                // is the page script's initializeJS called.
                documentManager.initDocument();

                javaScriptManager.call(jsObjectName + ".initializeJS", null);

                if (mainPanel.getEditorKit().getRulerModule() != null) {
                    mainPanel.getEditorKit().getRulerModule().attach();
                }

                // Action pool initialization runs last, after the ruler is attached and all module
                // actions have been added.
                mainPanel.getActionPool().initialize();

                if (editorConfiguration.isRequestFocusOnLoad()) {
                    getXMLComponent().requestFocus();
                }
            } catch (RuntimeException e) {
                e.printStackTrace();
                throw e;
            } catch (Throwable t) {
                t.printStackTrace();
            }

            // Reached after a normal run or after a caught non-runtime Throwable; a
            // RuntimeException is rethrown above, which ends the thread before these flags are
            // set, so the splash then never starts to fade.
            initialized = true;
            loaded = true;

            final String handlerName = getEditorConfiguration().getEventHandler("ONEDITORLOADED");
            if (null != handlerName) {
                // The ONEDITORLOADED handler name is passed to the script's callEventHandler on
                // the event thread, queued after loading has finished.
                SwingUtilities.invokeLater( new Runnable() {
                    @Override
                    public void run() {
                        getJavaScriptManager().call(getJSObjectName() + ".callEventHandler", new Object[] { handlerName });
                    }
                });
            }
        }

        /**
         * Copies each recognised applet parameter into the configuration through a setter or as a
         * named event handler, on top of what hasParameter already recorded generically. Absent or
         * empty parameters leave the configuration untouched.
         */
        private void applyParameters() {
            if (hasParameter("AUTHOR")) {
                editorConfiguration.setAuthor(getParameter("AUTHOR"));
            }

            if (hasParameter("UIDPREFIX")) {
                editorConfiguration.setPrefix(getParameter("UIDPREFIX"));
            }
            if (hasParameter("LOGLEVEL")) {
                editorConfiguration.setLogLevel(getParameter("LOGLEVEL"));
                // The log level goes both into the configuration and onto this object's logger, so
                // the rest of initialization already logs at that level.
                getLogger().setLogLevel(getParameter("LOGLEVEL"));
            }

            if (hasParameter("TEMPLATEURL")) {
                editorConfiguration.setMediaType(getParameter("TEMPLATEURL"));
            }

            if (hasParameter("TEMPLATEURLBASEURL")) {
                editorConfiguration.setSourceName(getParameter("TEMPLATEURLBASEURL"));
            }

            if (hasParameter("TEMPLATE")) {
                editorConfiguration.setLanguage(getParameter("TEMPLATE"));
            }

            if (hasParameter("DEFAULTBASEURL")) {
                editorConfiguration.setLocation(getParameter("DEFAULTBASEURL"));
            }

            if (hasParameter("CONTEXTMENUSTYLESHEET")) {
                editorConfiguration.setContextMenuStyleSheet(getParameter("CONTEXTMENUSTYLESHEET"));
            }

            if (hasParameter("CROSSREFERENCESTYLESHEET")) {
                editorConfiguration.setTitle(getParameter("CROSSREFERENCESTYLESHEET"));
            }

            if (hasParameter("INPLACETOOLBARSTYLESHEET")) {
                editorConfiguration.setInplaceToolbarStyleSheet((getParameter("INPLACETOOLBARSTYLESHEET")));
            }

            if (hasParameter("CROSSREFERENCESSTYLESHEET")) {
                editorConfiguration.setTitle(getParameter("CROSSREFERENCESSTYLESHEET"));
            }

            if (hasParameter("HEADERFOOTERPLACEHOLDERSTYLESHEET")) {
                editorConfiguration.setDescription(getParameter("HEADERFOOTERPLACEHOLDERSTYLESHEET"));
            }

            if (hasParameter("CUSTOMJAVAICON")) {
                editorConfiguration.setCustomJavaIcon(getParameter("CUSTOMJAVAICON"));
            }

            if (hasParameter("WIDTH")) {
                // Integer.parseInt throws NumberFormatException for a non-numeric WIDTH or HEIGHT,
                // which run prints and rethrows, ending initialization there.
                editorConfiguration.setWidth(Integer.parseInt((getParameter("WIDTH"))));
            }

            if (hasParameter("HEIGHT")) {
                editorConfiguration.setHeight(Integer.parseInt((getParameter("HEIGHT"))));
            }

            if (hasParameter("LICENSEKEY")) {
                editorConfiguration.setLicenseKey(getParameter("LICENSEKEY"));
            }

            if (hasParameter("CONTENTCACHING")) {
                // Only a value equal to true, ignoring case, enables caching; any other text sets
                // it false.
                editorConfiguration.setContentCaching((Boolean.valueOf(getParameter("CONTENTCACHING")).booleanValue()));
            }

            if( hasParameter( "ACTIONMAP")) {
                editorConfiguration.parseActionConfig( getParameter( "ACTIONMAP"));
            }

            if( hasParameter( "REPLACEIMAGESIZE")) {
                editorConfiguration.setReplaceImageSize(getParameter( "REPLACEIMAGESIZE"));
            }

            if ( hasParameter( "ONCHARACTERCOUNTCHANGED" ) ) {
                // Event handler parameters are stored under their own name; ONEDITORLOADED is read
                // back at the end of run.
                editorConfiguration.setEventHandler( "ONCHARACTERCOUNTCHANGED" , getParameter( "ONCHARACTERCOUNTCHANGED"));
            }

            if ( hasParameter( "ONDOCUMENTLOADED" ) ) {
                editorConfiguration.setEventHandler( "ONDOCUMENTLOADED" , getParameter( "ONDOCUMENTLOADED"));
            }

            if ( hasParameter( "ONEDITORLOADED") ) {
                editorConfiguration.setEventHandler( "ONEDITORLOADED", getParameter( "ONEDITORLOADED"));
            }

            if ( hasParameter ( "ONPASTE") ) {
                editorConfiguration.setEventHandler( "ONPASTE", getParameter( "ONPASTE"));
            }

            if ( hasParameter ( "ONALLCHANGESACCEPTED") ) {
                editorConfiguration.setEventHandler("ONALLCHANGESACCEPTED", getParameter( "ONALLCHANGESACCEPTED"));
            }

            if ( hasParameter ( "ONCHANGEACCEPTED") ) {
                editorConfiguration.setEventHandler("ONCHANGEACCEPTED", getParameter( "ONCHANGEACCEPTED"));
            }

            if ( hasParameter ( "ONCOMPARISONMODEENDED") ) {
                editorConfiguration.setEventHandler( "ONCOMPARISONMODEENDED" , getParameter( "ONCOMPARISONMODEENDED"));
            }

            if ( hasParameter ( "ONALLCHANGESREJECTED") ) {
                editorConfiguration.setEventHandler("ONALLCHANGESREJECTED", getParameter( "ONALLCHANGESREJECTED"));
            }

            if ( hasParameter ( "ONCHANGEREJECTED") ) {
                editorConfiguration.setEventHandler("ONCHANGEREJECTED", getParameter( "ONCHANGEREJECTED"));
            }

            if ( hasParameter ( "ONCOMPARISONMODESTARTED") ) {
                editorConfiguration.setEventHandler("ONCOMPARISONMODESTARTED", getParameter( "ONCOMPARISONMODESTARTED"));
            }

            if ( hasParameter ( "ONCARETUPDATE" ) ) {
                editorConfiguration.setEventHandler("ONCARETUPDATE" , getParameter( "ONCARETUPDATE" ));
            }

            if ( hasParameter ( "ONOBJECTSELECTED" ) ) {
                editorConfiguration.setEventHandler("ONOBJECTSELECTED", getParameter( "ONOBJECTSELECTED" ));
            }

            // Runs after every setter above, so it sees the full set of parameters.
            editorConfiguration.finishParameterSetup();
        }


        private void initCoreComponents() {

            localeCode = new LocaleStrings();
            // The English strings are the default; a LOCALE parameter replaces them.
            localeCode.loadLocale(readResource(LocaleStrings.class, "en.json"));

            // Set the Locale code if defined.
            if (hasParameter("LOCALE")) {
                setJavaLocale(getParameter("LOCALE"));
            }

            // Set the JavaScript object name if defined.
            if (hasParameter("JSOBJECT")) {
                setJSObjectName(getParameter("JSOBJECT"));
            }

            // Build the data directory if necessary.
            ensureDataDirectory();

            browserWorkarounds = new BrowserWorkarounds(Editor.this);

            styleTemplateHandler = new EditorStyleActionBinder(Editor.this);

            crossReferencesHandler = new CrossReferenceSettings();

            // The breadcrumb handler exists only when the document palette is configured, so
            // getBreadCrumbHandler can return null.
            if (editorConfiguration.isDocumentPalette()) {
                breadCrumbHandler = new BreadCrumbHandler();
            }
        }

        private void initJavaScript() {
            // The autosave timer starts here, before the document manager exists; a Swing timer's
            // first tick comes one full interval later, on the event thread.
            if (editorConfiguration.isAutoSaveEnabled()) {
                new SaveTask(editorConfiguration.getAutoSaveMethod(), editorConfiguration.getAutoSaveDestination(),
                        editorConfiguration.getAutoSaveInterval());
            }

            getLogger().fine("Creating JavaScriptManager...");
            // Built with jsObjectName as set by initCoreComponents, and initialized before any
            // call goes through it.
            javaScriptManager = new JavaScriptManager(applet, Editor.this,
                    jsObjectName);
            javaScriptManager.init();
            getLogger().fine("JavaScriptManager created.");

            // preferencesDisabled still holds its initial false during loadUserPreferences, so
            // loading happens; when preferences are off it becomes true and the file is neither
            // read nor written.
            if (editorConfiguration.isUserPreferencesEnabled()) {
                loadUserPreferences();
                preferencesDisabled = false;
            } else {
                preferencesDisabled = true;
            }
            // The toolbar script receives the preferences as a JSON string, or an empty string
            // when none are held.
            String userPrefs = "";
            if (getUserPreferences() != null) {
                userPrefs = getUserPreferences().toString();
            }
            javaScriptManager.call(jsObjectName + ".initializeToolbar",
                    userPrefs);
        }

        private void initMainPanel() {
            // Add the main panel to the applet.
            mainPanel = new MainPanel(Editor.this);
            // The listener registered on sourceViewEnabled does nothing when the property changes.
            mainPanel.addPropertyChangeListener("sourceViewEnabled",
                    new NoOpPropertyChangeListener());
            mainPanel.init();

            // Adding the panel and then validating lays it out inside the applet at once.
            applet.add(mainPanel);
            applet.validate();
        }

        private void initAutoCorrect() {

            // getAPIWrapper returns null until this late step has run.
            apiWrapper = new APIWrapper(Editor.this);

            // attach the editor kit to the cross reference handler and set the error string
            crossReferencesHandler.attach(getMainPanel()
                    .getEditorKit());
            // The handler is attached to the editor kit and given the localized error text, which
            // needs the locale strings from initCoreComponents.
            crossReferencesHandler
                    .reportError(getLocaleCodeFromString("L_CROSS_REF_ERROR_STRING"));

            styleTemplateHandler.attachToEditor();

            // UICONFIG is parsed as JSON for the context menu; a parse failure is logged and setup
            // continues with the menu as it was.
            if (hasParameter("UICONFIG")) {
                String uiConfig = getParameter("UICONFIG");
                if (StringToolkit.isEmpty(uiConfig)) {
                    getLogger().severe("Could not set uiconfig: the user interface configuration passed to the editor was empty.");
                }
                getLogger().config( "Setting context menu from uiconfig");
                getLogger().finest( uiConfig);
                try {
                    getMainPanel().getXMLComponent().getContextMenu().setContextMenuJSON(uiConfig);
                } catch (JSONException e) {
                    e.printStackTrace();
                    getLogger().severe("Could not set UIConfig.");
                }
            }

            // From here on every caret update of the XML component goes through
            // CaretUpdateListener.
            caretListener = new CaretUpdateListener();
            getXMLComponent().getCaret().addCaretListener(caretListener);

            AutoCorrectManager autoCorManager = getXHTMLEditorKitExt()
                    .getAutoCorrectManager();
            // Each autocorrect rule, looked up by its description text, follows its own
            // configuration flag; with autocorrect off every rule is disabled.
            if (editorConfiguration.isAutoCorrectEnabled()) {
                autoCorManager.setEnabled(
                        "Applies Auto Hyperlinking to typed hyperlinks",
                        editorConfiguration.isAutoHyperlinking());
                autoCorManager
                        .setEnabled("Correct lower case words at cell start.",
                        editorConfiguration.isCellStartUppercase());
                autoCorManager
                        .setEnabled("Replace expression by another.",
                        editorConfiguration.isExpressionReplacer());
                autoCorManager
                        .setEnabled("Correct lower case words at sentence start.",
                        editorConfiguration.isSentenceStartUppercase());
                autoCorManager
                        .setEnabled("COrrect two UPpercase LEtters at word start.",
                        editorConfiguration.isWordStartCapsLock());
            } else {
                autoCorManager.setAllEnabled(false);
            }

            // The final step, which also creates the repository manager through its lazy getter.
            getRepositoryManager().registerUrlHandler();
        }
    }

    private class DestroyTask implements Runnable {

        /**
         * EditorCleanup runs first while the editor is still complete; then components are
         * released, timers stopped and fields nulled so no references outlive the applet.
         */
        public void run() {

            EditorCleanup.cleanUp(Editor.this);

            // The glass pane is replaced only while it is still the splash, so the splash and its
            // image are no longer referenced from the applet.
            if (applet.getGlassPane() instanceof SplashGlassPane) {
                applet.setGlassPane(new NullGlassPane());
            }

            for (Iterator iterator = textFields.iterator(); iterator.hasNext();) {
                JTextField field = (JTextField) iterator.next();
                if (null != field) {
                    field.setAction(null);
                    field = null;
                }
            }

            if (null != splashScreen) {
                splashScreen.release();
            }

            if (null != editorConfiguration) {
                editorConfiguration.dispose();
            }

            if (null != styleTemplateHandler) {
                styleTemplateHandler.detach();
            }

            if (null != crossReferencesHandler) {
                crossReferencesHandler.detach();
            }

            if (null != breadCrumbHandler) {
                breadCrumbHandler.release();
            }

            if (null != javaScriptManager) {
                javaScriptManager.release();
            }

            // The document manager is released and nulled before the main panel is closed.
            if (null != documentManager) {
                documentManager.dispose();
                documentManager = null;
            }

            if (null != mainPanel) {
                mainPanel.close();
            }

            if (null != apiWrapper) {
                apiWrapper.release();
            }

            // Stopping both timers here ends any pending splash repaint or autosave tick.
            if (null != splashTimer) {
                splashTimer.stop();
                splashTimer = null;
            }

            if (null != saveTimer) {
                saveTimer.stop();
                saveTimer = null;
            }

            if (null != styleManager) {
                styleManager.dispose();
                styleManager = null;
            }

            if (null != browserWorkarounds) {
                browserWorkarounds.close();
                browserWorkarounds = null;
            }

            // After this, getters on these fields return null, while the getters that delegate
            // through mainPanel or applet throw NullPointerException.
            editorConfiguration = null;
            styleTemplateHandler = null;
            crossReferencesHandler = null;
            breadCrumbHandler = null;
            apiWrapper = null;
            javaScriptManager = null;
            mainPanel = null;
            splashScreen = null;
            userPreferences = null;
            localeCode = null;
            repositoryManager = null;

            ((JComponent) getContentPane()).getActionMap().clear();
            ((JComponent) getContentPane()).getInputMap(
                    JComponent.WHEN_IN_FOCUSED_WINDOW).clear();

            // Clearing the content pane's action and input maps above needs the applet, so the
            // applet reference is dropped only at the very end.
            applet = null;
        }
    }

    /** Splash Screen class which blocks all GUI */
    private class SplashGlassPane extends JComponent implements ActionListener
    {

        /**
         * Opacity used when painting: 1 is fully opaque, and each fade tick lowers it by 0.05.
         */
        private float splashAlpha = 1.0f;

        /**
         * Recorded at the first paint, not when loading ends, so the one-second delay may already
         * have passed by the time loaded becomes true.
         */
        private long fadeStartTime = 0;

        private boolean fadeStarted = false;

        /**
         * Null when the image could not be read; release also clears it.
         */
        private BufferedImage splashImage = null;

        public SplashGlassPane() {
            splashImage = loadImage("splashscreen.png");
        }

        public void showSplash() {
            this.setVisible(true);
            // A 10 ms Swing timer repaints the pane on the event thread and drives the fade.
            splashTimer = new Timer(10, this);
            splashTimer.start();
        }

        protected void paintComponent(Graphics g) {
            paintSplash(g, this.splashAlpha);
        }

        /**
         * Each tick repaints; only after loaded is set and splashDelayMillis have passed since the
         * first paint does alpha drop by 0.05. From 1.0 it takes about twenty ticks, roughly 200
         * ms at the nominal period, to reach zero, when the timer stops and the pane hides.
         */
        public void actionPerformed(ActionEvent e) {
            if (loaded && this.fadeStarted) {
                if (System.currentTimeMillis() - fadeStartTime >= splashDelayMillis) {
                    splashAlpha -= 0.05f;
                    // Compared with less-or-equal because repeated float subtraction of 0.05 need
                    // not land exactly on zero.
                    if (splashAlpha <= 0.0f) {
                        if (splashTimer != null) {
                            splashTimer.stop();
                            splashTimer = null;
                        }
                        this.setVisible(false);
                        release();
                    }
                }
            }
            repaint();
        }

        /**
         * Paints the splash with the given alpha value.
         */
        private void paintSplash(Graphics g, float alpha) {
            // The first paint starts the delay clock.
            if (!this.fadeStarted) {
                this.fadeStartTime = System.currentTimeMillis();
                this.fadeStarted = true;
            }

            Graphics2D g2d = (Graphics2D) g;
            g2d.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION,
                    RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);
            g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                    RenderingHints.VALUE_ANTIALIAS_ON);
            g2d.setRenderingHint(RenderingHints.KEY_COLOR_RENDERING,
                    RenderingHints.VALUE_COLOR_RENDER_QUALITY);
            g2d.setRenderingHint(RenderingHints.KEY_DITHERING,
                    RenderingHints.VALUE_DITHER_DISABLE);
            g2d.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS,
                    RenderingHints.VALUE_FRACTIONALMETRICS_OFF);
            g2d.setRenderingHint(RenderingHints.KEY_RENDERING,
                    RenderingHints.VALUE_RENDER_QUALITY);
            g2d.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL,
                    RenderingHints.VALUE_STROKE_DEFAULT);
            g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
                    RenderingHints.VALUE_TEXT_ANTIALIAS_ON);

            int splashImageWidth = this.splashImage.getWidth();
            int splashImageHeight = this.splashImage.getHeight();

            // SRC_OVER with the current alpha blends the image over the applet content, so it
            // fades out as alpha drops.
            g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER,
                    alpha));

            // Fits the image into 90 percent of the pane in both directions, clamped between 0.01
            // and 1, so the image is shrunk but never enlarged. Example: a 400 by 300 pane and a
            // 600 by 200 image give min(360/600, 270/200) = 0.6.
            double scale = Math.min((this.getWidth() * 0.9) / splashImageWidth,
                    (this.getHeight() * 0.9) / splashImageHeight);
            scale = Math.min(scale, 1.0);
            scale = Math.max(scale, 0.01);

            g2d.scale(scale, scale);

            // Coordinates are in scaled space: the pane's centre divided by the scale, minus half
            // the image. With the example above x = 400/0.6/2 - 300, truncated to 33, which is
            // about 20 device pixels and centres the 360-pixel-wide image.
            g2d.drawImage(this.splashImage, (int) ((this.getWidth()
                    / scale / 2) - splashImageWidth / 2),
                    (int) ((this.getHeight() / scale / 2) - splashImageHeight / 2),
                    null);
            g2d.dispose();
        }

        private BufferedImage loadImage(String name) {
            BufferedImage result = null;
            try {
                // The image is read relative to the FilterCriteria class; any failure, including a
                // missing resource, yields null without an exception.
                result = ImageIO.read(URLToolkit.getResource(FilterCriteria.class, name));
            } catch (Exception e) {
                // Image creation failed - ignored.
            }
            return result;
        }


        /**
         * Called from the fade or from DestroyTask; the null checks let a second call pass without
         * effect.
         */
        public void release() {
            if (null != splashTimer) {
                splashTimer.stop();
                splashTimer = null;
            }
            if (null != splashImage) {
                splashImage = null;
            }
        }

    }

    /**
     * An empty component installed as glass pane so the splash pane is no longer in place.
     */
    private static class NullGlassPane extends Component {}

    private class JCheckBoxMenuItemExt extends JCheckBoxMenuItem {

        public JCheckBoxMenuItemExt(Action action) {
            super(action);
        }

        /**
         * AbstractButton.doClick() keeps the button visibly pressed for a moment; passing 0 fires
         * the action without that pause.
         */
        @Override
        public void doClick() {
            this.doClick(0);
        }

    }

    private class CaretUpdateListener implements CaretListener {

        public void caretUpdate(CaretEvent ce) {

            // virtual caret implementation

            if (editorConfiguration.isVirtualCaretEnabled()) {
                // When any caret getter throws, the values not yet read stay zero, so the script
                // always receives four numbers: x, y, width and height.
                int caretX = 0;
                int caretY = 0;
                int caretWidth = 0;
                int caretHeight = 0;

                try {
                    caretX = ce.getCaret().getDotPosition().x;
                    caretY = ce.getCaret().getDotPosition().y;

                    caretWidth = ce.getCaret().getWidth();
                    caretHeight = ce.getCaret().getHeight();
                } catch (Exception e) {}

                JSONArray array = new JSONArray();
                array.put(caretX);
                array.put(caretY);
                array.put(caretWidth);
                array.put(caretHeight);

                // Sent on every caret update while the virtual caret is enabled, without change
                // detection.
                getEditor().getJavaScriptManager().call(
                        getEditor().getJSObjectName() + ".updateVirtualCaret",
                        array);
            }

            // page count fetching caret implementation:

            if (editorConfiguration.isPageCountArea()) {

                BoxView boxViewOfCaretPosition = ce.getCaret()
                        .getDotBoxView();
                // Each lookup may come up empty: no box view at the caret, no view root, media
                // that is not paged, or no page box; any of these skips the page update.
                if (boxViewOfCaretPosition != null) {
                    ViewRoot viewRoot = boxViewOfCaretPosition
                            .getViewRoot();
                    if (viewRoot != null && viewRoot.isPagedMedia()) {
                        if (boxViewOfCaretPosition.getPageBox() != null) {
                            // One is added to the page box index before reporting; the count comes
                            // from the XML component.
                            int pageIndexOfCaret = boxViewOfCaretPosition
                                    .getPageBox().getIndex() + 1;
                            int pageCount = getXMLComponent()
                                    .getPageCount();

                            // Both last values start at zero, so the first update with a positive
                            // page number is sent; afterwards a call goes out only when the page
                            // or the count changes, so moving within page 2 of 5 sends nothing.
                            if (pageCount != lastPageCount
                                    || pageIndexOfCaret != lastPageNumber) {
                                lastPageCount = pageCount;
                                lastPageNumber = pageIndexOfCaret;
                                JSONArray array = new JSONArray();
                                array.put(pageIndexOfCaret);
                                array.put(pageCount);
                                getEditor()
                                        .getJavaScriptManager()
                                        .call(
                                                getEditor().getJSObjectName()
                                                        + ".updatePageCount",
                                                array);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns the text of a UTF-8 resource of the program, or an empty JSON object if it is missing.
     */
    private static String readResource(Class<?> anchor, String name) {
        // try-with-resources closes the stream; a missing resource makes the lookup or openStream
        // fail, and any failure returns an empty JSON object so loadLocale still receives valid
        // JSON.
        try (java.io.InputStream in = URLToolkit.getResource(anchor, name).openStream()) {
            return new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
        } catch (Exception e) {
            return "{}";
        }
    }

    private void ensureDataDirectory() {
        String fileSeparator = System.getProperty("file.separator");
        if (fileSeparator == null) {
            fileSeparator = "\\";
        }
        StringBuffer sb = new StringBuffer(EONG_DATA_DIRECTORY.getAbsolutePath());
        // ensure directory
        File tempdir = new File(sb.toString());
        // mkdirs also creates missing parent folders; an existing folder is left alone.
        if (!tempdir.exists()) {
            tempdir.mkdirs();
        }
    }

    private void saveUserPreferences(JSONObject prefs) {
        PrintStream ps;

        File f = new File(EONG_DATA_DIRECTORY.toString()
                + File.separatorChar + "eong_user_preferences");
        // Overwrites the whole file with the object indented by five spaces; nothing is written
        // when preferences are disabled, and a write failure is only logged.
        if (!this.preferencesDisabled) {
            try {
                ps = new PrintStream(new FileOutputStream(f));
                ps.print(prefs.toString(5));
                ps.close();
            } catch (Exception e) {
                getLogger()
                        .warning(
                                "Could not save user preferences file. User preferences functionality will be disabled.");
            }
        }
    }


    /** task for saving automatically */
    private class SaveTask implements ActionListener {

        /**
         * Compared ignoring case: post sends the content to a URL, filesystem writes it to a file,
         * and any other mode does nothing on each tick.
         */
        String mode = "";

        /**
         * For post a URL resolved against the code base, for filesystem a local file path.
         */
        String location = "";

        SaveTask(final String mode, final String location, final int period) {
            this.mode = mode;
            this.location = location;
            // The period is in seconds, so 30 becomes a 30000 ms timer. The timer holds this
            // listener, so the task needs no other reference, and DestroyTask stops it through
            // saveTimer.
            Editor.this.saveTimer = new Timer(period * 1000, this);
            Editor.this.saveTimer.start();
        }

        public void actionPerformed(ActionEvent e) {
            performSave();
        }

        private void performSave() {
            if (mode.equalsIgnoreCase("post")) {
                BufferedInputStream bis = null;
                try {
                    // url to which the data is posted.
                    URL url = new URL(Editor.this.getCodeBase(), location);
                    URLConnection conn = url.openConnection();

                    // gather content from editor.
                    ByteArrayOutputStream postData = new ByteArrayOutputStream(512);
                    // The content is read on the event thread, where the timer fires.
                    String html = getDocumentManager().getContent();

                    // make content as a name/value pair
                    StringBuffer content = null;
                    String charset = getDocumentManager().getDocument().getEncoding();

                    // The body is the single form field HTMLDATA, URL-encoded with the document's
                    // encoding when it declares one, else with the platform default.
                    if (charset != null) {
                        content = new StringBuffer("HTMLDATA=").append(URLEncoder
                                .encode(html, charset));
                    } else {
                        content = new StringBuffer("HTMLDATA=").append(URLEncoder
                                .encode(html));
                    }
                    html = null;

                    // set content to output stream.
                    OutputStreamWriter out = new OutputStreamWriter(postData);
                    // The body is written through a writer into a byte buffer first, so its byte
                    // length is known for the Content-Length header.
                    out.write(content.toString());
                    out.flush();

                    // content length
                    String contentLength = String.valueOf(postData.size());

                    // HTTP POST header
                    StringBuffer contentType = new StringBuffer(
                            "application/x-www-form-urlencoded");
                    // The charset is added to Content-Type only when the document declared one.
                    if (charset != null) {
                        contentType.append("; charset=").append(charset);
                    }

                    conn.setRequestProperty("Content-Type", contentType.toString());
                    conn.setRequestProperty("Content-Length", contentLength);

                    // Output and input are both enabled and caching is off; opening the input
                    // stream below waits for the server's reply, whose body is never read.
                    conn.setDoOutput(true);
                    conn.setDoInput(true);
                    conn.setUseCaches(false);

                    // write content to the connection output stream.
                    postData.writeTo(conn.getOutputStream());

                    // connection input stream for getting status from server.
                    bis = new BufferedInputStream(conn.getInputStream());
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // Only the response stream is closed here.
                    if (null != bis) {
                        try {
                            bis.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            } else if (mode.equalsIgnoreCase("filesystem")) {
                File file = new File(location);
                // Each tick replaces the whole file with the current content, in the platform
                // default encoding.
                try (FileWriter fout = new FileWriter(file)) {
                    fout.write(getDocumentManager().getContent());
                } catch (IOException e) {
                    e.printStackTrace();
                }

            }
        }
    }

    /**
     * Loads user preferences. If for any reason the user preferences
     * can't be loaded it will disable working with user preferences.
     */
    private void loadUserPreferences() {
        final File f = new File(EONG_DATA_DIRECTORY.toString() + File.separatorChar
                + "eong_user_preferences");
        // Skipped entirely when preferences are disabled.
        if (!this.preferencesDisabled) {
            JSONTokener tokener = null;
            try {
                // A missing file counts as empty preferences: clearUserPreferences writes an empty
                // object and leaves userPreferences null.
                if (f.exists()) {
                    tokener = new JSONTokener( new BufferedReader(new FileReader(f)));
                    this.userPreferences = new JSONObject(tokener);
                    // A successful parse clears any earlier load failure.
                    this.preferencesLoadFailed = false;
                } else {
                    this.clearUserPreferences();
                }
            } catch (final Exception e) {
                // Any read or parse failure marks the load as failed, which makes later
                // setUserPreferences calls drop their updates, so the file on disk is not
                // overwritten.
                this.preferencesLoadFailed = true;
                getLogger()
                        .warning(
                                "Could not load user preferences file. "
                                        + "User preferences functionality will be disabled.");
            } finally {
                // Closing the tokener closes the file reader behind it; a close failure is
                // ignored.
                try {
                    if ( null != tokener) {
                        tokener.close();
                    }
                } catch (final IOException e) {}
            }
        }
    }

    private class NoOpPropertyChangeListener implements PropertyChangeListener {

        /**
         * Ignores every event it receives.
         */
        public void propertyChange(final PropertyChangeEvent evt) {
            // NoOp
        }

    }


}
