/*
 * Backs an HTML canvas element with a CanvasImpl created with the element itself as its parent,
 * and keeps that canvas's size in step with the element's width and height attributes. Size
 * changes reach the canvas along two paths: the public setters, and two DOMAttrModified listeners
 * that react only to their own attribute. Drawing calls go through getContext, and for a "2d"
 * context the inner CanvasExt puts three helpers into the context's property store. Those helpers
 * resolve colors, fonts and images through the view root of the owner document's window, and
 * return null when no view root is available.
 */
package com.dallator.xml.core.model.dom.html;

import com.dallator.canvas.api.impl.context.FontParser;
import com.dallator.canvas.api.impl.context.ColorParser;
import com.dallator.canvas.impl.CanvasImpl;
import com.dallator.canvas.impl.PropertyStore;
import com.dallator.canvas.impl2.ImageProvider;
import com.dallator.canvas.CanvasElementAlias;
import com.dallator.canvas.CanvasElement;
import com.dallator.css.dom.NonOMProperty;
import com.dallator.css.dom.shorthands.FontShortHandProcessor;
import com.dallator.xml.core.bom.WindowImpl;
import com.dallator.xml.core.util.CSSColorConverter;
import com.dallator.xml.core.util.FontMatcher;
import com.dallator.xml.core.view.css.ViewRoot;

import java.awt.Color;
import java.awt.Font;
import java.awt.Image;

import org.w3c.dom.Attr;
import org.w3c.dom.DOMException;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.css.CSSPrimitiveValue;
import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;
import org.w3c.dom.events.MutationEvent;
import org.w3c.dom.html.HTMLImageElement;

/**
 * The &lt;canvas&gt; element.
 */
public class HTMLCanvasElementImpl extends HTMLElementImpl implements CanvasElement {

    /**
     * Created as the element is built, with this element as the parent, so the canvas exists
     * before the constructor body adds its listeners.
     */
    final CanvasImpl canvas = new CanvasExt(this);

    /**
     * Both listeners are registered for the same event type, and each one ignores changes to any
     * attribute but its own.
     */
    public HTMLCanvasElementImpl(HTMLDocumentImpl htmlOwnerDocument, String namespace, String name) {
        super(htmlOwnerDocument, namespace, name);
        addEventListener("DOMAttrModified", new WidthListener(), false);
        addEventListener("DOMAttrModified", new HeightListener(), false);
    }

    @Override
    public void setWidth(int width) {
        // The attribute is written first, because updateCanvasWidth reads the size back from the
        // attribute rather than from the argument.
        setAttribute("width", String.valueOf(width));
        // Calling this directly means the resize does not depend on WidthListener being notified.
        updateCanvasWidth();
    }

    @Override
    public int getWidth() {
        // The attribute is parsed again on every call. The arguments match those in
        // updateCanvasWidth, so the reported width and the canvas width come from the same parse.
        return Utils.parseIntAttribute(getAttribute("width"), 0, Integer.MAX_VALUE, 300, false);
    }

    /**
     * Called both from setWidth and from WidthListener.
     */
    final void updateCanvasWidth() {
        canvas.setWidth(Utils.parseIntAttribute(getAttribute("width"), 0, Integer.MAX_VALUE, 300, false));
    }

    @Override
    public void setHeight(int height) {
        // The attribute is written first, because updateCanvasHeight reads the size back from it.
        setAttribute("height", String.valueOf(height));
        updateCanvasHeight();
    }

    @Override
    public int getHeight() {
        // Parsed with the same arguments as updateCanvasHeight, with 150 where the width code uses
        // 300.
        return Utils.parseIntAttribute(getAttribute("height"), 0, Integer.MAX_VALUE, 150, false);
    }

    final void updateCanvasHeight() {
        canvas.setHeight(Utils.parseIntAttribute(getAttribute("height"), 0, Integer.MAX_VALUE, 150, false));
    }

    public final CanvasImpl getCanvas() {
      return this.canvas;
    }
    
    @Override
    public String toDataURL(String mimeType, Object... args) {
        return this.canvas.toDataURL(mimeType, args);
    }

    @Override
    public void toBlob() {
    }

    @Override
    public Object getContext(String type, Object... args) {
        return this.canvas.getContext(type, args);
    }

    /**
     * The view root is looked up again on every call rather than stored. The owner document must
     * be an HTMLDocumentImpl and its default view must be a WindowImpl, or the casts throw.
     */
    final ViewRoot getViewRoot2() {
        return(((WindowImpl)((HTMLDocumentImpl)getOwnerDocument()).getDefaultView()).getViewRoot());
    }

    final class CanvasExt extends CanvasImpl {

        public CanvasExt(CanvasElement _parent) {
            super(_parent);
        }

