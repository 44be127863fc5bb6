/*
 * Exposes the editor to JavaScript callers through one method per operation, each forwarding to
 * the Editor, its document manager, its style manager, its table, reference, annotation and
 * language modules, or a DocumentBridge. Most methods that change the document, styles or caret
 * wrap their work in a Runnable passed to EditorUtilities.runPrivilegedOnEdt. Most getters work
 * directly on the calling thread, call syncSourceView first, and turn a null or JSON result into a
 * string. Calls that need a value back from the wrapped code use a ResultTask and read its result
 * after the hand-off. Many calls first check isEditorReady and isComparisonMode, and return early
 * or return an empty string when either check fails.
 */
package com.dallator.eong.api;

import com.dallator.edf.JXMLComponent;
import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.baseeditor.EditorLogger;
import com.dallator.edf.baseeditor.CaretContentUtils;
import com.dallator.edf.baseeditor.crossref.CrossRefFormats;
import com.dallator.edf.baseeditor.modules.PageLayoutEditor;
import com.dallator.edf.baseeditor.operations.SetAttributesOperation;
import com.dallator.edf.baseeditor.stylesheets.StyleSheetManager;
import com.dallator.edf.caret.Caret;
import com.dallator.edf.editop.ElementList;
import com.dallator.edf.format.Format;
import com.dallator.eong.ContentCache;
import com.dallator.eong.Editor;
import com.dallator.eong.JXMLComponentExt;
import com.dallator.eong.XHTMLEditorKitExt;
import com.dallator.eong.EditorConfiguration;
import com.dallator.eong.javascript.document.DocumentBridge;
import com.dallator.eong.util.EditorUtilities;
import com.dallator.eong.util.ResultTask;
import com.dallator.util.dom.BoundaryContainer;
import com.dallator.util.dom.BoundaryPoint;
import com.dallator.util.dom.DOMToolkit;
import com.dallator.util.dom.RangeToolkit;
import com.dallator.xml.core.model.dom.PSVIDocumentImplExt;
import com.dallator.xml.core.model.dom.html.HTMLDocumentImpl;
import com.dallator.xml.sourceloader.XHTMLToolkit;
import com.dallator.xml.sourceloader.XMLSerializer;

import java.util.Set;

import javax.swing.Action;
import javax.swing.JApplet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.html.HTMLElement;

/**
 * APIWrapper base class, forwards javascript calls to the Editor.
 */
public class APIWrapper {

	/**
	 * Editor that every call forwards to; release keeps it, unlike the logger and configuration.
	 */
	private Editor editor = null;

	/**
	 * Taken from the editor at construction and set to null by release.
	 */
	private EditorLogger logger = null;

	/**
	 * Configuration read by isEditorReady; once release sets it to null, every readiness-guarded
	 * call returns early.
	 */
	private EditorConfiguration editorConfiguration = null;

	/**
	 * Bridge that works on the current element, the current block, a named ancestor and the head;
	 * the constructor creates it and release frees it.
	 */
	private DocumentBridge legacyToolkit = null;

	/**
	 * Fetched from the editor lazily by the first style call that needs it, then reused.
	 */
	private StyleSheetManager styleManager = null;

	/**
	 * Overwritten on each getAvailableFonts call; no other method reads it.
	 */
	private String[] availableFonts;

	/**
	 * The logger and configuration are read from the editor once here, so later changes to the
	 * editor's own fields are not seen by this wrapper.
	 */
	public APIWrapper(Editor editor) {
		super();
		this.editor = editor;
		logger = editor.getLogger();
		editorConfiguration = editor.getEditorConfiguration();
		legacyToolkit = new DocumentBridge(editor);
	}

	/**
	 * After this, isEditorReady is false because the configuration is null, so guarded calls stop
	 * before touching the model; the bridge is released and dropped.
	 */
	public void release() {
		logger = null;
		editorConfiguration = null;
		if (legacyToolkit != null) {
			legacyToolkit.release();
			legacyToolkit = null;
		}
	}

	/**
	 * Guard used by most methods: false after release and false while the configuration reports
	 * not ready.
	 */
	private boolean isEditorReady() {
		return editorConfiguration != null && editorConfiguration.isReady();
	}

	/**
	 * Used before every VersioTrack comparison call; when the module is absent it logs a warning
	 * naming the method and returns false, so the caller returns without comparing.
	 */
	private boolean checkVersioTrackLoaded(String method) {
		boolean result = editor.getMainPanel().getVersioTrackModule() != null;
		if (!result) {
			logger.warning("VersioTrack not loaded, can not call method " + method + ".");
		}
		return result;
	}

	/**
	 * The readiness and comparison-mode checks run inside the Runnable, so they see the editor
	 * state at the time the Runnable runs, not at the time of the call.
	 */
	public void addEmbeddedStyles(final String styles) {
		EditorUtilities.runPrivilegedOnEdt(new Runnable() {
	    public void run() {
        logger.fine("Called API method addEmbeddedStyles(" + styles + ")");
        if (!isEditorReady() || isComparisonMode()) {
          return;
        }
        if (styleManager == null) {
          styleManager = editor.getStyleManager();
        }
        // The four-character text null is mapped to a real null before it reaches the style
        // manager, so a script can ask for null through a string argument; a null argument here
        // throws on equals.
        if (styles.equals("null")) {
          styleManager.addEmbeddedStyles(null);
        } else {
          styleManager.addEmbeddedStyles(styles);
        }
      }
		});
	}

	/**
	 * Same guard and lazy style-manager lookup as addEmbeddedStyles, without the mapping of the
	 * text null.
	 */
	public void addUserAgentStyles(final String styles) {
		EditorUtilities.runPrivilegedOnEdt(new Runnable() {
	    public void run() {
		logger.fine("Called API method addUserAgentStyles(" + styles + ")");
		if (!isEditorReady() || isComparisonMode()) {
			return;
		}
		if (styleManager == null) {
			styleManager = editor.getStyleManager();
		}
		styleManager.addUserAgentStyle(styles);
	    }});
	}

	public void addUserStyles(final String styles) {
		EditorUtilities.runPrivilegedOnEdt(new Runnable() {
	    public void run() {
		logger.fine("Called API method addUserStyles(" + styles + ")");
		if (!isEditorReady() || isComparisonMode()) {
			return;
		}
		if (styleManager == null) {
			styleManager = editor.getStyleManager();
		}
		styleManager.addUserStyle(styles);
	    }});
	}

	/**
	 * Resets the user-agent styles held by the style manager; user styles and embedded styles are
	 * left as they are.
	 */
	public void clearUserAgentStyles() {
		EditorUtilities.runPrivilegedOnEdt(new Runnable() {
	    public void run() {
		logger.fine("Called API method clearUserAgentStyles()");
		if (!isEditorReady() || isComparisonMode()) {
			return;
		}
		if (styleManager == null) {
			styleManager = editor.getStyleManager();
		}
		styleManager.resetUserAgentStyles();
	    }});
	}

	/**
	 * No readiness check, so this forwards even before the editor is ready or after release.
	 */
	public void clearUserPreferences() {
		EditorUtilities.runPrivilegedOnEdt(new Runnable() {
	    public void run() {
		logger.fine("Called API method clearUserPreferences()");
		editor.clearUserPreferences();
	    }});
	}

	public void clearUserStyles() {
		EditorUtilities.runPrivilegedOnEdt(new Runnable() {
	    public void run() {
		logger.fine("Called API method clearUserStyles()");
		if (!isEditorReady() || isComparisonMode()) {
			return;
		}
		if (styleManager == null) {
			styleManager = editor.getStyleManager();
		}
		styleManager.removeUserStyles();
	    }});
	}

	/**
	 * Forwards to the action pool without any guard; the custom and JavaScript action creators
	 * below register into the same pool.
	 */
	public void createActionMap() {
		EditorUtilities.runPrivilegedOnEdt(new Runnable() {
	    public void run() {
		logger.fine("Called API method createActionMap()");
		editor.getActionPool().createActionMap();
	    }});
	}

	/**
	 * The comparison methods below skip the comparison-mode check and instead require the
	 * VersioTrack module, checked by checkVersioTrackLoaded.
	 */
	public void compareDocumentsFromURL(final String firstUrl, final String secondUrl) {
		EditorUtilities.runPrivilegedOnEdt(new Runnable() {
	    public void run() {
		logger.fine("Called API method compareDocumentsFromURL(" + firstUrl + ", " + secondUrl + ")");
		if (!isEditorReady() || !checkVersioTrackLoaded("compareDocumentsFromURL")) {
			return;
		}
		editor.getMainPanel().getVersioTrackModule()
				.compareDocumentsFromURL(firstUrl, secondUrl);
	    }});
	}

	public void compareDocumentsFromURL(final String firstUrl, final String secondUrl, final String baseUrl) {
		EditorUtilities.runPrivilegedOnEdt(new Runnable() {
	    public void run() {
		logger.fine("Called API method compareDocumentsFromURL(" + firstUrl + ", " + secondUrl + ", " + baseUrl + ")");
		if (!isEditorReady() || !checkVersioTrackLoaded("compareDocumentsFromURL")) {
			return;
		}
		editor.getMainPanel().getVersioTrackModule().compareDocumentsFromURL(
			firstUrl, secondUrl, baseUrl);
	    }});
	}

