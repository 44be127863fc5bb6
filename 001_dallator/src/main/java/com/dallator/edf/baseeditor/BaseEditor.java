/*
 * Loads documents into an editor and serializes the current document back to markup. There are two
 * load paths. loadUrl, openLocation and the loadMarkup methods build a SAX InputSource, call the
 * subclass's loadSource and send any exception to handleError. loadPath, loadResource and the
 * loadHtml methods pass the InputSource to loadSourceInto instead. The source and container fields
 * hold the loaded XML source and document: getEncoding and getStyleSheets read them directly,
 * while serialize returns null until both are set. loadDefault and loadTemplate pick one of three
 * inputs from the settings: language markup, a media-type URL or a bundled template.
 */
package com.dallator.edf.baseeditor;

import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.baseeditor.templates.TemplateResources;
import com.dallator.edf.baseeditor.markers.MarkerInserter;
import com.dallator.util.StringToolkit;
import com.dallator.util.UndoManager;
import com.dallator.util.dom.BoundaryContainer;
import com.dallator.util.text.XMLLoader;
import com.dallator.util.text.XMLSource;
import com.dallator.util.url.URLToolkit;
import com.dallator.xml.sourceloader.XHTMLToolkit;
import com.dallator.xml.sourceloader.XMLContainer;
import com.dallator.xml.sourceloader.XMLSerializer;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.StringReader;
import java.net.MalformedURLException;

import javax.xml.transform.TransformerException;

