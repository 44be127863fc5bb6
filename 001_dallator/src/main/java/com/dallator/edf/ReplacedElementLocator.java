/*
 * Maps a hit in the view, given as a DomFragment, to an edit target for a replaced element. The
 * hit must select a whole node that the kit reports as replaced and not read-only. That node's box
 * is then looked up in the component's view root. If the box itself or one of its direct children
 * is a replaced box implementing ComputedStyle, a ReplacedElementTarget wraps it together with the
 * component's input handler; any other hit yields null.
 */
package com.dallator.edf;

import com.dallator.util.dom.DomFragment;
import com.dallator.xml.core.view.css.BoxView;
import com.dallator.xml.core.view.css.ComputedStyle;

public class ReplacedElementLocator {
    /**
     * Fixed at construction; supplies the editor kit, the view root and the input handler for
     * every lookup.
     */
    private JXMLComponent component;

    public ReplacedElementLocator(JXMLComponent component) {
        this.component = component;
    }

    public EditTarget findReplacedElement(DomFragment hit) {
        EditTarget replacedElement = resolveReplacedElement(hit);
        if (replacedElement != null) {
            return replacedElement;
        }
        return null;
    }

    private EditTarget resolveReplacedElement(DomFragment hit) {
        // Text ranges and other non-node selections never resolve to a target.
        if (hit != null && hit.isNodeSelection()) {
            org.w3c.dom.Node node = hit.getNode();
            if (node != null) {
                XMLEditorKit kit = component.getEditorKit();
                if (kit.isReplacedElement(node) && !kit.isReadOnly(node, false)) {
                    BoxView box = component.getViewRoot().findBoxViewNode(node);
                    ComputedStyle replacedBox = findReplacedBox(box);
                    if (replacedBox != null) {
                        return new ReplacedElementTarget(component.getInputHandler(), replacedBox);
                    }
                }
            }
        }
        return null;
    }

    /**
     * Checks the box itself, then only its direct children in sibling order, returning the first
     * match; deeper descendants are not searched.
     */
    private ComputedStyle findReplacedBox(BoxView box) {
        if (box != null) {
            if (box.isReplacedElement() && box instanceof ComputedStyle) {
                return (ComputedStyle) box;
            }
            else {
                BoxView child = box.getFirstChild();
                while (child != null) {
                    if (child.isReplacedElement() && child instanceof ComputedStyle) {
                        return (ComputedStyle) child;
                    }
                    child = child.getNextSibling();
                }
            }
        }
        return null;
    }

    private EditTarget findEmptyBlock(DomFragment hit) {
        if (hit != null && hit.isNodeSelection()) {
            org.w3c.dom.Node node = hit.getNode();
            if (node != null && component.getEditorKit().isEmptyBlockElement(node)) {
                BoxView box = component.getViewRoot().findBoxViewNode(node);
                ComputedStyle block = asBlockBox(box);
                if (block != null) {
                    return new ReplacedElementTarget(component.getInputHandler(), block);
                }
            }
        }
        return null;
    }

    private ComputedStyle asBlockBox(BoxView box) {
        if (box != null && box.isBlock()) {
            return (ComputedStyle) box;
        }
        return null;
    }
}
