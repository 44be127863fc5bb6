package com.dallator.canvas.impl2;

import com.dallator.canvas.CanvasElement;
import com.dallator.canvas.CanvasElementAlias;
import com.dallator.canvas.impl.Bitmap;
import com.dallator.canvas.impl.CanvasImpl;
import com.dallator.canvas.impl.PropertyStore;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.SystemColor;
import java.awt.font.FontRenderContext;
import java.awt.font.TextLayout;
import java.awt.geom.AffineTransform;
import java.util.Locale;
import java.util.Stack;
import java.util.regex.Pattern;

import org.w3c.dom.DOMException;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.html.HTMLImageElement;

public class CanvasContext implements PropertyStore, PathBuilder {

    private static final Pattern whitespacePattern = Pattern.compile('\u0020' + "|" + '\u0009' + "|" + '\n' + "|" + '\u000c' + "|" + '\r');

    private static final FontRenderContext fontRenderContext = new FontRenderContext(null, true, true);

    private final CanvasImpl canvas;
    private ColorParser colorParser;
    private FontParser fontParser;
    private ImageProvider imageProvider;

    DrawingState state = new DrawingState(this);
    private final Stack<DrawingState> stateStack = new Stack<DrawingState>();
    private final PathBuilder2 path = new PathBuilder2(this);
    private final ShadowRenderer shadow = new ShadowRenderer(this);

    public CanvasContext(CanvasImpl canvas) {
        this.canvas = canvas;
    }

    public CanvasImpl getCanvas() {
        return canvas;
    }

    @Override
    public CanvasElement getCanvasElement()
    {
        if(canvas != null) {
            return canvas.getCanvasElement();
        }
        return null;
    }

    private boolean isRightToLeft() {
        // "ltr" and "rtl" set on the context win over the element's dir attribute
        if(!state.getDirection().equals("inherit")) {
            return state.getDirection().equals("rtl");
        }
        CanvasElement canvasElement = getCanvasElement();
        if(canvasElement != null) {
            String dir = canvasElement.getDir();
            return dir != null && dir.equalsIgnoreCase("RTL");
        }
        return false;
    }

    private Bitmap getBitmap()
    {
        if(canvas != null) {
            return canvas.getBitmap();
        }
        return null;
    }

    private Graphics2D getGraphics()
    {
        if(canvas != null) {
            return canvas.getGraphics2D();
        }
        return null;
    }

    private void notifyBitmapChanged() {
        if (canvas != null) {
            canvas.fireBitmapChanged();
        }
    }

    public void setColorParser(ColorParser colorParser) {
        this.colorParser = colorParser;
        clear();
        setPattern(getFillStyle());
        setGradient(getStrokeStyle());
        setDirection(getDirection());
    }

    public ColorParser getColorParser() {
        return colorParser;
    }

    Color parseColor(String color) {
        if(colorParser != null) {
            return colorParser.parseColor(color);
        }
        return null;
    }

    public void setFontParser(FontParser fontParser) {
        this.fontParser = fontParser;
        clear();
        setFont(getFont());
    }

    public FontParser getFontParser() {
        return fontParser;
    }

    Font parseFont(String font) {
        if(fontParser != null) {
            return fontParser.parseFont(font);
        }
        return null;
    }

    public void setImageProvider(ImageProvider imageProvider) {
        this.imageProvider = imageProvider;
    }

    public ImageProvider getImageProvider() {
        return imageProvider;
    }

    //
    // PropertyStore implementation
    //

    @Override
    public void put(String key, Object value) {
        if (key.equals("colorParser")) {
            setColorParser((ColorParser) value);
        } else if (key.equals("fontParser")) {
            setFontParser((FontParser) value);
        } else if (key.equals("imageProvider")) {
            setImageProvider((ImageProvider) value);
        }
    }

    @Override
    public Object get(String key) {
        if (key.equals("colorParser")) {
            return getColorParser();
        } else if (key.equals("fontParser")) {
            return getFontParser();
        } else if (key.equals("imageProvider")) {
            return getImageProvider();
        }
        return null;
    }