import org.w3c.dom.Document;
import org.w3c.dom.stylesheets.StyleSheetList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public abstract class BaseEditor {

    /**
     * Supplies the base URL, source-name override, read-only and active flags, and the language,
     * media type and source name that loadDefault and loadTemplate choose between.
     */
    private EditorSettings settings;
    /**
     * replaceContent reaches the manager through getUndoManager, so a manager installed with
     * setUndoManager is the one whose edits get discarded.
     */
    protected UndoManager undoManager = new UndoManager();

    private XMLEditorKit editorKit;
    public UndoManager getUndoManager() { return undoManager; }
    public void setUndoManager(UndoManager undoManager) { this.undoManager = undoManager; }

    /**
     * Set by loadXhtmlUrl to the loader's result; replaceContent, getEncoding and serialize read
     * its encoding.
     */
    protected XMLSource source = null;
    protected XMLContainer container = null;
    protected String location = null;

    /**
     * Both arguments are only stored; neither is checked for null here.
     */
    public BaseEditor(EditorSettings settings, XMLEditorKit editorKit) {
        this.settings = settings;
        this.editorKit = editorKit;
    }

    /**
     * loadUrl and loadMarkupAt pass -1 as the delay, and the two-argument overload passes a null
     * sourceName.
     */
    public abstract void loadSource(InputSource source,
                                    int delay, String sourceName) throws IOException, SAXException, TransformerException, FileNotFoundException;

    public abstract void handleError(Exception e);

    /**
     * Declares no checked exceptions, so loadResource and loadHtmlText call it without a
     * surrounding catch.
     */
    protected abstract void loadSourceInto(
            InputSource source,
            String sourceName);

    /**
     * Replaces the content with no source name and no range, and keeps the undo history.
     */
    public void setHtml(String html) {
        replaceContent(html, null, true, null);
    }

    /**
     * Registers sourceName as the override first, so the resolved URL read next reflects it. The
     * fragment is then inserted, merging when the settings are read-only. Undo edits are discarded
     * only when history is false, so the inserted content cannot be undone past.
     */
    public void replaceContent(
            String markupOrContainer,
            String sourceName,
            boolean history,
            BoundaryContainer range) {

        settings.setOverride(sourceName);
        String baseUrl = settings.getResolvedUrl();

        FragmentInserter fragmentInserter = new FragmentInserter(editorKit);
        // Takes the encoding from the current source, so a document must already have been loaded.
        fragmentInserter.setEncoding(source.getEncoding());
        fragmentInserter.setRange(range);
        fragmentInserter.setMerge(settings.isReadOnly());
        fragmentInserter.insertFragment(markupOrContainer, baseUrl);

        if (!history)
            getUndoManager().discardAllEdits();
    }

    public void loadUrl(String url, String sourceName) {
        try {
            // The argument is resolved against the settings' base URL before use.
            String resolved = URLToolkit.newURL(settings.getBaseUrl().toString(), url).toString();
            InputSource source = new InputSource(resolved);
            // With no encoding declared on the InputSource, the parser determines it from the
            // stream.
            source.setEncoding(null);
            loadSource(source, -1, sourceName);
        } catch (Exception e) {
            handleError(e);
        }
    }

    /**
     * Records the name as the location only for file URLs: "file:/docs/a.html" becomes the
     * location, while "a.html" clears it to null. The same string is then loaded as both the URL
     * and the source name.
     */
    public void openLocation(String sourceName) {

        if (sourceName.startsWith("file:/"))
            setLocation(sourceName);
        else
            setLocation(null);

        loadUrl(sourceName, sourceName);
    }

    public void loadSource(
            InputSource source,
            int delay) throws FileNotFoundException, IOException, SAXException, TransformerException {
        loadSource(source, delay, null);
    }

    public void loadPath(String absoluteOrRelativeUrl) {
        loadResource(absoluteOrRelativeUrl, absoluteOrRelativeUrl);
    }

    /**
     * Unlike loadUrl, it leaves the InputSource encoding as constructed and hands it to
     * loadSourceInto. A malformed URL is only printed, and nothing is loaded.
     */
    public void loadResource(String absoluteOrRelativeUrl, String sourceName) {
        try {
            String resolved = URLToolkit.newURL(settings.getBaseUrl().toString(), absoluteOrRelativeUrl).toString();
            InputSource source = new InputSource(resolved);
            loadSourceInto(source, sourceName);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
    }

    public void loadHtml(String html) {
        loadHtmlText(html, null);
    }

    /**
     * The markup is read from memory through a StringReader, so the InputSource carries no system
     * ID.
     */
    public void loadHtmlText(String html, String sourceName) {
        InputSource source = new InputSource(new StringReader(html));
        loadSourceInto(source, sourceName);
    }

    /**
     * Parses the URL with an XHTML-mode XMLLoader, keeps the result as the editor's source and
     * replaces the whole content with history kept. Errors are printed rather than passed to
     * handleError.
     */
    public void loadXhtmlUrl(String url) {
        try {
            String resolved = URLToolkit.newURL(settings.getBaseUrl().toString(), url).toString();
            InputSource source = new InputSource(resolved);
            source.setEncoding(null);
            XMLLoader loader = new XMLLoader();
            loader.setXHTML(true);
            this.source = loader.load(source);
            replaceContent(this.source.getDocument(), null, true, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void loadMarkup(String markup) {
        loadMarkupWith(markup, null);
    }

    public void loadMarkupWith(String markup, String sourceName) {
        loadMarkupAt(markup, -1, sourceName);
    }

    /**
     * Wraps the markup string in a reader-backed InputSource; a load failure goes to handleError.
     */
    public void loadMarkupAt(
            String markup,
            int delay,
            String sourceName) {
        InputSource source = new InputSource(new StringReader(markup));
        try {
            loadSource(source, delay, sourceName);
        } catch (Exception e) {
            handleError(e);
        }
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getLocation() {
        return location;
    }

    /**
     * Needs a loaded source; it reads the field without a null check.
     */
    public String getEncoding() {
        return source.getEncoding();
    }

    /**
     * Reads the embedded style sheets of the container's document, so a container must be set.
     */
    public StyleSheetList getStyleSheets() {
        return container.getDocument().getEmbeddedStyleSheets();
    }

    public String getSerializedContent() {
        return serialize((MarkerInserter) null);
    }

    /**
     * Returns null until both container and source are set; otherwise it serializes the
     * container's document in the source's encoding.
     */
    public String serialize(MarkerInserter markerInserter) {
        return (null != container) && (null != source)
                ? serializeDocument(container.getDocument(), source.getEncoding(), markerInserter)
                : null;
    }

    /**
     * With a marker inserter, it works on a deep clone so the live document is never changed. The
     * markers are placed in the clone with the original as reference, then removed again from the
     * serialized text. Entity references are written only when the settings are not active, and
     * output is always pretty-printed.
     */
    protected String serializeDocument(
            Document srcDocument,
            String encoding,
            MarkerInserter markerInserter) {
        Document target = null;
        Document doc;
        if (null != markerInserter) {
            doc = (Document) srcDocument.cloneNode(true);
            markerInserter.insertMarkers(doc, srcDocument);
            // The meta Content-Type is rewritten to match the encoding the serializer will write,
            // e.g. "text/html; charset=UTF-8" (UTF-8 for a source of unknown encoding, as the
            // serializer writes it).
            XHTMLToolkit.setMetaElement(doc, "Content-Type", null, true, "text/html; charset="
                    + (encoding != null ? encoding : "UTF-8"), null);
        } else
            doc = srcDocument;

        XMLSerializer serializer = new XMLSerializer();
        serializer.setEntityReferences(!settings.isActive());
        serializer.setEncoding(encoding);
        serializer.setPrettyPrint(true);
        String result = serializer.serialize(doc);

        if (null != markerInserter) {
            // Line feeds are turned into StringToolkit.STRING_NEW_LINE before the marker inserter
            // strips its markers from the text.
            result = markerInserter.stripMarker(
                    StringToolkit.convertLF(result, StringToolkit.STRING_NEW_LINE));
        }

        return result;
    }

    /**
     * Priority order: language markup from the settings first, then the media-type URL, then the
     * bundled templateLegacy.html under defTemplate as its source name. With a media type and no
     * source name, the URL is opened as a location; otherwise it is loaded under the configured
     * name.
     */
    public void loadDefault(String defTemplate) {
        if (settings.getLanguage() != null)
            loadMarkup(settings.getLanguage());
        else if (settings.getMediaType() != null) {
            if (settings.getSourceName() == null) {
                openLocation(settings.getMediaType());
            } else {
                String sourceName = settings.getSourceName();
                // The literal text "null" from the settings counts as no source name.
                sourceName = sourceName.equals("null") ? null : sourceName;
                loadUrl(settings.getMediaType(), sourceName);
            }
        } else
            loadUrl(URLToolkit.getResource(TemplateResources.class, "templateLegacy.html").toString(), defTemplate);
    }

    /**
     * Follows the same priority as loadDefault, but falls back to the bundled template.html.
     */
    public void loadTemplate(String defTemplate) {
        if (settings.getLanguage() != null) {
            loadMarkup(settings.getLanguage());
        } else if (settings.getMediaType() != null) {
            if (settings.getSourceName() == null) {
                openLocation(settings.getMediaType());
            } else {
                String sourceName = settings.getSourceName();
                sourceName = sourceName.equals("null") ? null : sourceName;
                loadUrl(settings.getMediaType(), sourceName);
            }
        } else {
            loadUrl(URLToolkit.getResource(TemplateResources.class, "template.html").toString(), defTemplate);
        }
    }
}
