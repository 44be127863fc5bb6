package com.dallator.xml.core.view.css.paint;

import com.dallator.util.ListenerList;
import com.dallator.util.awt.AWTToolkit;
import com.dallator.util.awt.Painter;
import com.dallator.util.beans.BeanPropertySynchronizer;
import com.dallator.xml.core.util.TagCreator;
import com.dallator.xml.core.view.css.AttributedText;
import com.dallator.xml.core.view.css.BlockBoxView;
import com.dallator.xml.core.view.css.BoxView;
import com.dallator.xml.core.view.css.BreakPainter;
import com.dallator.xml.core.view.css.ContinuousBox;
import com.dallator.xml.core.view.css.Edge;
import com.dallator.xml.core.view.css.InlineBoxView;
import com.dallator.xml.core.view.css.InlineBoxViewFragment;
import com.dallator.xml.core.view.css.InlineDelegateFragment;
import com.dallator.xml.core.view.css.InlineTextFragment;
import com.dallator.xml.core.view.css.LengthProperty;
import com.dallator.xml.core.view.css.LineBox;
import com.dallator.xml.core.view.css.LineFragment;
import com.dallator.xml.core.view.css.ListItemMarker;
import com.dallator.xml.core.view.css.PageBox;
import com.dallator.xml.core.view.css.TableRowBoxView;
import com.dallator.xml.core.view.css.ViewRoot;
import com.dallator.xml.core.view.css.border.Background;
import com.dallator.xml.core.view.css.border.Border;
import com.dallator.xml.core.view.css.border.BorderDescriptor;
import com.dallator.xml.core.view.css.border.Colors;
import com.dallator.xml.core.view.css.border.Styles;
import com.dallator.xml.core.view.css.boxData.MultiColumnData;
import com.dallator.xml.core.view.css.boxData.TextData;
import com.dallator.xml.core.view.css.formatter.MultiColumnFormatter;
import com.dallator.xml.core.view.css.formatter.ReplacedElementFormatter;
import com.dallator.xml.core.view.css.lists.InnerViewRootBoxGroup;
import com.dallator.xml.core.view.css.multicolumn.RulePainter;
import com.dallator.xml.core.view.css.text.Text;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.font.TextAttribute;
import java.awt.geom.AffineTransform;
import java.text.AttributedString;
import java.util.ArrayList;

/**
 * Paints the formatted box tree of a {@link ViewRoot}.
 */
public class TreePainter {

  private final ViewRoot viewRoot;
  private ListenerList paintListeners;
  private static final PrePaintHandler prePaintHandler = new PrePaintHandler();
  private static final PostPaintHandler postPaintHandler = new PostPaintHandler();
  private final RulePainter rulePainter = new RulePainter();

  /**
   * Stores the clip bounds of the graphics object currently used for painting.
   */
  private Rectangle clipBounds;

  public TreePainter(final ViewRoot viewRoot) {
    super();
    this.viewRoot = viewRoot;
  }

  /**
   * Add an {@code PaintListener}.
   *
   * @param listener the paint listener
   */
  public void addPaintListener(final PaintListener listener) {
    // A null listener is ignored; the listener list is created on the first add.
    if (listener != null) {
      if (paintListeners == null) {
        paintListeners = new ListenerList();
        // propagate logger to Listener list
        new BeanPropertySynchronizer(viewRoot.getLog(), "logger", paintListeners.getLog(),
                                     "logger", 1);
      }
      paintListeners.add(listener);
      // Depending on how far the listener is passed down, it is also registered with the inner
      // view root box group, and for BOOKMARKS_ENABLED bookmark checking is switched on there as
      // well.
      switch (listener.getPassedDown()) {
      case ALL:
        InnerViewRootBoxGroup innerViewRootBoxGroup = (InnerViewRootBoxGroup) viewRoot.getBoxGroup(InnerViewRootBoxGroup.INNER_VIEWROOT_BOX_GROUP_IDENTIFIER);
        innerViewRootBoxGroup.addPaintListener(listener);
        break;
      case BOOKMARKS_ENABLED:
        innerViewRootBoxGroup = (InnerViewRootBoxGroup) viewRoot.getBoxGroup(InnerViewRootBoxGroup.INNER_VIEWROOT_BOX_GROUP_IDENTIFIER);
        innerViewRootBoxGroup.setCheckForBookmarksEnabled(true);
        innerViewRootBoxGroup.addPaintListener(listener);
        break;
      }
    }
  }

  /**
   * Removes an {@code PaintListener}.
   *
   * @param listener the paint listener
   */
  public void removePaintListener(final PaintListener listener) {
    if (listener != null) {
      if (paintListeners != null) {
        paintListeners.remove(listener);
      }
      // Removal mirrors registration, so a listener passed down on add is also removed from the
      // inner view root box group.
      switch (listener.getPassedDown()) {
      case ALL:
        InnerViewRootBoxGroup innerViewRootBoxGroup = (InnerViewRootBoxGroup) viewRoot.getBoxGroup(InnerViewRootBoxGroup.INNER_VIEWROOT_BOX_GROUP_IDENTIFIER);
        innerViewRootBoxGroup.removePaintListener(listener);
        break;
      case BOOKMARKS_ENABLED:
        innerViewRootBoxGroup = (InnerViewRootBoxGroup) viewRoot.getBoxGroup(InnerViewRootBoxGroup.INNER_VIEWROOT_BOX_GROUP_IDENTIFIER);
        innerViewRootBoxGroup.setCheckForBookmarksEnabled(false);
        innerViewRootBoxGroup.removePaintListener(listener);
        break;
      }
    }
  }

  public final ListenerList getPaintListers() {
    return paintListeners;
  }

  /**
   * Fire a prePaint event to all listeners.
   *
   * @param boxView the current BoxView
   * @param graphics the Graphics objects for painting
   */
  private void firePrePaint(final BoxView boxView, final Graphics2D graphics) {
    // Before any listener is added the list is null and no events are fired.
    if (paintListeners != null) {
      paintListeners.fireEvent(boxView, graphics, prePaintHandler);
    }
  }