    @Override
    public void clear() {
        state = new DrawingState(this);
        stateStack.clear();
        path.reset();
        shadow.clear();
    }

    @Override
    public void save() {
        stateStack.push(state);
        state = new DrawingState(state);
    }

    @Override
    public void restore() {
        if (!stateStack.isEmpty()) {
            state = stateStack.pop();
        }
    }

    @Override
    public void translate(double x, double y) {
        state.translate(x, y);
    }

    @Override
    public void rotate(double theta) {
        state.rotate(theta);
    }

    @Override
    public void scale(double sw, double sh) {
        state.scale(sw, sh);
    }

    @Override
    public void transform(double a, double b, double c, double d, double e, double f) {
        state.transform(a, b, c, d, e, f);
    }

    @Override
    public void setTransform(double a, double b, double c, double d, double e, double f) {
        state.setTransform(a, b, c, d, e, f);
    }

    @Override
    public void clearTransform() {
        state.resetTransform();
    }

    @Override
    public void setLineWidth(double lineWidth) {
        state.setLineWidth(lineWidth);
    }

    @Override
    public double getLineWidth() {
        return state.getLineWidth();
    }

    @Override
    public double getStrokeWidth() {
        return getLineWidth();
    }

    @Override
    public void setLineCap(String lineCap) {
        state.setLineCap(lineCap);
    }

    @Override
    public String getLineCap() {
        return state.getLineCap();
    }

    @Override
    public void setLineJoin(String lineJoin) {
        state.setLineJoin(lineJoin);
    }

    @Override
    public String getLineJoin() {
        return state.getLineJoin();
    }

    @Override
    public void setGlobalCompositeOperation(String operation) {
        state.setCompositeOperation(operation);
    }

    @Override
    public String getGlobalCompositeOperation() {
        return state.getCompositeOperation();
    }

    @Override
    public void setMiterLimit(double miterLimit) {
        state.setMiterLimit(miterLimit);
    }

    @Override
    public double getMiterLimit() {
        return state.getMiterLimit();
    }

    @Override
    public void setDirection(String dir ) {
        state.setDirection(dir);
    }

    @Override
    public String getDirection() {
        return state.getDirection();
    }

    @Override
    public void setGlobalAlpha(double globalAlpha) {
        state.setGlobalAlpha(globalAlpha);
    }

    @Override
    public double getGlobalAlpha() {
        return state.getGlobalAlpha();
    }

    @Override
    public void setShadowBlur(double shadowBlur) {
        state.setShadowBlur(shadowBlur);
    }

    @Override
    public double getShadowBlur() {
        return state.getShadowBlur();
    }

    @Override
    public void setShadowOffsetX(double shadowOffsetX) {
        state.setShadowOffsetX(shadowOffsetX);
    }

    @Override
    public double getShadowOffsetX() {
        return state.getShadowOffsetX();
    }

    @Override
    public void setShadowOffsetY(double shadowOffsetY) {
        state.setShadowOffsetY(shadowOffsetY);
    }

    @Override
    public double getShadowOffsetY() {
        return state.getShadowOffsetY();
    }

    @Override
    public void setShadowColor(String shadowColor) {
        state.setShadowColor(shadowColor);
    }

    @Override
    public String getShadowColor() {
        return state.getShadowColor();
    }

    @Override
    public void setPattern(Object pattern) {
        state.setFillStyle(pattern);
    }

    @Override
    public void setGradient(Object gradient) {
        state.setStrokeStyle(gradient);
    }

    @Override
    public Object getFillStyle() {
        return state.getFillStyle();
    }

    @Override
    public Object getStrokeStyle() {
        return state.getStrokeStyle();
    }

    @Override
    public void setFillStyle(String style) {
        setPattern(style);
    }

    /**
     * A colour string, a gradient or a pattern, as a script's fillStyle assignment gives it (the
     * scripting bridge types the fillStyle property by its getter).
     */
    public void setFillStyle(Object style) {
        setPattern(style);
    }

