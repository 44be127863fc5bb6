/*
 * Renders a nested XHTML document inside a replaced element. init finds the markup in the box's
 * content source, -ro-source or content, and parses it. It then builds a StyleEngine seeded from
 * the outer document's styles and sets up a separate non-paged ViewRoot that shares the outer
 * root's properties and active paint listeners. layout first initialises and later relayouts that
 * inner root at the given width and derives the intrinsic size, and paintContent paints it. Any
 * failure in init or layout sets layoutFailed, fixes the size at 16 by 16 and leaves painting to
 * the superclass.
 */
package com.dallator.xml.replacedElements;

import org.apache.xerces.dom.NodeImpl;
import com.dallator.css.CSSPropertyConstants;
import com.dallator.css.dom.CSSStyleSheetImpl;
import com.dallator.css.dom.CSSValueImpl;
import com.dallator.util.url.ImportHandler;
import com.dallator.util.url.URLManager;
import com.dallator.util.ListenerList;
import com.dallator.util.text.XMLSource;
import com.dallator.util.text.SourceBuilder;
import com.dallator.xml.parser.DocumentParser;
import com.dallator.xml.parser.ParseResult;
import com.dallator.xml.core.model.style.StyleEngine;
import com.dallator.xml.core.ui.xhtml.XHTMLModule;
import com.dallator.xml.core.view.css.BoxFormatter;
import com.dallator.xml.core.view.css.ComputedStyle;
import com.dallator.xml.core.view.css.ViewRoot;
import com.dallator.xml.core.view.css.DefaultBoxFormatter;
import com.dallator.xml.core.view.css.ContentBox;
import com.dallator.xml.core.view.css.PaintListener;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.io.StringReader;
import java.net.URL;

import org.w3c.dom.css.CSSPrimitiveValue;
import org.xml.sax.InputSource;

/**
 * Nested XHTML document processing.
 */
