/*
 * Holds one snapshot of a canvas context's drawing attributes: transform, global alpha and
 * composite mode, fill and stroke styles, line settings, shadow, font, text alignment, direction,
 * font kerning and clip.
 * Each setter validates its input and silently keeps the old value when the input is rejected or
 * cannot be parsed. Colours and fonts are parsed through the CanvasContext. The Composite and
 * BasicStroke are built lazily and cached, and the setters that affect them drop the cache. The
 * copy constructor deep-copies the transform and clip, so later changes to a copy do not reach the
 * original.
 */
package com.dallator.canvas.impl2;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Font;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.font.TextAttribute;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.Collections;

final class DrawingState {

    private static final double DEFAULT_GLOBAL_ALPHA = 1;
    private static final String DEFAULT_COMPOSITE = "source-over";

    private static final String DEFAULT_FILL_STYLE = "black";
    private static final String DEFAULT_STROKE_STYLE = "black";

    private static final double DEFAULT_LINE_WIDTH = 1;
    private static final String DEFAULT_LINE_CAP = "butt";
    private static final String DEFAULT_LINE_JOIN = "miter";
    private static final double DEFAULT_MITER_LIMIT = 10;

    private static final String DEFAULT_FONT_SPEC = "10px sans-serif";
    private static final String DEFAULT_TEXT_ALIGN = "start";
    private static final String DEFAULT_TEXT_BASELINE = "alphabetic";
    private static final String DEFAULT_DIRECTION = "inherit";
    private static final String DEFAULT_FONT_KERNING = "auto";

    /**
     * The AWT Font paired with DEFAULT_FONT_SPEC, so the initial state needs no font parsing.
     */
    private static final Font DEFAULT_FONT = new Font("SansSerif", Font.PLAIN, 10);

    private final CanvasContext context;
    /**
     * Mutable and returned as-is by getTransform, so callers holding it see later scale, rotate
     * and translate changes.
     */
    private AffineTransform transform;
    private double globalAlpha;
    private String compositeOperation;
    /**
     * Built from compositeOperation and globalAlpha on demand; null means stale.
     */
    private Composite cachedComposite;
    /**
     * fillStyle keeps the value the caller supplied, and fillPaint keeps the resolved Color,
     * GradientPaintBase or ImagePaint; the setters update both together.
     */
    private Object fillStyle;
    private Object fillPaint;
    private Object strokeStyle;
    private Object strokePaint;
    private double lineWidth;
    private String lineCap;
    private String lineJoin;
    private double miterLimit;
    /**
     * Built from width, cap, join and miter limit on demand; null means it must be rebuilt.
     */
    private BasicStroke cachedStroke;
    private double shadowOffsetX;
    private double shadowOffsetY;
    private double shadowBlur;
    private String shadowColor;
    /**
     * Null until setShadowColor parses a colour, which keeps hasShadow false even though the
     * default string is set.
     */
    private Color shadowColorValue;
    private String fontSpec;
    private String textAlign;
    private String textBaseline;
    private Font font;
    private String direction;
    private String fontKerning;
    /**
     * Intersection of every clip shape so far; null means no clip.
     */
    private Area clipArea;

    /**
     * Creates a new instance of {@code DrawingState}.
     */
    public DrawingState(CanvasContext context) {
        // fillPaint and strokePaint start as Color.BLACK, matching the black default styles
        // without parsing them.
        this.context = context;
        transform = new AffineTransform();
        globalAlpha = DEFAULT_GLOBAL_ALPHA;
        compositeOperation = DEFAULT_COMPOSITE;
        fillStyle = DEFAULT_FILL_STYLE;
        fillPaint = Color.BLACK;
        strokeStyle = DEFAULT_STROKE_STYLE;
        strokePaint = Color.BLACK;
        lineWidth = DEFAULT_LINE_WIDTH;
        lineCap = DEFAULT_LINE_CAP;
        lineJoin = DEFAULT_LINE_JOIN;
        miterLimit = DEFAULT_MITER_LIMIT;
        cachedStroke = null;
        shadowOffsetX = 0;
        shadowOffsetY = 0;
        shadowBlur = 0;
        shadowColor = "rgba(0,0,0,0)";
        shadowColorValue = null;
        // Matches DEFAULT_FONT, so getFont and getFontObject agree before any setFont.
        fontSpec = DEFAULT_FONT_SPEC;
        textAlign = DEFAULT_TEXT_ALIGN;
        textBaseline = DEFAULT_TEXT_BASELINE;
        font = DEFAULT_FONT;
        direction = DEFAULT_DIRECTION;
        fontKerning = DEFAULT_FONT_KERNING;
        clipArea = null;
    }