    /**
     * A colour string, a gradient or a pattern, as a script's strokeStyle assignment gives it.
     */
    public void setStrokeStyle(Object style) {
        setGradient(style);
    }

    @Override
    public void setFillPaint(Object paint) {
        setPattern(paint);
    }

    @Override
    public Object getFillPaint() {
        return getFillStyle();
    }

    @Override
    public void setStrokePaint(Object paint) {
        setGradient(paint);
    }

    @Override
    public Object getStrokePaint() {
        return getStrokeStyle();
    }

    @Override
    public void clip() {
        clipPath();
    }

    @Override
    public void clipPath() {
        state.clip(path.getShape());
    }

    @Override
    public void resetClip() {
        state.resetClip();
    }

    @Override
    public void scrollPathIntoView() {
        if(canvas != null) {
            Rectangle bounds = path.getBounds();
            if(bounds != null) {
                canvas.fireScrollRectToVisible(bounds);
            }
        }
    }

    @Override
    public void setElement(Element element) {
    }

    @Override
    public boolean isElementSupported(Element subElement) {
        return false;
    }

    /**
     * Strokes the current path as a focus ring, one pixel wide in the system highlight colour,
     * when the element is focusable fallback content of this canvas. The document inside the
     * editor keeps no keyboard focus of its own, so the script's call stands for the focus.
     */
    @Override
    public void drawFocusRing(Element element) {
        Shape shape = path.getShape();
        if(shape != null && isFocusable(element)) {
            Graphics2D graphics = getGraphics();
            if(graphics != null) {
                graphics.setClip(state.getClip());
                graphics.setComposite(AlphaComposite.SrcOver);
                graphics.setPaint(SystemColor.textHighlight);
                graphics.setStroke(new BasicStroke(1));
                graphics.draw(shape);
                notifyBitmapChanged();
            }
        }
    }

    /**
     * True for fallback content of this canvas that can take focus: a link or area with href, a
     * form control that is not disabled (an input unless hidden), or any element with tabindex.
     */
    @Override
    public boolean isFocusable(Element element) {
        if(element == null || !isFallbackContent(element)) {
            return false;
        }
        if(element.hasAttribute("tabindex")) {
            return true;
        }
        String name = element.getLocalName() != null ? element.getLocalName() : element.getNodeName();
        name = name.toLowerCase(Locale.ENGLISH);
        if(name.equals("a") || name.equals("area")) {
            return element.hasAttribute("href");
        }
        if(name.equals("input")) {
            return !element.getAttribute("type").equalsIgnoreCase("hidden") && !element.hasAttribute("disabled");
        }
        if(name.equals("button") || name.equals("select") || name.equals("textarea")) {
            return !element.hasAttribute("disabled");
        }
        return false;
    }

    private boolean isFallbackContent(Element element) {
        CanvasElement canvasElement = getCanvasElement();
        for(Node node = element.getParentNode(); canvasElement != null && node != null; node = node.getParentNode()) {
            if(node == canvasElement) {
                return true;
            }
        }
        return false;
    }

    /**
     * Sets the context back to its defaults (state, stack, path) and clears the bitmap.
     */
    @Override
    public void reset() {
        clear();
        Bitmap bitmap = getBitmap();
        if(bitmap != null && bitmap.hasImage()) {
            bitmap.clear();
            notifyBitmapChanged();
        }
    }

    /**
     * Drawing goes straight into the canvas bitmap, so nothing is pending: flush and commit hand
     * the present pixels to the canvas listeners, which repaint the element.
     */
    @Override
    public void flush() {
        notifyBitmapChanged();
    }

    @Override
    public void commit() {
        flush();
    }

    @Override
    public void clearRect(double x, double y, double w, double h) {
        Graphics2D graphics = getGraphics();
        if(graphics != null) {
            graphics.setClip(state.getClip());
            graphics.setComposite(AlphaComposite.Clear);
            graphics.fill(state.createRectPath(x, y, w, h));
            notifyBitmapChanged();
        }
    }