  /**
   * Fire a postPaint event to all listeners.
   *
   * @param boxView the current BoxView
   * @param graphics the Graphics objects for painting
   */
  private void firePostPaint(final BoxView boxView, final Graphics2D graphics) {
    if (paintListeners != null) {
      paintListeners.fireEvent(boxView, graphics, postPaintHandler);
    }
  }

  /**
   * Draws the continuous view of this {@code ViewRoot} on <code>graphics</code>.
   *
   * @param graphics the graphics object used to draw
   */
  public void paint(final Graphics2D graphics) {
    ContinuousBox continuousBox = viewRoot.getContinuousBox();
    if (continuousBox == null) {
      // continuous box does not yet exist
      return;
    }
    // create a copy as we might change it (e.g. clipping)
    Graphics2D newG = (Graphics2D) graphics.create();
    // remember the clip bounds of the copy
    updateClipBounds(newG);

    BoxView canvasElement = viewRoot.getCanvasElement();

    if (canvasElement != null) {
      Background background = canvasElement.createBackground();
      // The canvas background is painted once here, before the box tree; paintBorderAndBackground
      // skips it for the canvas element so it is not painted twice.
      paintBackground(canvasElement, newG, background);
    }
    // start painting
    paintBox(continuousBox, continuousBox, newG);

    // we have created a derived graphics object (newG) -> destroy it
    newG.dispose();
  }

  /**
   * Draws the specified page on <code>graphics</code>.
   *
   * @param pageIndex the index of the {@code PageBox} to be painted
   * @param graphics the graphics object used to draw
   */
  public void paintPage(final int pageIndex, final Graphics2D graphics) {
    PageBox box = viewRoot.getPage(pageIndex);
    if (box == null) {
      // box does not yet exist
      return;
    }
    // create a copy as we might change it (e.g. clipping)
    Graphics2D g = (Graphics2D) graphics.create();
    // reset clipBounds variable so that subsequent clipping uses a clip area which is not clipped further
    clipBounds = null;
    // set the clip area to use to paint the box
    clipToShape(g, box.getBleedRectangle());
    // if the box intersects the cliparea paint it
    if (isVisibleInClip(box)) {
      paintBox(box, box, g);
    }
    // destroy the derived graphics object
    g.dispose();

    // A new copy is taken from the caller's graphics object so the bleed clip above no longer
    // applies.
    g = (Graphics2D) graphics.create();
    // reset clipBounds variable so that subsequent clipping uses a clip area which is not clipped further
    clipBounds = null;
    // set the clip area to use to paint the page marks
    clipToShape(g, box.getMediaRectangle());
    // paint the page marks (e.g. crop marks, color bars etc.)
    box.paintPrinterMarks(g, viewRoot.getTagCreator());
    // paint the PDF page boxes
    box.paintPDFBoxes(g, viewRoot.getTagCreator());

    g.dispose();
  }

  /**
   * collect the boxes constituting new stacking contexts
   */
  private BoxContainer collectStackingContexts(BoxView boxView, boolean checkForNoneStaticPositioning) {
    BoxContainer boxContainer = new BoxContainer();
    determineStackingContextBoxes(boxContainer, boxView, checkForNoneStaticPositioning);
    return boxContainer;
  }

  /**
   * collect the boxes constituting new stacking contexts and add them to the container
   */

  public void determineStackingContextBoxes(BoxContainer boxContainer, BoxView boxView, boolean checkForNoneStaticPositioning) {
    // Children are walked in sibling order, and each list keeps that order, so boxes at the same
    // level paint in document order.
    BoxView nextBox = (BoxView) boxView.getFirstChild();
    while (nextBox != null) {
      if (checkForNoneStaticPositioning) {
        // Boxes with their own stacking context or positioning are left out in this mode; floats
        // are still collected, everything else is descended into.
        if (nextBox.getEstablishesStackingContext() || nextBox.isPositioned()) {
          // already in stacking context -> do not descend
          // do nothing
        }
        else if (nextBox.getFloatType(true) == 1) {
          boxContainer.addFloatedElement(nextBox);
        }
        else {
          // not painted yet -> same stacking level -> descend
          determineStackingContextBoxes(boxContainer, nextBox, true);
        }
      }
      else {
        if (nextBox.getEstablishesStackingContext()) {
          // get the stacking level (i.e. z-index)
          int level = nextBox.getStackLevel();
          // Any value above or below zero sorts the box into the positive or negative list; zero
          // goes with the zero-level contexts.
          if (level < 0) {
            // in the stacking list for negative z-indices
            boxContainer.addNegativeStackingContext(nextBox);
          }
          else if (level > 0) {
            // in the stacking list for positive z-indices
            boxContainer.addPositiveStackingContext(nextBox);
          }
          else {
            // auto or zero z-indices are on the same stacking level
            boxContainer.addZeroStackingContext(nextBox);
          }
        }
        else if (nextBox.isPositioned()) {
          // positioned box -> add box to stacking context for z-index 0
          boxContainer.addZeroStackingContext(nextBox);
          // descend to find other boxes in stacking context (FLOATED, POSITIONED, ...)
          determineStackingContextBoxes(boxContainer, nextBox, false);
        }
        else if (nextBox.getFloatType(true) == 1) {
          // add to stacking list as floated element
          boxContainer.addFloatedElement(nextBox);
        }
        else {
          // traverse children (stacking context might belong to descendants)
          determineStackingContextBoxes(boxContainer, nextBox, false);
        }
      }
      nextBox = (BoxView) nextBox.getNextSibling();
    }
  }