    /**
     * Creates a new instance of {@code DrawingState}.
     */
    public DrawingState(DrawingState that) {
        context = that.context;
        // The transform and clip area are copied because both are mutated in place. Strings,
        // paints, fonts and the immutable BasicStroke are shared. cachedComposite is not copied
        // and is rebuilt on first use.
        transform = new AffineTransform(that.transform);
        globalAlpha = that.globalAlpha;
        compositeOperation = that.compositeOperation;
        fillStyle = that.fillStyle;
        fillPaint = that.fillPaint;
        strokeStyle = that.strokeStyle;
        strokePaint = that.strokePaint;
        lineWidth = that.lineWidth;
        lineCap = that.lineCap;
        lineJoin = that.lineJoin;
        miterLimit = that.miterLimit;
        cachedStroke = that.cachedStroke;
        shadowOffsetX = that.shadowOffsetX;
        shadowOffsetY = that.shadowOffsetY;
        shadowBlur = that.shadowBlur;
        shadowColor = that.shadowColor;
        shadowColorValue = that.shadowColorValue;
        fontSpec = that.fontSpec;
        textAlign = that.textAlign;
        textBaseline = that.textBaseline;
        font = that.font;
        direction = that.direction;
        fontKerning = that.fontKerning;
        // A null clip stays null, so the copy is also unclipped.
        if (that.clipArea != null) {
            clipArea = new Area(that.clipArea);
        } else {
            clipArea = null;
        }
    }

    /**
     * scale, rotate and translate post-concatenate, so each acts on coordinates before the
     * transforms already in place.
     */
    public void scale(double sx, double sy) {
        transform.scale(sx, sy);
    }

    public void rotate(double angle) {
        transform.rotate(angle);
    }

    public void translate(double x, double y) {
        transform.translate(x, y);
    }

    public void transform(double m11, double m12, double m21, double m22, double dx, double dy) {
        transform.concatenate(new AffineTransform(m11, m12, m21, m22, dx, dy));
    }

    /**
     * Replaces the whole matrix, whereas transform() multiplies the new matrix onto the current
     * one.
     */
    public void setTransform(double m11, double m12, double m21, double m22, double dx, double dy) {
        transform.setTransform(m11, m12, m21, m22, dx, dy);
    }

    public void resetTransform() {
        transform.setToIdentity();
    }

    AffineTransform getTransform() {
        return transform;
    }

    /**
     * Maps a user-space point through the current transform into a fresh Point2D, transformed in
     * place.
     */
    Point2D.Double transformPoint(double x, double y) {
        Point2D.Double result = new Point2D.Double(x, y);
        transform.transform(result, result);
        return result;
    }

    /**
     * Under an identity transform, a plain rectangle is returned with negative sizes flipped: x 10
     * and w -4 become x 6 and w 4. Otherwise the four corners are joined in the given order, and
     * the path is mapped into device space by the current transform.
     */
    Shape createRectPath(double x, double y, double w, double h) {
        if (transform.isIdentity()) {
            if (w < 0) {
                w = -w;
                x -= w;
            }
            if (h < 0) {
                h = -h;
                y -= h;
            }
            return new Rectangle2D.Double(x, y, w, h);
        } else {
            GeneralPath path = new GeneralPath();
            path.moveTo(x, y);
            path.lineTo(x + w, y);
            path.lineTo(x + w, y + h);
            path.lineTo(x, y + h);
            path.closePath();
            path.transform(transform);
            return path;
        }
    }

    public void setGlobalAlpha(double globalAlpha) {
        // Values outside 0..1, NaN and infinity are ignored, leaving the previous alpha.
        if (isValidAlpha(globalAlpha)) {
            this.globalAlpha = globalAlpha;
            cachedComposite = null;
        }
    }

    public double getGlobalAlpha() {
        return globalAlpha;
    }

    private boolean isValidAlpha(double alpha) {
        return alpha >= 0 && alpha <= 1 && !Double.isNaN(alpha) && !Double.isInfinite(alpha);
    }

    /**
     * Unknown operation names are ignored; an accepted change drops the cached composite.
     */
    public void setCompositeOperation(String compositeOperation) {
        if (isValidCompositeOperation(compositeOperation)) {
            this.compositeOperation = compositeOperation;
            cachedComposite = null;
        }
    }

    public String getCompositeOperation() {
        return compositeOperation;
    }

