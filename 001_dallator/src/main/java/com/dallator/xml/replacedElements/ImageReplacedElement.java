/*
 * Renders an image as replaced content. updateStyle loads the image resource on first use and
 * reads optional absolute -ro-image-width and -ro-image-height lengths. The intrinsic size getters
 * prefer those lengths, then the image's own pixel size, then the box size. paintContent and
 * paintPreview draw the resource's layout box, and release disposes the resource.
 */
package com.dallator.xml.replacedElements;

import com.dallator.css.dom.CSSValueImpl;
import com.dallator.css.dom.ComputedCSSStyleDeclaration;
import com.dallator.css.dom.PropertyInterface;
import com.dallator.util.image.LayoutBox;
import com.dallator.xml.core.image.ImageResource;
import com.dallator.xml.core.view.css.BoxFormatter;
import com.dallator.xml.core.view.css.ViewRoot;
import com.dallator.xml.core.view.css.DefaultBoxFormatter;
import com.dallator.xml.core.view.css.LengthValue;
import com.dallator.xml.core.view.css.image.Image;
import com.dallator.xml.core.view.css.image.JavaImg;

import java.awt.AlphaComposite;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import org.w3c.dom.css.CSSValue;

public class ImageReplacedElement extends AbstractReplacedElement {
    public ImageReplacedElement() {
        super();
    }

    /**
     * The property representing the image URL.
     *
     * @see com.dallator.xml.replacedElements.ImageReplacedElement
     */
    public static final String SOURCE_PROPERTY = "-ro-source";
    public static final String RO_IMAGE_WIDTH_PROPERTY = "-ro-image-width";
    public static final String RO_IMAGE_HEIGHT_PROPERTY = "-ro-image-height";

    /**
     * Loaded by updateStyle through loadImage and disposed in release; while it is null, painting
     * falls back to the superclass.
     */
    private ImageResource imageResource = null;

    public void release() {
        if (imageResource != null) {
            imageResource.dispose();
        }
        imageResource = null;
        super.release();
    }

    private final ComputedCSSStyleDeclaration getComputedStyleDeclaration() {
        return getReplacedElementView().getComputedStyle();
    }

    /**
     * Returns the declared value of a property from the computed style, or null when the property
     * has no declaration.
     */
    private static final CSSValueImpl getStyleValue(ComputedCSSStyleDeclaration s,
                                                    String propertyName) {
        final PropertyInterface prop =
            s.getPropertyDeclarationSimple(propertyName);
        return prop != null ? prop.getValue() : null;
    }

    private LengthValue widthLength;
    private LengthValue heightLength;

    public void updateStyle() {
        if (imageResource == null) loadImage();

        final ComputedCSSStyleDeclaration style = getComputedStyleDeclaration();
        ViewRoot viewRoot =
            ((DefaultBoxFormatter)getReplacedElementView()).getBoxView().getViewRoot();
        final int cssPixelResolution =
            viewRoot.getCssPixelResolutionValue();
        final float pixelConversion = viewRoot.getPixelConversionFactor();

        CSSValueImpl value = getStyleValue(style, RO_IMAGE_WIDTH_PROPERTY);
        if (value != null && value.isAbsoluteLength()) {
            // The LengthValue is created once and updated in place on later style updates; a
            // missing or non-absolute value clears it, so the getters stop using it.
            if (widthLength == null) {
                widthLength = new LengthValue();
            }
            widthLength.setFrom(value, cssPixelResolution, pixelConversion);
        } else {
            widthLength = null;
        }

        value = getStyleValue(style, RO_IMAGE_HEIGHT_PROPERTY);
        if (value != null && value.isAbsoluteLength()) {
            if (heightLength == null) {
                heightLength = new LengthValue();
            }
            heightLength.setFrom(value, cssPixelResolution, pixelConversion);
        } else {
            heightLength = null;
        }
    }

