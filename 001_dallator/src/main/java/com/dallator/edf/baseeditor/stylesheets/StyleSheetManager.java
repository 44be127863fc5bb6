/*
 * Manages the editor's CSS. It loads bundled sheets from the resource location of
 * TemplateResources and adds them to the component's styled document. It keeps a list of sheet
 * URLs that resetUserAgentStyles preserves, and it builds user and user-agent sheets from JSON
 * descriptions. Changes to styles embedded in the document itself are delegated to
 * EmbeddedStyleAddition and EmbeddedStyleReplacement. The constructor registers the default URLs;
 * after dispose, methods that go through the kit, the log or the editor cannot be used.
 */
package com.dallator.edf.baseeditor.stylesheets;

import com.dallator.css.dom.CSSNonOMRuleListImpl;
import com.dallator.css.dom.CSSStyleSheetImpl;
import com.dallator.css.dom.CSSStyleSheetListImpl;
import com.dallator.css.parser.CSSOMParser;
import com.dallator.edf.JXMLComponent;
import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.baseeditor.BaseEditor;
import com.dallator.edf.baseeditor.EditorSettings;
import com.dallator.edf.baseeditor.templates.TemplateResources;
import com.dallator.util.Log;
import com.dallator.util.css.CSSOMToolkit;
import com.dallator.util.url.URLToolkit;
import com.dallator.xml.sourceloader.XHTMLToolkit;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.css.sac.InputSource;
import org.w3c.dom.stylesheets.MediaList;
import org.w3c.dom.stylesheets.StyleSheet;
import org.w3c.dom.stylesheets.StyleSheetList;

public class StyleSheetManager {

    /**
     * The file names below are appended by plain string concatenation, so they land inside this
     * location only when baseUrl ends with a path separator.
     */
    public static final String baseUrl = URLToolkit.getResource(TemplateResources.class, "").toString();
    public static final String defaultParagraphStylesUrl = (baseUrl + "defaultParagraphStyles.css");
    public static final String crossReferencesUrl = baseUrl + "crossReferences.css";
    public static final String placeholderUrl = baseUrl + "placeholderHeaderFooter.css";
    public static final String contextActionsUrl = baseUrl + "contextActions.css";
    public static final String listTemplatesUrl = baseUrl + "listTemplates.css";
    public static final String inplaceToolbarUrl = baseUrl + "inplaceToolbarActions.css";
    public static final String semanticElementsUrl = baseUrl + "semanticElements.css";
    public static final String diffStylesUrl = baseUrl + "diffStyles.css";
    public static final String changeStylesUrl = baseUrl + "changeStyles.css";
    public static final String commentStylesUrl = baseUrl + "DefaultCommentStyles.css";
    private static final String baseEditorCssUrl = baseUrl + "baseeditor.css";

    /**
     * Holds the hrefs treated as built-in: resetUserAgentStyles keeps only user-agent sheets whose
     * href appears here. The list grows through addSheetUrl, including custom cross-reference and
     * placeholder sheets, and duplicates are allowed.
     */
    private List<String> stylesheetUrls = new ArrayList<String>();
    private XMLEditorKit editorKit = null;
    private Log log = new Log();
    private BaseEditor styleSheetSource = null;
    /**
     * Records only the sheets added by addUserAgentStyle; getUserAgentSheets exposes them and
     * resetUserAgentStyles clears the record.
     */
    private CSSStyleSheetListImpl userAgentSheets = new CSSStyleSheetListImpl();
    /**
     * Keeps the semantic sheet from applySemanticStyles so that removeSemanticStyles can remove
     * that exact object; it is null until then.
     */
    private CSSStyleSheetImpl embeddedSheet = null;
    private EditorSettings settings;

    public StyleSheetManager(XMLEditorKit adaptee_, BaseEditor styleSheetSource, EditorSettings settings) {
        this.editorKit = adaptee_;
        this.styleSheetSource = styleSheetSource;
        this.settings = settings;
        registerDefaultSheets();
    }

    /**
     * settings and the sheet lists stay set; later calls that go through editorKit or
     * styleSheetSource fail.
     */
    public void dispose() {
        editorKit = null;
        log = null;
        styleSheetSource = null;
    }

    /**
     * Parses from the URL with a new CSSOMParser each time. A null URL yields null rather than an
     * exception, and read failures reach the caller as IOException.
     */
    private static CSSStyleSheetImpl loadStyleSheet(String stylesheetUrl) throws IOException {
        CSSStyleSheetImpl result = null;
        if (stylesheetUrl != null) {
            result = (CSSStyleSheetImpl) new CSSOMParser().parseStyleSheet(new InputSource(stylesheetUrl));

        }
        return result;
    }