  /**
   * <p> Paints this box and or its corresponding children in their
   * corresponding clip area. This is done taking into account the stacking
   * context they belong to. Stacking context can be established by this box or
   * any of its descendants.
   * </p>
   * <p> The result of the common paint method:
   * <i>( Clip(b)}{Stacking-ContextBoxViews(b) }</i> is:
   * </p>
   * <p><code>
   * (1)     paints background and borders of this box<br>
   * (2)     paint marker (if this box is a list item)<br>
   * (3)     paint all children which establish negative stacking<br>
   * (4)     context; stacking level inside the stacking context is:<br>
   * (5)     Clip(b)<br>
   * (6)       a) ancestor establishes stacking context<br>
   * (7)       b) this box establishes no stacking context AND is positioned<br>
   * (8)       c) ancestor box not in a stacking context (i.e. not positioned)<br>
   * (9)     paint all children which establish 0 stacking context; stacking<br>
   * (10)    level inside the stacking context is:<br>
   * (11)      Clip(b)<br>
   * (12)      same rules as above<br>
   * (13)    paint all children which establish positive stacking<br>
   * (14)    context; stacking level inside the stacking context is:<br>
   * (15)      Clip(b)<br>
   * (16)      same rules as above<br>
   * </code>
   * </p>
   *
   * @param box the box to be painted
   * @param rootBox the root box of the current painting operation. Needed for
   * handling floated and positioned boxes
   * @param graphics the graphical object used for drawing
   */
  private void paintBox(final BoxView box, final BoxView rootBox, Graphics2D graphics) {
    // this transformation handles the css3 box properties
    AffineTransform transform = box.getTransformationMatrix();

    // if a transformation was applied remember the old one and apply the new one
    AffineTransform oldTransform = null;
    if (transform != null) {
      // store current transformation
      oldTransform = graphics.getTransform();
      // the box local transformation is combined with the current one
      // and reset as soon as this box and its children are painted
      graphics.transform(transform);
    }

    // Listeners see the graphics object after the box transform is applied but before any box or
    // content clip, and postPaint below receives the same object with the transform already reset.
    firePrePaint(box, graphics);

    // clip box
    Graphics2D boxCliporiginalGraphics = null;
    Rectangle boxClip = box.determineBoxClip();
    if (boxClip != null) {
      boxCliporiginalGraphics = graphics;
      // copy the given generic graphics object because we will modify its clip area
      graphics = (Graphics2D) graphics.create();
      // clip to the bounds of the box
      clipToShape(graphics, boxClip);
    }
    // Decorations are skipped when the box is not visible or lies outside the clip, but the
    // content is still painted because children, floats or stacked boxes may extend beyond this
    // box.
    if (isVisibleInClip(box)) {
      // paint background and borders of this box
      paintDecorations(box, graphics);
    }
    // clip content
    Graphics2D contentCliporiginalGraphics = null;
    Shape contentClip = box.determineContentClip();
    if (contentClip != null) {
      contentCliporiginalGraphics = graphics;
      // copy the given generic graphics object because we will modify its clip area
      graphics = (Graphics2D) graphics.create();
      // clip to the bounds of the box
      clipToShape(graphics, contentClip);
    }
    // paint the content of this box
    paintBoxContent(box, rootBox, graphics);
    // restore content clip area
    if (contentCliporiginalGraphics != null) {
      // dispose previously created copy
      graphics.dispose();
      // From here on painting continues on the object that existed before the content clip; the
      // disposed copy must not be used again.
      graphics = contentCliporiginalGraphics;
      // bounds of the graphics object have changed -> remember in clipBounds field
      updateClipBounds(contentCliporiginalGraphics);
    }
    // restore full box clip area
    if (boxCliporiginalGraphics != null) {
      // dispose previously created copy
      graphics.dispose();
      graphics = boxCliporiginalGraphics;
    }
    // re-set current/old transformation
    if (transform != null) {
      // The transform is restored on the outer graphics object, after both clip copies are
      // disposed, so the copies never need their transform reset.
      graphics.setTransform(oldTransform);
    }
    // bounds of the graphics object have changed again -> remember in clipBounds field
    if (boxCliporiginalGraphics != null) {
      // Restoring the box clip must come after the transform reset so the remembered clip bounds
      // are read in the outer transform's coordinates; reading them earlier would give bounds in
      // the box-local space.
      updateClipBounds(boxCliporiginalGraphics);
    }
    firePostPaint(box, graphics);
  }