	public void compareDocumentsFromContent(final String firstContent, final String secondContent) {
		EditorUtilities.runPrivilegedOnEdt(new Runnable() {
	    public void run() {
		logger.fine("Called API method compareDocumentsFromContent(" + firstContent + ", " + secondContent + ")");
		if (!isEditorReady() || !checkVersioTrackLoaded("compareDocumentsFromContent")) {
			return;
		}
		editor.getMainPanel().getVersioTrackModule().compareDocumentsFromContent(
			firstContent, secondContent);
	    }});
	}

	public void compareDocumentsFromContent(final String firstContent, final String secondContent, final String baseContent) {
		EditorUtilities.runPrivilegedOnEdt(new Runnable() {
	    public void run() {
		logger.fine("Called API method compareDocumentsFromContent(" + firstContent + ", " + secondContent + ", " + baseContent + ")");
		if (!isEditorReady() || !checkVersioTrackLoaded("compareDocumentsFromContent")) {
			return;
		}
		editor.getMainPanel().getVersioTrackModule().compareDocumentsFromContent(
			firstContent, secondContent, baseContent);
	    }});
	}

	public void compareDocumentURLToEditorContent(final String url) {
		EditorUtilities.runPrivilegedOnEdt(new Runnable() {
	    public void run() {
		logger.fine("Called API method compareDocumentURLToEditorContent(" + url + ")");
		if (!isEditorReady() || !checkVersioTrackLoaded("compareDocumentURLToEditorContent")) {
			return;
		}
		editor.getMainPanel().getVersioTrackModule().
			compareDocumentURLToEditorContent(url);
	    }});
	}

	public void compareDocumentURLToEditorContent(final String url, final String styles) {
		EditorUtilities.runPrivilegedOnEdt(new Runnable() {
	    public void run() {
		logger.fine("Called API method compareDocumentURLToEditorContent(" + url + ", " + styles + ")");
		if (!isEditorReady() || !checkVersioTrackLoaded("compareDocumentURLToEditorContent")) {
			return;
		}
		editor.getMainPanel().getVersioTrackModule().
			compareDocumentURLToEditorContent(url, styles);
	    }});
	}

	/**
	 * Passes null as the styles argument, the same call the two-argument overload makes with a
	 * caller-supplied value.
	 */
	public void compareDocumentContentToEditorContent(final String content) {
		EditorUtilities.runPrivilegedOnEdt(new Runnable() {
	    public void run() {
		if (!isEditorReady() || !checkVersioTrackLoaded("compareDocumentContentToEditorContent")) {
			return;
		}
		editor.getMainPanel().getVersioTrackModule().compareDocumentContentToEditorContent(content, null);
	    }});
	}

	public void compareDocumentContentToEditorContent(final String content, final String styles) {
		EditorUtilities.runPrivilegedOnEdt(new Runnable() {
	    public void run() {
		logger.fine("Called API method compareDocumentContentToEditorContent(" + content + ", " + styles + ")");
		if (!isEditorReady() || !checkVersioTrackLoaded("compareDocumentURLToEditorContent")) {
			return;
		}
		editor.getMainPanel().getVersioTrackModule().
			compareDocumentContentToEditorContent(content, styles);
	    }});
	}

	/**
	 * Creates the action through the editor kit and stores it in the action pool under actionId;
	 * no readiness check is made.
	 */
	public void createCustomJavaAction(final String actionId,
		final String scopeName, final String scopeAttribute, final String actionClassName) {
		EditorUtilities.runPrivilegedOnEdt(new Runnable() {
	    public void run() {
		logger.fine("Called API method creatCustomJavaAction(" + actionId + ")");
		XHTMLEditorKitExt.CustomAction action = editor.getXHTMLEditorKitExt().
			createCustomJavaAction(actionId, scopeName, scopeAttribute, actionClassName);
		editor.getActionPool().addAction(actionId, action);
	    }});
	}

	/**
	 * The scope name, scope attribute, attribute value and context go unchanged to the kit; the
	 * new action is then added to the pool under actionId.
	 */
	public void createJavaScriptAction(final String actionId, final String scopeName,
		final String scopeAttribute, final String scopeAttributeValue, final String context) {
		EditorUtilities.runPrivilegedOnEdt(new Runnable() {
	    public void run() {
		logger.fine("Called API method createJavaScriptAction(" + actionId + ")");
		editor.getLogger().finest("Creating action " + actionId + " at location "
				+ scopeName + ", enabled in " + scopeAttribute);
		XHTMLEditorKitExt.JavaScriptAction action = editor.getXHTMLEditorKitExt().
			createJavaScriptAction(actionId, scopeName, scopeAttribute,
				scopeAttributeValue, context);
		editor.getActionPool().addAction(actionId, action);
	    }});
	}

	/**
	 * The description must be a JSON object text; a parse failure is logged as a warning and
	 * nothing is edited.
	 */
	public void editCrossReference(final String crossRefDescription) {
		EditorUtilities.runPrivilegedOnEdt(new Runnable() {
	    public void run() {
	      logger.fine("Called API method insertCrossReference(" + crossRefDescription + ")");
	      if (!isEditorReady() || isComparisonMode()) {
	        return;
	      }
	      try {
	        editor.getCrossReferencesHandler().editCrossReference(new JSONObject(crossRefDescription));
	      } catch (JSONException e) {
	        editor.getLogger().warning("Error when calling editCrossReference. Argument is not a JSONObject.");
	      }

	    }});
	}

	/**
	 * Reads from a static descriptor, so the result depends only on the ordinal and not on the
	 * document.
	 */
	public Format getAnchorFormat(final int ordinal) {
		return CrossRefFormats.crossRefDescriptor.getClassFormat(ordinal);
	}

	public JApplet getApplet() {
		return editor.getApplet();
	}