    public static CSSStyleSheetImpl loadParagraphStyles() throws IOException {
        return loadStyleSheet(defaultParagraphStylesUrl);
    }

    public static CSSStyleSheetImpl loadBaseStyles() throws IOException {
        return loadStyleSheet(baseEditorCssUrl);
    }

    public static CSSStyleSheetImpl loadCrossReferenceStyles() throws IOException {
        return loadStyleSheet(crossReferencesUrl);
    }

    public static CSSStyleSheetImpl loadPlaceholderStyles() throws IOException {
        return loadStyleSheet(placeholderUrl);
    }

    public static CSSStyleSheetImpl loadListStyles() throws IOException {
        return loadStyleSheet(listTemplatesUrl);
    }

    public static CSSStyleSheetImpl loadContextActionStyles() throws IOException {
        return loadStyleSheet(contextActionsUrl);
    }

    public static CSSStyleSheetImpl loadSemanticStyles() throws IOException {
        return loadStyleSheet(semanticElementsUrl);
    }

    /**
     * Only membership matters for the contains check in resetUserAgentStyles, not the order. The
     * XHTML transitional URL is included so that a user-agent sheet with that href survives a
     * reset.
     */
    private void registerDefaultSheets() {
        stylesheetUrls.add(defaultParagraphStylesUrl);
        stylesheetUrls.add(crossReferencesUrl);
        stylesheetUrls.add(placeholderUrl);
        stylesheetUrls.add(contextActionsUrl);
        stylesheetUrls.add(listTemplatesUrl);
        stylesheetUrls.add(inplaceToolbarUrl);
        stylesheetUrls.add(semanticElementsUrl);
        stylesheetUrls.add(diffStylesUrl);
        stylesheetUrls.add(changeStylesUrl);
        stylesheetUrls.add(baseEditorCssUrl);
        stylesheetUrls.add(commentStylesUrl);
        stylesheetUrls.add(XHTMLToolkit.XHTML1_TRANSITIONAL_CSS_URL);
    }

    public void addSheetUrl(String url) {
        stylesheetUrls.add(url);
    }

