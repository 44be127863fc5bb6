/*
 * Paints a text field: one or more rows of text, sized in columns and rows of the font (or to the
 * text), left or right aligned, with an optional frame. A file field adds a "Browse..." button to
 * the right of the field once setButtonEnabled has been called.
 */
package com.dallator.xml.core.ui.xhtml;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Insets;

/**
 * Painted text or file field.
 */
public class FileFieldRenderer extends ControlRenderer {

    private static final String BROWSE_LABEL = "Browse...";

    private static final int BUTTON_GAP = 2;

    private int columns = 0;

    private int rows = 1;

    private int borderWidth = 0;

    private boolean rightAligned = false;

    private boolean readOnly = false;

    private boolean fieldEnabled = true;

    /** Null without a browse button. */
    private Boolean buttonEnabled = null;

    public FileFieldRenderer(FormElementFormatter formatter) {
        super(formatter);
    }

    /**
     * Sets the field width in average characters; 0 sizes the field to its text.
     */
    public void setColumns(int columns) {
        this.columns = Math.max(0, columns);
    }

    public void setRows(int rows) {
        this.rows = Math.max(1, rows);
    }

    /**
     * Sets the width of the frame around the text.
     */
    public void setBorderWidth(int borderWidth) {
        this.borderWidth = Math.max(0, borderWidth);
    }

    public void setInsets(Insets insets) {
        setPadding(insets);
    }

    public void setRightAligned(boolean rightAligned) {
        this.rightAligned = rightAligned;
    }

    /**
     * Sets the alignment from a CSS text-align value; "right" and "end" align right.
     */
    public void setTextAlign(String textAlign) {
        this.rightAligned = "right".equalsIgnoreCase(textAlign) || "end".equalsIgnoreCase(textAlign);
    }

    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    public void setFieldEnabled(boolean fieldEnabled) {
        this.fieldEnabled = fieldEnabled;
    }

    /**
     * Shows the browse button, enabled or not.
     */
    public void setButtonEnabled(boolean buttonEnabled) {
        this.buttonEnabled = Boolean.valueOf(buttonEnabled);
    }

    private int fieldWidth() {
        final int textWidth = (int) Math.ceil(measure(getText()).getWidth());
        final int columnWidth = (int) Math.ceil(measure("0").getWidth()) * this.columns;
        return Math.max(textWidth, columnWidth) + 2 * this.borderWidth + 2;
    }

    private int buttonWidth() {
        return (this.buttonEnabled == null) ? 0 : (int) Math.ceil(measure(BROWSE_LABEL).getWidth()) + 8 + BUTTON_GAP;
    }

    protected int getContentWidth() {
        return fieldWidth() + buttonWidth();
    }

    protected int getContentHeight() {
        return lineHeight() * this.rows + 2 * this.borderWidth;
    }

    /**
     * Same as layout.
     */
    public void doLayout() {
        layout();
    }

    /**
     * @return the width the field takes at its content size
     */
    public int getPreferredWidth() {
        return getContentWidth() + getPadding().left + getPadding().right + 2 * defaultBorderWidth();
    }

    /**
     * @return the height the field takes at its content size
     */
    public int getPreferredHeight() {
        return getContentHeight() + getPadding().top + getPadding().bottom + 2 * defaultBorderWidth();
    }

    protected void paintContent(Graphics2D g, int contentWidth, int contentHeight) {
        final int field = contentWidth - buttonWidth();
        if (this.borderWidth > 0) {
            paintBorder(g, 0, 0, field, contentHeight, this.borderWidth,
                com.dallator.css.CSSPropertyConstants.CSS_INSET, Color.LIGHT_GRAY);
        }
        final boolean active = isEnabled() && this.fieldEnabled;
        g.setColor(active ? (this.readOnly ? getForeground().darker() : getForeground()) : Color.GRAY);
        final String[] lines = getText().split("\n", -1);
        final int inner = this.borderWidth + 1;
        for (int i = 0; i < lines.length && i < this.rows; i++) {
            final int lineWidth = (int) Math.ceil(measure(lines[i]).getWidth());
            final int x = this.rightAligned ? field - inner - lineWidth : inner;
            g.drawString(lines[i], x, this.borderWidth + i * lineHeight() + ascent());
        }
        if (this.buttonEnabled != null) {
            final int x = field + BUTTON_GAP;
            final int w = contentWidth - x;
            g.setColor(Color.LIGHT_GRAY);
            g.fillRect(x, 0, w, contentHeight);
            paintBorder(g, x, 0, w, contentHeight, 1, com.dallator.css.CSSPropertyConstants.CSS_OUTSET, Color.LIGHT_GRAY);
            g.setColor(this.buttonEnabled.booleanValue() ? Color.BLACK : Color.GRAY);
            g.drawString(BROWSE_LABEL, x + 4, (contentHeight - lineHeight()) / 2 + ascent());
        }
    }
}