public class InnerXHTMLReplacedElement extends AbstractReplacedElement
    implements CSSPropertyConstants {

    public static final String RO_PASSDOWN_STYLES_PROPERTY =
        "-ro-passdown-styles";

    /**
     * The document's own root, used for URL resolution, logging, resolution settings and styles;
     * the inner root holds the nested document.
     */
    private ViewRoot outerViewRoot = null;
    private ViewRoot innerViewRoot = null;
    /**
     * Stay -1 until layout sets them, or become 16 after a failure.
     */
    int intrinsicWidth = -1;
    int intrinsicHeight = -1;
    private StyleEngine styledDocument = null;
    /**
     * False until the first layout, which initialises the inner root; later calls only relayout.
     * The hasIntrinsic getters report this flag.
     */
    private boolean laidOut = false;
    private boolean layoutFailed = false;
    private boolean stylesChanged = false;
    private BoxFormatter replacedElementView = null;

    public InnerXHTMLReplacedElement(BoxFormatter replacedElementView) {
        this.replacedElementView = replacedElementView;
    }

    /**
     * Reads -ro-passdown-styles from this view, and climbs to a parent only while nothing is found
     * and that parent is paged generated content, anonymous or a page box. Returns true when no
     * value is found, or when the value has a string that isNumericalStringValue(CSS_NONE_NUM)
     * rejects; the result is handed to mergeFrom in init.
     */
    private boolean checkPassdownStyles() {
        ComputedStyle v = getView();
        CSSValueImpl value;
        do {
            value = (CSSValueImpl) v.getComputedStyle().
                getPropertyCSSValueSimple(
                RO_PASSDOWN_STYLES_PROPERTY
            );
            v = v.getParent() instanceof ComputedStyle ? (ComputedStyle) v.getParent() : null;
        } while (value == null && v != null && (v.isPagedGeneratedContent() ||
            v.isAnonymous() ||
            v.isPageBox()
            ));
        return value == null || value.getStringValue() != null
            && !value.isNumericalStringValue(CSS_NONE_NUM);
    }

    /**
     * Utility method for resolving an input source for a property value.
     *
     * @param value The property value.
     * @param url   true if the property value is a URL, false if it is a string.
     * @return An input source.
     */
    protected InputSource resolveInputSource(CSSValueImpl value, boolean url) {

        // Base URI of the element's node, used both to resolve locations and as the system id of
        // inline markup.
        final String baseUrl = ((NodeImpl)getView().getNodeOrAnonymousNode())
            .getBaseURI();

        String data = null;
        String location = null;

        short type =
            value.getPrimitiveType();

        // A value of type 32767 that wraps a function is replaced by that function value before
        // the type switch.
        if (type == CSSValueImpl.CSS_FUNCTION &&
            value.getFunctionValue() != null) {
            value = value.getFunctionValue();
            type = value.getPrimitiveType();
        }
        // Types 19 and 21 are taken as inline markup and type 20 as a location; any other type
        // uses its CSS text as inline markup.
        switch (type) {
            // fall through
            case CSSPrimitiveValue.CSS_STRING:
            case CSSPrimitiveValue.CSS_IDENT:
                // everything is actually a string
                data = value.getStringValue();
                break;
            case CSSPrimitiveValue.CSS_URI:
                // location goes to file
                location = value.getStringValue();
                break;

            // Takes the first function parameter and strips one leading and one trailing quote,
            // each only while the text is longer than one character: '<p/>' becomes <p/>, while a
            // lone quote is kept as is.
            case CSSValueImpl.CSS_FUNCTION: {
                // first parameter, without surrounding quotes
                data = value.getParameterString(0);
                if (data != null) {
                    if (data.length() > 1) // get inner string
                    {
                        switch (data.charAt(0)) {
                            case '\'':
                            case '"':
                                data = data.substring(1);
                        }
                    }
                    if (data.length() > 1) // get inner string
                    {
                        switch (data.charAt(data.length() - 1)) {
                            case '\'':
                            case '"':
                                data = data.substring(0, data.length() - 1);
                        }
                    }
                }
            }
            break;
            default:
                data = value.getCssText();
                break;
        }

        // When the caller asks for URL treatment, the inline data is used as the location unless a
        // location was already found.
        if (url && location == null) {
            location = data;
        }

        if (location != null) { // try using a location
            try {
                final URLManager urlManager = getViewRoot().getURLManager();
                final URL base;
                if (baseUrl != null) {
                    URL possibleBase = null;
                    try {
                        // If the base cannot be built, base stays null and the location is
                        // resolved on its own.
                        possibleBase = ImportHandler.createBaseUrl(baseUrl,
                            urlManager);
                    } catch (Exception e) {
                        // nothing to do (possibleBase stays at null)
                    }
                    base = possibleBase;
                } else {
                    base = null;
                }
                final URL result = ImportHandler.resolveUrl(base,
                    location,
                    urlManager);
                // A location that resolves to the same file as the base is not loaded; the code
                // falls through and parses data as inline markup instead. Resolution errors are
                // logged and fall through the same way.
                if (base == null || !result.sameFile(base)) {
                    return new InputSource(result.toString());
                }
            } catch (Exception e) {
                getViewRoot().logException(e);
            }
        }

        // do the simple stuff
        final InputSource source =
            new InputSource(new StringReader(data));
        source.setSystemId(baseUrl);
        return source;
    }

    public void init() {
        try {
            final DefaultBoxFormatter formatter =
                (DefaultBoxFormatter)getReplacedElementView();
            outerViewRoot = formatter.getView().getViewRoot();
            final ContentBox box = (ContentBox)formatter.getBoxView();
            // The source is sought in order: the box's content source, then -ro-source, then
            // content.
            CSSValueImpl value = box.getContentSource();
            if (value == null) {
                value = (CSSValueImpl) getReplacedElementView().getComputedStyle()
                    .getPropertyCSSValue(
                    "-ro-source"
                );
            }
            if (value == null) {
                value = (CSSValueImpl) getReplacedElementView().getComputedStyle()
                    .getPropertyCSSValue(
                    "content"
                );
            }
            final SourceBuilder sourceBuilder = new SourceBuilder();
            sourceBuilder.setNamespaceAware(true);
            final XMLSource source =
                sourceBuilder.build(resolveInputSource(value, false));

            // create the parser and parse the document
            final DocumentParser parser = new DocumentParser();
            parser.setFlags(2);
            parser.setLevel(2);
            final ParseResult result = parser.parse(source);

            // create our own document
            styledDocument = new StyleEngine();

            // and set the same stylesheets as from the outer parent
            final StyleEngine parentStyledDocument =
                outerViewRoot.getCSSStyledDocument();
            styledDocument.mergeFrom(
                parentStyledDocument,
                result,
                checkPassdownStyles()
            );
            // add a default stylesheet
            String css =
                "body, html { padding: 0px 0px 0px 0px; margin: 0px 0px 0px 0px }\n" +
                    "body > *   { padding: 0px 0px 0px 0px }";
            final CSSStyleSheetImpl sheet = new CSSStyleSheetImpl();
            sheet.setMedia("screen, print");
            sheet.setCssText(css);
            styledDocument.addAddedSheet(sheet);


            // The nested content is laid out as one continuous, non-paged document.
            innerViewRoot = new ViewRoot(this) {
                public boolean isPagedMedia() {
                    return false;
                }
            };
            innerViewRoot.shareViewRootProperties(outerViewRoot, true);

            // Only listeners that are active at init time are copied; later changes to the outer
            // list do not reach the inner root.
            final ListenerList listeners = outerViewRoot.getPaintListers();
            if (listeners != null && !listeners.isEmpty()) {
                final int s = listeners.size();
                for (int i = 0; i < s; i++) {
                    final PaintListener listener =
                        (PaintListener)listeners.get(i);
                    if (listener.isActive()) {
                        innerViewRoot.addPaintListener(listener);
                    }
                }
            }

            // enable XHTML for nested document
            innerViewRoot.setProperty(
                "com.dallator.xml.xhtml.xhtmlModule",
                new XHTMLModule(false)
            );
            innerViewRoot.setSynchronousImageLoading(true);
        } catch (Exception e) {
            intrinsicWidth = intrinsicHeight = 16;
            layoutFailed = true;
        }
    }

    public void layout(int width, int height) {
        if (layoutFailed) {
            return;
        }
        try {
            if (width < 0) {
                int min = 10000;
            }

            // width and height are converted to CSS pixels for the viewport and the intrinsic
            // width, while the layout size and relayout take width unconverted.
            int w = Math.round(outerViewRoot.getCssPixel(width));
            int h = Math.round(outerViewRoot.getCssPixel(height));
            if (!laidOut) {
                laidOut = true;
                // The first layout fixes the layout width with a very large height, sets the
                // viewport and copies the resolution settings; this runs before the inner root is
                // initialised with the styled document.
                innerViewRoot.setLayoutSize(
                    new Dimension(width, 2147473647)
                );
                innerViewRoot.setViewport(new Rectangle(w, h));

                syncResolution();
                stylesChanged = true;

                innerViewRoot.init(styledDocument);
            } else {
                // sync new font parameters and new css resolution
                if (stylesChanged) {
                    syncResolution();
                }

                innerViewRoot.relayout(width);
            }

            intrinsicWidth = w;
            // Height comes from the replaced element's formatter, in CSS pixels; if that is below
            // one, the inner root's own laid-out height is used instead.
            intrinsicHeight = Math.round(
                innerViewRoot.getCssPixel(replacedElementView.getHeight())
            );
            if (intrinsicHeight < 1) {
                intrinsicHeight = Math.round(
                    innerViewRoot.getCssPixel(innerViewRoot.getHeight())
                );
            }
        } catch (Exception e) {
            intrinsicWidth = intrinsicHeight = 16;
            layoutFailed = true;
        }
    }

    public void paintContent(Graphics2D graphics) {
        if (layoutFailed) {
            super.paintContent(graphics);
            return;
        }

        // scale graphics according to the pixel conversion factor
        Graphics2D g = graphics;
        final float conversion = innerViewRoot.getPixelConversionFactor();
        // When the conversion factor is not 1, painting goes into a scaled copy of the graphics; a
        // factor of 2 halves every coordinate. The copy is disposed afterwards, so the caller's
        // transform is untouched.
        if (conversion != 1.0f) {
            g = (Graphics2D)graphics.create();
            g.scale(1.0f / conversion, 1.0f / conversion);
        }

        innerViewRoot.paint(g);
        if (g != graphics) {
            g.dispose();
        }
    }

    public boolean hasIntrinsicWidth() {
        return laidOut;
    }

    public int getIntrinsicWidth() {
        return intrinsicWidth;
    }

    public boolean hasIntrinsicHeight() {
        return laidOut;
    }

    public int getIntrinsicHeight() {
        return intrinsicHeight;
    }

    public void release() {
        if (innerViewRoot != null) {
            innerViewRoot.release();
        }
        super.release();
    }

    /**
     * Returns the outer root, which resolveInputSource uses for its URL manager and for logging.
     */
    public ViewRoot getViewRoot() {
        return outerViewRoot;
    }

    public ViewRoot getInnerViewRoot() {
        return innerViewRoot;
    }

    public ComputedStyle getView() {
        return replacedElementView != null ? replacedElementView.getView() : null;
    }

    /**
     * Reattaches the nested styled document, then copies the outer root's CSS pixel resolution,
     * output device resolution and font render context to the inner root.
     */
    private void syncResolution() {
        syncStyledDocument();
        innerViewRoot.getCssPixelResolution().setValue(
            outerViewRoot.getCssPixelResolutionValue()
        );
        innerViewRoot.getOutputDeviceResolution().setValue(
            outerViewRoot.getOutputDeviceResolutionValue()
        );
        innerViewRoot.setFontRenderContext(
            outerViewRoot.getFontRenderContext()
        );
    }

    private void syncStyledDocument() {
        if (styledDocument != null) {
            final StyleEngine parentStyledDocument =
                outerViewRoot.getCSSStyledDocument();
            if (parentStyledDocument != null) {
                // the nested document stays attached to its own engine (the outer document's
                // sheets were merged in by init); attaching the outer document here showed the
                // outer document inside the box
                styledDocument.attachDocument(
                    styledDocument.getStyledDocument()
                );
            }
        }
    }

    /**
     * Invalidates this element's view in the outer document with the inner root's layout state.
     */
    public void setWrapperLayoutState() {
        getView().invalidate(this.innerViewRoot.getLayoutState());
    }
    
}