  /**
   * <p>Paints the content of this box. The painting also takes its children
   * descending their parent's stacking level into account.
   * </p>
   * <p/>
   * <p> Note, that floated and positioned elements are not contained in the
   * child list ( <code>getFirstChild()</code> ) of the BoxView but contained in
   * a stacking context.
   * </p>
   *
   * @param box the box to be painted
   * @param rootBox the {@code BoxView}
   * @param graphics the {@code Graphics2D} object
   */
  private void paintBoxContent(final BoxView box, final BoxView rootBox, final Graphics2D graphics) {
    if (!box.isReplacedElement()) {
      if (box.isTextBoxSemantic()) {
        // paint content
        paintTextBox(box, graphics);
      }
      else {
        // paint column rules (between multicolumn columns)
        if (box.isMultiColumnBoxSemantic()) {
          paintColumnRules(box, graphics);
        }
        // paint markers (if we have one)
        ListItemMarker itemMarker = box.getListItemMarker();
        if (itemMarker != null) {
          paintListItemMarker(box, itemMarker, graphics);
        }
        // Stacking contexts are collected only when this box is the root of a paint pass; every
        // box painted from a stacking list is passed as its own root, so its positioned, floated
        // and stacked descendants are gathered again there.
        if (box == rootBox) {
          // if positioned without own stacking context and not floated, only collect boxes of the same stacking level
          boolean checkForNoneStaticPositioning = box.isPositioned() && !box.getEstablishesStackingContext() && box.getFloatType(true) != 1;
          // collect the stacked boxes
          BoxContainer stackedBoxes = collectStackingContexts(box, checkForNoneStaticPositioning);
          // negative z-indices
          if (stackedBoxes.negativeStackingContexts != null) {
            int count = stackedBoxes.negativeStackingContexts.size();
            for (int i = 0; i < count; i++) {
              // paint in its own stackingcontext
              BoxView box2 = (BoxView) stackedBoxes.negativeStackingContexts.get(i);
              // Negative z-index contexts are painted before the in-flow children so they end up
              // beneath them.
              paintBox(box2, box2, graphics);
            }
          }
          // paint children
          paintChildren(box, rootBox, graphics);
          // paint floats
          if (stackedBoxes.floatedElements != null) {
            int count = stackedBoxes.floatedElements.size();
            for (int i = 0; i < count; i++) {
              // paint in its own stackingcontext
              BoxView box2 = (BoxView) stackedBoxes.floatedElements.get(i);
              paintBox(box2, box2, graphics);
            }
          }
          // zero z-indices
          if (stackedBoxes.zeroStackingContexts != null) {
            int count = stackedBoxes.zeroStackingContexts.size();
            for (int i = 0; i < count; i++) {
              // paint in its own stackingcontext
              BoxView box2 = (BoxView) stackedBoxes.zeroStackingContexts.get(i);
              paintBox(box2, box2, graphics);
            }
          }
          // positive z-indices
          if (stackedBoxes.positiveStackingContexts != null) {
            int count = stackedBoxes.positiveStackingContexts.size();
            for (int i = 0; i < count; i++) {
              // paint in its own stackingcontext
              BoxView box2 = (BoxView) stackedBoxes.positiveStackingContexts.get(i);
              paintBox(box2, box2, graphics);
            }
          }
        }
        else {
          // paint children
          paintChildren(box, rootBox, graphics);
        }
      }
    }
    else {
      paintReplacedElement2(box, graphics);
    }
  }

  /**
   * <p>Paints all children of this box i.e. invokes {@code paintBox()} on all
   * children. All children building a nested sub tree will be painted too.
   * </p>
   * <p/>
   * <p> Note, that floated and positioned elements are not contained in the
   * child list ( <code>getFirstChild()</code> ) of the BoxView but contained in
   * a stacking context.
   * </p>
   *
   * @param box the box to be painted
   * @param rootBox the {@code BoxView}
   * @param graphics the {@code Graphics2D} object
   */
  private void paintChildren(final BoxView box, final BoxView rootBox, final Graphics2D graphics) {
    BoxView nextBox = (BoxView) box.getFirstChild();
    while (nextBox != null) { // traverse all children
      // skip children that are part of a stacking context (and hence are painted there)
      if (!nextBox.getEstablishesStackingContext() && nextBox.getFloatType(true) != 1 && !nextBox.isPositioned()) {
        paintBox(nextBox, rootBox, graphics);
      }
      nextBox = (BoxView) nextBox.getNextSibling();
    }
  }

  /**
   * Paints the decorations of this box i.e. background and border.
   *
   * @param box the box to be painted
   * @param graphics the {@code Graphics2D} object
   */
  private void paintDecorations(final BoxView box, final Graphics2D graphics) {
    // paint background and border of each fragment
    if (box.isInlineBoxView()) {
      InlineBoxView inlineBoxView = (InlineBoxView) box;
      // A split inline box paints a border and background per fragment; paintBoxBackground still
      // runs afterwards for the box as a whole.
      if (inlineBoxView.isLineSplitted()) {
        InlineBoxViewFragment fragment = inlineBoxView.getFirstInlineBoxViewFragment();
        while (fragment != null) {
          paintInlineFragment(box, graphics, fragment);
          fragment = fragment.getNextInlineBoxViewFragment();
        }
      }
      paintBoxBackground(box, graphics);
    }
    else {
      paintBoxBackground(box, graphics);
      // paint non-inline colored bubble line for a longer text
      if (box.isBlockBoxView()) {
        BlockBoxView blockBox = (BlockBoxView) box;
        // The bubble line is painted only for the first twin of a block split across breaks, so it
        // appears once.
        if (blockBox.getBubbleData() != null && !box.hasPreviousAnyTwin()) {
          blockBox.getBubbleData().paintBubbleLine(graphics);
        }
        BreakPainter breakPainter = blockBox.getBreakPainter();
        if (breakPainter != null && viewRoot.isEnableOverlayText()) {
          breakPainter.paintBreak(graphics, box);
        }
      }
    }
  }

  private void paintBoxBackground(final BoxView box, final Graphics2D graphics) {
    if (box.needsBoxPainting()) {
      paintBorderAndBackground(box, graphics, box.getBorderBounds(), box.getBorder(), box.createBackground());
      if (box.hasChangeBarData()) {
        box.getChangeBarData().paint(graphics);
      }
      if (box.isEmptyCaretBlockElement()) {
        viewRoot.getStyleRangeManager().paintEmptyBlock(box, graphics);
      }
    }
  }

  /**
   * Paint the fragment of an inline box view.
   */
  private void paintInlineFragment(final BoxView box, final Graphics2D graphics,
                                   final LineFragment fragment) {
    InlineBoxView view = fragment.getInlineBoxView();
    if (view.needsBoxPainting()) {
      Styles borderStyle = new Styles(view.getBorderStyles());
      // no left hand border for middle and right fragments
      if (!fragment.isFirstViewFragment()) {
        borderStyle.setLeftStyle((short) 1);
      }
      // no right hand border for left and middle fragments
      if (!fragment.isLastViewFragment()) {
        borderStyle.setRightStyle((short) 1);
      }
      // process the border and background
      Border border = viewRoot.getBorderFactory().create(
          new BorderDescriptor(fragment.getBorderRectangle(), view.getBorderEdge(),
                               view.getPaddingEdge(), borderStyle, view.getBorderColors(),
                               view.getBorderRadii(), null, false));
      Background background = viewRoot.getBackgroundFactory().create(view,
                                                                    view.getUsedBackgroundColor(),
                                                                    border, view, fragment);
      paintBorderAndBackground(box, graphics, fragment.getBorderRectangle(), border,
                               background);
    }
    // Text of a split inline box is painted per fragment here; paintTextBox skips split boxes for
    // that reason.
    if (fragment instanceof InlineTextFragment) {
      // position and paint the text
      Rectangle rect = fragment.getContentRectangle();
      int x = rect.x;
      int y = rect.y;
      if (fragment.getFragmentText() != null
          && intersectsClipRegion(view, x, y, fragment.getWidth(), fragment.getFragmentHeight())) {
        paintText(view, graphics, fragment, x, y);
      }
    }
  }