    @Override
    public void fillRect(double x, double y, double w, double h) {
        Graphics2D graphics = getGraphics();
        if(graphics != null) {
            graphics.setClip(state.getClip());
            graphics.setComposite(state.getComposite());
            Shape rect = state.createRectPath(x, y, w, h);
            if(state.hasShadow()) {
                Graphics2D shadowGraphics = shadow.beginShadow(rect.getBounds());
                shadowGraphics.setPaint(state.getFillPaint());
                shadowGraphics.fill(rect);
                shadow.drawShadow(graphics);
            }
            graphics.setPaint(state.getFillPaint());
            graphics.fill(rect);
            notifyBitmapChanged();
        }
    }

    @Override
    public void strokeRect(double x, double y, double w, double h) {
        Graphics2D graphics = getGraphics();
        if(graphics != null) {
            graphics.setClip(state.getClip());
            graphics.setComposite(state.getComposite());
            Shape rect = state.createRectPath(x, y, w, h);
            Paint paint = state.getStrokePaint();
            Stroke stroke = state.getStroke();
            if(state.hasShadow()) {
                Graphics2D shadowGraphics = shadow.beginShadow(stroke.createStrokedShape(rect).getBounds());
                shadowGraphics.setPaint(paint);
                shadowGraphics.setStroke(stroke);
                shadowGraphics.draw(rect);
                shadow.drawShadow(graphics);
            }
            graphics.setPaint(paint);
            graphics.setStroke(stroke);
            graphics.draw(rect);
            notifyBitmapChanged();
        }
    }

    @Override
    public void beginPath() {
        path.reset();
    }

    @Override
    public void resetPath() {
        beginPath();
    }

    @Override
    public void closePath() {
        path.closePath();
    }

    @Override
    public void moveTo(double x, double y) {
        path.moveTo(x, y);
    }

    @Override
    public void lineTo(double x, double y) {
        path.lineTo(x, y);
    }

    @Override
    public void rect(double x, double y, double w, double h) {
        path.addRect(x, y, w, h);
    }

    @Override
    public void bezierCurveTo(double cp1x, double cp1y, double cp2x, double cp2y, double x, double y) {
        path.curveTo(cp1x, cp1y, cp2x, cp2y, x, y);
    }

    @Override
    public void arc(double x, double y, double radius, double startAngle, double endAngle, boolean anticlockwise) {
        path.addArc(x, y, radius, startAngle, endAngle, anticlockwise);
    }

    @Override
    public void arcTo(double x1, double y1, double x2, double y2, double radius) {
        path.arcTo(x1, y1, x2, y2, radius);
    }

    @Override
    public void quadraticCurveTo(double cpx, double cpy, double x, double y) {
        path.quadTo(cpx, cpy, x, y);
    }

    /**
     * With no radius the arc has no curve: as arcTo does for a zero radius, the point is joined
     * to the subpath by a straight line.
     */
    @Override
    public void arcTo(double x2, double y2) {
        path.lineTo(x2, y2);
    }

    /**
     * Adds a closed subpath: the whole ellipse around (x, y) with radii rx and ry, turned by angle
     * radians.
     */
    @Override
    public void ellipse(double x, double y, double rx, double ry, double angle) {
        path.addEllipse(x, y, rx, ry, angle);
    }

    @Override
    public void fillPath() {
        Shape shape = path.getShape();
        if(shape != null) {
            Graphics2D graphics = getGraphics();
            if(graphics != null) {
                graphics.setClip(state.getClip());
                graphics.setComposite(state.getComposite());
                if(state.hasShadow()) {
                    Graphics2D shadowGraphics = shadow.beginShadow(shape.getBounds());
                    shadowGraphics.setPaint(state.getFillPaint());
                    shadowGraphics.fill(shape);
                    shadow.drawShadow(graphics);
                }
                graphics.setPaint(state.getFillPaint());
                graphics.fill(shape);
                notifyBitmapChanged();
            }
        }
    }

