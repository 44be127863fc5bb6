/*
 * Forwards each drawing, state and query call of Graphics2D to a Graphics2D fixed at construction,
 * so the wrapper acts as that graphics in every method it overrides. The wrapper keeps no drawing
 * state of its own: color, font, clip, transform and hints all live in the wrapped graphics and
 * are read back from it. Subclasses change behavior by overriding single forwards. unwrap and
 * getGraphics hand out the same wrapped object, and create and dispose pass copying and release
 * through to it as well.
 */
package com.dallator.util.textdraw;

import java.awt.Color;
import java.awt.Composite;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.Image;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;
import java.awt.image.ImageObserver;
import java.awt.image.RenderedImage;
import java.awt.image.renderable.RenderableImage;
import java.text.AttributedCharacterIterator;
import java.util.Map;

/**
 * A Graphics2D passing every call on to a wrapped Graphics2D.  Subclasses
 * override the calls they treat differently; unwrap reaches the wrapped
 * graphics.
 */
public class GraphicsWrapper extends Graphics2D implements TextDrawGraphics {

	/** The wrapped graphics. */
	private final Graphics2D graphics;

	/**
	 * The argument is not checked. A null graphics builds a wrapper that throws
	 * NullPointerException at its first forwarded call.
	 */
	public GraphicsWrapper(Graphics2D graphics) {
		this.graphics = graphics;
	}

	/**
	 * Return the wrapped graphics.
	 */
	public Graphics2D getGraphics() {
		return graphics;
	}

	/**
	 * Returns the same object as getGraphics, not a copy. Drawing on it skips any subclass
	 * overrides, but it shares all state with the wrapper, so a color or clip set on either one
	 * shows in the other.
	 */
	public Graphics2D unwrap() {
		return graphics;
	}

	/**
	 * Return a wrapper of a copy of the wrapped graphics.
	 */
	public Graphics create() {
		// The copy is a plain GraphicsWrapper, so a subclass's overrides do not reach graphics
		// made by create unless that subclass overrides create too. The copy owns separate state,
		// so translating or disposing it leaves this wrapper untouched.
		return new GraphicsWrapper((Graphics2D) graphics.create());
	}

	public void draw(Shape shape) {
		graphics.draw(shape);
	}

	public boolean drawImage(Image image, AffineTransform transform, ImageObserver observer) {
		return graphics.drawImage(image, transform, observer);
	}

	public void drawImage(BufferedImage bufferedImage, BufferedImageOp bufferedImageOp, int i1, int i2) {
		graphics.drawImage(bufferedImage, bufferedImageOp, i1, i2);
	}

	public void drawRenderedImage(RenderedImage renderedImage, AffineTransform transform) {
		graphics.drawRenderedImage(renderedImage, transform);
	}

	public void drawRenderableImage(RenderableImage renderableImage, AffineTransform transform) {
		graphics.drawRenderableImage(renderableImage, transform);
	}

	/**
	 * The four drawString forms and drawGlyphVector each forward on their own. A subclass that
	 * changes how text is drawn must override every form it needs to catch.
	 */
	public void drawString(String string, int i1, int i2) {
		graphics.drawString(string, i1, i2);
	}

	public void drawString(String string, float f1, float f2) {
		graphics.drawString(string, f1, f2);
	}

	public void drawString(AttributedCharacterIterator iterator, int i1, int i2) {
		graphics.drawString(iterator, i1, i2);
	}

	public void drawString(AttributedCharacterIterator iterator, float f1, float f2) {
		graphics.drawString(iterator, f1, f2);
	}

	public void drawGlyphVector(GlyphVector glyphVector, float f1, float f2) {
		graphics.drawGlyphVector(glyphVector, f1, f2);
	}

	public void fill(Shape shape) {
		graphics.fill(shape);
	}

	public boolean hit(Rectangle rectangle, Shape shape, boolean flag) {
		return graphics.hit(rectangle, shape, flag);
	}

	public GraphicsConfiguration getDeviceConfiguration() {
		return graphics.getDeviceConfiguration();
	}

	public void setComposite(Composite composite) {
		graphics.setComposite(composite);
	}

	public void setPaint(Paint paint) {
		graphics.setPaint(paint);
	}

	public void setStroke(Stroke stroke) {
		graphics.setStroke(stroke);
	}

	public void setRenderingHint(RenderingHints.Key key, Object value) {
		graphics.setRenderingHint(key, value);
	}

	public Object getRenderingHint(RenderingHints.Key key) {
		return graphics.getRenderingHint(key);
	}

	public void setRenderingHints(Map<?, ?> map) {
		graphics.setRenderingHints(map);
	}

	public void addRenderingHints(Map<?, ?> map) {
		graphics.addRenderingHints(map);
	}

	public RenderingHints getRenderingHints() {
		return graphics.getRenderingHints();
	}

	/**
	 * Transform changes go straight to the wrapped graphics. With the wrapper holding no state,
	 * getTransform afterwards returns what the wrapped graphics now has. For example, translate(5,
	 * 10) followed by getTransform shows a translation of 5, 10 added to the earlier transform.
	 */
	public void translate(int i1, int i2) {
		graphics.translate(i1, i2);
	}

	public void translate(double d1, double d2) {
		graphics.translate(d1, d2);
	}

	public void rotate(double d) {
		graphics.rotate(d);
	}

	public void rotate(double d1, double d2, double d3) {
		graphics.rotate(d1, d2, d3);
	}

	public void scale(double d1, double d2) {
		graphics.scale(d1, d2);
	}

	public void shear(double d1, double d2) {
		graphics.shear(d1, d2);
	}

	public void transform(AffineTransform transform) {
		graphics.transform(transform);
	}

