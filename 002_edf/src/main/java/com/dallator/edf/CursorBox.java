package com.dallator.edf;

import com.dallator.edf.caret.Caret;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.event.MouseEvent;

/**
 * This class represents a mouse box which is responsible for its own painting
 * and mouse event handling.
 */
public class CursorBox {

    /**
     * default color of a CursorBox
     */
    public static final Color DEFAULT_COLOR = new Color(0x44FF0000, true);

    /**
     * the associated input handler
     */
    private InputHandler inputHandler = null;

    /**
     * the left upper corner coordinates: x1,y1
     */
    private int x1 = 0;
    private int y1 = 0;

    /**
     * the width and the height of the box in pixels
     */
    private int width = 0;
    private int height = 0;


    /**
     * the cursor when the mouse is moved over the cursor box
     */
    private Cursor cursor = null;

    /**
     * boolean flag: is the box visible: default: false
     */
    private boolean visible = false;

    /**
     * This is the color which is used when painting the box - i.e. for visual effects
     */
    private Color color = DEFAULT_COLOR;

    /**
     * Default Constructor - use cautiously
     */
    public CursorBox() {
    }

    /**
     * Standard Constructor
     * @param inputHandler
     *  The inputHandler where the Box is used.
     * @param x1
     *  The x value of its left upper corner
     * @param y1
     *   The y value of its left upper corner
     * @param widthPx
     *  The number of the used pixels.
     * @param heightPx
     *  The number of the used pixels.
     * @param cursor
     *  The cursor shown over the box.
     */
    public CursorBox(InputHandler inputHandler,
                     int x1, int y1, int widthPx, int heightPx, Cursor cursor) {
        this.inputHandler = inputHandler;
        this.x1 = x1;
        this.y1 = y1;

        this.width = widthPx;
        this.height = heightPx;

        this.cursor = cursor;
    }

    /**
     * @return the input handler
     */
    public InputHandler getInputHandler() {
        return inputHandler;
    }

    /**
     * @return the component which is hold by the input handler
     */
    public JXMLComponent getComponent() {
        InputHandler ih = inputHandler;
        if (null != ih) {
            return ih.getComponent();
        } else {
            return null;
        }
    }

    /**
     * @return the caret of the component
     * @see {@link #getComponent()}
     */
    public Caret getCaret() {
        JXMLComponent comp = getComponent();
        if (null != comp) {
            return comp.getCaret();
        } else {
            return null;
        }
    }

    /**
     * Same as {@link #getEditorKit()}.
     * @return XMLEditorKit
     */
    public XMLEditorKit getXMLEditorKit() {
        return this.getEditorKit();
    }

    /**
     * @return the editor kit which is used by the component
     */
    public XMLEditorKit getEditorKit() {
        JXMLComponent comp = getComponent();
        if (null != comp) {
            return comp.getEditorKit();
        } else {
            return null;
        }
    }

    /**
     * @return x1
     */
    public int getX1() {
        return x1;
    }

    /**
     * @return y1
     */
    public int getY1() {
        return y1;
    }

    /**
     * @return x1 + width - 1
     */
    public int getX2() {
        // Inclusive right edge: x1=10, width=5 gives 14. A zero width yields x1-1.
        return x1 + width - 1;
    }

    /**
     * @return y1 + height - 1
     */
    public int getY2() {
        return y1 + height - 1;
    }

    /**
     * The width of the box as pixels.
     * @return the width
     */
    public int getWidth() {
        return width;
    }

    /**
     * The height of the box as pixels.
     * @return the height
     */
    public int getHeight() {
        return height;
    }

    /**
     * @return the cursor of this cursor box
     */
    public Cursor getCursor() {
        return cursor;
    }

    /**
     * @param x
     * @param y
     * @return true if x and y is part of this cursor box.
     */
    public boolean contains(int x, int y) {
        // Half-open bounds: x1=10, width=5 accepts x from 10 through 14.
        return (x >= x1 && x < x1 + width
                && y >= y1 && y < y1 + height);
    }

    /**
     * @param visible
     */
    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    /**
     * @return the visible
     */
    public boolean isVisible() {
        return visible;
    }

    /**
     * @param color
     */
    public void setColor(Color color) {
        // Compared by reference, so an equal but distinct Color still triggers a repaint.
        if (color != this.color) {
            this.color = color;
            repaint();
        }
    }

    /**
     * @return the color
     */
    public Color getColor() {
        return color;
    }

    /**
     * @param g Graphics
     */
    public void paint(Graphics g) {
        if (isVisible()) {
            // Needs an input handler; a box from the default constructor throws here once visible.
            inputHandler.getPainter().fillRectangle(g, x1, y1, width, height, color);
        }
    }

    /**
     * Repaints this cursor box
     */
    public void repaint() {
        // Throws when no input handler or component is set, which setColor reaches.
        getComponent().repaint(x1, y1, width, height);
    }

    /**
     * @param e
     */
    public void mousePressed(MouseEvent e) {
    }

    /**
     * @param e
     */
    public void mouseDragged(MouseEvent e) {
    }

    /**
     * @param e
     */
    public void mouseReleased(MouseEvent e) {
    }

}
