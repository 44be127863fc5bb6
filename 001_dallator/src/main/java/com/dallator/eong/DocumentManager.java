/*
 * Connects a BaseEditor to the application's Editor. It registers undo, redo, print,
 * show-in-browser and save actions, forwards the public document operations to the base editor,
 * and carries the load, unload and save paths. A load either parses the markup as XHTML through an
 * XMLProcessor and attaches the new document's edit manager, state marker, comment list and change
 * list, or, for imports, pastes the loaded text as HTML through the import flavor. When loadSource
 * gets a non-negative changeGlance, a nested processor splices a uniquely generated comment into
 * the parser's input and turns the comment's place in the tree into the caret position. Saving
 * serializes the document and records the saved state on the shared state marker, which also
 * decides whether the save action is enabled.
 */
package com.dallator.eong;

import org.apache.xerces.xni.Augmentations;
import org.apache.xerces.xni.QName;
import org.apache.xerces.xni.XMLAttributes;
import org.apache.xerces.xni.XMLString;
import org.apache.xerces.xni.XNIException;
import com.dallator.css.dom.CSSStyleSheetImpl;
import com.dallator.edf.xhtml.HTMLImportFlavor;
import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.action.DefaultXMLAction;
import com.dallator.edf.baseeditor.importer.WordPasteFlavor;
import com.dallator.edf.baseeditor.BaseEditor;
import com.dallator.edf.baseeditor.markers.MarkerInserter;
import com.dallator.edf.baseeditor.modules.AnnotationModule;
import com.dallator.edf.changes.ChangeList;
import com.dallator.edf.comments.CommentList;
import com.dallator.eong.actions.KeyBinder;
import com.dallator.eong.actions.ActionPool;
import com.dallator.eong.modules.VersioTrackModule;
import com.dallator.util.StringToolkit;
import com.dallator.util.SystemToolkit;
import com.dallator.util.UndoManager;
import com.dallator.util.beans.BeanProperty;
import com.dallator.util.dom.BoundaryContainer;
import com.dallator.util.dom.BoundaryPoint;
import com.dallator.util.dom.DOMToolkit;
import com.dallator.util.text.TextSaver;
import com.dallator.util.text.TextSource;
import com.dallator.util.text.XMLLoader;
import com.dallator.util.text.XMLSource;
import com.dallator.util.url.URLToolkit;
import com.dallator.xml.core.model.dom.PSVIDocumentImplExt;
import com.dallator.xml.core.model.dom.parser.DOMParserExt;
import com.dallator.xml.core.model.dom.undo.DocumentState;
import com.dallator.xml.core.model.dom.undo.DocumentStateMarker;
import com.dallator.xml.core.model.dom.undo.UndoableEditManager;
import com.dallator.xml.sourceloader.XHTMLToolkit;
import com.dallator.xml.sourceloader.XMLContainer;
import com.dallator.xml.sourceloader.XMLProcessor;

import java.awt.event.ActionEvent;
import java.awt.print.PrinterJob;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Random;