  /**
   * Paints the border and background.
   *
   * @param box the box to be painted
   * @param graphics the {@code Graphics2D} object
   * @param borderBounds the bounds of the border
   * @param border the border
   * @param background the background
   */
  private void paintBorderAndBackground(final BoxView box, final Graphics2D graphics,
                                        final Rectangle borderBounds,
                                        final Border border, final Background background) {
    if (intersectsClip(box, borderBounds)) {
      // the canvas background is painted separately
      if (!box.isCanvasElement()) {
        paintBackground(box, graphics, background);
      }
      if (border != null && border.hasBorderElements()) {
        TagCreator creator = viewRoot.getTagCreator();
        // The tag creator is optional; when null, borders and backgrounds are painted without
        // marking them as artifacts.
        if (creator != null) {
          creator.beginArtifact("Layout", null, graphics);
        }

        border.paint(graphics);

        if (creator != null) {
          creator.endContentOrArtifact(graphics);
        }
      }
    }
    if (box.hasOutline()) {
      paintOutline(box, graphics, borderBounds);
    }
    // paint selection background if necessary
    paintSelectionBackground(box, graphics, borderBounds);
  }

  /**
   * Paints the background of the current box
   * @param box the current box
   * @param graphics the Graphics 2D object used for painting
   * @param background the background description
   */
  private void paintBackground(BoxView box, Graphics2D graphics, Background background) {
    if (background != null) {
      TagCreator creator = viewRoot.getTagCreator();
      if (creator != null) {
        creator.beginArtifact("Background", box, graphics);
      }

      background.paint(graphics);

      if (creator != null) {
        creator.endContentOrArtifact(graphics);
      }
    }
  }

  private void paintOutline(final BoxView box, final Graphics2D graphics,
                            final Rectangle borderBounds) {
    LengthProperty outlineWidth = box.getOutlineWidth();
    // the outline surrounds the border bounds by the outline width
    Rectangle outlineRectangle = new Rectangle(borderBounds.x - outlineWidth.pixel,
                                               borderBounds.y - outlineWidth.pixel,
                                               borderBounds.width + outlineWidth.pixel * 2,
                                               borderBounds.height + outlineWidth.pixel * 2);
    if (intersectsClip(box, outlineRectangle)) {

      TagCreator creator = viewRoot.getTagCreator();
      if (creator != null) {
        creator.beginArtifact("Layout", null, graphics);
      }

      Edge outlineEdge = new Edge((short) -1);
      outlineEdge.setPixel(outlineWidth.getPixel());
      Styles outlineStyle = new Styles();
      outlineStyle.setStyles(box.getOutlineStyle());
      Colors outlineColor = new Colors();
      outlineColor.setColors(box.getOutlineColor());

      // get a new border from factory
      Border outlineBorder = viewRoot.getBorderFactory().create(
          new BorderDescriptor(outlineRectangle, outlineEdge, null, outlineStyle, outlineColor, null, null, false));
      // paint the outline
      if (outlineBorder != null) {
        outlineBorder.paint(graphics);
      }

      if (creator != null) {
        creator.endContentOrArtifact(graphics);
      }
    }
  }

  /**
   * Paint the text of a text box view that is not line splitted.
   */
  private void paintTextBox(final BoxView box, final Graphics2D graphics) {
    Rectangle textBounds = box.getBoxData().getContent();
    InlineBoxView inline = (InlineBoxView) box;
    TextData data = inline.getTextData();
    // Empty or split text is not painted here; split text is painted fragment by fragment in
    // paintInlineFragment.
    if (!inline.isLineSplitted() && data.getFormatterTextContent() != null
        && data.getFormatterTextContent().length() > 0 && intersectsClip(inline, textBounds)) {
      paintText(box, graphics, inline, textBounds.x, textBounds.y);
    }
  }

  /**
   * Paint a text with styles at x, y.
   */
  private void paintText(final BoxView box, final Graphics2D graphics,
                         final LineFragment fragment, final int x, final int y) {
    // position the local Text painting object and paint it
    AttributedText paintText = fragment.getAttributedText();
    if (paintText != null) {
      AttributedString currentPaintAttributedString = paintText.getPaintAttributedString();
      if (currentPaintAttributedString != null) {
        LineFragment nextFragment = findNextFragment(fragment);
        LineFragment previousFragment = findPreviousFragment(fragment);
        Text textToPaint = box.getTextData().getText();
        textToPaint.setString(currentPaintAttributedString.getIterator());
        textToPaint.setFontRenderContext(viewRoot.getPaintFontRenderContext());
        // The text origin is the fragment's content position plus its x offset, and y is moved
        // down to the fragment baseline.
        textToPaint.setX(x + fragment.getXOffset());
        textToPaint.setY(y + fragment.getBaseline());
        // For right-to-left neighbours the background starts at the next fragment's end, closing
        // the gap between them; left-to-right neighbours close it on the end side instead.
        textToPaint.setXStart(computeXStart(fragment, nextFragment));
        textToPaint.setXEnd(computeXEnd(fragment, nextFragment));
        textToPaint.setYStart(fragment.getLineBox().getAbsPosY1());
        textToPaint.setYEnd(fragment.getLineBox().getAbsPosY2());
        textToPaint.setBackgroundExtendStart(true);
        // The background reaches to the line end only when a fragment follows or the trailing
        // white space was not removed.
        textToPaint.setBackgroundExtendEnd(nextFragment != null || !fragment.getRemoveLastWS());
        // extend decorations only to neighbours with the same decoration
        textToPaint.setUnderlineExtendStart(bothUnderlined(previousFragment, fragment));
        textToPaint.setUnderlineExtendEnd(bothUnderlined(fragment, nextFragment));
        textToPaint.setStrikethroughExtendStart(bothLineThrough(previousFragment, fragment));
        textToPaint.setStrikethroughExtendEnd(bothLineThrough(fragment, nextFragment));
        textToPaint.paint(graphics);
      }
    }
  }

