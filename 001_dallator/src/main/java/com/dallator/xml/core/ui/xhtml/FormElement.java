/*
 * Base of the form controls a FormElementFormatter shows for input, button, select and textarea
 * elements: either a Swing component or a painted renderer, as the XHTML module decides when init
 * runs. It reads what the controls need from the computed style of the formatter's box (font,
 * colors, CSS size, padding, border, text alignment) and from the element's attributes, keeps the
 * size the control was laid out to, and remembers the default border the control asks for, which
 * the renderers paint when the CSS gives the box no border.
 */
package com.dallator.xml.core.ui.xhtml;

import com.dallator.css.dom.CSSValueImpl;
import com.dallator.xml.core.util.FontMatcher;
import com.dallator.xml.core.view.css.ComputedStyle;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.font.TextAttribute;
import java.util.Map;

import javax.swing.JComponent;

import org.w3c.dom.css.CSSPrimitiveValue;
import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;

/**
 * A form control of an XHTML document.
 */
public abstract class FormElement {

    /** CSS pixel unit of the computed values. */
    private static final short CSS_PX = CSSPrimitiveValue.CSS_PX;

    protected final FormElementFormatter formatter;

    private boolean componentMode = false;

    private int width = 0;

    private int height = 0;

    private int defaultBorderWidth = 0;

    private short defaultBorderStyle = 0;

    private Color defaultBorderColor = null;

    protected FormElement(final FormElementFormatter formatter) {
        this.formatter = formatter;
    }

    public FormElementFormatter getFormatter() {
        return this.formatter;
    }

    /**
     * Shows a change of the element's attributes or of those below it (a script setting the value,
     * checking a box, selecting an option) in the control: the box is styled again, which keeps the
     * control and updates it from the document.
     */
    private final EventListener attributeListener = new EventListener() {
        public void handleEvent(Event event) {
            formatter.restyle();
        }
    };

    /**
     * Fixes whether the control is a Swing component, as the XHTML module uses components or not,
     * and follows the attributes of the element.
     */
    public void init() {
        final XHTMLModule module = this.formatter.getXHTMLModule();
        this.componentMode = (module != null) && module.usesComponents();
        this.formatter.addEventListener("DOMAttrModified", this.attributeListener, false);
    }

    /**
     * Forgets the size and the default border, and stops following the attributes.
     */
    public void release() {
        this.formatter.removeEventListener("DOMAttrModified", this.attributeListener, false);
        this.width = 0;
        this.height = 0;
        this.defaultBorderWidth = 0;
        this.defaultBorderColor = null;
    }

    /**
     * Reads the style again; subclasses then update their control and size.
     */
    public void updateStyle() {
        this.defaultBorderWidth = 0;
        this.defaultBorderColor = null;
    }

    public abstract void layout(int availableWidth, int availableHeight);

    public abstract void paint(Graphics2D g);

    /**
     * @return the Swing component of the control, or null when it is painted
     */
    public abstract JComponent getComponent();

    /**
     * Puts the control back into the state the document gives it (a form reset).
     */
    public abstract void onLoad();

    /**
     * @return the baseline of the control's text, from the top of the control
     */
    public int getOrigin() {
        final Font font = getFont();
        final int lineHeight = Math.round(font.getSize2D() * 1.2f);
        return (this.height - lineHeight) / 2 + Math.round(font.getSize2D());
    }

    public int getWidth() {
        return this.width;
    }

    public int getHeight() {
        return this.height;
    }

    protected void setWidth(int width) {
        this.width = width;
    }

    protected void setHeight(int height) {
        this.height = height;
    }

    /**
     * @return true when the control is a Swing component
     */
    public boolean usesComponent() {
        return this.componentMode;
    }

    private ComputedStyle style() {
        return this.formatter.getView();
    }

    /**
     * @return the text content of the element
     */
    public String getTextContent() {
        final String text = getNode().getTextContent();
        return (text != null) ? text : "";
    }

    public org.w3c.dom.Node getNode() {
        return this.formatter.getNode();
    }

