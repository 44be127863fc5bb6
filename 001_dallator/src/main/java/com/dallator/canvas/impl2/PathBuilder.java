/*
 * Declares the drawing surface of a 2D canvas as one interface. It covers state accessors for
 * transform, alpha, styles, shadows, lines and text, path construction and painting calls,
 * gradient and pattern factories, image drawing, and reusable PaintSpec paths. Only signatures are
 * declared, so all behaviour lives in implementations.
 */
package com.dallator.canvas.impl2;

import com.dallator.canvas.CanvasElement;
import com.dallator.canvas.CanvasElementAlias;
import org.w3c.dom.Element;
import org.w3c.dom.html.HTMLImageElement;

public interface PathBuilder {
	public CanvasElement getCanvasElement();

	public void beginPath();
	public void closePath();
	public void moveTo(double x, double y);
	public void rotate(double angle);
	public void lineTo(double x, double y);
	/**
	 * The six values follow the same m11, m12, m21, m22, dx, dy order that DrawingState passes to
	 * AffineTransform.
	 */
	public void setTransform(double m11, double m12, double m21, double m22, double dx, double dy);
	public void transform(double m11, double m12, double m21, double m22, double dx, double dy);
	
	public void restore();
	public void setGlobalAlpha(double globalAlpha);
	public double getLineWidth();
	/**
	 * setFillStyle accepts only a String, whereas setFillPaint and setStrokePaint take an
	 * arbitrary Object and their getters return one.
	 */
	public void setFillStyle(String style);
	public String getFontSpec();
	
	public void setFillPaint(Object paint);
	public Object getFillPaint();
	public void setStrokePaint(Object paint);
	public Object getStrokePaint();
	
	/**
	 * Gradient factories return a ColorStopSink, so colour stops are added on the returned object
	 * rather than on the builder.
	 */
	public ColorStopSink createLinearGradient(double x1, double y1, double x2, double y2);
	public ColorStopSink createRadialGradient(double x1, double y1, double r1, double x2, double y2, double r2);
	/**
	 * The three overloads take an HTML image element, a canvas element or a canvas element alias
	 * as the pattern source, each with a mode string.
	 */
	public CanvasPattern createPattern(HTMLImageElement image, String mode);
	public CanvasPattern createPattern(CanvasElement image, String mode);
	public CanvasPattern createPattern(CanvasElementAlias image, String mode);
	
	public void setShadowBlur(double value);
	public double getShadowBlur();
	public void setShadowColor(String shadowColor);
	public String getShadowColor();
	public void setLineCap(String lineCap);
	public String getLineCap();
	public void setShadowOffsetX(double shadowOffsetX);
	public double getShadowOffsetX();
	public void setFont(String font);
	public String getTextBaseline();
	public void setShadowOffsetY(double shadowOffsetY);
	public double getShadowOffsetY();
	public void setMiterLimit(double miterLimit);
	public double getMiterLimit();
	public void setLineWidth(double lineWidth);
	public double getStrokeWidth();
	
	public void strokeRect(double x, double y, double w, double h);
	public void fillRect(double x, double y, double w, double h);
	public void clearRect(double x, double y, double w, double h);
	public void stroke();
	public void fill();
	public void arcTo(double x2, double y2);
	public void scale(double sx, double sy);
	public void rect(double x, double y, double w, double h);
	public void bezierCurveTo(double cp1x, double cp1y, double cp2x, double cp2y, double x, double y);
	public void arc(double cx, double cy, double radius, double startAngle, double endAngle, boolean counterClockwise);
	
	public void ellipse(double x, double y, double rx, double ry, double angle);
    public void quadraticCurveTo(double cpx, double cpy, double x, double y);
	
	public void clip();
	public void resetPath();
	/**
	 * Focus ring methods take a DOM Element rather than path coordinates.
	 */
	public void drawFocusRing(Element element);
	public boolean isFocusable(Element element);
	public void reset();
	public void flush();
	public void commit();
	public boolean isPointInPath(double x, double y);
	public void setTextAlign(String textAlign);
	public String getTextAlign();
	public void setDirection(String direction);
	public String getDirection();
	
	public void setFontKerning(String fontKerning);
	public String getFontKerning();
	/**
	 * maxWidth is varargs, so callers may leave it out, and implementations then receive an empty
	 * array.
	 */
	public void fillText(String text, double x, double y, double... maxWidth);
	public void strokeText(String text, double x, double y, double... maxWidth);
	public DoubleValue measureText(String text);
	
	/**
	 * Each image source has three forms: a destination point, a destination rectangle, and a
	 * source rectangle mapped onto a destination rectangle.
	 */
	public void drawImage(HTMLImageElement image, double x, double y);
	public void drawImage(HTMLImageElement image, double x, double y, double width, double height);
	public void drawImage(HTMLImageElement image, double sx, double sy, double sw, double sh, double dx, double dy, double dw, double dh);
	public void drawImage(CanvasElement image, double x, double y);
	public void drawImage(CanvasElement image, double x, double y, double width, double height);
	public void drawImage(CanvasElement image, double sx, double sy, double sw, double sh, double dx, double dy, double dw, double dh);
	public void drawImage(CanvasElementAlias image, double x, double y);
	public void drawImage(CanvasElementAlias image, double x, double y, double width, double height);
	public void drawImage(CanvasElementAlias image, double sx, double sy, double sw, double sh, double dx, double dy, double dw, double dh);
	
	/**
	 * Path factories return PaintSpec values that can be passed back to appendPath and addPath.
	 */
	public PaintSpec createPath(double x, double y);
	
	public PaintSpec appendPath(PaintSpec path);
	public PaintSpec createRectPath(double x, double y, double w, double h);
	/**
	 * The trailing transform values are varargs and may be omitted, giving an empty array.
	 */
	public void addPath(PaintSpec path, double x, double y, double... transform);

	/**
	 * The rest of the 2D context surface: state stack, translation and transform reset,
	 * composite and line join, fill and stroke style objects, clip and path painting, and the
	 * image data calls.
	 */
	public void save();
	public void translate(double x, double y);
	public void clearTransform();
	public double getGlobalAlpha();
	public void setGlobalCompositeOperation(String operation);
	public String getGlobalCompositeOperation();
	public void setLineJoin(String lineJoin);
	public String getLineJoin();
	public void setPattern(Object fillStyle);
	public void setGradient(Object strokeStyle);
	public Object getFillStyle();
	public Object getStrokeStyle();
	public String getFont();
	public void setTextBaseline(String textBaseline);
	public void fillPath();
	public void strokePath();
	public void clipPath();
	public void resetClip();
	public void scrollPathIntoView();
	public void setElement(Element element);
	public boolean isElementSupported(Element element);
	public void arcTo(double x1, double y1, double x2, double y2, double radius);
	public PaintSpec createImageData(double sw, double sh);
	public PaintSpec copyImageData(PaintSpec imagedata);
	public PaintSpec getImageDataRegion(double sx, double sy, double sw, double sh);
	public void putImageData(PaintSpec imagedata, double dx, double dy, double... dirty);
}
