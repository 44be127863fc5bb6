/*
 * An undividable container that the view root lays out on its layout stack, such as a column of
 * a multi-column box, so that the boxes in it can find the container they are laid out in.
 */
package com.dallator.xml.core.view.css;

public interface LayoutBox extends UndividableContainer {
}