    /**
     * @return the font of the computed style
     */
    public Font getFont() {
        final ComputedStyle style = style();
        float size = 13f;
        try {
            size = style.getComputedValue("font-size").getFloatValue(CSS_PX);
        } catch (RuntimeException e) {
            // a font size that is no length keeps the default
        }
        final boolean bold = FontMatcher.isBold(style.getComputedValue("font-weight"));
        final boolean italic = FontMatcher.isItalic(style.getComputedValue("font-style"));
        final Map attributes = style.getViewRoot().getFontMatcher().getFontAttributes(
            style.getPropertyString("font-family"), size, bold, italic, false, false);
        return (Font) attributes.get(TextAttribute.FONT);
    }

    public Color getForegroundColor() {
        final Color color = style().getColorProperty("color");
        return (color != null) ? color : Color.BLACK;
    }

    /**
     * @return the decoration bits of ControlRenderer for the computed text-decoration
     */
    public int getTextStyle() {
        final String decoration = style().getPropertyValue("text-decoration");
        int textStyle = 0;
        if (decoration.indexOf("underline") >= 0) {
            textStyle |= ControlRenderer.TEXT_UNDERLINE;
        }
        if (decoration.indexOf("line-through") >= 0) {
            textStyle |= ControlRenderer.TEXT_LINE_THROUGH;
        }
        return textStyle;
    }

    private int lengthOrAuto(String name) {
        final CSSValueImpl value = style().getComputedValue(name);
        if (value == null || value.getPrimitiveType() == CSSPrimitiveValue.CSS_IDENT) {
            return -1;
        }
        try {
            return Math.round(value.getFloatValue(CSS_PX));
        } catch (RuntimeException e) {
            return -1;
        }
    }

    /**
     * @return the CSS width in pixels, or -1 for auto
     */
    public int getStyleWidth() {
        return lengthOrAuto("width");
    }

    /**
     * @return the CSS height in pixels, or -1 for auto
     */
    public int getStyleHeight() {
        return lengthOrAuto("height");
    }

    /**
     * @return true if the CSS gives the box a border of its own
     */
    public boolean hasStyledBorder() {
        final String[] sides = { "top", "right", "bottom", "left" };
        for (int i = 0; i < sides.length; i++) {
            final String borderStyle = style().getPropertyValue("border-" + sides[i] + "-style");
            if (borderStyle.length() > 0 && !"none".equals(borderStyle) && !"hidden".equals(borderStyle)) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return true if the CSS gives the box a background color that is not transparent
     */
    public boolean hasBackgroundColor() {
        final Color color = style().getColorProperty("background-color");
        return color != null && color.getAlpha() > 0;
    }

    /**
     * Asks for the border the renderers paint when the CSS gives the box none.
     *
     * @param style the CSS border style code (inset or outset)
     */
    public void setDefaultBorder(int borderWidth, short style, Color color) {
        this.defaultBorderWidth = borderWidth;
        this.defaultBorderStyle = style;
        this.defaultBorderColor = color;
    }

    public int getDefaultBorderWidth() {
        return this.defaultBorderWidth;
    }

    public short getDefaultBorderStyle() {
        return this.defaultBorderStyle;
    }

    public Color getDefaultBorderColor() {
        return this.defaultBorderColor;
    }

    /**
     * @return the computed padding of the box
     */
    public Insets getPadding() {
        final ComputedStyle style = style();
        return new Insets(style.getPaddingEdge().top.intValue(), style.getPaddingEdge().left.intValue(),
            style.getPaddingEdge().bottom.intValue(), style.getPaddingEdge().right.intValue());
    }

    /**
     * @return the computed text-align value
     */
    public String getTextAlign() {
        return style().getPropertyValue("text-align");
    }

    /**
     * @return false when the element has a disabled attribute
     */
    public boolean isEnabled() {
        return getAttribute("disabled", null) == null;
    }

    public Color getSilverColor() {
        return this.formatter.getSilver();
    }

    public String getAttribute(String name, String defaultValue) {
        return this.formatter.getAttribute(name, defaultValue);
    }

    public void setAttribute(String name, String value) {
        this.formatter.setAttribute(name, value);
    }

    public void removeAttribute(String name) {
        this.formatter.removeAttribute(name);
    }

    public int getIntAttribute(String name, int minimumValue, int defaultValue) {
        return this.formatter.getIntAttribute(name, minimumValue, defaultValue);
    }
}