    @Override
    public void strokePath() {
        Shape shape = path.getShape();
        if(shape != null) {
            Graphics2D graphics = getGraphics();
            if(graphics != null) {
                graphics.setClip(state.getClip());
                graphics.setComposite(state.getComposite());
                Paint paint = state.getStrokePaint();
                Stroke stroke = state.getStroke();
                if(state.hasShadow()) {
                    Graphics2D shadowGraphics = shadow.beginShadow(stroke.createStrokedShape(shape).getBounds());
                    shadowGraphics.setPaint(paint);
                    shadowGraphics.setStroke(stroke);
                    shadowGraphics.draw(shape);
                    shadow.drawShadow(graphics);
                }
                graphics.setPaint(paint);
                graphics.setStroke(stroke);
                graphics.draw(shape);
                notifyBitmapChanged();
            }
        }
    }

    @Override
    public void fill() {
        fillPath();
    }

    @Override
    public void stroke() {
        strokePath();
    }

    @Override
    public boolean isPointInPath(double x, double y) {
        return path.contains(x, y);
    }

    @Override
    public void setFont(String font) {
        state.setFont(font);
    }

    @Override
    public String getFont() {
        return state.getFont();
    }

    @Override
    public String getFontSpec() {
        return getFont();
    }

    @Override
    public void setTextAlign(String textAlign) {
        state.setTextAlign(textAlign);
    }

    @Override
    public String getTextAlign() {
        return state.getTextAlign();
    }

    @Override
    public void setTextBaseline(String textBaseline) {
        state.setTextBaseline(textBaseline);
    }

    @Override
    public String getTextBaseline() {
        return state.getTextBaseline();
    }

    @Override
    public void setFontKerning(String fontKerning) {
        state.setFontKerning(fontKerning);
    }

    @Override
    public String getFontKerning() {
        return state.getFontKerning();
    }

    @Override
    public void fillText(String s, double x, double y, double... optMaxWidth) {
        if (s != null) {
            Shape shape = layoutText(s, x, y, optMaxWidth.length > 0 ? optMaxWidth[0] : Double.MAX_VALUE);
            if (shape != null) {
                Graphics2D graphics = getGraphics();
                if (graphics != null) {
                    graphics.setClip(state.getClip());
                    graphics.setComposite(state.getComposite());
                    if (state.hasShadow()) {
                        Graphics2D shadowGraphics = shadow.beginShadow(shape.getBounds());
                        shadowGraphics.setPaint(state.getFillPaint());
                        shadowGraphics.fill(shape);
                        shadow.drawShadow(graphics);
                    }
                    graphics.setPaint(state.getFillPaint());
                    graphics.fill(shape);
                    notifyBitmapChanged();
                }
            }
        }
    }

    @Override
    public void strokeText(String s, double x, double y, double... optMaxWidth) {
        if (s != null) {
            Shape shape = layoutText(s, x, y, optMaxWidth.length > 0 ? optMaxWidth[0] : Double.MAX_VALUE);
            if (shape != null) {
                Graphics2D graphics = getGraphics();
                if (graphics != null) {
                    graphics.setClip(state.getClip());
                    graphics.setComposite(state.getComposite());
                    Paint paint = state.getStrokePaint();
                    Stroke stroke = state.getStroke();
                    if(state.hasShadow()) {
                        Graphics2D shadowGraphics = shadow.beginShadow(stroke.createStrokedShape(shape).getBounds());
                        shadowGraphics.setPaint(paint);
                        shadowGraphics.setStroke(stroke);
                        shadowGraphics.draw(shape);
                        shadow.drawShadow(graphics);
                    }
                    graphics.setPaint(paint);
                    graphics.setStroke(stroke);
                    graphics.draw(shape);
                    notifyBitmapChanged();
                }
            }
        }
    }

    @Override
    public DoubleValue measureText(String s) {
        return new ConstantDoubleValue(state.getFontObject().getStringBounds(s, new FontRenderContext(state.getTransform(), true, false)).getWidth());
    }

