/*
 * Base of the painted (non-Swing) form controls: it keeps the text, font, colors, padding, the
 * CSS size (-1 for auto) and the laid out size, measures text, and paints the default 3D border
 * (inset or outset) that the form element asked for when its CSS gives it no border of its own.
 */
package com.dallator.xml.core.ui.xhtml;

import com.dallator.css.CSSPropertyConstants;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.font.FontRenderContext;
import java.awt.font.TextAttribute;
import java.awt.geom.Rectangle2D;
import java.util.HashMap;
import java.util.Map;

/**
 * Painted form control.
 */
public abstract class ControlRenderer {

    /** Text style bit: underline. */
    public static final int TEXT_UNDERLINE = 1;

    /** Text style bit: line through. */
    public static final int TEXT_LINE_THROUGH = 4;

    protected final FormElementFormatter formatter;

    private String text = "";

    private Font font = new Font(Font.SANS_SERIF, Font.PLAIN, 13);

    private int textStyle = 0;

    private Color foreground = Color.BLACK;

    private Color background = null;

    private final Insets padding = new Insets(0, 0, 0, 0);

    private int styleWidth = -1;

    private int styleHeight = -1;

    private int width = 0;

    private int height = 0;

    private boolean enabled = true;

    private boolean opaque = true;

    private FontRenderContext fontRenderContext = new FontRenderContext(null, true, true);

    protected ControlRenderer(FormElementFormatter formatter) {
        this.formatter = formatter;
    }

    public void setText(String text) {
        this.text = (text != null) ? text : "";
    }

    public String getText() {
        return this.text;
    }

    public void setFont(Font font) {
        if (font != null) {
            this.font = font;
        }
    }

    /**
     * The font with the text style applied.
     */
    protected Font getStyledFont() {
        if (this.textStyle == 0) {
            return this.font;
        }
        final Map attributes = new HashMap();
        if ((this.textStyle & TEXT_UNDERLINE) != 0) {
            attributes.put(TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_ON);
        }
        if ((this.textStyle & TEXT_LINE_THROUGH) != 0) {
            attributes.put(TextAttribute.STRIKETHROUGH, TextAttribute.STRIKETHROUGH_ON);
        }
        return this.font.deriveFont(attributes);
    }

    /**
     * Sets the decoration bits TEXT_UNDERLINE and TEXT_LINE_THROUGH.
     */
    public void setTextStyle(int textStyle) {
        this.textStyle = textStyle;
    }

    public void setForeground(Color foreground) {
        if (foreground != null) {
            this.foreground = foreground;
        }
    }

    protected Color getForeground() {
        return this.enabled ? this.foreground : Color.GRAY;
    }

    /**
     * Sets the fill of the control; null leaves it unfilled.
     */
    public void setBackground(Color background) {
        this.background = background;
    }

    protected Color getBackground() {
        return this.background;
    }

    public void setPaddingTop(int top) {
        this.padding.top = top;
    }

    public void setPaddingRight(int right) {
        this.padding.right = right;
    }

    public void setPaddingBottom(int bottom) {
        this.padding.bottom = bottom;
    }

    public void setPaddingLeft(int left) {
        this.padding.left = left;
    }

    public void setPadding(Insets insets) {
        this.padding.set(insets.top, insets.left, insets.bottom, insets.right);
    }

    protected Insets getPadding() {
        return this.padding;
    }

    /**
     * Sets the CSS width of the control; -1 sizes it to its content.
     */
    public void setWidth(int width) {
        this.styleWidth = width;
    }

    /**
     * Sets the CSS height of the control; -1 sizes it to its content.
     */
    public void setHeight(int height) {
        this.styleHeight = height;
    }

    /**
     * @return the laid out width, border included
     */
    public int getWidth() {
        return this.width;
    }

    /**
     * @return the laid out height, border included
     */
    public int getHeight() {
        return this.height;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    protected boolean isEnabled() {
        return this.enabled;
    }

    public void setOpaque(boolean opaque) {
        this.opaque = opaque;
    }

    public void setFontRenderContext(FontRenderContext fontRenderContext) {
        if (fontRenderContext != null) {
            this.fontRenderContext = fontRenderContext;
        }
    }

    protected Rectangle2D measure(String string) {
        return getStyledFont().getStringBounds(string, this.fontRenderContext);
    }

    protected int lineHeight() {
        return (int) Math.ceil(getStyledFont().getLineMetrics("Xg", this.fontRenderContext).getHeight());
    }

    protected int ascent() {
        return (int) Math.ceil(getStyledFont().getLineMetrics("Xg", this.fontRenderContext).getAscent());
    }

    /**
     * Width of the default border the form element asked for, 0 without one.
     */
    protected int defaultBorderWidth() {
        final FormElement element = (this.formatter != null) ? this.formatter.getFormElement() : null;
        return (element != null && !element.hasStyledBorder()) ? element.getDefaultBorderWidth() : 0;
    }

    /**
     * @return the width of the content without padding and border
     */
    protected abstract int getContentWidth();

    /**
     * @return the height of the content without padding and border
     */
    protected abstract int getContentHeight();

    /**
     * Computes the size: the CSS size where given, otherwise content, padding and default border.
     */
    public void layout() {
        final int border = defaultBorderWidth() * 2;
        this.width = (this.styleWidth >= 0) ? this.styleWidth
            : getContentWidth() + this.padding.left + this.padding.right + border;
        this.height = (this.styleHeight >= 0) ? this.styleHeight
            : getContentHeight() + this.padding.top + this.padding.bottom + border;
    }

    /**
     * Paints background, content and default border.
     */
    public void paint(Graphics2D g) {
        final int border = defaultBorderWidth();
        if (this.opaque && this.background != null) {
            g.setColor(this.background);
            g.fillRect(0, 0, this.width, this.height);
        }
        final Graphics2D content = (Graphics2D) g.create();
        try {
            content.translate(border + this.padding.left, border + this.padding.top);
            content.setFont(getStyledFont());
            paintContent(content, this.width - 2 * border - this.padding.left - this.padding.right,
                this.height - 2 * border - this.padding.top - this.padding.bottom);
        } finally {
            content.dispose();
        }
        if (border > 0) {
            final FormElement element = this.formatter.getFormElement();
            paintBorder(g, 0, 0, this.width, this.height, border, element.getDefaultBorderStyle(),
                element.getDefaultBorderColor());
        }
    }

    /**
     * Paints the content into the content box of the given size.
     */
    protected abstract void paintContent(Graphics2D g, int contentWidth, int contentHeight);

    /**
     * Paints a 3D border: inset darkens the top and left edges, outset the bottom and right ones.
     */
    protected static void paintBorder(Graphics2D g, int x, int y, int w, int h, int borderWidth, short style, Color color) {
        final Color base = (color != null) ? color : Color.LIGHT_GRAY;
        final boolean inset = style == CSSPropertyConstants.CSS_INSET;
        final Color topLeft = inset ? base.darker() : base.brighter();
        final Color bottomRight = inset ? base.brighter() : base.darker();
        for (int i = 0; i < borderWidth; i++) {
            g.setColor(topLeft);
            g.drawLine(x + i, y + i, x + w - 1 - i, y + i);
            g.drawLine(x + i, y + i, x + i, y + h - 1 - i);
            g.setColor(bottomRight);
            g.drawLine(x + i, y + h - 1 - i, x + w - 1 - i, y + h - 1 - i);
            g.drawLine(x + w - 1 - i, y + i, x + w - 1 - i, y + h - 1 - i);
        }
    }
}
