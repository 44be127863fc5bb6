/*
 * Receives the structure of the pages while they are painted, for output that tags its content
 * (such as tagged PDF): structure elements of the boxes, and artifacts (page decoration, layout
 * and background painting) that belong to no structure element.
 */
package com.dallator.xml.core.util;

import com.dallator.xml.core.view.css.BoxView;

import java.awt.Graphics2D;

/**
 * Tags the content painted into a graphics context.
 */
public interface TagCreator {

    /**
     * Opens a structure element of the given type for the box.
     */
    void beginTag(Graphics2D g, String type, BoxView box);

    /**
     * Closes the structure element opened for the box.
     */
    void endTag(Graphics2D g, BoxView box);

    /**
     * Adds a structure element of the given type for the box; open tells whether it stays open
     * for the content that follows, artifact whether what follows is marked as artifact.
     */
    void addStructureElement(String type, BoxView box, boolean open, boolean artifact, Graphics2D g);

    /**
     * Marks what is painted next as an artifact of the given type (for example "Pagination",
     * "Layout" or "Background"); the box may be null.
     */
    void beginArtifact(String type, BoxView box, Graphics2D g);

    /**
     * Ends the marked content or artifact begun last.
     */
    void endContentOrArtifact(Graphics2D g);
}