import javax.swing.SwingUtilities;
import javax.xml.transform.TransformerException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.stylesheets.StyleSheetList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class DocumentManager extends BaseEditor {

	public static final String OPEN_DOCUMENT = "open-document";
	public static final String OPEN_TEXT_DOCUMENT = "open-text-document";
	public static final String OPEN_SAMPLE_DOCUMENT = "open-sample-document";
	public static final String OPEN_URL = "open-url";
	public static final String CLOSE_DOCUMENT = "close-document";
	public static final String SAVE_DOCUMENT = "save-document";
	public static final String PRINT = "print";
	public static final String UNDO = "undo";
	public static final String REDO = "redo";
	public static final String SHOW_IN_BROWSER = "show-in-browser";
	public static final String DOCUMENT_IMPORT = "document-import";

	/**
	 * The owning Editor; every method here takes its configuration, editor kit, action pool,
	 * components and main panel from it.
	 */
	private Editor editor = null;
	private boolean modified = false;
	private DocumentState savedState = null;
	/**
	 * Shared by isModified, saveDocument and the save action's enabled-state requirement;
	 * loadSource binds it to each new document's edit manager and clears it, and unloadDocument
	 * clears it again.
	 */
	private DocumentStateMarker stateMarker = new DocumentStateMarker();
	/**
	 * Given the loaded document in loadSource and detached with null in unloadDocument.
	 */
	private final CommentList comments = new CommentList(AnnotationModule.commentConfig);
	/**
	 * Receives the document only while track changes is enabled in the configuration.
	 */
	private ChangeList changes = new ChangeList();	

	/**
	 * Read and written only through getUrl and setUrl; loading and saving go by the base editor's
	 * location instead.
	 */
	private String url = null;

	/**
	 * Each action is put into the editor's action pool and bound to a key binder, so the pool and
	 * the binders share one instance per action.
	 */
	public DocumentManager(final Editor editor) {
		super(editor.getEditorConfiguration(), editor.getXHTMLEditorKitExt());
		this.editor = editor;
		final ActionPool actionPool = editor.getActionPool();

		// create actions and add to pool
		final UndoAction undoAction = new UndoAction(undoManager);
		actionPool.putAction(UNDO, undoAction);

		final RedoAction redoAction = new RedoAction(undoManager);
		actionPool.putAction(REDO, redoAction);

		final PrintAction printAction = new PrintAction(PRINT, true, editor.getXHTMLEditorKitExt());
		actionPool.putAction(PRINT, printAction);

		final ShowInBrowserAction showInBrowserAction = new ShowInBrowserAction(SHOW_IN_BROWSER, true, editor.getXHTMLEditorKitExt());
		actionPool.putAction(SHOW_IN_BROWSER, showInBrowserAction);

		// Unlike print and show-in-browser this one passes false for firstSelection; its enabled
		// state follows the state marker, see SaveDocument.
		final SaveDocument saveDocumentAction = new SaveDocument(editor, SAVE_DOCUMENT, false, editor.getXHTMLEditorKitExt(), SAVE_DOCUMENT);
		actionPool.putAction(SAVE_DOCUMENT, saveDocumentAction);

		final KeyBinder mainKeyBinder = editor.getMainPanel().getKeyBinder();
		final KeyBinder xmlKeyBinder = editor.getXMLComponent().getKeyBinder();

		// Undo, redo and save are bound on the main panel, while print, show-in-browser and save
		// are bound on the XML component, so save is reachable from both.
		mainKeyBinder.bindAction(UNDO, undoAction);
		mainKeyBinder.bindAction(REDO, redoAction);
		mainKeyBinder.bindAction(SAVE_DOCUMENT, saveDocumentAction);
		xmlKeyBinder.bindAction(PRINT, printAction);
		xmlKeyBinder.bindAction(SHOW_IN_BROWSER, showInBrowserAction);
		xmlKeyBinder.bindAction(SAVE_DOCUMENT, saveDocumentAction);
	}

	// The document operations under the names the editor and the page's API use.

	/**
	 * Loads the template: the TEMPLATE markup, the TEMPLATEURL document, or the built-in template.
	 */
	public void initDocument() {
		loadTemplate(null);
	}

	/**
	 * Replaces the document by a new one from the template.
	 */
	public void newDocument() {
		clearDocument();
	}

	/**
	 * Loads a document given as markup.
	 */
	public void loadDocument(String html) {
		loadMarkup(html);
	}

	/**
	 * Loads a document given as markup, its relative references resolved against the base URL.
	 */
	public void loadDocument(String html, String baseUrl) {
		loadMarkupWith(html, baseUrl);
	}

	/**
	 * Takes the same path as openDocument.
	 */
	public void loadDocumentFromURL(String url) {
		openLocation(url);
	}

	public void loadDocumentFromURL(String url, String baseUrl) {
		loadUrl(url, baseUrl);
	}

	/**
	 * Opens the document at the URL, as the repository's open and upload results do.
	 */
	public void openDocument(String url) {
		openLocation(url);
	}

	/**
	 * Takes in a legacy (HTML) document given as markup through the import filters.
	 */
	public void importLegacyDocument(String html) {
		loadHtml(html);
	}

	public void importLegacyDocument(String html, String baseUrl) {
		loadHtmlText(html, baseUrl);
	}

	/**
	 * Takes in the legacy (HTML) document at the URL through the import filters.
	 */
	public void importLegacyDocumentFromURL(String url) {
		loadPath(url);
	}

	public void importLegacyDocumentFromURL(String url, String baseUrl) {
		loadResource(url, baseUrl);
	}

	/**
	 * Inserts markup at the caret.
	 */
	public void insertContent(String html) {
		setHtml(html);
	}

	/**
	 * Inserts markup into the given range.
	 */
	public void insertContentAt(String html, String baseUrl, boolean history, BoundaryContainer range) {
		replaceContent(html, baseUrl, history, range);
	}

	/**
	 * Markup that is no document (several nodes, or text) is put into the body of one, as the
	 * clipboard's HTML import does, so that the fragment inserter can parse it.
	 */
	@Override
	public void replaceContent(String markup, String sourceName, boolean history, BoundaryContainer range) {
		// Blank or whitespace-only markup skips the wrapping and reaches the base method
		// unchanged; a null markup fails on trim.
		if (markup.trim().length() > 0) {
			markup = HTMLImportFlavor.asDocument(markup);
		}
		super.replaceContent(markup, sourceName, history, range);
	}

	/**
	 * Inserts the content of the document at the URL at the caret.
	 */
	public void insertContentFromURL(String url) {
		loadXhtmlUrl(url);
	}

	/**
	 * Takes the edited source of the source view back into the document, the caret placed at the
	 * source's caret position.
	 */
	public void updateFromSource(String source, int caretPosition, String documentMode) {
		// The configured document URL serves as the location for the reloaded source.
		loadMarkupAt(source, caretPosition, editor.getEditorConfiguration().getDocumentURL());
	}

	/**
	 * The document as markup.
	 */
	public String getContent() {
		return getSerializedContent();
	}

	/**
	 * Returns the same serialization as getContent.
	 */
	public String getDocumentContent() {
		return getSerializedContent();
	}

	/**
	 * The document with a marker at the inserter's point, as markup.
	 */
	public String serializeWithMarker(MarkerInserter markerInserter) {
		return serialize(markerInserter);
	}

	/**
	 * The source the document was loaded from (its encoding).
	 */
	public TextSource getDocument() {
		return getSource();
	}

	public CommentList getCommentList() {
		return getComments();
	}

	public ChangeList getChangeList() {
		return getChanges();
	}

	/**
	 * Removes the document from the editor.
	 */
	public void reset() {
		unloadDocument();
	}

	/**
	 * Unlike reset, this also clears the undo history when no document is loaded, because
	 * unloadDocument only discards edits while a container exists.
	 */
	public void dispose() {
		unloadDocument();
		undoManager.discardAllEdits();
	}

	public TextSource getSource() {
		return source;
	}

	public final CommentList getComments() {
		return comments;
	}

	public ChangeList getChanges() {
		return changes;
	}
	
	// document-related
	public StyleSheetList getStyleSheets2() {
		// Both style sheet getters read from the current container's document, so a document must
		// have been loaded first.
		return container.getDocument().getStyleSheets();
	}

	public StyleSheetList getExternalStyleSheets2() {
		return container.getDocument().getExternalStyleSheets();
	}

	public DocumentStateMarker getStateMarker() {
		return stateMarker;
	}

	@Override
	public void handleError(Exception ex) {
		// The error is shown only when the editor and its main panel exist; otherwise nothing is
		// reported here.
		if (null != editor && null != editor.getMainPanel()) {
			editor.getMainPanel().showErrorDialog(ex, "Could not load document!");
		}
	}

	/**
	 * Import path: rather than parsing into a new container, the loaded text is pasted into the
	 * component as text/html, so it passes through the HTML import flavor and the image import
	 * filter.
	 */
	@Override
	protected void loadSourceInto(final InputSource inputSource, final String location) {
		loadDefault(location);
		final String[] values = editor.getEditorConfiguration().getBlockElementNames();
		// For block element names {"x", "y"} the loop builds "x, y { display: block; }", added as
		// a user-agent style sheet; with no names nothing is added. Each call adds one more sheet.
		if (values != null && values.length > 0) {
			String baseURICSS = "";
			for (int i = 0; i < values.length; i++) {
				baseURICSS += values[i];
				if (i < values.length - 1) {
					baseURICSS += ", ";
				}
			}
			baseURICSS += " { display: block; }";

			final CSSStyleSheetImpl baseUriStyleSheet = new CSSStyleSheetImpl();
			baseUriStyleSheet.setCssText(baseURICSS);
			editor.getXHTMLEditorKitExt().getStyledDocument().addUserAgentStyleSheet(baseUriStyleSheet);
		}

		try {
			// With its encoding cleared, the input source no longer names an encoding for the
			// loader to use.
			inputSource.setEncoding(null);
			final XMLLoader loader = new XMLLoader();
			loader.setXHTML(true);
			source = loader.load(inputSource);
			final HashMap<String, Object> attrs = new HashMap<String, Object>();
			// The paste carries DOCUMENT_IMPORT=true in its attribute map.
			attrs.put(DOCUMENT_IMPORT, true);
			editor.getEditorConfiguration().setOverride(location);
			editor.getEditorConfiguration().getDocumentURL();
			final WordPasteFlavor wordFlavor = editor.getXHTMLEditorKitExt().getHtmlImportFlavorExt();
			// Import image handling and the structure setting apply only during this paste; the
			// finally block restores paste image handling and re-enables the standard flavor even
			// when pasting throws.
			editor.getXHTMLEditorKitExt().getImageImportFilter().setEncodeImages(editor.getEditorConfiguration().getImportImageHandling());
			wordFlavor.setStructureEnabled(editor.getEditorConfiguration().isImportStructureEnabled());
			wordFlavor.setStandardEnabled(false);
			try {
				editor.getXMLComponent().pasteString(source.getDocument(), "text/html", attrs);
			} finally {
				wordFlavor.setStandardEnabled(true);
				editor.getXHTMLEditorKitExt().getImageImportFilter().setEncodeImages(editor.getEditorConfiguration().getPasteImageHandling());
			}
		} catch (Exception e) {
			// Any failure, including while loading, is printed and passed to handleError instead
			// of being thrown.
			e.printStackTrace();
			handleError(e);
		}
	}

	/**
	 * changeGlance picks the processor: a negative value parses plainly, zero or more asks for a
	 * caret near that character offset of the source.
	 */
	@Override
	public void loadSource(final InputSource inputSource, final int changeGlance, final String location) throws IOException, SAXException, TransformerException, FileNotFoundException {
		final XMLLoader loader = new XMLLoader();
		loader.setXHTML(true);
		loader.setURLStreamHandler(editor.getEditorConfiguration().getUrlManager());
		source = loader.load(inputSource);
		// Empty text replaces the document with the template instead of being parsed.
		if (StringToolkit.isEmpty(source.getDocument())) {
			clearDocument();
		} else {
			// The component is closed before the new container is built, and initialized with that
			// container further down.
			editor.getXMLComponent().close();
			final XMLProcessor process = createProcessor(changeGlance);
			editor.getEditorConfiguration().setOverride(location);
			process.setBaseURI(editor.getEditorConfiguration().getDocumentURL());
			process.setCleanup(3);
			process.setDocumentType(XMLContainer.DOCUMENT_TYPE_XHTML);
			container = process.process(source);
			final PSVIDocumentImplExt document = container.getDocument();
			// Only the marker processor yields a boundary; it is read after process() because
			// locateMarker runs when the parser hands out its document, and it may still be null.
			final BoundaryPoint boundary = process instanceof MarkerXMLProcessor ? ((MarkerXMLProcessor)process).state.boundary : null;

			// Old edits are discarded before undoManager starts listening to the new document, so
			// undo cannot reach into the previous one.
			undoManager.discardAllEdits();

			final UndoableEditManager editManager = document.getUndoableEditManager();
			editManager.addUndoableEditListener(undoManager);
			// Binding and clearing the marker here makes the freshly loaded state the baseline for
			// isModified.
			stateMarker.setUndoableEditManager(editManager);
			stateMarker.clearDocumentState();
			// Recording is switched on only after all listeners are attached; unloadDocument
			// switches it off again.
			editManager.setEnabled(true);

			comments.setDocument(document);

			// unloadDocument detaches the change list under the same condition.
			if (editor.getEditorConfiguration().isTrackChangesEnabled()) {
				changes.setDocument(document);
			}
			
			JXMLComponentExt component = editor.getXMLComponent();

			component.init(container);

			if (editor.getEditorConfiguration().isDocumentPalette())
				editor.getBreadCrumbHandler().init(editor);

			// A collapsed selection at the boundary puts the caret where the marker comment sat in
			// the source.
			if (null != boundary) {
				component.getCaret().select(boundary, boundary);
			}

			final MainPanel mainPanel = editor.getMainPanel();
			// Keeps the source view's caret in step with the caret just placed.
			if (mainPanel.isSourceViewEnabled()) {
				mainPanel.syncSourceViewCaret();
			}
			
			// Starts or ends comparison mode according to the module's current flag, once the new
			// container is in place.
			final VersioTrackModule vtm = editor.getMainPanel().getVersioTrackModule();
			if( vtm != null ) {
				if(vtm.isComparisonMode() ) {
					vtm.startComparisonMode();
				} else {
					vtm.endComparisonMode();
				}
			}
		}
	}

	/**
	 * Takes apart what loadSource attached and then empties the document node in place; without a
	 * container it does nothing.
	 */
	public void unloadDocument() {
		if (null != container) {
			stateMarker.clearDocumentState();

			final PSVIDocumentImplExt document = container.getDocument();
			final UndoableEditManager editManager = document.getUndoableEditManager();
			editManager.removeUndoableEditListener(undoManager);
			editManager.setEnabled(false);

			comments.setDocument(null);
			if (editor.getEditorConfiguration().isTrackChangesEnabled()) {
				changes.setDocument(null);
			}
			// Discarded after the listener is removed and recording is disabled, so emptying the
			// document below adds nothing to undoManager.
			undoManager.discardAllEdits();
			DOMToolkit.removeAllDescendants(document);
		}
	}

	public void clearDocument() {
		loadTemplate(null);
	}

	/**
	 * Saves the current document to the given file. The location is adjusted
	 * and, when successful, the state of the document is memorized as the
	 * "saved" state, which means it counts as "not modified" afterwards.
	 */
	public void saveDocument(File file) throws IOException, URISyntaxException {
		// Requires a loaded source, whose encoding is reused for the written text.
		final String externalURL = URLToolkit.newFileURL(file.toString()).toString();
		if (null != externalURL) {
			// Closes the edit in progress so that it ends before the saved state is recorded.
			editor.getXMLComponent().getDocument().getUndoableEditManager().endUndoableEdit();
			String url = externalURL;
			// A URL not ending in .html, .xhtml, .htm or .xml gets .html appended, so a file
			// chosen as notes.txt is written as notes.txt.html, and that becomes the location.
			if (!(url.endsWith(".html")||url.endsWith(".xhtml") || url.endsWith(".htm") || url.endsWith(".xml"))) {
				url += ".html";
			}
			final TextSource textSource = new TextSource();
			textSource.setSystemId(url);
			textSource.setDocument(getSerializedContent());
			textSource.setEncoding(source.getEncoding());
			final TextSaver textSaver = new TextSaver();
			textSaver.save(textSource);
			// Recorded only after the save returned; if TextSaver throws, the document stays
			// modified and the location unchanged.
			stateMarker.saveDocumentState();
			setLocation(url);
		}
	}

	public boolean isModified() {
		// True when the current state differs from the one last saved or loaded.
		return stateMarker.isDocumentModified();
	}

	public String getUrl() {
		return url;
	}

	/**
	 * Runs later on the Swing event thread through invokeLater, so the method returns before the
	 * dialog appears; printing happens only when the user confirms the dialog, and failures are
	 * only logged at finest level.
	 */
	public void printDocument() {
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				PrinterJob printJob;
				try {
					printJob = PrinterJob.getPrinterJob();
					printJob.setPageable(editor.getXMLComponent().getPageable());
					if (printJob.printDialog()) {
						printJob.print();
					}
				} catch (Exception e) {
					editor.getLogger().finest("Printing exception: " + e);
				}
			}
		});
	}

	/**
	 * Writes a copy of the current document, with a base element pointing to
	 * the document URL, into a temporary HTML file.
	 * 
	 * @return the temporary file, or null if it could not be written
	 */
	public File saveTemporaryHtml() {
		File file = null;
		// Works on a deep clone, so adding and removing base elements below never touches the
		// edited document or its undo history.
		final PSVIDocumentImplExt document = (PSVIDocumentImplExt)editor.getXMLComponent().getDocument().cloneNode(true);
		if (null != document) {
			document.getUndoableEditManager().endUndoableEdit();

			// add a base tag
			Element base = document.createElement("base");
			base.setAttribute("href", editor.getEditorConfiguration().getDocumentURL());
			Node head = document.getElementsByTagName("head").item(0);
			// if there is already a base tag, we remove it
			NodeList baseTagList = document.getElementsByTagName("base");

			if (null != baseTagList) {
				// getElementsByTagName returns a live list; walking from the end keeps the
				// remaining indexes valid while nodes are removed.
				for (int i = baseTagList.getLength() - 1; i >= 0; i--) {
					Node baseTag = baseTagList.item(i);
					baseTag.getParentNode().removeChild(baseTag);
				}
			}

			// The new base goes into the first head element, after its existing children.
			head.appendChild(base);


			// Serialized with the loaded source's encoding, and the same encoding is set on the
			// saved source.
			String source = serializeDocument(document, this.source.getEncoding(), null);

			final XMLSource xmlSource = new XMLSource();
			xmlSource.setEncoding(this.source.getEncoding());
			xmlSource.setDocument(source);
			final TextSaver textSaver = new TextSaver();
			try {
				// Any save failure yields null, which ShowInBrowserAction reports as a warning.
				file = textSaver.saveTemporary(xmlSource, "edfTemp", ".html");
			} catch (Exception e) {
				file = null;
			}
		}
		return file;
	}

	/**
	 * Sets the current document URL as a String.
	 * 
	 * @param url
	 *            The url to set.
	 */
	public void setUrl(String url) {
		this.url = url;
	}

	/**
	 * Example: changeGlance 120 gives a MarkerXMLProcessor whose marker may be spliced in once 120
	 * source characters have been read; -1 gives a plain XMLProcessor and no caret boundary.
	 */
	private XMLProcessor createProcessor(int changeGlance) {
		return 0 > changeGlance ? new XMLProcessor() : new MarkerXMLProcessor(changeGlance);
	}

	/**
	 * The reader and the DOM parser share one MarkerState: parser callbacks flag it active after
	 * each markup event, the reader splices the marker comment into the text once active past the
	 * limit, the comment callback recognizes it, and getDocument turns its place into a
	 * BoundaryPoint.
	 */
	private static class MarkerXMLProcessor extends XMLProcessor {
		final MarkerState state;

		public MarkerXMLProcessor(int changeGlance) {
			state = new MarkerState(changeGlance);
		}

		@Override
		protected DOMParserExt createDOMParser() {
			// Once a marker has been generated, prepareParse returns false and later parses use
			// the plain parser.
			if (!state.prepareParse()) {
				return super.createDOMParser();
			}
			return new DOMParserExt() {
				@Override
				public Document getDocument() {
					// locateMarker runs when the document is requested after parsing, so the
					// marker comment can be taken out of the finished tree.
					final Document document = super.getDocument();
					state.locateMarker(document);
					return document;
				}

				@Override
				public void processingInstruction(String target, XMLString data, Augmentations augs) {
					super.processingInstruction(target, data, augs);
					// Each completed markup event marks the current read position as a place where
					// the marker may go; the reader clears the flag after every chunk.
					state.setActive(true);
				}

				@Override
				public void comment(XMLString text, Augmentations augs) throws XNIException {
					super.comment(text, augs);
					// matchComment runs before setActive so it sees the comment just parsed;
					// fCurrentNode, the node being built when the comment arrived, becomes the
					// anchor on a match.
					state.matchComment(text, this, fCurrentNode);
					state.setActive(true);
				}

				@Override
				public void characters(XMLString text, Augmentations augs) throws XNIException {
					super.characters(text, augs);
					state.setActive(true);
				}

				@Override
				public void endElement(QName element, Augmentations augs) throws XNIException {
					super.endElement(element, augs);
					state.setActive(true);
				}

				@Override
				public void startElement(QName element, XMLAttributes attrs, Augmentations augs) throws XNIException {
					super.startElement(element, attrs, augs);
					state.setActive(true);
				}

				@Override
				public void endCDATA(Augmentations augs) throws XNIException {
					super.endCDATA(augs);
					state.setActive(true);
				}

				@Override
				public void endGeneralEntity(String name, Augmentations augs) throws XNIException {
					super.endGeneralEntity(name, augs);
					state.setActive(true);
				}
			};
		}

		@Override
		protected StringReader createSourceReader(String source) {
			// Same guard as createDOMParser: without a pending marker the source is read
			// unchanged.
			if (!state.prepareParse()) {
				return super.createSourceReader(source);
			}
			return new MarkerReader(source);
		}

		/**
		 * Returns the source in chunks that end right before '<' or '&' or right after '>' or ';',
		 * so chunk boundaries fall between markup tokens, and returns marker text instead of
		 * source when the state is active past the limit.
		 */
		class MarkerReader extends StringReader {
			/**
			 * Number of source characters consumed through read(); marker characters are not
			 * counted.
			 */
			int charsRead;

			MarkerReader(String s) {
				super(s);
			}

			@Override
			public int read() throws IOException {
				int chr = super.read();
				if (0 <= chr) {
					charsRead++;
				}
				return chr;
			}

			@Override
			public int read(char[] buf, int offset, int length) throws IOException {
				// The local counts the characters returned by this call, while this.charsRead is
				// the source position.
				int charsRead;
				// When active past the limit, the call returns only marker text, at most length
				// characters; once the marker is used up, copyMarker returns 0 and normal reading
				// resumes.
				if (state.isActiveAt(this.charsRead) && 0 < (charsRead = state.copyMarker(buf, offset, length))) {
					return charsRead;
				}

				// Marks the chunk start so that a '<' or '&' found mid-chunk can be pushed back;
				// StringReader ignores the read-ahead limit.
				mark(0);

				int i = 0;
				int c = 0;
				boolean eof = false;

				try {
					for (; i < length; ++i) {
						switch (c = read()) {
							case '<':
							case '&':
								// A '<' or '&' after other characters ends the chunk before it,
								// stepping the counter and stream back one character. Example: for
								// source "ab<p>" this call returns "ab" and the next returns
								// "<p>".
								if (0 < i) {
									this.charsRead--;
									reset();
									skip(i);
									return i;
								}
								break;
							case ';':
							// '>' and ';' end the chunk after themselves, closing a tag or an
							// entity reference.
							case '>':
								eof = true;
								break;
							default:
								if (0 > c) {
									// End of input: returns what was copied, or -1 when nothing
									// was.
									return 0 < i ? i : c;
								}
								break;
						}
						buf[offset + i] = (char)c;
						// eof check after copying - else the
						// next loop could return a 0
						if (eof || state.isActiveAt(this.charsRead)) {
							return i + 1;
						}
					}
					return length;
				}
				finally {
					// The flag is cleared after every chunk, so a splice needs the parser to
					// report a new event before the next read.
					state.setActive(false);
				}
			}
		}

		static class MarkerState {
			/**
			 * Comment texts met before the marker exists; the generated marker must differ from
			 * each of them.
			 */
			private final HashSet<String> seenComments = new HashSet<String>();
			private StringBuilder markerBuilder;
			private String marker;
			private Node anchor;
			boolean active;
			/**
			 * Source character count from which splicing is allowed; set to Integer.MAX_VALUE once
			 * the marker has been matched, which prevents any further splice.
			 */
			int limit;
			/**
			 * Result of locateMarker, reset by prepareParse; null when no usable caret position
			 * was found.
			 */
			BoundaryPoint boundary;

			public MarkerState(int changeGlance) {
				limit = changeGlance;
			}

			/**
			 * Called by both factory methods; true only until a marker has been generated, and
			 * each call clears the previous boundary.
			 */
			boolean prepareParse() {
				boundary = null;
				return null == marker;
			}

			final void setActive(boolean state) {
				active = state;
			}

			final boolean isActiveAt(int charsRead) {
				// Both must hold: at least limit source characters read, and a parser event
				// flagged since the last chunk.
				return (charsRead >= limit) && active;
			}

			private final void initMarker() {
				if (null == markerBuilder) {
					// The body starts as " &<" and grows by one random character per loop; each is
					// '1' plus nextInt(32), and values above '9' are shifted by 40, giving '1' to
					// '9' or 'b' to 'x'. The loop stops at the first body not in seenComments.
					markerBuilder = new StringBuilder(" &<");
					Random rnd = new Random();
					char chr;
					// append random characters until the marker differs from every comment seen so far
					do {
						if ('9' < (chr = (char)('1' + rnd.nextInt(32)))) {
							chr += 40;
						}
					} while (seenComments.contains(markerBuilder.append(chr).toString()));
					// marker gets the full comment <!--body-->, while markerBuilder is trimmed
					// back to the bare body, the text the parser reports for that comment.
					marker = markerBuilder.insert(0, "<!--").append("-->").toString();
					markerBuilder.setLength(markerBuilder.length() - 3);
					markerBuilder.delete(0, 4);
				}
			}

			private final boolean isMarkerNode(Node node) {
				return Node.COMMENT_NODE == node.getNodeType() && node.getNodeValue().equals(marker);
			}

			int copyMarker(char[] data, int offset, int length) {
				initMarker();
				// Hands out the marker piece by piece: each call copies at most length characters
				// and drops them from marker, so an empty marker means it has been fully
				// delivered.
				if (0 < (length = Math.min(length, marker.length()))) {
					marker.getChars(0, length, data, offset);
					marker = marker.substring(length);
				}
				return length;
			}

			boolean matchComment(XMLString text, DOMParserExt parser, Node node) {
				boolean match = false;
				String string;
				// A comment counts as the marker only after full delivery (marker non-null and
				// empty) and when its text equals the body; marker is then set to the body so
				// isMarkerNode can find the comment node.
				if (null != marker && 0 >= marker.length() && text.equals(string = markerBuilder.toString())) {
					marker = string;
					limit = Integer.MAX_VALUE;
					anchor = node;
					match = true;
				}
				else {
					// Every other comment is remembered, so a marker generated later avoids its
					// text.
					seenComments.add(text.toString());
				}
				return match;
			}

			void locateMarker(Document document) {
				// Without a matched anchor no boundary is set and the caret is left alone.
				if (null != anchor) {
					NodeList children;
					if (null != (children = anchor.getChildNodes())) {
						for (int index = 0, length = children.getLength(); length > index; ++index) {
							Node child = children.item(index);
							if (isMarkerNode(child)) {
								// The point takes the comment's index among the anchor's children;
								// once the comment is removed, that index is the place of the node
								// that followed it.
								boundary = new BoundaryPoint(anchor, index);
								anchor.removeChild(child);
								break;
							}
						}
					}
					if (null == boundary) {
						// If the comment is not a direct child of the anchor, the caret falls
						// right after the anchor.
						boundary = BoundaryPoint.createAfter(anchor);
					}
					Node root = XHTMLToolkit.getBody(document);
					// A boundary outside the body moves to the body's end when it lies after it,
					// and is dropped when it lies before it, as with a marker in the head.
					if (root != DOMToolkit.getCommonAncestorContainer(root, boundary.getContainer())) {
						BoundaryPoint last = BoundaryPoint.createLast(root);
						if (0 < boundary.compareTo(last)) {
							boundary = last;
						}
						else {
							boundary = null;
						}
					}
				}
			}
		}
	}

	// action declarations

	@SuppressWarnings("serial")
	static final class UndoAction extends UndoManager.UndoAction {
		public UndoAction(final UndoManager undoManager) {
			super(undoManager);
		}
	}

	@SuppressWarnings("serial")
	static final class RedoAction extends UndoManager.RedoAction {
		public RedoAction(final UndoManager undoManager) {
			super(undoManager);
		}
	}

	/**
	 * Requires a loaded document (REQUIRES_DOCUMENT) and hands off to printDocument.
	 */
	@SuppressWarnings("serial")
	private class PrintAction extends DefaultXMLAction {
		private static final long serialVersionUID = -5880062820123785588L;

		public PrintAction(final String id, final boolean firstSelection, XMLEditorKit editKit) {
			super(id, firstSelection, editKit, id, REQUIRES_DOCUMENT);
		}

		@Override
		public void actionPerformed(final ActionEvent actionEvent) {
			printDocument();
		}
	}

	/**
	 * Opens a temporary copy of the current document with the system's
	 * default application.
	 */
	@SuppressWarnings("serial")
	private class ShowInBrowserAction extends DefaultXMLAction {
		public ShowInBrowserAction(final String id, final boolean firstSelection, final XMLEditorKit editKit) {
			super(id, firstSelection, editKit, id, REQUIRES_DOCUMENT);
		}

		@Override
		public void actionPerformed(final ActionEvent actionEvent) {
			final File fileToOpen = saveTemporaryHtml();
			
			if (fileToOpen != null) {
				SystemToolkit.open(fileToOpen);
			} else {
				editor.getLogger().warning("Could not write temporary file.");
			}
		}
	}

	/**
	 * Enabled only while the state marker reports documentModified; a listener on undoManager
	 * re-evaluates that after each of its property changes.
	 */
	@SuppressWarnings("serial")
	private class SaveDocument extends DefaultXMLAction {

		/**
		 * Holds the same Editor instance the outer class uses, passed in by the constructor.
		 */
		private Editor editor;
		private SaveDocument(Editor editor, final String ID, final boolean firstSelection, final XMLEditorKit editKit, final String actionCommand) {
			super(ID, firstSelection, editKit, actionCommand, 7);
			this.editor = editor;
			addEnabledStateRequirement(new BeanProperty(stateMarker, "documentModified"));
			undoManager.addPropertyChangeListener(new SaveDocumentListener());
		}
		
		private URL getCodeBaseUrl(){
			URL codeBaseUrl = null;
			try {
				// Resolves the configured document URL against the editor's code base; a malformed
				// result gives null, and the save action then does nothing.
				codeBaseUrl = URLToolkit.newURL(editor.getCodeBase(), editor.getEditorConfiguration().getDocumentURL());
			} catch (MalformedURLException e) {
				e.printStackTrace();
			}
			return codeBaseUrl;
		}

		@Override
		public boolean getEnabledState() {
			return super.getEnabledState();
		}

		@Override
		public void actionPerformed(ActionEvent actionEvent) {
			URL url = null;
			// The current location is the target for a file save; a malformed location leaves url
			// null.
			if (null != getLocation()) {
				try {
					url = URLToolkit.newURL(getLocation());
				} catch (MalformedURLException e) {
					e.printStackTrace();
				}
			}
			URL codeBaseUrl = getCodeBaseUrl();
			if(null != codeBaseUrl) {
				// The repository is tried first and the saved state is recorded only when it
				// returns true; on false the file or dialog branch below runs.
				if (editor.getRepositoryManager().saveToRepository(codeBaseUrl, this)) {
					getStateMarker().saveDocumentState();
				} else {
					final File file;
					// Only a file: location is written directly; any other protocol, or no
					// location, opens the save-as dialog.
					if (url != null && (file = toFile(url)) != null) {
						try {
							// Images are converted to data URIs before writing, but only when that
							// action is enabled.
							if (editor.getAction("convert-image-to-data-uri").isEnabled()) {
								editor.getXHTMLEditorKitExt().invokeAction("convert-image-to-data-uri");
							}
							saveDocument(file);
						} catch (Exception e) {
							editor.getMainPanel().showErrorDialog(e, "Could not save document!");
						}
					} else {
						editor.getAction("save-document-as-dialog").actionPerformed(null);
					}
				}
			}
		}

		private File toFile(URL url) {
			File file = null;
			// Any other protocol, or a URL that is not a valid URI, yields null.
			if ("file".equalsIgnoreCase(url.getProtocol())) {
				try {
					file = new File(url.toURI());
				} catch (URISyntaxException e) {
					e.printStackTrace();
				}
			}
			return file;
		}

		@Override
		public void setEnabled(boolean newState) {
			super.setEnabled(newState);
		}

		private class SaveDocumentListener implements PropertyChangeListener {
			@Override
			public void propertyChange(PropertyChangeEvent evt) {
				// Recomputes the enabled state, including the documentModified requirement, on
				// every undo manager property change.
				setEnabled(getEnabledState());
			}
		}

	}
}