    private boolean isValidCompositeOperation(String compositeOperation) {
        return compositeOperation != null && (compositeOperation.equals("source-atop") || compositeOperation.equals("source-in") || compositeOperation.equals("source-out") || compositeOperation.equals("source-over") || compositeOperation.equals("destination-atop") || compositeOperation.equals("destination-in") || compositeOperation.equals("destination-out") || compositeOperation.equals("destination-over") || compositeOperation.equals("copy") || compositeOperation.equals("xor"));
    }

    /**
     * Returns the cached composite, creating it on first use after construction or after the alpha
     * or operation changed.
     */
    Composite getComposite() {
        if (cachedComposite == null) {
            cachedComposite = createComposite();
        }
        return cachedComposite;
    }

    /**
     * Maps each operation name to the AlphaComposite rule of the same meaning, with globalAlpha as
     * the extra alpha. copy becomes SRC, and any other name falls back to SRC_OVER.
     */
    private Composite createComposite() {
        if (compositeOperation.equals("source-atop")) {
            return AlphaComposite.getInstance(AlphaComposite.SRC_ATOP, (float) globalAlpha);
        } else if (compositeOperation.equals("source-in")) {
            return AlphaComposite.getInstance(AlphaComposite.SRC_IN, (float) globalAlpha);
        } else if (compositeOperation.equals("source-out")) {
            return AlphaComposite.getInstance(AlphaComposite.SRC_OUT, (float) globalAlpha);
        } else if (compositeOperation.equals("source-over")) {
            return AlphaComposite.getInstance(AlphaComposite.SRC_OVER, (float) globalAlpha);
        } else if (compositeOperation.equals("destination-atop")) {
            return AlphaComposite.getInstance(AlphaComposite.DST_ATOP, (float) globalAlpha);
        } else if (compositeOperation.equals("destination-in")) {
            return AlphaComposite.getInstance(AlphaComposite.DST_IN, (float) globalAlpha);
        } else if (compositeOperation.equals("destination-out")) {
            return AlphaComposite.getInstance(AlphaComposite.DST_OUT, (float) globalAlpha);
        } else if (compositeOperation.equals("destination-over")) {
            return AlphaComposite.getInstance(AlphaComposite.DST_OVER, (float) globalAlpha);
        } else if (compositeOperation.equals("copy")) {
            return AlphaComposite.getInstance(AlphaComposite.SRC, (float) globalAlpha);
        } else if (compositeOperation.equals("xor")) {
            return AlphaComposite.getInstance(AlphaComposite.XOR, (float) globalAlpha);
        } else {
            return AlphaComposite.getInstance(AlphaComposite.SRC_OVER, (float) globalAlpha);
        }
    }

    /**
     * Unresolvable styles, such as an unparseable colour string or an unsupported object, leave
     * both fields unchanged.
     */
    public void setFillStyle(Object style) {
        Object paint = resolveStyle(style);
        if (paint != null) {
            this.fillStyle = style;
            fillPaint = paint;
        }
    }

    public Object getFillStyle() {
        return fillStyle;
    }

    /**
     * Gradients and image paints are asked for a Paint against the current transform on every
     * call, so the result follows transform changes made after the style was set.
     */
    Paint getFillPaint() {
        if (fillPaint instanceof Color) {
            return (Color) fillPaint;
        } else if (fillPaint instanceof GradientPaintBase) {
            return ((GradientPaintBase) fillPaint).getPaint(transform);
        } else if (fillPaint instanceof ImagePaint) {
            return ((ImagePaint) fillPaint).getPaint(transform);
        } else {
            return null;
        }
    }

    public void setStrokeStyle(Object style) {
        Object paint = resolveStyle(style);
        if (paint != null) {
            this.strokeStyle = style;
            strokePaint = paint;
        }
    }

    public Object getStrokeStyle() {
        return strokeStyle;
    }

    /**
     * Same resolution as getFillPaint, applied to the stroke paint.
     */
    Paint getStrokePaint() {
        if (strokePaint instanceof Color) {
            return (Color) strokePaint;
        } else if (strokePaint instanceof GradientPaintBase) {
            return ((GradientPaintBase) strokePaint).getPaint(transform);
        } else if (strokePaint instanceof ImagePaint) {
            return ((ImagePaint) strokePaint).getPaint(transform);
        } else {
            return null;
        }
    }

    /**
     * Strings are parsed as colours by the context, and gradient and image paint objects pass
     * through unchanged. Anything else yields null, which the setters treat as rejection.
     */
    private Object resolveStyle(Object style) {
        if (style instanceof String) {
            return context.parseColor((String) style);
        } else if (style instanceof GradientPaintBase) {
            return style;
        } else if (style instanceof ImagePaint) {
            return style;
        } else {
            return null;
        }
    }