    /**
     * Height is chosen in this order: an explicit -ro-image-height of zero or more pixels, the
     * image's pixel height when not negative, the formatter's height converted to CSS pixels when
     * positive, and finally the superclass default.
     */
    public int getIntrinsicHeight() {
        if (heightLength != null) {
            int pixels = heightLength.getPixels();
            if (pixels >= 0) return pixels;
        }

        if (imageResource != null) {
            int ih = imageResource.getPixelHeight();
            if (ih >= 0) return ih;
        }
        // fall back if we can't figure out the intrinsic height
        BoxFormatter bf = (BoxFormatter)getReplacedElementView();
        int h = bf.getHeight();
        if (h > 0) return Math.round(bf.getView().getViewRoot().getCssPixel(h));
        return super.getIntrinsicHeight();
    }

    /**
     * Uses the same order as the height, with the width property, the image width and the box
     * width.
     */
    public int getIntrinsicWidth() {
        if (widthLength != null) {
            int pixels = widthLength.getPixels();
            if (pixels >= 0) return pixels;
        }

        if (imageResource != null) {
            int iw = imageResource.getPixelWidth();
            if (iw >= 0) return iw;
        }
        // fall back if we can't figure out the intrinsic width
        BoxFormatter bf = (BoxFormatter)getReplacedElementView();
        int w = bf.getWidth();
        if (w > 0) return Math.round(bf.getView().getViewRoot().getCssPixel(w));
        return super.getIntrinsicWidth();

    }

    public void paintContent(Graphics2D g2d) {
        // Without a resource, with an unknown dimension reported as -1, or while the layout box is
        // not loaded, the superclass draws its fallback instead.
        if (imageResource == null ||
            imageResource.getPixelWidth() == -1 ||
            imageResource.getPixelHeight() == -1 ||
            !imageResource.getLayoutBox().isLoaded()) {
            super.paintContent(g2d);
            return;
        }
        LayoutBox box = imageResource.getLayoutBox();
        // Scales the image into the intrinsic size, which differs from the image's pixel size when
        // -ro-image-width or -ro-image-height is set.
        box.draw(g2d, 0, 0, getIntrinsicWidth(), getIntrinsicHeight());
    }

    /**
     * The loaded image as a Java image of its pixel size, or null while it is not loaded.
     */
    public Image getImage() {
        if (imageResource == null || imageResource.getPixelWidth() <= 0
            || imageResource.getPixelHeight() <= 0) {
            return null;
        }
        final BufferedImage image = new BufferedImage(imageResource.getPixelWidth(),
            imageResource.getPixelHeight(), BufferedImage.TYPE_INT_ARGB);
        final Graphics2D g = image.createGraphics();
        try {
            imageResource.getLayoutBox().paint(g, 0, 0);
        } finally {
            g.dispose();
        }
        return new JavaImg(image);
    }

    public boolean supportsPreview() {
        return imageResource != null;
    }

    public void paintPreview(Graphics2D g, int x, int y, int width, int height, float opacity) {
        if (imageResource == null) return;

        LayoutBox layoutBox = imageResource.getLayoutBox();
        if (layoutBox == null) return;

        Composite comp = g.getComposite();
        // SRC_OVER with the given opacity blends the preview over existing pixels; the previous
        // composite is restored afterwards so later drawing is unaffected.
        g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, opacity));
        layoutBox.draw(g, x, y, width, height);
        g.setComposite(comp);
    }

    protected CSSValue getSourceValue() {
        return getComputedStyleDeclaration()
            .getPropertyCSSValueSimple(SOURCE_PROPERTY);
    }

    void loadImage() {
        // Passes the current resource, null on the first call, and the -ro-source value to the box
        // view, and keeps whatever resource comes back.
        imageResource =
            ((DefaultBoxFormatter)getReplacedElementView()).getBoxView().loadImageResource(imageResource,
                (CSSValueImpl) getSourceValue(),
                true,
                true);
    }


}