    private Shape layoutText(String s, double x, double y, double maxWidth) {
        if(s == null || s.length() == 0 || maxWidth <= 0.0) {
            return null;
        }

        // replace white space characters by spaces
        s = whitespacePattern.matcher(s).replaceAll(" ");

        TextLayout layout = new TextLayout(s, state.getFontObject(), fontRenderContext);
        double textWidth = layout.getBounds().getWidth();

        AffineTransform transform = new AffineTransform(state.getTransform());
        transform.translate(x, y); // text baseline
        if(maxWidth != Double.MAX_VALUE && textWidth > maxWidth) {
            transform.scale(maxWidth / textWidth, 1);
        }

        String textAlign = state.getTextAlign();
        if(textAlign.equals("center")) {
            transform.translate(-textWidth / 2, 0);
        } else if(isEndAligned(textAlign)) {
            transform.translate(-textWidth, 0);
        }

        String textBaseline = state.getTextBaseline();
        float[] offsets = layout.getBaselineOffsets();
        if(textBaseline.equals("alphabetic") || textBaseline.equals("ideographic")) {
            transform.translate(0, -offsets[Font.ROMAN_BASELINE]);
        } else if(textBaseline.equals("middle")) {
            transform.translate(0, -offsets[Font.CENTER_BASELINE]);
        } else if(textBaseline.equals("hanging")) {
            transform.translate(0, -offsets[Font.HANGING_BASELINE]);
        } else if(textBaseline.equals("top")) {
            transform.translate(0, layout.getAscent());
        } else if(textBaseline.equals("bottom")) {
            transform.translate(0, -layout.getDescent());
        }

        return layout.getOutline(transform);
    }

    private boolean isEndAligned(String textAlign) {
        if(textAlign.equals("right")) // *including* 'right'
            return true;
        if(textAlign.equals("start")) // *and* 'start' based on element context
            return isRightToLeft();
        if(textAlign.equals("end")) // *and* 'end' based on element context
            return !isRightToLeft();
        return false;
    }

    @Override
    public void drawImage(HTMLImageElement image, double x, double y) {
        if(imageProvider != null) {
            drawImageScaled(imageProvider.getImage(image), x, y);
        }
    }

    @Override
    public void drawImage(HTMLImageElement image, double x, double y, double width, double height) {
        if(imageProvider != null) {
            drawImageScaled(imageProvider.getImage(image), x, y, width, height);
        }
    }

    @Override
    public void drawImage(HTMLImageElement image, double sx, double sy, double sw, double sh, double x, double y, double width, double height) {
        if(imageProvider != null) {
            drawImageRegion(imageProvider.getImage(image), sx, sy, sw, sh, x, y, width, height);
        }
    }

    @Override
    public void drawImage(CanvasElement canvas, double x, double y) {
        if(imageProvider != null) {
            drawImageScaled(imageProvider.getImage(canvas), x, y);
        }
    }

    @Override
    public void drawImage(CanvasElement canvas, double x, double y, double width, double height) {
        if(imageProvider != null) {
            drawImageScaled(imageProvider.getImage(canvas), x, y, width, height);
        }
    }

    @Override
    public void drawImage(CanvasElement canvas, double sx, double sy, double sw, double sh, double x, double y, double width, double height) {
        if(imageProvider != null) {
            drawImageRegion(imageProvider.getImage(canvas), sx, sy, sw, sh, x, y, width, height);
        }
    }

    @Override
    public void drawImage(CanvasElementAlias alias, double x, double y) {
        if(imageProvider != null) {
            drawImageScaled(imageProvider.getImage(alias), x, y);
        }
    }

    @Override
    public void drawImage(CanvasElementAlias alias, double x, double y, double width, double height) {
        if(imageProvider != null) {
            drawImageScaled(imageProvider.getImage(alias), x, y, width, height);
        }
    }

    @Override
    public void drawImage(CanvasElementAlias alias, double sx, double sy, double sw, double sh, double x, double y, double width, double height) {
        if(imageProvider != null) {
            drawImageRegion(imageProvider.getImage(alias), sx, sy, sw, sh, x, y, width, height);
        }
    }

