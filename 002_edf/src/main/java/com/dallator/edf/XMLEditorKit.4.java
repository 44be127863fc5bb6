/*
 * Defines six custom mouse cursors for the editor kit as static final fields, so all kit instances
 * share them. Each cursor is built once, in textual order, when the class is first initialized, by
 * passing createCursor a GIF file name, an integer pair and a name that matches the file name
 * without its extension. An exception thrown from createCursor during this step would stop the
 * class from initializing.
 */
package com.dallator.edf;

import com.dallator.css.dom.CSSStyleDeclarationImpl;
import com.dallator.css.dom.CSSValueImpl;
import com.dallator.css.dom.ComputedCSSStyleDeclaration;
import com.dallator.css.dom.NonOMProperty;
import com.dallator.css.dom.PropertyInterface;
import com.dallator.edf.action.ContextHandler;
import com.dallator.edf.action.ContextHandlerList;
import com.dallator.edf.block.Block;
import com.dallator.edf.block.BlockToolkit;
import com.dallator.edf.container.ContainerToolkit;
import com.dallator.edf.editop.CloneRule;
import com.dallator.edf.editop.Deletion;
import com.dallator.edf.editop.ElementResizeManager;
import com.dallator.edf.editop.Insertion;
import com.dallator.edf.editop.Replacement;
import com.dallator.edf.editop.RestrictionSet;
import com.dallator.edf.format.Format;
import com.dallator.edf.format.FormatDescriptor;
import com.dallator.edf.format.FormatIterator;
import com.dallator.edf.inline.InlineToolkit;
import com.dallator.edf.lists.ListToolkit;
import com.dallator.edf.styletemplates.StyleTemplateManager;
import com.dallator.edf.tables.TableToolkit;
import com.dallator.util.action.ActionPool;
import com.dallator.util.beans.BeanObject;
import com.dallator.util.dom.DOMToolkit;
import com.dallator.util.dom.RangeToolkit;
import com.dallator.xml.core.model.dom.PSVIDocumentImplExt;
import com.dallator.xml.core.model.style.CSSStyledDocument;

import java.awt.Cursor;
import java.util.ArrayList;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.css.CSSStyleDeclaration;
import org.w3c.dom.ranges.Range;

/**
 * Groups a {@link PSVIDocumentImplExt} and a {@link JXMLComponent} into a single object.
 * <ul>
 * <li>An {@link XMLEditorKit} holds a number of shared objects used for editing:
 * <ul>
 * <li>{@link ContextHandler}s and {@link ContextHandlerList}s for keyboard input.
 * <li>{@link XMLAction}s.
 * <li>Cursors, clone rules and the element resize manager.
 * </ul> 
 * </ul>
 *
 */
public class XMLEditorKit extends BeanObject {


    /**
     * The selection cursors come in mirrored pairs. Top uses 7, 17 and bottom uses 7, 0, so only
     * the second value changes, from one extreme to the other.
     */
    private static final Cursor selectTopCursor = createCursor("selectTopCursor.gif", 7, 17, "selectTopCursor");

    private static final Cursor selectBottomCursor = createCursor("selectBottomCursor.gif", 7, 0, "selectBottomCursor");

    /**
     * Left and right reuse the top and bottom pattern with the two values swapped. Left uses 17, 7
     * and right uses 0, 7.
     */
    private static final Cursor selectLeftCursor = createCursor("selectLeftCursor.gif", 17, 7, "selectLeftCursor");

    private static final Cursor selectRightCursor = createCursor("selectRightCursor.gif", 0, 7, "selectRightCursor");

    /**
     * The two resize cursors use transposed pairs. Width uses 11, 5 and height uses 5, 11.
     */
    private static final Cursor resizeWidthCursor = createCursor("resizeWidthCursor.gif", 11, 5, "resizeWidthCursor");

    private static final Cursor resizeHeightCursor = createCursor("resizeHeightCursor.gif", 5, 11, "resizeHeightCursor");
    
}
