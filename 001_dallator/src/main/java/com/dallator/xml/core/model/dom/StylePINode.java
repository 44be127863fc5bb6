/*
 * An xml-stylesheet processing instruction. Its pseudo-attributes (href, type, media, title)
 * name an external style sheet; a CSS sheet (type text/css or no type) is loaded from href,
 * resolved against the document's base URI, and kept until the data of the instruction changes.
 */
package com.dallator.xml.core.model.dom;

import org.apache.xerces.dom.CoreDocumentImpl;
import org.apache.xerces.dom.ProcessingInstructionImpl;
import com.dallator.css.dom.CSSStyleSheetImpl;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.css.sac.InputSource;
import org.w3c.dom.stylesheets.LinkStyle;
import org.w3c.dom.stylesheets.StyleSheet;

/**
 * Processing instruction that links a style sheet.
 */
public class StylePINode extends ProcessingInstructionImpl implements LinkStyle {

    private static final long serialVersionUID = -2907470283655612384L;

    /** A pseudo-attribute: name="value" or name='value'. */
    private static final Pattern PSEUDO_ATTRIBUTE =
        Pattern.compile("([\\w:.-]+)\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)')");

    /** The sheet loaded for loadedData; reloaded when the data differs. */
    private transient StyleSheet sheet = null;

    private transient String loadedData = null;

    public StylePINode(CoreDocumentImpl ownerDocument, String target, String data) {
        super(ownerDocument, target, data);
    }

    /**
     * @return the pseudo-attributes of the instruction's data, by name
     */
    Map getPseudoAttributes() {
        final Map result = new HashMap();
        final Matcher matcher = PSEUDO_ATTRIBUTE.matcher(getData());
        while (matcher.find()) {
            result.put(matcher.group(1), (matcher.group(2) != null) ? matcher.group(2) : matcher.group(3));
        }
        return result;
    }

    /**
     * The linked CSS style sheet, or null when the instruction names none or it cannot be loaded.
     */
    public StyleSheet getSheet() {
        final String data = getData();
        if (this.sheet == null || !data.equals(this.loadedData)) {
            this.loadedData = data;
            this.sheet = loadSheet();
        }
        return this.sheet;
    }

    private StyleSheet loadSheet() {
        final Map attributes = getPseudoAttributes();
        final String type = (String) attributes.get("type");
        final String href = (String) attributes.get("href");
        if (href == null || href.trim().length() == 0
            || (type != null && !"text/css".equalsIgnoreCase(type.trim()))) {
            return null;
        }
        try {
            final String base = getOwnerDocument().getBaseURI();
            final String url = (base != null) ? new URI(base).resolve(href.trim()).toString() : href.trim();
            final ValidatingDocument document = (ValidatingDocument) getOwnerDocument();
            final CSSStyleSheetImpl loaded =
                (CSSStyleSheetImpl) document.getCSSOMParser().parseStyleSheet(new InputSource(url), this);
            if (loaded != null) {
                loaded.setHref(url);
                final String media = (String) attributes.get("media");
                if (media != null) {
                    loaded.setMedia(media);
                }
                final String title = (String) attributes.get("title");
                if (title != null) {
                    loaded.setTitle(title);
                }
            }
            return loaded;
        } catch (Exception e) {
            return null;
        }
    }
}