    /**
     * Adds the sheet loaded from baseEditorCssUrl to the component's styled document; on an
     * IOException the trace is printed and nothing is added.
     */
    public void applyCommentStyles() {
        final JXMLComponent component = editorKit.getComponent();
        try {
            XHTMLToolkit.addXHTMLStylesToStyledDocument(
                    component.getStyledDocument(),
                    component.getXMLContainer(),
                    StyleSheetManager.loadBaseStyles());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds the sheet loaded from defaultParagraphStylesUrl.
     */
    public void applyInplaceToolbarStyles() {
        final JXMLComponent component = editorKit.getComponent();
        try {
            XHTMLToolkit.addXHTMLStylesToStyledDocument(
                    component.getStyledDocument(),
                    component.getXMLContainer(),
                    StyleSheetManager.loadParagraphStyles());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds the sheet loaded from listTemplatesUrl.
     */
    public void applyChangeStyles() {
        final JXMLComponent component = editorKit.getComponent();
        try {
            XHTMLToolkit.addXHTMLStylesToStyledDocument(
                    component.getStyledDocument(),
                    component.getXMLContainer(),
                    StyleSheetManager.loadListStyles());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * settings.getTitle() supplies an optional path to a custom sheet. It must not be null,
     * because equals is called outside the try. An empty title selects the bundled
     * crossReferences.css.
     */
    public void applyCrossReferenceStyles() {
        String crossReferenceStylePath = settings.getTitle();
        final JXMLComponent component = editorKit.getComponent();
        if (crossReferenceStylePath.equals("")) {
            try {
                XHTMLToolkit.addXHTMLStylesToStyledDocument(
                        component.getStyledDocument(),
                        component.getXMLContainer(),
                        StyleSheetManager.loadCrossReferenceStyles());
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            try {
                // A relative path resolves against settings.getBaseUrl(). Example: a base ending
                // in "/docs/" with the path "css/refs.css" gives ".../docs/css/refs.css". The URL
                // is registered only after the sheet was added, so a failed load leaves
                // stylesheetUrls unchanged.
                URL sheetUrl = new URL(settings.getBaseUrl(), crossReferenceStylePath);
                XHTMLToolkit.addXHTMLStylesToStyledDocument(
                        component.getStyledDocument(),
                        component.getXMLContainer(),
                        loadStyleSheet(sheetUrl.toString()));
                addSheetUrl(sheetUrl.toString());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Follows the same pattern as applyCrossReferenceStyles, with settings.getDescription() as the
     * optional path and placeholderHeaderFooter.css as the fallback.
     */
    public void applyPlaceholderStyles() {
        String placeholderStylePath = settings.getDescription();
        final JXMLComponent component = editorKit.getComponent();
        if (placeholderStylePath.equals("")) {
            try {
                XHTMLToolkit.addXHTMLStylesToStyledDocument(
                        component.getStyledDocument(),
                        component.getXMLContainer(),
                        StyleSheetManager.loadPlaceholderStyles());
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            try {
                URL sheetUrl = new URL(settings.getBaseUrl(), placeholderStylePath);
                XHTMLToolkit.addXHTMLStylesToStyledDocument(
                        component.getStyledDocument(),
                        component.getXMLContainer(),
                        loadStyleSheet(sheetUrl.toString()));
                addSheetUrl(sheetUrl.toString());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void applySemanticStyles() {
        final JXMLComponent component = editorKit.getComponent();
        try {
            this.embeddedSheet = StyleSheetManager.loadSemanticStyles();
            XHTMLToolkit.addXHTMLStylesToStyledDocument(
                    component.getStyledDocument(),
                    component.getXMLContainer(),
                    this.embeddedSheet);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Needs applySemanticStyles to have run first; otherwise embeddedSheet is still null and is
     * passed on unchanged.
     */
    public void removeSemanticStyles() {
        this.editorKit.getStyledDocument().removeUserAgentStyleSheet(this.embeddedSheet);
    }

    /**
     * Used by resetUserAgentStyles to add the XHTML transitional sheet again after the reset.
     */
    private void applyXhtmlStyles() {
        final JXMLComponent component = editorKit.getComponent();
        try {
            XHTMLToolkit.addXHTMLStylesToStyledDocument(
                    component.getStyledDocument(),
                    component.getXMLContainer(),
                    XHTMLToolkit.getXHTMLTransitionalStyleSheet());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Walks from the end so that removals do not shift sheets not yet visited. Example: with five
     * sheets where only the last two have unregistered hrefs, items 4 and 3 are removed and the
     * first three stay. Afterwards the XHTML sheet is applied again and the record kept by
     * addUserAgentStyle is cleared.
     */
    public void resetUserAgentStyles() {
        CSSStyleSheetListImpl list = editorKit.getStyledDocument().getUserAgentStylesheets();

        if (list != null && list.getLength() > 0) {
            for (int i = list.getLength(); i > 0; i--) {
                CSSStyleSheetImpl sheet = (CSSStyleSheetImpl) list.item(i - 1);
                if (!this.stylesheetUrls.contains(sheet.getHref())) {
                    editorKit.getStyledDocument().removeUserAgentStyleSheet(sheet);
                }
            }
        }
        applyXhtmlStyles();
        userAgentSheets.clear();
    }

    /**
     * Removes every user sheet from last to first, for the same index-shifting reason as in
     * resetUserAgentStyles.
     */
    public void removeUserStyles() {
        CSSStyleSheetListImpl list = editorKit.getStyledDocument().getUserStylesheets();

        if (list != null && list.getLength() > 0) {
            for (int i = list.getLength(); i > 0; i--) {
                editorKit.getStyledDocument().removeUserStyleSheet((CSSStyleSheetImpl) list.item(i - 1));
            }
        }
    }
    
    /**
     * Expects the text of a JSON object; only the keys content, media, title and href are read,
     * and any others are ignored. content takes priority over href when both are present. Invalid
     * JSON returns null, which both callers treat as "add nothing".
     */
    private CSSStyleSheetImpl buildStyleSheet(String styles){
        CSSStyleSheetImpl sheet = new CSSStyleSheetImpl();
        JSONObject styleObject = null;

        try {
            styleObject = new JSONObject(styles);

            Iterator<?> it = styleObject.keys();
            HashMap<String, String> styleMap = new HashMap<String, String>();

            while (it.hasNext()) {
                String key = (String) it.next();

                if (key.equals("content"))
                    styleMap.put("content", styleObject.getString(key));
                if (key.equals("media"))
                    styleMap.put("media", styleObject.getString(key));
                if (key.equals("title"))
                    styleMap.put("title", styleObject.getString(key));
                if (key.equals("href"))
                    styleMap.put("href", styleObject.getString(key));
            }

            if (styleMap.get("content") != null) {
                sheet.setCssText(styleMap.get("content"));
            }
            else if(styleMap.get("href") != null){
                String path = styleMap.get("href");
                try {
                    // href resolves against settings.getResolvedUrl(). Example:
                    // {"href":"print.css","media":"print"} parses print.css next to the resolved
                    // URL and then sets the sheet's media to print.
                    path = new URL(new URL(settings.getResolvedUrl()), path).toString();
                    sheet = editorKit.getStyledDocument().parseStyleSheet(path);
                    sheet.setHref(path);
                }
                catch (IOException e) {
                    // A malformed URL is also an IOException, so any load failure is logged and
                    // the empty sheet created above is returned, still receiving media and title.
                    log.severe("Could not parse style sheet at: " + path);
                }
            }
            if (styleMap.get("media") != null) {
                sheet.setMedia(styleMap.get("media"));
            }
            if (styleMap.get("title") != null) {
                sheet.setTitle(styleMap.get("title"));
            }
            return sheet;
        } catch (JSONException e) {
            log.severe("Error when calling addUserStyles. Argument is not a JSONObject");
            return null;
        }
    }

    /**
     * The sheet is added to the document and also recorded in userAgentSheets until the next
     * reset.
     */
    public void addUserAgentStyle(String styles) {
        CSSStyleSheetImpl impl = buildStyleSheet(styles);
        if (impl == null) {
            return;
        }
        this.editorKit.getStyledDocument().addUserAgentStyleSheet(impl);
        this.userAgentSheets.add(impl);
    }

    /**
     * User sheets are not recorded here; removeUserStyles reads them back from the document
     * instead.
     */
    public void addUserStyle(String styles) {
        CSSStyleSheetImpl impl = buildStyleSheet(styles);
        if (impl == null) {
            return;
        }
        this.editorKit.getStyledDocument().addUserStyleSheet(impl);
    }

    public StyleSheetList getUserAgentSheets() {
        return userAgentSheets;
    }

    public StyleSheetList getDocumentStyleSheets() {
        return this.styleSheetSource.getStyleSheets();
    }

    public String getCombinedCss() {
        String result = "";
        final StyleSheetList list = this.styleSheetSource.getStyleSheets();
        for (int i = 0; i < list.getLength(); i++) {
            StyleSheet sheet = list.item(i);
            MediaList media = sheet.getMedia();
            if (media == null || media.getLength() == 0 || media.toString().equals("all")) {
                result += sheet;
            } else {
                result += "@media " + media + " {" + System.getProperty("line.separator");
                result += sheet;
                result += "}" + System.getProperty("line.separator");
            }
        }
        return result;
    }

    /**
     * Remove embedded styles and use the given argument string instead.
     *
     * @param cssString
     */
    public void replaceEmbeddedStyles(String cssString) {
        // For null or empty input, replacementCss stays empty, so the operation only strips
        // attributed style elements and adds none.
        EmbeddedStyleReplacement op = new EmbeddedStyleReplacement(this.editorKit);
        if (cssString != null && !cssString.equals("")) {
            op.setReplacementCss(cssString);
        }
        op.perform();
    }

    /**
     * Appends the given css to and existing style element or creates a new one if
     * none is found.
     * If <code>cssString</code> is a <code>null</code> pointer or an empty string
     * this operation will do nothing.
     *
     * @param cssString
     */
    public void addEmbeddedStyles(String cssString) {
        final EmbeddedStyleAddition op = new EmbeddedStyleAddition(this.editorKit);
        if (cssString != null && !cssString.equals("")) {
            op.setEmbeddedCss(cssString);
        }
        op.perform();
    }

    /**
     * Retrieves all styles in this document matching the specified property and
     * its attached value.
     * E.g. this will provide you with all rules in this documents matching the
     * property <code>-ro-id</code>:
     * <pre>getRulesById("floatingSection")</pre>
     * <p/>
     * The styles searched will include embedded as well as referenced styles.
     *
     * @param property
     * @return
     */
    public CSSNonOMRuleListImpl getRulesById(String property) {
        StyleSheetList list = this.styleSheetSource.getStyleSheets();
        CSSNonOMRuleListImpl result = new CSSNonOMRuleListImpl();

        for (int i = 0; i < list.getLength(); i++) {
            CSSStyleSheetImpl sheet = (CSSStyleSheetImpl) list.item(i);
            // The argument is matched as the value of the -ro-id property. Every sheet must be a
            // CSSStyleSheetImpl for the cast to succeed. Matches from all sheets are merged in
            // sheet order, and a null result from a sheet is skipped.
            CSSNonOMRuleListImpl rules = CSSOMToolkit.getStyleRulesByProperty(sheet, "-ro-id", property);
            if (rules != null) {
                result.add(rules);
            }
        }

        return result;
    }

}