        /**
         * Only the "2d" type gets the view-root-backed parsers and image provider; for any other
         * type the store is left untouched. A null contextType throws NullPointerException at
         * equals.
         */
        @Override
        protected void configureCanvasContext(String contextType, PropertyStore pStore) {
            if (contextType.equals("2d")) {
                pStore.put("colorParser", new ViewRootColorParser());
                pStore.put("fontParser", new ViewRootFontParser());
                pStore.put("imageProvider", new ViewRootImageProvider());
            }
        }

    }

    /**
     * A static base class that filters mutation events by attribute name; subclasses override
     * attrChanged to react.
     */
    static class AttributeListener implements EventListener {

        private final String fAttrName;

        public AttributeListener(String _attrName) {
            this.fAttrName = _attrName;
        }

        @Override
        public void handleEvent(Event arg) {
            // Any Throwable, including a failed cast on an event that is not a MutationEvent or
            // has no Attr as its related node, is printed and swallowed, so it never reaches the
            // event dispatcher.
            try {
                MutationEvent mEvent = (MutationEvent)arg;
                Attr relevantAttr = (Attr)mEvent.getRelatedNode();
                if (relevantAttr.getName().equals(fAttrName)) {
                    attrChanged();
                }
            } catch (Throwable th) {
                th.printStackTrace();
            }
        }


        /**
         * Does nothing by default; WidthListener and HeightListener override it.
         */
        protected void attrChanged() {
        }

    }

    /**
     * An inner, non-static class, so that attrChanged can call the enclosing element's
     * updateCanvasWidth.
     */
    final class WidthListener extends AttributeListener {

        public WidthListener() {
            super("width");
        }

        @Override
        protected void attrChanged() {
            updateCanvasWidth();
        }


    }

    final class HeightListener extends AttributeListener {

        public HeightListener() {
            super("height");
        }

        @Override
        protected void attrChanged() {
            updateCanvasHeight();
        }


    }

    final class ViewRootColorParser implements ColorParser {

        @Override
        public Color parseColor(String spec) {
            CSSColorConverter cConv;
            ViewRoot vRoot = getViewRoot2();
            if (vRoot != null) {
                cConv = vRoot.getColorConverter();
                if (cConv != null) {
                    return (cConv.getColorFromString(spec));
                }
            }
            return (null);
        }

    }

    final class ViewRootFontParser implements FontParser {

        @Override
        public Font parseFont(String spec) {
            try {
                if (spec != null && spec.trim().length() > 0) {
                    FontShortHandProcessor fsp = new FontShortHandProcessor();
                    // Expands the "font" shorthand into its longhand properties. The code below
                    // reads the family list from index 5, the size in pixels from index 3,
                    // boldness from index 2 and italics from index 0.
                    NonOMProperty[] fProps = fsp.resolveShortHandProperty(new NonOMProperty("font", spec));
                    if (fProps == null) {
                        return (null);
                    }
                    String fontList = fProps[5].getValue().getStringValue();
                    float fontSize = fProps[3].getValue().getFloatValue(CSSPrimitiveValue.CSS_PX);
                    boolean isBold = FontMatcher.isBold(fProps[2].getValue());
                    boolean isItalic = FontMatcher.isItalic(fProps[0].getValue());
                    ViewRoot vRoot = getViewRoot2();
                    if (vRoot == null) {
                        return (null);
                    }
                    FontMatcher fMatcher = vRoot.getFontMatcher();
                    if (fMatcher != null) {
                        return (fMatcher.getFontForList(fontList, fontSize, isBold, isItalic));
                    }
                }
            } catch (DOMException de) {
                de.printStackTrace();
            }
            return (null);
        }

    }

    final class ViewRootImageProvider implements ImageProvider {

        @Override
        public Image getImage(HTMLImageElement htmlImageElement) {
            return(loadImage(htmlImageElement, "src"));
        }

        @Override
        public Image getImage(CanvasElement canvasElement) {
           // Hands back the other canvas's current image directly, with nothing to load. The
           // argument must be an HTMLCanvasElementImpl, or the cast throws.
           return(((HTMLCanvasElementImpl)canvasElement).getCanvas().getImage());
        }

        @Override
        public Image getImage(CanvasElementAlias videoElement) {
            // For a video-like element the image comes from its "poster" attribute rather than
            // from "src".
            return(loadImage(videoElement, "poster"));
        }

        /**
         * Resolves the attribute value against the node's base URI through the view root's image
         * pool. The node must be an Element, and the result is null when there is no view root.
         */
        private Image loadImage(Node n, String uriAttrName) {
            ViewRoot vRoot = getViewRoot2();
            if (vRoot != null) {
                return(vRoot.getImagePool().getAWTImg(n.getBaseURI(), ((Element)n).getAttribute(uriAttrName)));
            } else {
                return(null);
            }

        }

    }

}