  private LineFragment findNextFragment(LineFragment fragment) {
    LineFragment result = fragment.getNextLineFragment();
    if (result != null) {
      // Delegate fragments are unwrapped down to the fragment that actually holds the content, so
      // the decoration checks below compare real text fragments.
      for (; result instanceof InlineDelegateFragment;
           result = ((InlineDelegateFragment) result).getSubFragment());
      return result;
    }
    return null;
  }

  private LineFragment findPreviousFragment(LineFragment fragment) {
    LineFragment result = fragment.getLineBox().getPreviousLineFragment(fragment);
    if (result != null) {
      for (; result instanceof InlineDelegateFragment;
           result = ((InlineDelegateFragment) result).getSubFragment());
      return result;
    }
    return null;
  }

  private float computeXStart(LineFragment fragment, LineFragment nextFragment) {
    if (nextFragment != null && !fragment.isLeftToRightTextDirection()
        && !nextFragment.isLeftToRightTextDirection()) {
      return getEndX(nextFragment);
    }
    return getStartX(fragment);
  }

  private float computeXEnd(LineFragment fragment, LineFragment nextFragment) {
    if (nextFragment != null && fragment.isLeftToRightTextDirection()
        && nextFragment.isLeftToRightTextDirection()) {
      return getStartX(nextFragment);
    }
    return getEndX(fragment);
  }

  private float getStartX(LineFragment fragment) {
    LineBox l = fragment.getLineBox();
    if (l != null) {
      return l.getAbsPosX1() + fragment.getXPos();
    }
    // Without a line box there is no absolute position, so NaN is returned instead of a
    // coordinate.
    return Float.NaN;
  }

  private float getEndX(LineFragment fragment) {
    LineBox l = fragment.getLineBox();
    if (l != null) {
      return l.getAbsPosX1() + fragment.getXPos() + fragment.getWidth();
    }
    return Float.NaN;
  }

  private boolean bothUnderlined(LineFragment fragment1, LineFragment fragment2) {
    return fragment1 != null && fragment2 != null && fragment1.getInlineBoxView().getFontData().
        getTextDecorationHasUnderline() && fragment2.getInlineBoxView().getFontData().getTextDecorationHasUnderline();
  }

  private boolean bothLineThrough(LineFragment fragment1, LineFragment fragment2) {
    return fragment1 != null && fragment2 != null && fragment1.getInlineBoxView().getFontData().
        getTextDecorationHasLineThrough() && fragment2.getInlineBoxView().getFontData().getTextDecorationHasLineThrough();
  }

  /**
   * Paints the list item marker.
   *
   * @param box the BoxView
   * @param itemMarker the ListItemMarker
   * @param graphics the GraphicsContext
   */
  private void paintListItemMarker(final BoxView box, final ListItemMarker itemMarker,
                                   final Graphics2D graphics) {
    TagCreator tagCreator = viewRoot.getTagCreator();
    // Start structure element for marker
    if (itemMarker != null) {
      // do not paint markers for following twins
      if (box.getFirstTwin() == box) {
        // the marker is the label of a list item
        if (tagCreator != null) {
          // The marker is tagged as the label, and after it the list body element is opened for
          // the rest of the item.
          tagCreator.addStructureElement("Lbl", box, false, true, graphics);
        }
        // paint marker
        paintMarkerText(itemMarker, graphics);
        if (tagCreator != null) {
          tagCreator.endContentOrArtifact(graphics);
          tagCreator.addStructureElement("LBody", box, true, false, graphics);
        }
      }
    }
  }

  /**
   * Paints the marker.
   *
   * @param itemMarker the ListItemMarker
   * @param graphics the GraphicsContext
   */
  private void paintMarkerText(final ListItemMarker itemMarker, final Graphics2D graphics) {
    // marker has some content (either string or Image) -> draw it
    BoxView box = itemMarker.getBoxView();
    String marker = itemMarker.getMarkerString();
    // A null marker string means nothing is painted, even when the marker uses an image.
    if (marker == null) {
      return;
    }
    // abort if list item is not visible
    if (!intersectsClip(box, itemMarker.getSelectionRectangle())) {
      return;
    }
    if (itemMarker.getDrawImage()) {
      int x = itemMarker.getAbsX1();
      int y = itemMarker.getAbsY1();
      int w = itemMarker.getContentWidth();
      int h = itemMarker.getContentHeight();
      itemMarker.getMarkerImage().draw(graphics, x, y, w, h);
    }
    else {
      // An empty marker string paints nothing in text mode.
      if (marker.length() > 0) {
        AttributedString attributedString = new AttributedString(marker);
        attributedString.addAttribute(TextAttribute.FOREGROUND, itemMarker.getUsedColor());
        attributedString.addAttribute(TextAttribute.FONT, itemMarker.getFont());
        viewRoot.getStyleRangeManager().annotate(attributedString, box);

        // set TextLayout
        Text textToPaint = viewRoot.getTextToolkit().createText();
        textToPaint.setString(attributedString.getIterator());
        textToPaint.setFontRenderContext(viewRoot.getPaintFontRenderContext());
        int x = itemMarker.getAbsX1();
        int y = itemMarker.getAbsY1();
        textToPaint.setX(x);
        textToPaint.setY(y + itemMarker.getBaseLine());
        textToPaint.setXEnd(x + itemMarker.getContentWidth() + itemMarker
            .getMarkerPadding());
        textToPaint.setBackgroundExtendEnd(true);
        LineBox lineBox = itemMarker.findLineBox(false);
        if (lineBox != null) {
          textToPaint.setYStart(lineBox.getAbsPosY1());
          textToPaint.setYEnd(lineBox.getAbsPosY2());
        }
        textToPaint.paint(graphics);
      }
    }
  }