    private void drawImageScaled(Image image, double x, double y) {
        if(image != null) {
            int width = image.getWidth(null);
            int height = image.getHeight(null);
            drawImageRegion(image, 0, 0, width, height, x, y, width, height);
        }
    }

    private void drawImageScaled(Image image, double x, double y, double width, double height) {
        if(image != null) {
            drawImageRegion(image, 0, 0, image.getWidth(null), image.getHeight(null), x, y, width, height);
        }
    }

    private void drawImageRegion(Image image, double sx, double sy, double sw, double sh, double dx, double dy, double dw, double dh) {
        if(image != null) {
            Graphics2D graphics = getGraphics();
            if(graphics != null) {
                graphics.setClip(state.getClip());
                graphics.setComposite(state.getComposite());
                AffineTransform transform = new AffineTransform(state.getTransform());
                transform.translate(dx, dy);
                transform.scale(dw / sw, dh / sh);
                transform.translate(-sx, -sy);
                Shape rect = state.createRectPath(dx, dy, dw, dh);
                if(state.hasShadow()) {
                    Graphics2D shadowGraphics = shadow.beginShadow(rect.getBounds());
                    shadowGraphics.clip(rect);
                    shadowGraphics.drawImage(image, transform, null);
                    shadowGraphics.setClip(null);
                    shadow.drawShadow(graphics);
                }
                graphics.clip(rect);
                graphics.drawImage(image, transform, null);
                notifyBitmapChanged();
            }
        }
    }

    @Override
    public PaintSpec createImageData(double sw, double sh) {
        if(Double.isInfinite(sw) || Double.isNaN(sw))
            throw new DOMException(DOMException.NOT_SUPPORTED_ERR, "Invalid width");
        if(Double.isInfinite(sh) || Double.isNaN(sh))
            throw new DOMException(DOMException.NOT_SUPPORTED_ERR, "Invalid height");
        if(sw == 0.0f )
            throw new DOMException(DOMException.INDEX_SIZE_ERR, "Width may not be zero");
        if(sh == 0.0f)
            throw new DOMException(DOMException.INDEX_SIZE_ERR, "Height may not be zero");

        int width = (int)Math.ceil(Math.abs(sw));
        int height = (int)Math.ceil(Math.abs(sh));

        return new ImageData(this, width, height);
    }

    @Override
    public PaintSpec copyImageData(PaintSpec imagedata) {
        if(imagedata == null)
            throw new DOMException(DOMException.NOT_SUPPORTED_ERR, "Image data may not be null");

        ImageData id = (ImageData) imagedata;
        return new ImageData(this, id.getWidth2(), id.getHeight2());
    }

    @Override
    public PaintSpec getImageDataRegion(double sx, double sy, double sw, double sh) {
        if(Double.isInfinite(sx) || Double.isNaN(sx))
            throw new DOMException(DOMException.NOT_SUPPORTED_ERR, "Invalid x coordinate");
        if(Double.isInfinite(sy) || Double.isNaN(sy))
            throw new DOMException(DOMException.NOT_SUPPORTED_ERR, "Invalid y coordinate");
        if(Double.isInfinite(sw) || Double.isNaN(sw))
            throw new DOMException(DOMException.NOT_SUPPORTED_ERR, "Invalid width");
        if(Double.isInfinite(sh) || Double.isNaN(sh))
            throw new DOMException(DOMException.NOT_SUPPORTED_ERR, "Invalid height");
        if(sw == 0.0f )
            throw new DOMException(DOMException.INDEX_SIZE_ERR, "Width may not be zero");
        if(sh == 0.0f)
            throw new DOMException(DOMException.INDEX_SIZE_ERR, "Height may not be zero");

        int width = (int)Math.ceil(Math.abs(sw));
        int height = (int)Math.ceil(Math.abs(sh));

        ImageData imagedata = new ImageData(this, width, height);


        Bitmap bitmap = getBitmap();
        if(bitmap != null && bitmap.hasImage()) {
            int x = (int) Math.round(sx);
            int y = (int) Math.round(sy);
            if(sw < 0.0) {
                x -= width;
            }
            if(sh < 0.0) {
                y -= height;
            }
            imagedata.getPixelBuffer().copyRegion(bitmap, x, y, width, height, 0, 0);
        }
        return imagedata;
    }

