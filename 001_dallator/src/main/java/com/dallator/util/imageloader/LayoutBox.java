package com.dallator.util.imageloader;

/**
 * A layout box (see com.dallator.util.image.LayoutBox) of the image classes of this package.
 */
public interface LayoutBox extends com.dallator.util.image.LayoutBox {
}