  /**
   * Paints a multi column rule.
   *
   * @param box the current box
   * @param graphics the Graphics object
   */
  private void paintColumnRules(final BoxView box, final Graphics2D graphics) {
    MultiColumnData data = box.getMultiColumnData();
    if (data.isColumnRuleFullyDefined()) {
      ArrayList rules = data.getHorizontalRulePositions();
      if (rules != null) {
        rulePainter.setColor(data.getColumnRuleColor());
        rulePainter.setStyle(data.getColumnRuleStyle());
        rulePainter.setWidth(data.getColumnRuleWidth());
        rulePainter.setHeight(data.getColumnGapHeight());
        for (int i = 0; i < rules.size(); i++) {
          MultiColumnFormatter.ColumnRule col = (MultiColumnFormatter.ColumnRule) rules.get(i);
          rulePainter.paint(box, col.getX(), col.getY(), col.getHeight(), graphics);
        }
      }
    }
  }

  /**
   * Paints selection background if any present.
   */
  private void paintSelectionBackground(final BoxView box, final Graphics2D graphics,
                                        final Rectangle borderBounds) {
    // selected table row: mark the area beside the row
    if (box.isTableRow()) {
      Color color = box.styleRangeSelectedBackgroundColor();
      if (color != null) {
        paintTableRowSelection((TableRowBoxView) box, graphics, color);
      }
    }
    // block with inline content: cover the remainder after the last inline child
    if (box.isBlock() && box.isContentInline() && box.getNextAnyTwin() == null &&
        intersectsClip(box, borderBounds)) {
      paintInlineSelection(box, graphics,
                           box.styleRangeSelectedBackgroundColor(BoxView.ENDS_WITH_STATES));
    }
  }

  /**
   * Paint selection in blocks with inline children.
   */
  private void paintInlineSelection(final BoxView box, final Graphics2D graphics, Color color) {
    BoxView remainder = (BoxView) box.getLastChild();
    // only for a last inline child that holds no generated content
    if (!(remainder == null || !remainder.isInline() || remainder.isGeneratedContent())) {
      if (!Painter.isVisibleColor(color)) {
        return;
      }
      InlineBoxView inlineBoxView = (InlineBoxView) remainder;
      int lX = 0;
      int lY = 0;
      int lWidth = 0;
      int lHeight = 0;
      int leftPadding = box.getPaddingEdge().left.pixel;
      LineBox lineBox;
      if (inlineBoxView.isLineSplitted()) {
        // last fragment
        InlineBoxViewFragment fragment = inlineBoxView.getLastInlineBoxViewFragment();
        lX = box.getX() + box.getMarginLeftValue() + fragment.getXPos() + fragment.getWidth() +
             leftPadding;
        // The covered width runs from the end of the last fragment to the right of the block, less
        // the left padding.
        lWidth = box.getRight() - (fragment.getXPos() + fragment.getWidth()) - leftPadding;
        // get the linebox holding this fragment
        lineBox = fragment.getLineBox();
        if (lineBox != null) {
          // linebox is holding this fragment
        }
        else {
          // use the position and height of the fragment
          lY = box.getY() + box.getMarginTopValue() + inlineBoxView.getY() + fragment.getYPos();
          lHeight = fragment.getFragmentHeight();
        }
      }
      else {
        // start right of the inline box
        lX = box.getBorderBounds().x + inlineBoxView.getRight() + leftPadding;
        lWidth = box.getBorderBounds().width - inlineBoxView.getRight() - leftPadding;
        lineBox = inlineBoxView.getLineBox();
        if (lineBox != null) {
          // do nothing here
        }
        else {
          // use the position and height of the inline box
          lY = inlineBoxView.getY();
          lHeight = inlineBoxView.getMarginBoxHeight();
          if (lHeight == 0) {
            // expand height to padding
            lHeight = box.getPaddingRectangle().height;
          }
        }
      }
      // When a line box exists its position and height replace the values from the fragment or
      // inline box.
      if (lineBox != null) {
        // use the position and height of the linebox
        lY = box.getBorderBounds().y + lineBox.getYPos() + box.getPaddingEdge().top.pixel;
        lHeight = lineBox.getHeight();
        if (!inlineBoxView.isFormatterNull()) {
          // check for descent height if inline font is higher than line height
          int diff = inlineBoxView.getBaseline() + inlineBoxView.getFontData()
              .getFontDescent() - lHeight;
          if (diff > 0) {
            lHeight += diff;
          }
        }
      }
      // A negative width means the inline content already reaches past the block, so nothing is
      // covered.
      if (lWidth < 0) {
        return;
      }
      // Both sides are at least 2 pixels so the selection mark stays visible, for example after an
      // empty last line.
      int newHeight = Math.max(2, lHeight);
      int newWidth = Math.max(2, lWidth);
      // cover the remainder box using the current background color
      graphics.setColor(color);
      graphics.fillRect(lX, lY, newWidth, newHeight);
    }
  }