    @Override
    public void putImageData(PaintSpec bitmap, double dx, double dy, double... optDirtyArgs) {
        if(bitmap instanceof ImageData) {
            Bitmap sourcebitmap = ((ImageData) bitmap).getPixelBuffer();

            double sx = 0.0f;
            double sy = 0.0f;
            double sw = sourcebitmap.getWidth();
            double sh = sourcebitmap.getHeight();
            if(optDirtyArgs.length >= 4) {
                sx += optDirtyArgs[0];
                sy += optDirtyArgs[1];
                sw = optDirtyArgs[2];
                sh = optDirtyArgs[3];
            }

            int srcx = (int) Math.round(sx);
            int srcy = (int) Math.round(sy);
            int width = (int)Math.ceil(Math.abs(sw));
            int height = (int)Math.ceil(Math.abs(sh));
            if(sw < 0.0) {
                srcx -= width;
            }
            if(sh < 0.0) {
                srcy -= height;
            }
            int dstx = (int) Math.round(dx) + srcx;
            int dsty = (int) Math.round(dy) + srcy;

            Bitmap targetBitmap = getBitmap();
            if(targetBitmap != null && targetBitmap.copyRegion(sourcebitmap, srcx, srcy, width, height, dstx, dsty)) {
                notifyBitmapChanged();
            }
        }
    }


    /*
     * The PaintSpec of the interface is image data (width, height and the pixel table), so its
     * path calls are the image data calls: a blank one of a size, a blank one of another's size,
     * the pixels of a region read out and put back.
     */

    @Override
    public PaintSpec createPath(double sw, double sh) {
        return createImageData(sw, sh);
    }

    @Override
    public PaintSpec appendPath(PaintSpec imagedata) {
        return copyImageData(imagedata);
    }

    @Override
    public PaintSpec createRectPath(double sx, double sy, double sw, double sh) {
        return getImageDataRegion(sx, sy, sw, sh);
    }

    @Override
    public void addPath(PaintSpec imagedata, double dx, double dy, double... optDirtyArgs) {
        putImageData(imagedata, dx, dy, optDirtyArgs);
    }
    @Override
    public ColorStopSink createLinearGradient(double x0, double y0, double x1, double y1) {
        return new LinearGradient(this, x0, y0, x1, y1);
    }

    @Override
    public ColorStopSink createRadialGradient(double x0, double y0, double r0, double x1, double y1, double r1) {
        return new RadialGradient(this, x0, y0, r0, x1, y1, r1);
    }

    @Override
    public CanvasPattern createPattern(HTMLImageElement image, String repetition) {
        return new ImagePaint(this, image, normalizeRepeat(repetition));
    }

    @Override
    public CanvasPattern createPattern(CanvasElement canvas, String repetition) {
        if(canvas.getWidth() == 0 || canvas.getHeight() == 0)
            throw new DOMException(DOMException.INVALID_STATE_ERR, "Invalid dimension");

        return new ImagePaint(this, canvas, normalizeRepeat(repetition));
    }

    @Override
    public CanvasPattern createPattern(CanvasElementAlias canvas, String repetition) {
        return new ImagePaint(this, canvas, normalizeRepeat(repetition));
    }

    private String normalizeRepeat(String repetition) {
        if(repetition != null) {
            if(repetition.equals("")) {
                return "repeat";
            } else if(repetition.equals("repeat") || repetition.equals("repeat-x") || repetition.equals("repeat-y") || repetition.equals("no-repeat")) {
                return repetition;
            }
        }
        throw new DOMException(DOMException.SYNTAX_ERR, "Invalid pattern repetition");
    }
}