	public void setTransform(AffineTransform transform) {
		graphics.setTransform(transform);
	}

	public AffineTransform getTransform() {
		return graphics.getTransform();
	}

	public Paint getPaint() {
		return graphics.getPaint();
	}

	public Composite getComposite() {
		return graphics.getComposite();
	}

	public void setBackground(Color color) {
		graphics.setBackground(color);
	}

	public Color getBackground() {
		return graphics.getBackground();
	}

	public Stroke getStroke() {
		return graphics.getStroke();
	}

	public void clip(Shape shape) {
		graphics.clip(shape);
	}

	/**
	 * Comes from the wrapped graphics, so text measured through the wrapper uses the same context
	 * its drawing is rendered with.
	 */
	public FontRenderContext getFontRenderContext() {
		return graphics.getFontRenderContext();
	}

	public Color getColor() {
		return graphics.getColor();
	}

	public void setColor(Color color) {
		graphics.setColor(color);
	}

	public void setPaintMode() {
		graphics.setPaintMode();
	}

	public void setXORMode(Color color) {
		graphics.setXORMode(color);
	}

	public Font getFont() {
		return graphics.getFont();
	}

	public void setFont(Font font) {
		graphics.setFont(font);
	}

	/**
	 * The no-argument getFontMetrics inherited from Graphics calls this method with getFont(), so
	 * both paths reach the wrapped graphics.
	 */
	public FontMetrics getFontMetrics(Font font) {
		return graphics.getFontMetrics(font);
	}

	/**
	 * The clip is kept by the wrapped graphics. A clip set by code holding the unwrapped object
	 * limits drawing done through the wrapper too.
	 */
	public Rectangle getClipBounds() {
		return graphics.getClipBounds();
	}

	public void clipRect(int i1, int i2, int i3, int i4) {
		graphics.clipRect(i1, i2, i3, i4);
	}

	public void setClip(int i1, int i2, int i3, int i4) {
		graphics.setClip(i1, i2, i3, i4);
	}

	public Shape getClip() {
		return graphics.getClip();
	}

	public void setClip(Shape shape) {
		graphics.setClip(shape);
	}

	public void copyArea(int i1, int i2, int i3, int i4, int i5, int i6) {
		graphics.copyArea(i1, i2, i3, i4, i5, i6);
	}

	/**
	 * The simple int shape calls forward one to one. Inherited helpers of Graphics such as
	 * drawRect are built on these calls, so an override here also affects them.
	 */
	public void drawLine(int i1, int i2, int i3, int i4) {
		graphics.drawLine(i1, i2, i3, i4);
	}

	public void fillRect(int i1, int i2, int i3, int i4) {
		graphics.fillRect(i1, i2, i3, i4);
	}

	public void clearRect(int i1, int i2, int i3, int i4) {
		graphics.clearRect(i1, i2, i3, i4);
	}

	public void drawRoundRect(int i1, int i2, int i3, int i4, int i5, int i6) {
		graphics.drawRoundRect(i1, i2, i3, i4, i5, i6);
	}

	public void fillRoundRect(int i1, int i2, int i3, int i4, int i5, int i6) {
		graphics.fillRoundRect(i1, i2, i3, i4, i5, i6);
	}

	public void drawOval(int i1, int i2, int i3, int i4) {
		graphics.drawOval(i1, i2, i3, i4);
	}

	public void fillOval(int i1, int i2, int i3, int i4) {
		graphics.fillOval(i1, i2, i3, i4);
	}

	public void drawArc(int i1, int i2, int i3, int i4, int i5, int i6) {
		graphics.drawArc(i1, i2, i3, i4, i5, i6);
	}

	public void fillArc(int i1, int i2, int i3, int i4, int i5, int i6) {
		graphics.fillArc(i1, i2, i3, i4, i5, i6);
	}

	public void drawPolyline(int[] ints1, int[] ints2, int i) {
		graphics.drawPolyline(ints1, ints2, i);
	}

	public void drawPolygon(int[] ints1, int[] ints2, int i) {
		graphics.drawPolygon(ints1, ints2, i);
	}

	public void fillPolygon(int[] ints1, int[] ints2, int i) {
		graphics.fillPolygon(ints1, ints2, i);
	}

	/**
	 * Each drawImage overload returns the wrapped graphics' result, so an observer sees the same
	 * completion state as when drawing directly.
	 */
	public boolean drawImage(Image image, int i1, int i2, ImageObserver observer) {
		return graphics.drawImage(image, i1, i2, observer);
	}

	public boolean drawImage(Image image, int i1, int i2, int i3, int i4, ImageObserver observer) {
		return graphics.drawImage(image, i1, i2, i3, i4, observer);
	}

	public boolean drawImage(Image image, int i1, int i2, Color color, ImageObserver observer) {
		return graphics.drawImage(image, i1, i2, color, observer);
	}

	public boolean drawImage(Image image, int i1, int i2, int i3, int i4, Color color, ImageObserver observer) {
		return graphics.drawImage(image, i1, i2, i3, i4, color, observer);
	}

	public boolean drawImage(Image image, int i1, int i2, int i3, int i4, int i5, int i6, int i7, int i8, ImageObserver observer) {
		return graphics.drawImage(image, i1, i2, i3, i4, i5, i6, i7, i8, observer);
	}

	public boolean drawImage(Image image, int i1, int i2, int i3, int i4, int i5, int i6, int i7, int i8, Color color, ImageObserver observer) {
		return graphics.drawImage(image, i1, i2, i3, i4, i5, i6, i7, i8, color, observer);
	}

	/**
	 * Releases the wrapped graphics itself, so the wrapper owns what it wraps. After this call,
	 * the object returned by unwrap is disposed as well.
	 */
	public void dispose() {
		graphics.dispose();
	}
}