  /**
   * Paint the selection background beside a selected table row.
   */
  private void paintTableRowSelection(final TableRowBoxView box, final Graphics2D graphics, Color color) {
    BoxView table = box.getTable();
    if (table != null) {
      // paint a filled rect right of the row,
      // beyond the right border of the table
      Rectangle trBorderRect = box.getBorderBounds();
      // compute x,y,width,height
      int x = trBorderRect.x + trBorderRect.width + table.getBorderEdge().right.pixel;
      int y = trBorderRect.y;
      int width = 10;
      int height = trBorderRect.height;
      // paint in its own color
      if (intersectsClipRegion(box, x, y, width, height)) {
        graphics.setColor(color);
        graphics.fillRect(x, y, width, height);
      }
    }
  }

  /**
   * Paint the replaced element.
   *
   * @param box the {@code BoxView} to be painted
   * @param graphics the {@code Graphics2D} object
   */
  private void paintReplacedElement2(final BoxView box, final Graphics2D graphics) {
    if (!box.isVisible()) {
      return;
    }
    ReplacedElementFormatter formatter = (ReplacedElementFormatter) box.getFormatter();
    // get rectangle of element itself (without padding)
    Rectangle rect = formatter.getOriginRectangle();
    if (intersectsClip(box, rect)) {
      // Save everything
      Graphics2D local = (Graphics2D) graphics.create();
      // new Graphics2D-object has to be clipped to content area
      if (!formatter.overrideClip()) {
        local.clipRect(rect.x, rect.y, rect.width, rect.height);
        Border border = box.getBorder();
        if (border != null) {
          local.clip(border.getPaddingShape());
        }
      }
      // set the origin (0,0) to the left/top corner of element
      local.translate(rect.x, rect.y);
      int intrinsicWidth = formatter.getIntrinsicWidth();
      int intrinsicHeight = formatter.getIntrinsicHeight();
      // apply scaling if image has an intrinsic size
      if (intrinsicWidth != 0 && intrinsicHeight != 0) {
        local.scale((double) box.getBoxData().getWidth() / intrinsicWidth,
                    (double) box.getBoxData().getHeight() / intrinsicHeight);
      }
      local.setColor(formatter.getColor());

      // A failing paint of the replaced content is logged and does not stop painting the rest of
      // the tree; the local copy is always disposed.
      try {
        // paint the object
        formatter.paintContent(local);
      }
      catch (Exception ex) {
        // log the failure
        formatter.logException(ex);
      }
      finally {
        local.dispose();
      }
      // paint selection background of OBJECT
      viewRoot.getStyleRangeManager().paintReplacedElement(box, graphics);
    }
  }

  /**
   * Checks whether the box is visible and intersects the current
   * {@code clipBounds}.
   *
   * @param box the {@code BoxView} to be checked
   * @return {@code true} if the {@code BoxView} is a visible
   */
  private boolean isVisibleInClip(final BoxView box) {
    if (!box.isVisible()) {
      return false;
    }

    // Without clip bounds every visible box counts as inside the clip.
    if (clipBounds == null) {
      return true;
    }
    if (box.isInlineBoxView()) {
      InlineBoxView inlineBoxView = (InlineBoxView) box;
      // A split inline box is visible if any of its fragments meets the clip; its repaint
      // rectangle is not consulted then.
      if (inlineBoxView.isLineSplitted()) {
        InlineBoxViewFragment fragment = inlineBoxView.getFirstInlineBoxViewFragment();
        while (fragment != null) {
          if (fragment.intersects(clipBounds)) {
            return true;
          }
          fragment = fragment.getNextInlineBoxViewFragment();
        }
        return false;
      }
    }
    return (AWTToolkit.intersects(clipBounds, box.getRepaintRectangle()));
  }

  /**
   * Checks whether the box is visible and the rectangle intersects the
   * current {@code clipBounds}.
   *
   * @param box the {@code BoxView} to be checked
   * @param rect the {@code Rectangle} to be checked
   * @return {@code true} if the {@code BoxView} is a visible
   */
  private boolean intersectsClip(final BoxView box, final Rectangle rect) {
    return rect != null && intersectsClipRegion(box, rect.x, rect.y, rect.width, rect.height);
  }

  /**
   * Checks whether the box is visible and the region intersects the
   * current {@code clipBounds}.
   *
   * @param box the {@code BoxView} to be checked
   * @param x the x-coordinate
   * @param y the y-coordinate
   * @param w the width
   * @param h the height
   * @return {@code true} if the {@code BoxView} is a visible
   */
  private boolean intersectsClipRegion(final BoxView box, final int x, final int y, final int w,
                                       final int h) {
    if (!box.isVisible()) {
      return false;
    }
    // A null clip means unclipped, so every visible region counts as intersecting.
    return clipBounds == null || clipBounds.intersects(x, y, w, h);
  }

  /**
   * Clips the graphics object to the specified shape.
   *
   * @param graphics the {@code Graphics2D} object
   * @param shape the shape to be clipped
   */
  private void clipToShape(final Graphics2D graphics, final Shape shape) {
    graphics.clip(shape);
    updateClipBounds(graphics);
  }

  /**
   * Stores the clip bounds of the graphics object in {@code clipBounds}.
   *
   * @param graphics the {@code Graphics2D} object
   */
  private void updateClipBounds(Graphics2D graphics) {
    // getClipBounds returns null when the graphics object has no clip, which the visibility checks
    // treat as unclipped.
    clipBounds = graphics.getClipBounds();
  }

  /**
   * Adapts the generic list callback to prePaint, taking the box view and graphics object as the
   * two parameters.
   */
  static final class PrePaintHandler implements ListenerList.DoubleParamHandler {

    @Override
    public void handleEvent(final Object listener, final Object param1, final Object param2) {
      ((PaintListener) listener).prePaint((BoxView) param1, (Graphics2D) param2);
    }
  }

  /**
   * Adapts the generic list callback to postPaint, taking the box view and graphics object as the
   * two parameters.
   */
  static final class PostPaintHandler implements ListenerList.DoubleParamHandler {

    @Override
    public void handleEvent(final Object listener, final Object param1, final Object param2) {
      ((PaintListener) listener).postPaint((BoxView) param1, (Graphics2D) param2);
    }
  }
}