	/**
	 * Converts the font family names to a JSON array text; if the conversion throws, the stack
	 * trace is printed and an empty string is returned.
	 */
	public String getAvailableFonts() {
		availableFonts = EditorUtilities.getFontFamilies();
		try {
			return new JSONArray(availableFonts).toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * Returns the bridge's JSON for the current block, or an empty string when not ready, in
	 * comparison mode, or when the bridge has none.
	 */
	public String getBlockElementAttributes() {
		if (!isEditorReady() || isComparisonMode()) {
			return "";
		}
		syncSourceView();
		JSONArray json = legacyToolkit.getBlockJson();
		if (json != null) {
			return json.toString();
		}
		return "";
	}

	/**
	 * Serializes only the first body element: no pretty printing and no XML declaration, using the
	 * document manager's encoding, with entity references on unless the configuration disables
	 * them.
	 */
	public String getBodyFragment() {
		if (!isEditorReady() || isComparisonMode()) {
			return "";
		}
		syncSourceView();
		NodeList bodyList = editor.getXMLComponent().getDocument().getElementsByTagName("body");
		if (bodyList != null) {
			Node body = bodyList.item(0);
			if (body != null) {
				XMLSerializer serializer = new XMLSerializer();
				serializer.setEntityReferences(!editor.getEditorConfiguration().isEntityReferencesDisabled());
				serializer.setEncoding(editor.getDocumentManager().getEncoding());
				serializer.setPrettyPrint(false);
				serializer.setXMLDeclaration(false);
				String bodyHtml = serializer.serialize(body);
				// The serialized markup goes through CaretContentUtils.extractText; a null result
				// from it falls through to the empty string.
				bodyHtml = CaretContentUtils.extractText(bodyHtml);
				if (bodyHtml != null) {
					return bodyHtml;
				}
			}
		}
		return "";
	}

	public String getBookmarkList() {
		if (!isEditorReady() || isComparisonMode()) {
			return "";
		}
		syncSourceView();
		JSONArray json = editor.getXHTMLEditorKitExt().getReferenceModule().getBookmarkList();
		if (json != null) {
			return json.toString();
		}
		return "";
	}

	/**
	 * Unlike getBookmarkList, there is no readiness or comparison-mode check before reading from
	 * the reference module.
	 */
	public String getBookmarkProperties() {
		syncSourceView();
		JSONObject json = editor.getXHTMLEditorKitExt().getReferenceModule().getBookmarkProperties();
		if (json != null) {
			return json.toString();
		}
		return "";
	}

	public String getCellProperties() {
		syncSourceView();
		JSONObject json = editor.getXHTMLEditorKitExt().getTableModule().getCellProperties();
		if (json != null) {
			return json.toString();
		}
		return "";
	}

	public String getColumnProperties() {
		syncSourceView();
		JSONObject json = editor.getXHTMLEditorKitExt().getTableModule().getColumnProperties();
		if (json != null) {
			return json.toString();
		}
		return "";
	}

	/**
	 * Picks the node whose context is reported: the common ancestor of the selection ranges if
	 * there is a selection, otherwise the caret's container, otherwise null.
	 */
	public String getContextNames() {
		syncSourceView();
		JXMLComponent component = editor.getXMLComponent();
		XMLEditorKit kit = component.getEditorKit();
		Caret caret = component.getCaret();
		Node node = null;
		if (caret.hasSelection()) {
			node = RangeToolkit.getCommonAncestorContainer(caret.getSelectionList());
		}
		else if (caret.hasDot()) {
			node = caret.getDot().getContainer();
		}
		// Null names in the set are skipped; a null or empty set yields an empty string, not an
		// empty JSON array.
		Set<String> nodeModules = kit.getNodeContext(node);
		if (nodeModules != null && !nodeModules.isEmpty()) {
			JSONArray jsonArray = new JSONArray();
			for (String module : nodeModules) {
				if (module != null) {
					jsonArray.put(module);
				}
			}
			return jsonArray.toString();
		}
		return "";
	}

	public String getCrossReferenceBlockList() {
		syncSourceView();
		JSONObject json = editor.getCrossReferencesHandler().getCrossReferenceBlockList();
		if (json != null) {
			return json.toString();
		}
		return "";
	}

	public String getCurrentCrossReferenceProperties() {
		syncSourceView();
		JSONObject json = editor.getCrossReferencesHandler().getCurrentCrossReferenceProperties();
		if (json != null) {
			return json.toString();
		}
		return "";
	}

	/**
	 * Returns the bridge's markup for the current element, while getCurrentElementContent returns
	 * its text.
	 */
	public String getCurrentElement() {
		if (!isEditorReady() || isComparisonMode()) {
			return "";
		}
		syncSourceView();
		return legacyToolkit.getContentXml();
	}

	public String getCurrentElementContent() {
		if (!isEditorReady() || isComparisonMode()) {
			return "";
		}
		syncSourceView();
		return legacyToolkit.getContentText();
	}

	/**
	 * The font family comes from the main panel's editor kit; the value is returned only when the
	 * format exists and reports itself valid.
	 */
	public String getCurrentFontFamily() {
		syncSourceView();
		Format fontFamilyFormat = editor.getMainPanel().getEditorKit().getFontFamilyFormat();
		if (fontFamilyFormat != null && fontFamilyFormat.isValid()) {
			return fontFamilyFormat.getValueText().toString();
		}
		// return "default" if there is no value
		return "default";
	}

	/**
	 * Reads cell attributes for the column holding the caret; the row version below has the same
	 * guards and empty-string fallbacks.
	 */
	public String getCurrentTableColumnCellAttributes() {
		if (!isEditorReady() || isComparisonMode()) {
			return "";
		}
		syncSourceView();
		JSONArray json = editor.getXHTMLEditorKitExt().getTableModule().getCurrentColumnCellAttributes();
		if (json != null) {
			return json.toString();
		}
		return "";
	}

	public String getCurrentTableRowCellAttributes() {
		if (!isEditorReady() || isComparisonMode()) {
			return "";
		}
		syncSourceView();
		JSONArray json = editor.getXHTMLEditorKitExt().getTableModule().getCurrentRowCellAttributes();
		if (json != null) {
			return json.toString();
		}
		return "";
	}

	/**
	 * Returns the configuration's location, the value setDefaultBaseURL writes.
	 */
	public String getDefaultBaseURL() {
		logger.fine("Called API method getDefaultBaseURL()");
		return editorConfiguration.getLocation();
	}

	public String getDocumentBaseURL() {
		logger.fine("Called API method getDocumentBaseURL()");
		return editorConfiguration.getDocumentBaseURL();
	}

	/**
	 * Returns the whole document content from the document manager after any pending source-view
	 * edits have been parsed.
	 */
	public String getDocument() {
		logger.fine("Called API method getDocument()");
		if (!isEditorReady() || isComparisonMode()) {
			return "";
		}
		syncSourceView();
		String document = editor.getDocumentManager().getDocumentContent();
		if (document != null) {
			return document;
		}
		return "";
	}

	public String getDocumentLanguage() {
		syncSourceView();
		String documentLanguage = editor.getXHTMLEditorKitExt().getLanguageModule().getDocumentLanguage();
		if (documentLanguage != null) {
			return documentLanguage;
		}
		return "";
	}

	public String getEditAnnotationProperties() {
		syncSourceView();
		JSONObject json = editor.getXHTMLEditorKitExt().getAnnotationModule().getEditAnnotationProperties();
		if (json != null) {
			return json.toString();
		}
		return "";
	}

	public String getElementAttributes() {
		if (!isEditorReady() || isComparisonMode()) {
			return "";
		}
		syncSourceView();
		JSONArray json = legacyToolkit.getContentJson();
		if (json != null) {
			return json.toString();
		}
		return "";
	}

	/**
	 * Returns the style manager's combined CSS, which may hold more than the text given to
	 * addEmbeddedStyles or setEmbeddedStyles.
	 */
	public String getEmbeddedStyles() {
		if (!isEditorReady() || isComparisonMode()) {
			return "";
		}
		syncSourceView();
		if (styleManager == null) {
			styleManager = editor.getStyleManager();
		}
		String embeddedStyles = styleManager.getCombinedCss();
		if (embeddedStyles != null) {
			return embeddedStyles;
		}
		return "";
	}

	public String getFragmentLanguage() {
		if (!isEditorReady() || isComparisonMode()) {
			return "";
		}
		syncSourceView();
		String language = editor.getXHTMLEditorKitExt().getLanguageModule().getFragmentLanguage();
		if (language != null) {
			return language;
		}
		return "";
	}

	public String getHeadElementContent() {
		if (!isEditorReady() || isComparisonMode()) {
			return "";
		}
		syncSourceView();
		String headContent = legacyToolkit.getHeadXml();
		if (headContent != null) {
			return headContent;
		}
		return "";
	}

	/**
	 * The whole lookup is inside a try block, so any exception, not only a null result, ends in an
	 * empty string after a printed stack trace.
	 */
	public String getHyperlinkProperties() {
		try {
			syncSourceView();
			JSONObject json = editor.getXHTMLEditorKitExt().getReferenceModule().getHyperlinkProperties();
			if (json == null) {
				return "";
			}
			return json.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}

	public String getImageProperties() {
		syncSourceView();
		JSONObject json = editor.getXHTMLEditorKitExt().getInsertionsModule().getImageProperties();
		if (json != null) {
			return json.toString();
		}
		return "";
	}

	public String getInsertAnnotationProperties() {
		syncSourceView();
		JSONObject json = editor.getXHTMLEditorKitExt().getAnnotationModule().getInsertAnnotationProperties();
		if (json != null) {
			return json.toString();
		}
		return "";
	}

	/**
	 * The module's codes are wrapped in a JSONArray; if that constructor throws, the stack trace
	 * is printed and codes stays null when toString is called.
	 */
	public String getLanguageCodes() {
		JSONArray codes = null;
		try {
			codes = new JSONArray(editor.getXHTMLEditorKitExt().getLanguageModule().getLanguageCodes());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return codes.toString();
	}

	public String getLanguageNames() {
		JSONArray names = null;
		try {
			names = new JSONArray(editor.getXHTMLEditorKitExt().getLanguageModule().getLanguageNames());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return names.toString();
	}

	public DocumentBridge getLegacyToolkit() {
		return legacyToolkit;
	}

	/**
	 * The four statistics getters read from the same statistics object; includeSpaces selects
	 * whether spaces count toward the character total.
	 */
	public int getNumberOfCharacters(boolean includeSpaces) {
		syncSourceView();
		return editor.getMainPanel().getEditorKit()
				.getDocumentStatisticsToolkit().getStatistics().getCharacterCount(
					includeSpaces);
	}

	public int getNumberOfImages() {
		syncSourceView();
		return editor.getMainPanel().getEditorKit().getDocumentStatisticsToolkit()
				.getStatistics().getImageCount();
	}

	public int getNumberOfParagraphs() {
		syncSourceView();
		return editor.getMainPanel().getEditorKit().getDocumentStatisticsToolkit()
				.getStatistics().getParagraphCount();
	}

	public int getNumberOfWords() {
		syncSourceView();
		return editor.getMainPanel().getEditorKit().getDocumentStatisticsToolkit()
				.getStatistics().getWordCount();
	}

	public String getObjectProperties() {
		syncSourceView();
		JSONObject json = editor.getXHTMLEditorKitExt().getInsertionsModule().getObjectProperties();
		if (json != null) {
			return json.toString();
		}
		return "";
	}

	/**
	 * Builds an object with title, base, color, bgcolor and bgimage keys; a key is left out when
	 * the document has no value for it.
	 */
	public String getDocumentProperties() {
		syncSourceView();
		JSONObject json = new JSONObject();
		String title = XHTMLToolkit.getTitle(editor.getXMLComponent().getDocument());
		try {
			json.put("title", title);
			// base is the href of the first base element in the document; a base element without
			// href throws, is caught below, and the keys gathered so far are still returned.
			Node baseElement = editor.getXMLComponent().getDocument().getElementsByTagName("base").item(0);
			if (baseElement != null) {
				json.put("base", baseElement.getAttributes().getNamedItem("href").getNodeValue().toString());
			}
			Node body = XHTMLToolkit.getBody(editor.getXMLComponent().getDocument());
			// An inline CSS value on the body wins over the legacy attribute: with style color:red
			// and text blue, color is red; the text attribute is read only when the CSS property
			// is absent.
			String cssColorProperty = DOMToolkit.getCSSInlinePropertyValue(body, "color");
			if (cssColorProperty != null) {
				json.put("color", cssColorProperty);
			} else {
				String colorAttribute = DOMToolkit.getAttribute(body, "text", null, true);
				if (colorAttribute != null) {
					json.put("color", colorAttribute);
				}
			}
			String cssBgColorProperty = DOMToolkit.getCSSInlinePropertyValue(body, "background-color");
			if (cssBgColorProperty != null) {
				json.put("bgcolor", cssBgColorProperty);
			} else {
				String bgColorAttribute = DOMToolkit.getAttribute(body, "bgcolor", null, true);
				if (bgColorAttribute != null) {
					json.put("bgcolor", bgColorAttribute);
				}
			}
		  // The background image value is returned as stored, so a CSS value keeps any url()
		  // wrapper that setDocumentProperties added.
		  String cssBgImageProperty = DOMToolkit.getCSSInlinePropertyValue(body, "background-image");
      if (cssBgImageProperty != null) {
				json.put("bgimage", cssBgImageProperty);
			} else {
				String bgImageAttribute = DOMToolkit.getAttribute(body, "background", null, true);
				if (bgImageAttribute != null) {
					json.put("bgimage", bgImageAttribute);
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return json.toString();
	}

	/**
	 * Creates a new PageLayoutEditor from the kit and style manager on each call and returns its
	 * JSON export.
	 */
	public String getPageProperties() {
		if (!isEditorReady() || isComparisonMode()) {
			return "";
		}
		syncSourceView();
		PageLayoutEditor pagePropertiesHelper = new PageLayoutEditor(editor.getXHTMLEditorKitExt(), editor.getStyleManager());
		return pagePropertiesHelper.exportJson();
	}

	/**
	 * The three ByName getters find an ancestor of the caret by element name through the bridge
	 * and return its markup, its attributes as JSON, or its text.
	 */
	public String getParentElementByName(String elementName) {
		if (!isEditorReady() || isComparisonMode()) {
			return "";
		}
		syncSourceView();
		return legacyToolkit.getXmlByName(elementName);
	}

	public String getParentElementByNameAttributes(String elementName) {
		if (!isEditorReady() || isComparisonMode()) {
			return "";
		}
		syncSourceView();
		JSONArray json = legacyToolkit.getJsonByName(elementName);
		if (json != null) {
			return json.toString();
		}
		return "";
	}

	public String getParentElementByNameContent(String elementName) {
		if (!isEditorReady() || isComparisonMode()) {
			return "";
		}
		syncSourceView();
		return legacyToolkit.getTextByName(elementName);
	}

	/**
	 * Only readiness is checked, so plain text can still be read in comparison mode; the text
	 * comes from the component's view character sequence.
	 */
	public String getPlainText() {
		if (!isEditorReady()) {
			return "";
		}
		syncSourceView();
		return editor.getXMLComponent().getViewCharSequence().toString();
	}

	public String getRowProperties() {
		syncSourceView();
		JSONObject json = editor.getXHTMLEditorKitExt().getTableModule().getRowProperties();
		if (json != null) {
			return json.toString();
		}
		return "";
	}

	/**
	 * The table module's result is turned into a string without a null check, unlike the getters
	 * above.
	 */
	public String getSelectedRowsCellAttributes() {
		syncSourceView();
		return editor.getXHTMLEditorKitExt().getTableModule().getSelectedRowsCellAttributes().toString();
	}

	public String getSelectedColumnsCellAttributes() {
		syncSourceView();
		return editor.getXHTMLEditorKitExt().getTableModule().getSelectedColumnsCellAttributes().toString();
	}

	public String getSelectionContent() {
		if (!isEditorReady() || isComparisonMode()) {
			return "";
		}
		syncSourceView();
		return legacyToolkit.getSelectedText();
	}

	/**
	 * Returns the caret's selected text only when there is a selection; a bare caret gives an
	 * empty string.
	 */
	public String getSelectionPlainText() {
		if (!isEditorReady()) {
			return "";
		}
		syncSourceView();
		JXMLComponent component = editor.getXMLComponent();
		Caret caret = component.getCaret();
		if (caret.hasSelection()) {
			return caret.getSelectedText();
		}
		return "";
	}

	public String getTableProperties() {
		syncSourceView();
		JSONObject json = editor.getXHTMLEditorKitExt().getTableModule().getTableProperties();
		if (json != null) {
			return json.toString();
		}
		return "";
	}

	/**
	 * No sync or readiness check; this returns the editor's preferences object as a string.
	 */
	public String getUserPreferences() {
		if (editor.getUserPreferences() != null) {
			return editor.getUserPreferences().toString();
		}
		return "";
	}

	/**
	 * The undo manager's canUndo flag is the change signal, so after every edit is undone this
	 * reports false.
	 */
	public boolean hasContentChanged() {
		syncSourceView();
		if (editor.getDocumentManager().getUndoManager().getCanUndo()) {
			return true;
		}
		return false;
	}

	public void initializeEditAnnotationHelper() {
		EditorUtilities.runPrivilegedOnEdt(new Runnable() {
	    public void run() {
		logger.fine("Called API method initializeEditAnnotationHelper()");
		editor.getXHTMLEditorKitExt().getAnnotationModule().initializeEditAnnotationHelper();
	    }});
	}

	public void initializeInsertAnnotationHelper() {
		EditorUtilities.runPrivilegedOnEdt(new Runnable() {
	    public void run() {
		logger.fine("Called API method initializeInsertAnnotationHelper()");
		editor.getXHTMLEditorKitExt().getAnnotationModule().initializeInsertAnnotationHelper();
	    }});
	}

	/**
	 * Inserts markup through the document manager at the current position; refused when not ready
	 * or in comparison mode.
	 */
	public void insertContent(final String html) {
		EditorUtilities.runPrivilegedOnEdt(new Runnable() {
	    public void run() {
		logger.fine("Called API method insertContent(" + html + ")");
		if (!isEditorReady() || isComparisonMode()) {
			return;
		}
		editor.getDocumentManager().insertContent(html);
	    }});
	}

	/**
	 * The load and import methods check only readiness, not comparison mode, since they replace
	 * the document.
	 */
	public void importLegacyDocumentFromURL(final String url) {
		EditorUtilities.runPrivilegedOnEdt(new Runnable() {
	    public void run() {
		logger.fine("Called API method importLegacyDocumentFromURL(" + url + ")");
		if (!isEditorReady()) {
			return;
		}
		editor.getDocumentManager().importLegacyDocumentFromURL(url);
	    }});
	}

	public void importLegacyDocumentFromURL(final String url, final String baseUrl) {
		EditorUtilities.runPrivilegedOnEdt(new Runnable() {
	    public void run() {
		logger.fine("Called API method importLegacyDocumentFromURL(" + url + ", " + baseUrl + ")");
		if (!isEditorReady()) {
			return;
		}
		editor.getDocumentManager().importLegacyDocumentFromURL(url, baseUrl);
	    }});
	}

	public void importLegacyDocument(final String html) {
		EditorUtilities.runPrivilegedOnEdt(new Runnable() {
	    public void run() {
		logger.fine("Called API method importLegacyDocumentFromContent(" + html + ")");
		if (!isEditorReady()) {
			return;
		}
		editor.getDocumentManager().importLegacyDocument(html);
	    }});
	}

	public void importLegacyDocument(final String html, final String baseUrl) {
		EditorUtilities.runPrivilegedOnEdt(new Runnable() {
	    public void run() {
		logger.fine("Called API method importLegacyDocumentFromContent(" + html + ")");
		if (!isEditorReady()) {
			return;
		}
		editor.getDocumentManager().importLegacyDocument(html, baseUrl);
	    }});
	}

	public void insertContentFromURL(final String url) {
		EditorUtilities.runPrivilegedOnEdt(new Runnable() {
	    public void run() {
		logger.fine("Called API method insertContentFromURL(" + url + ")");
		if (!isEditorReady() || isComparisonMode()) {
			return;
		}
		editor.getDocumentManager().insertContentFromURL(url);
	    }});
	}

	/**
	 * Unlike editCrossReference, no readiness or comparison-mode check runs before parsing and
	 * inserting.
	 */
	public void insertCrossReference(final String crossRefHTMLDescription) {
		EditorUtilities.runPrivilegedOnEdt(new Runnable() {
	    public void run() {
		logger.fine("Called API method insertCrossReference(" + crossRefHTMLDescription + ")");
      try {
        editor.getCrossReferencesHandler().insertCrossReference(new JSONObject(crossRefHTMLDescription));
      } catch (JSONException e) {
        editor.getLogger().warning("Error when calling insertCrossReference. Argument is not a JSONObject.");
      }
	    }});
	}

	/**
	 * Each value is escaped before it is put between double quotes, so an alt of a"b becomes
	 * a&quot;b and cannot close the attribute early.
	 */
	public void insertImage(final String src, final String width, final String height,
		final String border, final String alt) {
		EditorUtilities.runPrivilegedOnEdt(new Runnable() {
	    public void run() {
		logger.fine("Called API method insertImage(" + src + ", " + width + ", "
				+ height + ", " + border + ", " + alt + ")");
		if (!isEditorReady() || isComparisonMode()) {
			return;
		}
		String imageHtml = "<img src=\"" + escapeAttributeValue(src) + "\" width=\""
				+ escapeAttributeValue(width) + "\" height=\"" + escapeAttributeValue(height)
				+ "\" border=\"" + escapeAttributeValue(border) + "\" alt=\""
				+ escapeAttributeValue(alt) + "\"/>";
		editor.getDocumentManager().insertContent(imageHtml);
	}});
	}

	/**
	 * String.valueOf turns a null argument into the text null, so the loop always has a string to
	 * scan; a value of Tom & Jerry comes out as Tom &amp; Jerry.
	 */
	private static String escapeAttributeValue(String value) {
		String text = String.valueOf(value);
		StringBuilder escaped = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
				case '&': escaped.append("&amp;"); break;
				case '<': escaped.append("&lt;"); break;
				case '>': escaped.append("&gt;"); break;
				case '"': escaped.append("&quot;"); break;
				case '\'': escaped.append("&#39;"); break;
				default: escaped.append(c);
			}
		}
		return escaped.toString();
	}

	/**
	 * Hands the action name and value to the action pool with no readiness check.
	 */
	public void invokeAction(final String action, final String actionValue) {
		EditorUtilities.runPrivilegedOnEdt(new Runnable() {
	    public void run() {
		logger.fine("Called invokeAction(" + action + ", " + actionValue + ")");
		editor.getActionPool().invokeAction(action, actionValue);
	    }});
	}

	/**
	 * Looks in the component's action map first and falls back to the action pool; a name found in
	 * neither reports false.
	 */
	public boolean isActionEnabled(String action) {
		syncSourceView();
		JXMLComponent component = editor.getXMLComponent();
		Action javaAction = component.getActionMap().get(action);
		if (javaAction == null) {
			javaAction = editor.getActionPool().getAction(action);
		}
		if (javaAction != null) {
			return javaAction.isEnabled();
		}
		return false;
	}

	/**
	 * True only when the VersioTrack module is loaded and reports changes; most editing calls in
	 * this class refuse to run while this is true.
	 */
	public boolean isComparisonMode() {
		if (editor.getMainPanel().getVersioTrackModule() != null) {
			if (editor.getMainPanel().getVersioTrackModule().hasChanges()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The reference toolkit's flag is returned as text through String.valueOf.
	 */
	public String isCrossReferenceSelected() {
		syncSourceView();
		return String.valueOf(editor.getMainPanel().getEditorKit().getReferenceToolkit()
				.getHasCurrentCrossRefAnchor());
	}

	public boolean isIdValidAndAvailable(String id) {
		syncSourceView();
		return editor.getXHTMLEditorKitExt().getIdManager().isIdValidAndAvailable(id) ? true : false;
	}

	/**
	 * Reads the flag directly, without readiness or sync checks.
	 */
	public boolean isEnabled() {
		return editorConfiguration.isEnabled();
	}

	public void setBodyFragment(final String html) {
    EditorUtilities.runPrivilegedOnEdt(new Runnable() {
      public void run() {
		logger.fine("Called API method setBodyFragment(" + html + ")");
		if (!isEditorReady()) {
			return;
		}
		// The contents are extracted into a container before inserting, so the new markup replaces
		// the old body contents instead of being added to them.
		final Node body = editor.getXHTMLEditorKitExt().getDocumentRoot();
		if (body != null) {
			BoundaryContainer container = BoundaryContainer.fromNodeContents(body);
			Node contents = container.extractContents();
			// The insertion uses the configuration's document base URL to resolve relative
			// references.
			editor.getDocumentManager().insertContentAt(html, editorConfiguration.getDocumentBaseURL(), false, container);
			// markup that cannot be parsed inserts nothing: the body gets its contents back
			if (html.length() > 0 && !body.hasChildNodes()) {
				body.appendChild(contents);
			}
		}
	}});
	}

	public void loadDocument(final String html) {
		EditorUtilities.runPrivilegedOnEdt(new Runnable() {
	    public void run() {
		logger.fine("Called API method loadDocument(" + html + ")");
		if (!isEditorReady()) {
			return;
		}
		editor.getDocumentManager().loadDocument(html);
	    }});
	}

	public void loadDocument(final String html, final String baseUrl) {
		EditorUtilities.runPrivilegedOnEdt(new Runnable() {
	    public void run() {
		logger.fine("Called API method loadDocument(" + html + ", " + baseUrl + ")");
		if (!isEditorReady()) {
			return;
		}
		editor.getDocumentManager().loadDocument(html, baseUrl);
	    }});
	}

	public void loadDocumentFromURL(final String url) {
		EditorUtilities.runPrivilegedOnEdt(new Runnable() {
	    public void run() {
		logger.fine("Called API method loadDocumentFromURL(" + url + ")");
		if (!isEditorReady()) {
			return;
		}
		editor.getDocumentManager().loadDocumentFromURL(url);
	    }});
	}

	public void loadDocumentFromURL(final String url, final String baseUrl) {
		EditorUtilities.runPrivilegedOnEdt(new Runnable() {
	    public void run() {
		logger.fine("Called API method loadDocumentFromURL(" + url + ", " + baseUrl + ")");
		if (!isEditorReady()) {
			return;
		}
		editor.getDocumentManager().loadDocumentFromURL(url, baseUrl);
	    }});
	}

	/**
	 * Each caret move below changes the caret and then requests focus on the component, so
	 * keyboard input follows the new position.
	 */
	public void moveCaretToDocumentEnd() {
		EditorUtilities.runPrivilegedOnEdt(new Runnable() {
	    public void run() {
		logger.fine("Called API method moveCaretToDocumentEnd()");
		JXMLComponentExt component = editor.getXMLComponent();
		component.getCaret().moveDocumentEnd();
		component.requestFocus();
	    }});
	}

	public void moveCaretToDocumentStart() {
		EditorUtilities.runPrivilegedOnEdt(new Runnable() {
	    public void run() {
		logger.fine("Called API method moveCaretToDocumentStart()");
		JXMLComponentExt component = editor.getXMLComponent();
		component.getCaret().moveDocumentStart();
		component.requestFocus();
	    }});
	}

	public void moveCaretToNextBlock() {
		EditorUtilities.runPrivilegedOnEdt(new Runnable() {
	    public void run() {
		logger.fine("Called API method moveCaretToNextBlock()");
		JXMLComponentExt component = editor.getXMLComponent();
		component.getCaret().moveNextBlock();
		component.requestFocus();
	    }});
	}

	public void moveCaretToNextPage() {
		EditorUtilities.runPrivilegedOnEdt(new Runnable() {
	    public void run() {
		logger.fine("Called API method moveCaretToNextPage()");
		JXMLComponentExt component = editor.getXMLComponent();
		component.getCaret().moveNextPage();
		component.requestFocus();
	    }});
	}

	public void moveCaretToPreviousBlock() {
		EditorUtilities.runPrivilegedOnEdt(new Runnable() {
	    public void run() {
		logger.fine("Called API method moveCaretToPreviousBlock()");
		JXMLComponentExt component = editor.getXMLComponent();
		component.getCaret().movePreviousBlock();
		component.requestFocus();
	    }});
	}

	public void moveCaretToPreviousPage() {
		EditorUtilities.runPrivilegedOnEdt(new Runnable() {
	    public void run() {
		logger.fine("Called API method moveCaretToPreviousPage()");
		JXMLComponentExt component = editor.getXMLComponent();
		component.getCaret().movePreviousPage();
		component.requestFocus();
	    }});
	}

	/**
	 * invokeAction wraps its own work in runPrivilegedOnEdt, so the bookmark actions go through
	 * that helper a second time from inside this Runnable.
	 */
	public void moveToBookmark(final String bookmarkName) {
		EditorUtilities.runPrivilegedOnEdt(new Runnable() {
	    public void run() {
		logger.fine("Called API method moveToBookmark()");
		invokeAction("move-to-bookmark", bookmarkName);
	    }});
	}

	public void moveToNextBookmark() {
		EditorUtilities.runPrivilegedOnEdt(new Runnable() {
	    public void run() {
		logger.fine("Called API method moveToNextBookmark()");
		invokeAction("move-to-next-bookmark", null);
	    }});
	}

	public void moveToPreviousBookmark() {
		EditorUtilities.runPrivilegedOnEdt(new Runnable() {
	    public void run() {
		logger.fine("Called API method moveToPreviousBookmark()");
		invokeAction("move-to-previous-bookmark", null);
	    }});
	}

	/**
	 * Stored in the editor configuration right away, on the calling thread.
	 */
	public void registerEventHandler(String evenName, String eventHandler) {
		editor.getEditorConfiguration().registerEventHandler(evenName, eventHandler);
	}

	public void removeCurrentTableColumnCellAttributes() {
		EditorUtilities.runPrivilegedOnEdt(new Runnable() {
	    public void run() {
		logger.fine("Called API method removeCurrentTableColumnCellAttributes()");
		if (!isEditorReady() || isComparisonMode()) {
			return;
		}
		editor.getXHTMLEditorKitExt().getTableModule().removeCurrentColumnCellAttributes();
	    }});
	}

	public void removeCurrentTableRowCellAttributes() {
		EditorUtilities.runPrivilegedOnEdt(new Runnable() {
	    public void run() {
		logger.fine("Called API method removeCurrentTableRowCellAttributes()");
		if (!isEditorReady() || isComparisonMode()) {
			return;
		}
		editor.getXHTMLEditorKitExt().getTableModule().removeCurrentRowCellAttributes();
	    }});
	}

	/**
	 * Each entry from the bridge is an array whose first item is an attribute name; entries
	 * class,x and id,y become the object with class and id mapped to JSON null.
	 */
	public void removeParentElementByNameAttributes(final String elementName) {
		EditorUtilities.runPrivilegedOnEdt(new Runnable() {
	    public void run() {
		logger.fine("Called API method removeParentElementByNameAttributes(" + elementName + ")");
		if (!isEditorReady() || isComparisonMode()) {
			return;
		}
		// Each attribute of the element is set to null, which removes it.
		JSONArray attributes = legacyToolkit.getJsonByName(elementName);
		if (attributes != null) {
			JSONObject removal = new JSONObject();
			for (int i = 0; i < attributes.length(); i++) {
				removal.put(attributes.getJSONArray(i).getString(0), JSONObject.NULL);
			}
			legacyToolkit.applyToNamed(elementName, removal);
		}
		// Runs even when the element has no attributes or is not found, so the named ancestor is
		// selected after the removal attempt either way.
		legacyToolkit.selectAncestorByName(elementName);
	    }});
	}

	public void replaceEditor(boolean keepDocumentContent) {
		EditorUtilities.runPrivilegedOnEdt(new Runnable() {
	    public void run() {
		logger.fine("Called API method replaceEditor(" + keepDocumentContent + ")");
		// Forwards the keep-content flag to the editor's browser workarounds without a readiness
		// check.
		editor.getBrowserWorkarounds().replaceEditor(keepDocumentContent);
	    }});
	}

	/**
	 * Focuses the main panel's focus target; moveCaret and select call this too.
	 */
	public void requestFocus() {
		editor.getMainPanel().getFocusTarget().requestFocus();
	}

	/**
	 * Both overloads forward to the breadcrumb handler; the two-argument form also passes a
	 * submenu index.
	 */
	public void selectDocumentPaletteIndex(final int paletteIndex) {
		EditorUtilities.runPrivilegedOnEdt(new Runnable() {
	    public void run() {
		logger.fine("Called method selectDocumentPaletteIndex(" + paletteIndex + ")");
		editor.getBreadCrumbHandler().selectDocumentPaletteIndex(paletteIndex);
	    }});
	}

	public void selectDocumentPaletteIndex(final int paletteIndex, final int submenuIndex) {
		EditorUtilities.runPrivilegedOnEdt(new Runnable() {
	    public void run() {
		logger.fine("Called selectDocumentPaletteIndex(" + paletteIndex + ", " + submenuIndex + ")");
		editor.getBreadCrumbHandler().selectDocumentPaletteIndex(paletteIndex, submenuIndex);
	    }});
	}

	/**
	 * The argument must be a JSON object text; a parse failure is logged as a warning and the
	 * block is left unchanged.
	 */
	public void setBlockElementAttributes(String elementAttributes) {
		EditorUtilities.runPrivilegedOnEdt(new Runnable() {
	    public void run() {
		logger.fine("Called API method setBlockElementAttributes(" + elementAttributes + ")");
		if (!isEditorReady() || isComparisonMode()) {
			return;
		}
		try {
			legacyToolkit.applyToBlock(new JSONObject(elementAttributes));
		} catch (JSONException e) {
			editor.getLogger().warning("Error when calling setBlockElementAttributes. Argument is not a JSONObject.");
		}
	    }});
	}

	/**
	 * The key is stored before ContentCache.update is called, so the update sees the new key.
	 */
	public void setContentCacheKey(String contentCacheKey) {
		EditorUtilities.runPrivilegedOnEdt(new Runnable() {
	    public void run() {
		logger.fine("Called API method setContentCacheKey(" + contentCacheKey + ")");
		editor.getEditorConfiguration().setContentCacheKey(contentCacheKey);
		ContentCache.update(editor);
    }});
	}

	/**
	 * Replaces the contents of the current element through the bridge with the given text.
	 */
	public void setCurrentElementContent(final String elementContent) {
		EditorUtilities.runPrivilegedOnEdt(new Runnable() {
	    public void run() {
		logger.fine("Called API method setCurrentElementContent(" + elementContent + ")");
		if (!isEditorReady() || isComparisonMode()) {
			return;
		}
		legacyToolkit.replaceCurrentContents(elementContent);
	    }});
	}

	/**
	 * Parsed as a JSON array, one item per cell; a parse failure is logged and nothing changes.
	 */
	public void setCurrentTableColumnCellAttributes(final String columnAttributes) {
		EditorUtilities.runPrivilegedOnEdt(new Runnable() {
	    public void run() {
		logger.fine("Called API method setCurrentTableColumnCellAttributes(" + columnAttributes + ")");
		if (!isEditorReady() || isComparisonMode()) {
			return;
		}
		try {
			editor.getXHTMLEditorKitExt().getTableModule().setCurrentColumnCellAttributes(new JSONArray(columnAttributes));
		} catch (JSONException e) {
			editor.getLogger().warning("Error when calling setCurrentTableColumnCellAttributes. Argument is not a JSONObject.");
		}
	}});
	}

	public void setCurrentTableRowCellAttributes(final String rowAttributes) {
		EditorUtilities.runPrivilegedOnEdt(new Runnable() {
	    public void run() {
		logger.fine("Called API method setCurrentTableRowCellAttributes(" + rowAttributes + ")");
		if (!isEditorReady() || isComparisonMode()) {
			return;
		}
		try {
			editor.getXHTMLEditorKitExt().getTableModule().setCurrentRowCellAttributes(new JSONArray(rowAttributes));
		} catch (JSONException e) {
			editor.getLogger().warning("Error when calling setCurrentTableRowCellAttributes. Argument is not a JSONObject.");
		}
	    }});
	}

	/**
	 * Writes the location that getDefaultBaseURL returns.
	 */
	public void setDefaultBaseURL(final String defaultBaseUrl) {
		EditorUtilities.runPrivilegedOnEdt(new Runnable() {
	    public void run() {
		logger.fine("Called API method setDefaultBaseURL(" + defaultBaseUrl + ")");
		if (!isEditorReady()) {
			return;
		}
		editorConfiguration.setLocation(defaultBaseUrl);
	    }});
	}

	/**
	 * The JSON object is applied to the current element by the bridge; invalid JSON is logged as a
	 * warning.
	 */
	public void setElementAttributes(final String elementAttributes) {
		EditorUtilities.runPrivilegedOnEdt(new Runnable() {
	    public void run() {
		logger.fine("Called API method setElementAttributes(" + elementAttributes + ")");
		if (!isEditorReady() || isComparisonMode()) {
			return;
		}
		try {
			legacyToolkit.applyToContent(new JSONObject(elementAttributes));
		} catch (JSONException e) {
			editor.getLogger().warning("Error when calling setElementAttributes. Argument is not a JSONObject.");
		}
	}});
	}

	/**
	 * Same mapping of the text null as addEmbeddedStyles, but the existing embedded styles are
	 * replaced instead of added to.
	 */
	public void setEmbeddedStyles(final String embeddedStyles) {
		EditorUtilities.runPrivilegedOnEdt(new Runnable() {
	    public void run() {
		logger.fine("Called API method setEmbeddedStyles(" + embeddedStyles + ")");
		if (!isEditorReady() || isComparisonMode()) {
			return;
		}
		if (styleManager == null) {
			styleManager = editor.getStyleManager();
		}
		if (embeddedStyles.equals("null")) {
			styleManager.replaceEmbeddedStyles(null);
		} else {
			styleManager.replaceEmbeddedStyles(embeddedStyles);
		}
	}});
	}

	/**
	 * The configuration flag, the editor, a repaint and the editable state are set in that order,
	 * so isEnabled and the component agree once this runs.
	 */
	public void setEnabled(final boolean enable) {
		EditorUtilities.runPrivilegedOnEdt(new Runnable() {
	    public void run() {
		logger.fine("Called API method setEnabled(" + enable + ")");
		if (!isEditorReady()) {
			return;
		}
		editorConfiguration.setEnabled(enable);
		editor.setEnabled(enable);
		editor.getXMLComponent().repaint();
		editor.getXMLComponent().setEditable(enable);
	}});
	}

	/**
	 * Replaces the head contents through the bridge; refused in comparison mode.
	 */
	public void setHeadElementContent(final String headHtml) {
		EditorUtilities.runPrivilegedOnEdt(new Runnable() {
	    public void run() {
		logger.fine("Called API method setHeadElementContent(" + headHtml + ")");
		if (!isEditorReady() || isComparisonMode()) {
			return;
		}
		legacyToolkit.setHeadContent(headHtml);
	}});
	}

	/**
	 * The minimum canvas sizes are stored in the configuration without a readiness check.
	 */
	public void setMinCanvasHeight(final int minCanvasHeight) {
		EditorUtilities.runPrivilegedOnEdt(new Runnable() {
	    public void run() {
		logger.fine("Called API method setMinCanvasHeight(" + minCanvasHeight + ")");
		editor.getEditorConfiguration().setMinCanvasHeight(minCanvasHeight);
	    }});
	}

	public void setMinCanvasWidth(final int minCanvasWidth) {
		EditorUtilities.runPrivilegedOnEdt(new Runnable() {
	    public void run() {
		logger.fine("Called API method setMinCanvasWidth(" + minCanvasWidth + ")");
		editor.getEditorConfiguration().setMinCanvasWidth(minCanvasWidth);
	    }});
	}

	/**
	 * Each key present in the JSON replaces its own property; missing keys leave the document as
	 * it is, and invalid JSON is logged as a warning.
	 */
	public void setDocumentProperties(final String json) {
		EditorUtilities.runPrivilegedOnEdt(new Runnable() {
	    public void run() {
	    logger.fine("Called API method setDocumentProperties(" + json + ")");
		try {
			JSONObject props = new JSONObject(json);
			PSVIDocumentImplExt doc = editor.getXMLComponent().getDocument();
			if (props.has("title")) {
				Element titleElement = doc.createElement("title");
				Node head = doc.getElementsByTagName("head").item(0);
				NodeList existingTitles = doc.getElementsByTagName("title");
				if (existingTitles != null) {
					// The title NodeList is walked from the end, since removing nodes while
					// walking forward through a live DOM list would skip items.
					for (int i = existingTitles.getLength() - 1; i >= 0; i--) {
						Node title = existingTitles.item(i);
						title.getParentNode().removeChild(title);
					}
				}
				// A title value that cannot be read as a string is ignored, and the new title
				// element is still appended, left empty.
				try {
					titleElement.setTextContent(props.getString("title"));
				} catch (Exception e) {
				}
				head.appendChild(titleElement);
			}
			// Every existing base element is removed the same way, and one new base with the given
			// href is appended to the first head.
			if (props.has("base")) {
				Element titleElement = doc.createElement("base");
				Node head = doc.getElementsByTagName("head").item(0);
				NodeList existingBases = doc.getElementsByTagName("base");
				if (existingBases != null) {
					for (int i = existingBases.getLength() - 1; i >= 0; i--) {
						Node base = existingBases.item(i);
						base.getParentNode().removeChild(base);
					}
				}
				try {
					titleElement.setAttribute("href", props.getString("base"));
				} catch (Exception e) {
				}
				head.appendChild(titleElement);
			}
			// color, bgcolor and bgimage are written as inline CSS on the first body, the
			// properties getDocumentProperties reads first.
			if (props.has("color")) {
				Node body = doc.getElementsByTagName("body").item(0);
				try {
					DOMToolkit.setCSSInlineProperty(body, "color", props.getString("color"), null);
				} catch (JSONException e) {}
			}
      if (props.has("bgcolor")) {
        Node body = doc.getElementsByTagName("body").item(0);
        try {
          DOMToolkit.setCSSInlineProperty(body, "background-color", props.getString("bgcolor"), null);
        } catch (JSONException e) {}
      }
      if (props.has("bgimage")) {
        Node body = doc.getElementsByTagName("body").item(0);
        try {
          // The image value is wrapped in url(), so bg.png is stored as url(bg.png).
          DOMToolkit.setCSSInlineProperty(body, "background-image", "url(" + props.getString("bgimage") + ")", null);
        } catch (JSONException e) {}
      }

		} catch (JSONException e1) {
			editor.getLogger().warning("Error when calling setDocumentProperties. Argument is not a JSONObject.");
		}
	}});
	}

	/**
	 * The used block margins check only readiness, while the page margins below also refuse in
	 * comparison mode.
	 */
	public void setUsedBlockMarginLeft(final String usedMarginLeft) {
		EditorUtilities.runPrivilegedOnEdt(new Runnable() {
	    public void run() {
		logger.fine("Called API method setUsedBlockMarginLeft(" + usedMarginLeft + ")");
		if (!isEditorReady()) {
			return;
		}
		editor.getXHTMLEditorKitExt().getRulerModule().setUsedBlockMarginLeft(usedMarginLeft);
	    }});
	}

	public void setUsedBlockMarginRight(final String usedMarginRight) {
		EditorUtilities.runPrivilegedOnEdt(new Runnable() {
	    public void run() {
		logger.fine("Called API method setUsedBlockMarginRight(" + usedMarginRight + ")");
		if (!isEditorReady()) {
			return;
		}
		editor.getXHTMLEditorKitExt().getRulerModule().setUsedBlockMarginRight(usedMarginRight);
	    }});
	}

	public void setPageMarginLeft(final String pageMarginLeft) {
		EditorUtilities.runPrivilegedOnEdt(new Runnable() {
	    public void run() {
		logger.fine("Called API method setPageMarginLeft(" + pageMarginLeft + ")");
		if (!isEditorReady() || isComparisonMode()) {
			return;
		}
		editor.getXHTMLEditorKitExt().getRulerModule().setPageMarginLeft(pageMarginLeft);
	    }});
	}

	public void setPageMarginRight(final String pageMarginRight) {
		EditorUtilities.runPrivilegedOnEdt(new Runnable() {
	    public void run() {
		logger.fine("Called API method setPageMarginRight(" + pageMarginRight + ")");
		if (!isEditorReady() || isComparisonMode()) {
			return;
		}
		editor.getXHTMLEditorKitExt().getRulerModule().setPageMarginRight(pageMarginRight);
	    }});
	}

	/**
	 * A fresh PageLayoutEditor applies the parsed properties; a JSON parse error prints a stack
	 * trace and applies nothing.
	 */
	public void setPageProperties(final String json) {
		EditorUtilities.runPrivilegedOnEdt(new Runnable() {
	    public void run() {
		logger.fine("Called API method setPageProperties(" + json + ")");
		if (!isEditorReady() || isComparisonMode()) {
			return;
		}

		try {
			PageLayoutEditor pageProperties = new PageLayoutEditor(editor.getXHTMLEditorKitExt(), editor.getStyleManager());
			JSONObject properties = new JSONObject(json);
			pageProperties.applyPageProperties(properties);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}});
	}

	/**
	 * The JSON object is applied to the named ancestor by the bridge; a parse failure prints a
	 * stack trace.
	 */
	public void setParentElementByNameAttributes(final String elementName, final String elementAttributes) {
		EditorUtilities.runPrivilegedOnEdt(new Runnable() {
	    public void run() {
		logger.fine("Called API method setParentElementByNameAttributes(" + elementName + ", " + elementAttributes + ")");
		if (!isEditorReady() || isComparisonMode()) {
			return;
		}
		try {
			legacyToolkit.applyToNamed(elementName, new JSONObject(elementAttributes));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}});
	}

	/**
	 * Replaces the contents of the named ancestor with the new content.
	 */
	public void setParentElementByNameContent(final String elementName, final String newContent) {
		EditorUtilities.runPrivilegedOnEdt(new Runnable() {
	    public void run() {
		logger.fine("Called API method setParentElementByNameContent(" + elementName + ", " + newContent + ")");
		if (!isEditorReady() || isComparisonMode()) {
			return;
		}
		legacyToolkit.replaceNamedContents(elementName, newContent);
	    }});
	}

	/**
	 * The selected-columns and selected-rows setters take a JSON object, unlike the current-column
	 * and current-row setters, which take an array.
	 */
	public void setSelectedColumnsCellAttributes(final String jsonString) {
		EditorUtilities.runPrivilegedOnEdt(new Runnable() {
	    public void run() {
		logger.fine("Called API method setSelectedColumnsCellAttributes(" + jsonString + ")");
		if (!isEditorReady() || isComparisonMode()) {
			return;
		}
		try {
			editor.getXHTMLEditorKitExt().getTableModule().setSelectedColumnsCellAttributes(new JSONObject(jsonString));
		} catch (JSONException e) {
			editor.getLogger().warning("Error when calling setSelectedColumnsCellAttributes. Argument is not a JSONObject.");
		}
	    }});
	}

	public void setSelectedRowsCellAttributes(final String jsonString) {
		EditorUtilities.runPrivilegedOnEdt(new Runnable() {
	    public void run() {
		logger.fine("Called API method setSelectedTableRowsCellAttributes(" + jsonString + ")");
		if (!isEditorReady() || isComparisonMode()) {
			return;
		}
		try {
			editor.getXHTMLEditorKitExt().getTableModule().setSelectedRowsCellAttributes(new JSONObject(jsonString));
		} catch (JSONException e) {
			editor.getLogger().warning("Error when calling setSelectedTableRowsCellAttributes. Argument is not a JSONObject.");
		}
	}});
	}

	/**
	 * The preferences text is logged only at the finest level, then handed to the editor
	 * unchanged.
	 */
	public void setUserPreferences(final String userPrefs) {
		EditorUtilities.runPrivilegedOnEdt(new Runnable() {
	    public void run() {
		logger.fine("Called API method setUserPreferences");
		logger.finest("UserPreferences: " + userPrefs);
		editor.setUserPreferences(userPrefs);
      }});
	}

	/**
	 * Only the first node matched by the XPath is used; the caret goes to offset 0, or to the
	 * node's maximum offset when placeCursorAtEnd is true.
	 */
	public boolean moveCaret(final String xPath, final boolean placeCursorAtEnd, final boolean useFallback) {
		if (isEditorReady()) {
			ResultTask<Boolean> task = new ResultTask<Boolean>(false) {
				public void run() {
		NodeList nodes = CaretContentUtils.evaluateXPath(xPath, useFallback, editor, editor.getXHTMLEditorKitExt());
		if (nodes != null && nodes.getLength() > 0) {
			Node cursorPosition = nodes.item(0);
			int offset = 0;
			if (placeCursorAtEnd) {
				offset = BoundaryPoint.getMaxOffset(cursorPosition);
			}
      editor.getXHTMLEditorKitExt().getCaret().move(cursorPosition, offset);
			setResult(true);
		}
    // Focus is requested whether or not a node was found.
    APIWrapper.this.requestFocus();
      }};
      EditorUtilities.runPrivilegedOnEdt(task);
      // The result starts as false and is read right after the hand-off, so true comes back only
      // if the task found a node and set it.
      return task.getResult();
		}
		return false;
	}

	/**
	 * The shorter overloads pass false for the flags they leave out.
	 */
	public boolean moveCaret(String xPath, boolean placeCursorAtEnd) {
		return moveCaret(xPath, placeCursorAtEnd, false);
	}

	/**
	 * Returns a JSON array with one path for a bare caret, or two paths, start and end, for a
	 * selection; it returns an empty string when not ready or when there is no caret.
	 */
	public String getCaretPosition() {
		JSONArray caretPositions = new JSONArray();
		if (isEditorReady()) {
			syncSourceView();
			Caret caret = editor.getXHTMLEditorKitExt().getCaret();
			if (caret.hasSelection()) {
				ElementList tableCells = editor.getXHTMLEditorKitExt().getTableToolkit().getCells();
				Node leftPos = null;
				Node rightPos = null;
				// For a table cell selection the first and last selected cells are the endpoints;
				// otherwise the start of the first range and the end of the last range are used.
				if (tableCells != null && tableCells.getSize() > 0) {
					leftPos = (Node) tableCells.getElementAt(0);
					rightPos = (Node) tableCells.getElementAt(tableCells.getSize()-1);
				} else {
					BoundaryContainer[] selectionRanges = caret.getSelectionList();
					leftPos = selectionRanges[0].getStartContainer();
					rightPos = selectionRanges[selectionRanges.length -1].getEndContainer();
				}
				String leftPosPath = getNodePath(leftPos);
				String rightPosPath = getNodePath(rightPos);
				// When an endpoint is a tr, a td step from getCellPath is appended so the path
				// points at the selected cell within that row.
				if (leftPos.getNodeName().equals("tr")) {
					String cellSelector = getCellPath(true);
					leftPosPath = leftPosPath + cellSelector;
				}
				if (rightPos.getNodeName().equals("tr")) {
					String cellSelector = getCellPath(false);
					rightPosPath = rightPosPath + cellSelector;
				}
				caretPositions.put(leftPosPath);
				caretPositions.put(rightPosPath);
				return caretPositions.toString();
			} else if (caret.hasDot()) {
				String caretPath = getNodePath(caret.getDot().getContainer());
				caretPositions.put(caretPath);
				return caretPositions.toString();
			}
		}
		return "";
	}

	/**
	 * Builds a 1-based td index by counting td element siblings before the chosen cell; a cell
	 * preceded by td, a text node and td gets index 3 and the step /html:td[3].
	 */
	private String getCellPath(boolean first) {
		String cellSelector = "";
		ElementList tableCells = editor.getXHTMLEditorKitExt().getTableToolkit().getCells();
		Node pos = null;
		if (first) {
			pos = (Node) tableCells.getElementAt(0);
		} else {
			pos = (Node) tableCells.getElementAt(tableCells.getSize()-1);
		}
		int cellIndex = 1;
		// Only td elements raise the count, so text nodes and other elements before the cell are
		// not counted.
		while (pos.getPreviousSibling() != null) {
			pos = pos.getPreviousSibling();
			if (pos.getNodeType() == Node.ELEMENT_NODE && pos.getNodeName().equals("td")) {
				cellIndex++;
			}
		}
		cellSelector = "/html:td[" + cellIndex + "]";
		return cellSelector;
	}

	/**
	 * Turns the nodes from body to refNode into XPath steps, each indexed among earlier siblings
	 * of the same name; a p with one earlier p sibling gives the step /html:p[2].
	 */
	private String getNodePath(Node refNode) {
		HTMLElement body = ((HTMLDocumentImpl) editor.getXHTMLEditorKitExt().getDocument()).getBody();
		StringBuffer path = new StringBuffer("");
		Node[] nodes = DOMToolkit.getPath(body, refNode);
		for (int i = 0; i < nodes.length; i++) {
			Node node = nodes[i];
			// Non-element nodes on the path, such as a text node at the caret, add no step.
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				String elemName = node.getNodeName();
				int index = 1;
				Node previous = node.getPreviousSibling();
				while (previous != null) {
					if (previous.getNodeName().equals(elemName)) {
						index++;
					}
					previous = previous.getPreviousSibling();
				}
				path.append("/html:").append(elemName).append("[").append(index).append("]");
			}
		}
		// The //html:body prefix is added only when at least one step was written; a path with no
		// element steps yields an empty string.
		if (path.length() > 0) {
			path.insert(0, "//html:body");
		}
		return path.toString();
	}

	public boolean moveCaret(String xPath) {
		return moveCaret(xPath, false);
	}

	/**
	 * Every matched node becomes its own boundary container, so one XPath can select several
	 * separate nodes at once.
	 */
	public boolean select(final String xPath, final boolean useFallback) {
		if (isEditorReady() && !isComparisonMode()) {
			ResultTask<Boolean> task = new ResultTask<Boolean>(false) {
				public void run() {
		NodeList nodes = CaretContentUtils.evaluateXPath(xPath, useFallback, editor, editor.getXHTMLEditorKitExt());
		if (nodes != null && nodes.getLength() > 0) {
			BoundaryContainer[] nodeContainers = new BoundaryContainer[nodes.getLength()];
			for (int i = 0; i < nodes.getLength(); i++) {
				nodeContainers[i] = new BoundaryContainer(nodes.item(i));
			}
			editor.getXHTMLEditorKitExt().getCaret().select(nodeContainers);
			setResult(true);
		}
    APIWrapper.this.requestFocus();
      }};
      // As in moveCaret, the result stays false unless the task found nodes and set it before it
      // is read.
      EditorUtilities.runPrivilegedOnEdt(task);
      return task.getResult();
		}
		return false;
	}

	public boolean select(String xPath) {
		return select(xPath, false);
	}

	/**
	 * The first character of the JSON text selects the form: an array sets a list of attributes,
	 * an object sets one attribute set; anything else, including leading whitespace, only logs a
	 * warning.
	 */
	public void setElementListAttributes(final String xPath, final String jsonString, final boolean useFallback) {
		EditorUtilities.runPrivilegedOnEdt(new Runnable() {
	    public void run() {
		logger.fine("Called API method setElementListAttributes(" + jsonString + ", " + xPath + ")");
		if (!isEditorReady() || isComparisonMode()) {
			return;
		}
		NodeList nodes = CaretContentUtils.evaluateXPath(xPath, useFallback, editor, editor.getXHTMLEditorKitExt());
		// An XPath that matches nothing ends the call before the JSON is parsed.
		if (nodes == null || nodes.getLength() <= 0) {
			return;
		}
		try {
			JSONObject jsonObject = null;
			JSONArray jsonArray = null;
			SetAttributesOperation applyOperation = new SetAttributesOperation(editor.getXHTMLEditorKitExt());
			applyOperation.setNodes(nodes);
			if (jsonString.startsWith("[")) {
				jsonArray = new JSONArray(jsonString);
				applyOperation.setAttributeList(jsonArray);
				applyOperation.perform();
			} else if (jsonString.startsWith("{")) {
				jsonObject = new JSONObject(jsonString);
				applyOperation.setAttributes(jsonObject);
				applyOperation.perform();
			} else {
				editor.getLogger().warning("The argument provided for the method setElementListAttributes is not a JSONObject or JSONArray.");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}});
	}

	public void setElementListAttributes(String xPath, String jsonString) {
		setElementListAttributes(xPath, jsonString, false);
	}

	/**
	 * Source view sync runs before the task, while the readiness and comparison-mode checks run
	 * inside it; the result stays empty when they fail or nothing matches.
	 */
	public String getElementListAttributes(final String xPath, final boolean useFallback) {
		syncSourceView();
		ResultTask<String> task = new ResultTask<String>("") {
			public void run() {
				logger.fine("Called API method getElementListAttributes(" + xPath + ")");
				if (!isEditorReady() || isComparisonMode()) {
					return;
				}
				NodeList nodes = CaretContentUtils.evaluateXPath(xPath, useFallback, editor, editor.getXHTMLEditorKitExt());
				if (nodes != null && nodes.getLength() > 0) {
					JSONArray jsonArray = new JSONArray();
					for (int i = 0; i < nodes.getLength(); i++) {
						Node node = nodes.item(i);
						// An attribute match is replaced by its owner element and a text match by
						// its parent, so the attributes reported belong to the element holding the
						// match.
						if (node.getNodeType() == Node.ATTRIBUTE_NODE) {
							node = ((Attr) node).getOwnerElement();
						} else if (node.getNodeType() == Node.TEXT_NODE) {
							node = node.getParentNode();
						}
						if (node != null && node.getNodeType() == Node.ELEMENT_NODE) {
							NamedNodeMap attributes = node.getAttributes();
							if (attributes.getLength() > 0) {
								JSONObject jsonObject = new JSONObject();
								for (int j = 0; j < attributes.getLength(); j++) {
									jsonObject.put(attributes.item(j).getNodeName(), attributes.item(j).getNodeValue());
								}
								jsonArray.put(jsonObject);
							} else {
								// An element without attributes adds a JSON null, keeping its
								// place; matches of other node types add nothing, so the array can
								// be shorter than the node list.
								jsonArray.put((Object) null);
							}
						}
					}
					setResult(jsonArray.toString());
				}
			}
		};
		EditorUtilities.runPrivilegedOnEdt(task);
		return task.getResult();
	}

	public String getElementListAttributes(String xPath) {
		return getElementListAttributes(xPath, false);
	}

	/**
	 * Before a getter reads the model, edits made in the source view are parsed back in; nothing
	 * is parsed when the source view is off or has no changes.
	 */
	private void syncSourceView() {
		if (editor.getMainPanel().isSourceViewEnabled() && editor.getMainPanel().getSourceView().hasChanged()) {
			System.out.println("Source view enabled and has changes");
			EditorUtilities.runPrivilegedOnEdt(new Runnable() {
				@Override
				public void run() {
					editor.getMainPanel().parseSourceView();
				}
			});
		}
	}
}