    /**
     * Call this method to modify the line width of the state. Specify = 1 for the default.
     */
    public void setLineWidth(double lineWidth) {
        // Zero, negative, NaN and infinite widths are ignored; an accepted width drops the cached
        // stroke.
        if (isValidLineWidth(lineWidth)) {
            this.lineWidth = lineWidth;
            cachedStroke = null;
        }
    }

    /**
     * Call this method to get the line width of this state.
     */
    public double getLineWidth() {
        return lineWidth;
    }

    private boolean isValidLineWidth(double lineWidth) {
        return lineWidth > 0 && !Double.isInfinite(lineWidth) && !Double.isNaN(lineWidth);
    }

    /**
     * Call this method to define the line cap style.
     */
    public void setLineCap(String lineCap) {
        // Only butt, round and square are accepted; an accepted cap drops the cached stroke.
        if (isValidLineCap(lineCap)) {
            this.lineCap = lineCap;
            cachedStroke = null;
        }
    }

    /**
     * Call this method to get the line cap style.
     */
    public String getLineCap() {
        return lineCap;
    }

    private boolean isValidLineCap(String lineCap) {
        return lineCap != null && (lineCap.equals("butt") || lineCap.equals("round") || lineCap.equals("square"));
    }

    private int lineCapCode() {
        // Only round and square get their own constants; butt and any other value give CAP_BUTT.
        if (lineCap.equals("round")) {
            return BasicStroke.CAP_ROUND;
        } else if (lineCap.equals("square")) {
            return BasicStroke.CAP_SQUARE;
        } else {
            return BasicStroke.CAP_BUTT;
        }
    }

    /**
     * Call this method to define the line join style.
     */
    public void setLineJoin(String lineJoin) {
        // Accepts bevel, round or miter only; lineJoinCode maps miter and any other value to
        // JOIN_MITER.
        if (isValidLineJoin(lineJoin)) {
            this.lineJoin = lineJoin;
            cachedStroke = null;
        }
    }

    /**
     * Call this method to get the line join style.
     */
    public String getLineJoin() {
        return lineJoin;
    }

    private boolean isValidLineJoin(String lineJoin) {
        return lineJoin != null && (lineJoin.equals("bevel") || lineJoin.equals("round") || lineJoin.equals("miter"));
    }

    private int lineJoinCode() {
        if (lineJoin.equals("bevel")) {
            return BasicStroke.JOIN_BEVEL;
        } else if (lineJoin.equals("round")) {
            return BasicStroke.JOIN_ROUND;
        } else {
            return BasicStroke.JOIN_MITER;
        }
    }

    /**
     * Call this method to limit the miter join length.
     */
    public void setMiterLimit(double miterLimit) {
        // Zero is rejected, as are negative, NaN and infinite limits.
        if (isValidMiterLimit(miterLimit)) {
            this.miterLimit = miterLimit;
            cachedStroke = null;
        }
    }

    /**
     * Call this method to get the miter join limit.
     */
    public double getMiterLimit() {
        return miterLimit;
    }

    private boolean isValidMiterLimit(double miterLimit) {
        return miterLimit > 0 && !Double.isInfinite(miterLimit) && !Double.isNaN(miterLimit);
    }

    BasicStroke getStroke() {
        if (cachedStroke == null) {
            // lineWidth and miterLimit are narrowed to float because BasicStroke takes float
            // parameters.
            // BasicStroke requires a miter limit of at least 1.
            cachedStroke = new BasicStroke((float) lineWidth, lineCapCode(), lineJoinCode(), Math.max(1f, (float) miterLimit));
        }
        return cachedStroke;
    }

    /**
     * Call this method to modify the shadow color.
     */
    public void setShadowColor(String shadowColor) {
        // An unparseable colour string leaves both the string and the parsed value unchanged.
        Color color = context.parseColor(shadowColor);
        if (color != null) {
            this.shadowColor = shadowColor;
            shadowColorValue = color;
        }
    }

    /**
     * Call this method to get the shadow color.
     */
    public String getShadowColor() {
        return shadowColor;
    }

    /**
     * Parsed form used for drawing; may be null as described on the field.
     */
    Color getShadowColorValue() {
        return shadowColorValue;
    }

    /**
     * Call this method to modify the shadow offset.
     */
    public void setShadowOffsetX(double shadowOffsetX) {
        // Negative offsets are allowed; only NaN and infinity are rejected.
        if (isFiniteNumber(shadowOffsetX)) {
            this.shadowOffsetX = shadowOffsetX;
        }
    }

    /**
     * Call this method to get the shadow offset.
     */
    public double getShadowOffsetX() {
        return shadowOffsetX;
    }

