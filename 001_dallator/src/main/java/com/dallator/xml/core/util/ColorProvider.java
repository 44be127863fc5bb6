/*
 * Supplies the color a context dependent color value stands for at one box, such as the color of
 * the author of a comment or change the box belongs to.
 */
package com.dallator.xml.core.util;

import com.dallator.css.dom.CSSValueImpl;
import com.dallator.xml.core.view.css.BoxView;

import java.awt.Color;

/**
 * Provider of context dependent colors.
 */
public interface ColorProvider {

    /**
     * @return the color the value stands for at the box, or null when there is none
     */
    Color getColor(CSSValueImpl value, BoxView boxView);
}