    /**
     * Call this method to modify the shadow offset.
     */
    public void setShadowOffsetY(double shadowOffsetY) {
        if (isFiniteNumber(shadowOffsetY)) {
            this.shadowOffsetY = shadowOffsetY;
        }
    }

    /**
     * Call this method to get the shadow offset.
     */
    public double getShadowOffsetY() {
        return shadowOffsetY;
    }

    private boolean isFiniteNumber(double x) {
        return !Double.isInfinite(x) && !Double.isNaN(x);
    }

    /**
     * Call this method to set the shadow blur.
     */
    public void setShadowBlur(double shadowBlur) {
        // Zero is accepted, while negative, NaN and infinite values are ignored.
        if (isNonNegativeFinite(shadowBlur)) {
            this.shadowBlur = shadowBlur;
        }
    }

    /**
     * Call this method to get the shadow blur.
     */
    public double getShadowBlur() {
        return shadowBlur;
    }

    private boolean isNonNegativeFinite(double x) {
        return (x >= 0 && !Double.isInfinite(x) && !Double.isNaN(x));
    }

    /**
     * True only with a parsed, non-transparent shadow colour and either a blur or an offset.
     * Example: a colour with alpha 128, blur 0 and offsets (0,3) gives true; the same with offsets
     * (0,0) gives false.
     */
    public boolean hasShadow() {
        return shadowColorValue != null && shadowColorValue.getAlpha() > 0 && (shadowBlur > 0 || shadowOffsetX != 0 || shadowOffsetY != 0);
    }

    /**
     * A null shape is ignored. The first shape is copied into a new Area, and later shapes are
     * intersected into it in place, so the clip only shrinks until resetClip.
     */
    public void clip(Shape clipArea) {
        if (clipArea != null) {
            if (this.clipArea == null) {
                this.clipArea = new Area(clipArea);
            } else {
                this.clipArea.intersect(new Area(clipArea));
            }
        }
    }

    /**
     * Drops the accumulated clip, leaving the state unclipped.
     */
    public void resetClip() {
        clipArea = null;
    }

    /**
     * Returns the live Area, not a copy.
     */
    Shape getClip() {
        return clipArea;
    }

    public void setFont(String fontSpec) {
        // A null parse result leaves both the spec string and the Font unchanged.
        Font font = context.parseFont(fontSpec);
        if (font != null) {
            this.fontSpec = fontSpec;
            this.font = font;
        }
    }

    public String getFont() {
        return fontSpec;
    }

    /**
     * "normal" turns the font's kerning on, "none" off; "auto" keeps the font as parsed.
     */
    Font getFontObject() {
        if (fontKerning.equals("auto")) {
            return font;
        }
        return font.deriveFont(Collections.singletonMap(TextAttribute.KERNING, fontKerning.equals("normal") ? TextAttribute.KERNING_ON : Integer.valueOf(0)));
    }

    public void setFontKerning(String fontKerning) {
        // Accepts auto, normal and none only; other values are ignored.
        if (fontKerning != null && (fontKerning.equals("auto") || fontKerning.equals("normal") || fontKerning.equals("none"))) {
            this.fontKerning = fontKerning;
        }
    }

    public String getFontKerning() {
        return fontKerning;
    }

    public void setDirection(String direction) {
        // Accepts ltr, rtl and inherit only; other values are ignored.
        if (direction != null && (direction.equals("ltr") || direction.equals("rtl") || direction.equals("inherit"))) {
            this.direction = direction;
        }
    }

    public String getDirection() {
        return direction;
    }

    public void setTextAlign(String textAlign) {
        // Accepts start, end, left, right and center only; other values are ignored.
        if (isValidTextAlign(textAlign)) {
            this.textAlign = textAlign;
        }
    }

    public String getTextAlign() {
        return textAlign;
    }

    private boolean isValidTextAlign(String textAlign) {
        return textAlign != null && (textAlign.equals("start") || textAlign.equals("end") || textAlign.equals("left") || textAlign.equals("right") || textAlign.equals("center"));
    }

    public void setTextBaseline(String textBaseline) {
        // Accepts only the six baseline names listed below; other values are ignored.
        if (isValidTextBaseline(textBaseline)) {
            this.textBaseline = textBaseline;
        }
    }

    public String getTextBaseline() {
        return textBaseline;
    }

    private boolean isValidTextBaseline(String textBaseline) {
        return textBaseline != null && (textBaseline.equals("top") || textBaseline.equals("hanging") || textBaseline.equals("middle") || textBaseline.equals("alphabetic") || textBaseline.equals("ideographic") || textBaseline.equals("bottom"));
    }
}
